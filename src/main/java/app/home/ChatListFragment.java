/*
 * Shows the chat list cached in AppState in a ListView, one row per UserProfile, and opens
 * ChatActivity for the chat that is tapped. An inner adapter fills the rows, reusing row views
 * through a ViewHolder tag and choosing colours and the avatar from the profile's active flag,
 * chat type and role. Fresh data is requested by starting the DonevilleDataFetch service. A local
 * broadcast with status "chatlist" then rebuilds the adapter from AppState, but it is only
 * received between onResume and onPause. A refresh is requested on resume, when the fragment
 * becomes visible, and when a chat returns RESULT_OK, but only after the view exists.
 */
package app.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.friends.UserProfile;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnedex.kangado.a.ChatActivity;
import com.jalnedex.kangado.a.R;
import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.KangoUtils;

import java.util.List;

/**
 * Fragment that shows the list of chats and opens a chat when an entry is tapped.
 *
 */
public class ChatListFragment extends Fragment {
    private ListView listView;
    private ChatListReceiver receiver;
    /**
     * Stays null until onCreateView finishes. requestChatRefresh uses it as a flag and does
     * nothing while it is null, so no fetch starts before listView exists.
     */
    private Object loaded = null;
    /**
     * Loaded once in onCreateView and shared by every row. Only rows with chat type 'N' or 'G' use
     * these drawables.
     */
    private Drawable avatarDefault, avatarNormal, avatarStaff, avatarModerator;

    /**
     * Holds the list reference it is given and reads items from it on every getView call.
     */
    private class ChatListAdapter extends BaseAdapter {
        private List items;
        private LayoutInflater inflater;

        public ChatListAdapter(Context context, List items) {
            this.items = items;
            this.inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list gives an empty ListView instead of failing.
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids follow the row position, not the chat, so the same id can name a different chat
            // after a reload.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Only a new row is inflated and given a ViewHolder. A recycled convertView already
            // carries one in its tag, which saves the findViewById lookups.
            if (convertView == null) {
                view = inflater.inflate(R.layout.activity_chat_list_row, null);
                ViewHolder holder = new ViewHolder();
                holder.nameView = view.findViewById(R.id.textName);
                holder.timeView = view.findViewById(R.id.textTime);
                holder.messageView = view.findViewById(R.id.textMessage);
                holder.avatarView = view.findViewById(R.id.imageAvatar);
                view.setTag(holder);
            }

            UserProfile user = (UserProfile)getItem(position);

            // A null entry leaves the row as it was inflated, or as it was last filled if the view
            // was recycled.
            if (user != null) {
                ViewHolder holder = (ViewHolder)view.getTag();
                // Both branches set the background and the text colour, so a recycled row never
                // keeps the look of the other state.
                if (user.active) {
                    view.setBackgroundResource(R.color.list_row_background);
                    holder.messageView.setTextColor(KangoUtils.getColorForCode('B'));
                }
                else {
                    view.setBackgroundResource(R.color.list_inactive_background);
                    holder.messageView.setTextColor(KangoUtils.getColorForCode('4'));
                }
                holder.nameView.setText(user.name);
                holder.timeView.setText(KangoUtils.formatDateWithWeekday(user.messageTime));
                holder.messageView.setText(user.message);
                // 'N' picks the avatar by role, 'G' always uses the default drawable, and any
                // other code loads the image named by user.imageUrl.
                if (user.chatType == 'N') {
                    // Any role other than 'N', 'S' or 'M' falls back to the default avatar.
                    if (user.role == 'N')
                        holder.avatarView.setImageDrawable(avatarNormal);
                    else if (user.role == 'S')
                        holder.avatarView.setImageDrawable(avatarStaff);
                    else if (user.role == 'M')
                        holder.avatarView.setImageDrawable(avatarModerator);
                    else
                        holder.avatarView.setImageDrawable(avatarDefault);
                }
                else if (user.chatType == 'G') {
                    holder.avatarView.setImageDrawable(avatarDefault);
                }
                else {
                    // With no image url, the app default avatar is shown without loading.
                    if (user.imageUrl != null) {
                        // The app default avatar is passed in as the fallback image for this load.
                        KangoUtils.loadImage(holder.avatarView, user.imageUrl,
                                AppState.getDefaultAvatar());
                    }
                    else {
                        holder.avatarView.setImageDrawable(AppState.getDefaultAvatar());
                    }
                }
            }

            return view;
        }
    }
    /**
     * Receiver for chat list broadcast notices.
     */
    private class ChatListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extended data included in the Intent
            Bundle bundle = intent.getExtras();
            // Broadcasts on this action are expected to carry this status extra. Any status other
            // than "chatlist" is ignored.
            String status = bundle.getString("com.jalnedex.kangado.a.STATUS");
            if (status.compareTo("chatlist") == 0) {
                loadChats();
            }
        }
    }

    static class ViewHolder {
        public TextView nameView, timeView, messageView;
        public ImageView avatarView;
    }

    private void loadChats() {
        // A null list from AppState leaves the current adapter in place. Otherwise a new adapter
        // replaces the old one, which redraws every row.
        List users = AppState.getChatList();
        if (users != null) {
            ChatListAdapter adapter = new ChatListAdapter(getActivity(), users);
            listView.setAdapter(adapter);
        }
    }

    private void requestChatRefresh() {
        // Refresh only once the view has been created
        if (loaded == null)
            return;
        // The service is started with "chatlist" as its data URI. This method does not reload the
        // list itself; that happens only when ChatListReceiver gets a "chatlist" status.
        Intent intent = new Intent(getActivity(), DonevilleDataFetch.class);
        intent.setData(Uri.parse("chatlist"));
        getActivity().startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK triggers a refresh, for example from ChatActivity opened with request
        // code 1. The request code itself is not checked.
        switch(resultCode) {
            case Activity.RESULT_OK: {
                requestChatRefresh();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chat_list, container, false);
        listView = root.findViewById(R.id.listView);
        receiver = new ChatListReceiver();
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's UserProfile for the tapped row.
                UserProfile profile = (UserProfile)listView.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("chat_id", profile.id);
                // The chat type char is sent as a one-character String, so 'G' becomes "G".
                intent.putExtra("chat_type", String.valueOf(profile.chatType));
                intent.putExtra("group_id", profile.groupId);
                // Started for a result so that onActivityResult can refresh the list when the chat
                // returns RESULT_OK.
                startActivityForResult(intent, 1);
            }
        });

        avatarDefault = getResources().getDrawable(R.drawable.contact_picture_user);
        avatarNormal = getResources().getDrawable(R.drawable.donevilleicon_topic);
        avatarStaff = getResources().getDrawable(R.drawable.donevilleicon_write);
        avatarModerator = getResources().getDrawable(R.drawable.donevilleicon_shield);

        // Shows whatever list AppState already holds. This runs before loaded is set, so creating
        // the view starts no fetch; the fetch comes from the onResume that follows.
        loadChats();
        loaded = new Object();

        return root;
    }

    @Override
    public void onPause() {
        // Stop listening for chat list updates while paused
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered before the refresh request, so it is already listening for
        // the "chatlist" status broadcast on this action.
        IntentFilter filter = new IntentFilter("com.jalnedex.kangado.a.BROADCAST");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        requestChatRefresh();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before onCreateView. In that case requestChatRefresh returns early
        // because loaded is still null.
        if (isVisibleToUser) {
            requestChatRefresh();
        }
    }

}
