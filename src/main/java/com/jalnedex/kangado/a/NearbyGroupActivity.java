/*
 * Shows the user's groups and nearby groups from the server, lets the user search them, join,
 * leave or withdraw a pending join request, and opens either a group's details or the group
 * creation screen. Every server call goes through GroupFetchTask, whose handleResult branches on
 * the reply's type. A list or search reply rebuilds the adapter. A subscribe or unsubscribe reply
 * reloads the list and starts the DonevilleDataFetch service, and a subscribe reply may also offer
 * to open a chat. The activity fields hold state that the adapter, the task and
 * RemoveRequestDialog share. The "wizard_view" extra decides whether a next button leads on to
 * InviteActivity or the button layouts are hidden.
 */
package com.jalnedex.kangado.a;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.friends.ApiResponse;
import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.KangoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyGroupActivity extends AppCompatActivity {

    /**
     * Read from the "wizard_view" extra, defaulting to false. When true, the next button finishes
     * this screen and opens InviteActivity; when false, onCreate hides the button layouts.
     */
    boolean wizardView;
    boolean preInitialization;

    ListView groupListView;
    /**
     * True only when the last list or search reply produced no rows and the placeholder is shown;
     * every row tap then opens NewGroupActivity instead of group details.
     */
    boolean showingCreatePrompt;

    /**
     * Holds the most recently started request. It is cleared when that task's result is handled or
     * the task is cancelled. Starting another request replaces the reference without cancelling the earlier
     * task, which may be a join or leave whose reply is still wanted; leaving the screen cancels it.
     */
    private NearbyGroupActivity.GroupFetchTask fetchTask = null;

    /**
     * Group whose pending join request the user tapped (membership state 2). 0 means none, and
     * cancelPendingRequest then sends nothing. RemoveRequestDialog saves and restores it across
     * re-creation.
     */
    long pendingGroupId;
    /**
     * Together with groupId, filled from a subscribe reply's param2 and param3 just before the
     * hello dialog is shown. -1 means the reply did not send that id.
     */
    long chatId;
    long groupId;
    EditText searchField;

    /**
     * One list row. Type 1 is a header that shows only its name; type 0 is a group row. id 0 marks
     * rows that are not real groups (headers and the placeholder), so they get no action button
     * and do not open details. membershipState 0 shows Join, 1 shows Leave, and any other value
     * shows Pending.
     */
    private class GroupItem
    {
        int type;
        long id;
        String name;
        String description;
        String location;
        long membershipState;
    }

    /**
     * Posts to groups/<userId>/list with only the URL, so doInBackground sees one parameter and
     * sends a null body; handleResult rebuilds the list from the reply.
     */
    private void refreshGroups()
    {
        String apiUrl = "groups/" + KangoUtils.getUserId() + "/list";
        fetchTask = new NearbyGroupActivity.GroupFetchTask();
        fetchTask.execute(apiUrl);
    }

    /**
     * An empty search field sends nothing. Otherwise the body is {"searchText": <field text>}; if
     * building it throws, the exception is dropped and no request starts.
     */
    private void searchGroups()
    {
        if (searchField.getText().length() <= 0)
            return;

        try {
            String apiUrl = "groups/" + KangoUtils.getUserId() + "/search";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("searchText", searchField.getText().toString());
            fetchTask = new NearbyGroupActivity.GroupFetchTask();
            fetchTask.execute(apiUrl, jsonObject);
        }
        catch (Exception e1)
        {
            // ignore
        }
    }

    /**
     * Called from the Remove button of RemoveRequestDialog. The request uses the same unsubscribe
     * URL as leaving a group, so its reply reloads the list. pendingGroupId is not reset here.
     */
    public void cancelPendingRequest()
    {
        if (pendingGroupId != 0) {
            String apiUrl = "groups/unsubscribe/" + KangoUtils.getUserId() + "/" + pendingGroupId;
            fetchTask = new NearbyGroupActivity.GroupFetchTask();
            // Passing null as a second vararg gives params {apiUrl, null}, so the task casts null
            // and posts with a null body.
            fetchTask.execute(apiUrl, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_group);

        // setup the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        KangoUtils.setupToolbar(this, toolbar, true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 0 and -1 are the "nothing set" values that cancelPendingRequest and the hello dialog's
        // OK handler test for.
        pendingGroupId = 0;
        chatId = -1;
        groupId = -1;

        // check whether we are running from the wizard or regular profile view
        Intent intentMsg = getIntent();
        wizardView = intentMsg.getBooleanExtra("wizard_view", false);
        preInitialization = intentMsg.getBooleanExtra("pre_initialization", false);

        if (wizardView)
        {
            // next button
            View btnAdd = findViewById(R.id.add_next_btn_image);
            btnAdd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Finishing before starting InviteActivity keeps this screen off the back
                    // stack, so Back from the invite screen does not return here.
                    finish();

                    // go on to the invite screen
                    Intent intent = new Intent(NearbyGroupActivity.this, InviteActivity.class);
                    intent.putExtra("wizard_view", true);
                    NearbyGroupActivity.this.startActivity(intent);
                }
            });
        }

        showingCreatePrompt = false;

        // setup the list view
        groupListView = findViewById(R.id.list_view);
        groupListView.setClickable(true);
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // call the activity
                if (showingCreatePrompt) {
                    Intent intent = new Intent(NearbyGroupActivity.this, NewGroupActivity.class);
                    NearbyGroupActivity.this.startActivity(intent);
                }
                else
                {
                    final GroupItem groupItem = (GroupItem)groupListView.getItemAtPosition(position);
                    // Headers (type 1) and id-0 rows have no group to show, so tapping them does
                    // nothing.
                    if ((groupItem.type != 1) && (groupItem.id != 0)) {
                        Intent intent = new Intent(NearbyGroupActivity.this, NearbyGroupDetailActivity.class);
                        intent.putExtra("group_id", groupItem.id);
                        NearbyGroupActivity.this.startActivity(intent);
                    }
                }
            }
        });

        searchField = findViewById(R.id.fld_search_text);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor action unconsumed, so the keyboard's own
                // handling still runs after the search starts.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    searchGroups();
                }

                return false;
            }
        });

        ImageButton searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchGroups();
            }
        });

        if (!wizardView)
        {
            ViewGroup layButtons = findViewById(R.id.edit_menu_buttons);
            layButtons.setVisibility(View.GONE);

            RelativeLayout layNext = findViewById(R.id.next_layout);
            layNext.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_group, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        else if (id == R.id.action_add_reminder)
        {
            Intent intent = new Intent(this, NewGroupActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the list that handleResult builds. The row's type is its view type, so the ListView
     * recycles a convertView only into a row of the same type, and the holder's fields always
     * match the inflated layout. getItemId returns the position.
     */
    private class GroupListAdapter extends BaseAdapter {

        private List items;
        LayoutInflater inflater;

        public GroupListAdapter(Context context, List items)
        {
            this.items = items;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every value getItemViewType returns; that value is GroupItem.type, which
            // handleResult sets only to 0 or 1.
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            GroupItem groupItem = (GroupItem) getItem(position);
            return groupItem.type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            GroupItem groupItem = (GroupItem)items.get(position);

            // The holder and the button listener are set up once per inflated row. The listener
            // looks up its row's position at click time, so a recycled row acts on whatever item
            // it currently shows.
            if (rowView == null) {
                // no retained view, inflate a new one
                GroupRowHolder holder = new GroupRowHolder();

                if (groupItem.type == 1) {
                    // Header rows get only title and subtitle views; their detail and actionButton
                    // stay null, and binding below sets only the title for type 1.
                    rowView = inflater.inflate(R.layout.quote_of_day, null);

                    holder.title = rowView.findViewById(R.id.quote_text);
                    holder.subtitle = rowView.findViewById(R.id.quote_author);
                }
                else {
                    // inflate with the list view as parent so that the row gets the list view layout params
                    rowView = inflater.inflate(R.layout.inbox_item, parent, false);
                    holder.title = rowView.findViewById(R.id.item_text);
                    holder.subtitle = rowView.findViewById(R.id.item_author);
                    holder.detail = rowView.findViewById(R.id.item_detail);
                    holder.actionButton = rowView.findViewById(R.id.btnAction);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // take action
                            try {
                                Button actionButton = (Button) v;
                                // The button's direct parent is taken as the row, and
                                // getPositionForView maps it back to its current list position.
                                // Any exception in this handler is dropped and the tap sends
                                // nothing.
                                View buttonRowView = (View) actionButton.getParent();

                                if (buttonRowView == null)
                                    return;

                                int position = groupListView.getPositionForView(buttonRowView);

                                GroupItem groupsItem = (GroupItem) items.get(position);
                                if (groupsItem != null) {
                                    if (groupsItem.id != 0) {
                                        String apiUrl;
                                        // The label and state flip before the request is sent.
                                        // Either way the reply reloads the list: success through
                                        // the subscribe or unsubscribe branch, failure through the
                                        // "subscribe/" check in handleResult.
                                        if (groupsItem.membershipState == 0) {
                                            apiUrl = "groups/subscribe/";
                                            groupsItem.membershipState = 1;
                                            actionButton.setText("Leave");
                                        } else if (groupsItem.membershipState == 1) {
                                            apiUrl = "groups/unsubscribe/";
                                            groupsItem.membershipState = 0;
                                            actionButton.setText("Join");
                                        } else if (groupsItem.membershipState == 2) {
                                            // prompt to delete the request to join
                                            pendingGroupId = groupsItem.id;

                                            RemoveRequestDialog removeRequestDialog = new RemoveRequestDialog();
                                            removeRequestDialog.configure(NearbyGroupActivity.this, "Kango", "Remove your request to join this group?", NearbyGroupActivity.this);
                                            removeRequestDialog.show(getFragmentManager(), "dialog");

                                            return;
                                        } else
                                            return;

                                        // For user 7 and group 42 this yields
                                        // "groups/subscribe/7/42" or "groups/unsubscribe/7/42".
                                        apiUrl = apiUrl + KangoUtils.getUserId() + "/" + groupsItem.id;

                                        fetchTask = new NearbyGroupActivity.GroupFetchTask();
                                        fetchTask.execute(apiUrl, null);
                                    }
                                }
                            }
                            catch (Exception e2)
                            {
                                // ignore
                            }
                        }
                    });
                }

                rowView.setTag(holder);
            }

            // Binding runs for both new and recycled rows, so every field is set from the current
            // item and no value is left over from an earlier one.
            if (groupItem != null) {

                GroupRowHolder holder = (GroupRowHolder) rowView.getTag();
                if (groupItem.type == 1) {
                    holder.title.setText(groupItem.name);
                }
                else {
                    holder.title.setText(groupItem.name);
                    holder.subtitle.setText(groupItem.description);
                    holder.detail.setText(groupItem.location);
                    if (groupItem.id != 0) {
                        holder.actionButton.setVisibility(View.VISIBLE);

                        if (groupItem.membershipState == 0)
                            holder.actionButton.setText("Join");
                        else if (groupItem.membershipState == 1)
                            holder.actionButton.setText("Leave");
                        else
                            holder.actionButton.setText("Pending");
                    }
                    else
                        holder.actionButton.setVisibility(View.GONE);
                }
            }

            return rowView;
        }
    }

    static class GroupRowHolder {
        public TextView title;
        public TextView subtitle;
        public TextView detail;
        public Button actionButton;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        JSONObject jsonObject = new JSONObject();
        try {
            if (wizardView)
            {
                jsonObject.put("Type", "Profile");
            }
            else {
                jsonObject.put("Type", "Wizard");
            }
        }
        catch (Exception e)
        {
            // eat it
        }

        // Runs on every resume, so returning from group details or group creation shows the
        // current memberships.
        refreshGroups();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Only the task in fetchTask is cancelled. A cancelled AsyncTask runs onCancelled instead
        // of onPostExecute, so its reply is never applied to this destroyed screen.
        if (fetchTask != null)
            fetchTask.cancel(true);
    }

    /**
     * Raw AsyncTask: params[0] is the URL string, and an optional params[1] is the JSONObject
     * body. doInBackground returns an ApiResponse, and onPostExecute passes it to handleResult on
     * the UI thread. Any exception becomes an ApiResponse with code -99 and the exception message.
     */
    public class GroupFetchTask extends AsyncTask {

        ApiResponse errorResult;
        /**
         * Kept so that handleResult can tell, when a reply fails, whether the request was a join
         * or leave.
         */
        String apiUrl;

        protected ApiResponse doInBackground(Object... params) {

            try
            {
                apiUrl = (String)params[0];
                JSONObject jsonObject = null;
                if (params.length > 1)
                {
                    jsonObject = (JSONObject)params[1];
                }

                return KangoUtils.postJsonObject(NearbyGroupActivity.this, apiUrl, jsonObject);
            }
            catch (Exception e)
            {
                errorResult = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
                return errorResult;
            }
        }

        protected void onPostExecute(Object response) {
            handleResult((ApiResponse)response);
        }

        @Override
        protected void onCancelled() {
            // A newer task may have replaced this one already.
            if (fetchTask == this)
                fetchTask = null;
        }

        /**
         * Acts only on code 0 replies whose type exactly matches "/groups/list", "/groups/search",
         * "/groups/subscribe" or "/groups/unsubscribe"; a code 0 reply of any other type changes
         * nothing.
         */
        protected void handleResult(final ApiResponse result) {

            // A later request may still be running; leaving the screen must cancel it.
            if (fetchTask == this)
                fetchTask = null;

            try {
                if (result.code == 0)
                {
                    if ((result.type.compareTo("/groups/list") == 0) || (result.type.compareTo("/groups/search") == 0))
                    {
                        List groupList = new ArrayList();

                        JSONArray collection1 = null;
                        if (result.data.has("collection1")) {
                            collection1 = result.data.getJSONArray("collection1");
                        }

                        // The "My Groups" header is added whenever collection1 is present, even if
                        // empty. An empty collection1 with no collection2 therefore leaves one
                        // row, and the create placeholder is not shown.
                        if (collection1 != null) {
                            GroupItem groupItem = new GroupItem();
                            groupItem.type = 1;
                            groupItem.id = 0;
                            groupItem.name = "My Groups";
                            groupList.add(groupItem);

                            for (int i = 0; i < collection1.length(); i++) {

                                groupItem = new GroupItem();

                                JSONObject groupObject = (JSONObject) collection1.get(i);

                                groupItem.type = 0;
                                // Every field arrives as a string. A non-numeric listCode or
                                // listValue5 makes parseLong throw, the outer catch shows the
                                // message, and the old adapter stays in place.
                                groupItem.id = Long.parseLong(groupObject.getString("listCode"));
                                groupItem.name = groupObject.getString("listValue2");
                                groupItem.description = groupObject.getString("listValue3");
                                groupItem.location = groupObject.getString("listValue4");
                                groupItem.membershipState = Long.parseLong(groupObject.getString("listValue5"));
                                groupList.add(groupItem);
                            }
                        }

                        JSONArray collection2 = null;
                        if (result.data.has("collection2")) {
                            collection2 = result.data.getJSONArray("collection2");
                        }

                        // collection2 has no fixed header. Each object carrying listValue6 first
                        // adds a header with that text. For example, A (listValue6 "Near"), B,
                        // then C (listValue6 "Far") gives: header Near, A, B, header Far, C.
                        if (collection2 != null) {

                            for (int i = 0; i < collection2.length(); i++) {

                                GroupItem groupItem = new GroupItem();

                                JSONObject groupObject = (JSONObject) collection2.get(i);

                                if (groupObject.has("listValue6")) {
                                    groupItem.type = 1;
                                    groupItem.id = 0;
                                    groupItem.name = groupObject.getString("listValue6");
                                    groupList.add(groupItem);

                                    // A fresh item is needed so that filling in the group row does
                                    // not overwrite the header already added to the list.
                                    groupItem = new GroupItem();
                                }

                                groupItem.type = 0;
                                groupItem.id = Long.parseLong(groupObject.getString("listCode"));
                                groupItem.name = groupObject.getString("listValue2");
                                groupItem.description = groupObject.getString("listValue3");
                                groupItem.location = groupObject.getString("listValue4");
                                groupItem.membershipState = Long.parseLong(groupObject.getString("listValue5"));
                                groupList.add(groupItem);
                            }
                        }

                        // With neither collection present, the placeholder is a header ("Search
                        // result" for a search, otherwise "Nearby Groups") plus an id-0 row. With
                        // showingCreatePrompt true, tapping a row opens NewGroupActivity.
                        if (groupList.size() == 0)
                        {
                            showingCreatePrompt = true;
                            GroupItem groupItem = new GroupItem();
                            groupItem.type = 1;
                            groupItem.id = 0;
                            groupItem.name = "Nearby Groups";
                            if (result.type.compareTo("/groups/search") == 0) {
                                groupItem.name = "Search result";
                            }
                            groupList.add(groupItem);

                            groupItem = new GroupItem();
                            groupItem.type = 0;
                            groupItem.id = 0;
                            groupItem.name = "No Nearby Groups found";
                            groupItem.description = "Tap here to create your own group!";
                            groupItem.location = "";
                            groupItem.membershipState = 0;
                            groupList.add(groupItem);
                        }
                        else {
                            showingCreatePrompt = false;
                        }

                        // A new adapter over the new list replaces the old one, so labels changed
                        // by taps are replaced by the server's states.
                        GroupListAdapter groupListAdapter = new GroupListAdapter(NearbyGroupActivity.this, groupList);
                        groupListView.setAdapter(groupListAdapter);
                    }
                    else if (result.type.compareTo("/groups/subscribe") == 0) {

                        // The list reloads first, then the DonevilleDataFetch service is started
                        // with the data Uri "groups".
                        refreshGroups();

                        Intent intent = new Intent(NearbyGroupActivity.this, DonevilleDataFetch.class);
                        intent.setData(Uri.parse("groups"));
                        NearbyGroupActivity.this.startService(intent);

                        String param1 = null;
                        if (result.data.has("param1")) {
                            param1 = result.data.getString("param1");
                        }

                        String param2 = null;
                        if (result.data.has("param2")) {
                            param2 = result.data.getString("param2");
                        }

                        String param3 = null;
                        if (result.data.has("param3")) {
                            param3 = result.data.getString("param3");
                        }

                        String param4 = null;
                        if (result.data.has("param4")) {
                            param4 = result.data.getString("param4");
                        }

                        // The hello dialog appears only when param1 equals "subscribed", ignoring
                        // case, and the reply carries a chat id or a group id.
                        if (param1 != null) {
                            if (param1.compareToIgnoreCase("subscribed") == 0) {
                                if ((param2 != null) || (param3 != null)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(NearbyGroupActivity.this, R.style.MyDialogStyle);
                                    // param4 is used as the group name in the message; when it is
                                    // absent or empty, the message names no group.
                                    if (param4 != null) {
                                        if (param4.length() > 0)
                                            builder.setMessage("Say hello to the " + param4 + " group?");
                                        else
                                            builder.setMessage("Say hello to the group?");
                                    } else
                                        builder.setMessage("Say hello to the group?");

                                    // Each id is -1 unless this response sent it. If both are
                                    // present, the OK handler opens the chat by chat id and
                                    // ignores the group id.
                                    if (param2 != null)
                                        chatId = Long.parseLong(param2);
                                    else
                                        chatId = -1;

                                    if (param3 != null)
                                        groupId = Long.parseLong(param3);
                                    else
                                        groupId = -1;

                                    // The handler reads chatId and groupId when OK is clicked, not
                                    // when the dialog is built. A later subscribe reply that
                                    // reassigns them before the click changes which chat opens.
                                    builder.setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                    if (chatId != -1) {
                                                        Intent intent = new Intent(NearbyGroupActivity.this, ChatActivity.class);
                                                        intent.putExtra("chat_id", chatId);
                                                        intent.putExtra("chat_type", "N");
                                                        NearbyGroupActivity.this.startActivity(intent);
                                                    } else if (groupId != -1) {
                                                        Intent intent = new Intent(NearbyGroupActivity.this, ChatActivity.class);
                                                        intent.putExtra("group_id", groupId);
                                                        intent.putExtra("chat_type", "N");
                                                        NearbyGroupActivity.this.startActivity(intent);
                                                    }
                                                }
                                            });

                                    builder.setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            });

                                    builder.show();
                                }
                            }
                        }
                    }
                    else if (result.type.compareTo("/groups/unsubscribe") == 0) {

                        // Handles both leaving a group and withdrawing a pending request through
                        // cancelPendingRequest; it matches the subscribe branch without the
                        // dialog.
                        refreshGroups();

                        Intent intent = new Intent(NearbyGroupActivity.this, DonevilleDataFetch.class);
                        intent.setData(Uri.parse("groups"));
                        NearbyGroupActivity.this.startService(intent);
                    }
                }
                else
                {
                    // A non-zero result code, including the -99 from doInBackground, shows the
                    // server or exception message. A failed join or leave reloads the list, which
                    // undoes the label that the tap changed.
                    KangoUtils.showAlertDialog(NearbyGroupActivity.this, 0, "Kango", result.message);
                    // Both "groups/subscribe/7/42" and "groups/unsubscribe/7/42" contain
                    // "subscribe/", but list and search URLs do not, so a failed list or search
                    // does not retry.
                    if (apiUrl != null && apiUrl.contains("subscribe/"))
                        refreshGroups();
                }
            }
            catch (Exception e)
            {
                // Failures while handling a code 0 reply, such as JSON or number parsing, show the
                // exception message, and the list keeps what it showed before.
                KangoUtils.showAlertDialog(NearbyGroupActivity.this, 0, "Kango", e.getLocalizedMessage());
            }
        }
    }

    /**
     * configure must be called before show, because onCreateDialog builds the dialog from these
     * fields. The public no-argument constructor lets the fragment manager re-create the fragment,
     * which then takes the re-created activity and the saved fields instead.
     */
    public static class RemoveRequestDialog extends DialogFragment {

        /**
         * Set by configure, or after re-creation in onCreateDialog from the re-created activity.
         */
        Context context;
        String title;
        String message;

        NearbyGroupActivity activity;

        public RemoveRequestDialog() {
            super();
        }

        public void configure(Context context, String title, String message, NearbyGroupActivity activity)
        {
            this.context = context;
            this.title = title;
            this.message = message;
            this.activity = activity;
        }

        /**
         * The activity's pendingGroupId is saved with the text, so Remove after re-creation still
         * targets the same group. The re-created activity's onCreate resets that field to 0.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("title", title);
            outState.putString("message", message);
            outState.putLong("pendingGroupId", activity.pendingGroupId);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // A null activity means the fragment manager re-created the dialog without configure.
            // The saved values then come from onSaveInstanceState, and the group id is written
            // back into the new activity.
            if (activity == null) {
                activity = (NearbyGroupActivity) getActivity();
                context = activity;
                title = savedInstanceState.getString("title");
                message = savedInstanceState.getString("message");
                activity.pendingGroupId = savedInstanceState.getLong("pendingGroupId");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogStyle);

            builder.setTitle(title);
            builder.setMessage(message);

            EditText editText = new EditText(context);
            builder.setView(editText);

            builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Only Remove sends a request. Dismissing the dialog sends nothing and leaves
                    // pendingGroupId as it was.
                    activity.cancelPendingRequest();
                }
            });

            return builder.create();
        }
    }
}
