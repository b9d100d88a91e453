/*
 * Shows one group's details and members, loaded from the server, and lets the user join the group,
 * open its chat, invite members by email or open a member's profile. loadGroup, the action button
 * and each row's invite button all send their request through GroupRequestTask, and handleResult
 * on the UI thread acts on the response type. A group load fills the header, sets
 * membershipStatus, rewires the action button and rebuilds the list through MemberAdapter. A
 * subscribe response refreshes the groups and friends caches, may offer to open the group chat,
 * then reloads the group.
 */
package com.jalnedex.kangado.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.friends.ApiResponse;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.KangoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyGroupDetailActivity extends AppCompatActivity {

    // UI references.
    private GroupRequestTask groupTask = null;
    /**
     * Member rows are read back from this list both for profile clicks and when an invite button
     * looks up its own row.
     */
    ListView memberList;
    /**
     * Made visible when a group response carries no "users" array, and hidden again when one does.
     */
    FrameLayout emptyView;
    /**
     * Starts as the "group_id" extra (-1 if absent) and is replaced by "param1" on each group
     * load, so later subscribe and chat requests use the server's id.
     */
    long groupId;
    /**
     * 0 shows Join, 1 shows Post, and any other value shows Pending Approval; it keeps its last
     * value when "param13" is missing or cannot be parsed.
     */
    long membershipStatus;
    /**
     * Chat room id from a subscribe response; -1 means none, and the OK handler then falls back to
     * pendingGroupId.
     */
    long pendingChatId;
    long pendingGroupId;
    /**
     * Set from "param3" on load and passed to InviteActivity only when non-null, so an invite
     * opened before a load finishes carries no name.
     */
    String groupName;


    /**
     * Requests the group and its members for the current user, e.g. user 7 and group 42 give
     * "groups/users/7/42"; with no body the task posts null params. Runs at start and again after
     * every subscribe response so the button and list show the new membership.
     */
    private void loadGroup() {
        // Kick off a background task to load the group details.
        String path = "groups/users/" + KangoUtils.getUserId() + "/" + groupId;
        groupTask = new GroupRequestTask();
        groupTask.execute(path);
    }

    public NearbyGroupDetailActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nearby_group_detail);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);

        KangoUtils.setupToolbar(this, myToolbar, true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // These defaults must be in place before loadGroup runs: a load without "param13" leaves
        // membershipStatus at 0, which shows Join, and -1 marks both pending ids as unset.
        membershipStatus = 0;
        pendingChatId = -1;
        pendingGroupId = -1;

        Intent intent = getIntent();
        // A missing extra leaves -1, and the load request is still sent with that id.
        groupId = intent.getLongExtra("group_id", -1);
        emptyView = findViewById(R.id.empty_view);

        // populate member list view
        memberList = findViewById(R.id.user_member_list);
        memberList.setClickable(true);

        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Items are the Member objects returned by MemberAdapter.getItem; tapping your own
                // row does nothing, and any other row opens ProfileActivity with that user's id.
                Member m = (Member) memberList.getItemAtPosition(position);
                // Launch view member activity
                if (m.userId != KangoUtils.getUserId()) {
                    Intent intent = new Intent(NearbyGroupDetailActivity.this, ProfileActivity.class);
                    intent.putExtra("user_id", m.userId);
                    startActivity(intent);
                }

            }
        });


        // Sent last, after the list and empty views are looked up, because handleResult writes to
        // both.
        loadGroup();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nearby_group_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // This case breaks instead of returning, so after starting InviteActivity the item is
            // also passed to the superclass handler.
            case R.id.action_invite:

                Intent intent = new Intent(this, InviteActivity.class);
                intent.putExtra("group_id", groupId);
                if (groupName != null)
                    intent.putExtra("group_name", groupName);
                startActivity(intent);
                break;


            // The toolbar's up arrow is also handled by the navigation listener set in onCreate;
            // both paths just finish.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * One row parsed from the "users" array; status is a bit field whose 0x02 and 0x10 bits hide
     * the invite button, and relationLabel is the text shown under the name.
     */
    private class Member {
        long userId;
        String displayName;
        String imageUrl;
        long status;
        String email;
        String relationLabel;
    }

    /**
     * Kept in the row's tag so that recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        public TextView nameView;
        public TextView statusView;
        public ImageView avatarView;
        public Button inviteButton;
    }

    /**
     * Serves the parsed Member list to the ListView; each item id is simply its position.
     */
    private class MemberAdapter extends BaseAdapter {
        LayoutInflater inflater;
        private List members;

        public MemberAdapter(Context context, List members) {
            this.members = members;
            this.inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Only a newly inflated row gets a holder and an invite listener, and recycled rows
            // keep both, so the listener cannot capture a position and must find its row when it
            // is clicked.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_group_member, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.nameView = view.findViewById(R.id.text_user_name);
                holder.statusView = view.findViewById(R.id.text_user_status);
                holder.avatarView = view.findViewById(R.id.user_avatar);
                holder.inviteButton = view.findViewById(R.id.user_invite_button);

                holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        try {
                            // The button's parent is taken as the row, and getPositionForView maps
                            // it to the row's current position, which stays correct after
                            // recycling.
                            View vwParentRow = (View) v.getParent();
                            if (vwParentRow != null) {
                                int position = memberList.getPositionForView(vwParentRow);

                                Member m = (Member) members.get(position);
                                if (m != null) {
                                    // Kick off a background task to send the invite.
                                    String path = "invite/send/" + KangoUtils.getUserId();
                                    JSONObject jsonParams = new JSONObject();
                                    JSONArray friendArray = new JSONArray();
                                    JSONObject emailObject = new JSONObject();
                                    emailObject.put("emailAddress", m.email);
                                    friendArray.put(emailObject);
                                    jsonParams.put("FriendStatusRequest", friendArray);

                                    groupTask = new GroupRequestTask();
                                    groupTask.execute(path, jsonParams);
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                });


                view.setTag(holder);
            }

            // This binding runs for new and recycled rows alike, so every shown field is set again
            // here.
            Member m = (Member) members.get(position);
            if (m != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.nameView.setText(m.displayName);

                // Hidden when either bit is set, e.g. status 0x12 or 0x10, and shown for a status
                // such as 0x01; both branches are needed because a recycled row may carry the
                // other state.
                if ((m.status & 0x02) == 0x02 || (m.status & 0x10) == 0x10)
                    holder.inviteButton.setVisibility(View.GONE);
                else
                    holder.inviteButton.setVisibility(View.VISIBLE);
                holder.statusView.setText(m.relationLabel);
                // Without a URL the default avatar is set outright, which also replaces an image
                // left over from a recycled row.
                if (m.imageUrl != null) {
                    KangoUtils.loadImage(holder.avatarView, m.imageUrl, AppState.getDefaultAvatar());
                } else {
                    holder.avatarView.setImageDrawable(AppState.getDefaultAvatar());
                }
            }
            return view;
        }
    }

    /**
     * Runs a group request in the background and handles its result.
     */
    public class GroupRequestTask extends AsyncTask<Object, Void, ApiResponse> {

        /**
         * Assigned only on failure; onPostExecute receives the returned value, not this field.
         */
        ApiResponse result;

        /**
         * args[0] is the path and an optional args[1] is a JSONObject body, posting null when it
         * is absent or null. Any exception, including a bad cast, becomes a response with code -99
         * and type "Error", which handleResult reports as an alert because the code is nonzero.
         */
        @Override
        protected ApiResponse doInBackground(Object... args) {
            try {
                String path = (String) args[0];
                JSONObject jsonParams = null;
                if (args.length > 1) {
                    Object o = args[1];
                    if (o != null) {
                        jsonParams = (JSONObject) o;
                    }
                }
                return KangoUtils.postJsonObject(NearbyGroupDetailActivity.this, path, jsonParams);

            } catch (Exception ex) {
                result = new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
                return result;
            }
        }

        @Override
        protected void onPostExecute(final ApiResponse result) {

            handleResult(result);
        }

        /**
         * Clears groupTask first, then acts on result.type; a nonzero code shows result.message in
         * an alert, and any exception while applying the data (bad JSON, bad number, missing view)
         * is shown as an alert with its message, which stops the rest of the update.
         */
        protected void handleResult(final ApiResponse result) {
            groupTask = null;
            try {
                if (result.code == 0) {
                    if (result.type.compareTo("/groups/users") == 0) {

                        ImageView groupImage = findViewById(R.id.group_image);
                        if (result.data.has("param1")) {
                            // The server's id replaces the one from the intent; a non-numeric
                            // value throws and ends the update in the error alert.
                            groupId = Long.parseLong(result.data.getString("param1"));
                        }
                        // Defaults to "X", which falls through to the last branch and the mom
                        // icon; only "M" also changes the screen title.
                        String groupType = "X";
                        if (result.data.has("param2")) {
                            groupType = result.data.getString("param2");
                        }
                        if (groupType.compareTo("S") == 0) {
                            groupImage.setImageResource(R.drawable.ic_group_sitter);
                        } else if (groupType.compareTo("N") == 0) {
                            groupImage.setImageResource(R.drawable.ic_group_neighborhood);
                        } else if (groupType.compareTo("M") == 0) {
                            groupImage.setImageResource(R.drawable.ic_group_dad);
                            setTitle("Sitters and Drivers");
                        } else {
                            groupImage.setImageResource(R.drawable.ic_group_mom);
                        }
                        TextView textView = findViewById(R.id.group_topic);
                        if (result.data.has("param3")) {
                            groupName = result.data.getString("param3");
                            textView.setText(result.data.getString("param3"));
                        }
                        textView = findViewById(R.id.group_address);
                        if (result.data.has("param4")) {
                            textView.setText(result.data.getString("param4"));
                        }
                        textView = findViewById(R.id.group_description);
                        if (result.data.has("param5")) {
                            textView.setText(result.data.getString("param5"));
                        }
                        textView = findViewById(R.id.group_nbr_nearby);
                        if (result.data.has("param7")) {
                            textView.setText(result.data.getString("param7"));
                        }

                        textView = findViewById(R.id.group_check_icon);
                        // The check icon is shown only when "param11" is exactly "1"; a missing
                        // key hides it.
                        if (result.data.has("param11") && result.data.getString("param11").compareTo("1") == 0)
                            textView.setVisibility(View.VISIBLE);
                        else
                            textView.setVisibility(View.GONE);

                        Button actionButton = findViewById(R.id.action_button);
                        if (result.data.has("param13")) {
                            try {
                                // A value that cannot be parsed is ignored, keeping the previous
                                // status.
                                membershipStatus = Long.parseLong(result.data.getString("param13"));
                            } catch (Exception mEx) {
                            }
                        }

                        if (membershipStatus == 0)
                            actionButton.setText("Join this Group");
                        else if (membershipStatus == 1)
                            actionButton.setText("Post a message to the group");
                        else
                            actionButton.setText("Pending Approval");

                        // A new listener is set on every load, and it reads membershipStatus when
                        // clicked, so any status other than 0 or 1 makes the button do nothing.
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    if (membershipStatus == 0) {
                                        // Kick off a background task to subscribe to the group.
                                        String path = "groups/subscribe/" + KangoUtils.getUserId() + "/" + groupId;
                                        groupTask = new GroupRequestTask();
                                        groupTask.execute(path);
                                    } else if (membershipStatus == 1) {
                                        // Post message.
                                        // Launch chat activity for this group.
                                        Intent intent = new Intent(NearbyGroupDetailActivity.this, ChatActivity.class);
                                        intent.putExtra("group_id", groupId);
                                        intent.putExtra("chat_type", "N");
                                        startActivity(intent);
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        });

                        // Only the wording of the empty text changes here; which of the list and
                        // empty views shows still depends on "users".
                        if (result.data.has("param14") && result.data.getString("param14").compareToIgnoreCase("No") == 0) {
                            textView = findViewById(R.id.empty_group_member_view);
                            textView.setText("Member list for this group is private");
                        }
                        // The presence of "users" alone decides which view is visible, so an empty
                        // array still shows the list layout, with no rows.
                        if (result.data.has("users")) {
                            JSONArray memberArray = result.data.getJSONArray("users");
                            emptyView.setVisibility(View.GONE);
                            findViewById(R.id.member_list_layout).setVisibility(View.VISIBLE);

                            List<Member> members = new ArrayList<Member>();
                            for (int i = 0; i < memberArray.length(); i++) {
                                Member member = new Member();
                                // getLong and getString throw on a missing userId, displayName,
                                // status or email, ending the whole load in the error alert; only
                                // imageUrl and description may be left out.
                                JSONObject jMemberObject = (JSONObject) (memberArray.get(i));
                                member.userId = jMemberObject.getLong("userId");
                                member.displayName = jMemberObject.getString("displayName");
                                member.imageUrl = null;
                                if (jMemberObject.has("imageUrl"))
                                    member.imageUrl = jMemberObject.getString("imageUrl");
                                member.status = jMemberObject.getLong("status");
                                member.email = jMemberObject.getString("email");
					                   /* Friend Status:
					                   		  0x02 -- Friend
					                   		  0x10 -- Self  */
                                if ((member.status & 0x02) == 0x02) {
                                    member.relationLabel = "Friend";
                                } else if ((member.status & 0x010) == 0x010) {
                                    member.relationLabel = "You";
                                } else if (jMemberObject.has("description")) {
                                    member.relationLabel = jMemberObject.getString("description");
                                } else {
                                    member.relationLabel = "Nearby";
                                }

                                members.add(member);
                            }
                            // A new adapter is built on each load, so the previous rows are
                            // replaced entirely.
                            MemberAdapter adapter =
                                    new MemberAdapter(NearbyGroupDetailActivity.this, members);
                            memberList.setAdapter(adapter);
                        } else  {
                            emptyView.setVisibility(View.VISIBLE);
                            findViewById(R.id.member_list_layout).setVisibility(View.GONE);
                        }
                    } else if (result.type.compareTo("/groups/subscribe") == 0) {
                        // Update the groups cache.
                        Intent dataFetchIntent = new Intent(NearbyGroupDetailActivity.this, DonevilleDataFetch.class);
                        dataFetchIntent.setData(Uri.parse("groups"));
                        startService(dataFetchIntent);
                        // Update the friends cache.
                        dataFetchIntent.setData(Uri.parse("friends"));
                        startService(dataFetchIntent);
                        String isSubscribed = null;
                        String chatRoomId = null;
                        String chatGroupId = null;
                        String chatName = null;

                        if (result.data.has("param1"))
                            isSubscribed = result.data.getString("param1");
                        if (result.data.has("param2"))
                            chatRoomId = result.data.getString("param2");
                        if (result.data.has("param3"))
                            chatGroupId = result.data.getString("param3");
                        if (result.data.has("param4"))
                            chatName = result.data.getString("param4");
                        // The dialog appears only when "param1" is "subscribed" in any letter case
                        // and at least one chat id came back; the group is reloaded in either
                        // case.
                        if (isSubscribed != null && isSubscribed.compareToIgnoreCase("subscribed") == 0) {
                            if (chatRoomId != null || chatGroupId != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(NearbyGroupDetailActivity.this,
                                        R.style.kango_Theme_AlertDialog);
                                if (chatName != null && chatName.length() > 0)
                                    builder.setMessage("Say hello to the " + chatName + " group?");
                                else
                                    builder.setMessage("Say hello to the group?");
                                // Parsed before the dialog is shown so the OK handler can read
                                // them; a non-numeric id throws here, which skips both the dialog
                                // and the reload.
                                if (chatRoomId != null)
                                    pendingChatId = Long.parseLong(chatRoomId);
                                if (chatGroupId != null)
                                    pendingGroupId = Long.parseLong(chatGroupId);
                                builder
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // A chat room id takes precedence; the group id is
                                                // used only when no room id has been set.
                                                if (pendingChatId != -1) {
                                                    // Launch chat activity.
                                                    Intent intent = new Intent(NearbyGroupDetailActivity.this, ChatActivity.class);
                                                    intent.putExtra("chat_id", pendingChatId);
                                                    intent.putExtra("chat_type", "N");
                                                    startActivity(intent);
                                                } else if (pendingGroupId != -1) {
                                                    // Launch chat activity for this group.
                                                    Intent intent = new Intent(NearbyGroupDetailActivity.this, ChatActivity.class);
                                                    intent.putExtra("group_id", pendingGroupId);
                                                    intent.putExtra("chat_type", "N");
                                                    startActivity(intent);
                                                }
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                builder.show();
                            }
                        }
                        // Reloads so the action button and member list reflect the new membership.
                        loadGroup();

                    } else if (result.type.compareTo("/groups/unsubscribe") == 0) {
                        // Update the groups cache.
                        Intent dataFetchIntent = new Intent(NearbyGroupDetailActivity.this, DonevilleDataFetch.class);
                        dataFetchIntent.setData(Uri.parse("groups"));
                        startService(dataFetchIntent);
                        // Update the friends cache.
                        dataFetchIntent.setData(Uri.parse("friends"));
                        startService(dataFetchIntent);
                    } else if (result.type.compareTo("/invite/send") == 0) {
                        if (result.type.compareTo("/invite/send") == 0) {
                            Toast.makeText(NearbyGroupDetailActivity.this, R.string.invite_sent, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Covers server failures and the -99 responses built in doInBackground, both
                    // shown with the response message.
                    KangoUtils.showAlertDialog(NearbyGroupDetailActivity.this, 0, "Kango", result.message);
                }
            } catch (Exception e) {
                KangoUtils.showAlertDialog(NearbyGroupDetailActivity.this, 0, "Kango", e.getLocalizedMessage());
            }
        }

        /**
         * Clears the reference as completion does, so a cancelled task is not left in the field.
         */
        @Override
        protected void onCancelled() {
            groupTask = null;
        }
    }

}
