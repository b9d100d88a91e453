/*
 * Searches for users and sends them invites, both through InviteTask, which posts a JSON body in
 * the background and acts on the response type. A search posts the field's text to
 * "user/query/<userId>". A "/user/query" response either fills the list with an InviteAdapter or,
 * when no users come back, may offer to invite the typed email or phone number. Row buttons and
 * that offer post to "invite/send/<userId>/v2/<groupId>", and a "/invite/send2" response shows a
 * toast. The shared currentTask field is set before each request and cleared when that task
 * finishes or is cancelled.
 */
package com.jalnedex.kangado.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.KangoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteKangaDoActivity extends AppCompatActivity {

    /**
     * The text is read twice: when the search starts, and again when a no-match response offers an
     * invite. An edit made in between changes what gets invited.
     */
    EditText searchField;

    ListView listView;

    /**
     * Zero means no group. The value goes into every invite URL and decides which labels getView
     * puts on the row buttons.
     */
    long groupId;

    /**
     * Holds the most recently started request. The code sets it before each execute and sets it
     * back to null in handleResult and onCancelled.
     */
    private InviteTask currentTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_kangado);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);

        KangoUtils.setupToolbar(this, myToolbar, true);

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        // A missing extra defaults to 0, and a negative one is clamped. For example, -5 becomes 0,
        // so the rows show the Connect/Invited/Connected labels.
        groupId = intent.getLongExtra("group_id", 0);
        if (groupId < 0) groupId = 0;

        listView = findViewById(R.id.list_view);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row itself opens the user's profile. Inviting happens only through
                // the row's action button.
                Friend friend = (Friend) listView.getItemAtPosition(position);

                Intent intent = new Intent(InviteKangaDoActivity.this, ProfileActivity.class);
                intent.putExtra("user_id", friend.userId);
                startActivity(intent);
            }
        });

        searchField = findViewById(R.id.search_field);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a query. Returning false lets the
                // editor's default handling still run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                    search();
                return false;
            }
        });

        ImageButton searchBtn = findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this screen's toolbar menu has no items.
        return true;
    }

    private void search() {
        // An empty field sends nothing. Text made only of spaces is still sent.
        if (searchField.getText().length() <= 0) {
            return;
        }
        try {
            // The caller's user id goes in the path, and the query goes in the body under
            // "searchText".
            String url = "user/query/" + KangoUtils.getUserId();

            JSONObject body = new JSONObject();
            body.put("searchText", searchField.getText().toString());

            currentTask = new InviteTask();
            // Arguments must be in the order (path, body), because doInBackground casts params[0]
            // to String and params[1] to JSONObject.
            currentTask.execute(url, body);
        } catch (Exception ex) {
        }
    }

    /**
     * One search hit, filled from a "users" entry in handleResult. Its status field holds the bit
     * flags that getView reads.
     */
    private class Friend {
        long userId;
        String displayName;
        String imageUrl;
        String subtitle;
        int status;
        String email;
    }

    /**
     * Stored as the row view's tag, so a recycled row reuses its looked-up views.
     */
    static class ViewHolder {
        public TextView nameView;
        public TextView subtitleView;
        public ImageView avatarView;
        public Button actionButton;
    }

    /**
     * Each search builds a new adapter over a new list and replaces the old adapter, so rows are
     * never updated in place.
     */
    private class InviteAdapter extends BaseAdapter {
        LayoutInflater inflater;
        private List friends;


        public InviteAdapter(Context context, List friends) {
            this.friends = friends;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(R.layout.friend_row, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.nameView = view.findViewById(R.id.name_view);
                holder.subtitleView = view.findViewById(R.id.subtitle_view);
                holder.avatarView = view.findViewById(R.id.image_view);
                holder.actionButton = view.findViewById(R.id.list_action_btn);

                // The listener is attached only once per inflated row, so it cannot capture a
                // position. Instead it looks up the row's current position at click time, which
                // stays correct after the row is recycled.
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            View parent = (View) v.getParent();
                            if (parent != null) {
                                int position = listView.getPositionForView(parent);
                                Friend friend = (Friend) friends.get(position);
                                if (friend != null) {
                                    // The payload is a "FriendStatusRequest" array holding one
                                    // object with the friend's emailAddress. The no-match dialog
                                    // sends the same shape.
                                    String url = "invite/send/" + KangoUtils.getUserId() + "/v2/" + groupId;
                                    JSONObject body = new JSONObject();
                                    JSONArray friendArray = new JSONArray();
                                    JSONObject friendObject = new JSONObject();
                                    friendObject.put("emailAddress", friend.email);
                                    friendArray.put(friendObject);
                                    body.put("FriendStatusRequest", friendArray);

                                    currentTask = new InviteTask();
                                    currentTask.execute(url, body);
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
                view.setTag(holder);
            }

            // Binding runs on every call, including for recycled rows, so every field is
            // overwritten.
            Friend friend = (Friend) friends.get(position);
            if (friend != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.nameView.setText(friend.displayName);
                holder.subtitleView.setText(friend.subtitle);

                String url = friend.imageUrl;
                // With no image URL, the default avatar is set directly. Otherwise it is passed to
                // the image loader together with the URL.
                if (url != null) {
                    KangoUtils.loadImage(holder.avatarView, url, AppState.getDefaultAvatar());
                } else {
                    holder.avatarView.setImageDrawable(AppState.getDefaultAvatar());
                }

                // For example, status 6 has both bits set. Bit 2 is tested first, so the row shows
                // "Connected" with the button disabled. Inside a group, every row shows "Invite".
                if (groupId == 0) {
                    // status bit 2: already connected, bit 4: already invited
                    int status = friend.status;
                    if ((status & 2) == 2) {
                        holder.actionButton.setText("Connected");
                        holder.actionButton.setEnabled(false);
                    } else if ((status & 4) == 4) {
                        holder.actionButton.setText("Invited");
                        holder.actionButton.setEnabled(true);
                    } else {
                        holder.actionButton.setText("Connect");
                        holder.actionButton.setEnabled(true);
                    }
                } else {
                    holder.actionButton.setText("Invite");
                    holder.actionButton.setEnabled(true);
                }
            }
            return view;
        }
    }

    /**
     * Expects params (String path, JSONObject body). The response's type string decides what
     * handleResult does with it.
     */
    public class InviteTask extends AsyncTask<Object, Void, app.friends.ApiResponse> {
        app.friends.ApiResponse result;

        @Override
        protected app.friends.ApiResponse doInBackground(Object... params) {
            try {
                String path = (String) params[0];
                JSONObject body = (JSONObject) params[1];
                // Any exception becomes a response with code -99 and type "Error". handleResult
                // then takes its non-zero branch and shows the exception message.
                return KangoUtils.postJsonObject(InviteKangaDoActivity.this, path, body);
            } catch (Exception ex) {
                result = new app.friends.ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
                return result;
            }
        }

        protected void handleResult(app.friends.ApiResponse result) {
            // Runs on the main thread through onPostExecute. The current task is cleared before
            // the response is handled.
            currentTask = null;
            try {
                // Code 0 means success. Any other code shows the server's message in an alert.
                if (result.code == 0) {
                    if (result.type.compareTo("/user/query") == 0) {
                        List friends = new ArrayList();

                        JSONArray array = null;
                        // No match is signalled by a missing "users" key. An empty "users" array
                        // instead installs an empty list and shows no alert.
                        if (result.data.has("users")) array = result.data.getJSONArray("users");

                        if (array != null) {
                            for (int n = 0; n < array.length(); n++) {
                                Friend friend = new Friend();
                                JSONObject obj = (JSONObject) array.get(n);
                                // Every key except imageUrl is required. A missing one makes
                                // getLong, getString or getInt throw, which drops the whole list
                                // and shows the exception message through the outer catch.
                                friend.userId = obj.getLong("userId");
                                friend.displayName = obj.getString("displayName");
                                friend.imageUrl = null;
                                if (obj.has("imageUrl")) friend.imageUrl = obj.getString("imageUrl");
                                friend.email = obj.getString("email");
                                friend.status = obj.getInt("status");
                                friends.add(friend);
                            }
                            InviteAdapter adapter = new InviteAdapter(InviteKangaDoActivity.this, friends);
                            listView.setAdapter(adapter);
                        } else {
                            String type = null;
                            String desc = null;
                            if (result.data.has("searchType")) {
                                type = result.data.getString("searchType");
                            }
                            if (result.data.has("desc")) {
                                desc = result.data.getString("desc");
                            }
                            // The invite offer is shown only when searchType is "email" or "phone"
                            // and desc is longer than 5 characters. Every other no-match case gets
                            // the generic alert.
                            if (type != null && (type.compareTo("email") == 0 || type.compareTo("phone") == 0)) {
                                if (desc != null && desc.length() > 5) {
                                    final String searchText = searchField.getText().toString();
                                    final String finalType = type;

                                    AlertDialog.Builder builder = new AlertDialog.Builder(InviteKangaDoActivity.this, R.style.AlertDialogStyle);
                                    builder.setMessage(desc);
                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String url = "invite/send/" + KangoUtils.getUserId() + "/v2/" + groupId;

                                            try {
                                                JSONObject body = new JSONObject();
                                                JSONArray friendArray = new JSONArray();
                                                JSONObject friendObject = new JSONObject();
                                                // An "email" search sends the raw text as
                                                // emailAddress. A "phone" search sends it as
                                                // phoneNumber.
                                                if (finalType.compareTo("email") == 0) {
                                                    friendObject.put("emailAddress", searchText);
                                                } else {
                                                    friendObject.put("phoneNumber", searchText);
                                                }
                                                friendArray.put(friendObject);
                                                body.put("FriendStatusRequest", friendArray);

                                                currentTask = new InviteTask();
                                                currentTask.execute(url, body);
                                            } catch (Exception ex) {
                                            }
                                        }
                                    });
                                    // Cancel closes the dialog without sending anything.
                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.show();
                                } else {
                                    KangoUtils.showAlertDialog(InviteKangaDoActivity.this, 0, "Kango",
                                            "No results found, please type a valid user name or email address");
                                }
                            } else {
                                KangoUtils.showAlertDialog(InviteKangaDoActivity.this, 0, "Kango",
                                        "No results found, please type a valid user name or email address");
                            }
                        }

                    } else if (result.type.compareTo("/invite/send2") == 0) {
                        // Success responses with any other type show nothing.
                        Toast.makeText(InviteKangaDoActivity.this, R.string.invite_sent, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    KangoUtils.showAlertDialog(InviteKangaDoActivity.this, 0, "Kango", result.message);
                }
            } catch (Exception ex) {
                // Errors while reading the response JSON are reported in an alert rather than
                // propagated.
                KangoUtils.showAlertDialog(InviteKangaDoActivity.this, 0, "Kango", ex.getLocalizedMessage());
            }
        }

        @Override
        protected void onPostExecute(app.friends.ApiResponse result) {
            handleResult(result);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips handleResult, so only the reference is cleared.
            currentTask = null;
        }
    }

}
