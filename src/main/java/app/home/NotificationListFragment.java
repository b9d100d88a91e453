/*
 * Shows the user's notifications in a list and opens the matching screen when a row is tapped.
 * Each time the fragment resumes it starts a LoadNotificationsTask that posts
 * "notifications/list/" plus the user id from KangoUtils. The task's handleResponse parses the
 * returned collection into NotificationItem objects and installs a fresh NotificationAdapter on
 * the ListView. Tapping an unread row uses the same task class to post a "notifications/viewed"
 * request, then picks an activity from the first character of the item's transaction type. The
 * loadTask field is shared by both paths: each new request overwrites it, and handleResponse or
 * onCancelled sets it back to null.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.friends.ApiResponse;

import com.jalnedex.kangado.R;
import com.jalnedex.kangado.a.ChatActivity;
import com.jalnedex.kangado.a.ComplianceActivity;
import com.jalnedex.kangado.a.NearbyGroupDetailActivity;
import com.jalnedex.kangado.a.PaymentActivity;
import com.jalnedex.kangado.a.PaymentListActivity;
import com.jalnedex.kangado.a.PopupMsgActivity;
import com.jalnedex.kangado.a.RequestViewActivity;
import com.jalnedex.kangado.a.SettingsActivity;
import com.jalnedex.kangado.a.TaskMapActivity;
import com.jalnedex.kangado.a.util.GenericFragmentActivity;
import com.jalnedex.kangado.a.util.ProfileImageView;
import com.jalnedex.kangado.a.util.SettingSubViewActivity;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.AppState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationListFragment extends Fragment
{
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public NotificationListFragment()  {}

    /**
     * Assigned in onCreateView and read later by the click listener and by handleResponse, which
     * sets its adapter, so both rely on the view already being created.
     */
    ListView listView;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Holds the most recently started task, whether it is a list load or a viewed mark.
     */
    private LoadNotificationsTask loadTask = null;
    private void loadNotifications ()
    {
        // doInBackground reads args[0] as the URI and would read args[1] as a JSON body, so with
        // one element the post is sent with a null body.
        Object [] params = new Object [1];
        params[0] = "notifications/list/" + KangoUtils.getUserId();
        loadTask = new LoadNotificationsTask ();
        this.loadTask.execute(params);
    }

    /**
     * One parsed notification row, filled field by field in handleResponse; a value4 of -1 forces
     * the default icon in getView.
     */
    private class NotificationItem {
        long notificationKey;
        String transactionType;
        String message;
        boolean viewed;
        long targetId;
        long minutesAgo;
        long value4;
        String imageUrl;
        String formUrl;
    }

    /**
     * Caches a row's subviews in the row's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ProfileImageView avatarView;
    }

    /**
     * Backed by a raw List whose elements getView casts to NotificationItem.
     */
    private class NotificationAdapter extends BaseAdapter {
        private List items;
        LayoutInflater inflater;
        public NotificationAdapter(Context ctx, List items){
            this.items = items;
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is just its position.
            return i;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View itemView = convertView;
            // A recycled convertView already carries a holder set by this branch, so the getTag
            // cast below works on both paths.
            if (convertView == null) {
                itemView = inflater.inflate(R.layout.notification_list_row, null);
                NotificationListFragment.ViewHolder holder = new NotificationListFragment.ViewHolder();
                holder.titleView = itemView.findViewById(R.id.txt_title);
                holder.subtitleView = itemView.findViewById(R.id.txt_subtitle);
                holder.avatarView = itemView.findViewById(R.id.icon);
                itemView.setTag(holder);
            }

            NotificationListFragment.NotificationItem item = (NotificationListFragment.NotificationItem)this.items.get(pos);
            if (item != null) {
                NotificationListFragment.ViewHolder holder = (NotificationListFragment.ViewHolder) itemView.getTag();
                // Both branches set the background and both text colors, so a recycled row never
                // keeps the read or unread look of the row it last showed.
                if (!item.viewed) {
                    itemView.setBackgroundResource(R.color.notification_unread_background);
                    holder.titleView.setTextColor(KangoUtils.getColorForCode('4'));
                    holder.subtitleView.setTextColor(KangoUtils.getColorForCode('4'));
                } else {
                    itemView.setBackgroundResource(R.color.notification_read_background);
                    holder.titleView.setTextColor(KangoUtils.getColorForCode('B'));
                    holder.subtitleView.setTextColor(KangoUtils.getColorForCode('B'));
                }
                holder.titleView.setText(item.message);
                // Elapsed time uses integer division: 45 gives "45 minutes ago", 150 gives 150/60
                // = "2 hours ago", 1439 gives "23 hours ago", and 3000 gives 3000/1440 = "2 days
                // ago".
                if (item.minutesAgo < 60) {
                    holder.subtitleView.setText(item.minutesAgo + " minutes ago");
                } else if (item.minutesAgo < (60 * 24))
                    holder.subtitleView.setText (item.minutesAgo / 60 + " hours ago");
                else
                    holder.subtitleView.setText (item.minutesAgo / (60 * 24) + " days ago");
                // A remote image is loaded only when value4 is not -1 and an image URL was sent;
                // any other case falls back to the app icon, so every call sets the avatar.
                boolean useDefImage = true;
                if (item.value4 != -1) {
                    if (item.imageUrl != null) {
                        KangoUtils.loadImage(holder.avatarView, item.imageUrl, AppState.getDefaultAvatar());
                        useDefImage = false;
                    }
                }
                if (useDefImage) {
                    holder.avatarView.setImageDrawable(AppState.getKangoIcon());
                }
            }
            return itemView;
        }
    }

    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.fragment_notification_list, container, false);
        listView = rootView.findViewById(R.id.lstNotifications);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)  {
                NotificationListFragment.NotificationItem item = (NotificationListFragment.NotificationItem) listView.getItemAtPosition(position);
                // The viewed request is sent without waiting; its response is ignored in
                // handleResponse, and the row only changes color once the list is reloaded in
                // onResume after the opened activity returns.
                if (!item.viewed) {
                    // mark this notification viewed
                    Object[] params = new Object[1];
                    params[0] = ("notifications/viewed/" + KangoUtils.getUserId() + "/" + item.notificationKey);
                    loadTask = new LoadNotificationsTask ();
                    loadTask.execute(params);
                }
                // A null transaction type leaves '-', which matches no branch, so the tap does
                // nothing beyond the viewed request.
                char firstCh = '-';
                if (item.transactionType != null)
                    firstCh = item.transactionType.charAt(0);
                // These codes open the request view with the target id as task_id; every launch in
                // this listener uses request code 1.
                if (firstCh == 'C' || firstCh == 'A' || firstCh == 'D' || firstCh == 'O' || firstCh == 'T' || firstCh == 'U' || firstCh == 'L') {
                    Intent intent = new Intent(getActivity(), RequestViewActivity.class);
                    intent.putExtra("task_id", item.targetId);
                    startActivityForResult(intent,1);
                } else if (firstCh == 'Z' || firstCh == 'N') {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    intent.putExtra("chat_id", item.targetId);
                    if (firstCh == 'N')
                        intent.putExtra("chat_type","N");
                    startActivityForResult(intent,1);
                } else if (firstCh == 'I') {
                    Intent intent = new Intent(getActivity(), GenericFragmentActivity.class);
                    intent.putExtra("type", "connect");
                    startActivityForResult(intent,1);
                } else if ( firstCh == 'J') {
                    // The popup gets the message plus the notification key, type and target id,
                    // with the two ids converted to strings.
                    Intent intent = new Intent(getActivity(), PopupMsgActivity.class);
                    intent.putExtra("message",item.message);
                    intent.putExtra("notificationKey",Long.toString(item.notificationKey));
                    intent.putExtra("transactionType",item.transactionType);
                    intent.putExtra("transactionKey",Long.toString(item.targetId));
                    startActivityForResult(intent,1);
                } else if (firstCh == 'F') {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    startActivityForResult(intent,1);
                } else if (firstCh == 'G')  {
                    Intent intent = new Intent(getActivity(), NearbyGroupDetailActivity.class);
                    intent.putExtra("group_id", item.targetId );
                    startActivityForResult(intent,1);
                } else if ( firstCh == 'B' || firstCh == 'E' || firstCh == 'V'
                        || firstCh == 'W') {
                    Intent intent = new Intent(getActivity(), RequestViewActivity.class);
                    intent.putExtra("task_id", item.targetId);
                    startActivityForResult(intent,1);
                } else if (firstCh == 'K') {
                    Intent intent = new Intent(getActivity(), TaskMapActivity.class);
                    intent.putExtra("task_id", item.targetId);
                    startActivityForResult(intent,1);
                } else if (firstCh == 'P') {
                    Intent intent = new Intent(getActivity(), PaymentActivity.class);
                    intent.putExtra("task_id", item.targetId);
                    intent.putExtra("pay_title", "Payment");
                    startActivityForResult(intent,1);
                } else if (firstCh == 'Q') {
                    Intent intent = new Intent(getActivity(), PaymentListActivity.class);
                    startActivityForResult(intent,1);
                } else if ( firstCh == 'H') {
                    // 'H' passes the row's own form URL, while '0' builds one from the target id
                    // through KangoUtils.
                    Intent intent = new Intent(getActivity(),SettingSubViewActivity.class);
                    intent.putExtra("form_url", item.formUrl);
                    startActivityForResult(intent, 1);
                } else if (firstCh == '0') {
                    Intent intent = new Intent(getActivity(), SettingSubViewActivity.class);
                    String bundleUrl = KangoUtils.buildBundleUrl(item.targetId);
                    intent.putExtra("form_url", bundleUrl );
                    startActivityForResult(intent,1);
                } else if (firstCh == '1' )  { // compliance notification
                    // The compliance screen receives the form URL field under the comp_key extra.
                    Intent intent = new Intent(getActivity(), ComplianceActivity.class);
                    intent.putExtra("comp_key",item.formUrl);
                    startActivityForResult(intent,1);
                } else if ( firstCh == '2') {
                    // Same screen as 'H' but with form_type 9 added.
                    Intent intent = new Intent(getActivity(),SettingSubViewActivity.class);
                    intent.putExtra("form_url", item.formUrl);
                    intent.putExtra("form_type",9);
                    startActivityForResult(intent, 1);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after returning from any activity opened by
        // a tap.
        loadNotifications ();
    }

    /**
     * Inner non-static class so it can reach getActivity, listView and the fragment's loadTask
     * field.
     */
    public class LoadNotificationsTask extends AsyncTask<Object, Void, ApiResponse> {
        ProgressBar progressBar;
        ApiResponse result;

        @Override
        protected ApiResponse doInBackground(Object... args) {
            try {
                String uri = (String)args[0];
                JSONObject invokeParams = null;
                if (args.length > 1)
                    invokeParams = (JSONObject) args[1];
                return KangoUtils.postJsonObject(getActivity(), uri, invokeParams);
            } catch (Exception ex) {
                // Any exception becomes a response with code -99 and the exception text, so
                // onPostExecute still runs and handleResponse shows that text in its error branch.
                this.result = new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
                return result;
            }
        }

        /**
         * The progress bar is looked up in the host activity's layout, not the fragment's; if it
         * is absent nothing is shown or hidden.
         */
        @Override
        protected void onPreExecute() {
            // show some progress bar
            if (progressBar == null)
                progressBar = getActivity().findViewById(R.id.progressBar);
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            handleResponse (result);
        }

        /**
         * Runs on the main thread after doInBackground; it clears loadTask, hides the progress
         * bar, then branches on the response type that came back rather than on the URI that was
         * sent.
         */
        protected void handleResponse(ApiResponse result)  {
            loadTask = null;
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            try {
                if (result.code == 0) {
                    if (result.type.compareTo("/notifications/list") == 0) {
                        // got the list
                        List<NotificationListFragment.NotificationItem> lst = new ArrayList<NotificationListFragment.NotificationItem>();
                        JSONArray jsonArray = null;
                        // A missing "collection1" leaves the array null, so an empty adapter
                        // replaces any rows shown before.
                        if (result.data.has("collection1"))
                            jsonArray = result.data.getJSONArray("collection1");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                NotificationListFragment.NotificationItem item = new NotificationListFragment.NotificationItem();
                                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                                // Each field is read as a string and parsed; a missing key or
                                // non-numeric text throws, the catch below shows an alert, and the
                                // list keeps its previous adapter.
                                item.notificationKey = Long.parseLong(jsonObj.getString("listCode"));
                                item.transactionType = jsonObj.getString("listType");
                                item.message = jsonObj.getString("listDesc");
                                // Any non-zero listValue2 counts as viewed.
                                item.viewed = Long.parseLong(jsonObj.getString("listValue2")) != 0 ;
                                item.targetId = Long.parseLong(jsonObj.getString("listValue"));
                                // Parsed as a double then truncated, so "90.7" becomes 90 minutes
                                // and shows as "1 hours ago".
                                item.minutesAgo = (long) Double.parseDouble(jsonObj.getString("listValue3"));
                                item.value4 = Long.parseLong(jsonObj.getString("listValue4"));
                                // The image and form URLs are optional and stay null when absent.
                                if (jsonObj.has("listValue5"))
                                    item.imageUrl = jsonObj.getString("listValue5");
                                if (jsonObj.has("listValue6"))
                                    item.formUrl = jsonObj.getString("listValue6");
                                lst.add(item);
                            }
                        }
                        // A new adapter is built on every load instead of updating the existing
                        // one.
                        NotificationListFragment.NotificationAdapter adapter = new NotificationAdapter(getActivity(),lst);
                        NotificationListFragment.this.listView.setAdapter(adapter);
                    } else if ( result.type.compareTo("/notifications/viewed" ) == 0) {
                        // marked notification as viewed ..nothing to do here
                    }
                } else {
                    // Any non-zero code, including the -99 set in doInBackground, shows the
                    // response message in an alert.
                    KangoUtils.showAlertDialog(getActivity(), 0, "Kango", result.message);
                }
            } catch (Exception ex) {
                KangoUtils.showAlertDialog(getActivity(), 0, "Kango", ex.getLocalizedMessage());
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls onCancelled instead of onPostExecute after a cancel, so this
            // clean-up repeats the first steps of handleResponse.
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            loadTask = null;
        }
    }
}
