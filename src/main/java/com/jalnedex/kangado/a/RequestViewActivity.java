/*
 * Shows the details of a single task fetched from a server and lets the viewer act on it. Every
 * server call goes through the inner TaskRequestTask. It posts to a URL path with an optional JSON
 * body, shows a loading popup, and dispatches on the response type. The detail response fills the
 * activity's code fields (task type and status, roles, top and bottom actions, menu actions). The
 * click handlers wired in onCreate read those fields, so taps before the first load finishes act
 * on the defaults. Status updates and deletes close the screen with RESULT_OK, while a posted
 * comment or a successful edit triggers a fresh detail load.
 */
package com.jalnedex.kangado.a;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.friends.ApiResponse;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.ProfileImageView;
import com.jalnedex.kangado.a.util.SettingSubViewActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds task identifiers, parsed detail values and single-character dispatch codes as mutable
 * fields. Each detail load overwrites them and the click handlers read them later. All of this is
 * touched only on the main thread, through click listeners and the AsyncTask's onPostExecute path.
 */
public class RequestViewActivity extends AppCompatActivity
{
    /**
     * Read from the "task_id" intent extra in onCreate, defaulting to 0 when the extra is absent.
     * It is embedded in every request URL and passed to the map, payment and form screens.
     */
    private long taskId = 0L;
    /**
     * Must be assigned before any TaskRequestTask is constructed, because the task's constructor
     * reads this layout's root view as the popup anchor.
     */
    private RelativeLayout detailLayout = null;
    /**
     * Stays 0 until a detail response carries "ownerId". The owner and party photo click handlers
     * skip opening a profile while it is still 0.
     */
    private long ownerId = 0L;
    /**
     * Starts at -1 and changes only when the response has "acceptorId". Comparing it with the
     * signed-in user id decides whether the viewer is the acceptor.
     */
    private long acceptorId = -1L;
    private String taskTitle = null;
    /**
     * Set from the response. The matching address text's click opens a map only while this is
     * non-null, so taps before loading do nothing.
     */
    private String pickupAddress = null;
    private String pickupAddress2 = null;
    private String dropoffAddress = null;
    private String dropoffAddress2 = null;
    /**
     * The four group containers are looked up once in onCreate, and renderChildGroup picks one of
     * them by the codes 'P', 'Q', 'D' and 'E'.
     */
    private LinearLayout pickupContainer = null;
    private LinearLayout pickupContainer2 = null;
    private LinearLayout dropoffContainer = null;
    private LinearLayout dropoffContainer2 = null;
    /**
     * Replaced by a fresh list on every detail load. renderChildGroup iterates it with no null
     * check, so it must be filled before any group is drawn.
     */
    ArrayList<DonevilleDataFetch.AddressEntry> children = null;
    /**
     * First character of the response's "taskType". 'C' and 'B' choose screen titles, address
     * sections and the form type passed to the edit screen.
     */
    private char taskType = 'X';
    /**
     * Reset to 'X' at the start of each detail parse, so a response without "paidStatus" reverts
     * to 'X'. Any other value selects the paid branches for titles, dialogs and profile screens.
     */
    private char paidStatus = 'X';
    /**
     * Records the code of the most recent status or delete request sent from this screen.
     */
    private char pendingAction = 'X';
    /**
     * Menu codes set at the end of a detail load. primaryAction 'C' cancels and 'V' opens the
     * detail form. secondaryAction 'E' edits and 'C' copies. 'X' makes the menu taps do nothing.
     */
    private char primaryAction = 'X';
    private char secondaryAction = 'X';
    /**
     * A value above 0 makes the cancel flow offer to delete every date through
     * deleteRepeatedTasks. The default -1 keeps the single-request dialog.
     */
    private long repeatKey = -1L;
    /**
     * The '-' default matches none of the status branches until a detail response sets it.
     */
    private char taskStatus = '-';
    /**
     * ownerRole 'O' lets the owner photo open a profile. acceptorRole 'A' or 'O' chooses whose
     * profile the party photo opens. ownerAction is set alongside ownerRole.
     */
    private char ownerRole = 'X';
    private char ownerAction = 'X';
    private char acceptorRole = 'X';
    /**
     * topAction drives openChat and bottomAction drives handleSecondaryAction. Both are forced
     * back to 'X' when the detail load hides the action block.
     */
    private char topAction = 'X';
    private char bottomAction = 'X';
    /**
     * Read by handleNoShow: 'X' ignores the tap, 'N' asks for confirmation, and any other value is
     * sent directly as a status.
     */
    private char noShowState = 'X';
    private String estimatedExtra = null;
    /**
     * Recomputed from "startDateTime" on every load, defaulting to false when the key is missing.
     * It decides which paid cancel message is shown.
     */
    private boolean startsToday = false;
    /**
     * Holds the most recently started request. It is set to null when that task's result is
     * handled or it is cancelled.
     */
    private TaskRequestTask currentTask = null;

    // Time zone details are only sent with the first few detail loads.
    private static int timeZoneSendCount = 0;


    /**
     * Deletes every date of a repeating request. The URL path carries the repeat key, and the body
     * carries owner, task and device zone id. Any exception while building the body is dropped,
     * and when that happens no request is sent.
     */
    private void deleteRepeatedTasks(char type) {
        try {
            this.pendingAction = type;
            // Example: for user 7 and repeatKey 55 the path is "updatetask/7/delete/55".
            final String taskUrl = "updatetask/" + KangoUtils.getUserId() + "/delete/" + this.repeatKey;
            final JSONObject jsonData = new JSONObject();
            jsonData.put("ownerId", this.ownerId);
            jsonData.put("taskId", this.taskId);
            // The full zone id (for example "America/New_York") is sent here, unlike the short
            // standard name that loadTaskDetail sends.
            jsonData.put("timeZone", TimeZone.getDefault().getID());
            this.currentTask = new TaskRequestTask("Updating...");
            this.currentTask.execute(new Object[]{taskUrl, jsonData});
        }
        catch (Exception ex2) {}
    }

    /**
     * Status 'D' is the code that the detail view shows as "COMPLETED".
     */
    private void markCompleted() {
        this.updateTaskStatus('D');
    }

    /**
     * Opens the request form for editing (any code but 'C') or copying ('C') this task. Carpool
     * tasks ('C') open the form with type "R" and taskType 'B' opens it with type "C". Other task
     * types pass no "type" extra, because the default intent is used as is.
     */
    private void openEditRequest(final char type) {
        Intent it = new Intent(this, RequestActivity.class);
        if (this.taskType == 'C') {
            it = new Intent(this, RequestActivity.class);
            it.putExtra("type", "R");
        }
        else if (this.taskType == 'B') {
            it = new Intent(this, RequestActivity.class);
            it.putExtra("type", "C");
        }
        // The form receives the task id in both modes. Only "copyRequest" tells it to create a new
        // request instead of changing this one.
        it.putExtra("taskId", this.taskId);
        if (type == 'C') {
            it.putExtra("copyRequest", true);
        }
        // Any paidStatus other than 'X' adds "post_to_paid", so the form opens in its paid mode.
        if (this.paidStatus != 'X') {
            it.putExtra("post_to_paid", true);
        }
        if (type == 'C') {
            KangoUtils.logAnalyticsEvent(this, "Task_detail_copy");
        }
        else {
            KangoUtils.logAnalyticsEvent(this, "Task_detail_edit");
        }
        // Request code 101 makes onActivityResult reload the details after a successful edit. Code
        // 202 closes this screen after a successful copy.
        if (type != 'C') {
            this.startActivityForResult(it, 101);
        }
        else {
            this.startActivityForResult(it, 202);
        }
    }

    private void loadTaskDetail() {
        // Example: user 7 viewing task 42 posts to "getTaskDetail/7/42". The response type
        // "gettaskdetail" routes the result to the detail parser in handleResult.
        final String taskUrl = "getTaskDetail/" + KangoUtils.getUserId() + "/" + this.taskId;
        JSONObject jsonData = null;
        // timeZoneSendCount is static, so the limit counts loads across all instances of this screen
        // for the life of the process. From the fourth load on, the body is null and doInBackground
        // sends no data.
        if (RequestViewActivity.timeZoneSendCount < 3) {
            ++RequestViewActivity.timeZoneSendCount;
            try {
                final JSONObject timeZoneData = new JSONObject();
                // TimeZone.SHORT with false asks for the short standard-time name, so a zone
                // is reported by its standard abbreviation (for example "PST") even while daylight
                // saving is in effect.
                timeZoneData.put("param1", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
                timeZoneData.put("param2", "Droid");
                jsonData = timeZoneData;
            }
            catch (Exception ex) {}
        }
        // A new task replaces currentTask on every call. The loading text is shown in a popup
        // until handleResult or onCancelled dismisses it.
        this.currentTask = new TaskRequestTask("Loading...");
        this.currentTask.execute(new Object[]{taskUrl, jsonData});
    }

    /**
     * Runs the top action chosen by the last detail load. 'C' chats with the acceptor, 'P' chats
     * with the owner, 'L' asks to cancel the job and 'T' opens the task map. 'X' or any other code
     * does nothing.
     */
    private void openChat() {
        if (this.topAction == 'C') {
            final Intent chatIntent = new Intent(this, ChatActivity.class);
            // The chat screen takes the partner id as a string, so the long id is converted.
            chatIntent.putExtra("chat_with", Long.toString(this.acceptorId));
            chatIntent.putExtra("chat_type", "P");
            this.startActivity(chatIntent);
        }
        else if (this.topAction == 'P') {
            final Intent chatIntent = new Intent(this, ChatActivity.class);
            chatIntent.putExtra("chat_with", Long.toString(this.ownerId));
            chatIntent.putExtra("chat_type", "P");
            this.startActivity(chatIntent);
        }
        else if (this.topAction == 'L') {
            this.confirmCancelJob();
        }
        else if (this.topAction == 'T') {
            final Intent mapIntent = new Intent(this, TaskMapActivity.class);
            mapIntent.putExtra("task_id", this.taskId);
            this.startActivity(mapIntent);
        }
    }

    /**
     * Acts on noShowState. 'X' ignores the tap and 'N' shows a yes/no dialog. Any other code is
     * passed straight to updateTaskStatus without asking.
     */
    private void handleNoShow() {
        if (this.noShowState == 'X') {
            return;
        }
        if (this.noShowState == 'N') {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_yes_no);
            final TextView descText = dialog.findViewById(R.id.yn_question);
            descText.setText("Are you sure this ride is a 'No Show' where the passenger(s) were not at the pickup location?");
            final Button yesButton = dialog.findViewById(R.id.yn_yes);
            yesButton.setText("Yes, the passenger(s) were a 'No Show' for this ride.");
            yesButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // Status 'Y' is the code that the detail view labels "NO SHOW". The dialog is
                    // dismissed after the request has been started.
                    RequestViewActivity.this.updateTaskStatus('Y');
                    dialog.dismiss();
                }
            });
            final Button noButton = dialog.findViewById(R.id.yn_no);
            noButton.setText("No, I don't want to mark it as 'No Show'");
            noButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        else {
            this.updateTaskStatus(this.noShowState);
        }
    }

    /**
     * Lays out every child as a photo with a name, and for carpool tasks a car seat line, in rows
     * that wrap by screen width. The container is emptied first, so repeated loads do not stack
     * entries. A null or empty list leaves it empty.
     */
    private void renderChildren() {
        final Display display = this.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        // The wrap limit is the full display width, not the width of the container, and margins
        // around the container are not subtracted.
        final int allowedWidth = size.x;
        final LinearLayout childrenLayout = this.findViewById(R.id.rv_children);
        childrenLayout.removeAllViews();
        if (this.children != null && this.children.size() > 0) {
            // All photo borders and labels share the color that KangoUtils returns for code 'T'.
            final int iconColor = KangoUtils.getColorForCode('T');
            // Example: 68dp at a density of 2.0 gives a photo size of 136 pixels.
            final int photoSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68.0f, this.getResources().getDisplayMetrics());
            int colWidth = 0;
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Text height uses the system display metrics. Each label box is that height plus 4
            // pixels, so a 14sp label at scale 2.0 gets a 32 pixel tall box.
            final int textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14.0f, Resources.getSystem().getDisplayMetrics());
            final LinearLayout.LayoutParams entryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // These margins are raw pixels, and each entry's width estimate adds the 14 pixel left
            // and right margins to the photo width.
            entryParams.setMargins(14, 12, 14, 12);
            final LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(photoSize, photoSize);
            final LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(photoSize, textSize + 4);
            txtParams.setMargins(0, 4, 0, 0);
            for (int i = 0; i < this.children.size(); ++i) {
                final DonevilleDataFetch.AddressEntry child = this.children.get(i);
                final LinearLayout entryLayout = new LinearLayout(this);
                entryLayout.setLayoutParams(entryParams);
                entryLayout.setOrientation(LinearLayout.VERTICAL);
                final ProfileImageView childIcon = new ProfileImageView(this);
                childIcon.setCanvasSize(photoSize);
                // The entry is stored as the view tag so the shared click listener can find which
                // child was tapped.
                childIcon.setTag(child);
                // value7 holds the image address passed to loadImage, with the default avatar as
                // the fallback. Without it the default avatar is shown directly.
                if (child.value7 != null) {
                    KangoUtils.loadImage(childIcon, child.value7, AppState.getDefaultAvatar());
                }
                else {
                    childIcon.setImageDrawable(AppState.getDefaultAvatar());
                }
                childIcon.setLayoutParams(photoParams);
                childIcon.setBorderWidth(2);
                childIcon.setBorderColor(iconColor);
                entryLayout.addView(childIcon);
                final TextView childText = new TextView(this);
                childText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                childText.setTypeface(KangoUtils.getRegularTypeface());
                childText.setGravity(Gravity.CENTER);
                childText.setTextColor(iconColor);
                childText.setLayoutParams(txtParams);
                // A missing description shows the fixed text "UnKnown" instead of an empty label.
                if (child.description != null) {
                    childText.setText(child.description);
                }
                else {
                    childText.setText("UnKnown");
                }
                entryLayout.addView(childText);
                // Carpool tasks get a third, bold line from value9's first character: 'C' shows
                // "Car Seat", 'B' shows "BOOSTER", and anything else is blank. An empty value9
                // string makes charAt(0) throw, which the detail parser's catch turns into an
                // alert.
                if (this.taskType == 'C') {
                    final TextView detailText = new TextView(this);
                    detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                    detailText.setTypeface(KangoUtils.getBoldTypeface());
                    detailText.setGravity(Gravity.CENTER);
                    detailText.setTextColor(iconColor);
                    detailText.setLayoutParams(txtParams);
                    if (child.value9 != null) {
                        final char carSeat = child.value9.charAt(0);
                        if (carSeat == 'C') {
                            detailText.setText("Car Seat");
                        }
                        else if (carSeat == 'B') {
                            detailText.setText("BOOSTER");
                        }
                        else {
                            detailText.setText("");
                        }
                    }
                    else {
                        detailText.setText("");
                    }
                    entryLayout.addView(detailText);
                }
                // Example with a 136 pixel photo on a 1080 pixel wide screen: each entry adds 164.
                // Six entries total 984 and stay in the row. The seventh reaches 1148, so it
                // starts a new row.
                colWidth += photoSize + 14 + 14;
                // The child's code is parsed as a long id and opened read-only in the child screen
                // under the owner's id. Request code 900 is ignored by onActivityResult.
                childIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        final Object tag = v.getTag();
                        if (tag != null) {
                            final DonevilleDataFetch.AddressEntry child = (DonevilleDataFetch.AddressEntry)tag;
                            final Intent it = new Intent(RequestViewActivity.this, ChildEntryActivity.class);
                            it.putExtra("addChild", false);
                            it.putExtra("userId", RequestViewActivity.this.ownerId);
                            it.putExtra("childId", Long.parseLong(child.code));
                            it.putExtra("readOnly", true);
                            RequestViewActivity.this.startActivityForResult(it, 900);
                        }
                    }
                });
                // Strictly less than the width: an entry whose running total equals the screen
                // width also wraps.
                if (colWidth < allowedWidth) {
                    rowLayout.addView(entryLayout);
                }
                else {
                    // The running width restarts at one entry's width because the entry that
                    // overflowed becomes the first of the new row.
                    colWidth = 14 + photoSize + 14;
                    childrenLayout.addView(rowLayout);
                    rowLayout = new LinearLayout(this);
                    rowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.addView(entryLayout);
                }
            }
            // The last row is always added, even if it holds a single entry.
            childrenLayout.addView(rowLayout);
        }
    }

    /**
     * Draws only the children whose listType names this group, using smaller 58dp photos and 12sp
     * names. groupType must be 'P', 'Q', 'D' or 'E', since only those codes select a container.
     * The container is emptied first and always made visible.
     */
    private void renderChildGroup(final char groupType) {
        LinearLayout groupLayout = null;
        if (groupType == 'P') {
            groupLayout = this.pickupContainer;
        }
        else if (groupType == 'Q') {
            groupLayout = this.pickupContainer2;
        }
        else if (groupType == 'D') {
            groupLayout = this.dropoffContainer;
        }
        else if (groupType == 'E') {
            groupLayout = this.dropoffContainer2;
        }
        final Display display = this.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        // Clearing here keeps a reload from appending a second copy of the group.
        groupLayout.removeAllViews();
        final int allowedWidth = size.x;
        final int iconColor = KangoUtils.getColorForCode('T');
        final int photoSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58.0f, this.getResources().getDisplayMetrics());
        int colWidth = 0;
        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        final int textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14.0f, Resources.getSystem().getDisplayMetrics());
        final LinearLayout.LayoutParams entryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        entryParams.setMargins(14, 12, 14, 12);
        final LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(photoSize, photoSize);
        final LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(photoSize, textSize + 4);
        txtParams.setMargins(0, 4, 0, 0);
        // Example: a child with listType "PD" appears in both the 'P' pickup group and the 'D'
        // dropoff group. A child with "Q" appears only in the second pickup group.
        for (final DonevilleDataFetch.AddressEntry child : this.children) {
            // The list type holds up to two group codes.
            if (child.type != null && child.type.length() >= 1 && (child.type.charAt(0) == groupType
                    || (child.type.length() > 1 && child.type.charAt(1) == groupType))) {
                final LinearLayout entryLayout = new LinearLayout(this);
                entryLayout.setLayoutParams(entryParams);
                entryLayout.setOrientation(LinearLayout.VERTICAL);
                final ProfileImageView childIcon = new ProfileImageView(this);
                childIcon.setCanvasSize(photoSize);
                childIcon.setTag(child);
                if (child.value7 != null) {
                    KangoUtils.loadImage(childIcon, child.value7, AppState.getDefaultAvatar());
                }
                else {
                    childIcon.setImageDrawable(AppState.getDefaultAvatar());
                }
                childIcon.setLayoutParams(photoParams);
                childIcon.setBorderWidth(2);
                childIcon.setBorderColor(iconColor);
                entryLayout.addView(childIcon);
                final TextView childText = new TextView(this);
                childText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                childText.setTypeface(KangoUtils.getRegularTypeface());
                childText.setGravity(Gravity.CENTER);
                childText.setTextColor(iconColor);
                childText.setLayoutParams(txtParams);
                // Unlike renderChildren, there is no "UnKnown" fallback, so a missing description
                // leaves the label empty.
                childText.setText(child.description);
                entryLayout.addView(childText);
                // Same wrap rule as renderChildren: photo width plus 28 pixels of margin per
                // entry, compared against the display width.
                colWidth += photoSize + 14 + 14;
                childIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        final Object tag = v.getTag();
                        if (tag != null) {
                            final DonevilleDataFetch.AddressEntry child = (DonevilleDataFetch.AddressEntry)tag;
                            final Intent it = new Intent(RequestViewActivity.this, ChildEntryActivity.class);
                            it.putExtra("addChild", false);
                            it.putExtra("userId", RequestViewActivity.this.ownerId);
                            it.putExtra("childId", Long.parseLong(child.code));
                            it.putExtra("readOnly", true);
                            RequestViewActivity.this.startActivityForResult(it, 900);
                        }
                    }
                });
                if (colWidth < allowedWidth) {
                    rowLayout.addView(entryLayout);
                }
                else {
                    colWidth = 14 + photoSize + 14;
                    groupLayout.addView(rowLayout);
                    rowLayout = new LinearLayout(this);
                    rowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.addView(entryLayout);
                }
            }
        }
        // The container becomes visible and receives a final row even when no child matched, in
        // which case that row is empty.
        groupLayout.setVisibility(View.VISIBLE);
        groupLayout.addView(rowLayout);
    }

    /**
     * Sends status 'T'. It is reached from the bottom "Thanks" button (bottomAction 'A').
     */
    private void markTracking() {
        this.updateTaskStatus('T');
    }

    private void confirmCancelJob() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_yes_no);
        final TextView descText = dialog.findViewById(R.id.yn_question);
        descText.setText("Are you sure you want to cancel this job?");
        final Button yesButton = dialog.findViewById(R.id.yn_yes);
        yesButton.setText("Yes, please cancel");
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                RequestViewActivity.this.updateTaskStatus('L');
                dialog.dismiss();
            }
        });
        final Button noButton = dialog.findViewById(R.id.yn_no);
        noButton.setText("No, I want to keep this job");
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sends a bare status change with no JSON body, so doInBackground posts with null data.
     * Example: task 42 set to 'A' posts "updateTaskStatus/7/42/A" for user 7. A success with type
     * "updateTaskStatus" closes the screen with RESULT_OK.
     */
    private void updateTaskStatus(final char newStatus) {
        this.pendingAction = newStatus;
        final String requestUrl = "updateTaskStatus/" + KangoUtils.getUserId() + "/" + this.taskId + "/" + newStatus;
        (this.currentTask = new TaskRequestTask("Updating...")).execute(new Object[] { requestUrl });
    }

    /**
     * Opens the server-built ride detail form. Request code 501 is ignored when the form returns.
     */
    private void openFormSettings() {
        final Intent it = new Intent(this, SettingSubViewActivity.class);
        it.putExtra("form_url", KangoUtils.buildRideDetailUrl(this.taskId));
        this.startActivityForResult(it, 501);
    }

    /**
     * Accepting sends status 'A'. Tasks with a paidStatus other than 'X' ask for confirmation
     * first, while the rest are accepted on the first tap.
     */
    private void confirmAccept() {
        if (this.paidStatus != 'X') {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_yes_no);
            final TextView descText = dialog.findViewById(R.id.yn_question);
            descText.setText("Please confirm that you want to accept this job.");
            final Button yesButton = dialog.findViewById(R.id.yn_yes);
            yesButton.setText("Yes, I accept this job.");
            yesButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    RequestViewActivity.this.updateTaskStatus('A');
                    dialog.dismiss();
                }
            });
            final Button noButton = dialog.findViewById(R.id.yn_no);
            noButton.setText("No, I don't want to.");
            noButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        else {
            this.updateTaskStatus('A');
        }
    }

    /**
     * Runs the bottom button's action chosen by the last detail load. 'T' opens the map, 'C' chats
     * with the acceptor, 'O' opens a chat with a fixed partner id and 'P' opens payment. 'A' sends
     * 'T', 'L' asks to cancel and 'D' sends 'D'. 'X' does nothing.
     */
    private void handleSecondaryAction() {
        if (this.bottomAction == 'X') {}
        else if (this.bottomAction == 'T') {
            final Intent mapIntent = new Intent(this, TaskMapActivity.class);
            mapIntent.putExtra("task_id", this.taskId);
            this.startActivity(mapIntent);
        }
        else if (this.bottomAction == 'C') {
            final Intent chatIntent = new Intent(this, ChatActivity.class);
            chatIntent.putExtra("chat_with", Long.toString(this.acceptorId));
            chatIntent.putExtra("chat_type", "P");
            this.startActivity(chatIntent);
        }
        else if (this.bottomAction == 'O') {
            final Intent chatIntent = new Intent(this, ChatActivity.class);
            chatIntent.putExtra("chat_with", "1");
            chatIntent.putExtra("chat_type", "P");
            this.startActivity(chatIntent);
        }
        else if (this.bottomAction == 'P') {
            // The button's current text, which is the server's payment status, doubles as the
            // payment screen's title.
            final Button btnBottomAction = this.detailLayout.findViewById(R.id.rv_bottom_action_button);
            final Intent payIntent = new Intent(this, PaymentActivity.class);
            payIntent.putExtra("task_id", this.taskId);
            payIntent.putExtra("pay_title", btnBottomAction.getText());
            // Request code 202 makes a successful payment close this screen as well.
            this.startActivityForResult(payIntent, 202);
        }
        else if (this.bottomAction == 'A') {
            this.markTracking();
        }
        else if (this.bottomAction == 'L') {
            this.confirmCancelJob();
        }
        else if (this.bottomAction == 'D') {
            this.markCompleted();
        }
    }

    /**
     * Repeating requests that are not yet confirmed (repeatKey above 0, status not 'A') offer all
     * dates or only this date. Otherwise one of three messages is shown before cancelling with
     * status 'X'. The analytics event is logged when the dialog is built, before the user answers.
     */
    private void confirmCancelRequest() {
        if (this.repeatKey > 0L && this.taskStatus != 'A') {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_yes_no);
            final TextView descText = dialog.findViewById(R.id.yn_question);
            descText.setText("Do you want cancel all dates of this request?");
            final Button yesButton = dialog.findViewById(R.id.yn_yes);
            yesButton.setText("Yes, cancel all dates");
            yesButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    KangoUtils.logAnalyticsEvent(RequestViewActivity.this, "Request_Deleted_all");
                    // The code 'X' is only stored in pendingAction. The delete itself uses the
                    // repeat key URL.
                    RequestViewActivity.this.deleteRepeatedTasks('X');
                    dialog.dismiss();
                }
            });
            final Button noButton = dialog.findViewById(R.id.yn_no);
            noButton.setText("No, only this date");
            noButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    KangoUtils.logAnalyticsEvent(RequestViewActivity.this, "Request_Deleted");
                    // "Only this date" cancels just this task with status 'X', leaving the other
                    // dates alone.
                    RequestViewActivity.this.updateTaskStatus('X');
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        else {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_yes_no);
            String statusStr = "";
            String desc = "";
            String yesText = "";
            String noText = "";
            // Example: a paid task with status 'A' gets the fee warning and is logged as
            // "accepted". A paid open task that starts today falls through to the plain message
            // and is logged as "past".
            if (this.paidStatus != 'X' && this.taskStatus == 'A') {
                desc = "Are you sure you want to cancel this request? Cancellation fees may apply.";
                yesText = "Yes, please cancel";
                noText = "No, I want to keep this request";
                statusStr = "accepted";
                KangoUtils.logAnalyticsCategories(this, "Request_Deleted", statusStr, Long.toString(this.taskId));
            }
            else if (this.paidStatus != 'X' && this.taskStatus == 'O' && !this.startsToday) {
                desc = "We are still working to find you a driver!";
                yesText = "Cancel request";
                noText = "Find a driver";
                statusStr = "active";
                KangoUtils.logAnalyticsCategories(this, "Request_Deleted", statusStr, Long.toString(this.taskId));
            }
            else {
                desc = "Are you sure you want to cancel this request?";
                yesText = "Yes, please cancel";
                noText = "No, I want to keep this request";
                statusStr = "past";
                KangoUtils.logAnalyticsCategories(this, "Request_Deleted", statusStr, Long.toString(this.taskId));
            }
            final TextView descText2 = dialog.findViewById(R.id.yn_question);
            descText2.setText(desc);
            final Button yesButton2 = dialog.findViewById(R.id.yn_yes);
            yesButton2.setText(yesText);
            // Both buttons carry the chosen category label as their tag, and both dialog variants
            // cancel with status 'X'.
            yesButton2.setTag(statusStr);
            yesButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    RequestViewActivity.this.updateTaskStatus('X');
                    dialog.dismiss();
                }
            });
            final Button noButton = dialog.findViewById(R.id.yn_no);
            noButton.setText(noText);
            noButton.setTag(statusStr);
            noButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Cancelled results and codes 401, 501 and 900 are ignored. Code 202 is
     * shared by the copy form and the payment screen.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A successful edit (101) reloads the details so this screen shows the changes. A
            // successful copy or payment (202) closes the screen without setting a result.
            if (requestCode == 101) {
                this.loadTaskDetail();
            }
            if (requestCode == 202) {
                this.finish();
            }
        }
    }

    /**
     * Wires every click handler before starting the first detail load. The handlers only read the
     * activity's fields, so their behavior changes once handleResult fills those fields. Until
     * then taps act on the defaults, so map and menu taps do nothing and profile taps are ignored.
     */
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_request_view);
        final Toolbar toolbar = this.findViewById(R.id.rv_toolbar);
        // The toolbar's back arrow simply finishes the activity without setting a result.
        KangoUtils.setupToolbar(this, toolbar, true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                RequestViewActivity.this.finish();
            }
        });
        this.taskId = this.getIntent().getLongExtra("task_id", 0L);
        // detailLayout has to be found before loadTaskDetail runs at the end, because
        // TaskRequestTask's constructor reads it.
        this.detailLayout = this.findViewById(R.id.rv_detail_layout);
        final ProfileImageView imgOwnerIcon = this.findViewById(R.id.rv_owner_photo);
        // The owner photo opens a profile only when the last load set ownerRole to 'O' (an open
        // task seen by someone other than the owner) and an owner id is known.
        imgOwnerIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (RequestViewActivity.this.ownerRole == 'O') {
                    if (RequestViewActivity.this.ownerId != 0L) {
                        final Intent it = new Intent(RequestViewActivity.this, ProfileActivity.class);
                        it.putExtra("user_id", RequestViewActivity.this.ownerId);
                        RequestViewActivity.this.startActivity(it);
                    }
                }
            }
        });
        final ProfileImageView imgAcceptorIcon = this.findViewById(R.id.rv_party_photo);
        // Role 'A' opens the acceptor's profile, using the provider profile screen for tasks with
        // a paidStatus other than 'X'. Role 'O', set when the acceptor views a confirmed task,
        // opens the owner's profile in the same view.
        imgAcceptorIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (RequestViewActivity.this.acceptorRole == 'A') {
                    if (RequestViewActivity.this.acceptorId != 0L) {
                        if (RequestViewActivity.this.paidStatus != 'X') {
                            final Intent it = new Intent(RequestViewActivity.this, ProviderProfileActivity.class);
                            it.putExtra("user_id", RequestViewActivity.this.acceptorId);
                            RequestViewActivity.this.startActivity(it);
                        }
                        else {
                            final Intent it = new Intent(RequestViewActivity.this, ProfileActivity.class);
                            it.putExtra("user_id", RequestViewActivity.this.acceptorId);
                            RequestViewActivity.this.startActivity(it);
                        }
                    }
                }
                else if (RequestViewActivity.this.acceptorRole == 'O' && RequestViewActivity.this.ownerId != 0L) {
                    final Intent it = new Intent(RequestViewActivity.this, ProfileActivity.class);
                    it.putExtra("user_id", RequestViewActivity.this.ownerId);
                    RequestViewActivity.this.startActivity(it);
                }
            }
        });
        final TextView mapText = this.findViewById(R.id.rv_pickup_address);
        mapText.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (RequestViewActivity.this.pickupAddress != null) {
                    // Locale.ENGLISH keeps the format independent of the device locale. Example:
                    // "12 Main St" is encoded to "12%20Main%20St", giving
                    // "geo:0,0?q=12%20Main%20St", which any map app can handle.
                    final String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%s", Uri.encode(RequestViewActivity.this.pickupAddress));
                    final Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    RequestViewActivity.this.startActivity(mapIntent);
                }
            }
        });
        this.pickupContainer = this.findViewById(R.id.rv_pickup_group);
        final TextView mapText2 = this.findViewById(R.id.rv_pickup2_address);
        mapText2.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (RequestViewActivity.this.pickupAddress2 != null) {
                    final String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%s", Uri.encode(RequestViewActivity.this.pickupAddress2));
                    final Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    RequestViewActivity.this.startActivity(mapIntent);
                }
            }
        });
        this.pickupContainer2 = this.findViewById(R.id.rv_pickup2_group);
        final TextView mapText3 = this.findViewById(R.id.rv_dropoff_address);
        mapText3.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (RequestViewActivity.this.dropoffAddress != null) {
                    final String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%s", Uri.encode(RequestViewActivity.this.dropoffAddress));
                    final Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    RequestViewActivity.this.startActivity(mapIntent);
                }
            }
        });
        this.dropoffContainer = this.findViewById(R.id.rv_dropoff_group);
        final TextView mapText4 = this.findViewById(R.id.rv_dropoff2_address);
        mapText4.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (RequestViewActivity.this.dropoffAddress2 != null) {
                    final String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%s", Uri.encode(RequestViewActivity.this.dropoffAddress2));
                    final Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    RequestViewActivity.this.startActivity(mapIntent);
                }
            }
        });
        this.dropoffContainer2 = this.findViewById(R.id.rv_dropoff2_group);
        // Accepting always goes through confirmAccept, which decides whether a confirmation dialog
        // is needed.
        final Button btnAccept = this.detailLayout.findViewById(R.id.rv_accept_button);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                RequestViewActivity.this.confirmAccept();
            }
        });
        // The icon and its label both run openChat, so either tap performs the same top action.
        final ImageView imgChat = this.detailLayout.findViewById(R.id.rv_top_action_icon);
        imgChat.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                RequestViewActivity.this.openChat();
            }
        });
        final TextView labelChat = this.detailLayout.findViewById(R.id.rv_top_action_label);
        labelChat.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                RequestViewActivity.this.openChat();
            }
        });
        // The bottom button does nothing while bottomAction is 'X'.
        final Button btnBottomAction = this.detailLayout.findViewById(R.id.rv_bottom_action_button);
        btnBottomAction.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                RequestViewActivity.this.handleSecondaryAction();
            }
        });
        // handleNoShow ignores taps while noShowState is 'X'.
        final TextView labelNoShow = this.detailLayout.findViewById(R.id.rv_no_show_label);
        labelNoShow.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                RequestViewActivity.this.handleNoShow();
            }
        });
        final TextView itemCancel = this.findViewById(R.id.rv_menu_cancel);
        itemCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Only 'C' and 'V' do anything, and at most one matches, so a single tap never
                // runs both.
                if (RequestViewActivity.this.primaryAction == 'C') {
                    RequestViewActivity.this.confirmCancelRequest();
                }
                if (RequestViewActivity.this.primaryAction == 'V') {
                    RequestViewActivity.this.openFormSettings();
                }
            }
        });
        final TextView itemEdit = this.findViewById(R.id.rv_menu_edit);
        itemEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // 'E' edits in place, while 'C' (set for completed or no-show tasks) opens the
                // form as a copy.
                if (RequestViewActivity.this.secondaryAction == 'E') {
                    RequestViewActivity.this.openEditRequest('E');
                }
                if (RequestViewActivity.this.secondaryAction == 'C') {
                    RequestViewActivity.this.openEditRequest('C');
                }
            }
        });
        final EditText txtComment = this.detailLayout.findViewById(R.id.rv_comment_input);
        txtComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
                // Done or Send with empty text consumes
                // the action without a request. Otherwise the field is cleared at once and the
                // comment is posted, and returning false lets default handling continue.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                    try {
                        // The field is looked up again inside the listener, and its text is
                        // cleared before the request starts. A failed post shows an alert, and the
                        // typed text is not restored.
                        final EditText txtComment = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_comment_input);
                        final String message = txtComment.getText().toString();
                        if (TextUtils.isEmpty(message)) {
                            return true;
                        }
                        txtComment.setText("");
                        // Example: user 7 commenting on task 42 posts {"comment": "..."} to
                        // "createComment/7/42".
                        final String taskUrl = "createComment/" + KangoUtils.getUserId() + "/" + RequestViewActivity.this.taskId;
                        final JSONObject jsonData = new JSONObject();
                        jsonData.put("comment", message);
                        RequestViewActivity.this.currentTask = new TaskRequestTask("Commenting...");
                        RequestViewActivity.this.currentTask.execute(new Object[]{taskUrl, jsonData});
                    }
                    catch (Exception ex) {}
                }
                return false;
            }
        });
        // Starts the first detail load once every handler is in place.
        this.loadTaskDetail();
    }

    /**
     * Runs one server request off the main thread. params[0] is the URL path and an optional
     * params[1] is a JSONObject body. The result is always an ApiResponse, and handleResult routes
     * it by its type to the detail parser, the close-on-success path or the reload-after-comment
     * path.
     */
    public class TaskRequestTask extends AsyncTask
    {
        PopupWindow loadingPopup;
        View anchorView;
        ApiResponse lastResult;
        String message;

        /**
         * Must be constructed after onCreate has set detailLayout, whose root view anchors the
         * loading popup.
         */
        public TaskRequestTask(final String message) {
            this.message = message;
            this.anchorView = RequestViewActivity.this.detailLayout.getRootView();
        }

        /**
         * A missing or null second parameter posts without a body. Any exception becomes a
         * synthetic response with code -99 and type "Error".
         */
        protected ApiResponse doInBackground(final Object... params) {
            try {
                final String uri = (String)params[0];
                JSONObject data = null;
                if (params.length > 1 && params[1] != null) {
                    data = (JSONObject)params[1];
                }
                return KangoUtils.postJsonObject(RequestViewActivity.this, uri, data);
            }
            catch (Exception ex) {
                // Code -99 fails the success test in handleResult, so the error message is shown
                // in an alert. Type "Error" is not "gettaskdetail", so the screen stays open.
                this.lastResult = new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
                return this.lastResult;
            }
        }

        /**
         * Codes 0 and 100 count as success. Code 100 is treated as a detail load that also carries
         * a message to show. Any other code shows the server message, and closes the screen only
         * when the detail load itself failed. The popup is dismissed and currentTask cleared
         * first, on every path.
         */
        protected void handleResult(final ApiResponse result) {
            RequestViewActivity.this.currentTask = null;
            this.loadingPopup = KangoUtils.dismissPopup(this.loadingPopup);
            if (result.code == 0 || result.code == 100) {
                // Type matching is exact and case-sensitive: the detail type is lowercase
                // "gettaskdetail" while the others are camel case.
                if (result.type.compareTo("gettaskdetail") == 0) {
                    try {
                        final long userId = KangoUtils.getUserId();
                        // Every key is optional. A missing key leaves the matching field at its
                        // previous value, or its local at null, so later code must allow for
                        // nulls.
                        if (result.data.has("taskType")) {
                            RequestViewActivity.this.taskType = result.data.getString("taskType").charAt(0);
                        }
                        if (result.data.has("taskStatus")) {
                            RequestViewActivity.this.taskStatus = result.data.getString("taskStatus").charAt(0);
                        }
                        if (result.data.has("taskTitle")) {
                            RequestViewActivity.this.taskTitle = result.data.getString("taskTitle");
                        }
                        int isOwner = 0;
                        if (result.data.has("ownerId")) {
                            RequestViewActivity.this.ownerId = result.data.getLong("ownerId");
                        }
                        String ownerName = null;
                        if (result.data.has("ownerName")) {
                            ownerName = result.data.getString("ownerName");
                        }
                        String feedUpdateDate = null;
                        if (result.data.has("feedUpdateDate")) {
                            feedUpdateDate = result.data.getString("feedUpdateDate");
                        }
                        // Reset before reading, so a reload without "startDateTime" does not keep
                        // an earlier true value.
                        RequestViewActivity.this.startsToday = false;
                        String startDateTime = null;
                        if (result.data.has("startDateTime")) {
                            startDateTime = result.data.getString("startDateTime");
                            RequestViewActivity.this.startsToday = KangoUtils.isToday(startDateTime);
                        }
                        String dueDateTime = null;
                        if (result.data.has("dueDateTime")) {
                            dueDateTime = result.data.getString("dueDateTime");
                        }
                        String ownerImageUrl = null;
                        if (result.data.has("ownerImageUrl")) {
                            ownerImageUrl = result.data.getString("ownerImageUrl");
                        }
                        if (result.data.has("acceptorId")) {
                            RequestViewActivity.this.acceptorId = result.data.getLong("acceptorId");
                        }
                        String acceptorName = null;
                        if (result.data.has("acceptorName")) {
                            acceptorName = result.data.getString("acceptorName");
                        }
                        String acceptorImageUrl = null;
                        if (result.data.has("acceptorImageUrl")) {
                            acceptorImageUrl = result.data.getString("acceptorImageUrl");
                        }
                        String acceptorEntryName = null;
                        if (result.data.has("acceptorEntryName")) {
                            acceptorEntryName = result.data.getString("acceptorEntryName");
                        }
                        String acceptDate = null;
                        if (result.data.has("acceptDate")) {
                            acceptDate = result.data.getString("acceptDate");
                        }
                        RequestViewActivity.this.paidStatus = 'X';
                        if (result.data.has("paidStatus")) {
                            RequestViewActivity.this.paidStatus = result.data.getString("paidStatus").charAt(0);
                        }
                        // isOwner and isAcceptor compare the signed-in user id with the parsed
                        // ids. A third party viewing the task gets 0 for both.
                        if (userId == RequestViewActivity.this.ownerId) {
                            isOwner = 1;
                        }
                        int isAcceptor = 0;
                        if (userId == RequestViewActivity.this.acceptorId) {
                            isAcceptor = 1;
                        }
                        String paidProviderTracking = null;
                        if (result.data.has("paidProviderTracking")) {
                            paidProviderTracking = result.data.getString("paidProviderTracking");
                        }
                        if (result.data.has("paidProviderStatus")) {
                            result.data.getString("paidProviderStatus");
                        }
                        if (result.data.has("paidProviderStatusLabel")) {
                            result.data.getString("paidProviderStatusLabel");
                        }
                        String paymentStatus = null;
                        if (result.data.has("paymentStatus")) {
                            paymentStatus = result.data.getString("paymentStatus");
                        }
                        String jobCompletedDate = null;
                        if (result.data.has("jobCompletedDate")) {
                            jobCompletedDate = result.data.getString("jobCompletedDate");
                        }
                        if (result.data.has("repeatKey")) {
                            RequestViewActivity.this.repeatKey = result.data.getLong("repeatKey");
                        }
                        if (result.data.has("acceptorExtraAction")) {
                            result.data.getString("acceptorExtraAction");
                        }
                        if (result.data.has("estimatedExtra")) {
                            RequestViewActivity.this.estimatedExtra = result.data.getString("estimatedExtra");
                        }
                        String displayTime = null;
                        if (result.data.has("displayTime")) {
                            displayTime = result.data.getString("displayTime");
                        }
                        final TextView lblKids = RequestViewActivity.this.findViewById(R.id.rv_kids_label);
                        // Titles follow type and paid state: 'C' gives Ride or Carpool, 'B' gives
                        // Childcare or Playdate, and any other type gives Request Details.
                        if (RequestViewActivity.this.taskType == 'C') {
                            if (RequestViewActivity.this.paidStatus != 'X') {
                                RequestViewActivity.this.setTitle("Ride Details");
                            }
                            else {
                                RequestViewActivity.this.setTitle("Carpool Details");
                            }
                        }
                        else if (RequestViewActivity.this.taskType == 'B') {
                            if (RequestViewActivity.this.paidStatus != 'X') {
                                RequestViewActivity.this.setTitle("Childcare Details");
                            }
                            else {
                                RequestViewActivity.this.setTitle("Playdate Details");
                            }
                            lblKids.setText("KIDS");
                        }
                        else {
                            RequestViewActivity.this.setTitle("Request Details");
                            lblKids.setText("KIDS");
                        }
                        final TextView lblStatus = RequestViewActivity.this.findViewById(R.id.rv_status);
                        // Open and confirmed statuses swap colors between owner and others.
                        // Example: an open task uses the 'D' color for the owner and the 'N' color
                        // for anyone else.
                        if (RequestViewActivity.this.taskStatus == 'O') {
                            lblStatus.setText("OPEN");
                            if (isOwner != 0) {
                                lblStatus.setTextColor(KangoUtils.getColorForCode('D'));
                            }
                            else {
                                lblStatus.setTextColor(KangoUtils.getColorForCode('N'));
                            }
                        }
                        else if (RequestViewActivity.this.taskStatus == 'A') {
                            lblStatus.setText("CONFIRMED");
                            if (isOwner != 0) {
                                lblStatus.setTextColor(KangoUtils.getColorForCode('N'));
                            }
                            else {
                                lblStatus.setTextColor(KangoUtils.getColorForCode('D'));
                            }
                        }
                        else if (RequestViewActivity.this.taskStatus == 'D') {
                            lblStatus.setText("COMPLETED");
                            lblStatus.setTextColor(KangoUtils.getColorForCode('D'));
                        }
                        else if (RequestViewActivity.this.taskStatus == 'Y') {
                            lblStatus.setText("NO SHOW");
                            lblStatus.setTextColor(KangoUtils.getColorForCode('D'));
                        }
                        else {
                            lblStatus.setText("UNKNOWN");
                            lblStatus.setTextColor(KangoUtils.getColorForCode('D'));
                        }
                        final TextView txtKidParticipants = RequestViewActivity.this.findViewById(R.id.rv_participants);
                        txtKidParticipants.setVisibility(View.GONE);
                        // The child list is parsed and drawn anew on every load, so a reload
                        // after an edit or a new comment shows the children the server now
                        // holds. It must be filled before the address section below, because
                        // renderChildGroup iterates it without a null check.
                        {
                            RequestViewActivity.this.children = new ArrayList<DonevilleDataFetch.AddressEntry>();
                            JSONArray jsonChildren = null;
                            if (result.data.has("children")) {
                                jsonChildren = result.data.getJSONArray("children");
                            }
                            if (jsonChildren != null && jsonChildren.length() > 0) {
                                for (int i = 0; i < jsonChildren.length(); ++i) {
                                    final JSONObject childObject = (JSONObject)jsonChildren.get(i);
                                    final DonevilleDataFetch.AddressEntry entry = new DonevilleDataFetch.AddressEntry();
                                    if (childObject.has("listCode")) {
                                        entry.code = childObject.getString("listCode");
                                    }
                                    if (childObject.has("listType")) {
                                        entry.type = childObject.getString("listType");
                                    }
                                    if (childObject.has("listDesc")) {
                                        entry.description = childObject.getString("listDesc");
                                    }
                                    if (childObject.has("listValue")) {
                                        entry.value = childObject.getString("listValue");
                                    }
                                    if (childObject.has("listValue2")) {
                                        entry.value2 = childObject.getString("listValue2");
                                    }
                                    if (childObject.has("listValue3")) {
                                        entry.value3 = childObject.getString("listValue3");
                                    }
                                    if (childObject.has("listValue4")) {
                                        entry.value4 = childObject.getString("listValue4");
                                    }
                                    if (childObject.has("listValue5")) {
                                        entry.value5 = childObject.getString("listValue5");
                                    }
                                    if (childObject.has("listValue6")) {
                                        entry.value6 = childObject.getString("listValue6");
                                    }
                                    if (childObject.has("listValue7")) {
                                        entry.value7 = childObject.getString("listValue7");
                                    }
                                    if (childObject.has("listValue8")) {
                                        entry.value8 = childObject.getString("listValue8");
                                    }
                                    if (childObject.has("listValue9")) {
                                        entry.value9 = childObject.getString("listValue9");
                                    }
                                    RequestViewActivity.this.children.add(entry);
                                }
                            }
                            RequestViewActivity.this.renderChildren();
                        }
                        final TextView lblDate = RequestViewActivity.this.findViewById(R.id.rv_date);
                        // The date label and start time both format the raw start value, which may
                        // be null when the key is missing.
                        lblDate.setText(KangoUtils.formatDayOfWeek(startDateTime));
                        final TextView txtStartDateTime = RequestViewActivity.this.findViewById(R.id.rv_start_time);
                        // Carpool tasks say "Pick Up at", other tasks say "Start at". displayTime
                        // is passed as the third part of the bold HTML text.
                        if (RequestViewActivity.this.taskType != 'C') {
                            txtStartDateTime.setText(KangoUtils.buildBoldHtml("Start at ", KangoUtils.formatTime(startDateTime), displayTime));
                        }
                        else {
                            txtStartDateTime.setText(KangoUtils.buildBoldHtml("Pick Up at ", KangoUtils.formatTime(startDateTime), displayTime));
                        }
                        // Only non-carpool tasks show an end time. Carpool tasks hide the whole
                        // end time row instead.
                        if (RequestViewActivity.this.taskType != 'C') {
                            final TextView txtDueDateTime = RequestViewActivity.this.findViewById(R.id.rv_end_time);
                            txtDueDateTime.setText(KangoUtils.buildBoldHtml("End at ", KangoUtils.formatTime(dueDateTime), null));
                        }
                        else {
                            final LinearLayout destinationLayout = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_end_time_row);
                            destinationLayout.setVisibility(View.GONE);
                        }
                        // The pickup text is an optional bold name line plus the address. The 'P'
                        // child group is drawn only for carpool tasks that also have a second
                        // pickup or dropoff, since one stop needs no split.
                        if (result.data.has("pickupAddress")) {
                            String addressName = "";
                            if (result.data.has("pickupAddressName")) {
                                addressName = result.data.getString("pickupAddressName") + "<br>";
                            }
                            RequestViewActivity.this.pickupAddress = result.data.getString("pickupAddress");
                            final TextView txtLocation1 = RequestViewActivity.this.findViewById(R.id.rv_pickup_address);
                            txtLocation1.setText(KangoUtils.buildBoldHtml("", addressName, RequestViewActivity.this.pickupAddress));
                            if (RequestViewActivity.this.taskType == 'C' && (result.data.has("pickupAddress2") || result.data.has("dropoffAddress2"))) {
                                RequestViewActivity.this.renderChildGroup('P');
                            }
                        }
                        // A second pickup draws its 'Q' group for any task type. Without one, the
                        // second pickup row is hidden.
                        if (result.data.has("pickupAddress2")) {
                            String addressName = "";
                            if (result.data.has("pickupAddressName2")) {
                                addressName = result.data.getString("pickupAddressName2") + "<br>";
                            }
                            RequestViewActivity.this.renderChildGroup('Q');
                            RequestViewActivity.this.pickupAddress2 = result.data.getString("pickupAddress2");
                            final TextView txtLocation2 = RequestViewActivity.this.findViewById(R.id.rv_pickup2_address);
                            txtLocation2.setText(KangoUtils.buildBoldHtml("", addressName, RequestViewActivity.this.pickupAddress2));
                        }
                        else {
                            final LinearLayout destinationLayout = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_pickup2_row);
                            destinationLayout.setVisibility(View.GONE);
                        }
                        // Dropoff addresses are shown only for carpool tasks. Other task types
                        // hide the whole dropoff section.
                        if (RequestViewActivity.this.taskType == 'C') {
                            if (result.data.has("dropoffAddress")) {
                                String addressName = "";
                                if (result.data.has("dropoffAddressName")) {
                                    addressName = result.data.getString("dropoffAddressName") + "<br>";
                                }
                                // With a single pickup and a single dropoff, the dropoff child
                                // group is hidden, because the full child list above already shows
                                // everyone.
                                if (!result.data.has("pickupAddress2") && !result.data.has("dropoffAddress2")) {
                                    RequestViewActivity.this.dropoffContainer.setVisibility(View.GONE);
                                }
                                else {
                                    RequestViewActivity.this.renderChildGroup('D');
                                }
                                RequestViewActivity.this.dropoffAddress = result.data.getString("dropoffAddress");
                                final TextView txtLocation3 = RequestViewActivity.this.findViewById(R.id.rv_dropoff_address);
                                txtLocation3.setText(KangoUtils.buildBoldHtml("", addressName, RequestViewActivity.this.dropoffAddress));
                            }
                            if (result.data.has("dropoffAddress2")) {
                                String addressName = "";
                                if (result.data.has("dropoffAddressName2")) {
                                    addressName = result.data.getString("dropoffAddressName2") + "<br>";
                                }
                                RequestViewActivity.this.renderChildGroup('E');
                                RequestViewActivity.this.dropoffAddress2 = result.data.getString("dropoffAddress2");
                                final TextView txtLocation4 = RequestViewActivity.this.findViewById(R.id.rv_dropoff2_address);
                                txtLocation4.setText(KangoUtils.buildBoldHtml("", addressName, RequestViewActivity.this.dropoffAddress2));
                            }
                            else {
                                final LinearLayout destinationLayout = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_dropoff2_row);
                                destinationLayout.setVisibility(View.GONE);
                            }
                        }
                        else {
                            final LinearLayout destinationLayout2 = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_dropoff_section);
                            destinationLayout2.setVisibility(View.GONE);
                        }
                        if (result.data.has("description")) {
                            final TextView txtDescription = RequestViewActivity.this.findViewById(R.id.rv_description);
                            txtDescription.setText(result.data.getString("description"));
                        }
                        else {
                            final LinearLayout wrapper = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_description_row);
                            wrapper.setVisibility(View.GONE);
                        }
                        final TextView lblEstCost = RequestViewActivity.this.findViewById(R.id.rv_estimated_cost);
                        // The cost label is shown only for tasks with a paidStatus other than 'X'
                        // when the server sends one. It is rendered as HTML, and a tap opens the
                        // cost form with request code 401, whose result is ignored.
                        if (RequestViewActivity.this.paidStatus != 'X' && result.data.has("estimatedCostLabel")) {
                            lblEstCost.setText(Html.fromHtml(result.data.getString("estimatedCostLabel"), Html.FROM_HTML_MODE_LEGACY));
                            lblEstCost.setOnClickListener(new View.OnClickListener() {
                                public void onClick(final View v) {
                                    final Intent it = new Intent(RequestViewActivity.this, SettingSubViewActivity.class);
                                    it.putExtra("form_url", KangoUtils.buildEstimateCostUrl(RequestViewActivity.this.taskId));
                                    RequestViewActivity.this.startActivityForResult(it, 401);
                                }
                            });
                        }
                        else {
                            lblEstCost.setVisibility(View.GONE);
                        }
                        // The owner block appears only for an open task seen by someone other than
                        // the owner, and that sets ownerRole so the owner photo becomes tappable.
                        if (RequestViewActivity.this.taskStatus == 'O' && isOwner == 0) {
                            final ImageView imgOwnerIcon = RequestViewActivity.this.findViewById(R.id.rv_owner_photo);
                            if (ownerImageUrl != null) {
                                KangoUtils.loadImage(imgOwnerIcon, ownerImageUrl, AppState.getGroupIcon());
                            }
                            else {
                                imgOwnerIcon.setImageDrawable(AppState.getPlaceholderAvatar());
                            }
                            final ProfileImageView croppedOwnerIcon = (ProfileImageView)imgOwnerIcon;
                            croppedOwnerIcon.setBorderWidth(2);
                            croppedOwnerIcon.setBorderColor(KangoUtils.getColorForCode('T'));
                            final TextView lblName = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_owner_name);
                            lblName.setText(ownerName);
                            final TextView txtDate = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_owner_date);
                            txtDate.setText(KangoUtils.formatDateWithWeekday(feedUpdateDate));
                            RequestViewActivity.this.ownerRole = 'O';
                            RequestViewActivity.this.ownerAction = 'A';
                        }
                        else {
                            final RelativeLayout ownerLayout = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_owner_block);
                            ownerLayout.setVisibility(View.GONE);
                            RequestViewActivity.this.ownerRole = 'X';
                            RequestViewActivity.this.ownerAction = 'X';
                        }
                        // The acceptor's display name falls back to the plain acceptor name when
                        // no entry name is sent.
                        if (acceptorEntryName == null) {
                            acceptorEntryName = acceptorName;
                        }
                        // hideActionBlock starts true and is cleared only for confirmed tasks
                        // and for completed tasks seen by the owner. When it stays true, the whole
                        // action block is hidden and both actions are reset to 'X'.
                        // hideTopActionRow hides only the top row and clears topAction, leaving
                        // the bottom button active.
                        boolean hideActionBlock = true;
                        boolean hideTopActionRow = false;
                        // For a confirmed task the action block stays visible. The owner gets chat
                        // or tracking actions, and the acceptor gets cancel and done. Any other
                        // viewer sees the block with its action codes unchanged, so taps keep
                        // their earlier effect or, on a first load, do nothing.
                        if (RequestViewActivity.this.taskStatus == 'A') {
                            hideActionBlock = false;
                            if (isOwner != 0) {
                                final ImageView imgAcceptorIcon = RequestViewActivity.this.findViewById(R.id.rv_party_photo);
                                if (acceptorImageUrl != null) {
                                    KangoUtils.loadImage(imgAcceptorIcon, acceptorImageUrl, AppState.getGroupIcon());
                                }
                                else {
                                    imgAcceptorIcon.setImageDrawable(AppState.getPlaceholderAvatar());
                                }
                                final ProfileImageView croppedAcceptorIcon = (ProfileImageView)imgAcceptorIcon;
                                croppedAcceptorIcon.setBorderWidth(2);
                                croppedAcceptorIcon.setBorderColor(KangoUtils.getColorForCode('T'));
                                final TextView lblName2 = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_party_name);
                                lblName2.setText(acceptorEntryName);
                                final TextView txtDate2 = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_party_date);
                                txtDate2.setText(KangoUtils.formatDateWithWeekday(acceptDate));
                                final ImageView imgChat = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_top_action_icon);
                                final TextView labelChat = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_top_action_label);
                                final Button btnBottomAction = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_bottom_action_button);
                                final TextView labelNoShow = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_no_show_label);
                                RequestViewActivity.this.acceptorRole = 'A';
                                // Tasks with a paidStatus other than 'X' and tracking data get
                                // chat on top and "Track Location" below. Without tracking, only
                                // the bottom chat button remains. Tasks with paidStatus 'X' always
                                // use the bottom chat button.
                                if (RequestViewActivity.this.paidStatus != 'X') {
                                    if (paidProviderTracking != null) {
                                        if (RequestViewActivity.this.taskType == 'C') {
                                            labelChat.setText("Chat with the Driver");
                                        }
                                        else {
                                            labelChat.setText("Chat with the Sitter");
                                        }
                                        imgChat.setImageResource(R.drawable.ic_action_chat);
                                        RequestViewActivity.this.topAction = 'C';
                                        btnBottomAction.setText("Track Location");
                                        RequestViewActivity.this.bottomAction = 'T';
                                    }
                                    else {
                                        if (RequestViewActivity.this.taskType == 'C') {
                                            btnBottomAction.setText("Chat with the Driver");
                                        }
                                        else {
                                            btnBottomAction.setText("Chat with the Sitter");
                                        }
                                        RequestViewActivity.this.bottomAction = 'C';
                                        hideTopActionRow = true;
                                    }
                                }
                                else {
                                    btnBottomAction.setText("Chat with the acceptor");
                                    RequestViewActivity.this.bottomAction = 'C';
                                    hideTopActionRow = true;
                                }
                                // The owner of a confirmed task never sees the no-show label, and
                                // its taps are ignored.
                                RequestViewActivity.this.noShowState = 'X';
                                labelNoShow.setVisibility(View.GONE);
                            }
                            else if (isAcceptor != 0) {
                                final TextView lblTitleAcceptor = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_party_title);
                                lblTitleAcceptor.setText("Requested by");
                                final TextView lblName3 = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_party_name);
                                lblName3.setText(ownerName);
                                final TextView txtDate3 = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_party_date);
                                txtDate3.setText(KangoUtils.formatDateWithWeekday(feedUpdateDate));
                                final ImageView imgAcceptorIcon = RequestViewActivity.this.findViewById(R.id.rv_party_photo);
                                if (ownerImageUrl != null) {
                                    KangoUtils.loadImage(imgAcceptorIcon, ownerImageUrl, AppState.getGroupIcon());
                                }
                                else {
                                    imgAcceptorIcon.setImageDrawable(AppState.getPlaceholderAvatar());
                                }
                                final ProfileImageView croppedAcceptorIcon = (ProfileImageView)imgAcceptorIcon;
                                croppedAcceptorIcon.setBorderWidth(2);
                                croppedAcceptorIcon.setBorderColor(KangoUtils.getColorForCode('T'));
                                // Role 'O' makes the party photo open the owner's profile, since
                                // the acceptor is viewing the requester here.
                                RequestViewActivity.this.acceptorRole = 'O';
                                final ImageView imgChat = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_top_action_icon);
                                final TextView labelChat = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_top_action_label);
                                final Button btnBottomAction = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_bottom_action_button);
                                final TextView labelNoShow = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_no_show_label);
                                labelChat.setText("Oops, I need to cancel");
                                RequestViewActivity.this.topAction = 'L';
                                btnBottomAction.setText("Done");
                                RequestViewActivity.this.bottomAction = 'D';
                            }
                        }
                        // When the owner views a completed task, the block is shown again with the
                        // completer's name, completion date and photo.
                        if (isOwner != 0 && RequestViewActivity.this.taskStatus == 'D') {
                            hideActionBlock = false;
                            final TextView lblTitleAcceptor2 = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_party_title);
                            lblTitleAcceptor2.setText("Completed by");
                            final TextView lblName4 = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_party_name);
                            lblName4.setText(acceptorEntryName);
                            final TextView txtDate4 = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_party_date);
                            txtDate4.setText(KangoUtils.formatDateWithWeekday(jobCompletedDate));
                            final ImageView imgAcceptorIcon2 = RequestViewActivity.this.findViewById(R.id.rv_party_photo);
                            if (acceptorImageUrl != null) {
                                KangoUtils.loadImage(imgAcceptorIcon2, acceptorImageUrl, AppState.getPlaceholderAvatar());
                            }
                            else {
                                imgAcceptorIcon2.setImageDrawable(AppState.getPlaceholderAvatar());
                            }
                            final ProfileImageView croppedAcceptorIcon = (ProfileImageView)imgAcceptorIcon2;
                            croppedAcceptorIcon.setBorderWidth(2);
                            croppedAcceptorIcon.setBorderColor(KangoUtils.getColorForCode('T'));
                            RequestViewActivity.this.acceptorRole = 'A';
                            final ImageView imgChat = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_top_action_icon);
                            final TextView labelChat = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_top_action_label);
                            final Button btnBottomAction = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_bottom_action_button);
                            final TextView labelNoShow = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_no_show_label);
                            // For a paid completed task, the bottom button pays when the server
                            // gives a payment status, using that text as its label and as the
                            // payment screen title. Without it, and for an unpaid task, the button
                            // reads Thanks and sends status 'T'.
                            if (RequestViewActivity.this.paidStatus != 'X') {
                                labelChat.setText("Track Location");
                                imgChat.setImageResource(R.drawable.ic_action_track);
                                RequestViewActivity.this.topAction = 'T';
                                if (paymentStatus != null) {
                                    btnBottomAction.setText(paymentStatus);
                                    RequestViewActivity.this.bottomAction = 'P';
                                }
                                else {
                                    btnBottomAction.setText("Thanks");
                                    RequestViewActivity.this.bottomAction = 'A';
                                }
                            }
                            else {
                                btnBottomAction.setText("Thanks");
                                RequestViewActivity.this.bottomAction = 'A';
                                hideTopActionRow = true;
                            }
                            RequestViewActivity.this.noShowState = 'X';
                            labelNoShow.setVisibility(View.GONE);
                        }
                        // Hiding the whole block also clears both action codes. Hiding only the
                        // top row clears topAction and leaves the bottom button working.
                        if (hideActionBlock) {
                            final RelativeLayout actionLayout = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_action_block);
                            actionLayout.setVisibility(View.GONE);
                            RequestViewActivity.this.topAction = 'X';
                            RequestViewActivity.this.bottomAction = 'X';
                        }
                        else if (hideTopActionRow) {
                            final LinearLayout actionLayout2 = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_top_action_row);
                            actionLayout2.setVisibility(View.GONE);
                            RequestViewActivity.this.topAction = 'X';
                        }
                        final RelativeLayout commentLayout = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_comments);
                        // Old comment rows are removed so that the reload after posting a comment
                        // does not duplicate the list.
                        commentLayout.removeAllViews();
                        JSONArray jsonComments = null;
                        if (result.data.has("comments")) {
                            jsonComments = result.data.getJSONArray("comments");
                        }
                        if (jsonComments != null && jsonComments.length() > 0) {
                            commentLayout.setVisibility(View.VISIBLE);
                            for (int j = 0; j < jsonComments.length(); ++j) {
                                final LayoutInflater inflater = (LayoutInflater)RequestViewActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                final View commentView = inflater.inflate(R.layout.request_comment_row, null);
                                final JSONObject commentObject = (JSONObject)jsonComments.get(j);
                                final ImageView imgCommenter = commentView.findViewById(R.id.rc_photo);
                                if (commentObject.has("userImageUrl")) {
                                    KangoUtils.loadImage(imgCommenter, commentObject.getString("userImageUrl"), AppState.getPlaceholderAvatar());
                                }
                                else {
                                    imgCommenter.setImageDrawable(AppState.getPlaceholderAvatar());
                                }
                                final TextView lblUsername = commentView.findViewById(R.id.rc_user);
                                // "userName", "comment2" and "modifiedDate" are read without a
                                // has() check. A missing key throws and ends parsing in the catch
                                // below.
                                lblUsername.setText(commentObject.getString("userName"));
                                final TextView lblComment = commentView.findViewById(R.id.rc_text);
                                lblComment.setText(commentObject.getString("comment2"));
                                final TextView lblCreatedDate = commentView.findViewById(R.id.rc_date);
                                lblCreatedDate.setText(KangoUtils.formatTimeAgo(commentObject.getString("modifiedDate")));
                                // Each comment is placed below the previous one by its id.
                                commentView.setId(j + 2000);
                                // Example: the third comment gets id 2002 and is placed below id
                                // 2001. The first comment has no rule and sits at the top.
                                final RelativeLayout.LayoutParams viewParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                if (j > 0) {
                                    viewParam.addRule(RelativeLayout.BELOW, j + 1999);
                                }
                                commentView.setLayoutParams(viewParam);
                                commentLayout.addView(commentView, viewParam);
                            }
                        }
                        else {
                            commentLayout.setVisibility(View.GONE);
                        }
                        // The owner's menu offers cancel and edit while the task is open or
                        // confirmed, and view details and duplicate once it is completed or a
                        // no-show. Everyone else has the menu hidden and both codes set to 'X'.
                        if (isOwner != 0 && (RequestViewActivity.this.taskStatus == 'O' || RequestViewActivity.this.taskStatus == 'A')) {
                            RequestViewActivity.this.primaryAction = 'C';
                            RequestViewActivity.this.secondaryAction = 'E';
                        }
                        else if (isOwner != 0 && (RequestViewActivity.this.taskStatus == 'D' || RequestViewActivity.this.taskStatus == 'Y')) {
                            final TextView itemCancel = RequestViewActivity.this.findViewById(R.id.rv_menu_cancel);
                            itemCancel.setText("View More Details");
                            RequestViewActivity.this.primaryAction = 'V';
                            final TextView itemEdit = RequestViewActivity.this.findViewById(R.id.rv_menu_edit);
                            itemEdit.setText("Duplicate This Request");
                            RequestViewActivity.this.secondaryAction = 'C';
                        }
                        else {
                            RequestViewActivity.this.primaryAction = 'X';
                            RequestViewActivity.this.secondaryAction = 'X';
                            final LinearLayout actions = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_owner_menu);
                            actions.setVisibility(View.GONE);
                        }
                    }
                    catch (Exception ex) {
                        KangoUtils.showAlertDialog(RequestViewActivity.this, 0, "Kango", ex.getLocalizedMessage());
                    }
                    // Code 100 shows its message after the detail has been drawn, even when
                    // parsing threw.
                    if (result.code == 100) {
                        KangoUtils.showAlert(RequestViewActivity.this, result.message);
                    }
                }
                else if (result.type.compareTo("updateTaskStatus") == 0 || result.type.compareTo("deleteTask") == 0) {
                    RequestViewActivity.this.setResult(RESULT_OK);
                    RequestViewActivity.this.finish();
                }
                else if (result.type.compareTo("createComment") == 0) {
                    // The input is cleared again and the details are reloaded, which brings in the
                    // updated comment list.
                    final EditText txtComment = RequestViewActivity.this.detailLayout.findViewById(R.id.rv_comment_input);
                    txtComment.setText("");
                    // Reloads to show the new comment.
                    RequestViewActivity.this.loadTaskDetail();
                }
            }
            else {
                // Every failure shows the server message. Only a failed detail load closes the
                // screen, since there is nothing to display without it.
                KangoUtils.showAlertDialog(RequestViewActivity.this, 0, "Kango", result.message);
                if (result.type.compareTo("gettaskdetail") == 0) {
                    RequestViewActivity.this.finish();
                }
            }
        }

        /**
         * Cancellation takes the same cleanup as a finished request but skips result handling.
         */
        protected void onCancelled() {
            RequestViewActivity.this.currentTask = null;
            this.loadingPopup = KangoUtils.dismissPopup(this.loadingPopup);
        }

        /**
         * The raw AsyncTask hands back an Object, which is always the ApiResponse built by
         * doInBackground.
         */
        protected void onPostExecute(final Object result) {
            this.handleResult((ApiResponse)result);
        }

        protected void onPreExecute() {
            // The popup is shown through the anchor's message queue rather than directly.
            // loadingPopup is assigned only when that runnable runs, and handleResult dismisses
            // whatever it holds at that time.
            this.anchorView.post(new Runnable() {
                public void run() {
                    loadingPopup = KangoUtils.showPopup(RequestViewActivity.this, anchorView, message);
                }
            });
        }
    }
}
