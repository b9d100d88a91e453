/*
 * Drives a form where the user requests childcare or a ride for their children. The user chooses
 * children from a grid, dates on a calendar, start and end times, and pickup and dropoff
 * addresses, and the form then posts a create or update request to the server. requestType, read
 * from the launching intent ('C' for childcare, anything else for a ride), changes the titles,
 * which time fields are used, the slot rows and the validation. ServerTask runs each server call
 * in the background and passes the response to handleResult, which branches on the response type
 * to load an existing task, apply a price estimate, or finish and open the next screen. ChildSlot
 * objects hold each child's choices and are shared by the child grid, the four slot rows, the
 * estimate request and saveRequest; most edits end in updateSubmitButton, which checks the form
 * again.
 */
package com.jalnedex.kangado.a;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.friends.ApiResponse;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.KangoCalendarView;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.ProfileImageView;
import com.jalnedex.kangado.a.util.SettingSubViewActivity;
import com.jalnedex.kangado.a.util.SharePickerActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestActivity extends AppCompatActivity implements KangoCalendarView.DateSelectListener {

    /**
     * One entry per child in the children list, rebuilt by loadChildren. The four slot shorts use
     * -1 for unassigned, 0 for off and 1 for on. The four ImageView fields point at this child's
     * avatar in each slot row, so a click handler can tell which row was tapped and dim the
     * partner row's avatar.
     */
    private static class ChildSlot {
        long childId;
        String childName;
        String imageUrl;
        /**
         * Copied from the person entry's status. The grid shows 'C' as a car seat label and 'B' as
         * a booster label, and nothing for any other value.
         */
        char seatType;
        boolean selected;
        /**
         * pickupOne and pickupTwo are the first and second pickup rows, and dropoffOne and
         * dropoffTwo are the first and second dropoff rows. The click handlers keep at most one of
         * each pair at 1.
         */
        short pickupOne;
        short pickupTwo;
        short dropoffOne;
        short dropoffTwo;
        /**
         * These are set when populateSlotRow builds that row and reset to null at the start of
         * each rebuild, so a null here means the child has no avatar in that row.
         */
        ImageView pickupView;
        ImageView returnView;
        ImageView dropoffView;
        ImageView dropoffReturnView;
    }

    KangoCalendarView calendarView;
    TextView kidsLabel;
    TextView repeatLabel;
    View calendarOverlay;
    /**
     * 'C' means childcare. Any other value is treated as a ride, and loading a task can also set
     * 'R' or 'X'.
     */
    char requestType;
    /**
     * True for a paid booking. This turns on the price estimate, the priced submit layout and the
     * paid title and subtype texts. Loading a task sets it to true when paidStatus is present and
     * not 'X'.
     */
    boolean paidPost;
    boolean freePromotion;
    long taskId;
    TextView startTimeLabel;
    TextView endTimeLabel;
    String startTime;
    String endTime;
    boolean startTimeShown;
    boolean endTimeShown;
    boolean dropoffSecondShown;
    TimePicker startTimePicker;
    TimePicker endTimePicker;
    View startTimePanel;
    View endTimePanel;
    boolean calendarShown;
    /**
     * Kept in step with the selected flags by loadChildren and the grid's click handler.
     * updateSubmitButton, updateSecondSlots and saveRequest compare against it.
     */
    int selectedChildCount;
    /**
     * A raw List of ChildSlot. It stays null until loadChildren finds children in AppState, so
     * code that reads it checks for null first.
     */
    List children;
    boolean editing;
    boolean copyingRequest;
    ImageView pickupExpandIcon;
    TextView pickupExpandLabel;
    LinearLayout pickupSlotsLayout;
    TextView pickupAddressLabel;
    /**
     * A value of 0 means no address has been chosen. Address ids come back from the picker as
     * strings and are parsed in onActivityResult.
     */
    long pickupAddressId;
    String pickupAddress;
    View pickupSecondPanel;
    boolean pickupSecondShown;
    LinearLayout returnSlotsLayout;
    TextView pickupAddress2Label;
    long pickupAddressId2;
    String pickupAddress2;
    ImageView dropoffExpandIcon;
    TextView dropoffExpandLabel;
    LinearLayout dropoffSlotsLayout;
    TextView dropoffAddressLabel;
    long dropoffAddressId;
    String dropoffAddress;
    View dropoffSecondPanel;
    LinearLayout dropoffReturnLayout;
    TextView dropoffAddress2Label;
    long dropoffAddressId2;
    String dropoffAddress2;
    TextView notesLabel;
    EditText notesInput;
    TextView notesText;
    /**
     * Tracks whether the notes EditText is showing instead of the read-only notes text.
     */
    boolean notesEditing;
    Button submitButton;
    /**
     * A value above zero means the task belongs to a repeating series. confirmSaveScope then asks
     * whether the edit covers all dates, and the key is appended to the update URL.
     */
    long repeatKey;
    String formTitle;
    TextView estimateLabel;
    String estimateFormUrl;
    String estimateInfo;
    double estimateTotal;
    /**
     * Together with estimatedCostLabel2, estimatedCostExtra, estimateInfo and groupId, this is
     * filled by the last get/estimate2 response and sent back as-is in the save body.
     */
    int estimatedCostLabel;
    int estimatedCostLabel2;
    double estimatedCostExtra;
    /**
     * Taken from param6 of the estimate response and sent as dueDateTime when saving. It stays 0
     * if no estimate has arrived.
     */
    int dueDateTime;
    String pickupAddressName;
    String dropoffAddressName;
    long groupId;
    String taskList;
    String subtype;
    String extraParam;

    /**
     * Holds the most recent ServerTask. It is set before each execute and cleared in handleResult
     * or onCancelled, and a new call simply replaces the reference.
     */
    private ServerTask activeTask = null;

    /**
     * A background call to the server. args[0] is the relative URL and an optional args[1] is the
     * JSON body. Any exception becomes an ApiResponse with code -99, and the loading popup appears
     * only when a message was given.
     */
    public class ServerTask extends AsyncTask {

        PopupWindow loadingPopup;
        ApiResponse result;
        String loadingMessage;

        /**
         * A null message skips the loading popup, so the call runs with no visible progress.
         */
        public ServerTask(String message) {

            super();
            loadingMessage = message;
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before the call starts. The popup is anchored to kidsLabel's
            // root view, so onCreate must already have looked up kidsLabel.
            if (loadingMessage != null)
                loadingPopup = KangoUtils.showPopup(RequestActivity.this, kidsLabel.getRootView(), loadingMessage);
        }

        @Override
        protected void onPostExecute(Object result) {

            // doInBackground always returns an ApiResponse, either from the post or the -99
            // fallback, so this cast holds.
            handleResult((ApiResponse) result);
        }

        @Override
        protected void onCancelled() {

            // A cancelled task never reaches handleResult, so the popup and activeTask are cleared
            // here instead.
            loadingPopup = KangoUtils.dismissPopup(loadingPopup);
            activeTask = null;
        }

        @Override
        protected ApiResponse doInBackground(Object... args) {

            try {
                // A non-String URL or non-JSONObject body throws a ClassCastException, which the
                // catch below turns into a -99 response.
                String relUrl = (String) args[0];
                JSONObject data = null;
                if (args.length > 1)
                    data = (JSONObject) args[1];
                return KangoUtils.postJsonObject(RequestActivity.this, relUrl, data);
            }

            catch (Exception ex) {
                // The type "Error" matches no branch in handleResult, and code -99 is not one of
                // the accepted codes, so the user sees the exception's message in an alert.
                result = new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
                return result;
            }
        }

        /**
         * Runs on the UI thread. Codes 0, 100 and 1000 go on to the branch for the response type.
         * Any other code only shows the server's message. An exception while reading the data is
         * reported in an alert.
         */
        protected void handleResult(ApiResponse result) {

            // Cleared first so that the dialogs or follow-up calls started below can set a new
            // task.
            activeTask = null;
            loadingPopup = KangoUtils.dismissPopup(loadingPopup);
            try {
                int cd = result.code;
                // Example: a response with code 5 shows result.message and stops, while codes 100
                // and 1000 still reach the type branches and show their message through a dialog.
                if (cd != 0 && cd != 100 && cd != 1000)
                    KangoUtils.showAlertDialog(RequestActivity.this, 0, "Kango", result.message);
                else if (result.type.compareTo("createTaskV5") == 0) {
                    boolean fromPaid = paidPost;
                    // param1 carries the created task list, which openNextScreen passes on. It is
                    // reset so a response without it does not reuse an older value.
                    taskList = null;
                    if (result.data.has("param1"))
                        taskList = result.data.getString("param1");
                    char reqType = requestType;

                    // After a create, code 1000 asks for a phone number, and its setAccount4
                    // response later finishes the form. Code 100 shows the message and finishes
                    // and moves on when Ok is tapped. Code 0 finishes at once.
                    if (result.code == 1000)
                        showPhoneEntryDialog(result.message);
                    else if (result.code == 100)
                        showErrorDialog(result.message, true);
                    else {
                        // The result is set before finish so the caller receives RESULT_OK.
                        // openNextScreen can still start an activity after finish, because finish
                        // only schedules the close.
                        setResult(RESULT_OK);
                        finish();
                        openNextScreen();
                    }
                }
                else if (result.type.compareTo("UserProfileData/setAccount4") == 0) {
                    // This is the response to the phone number sent from showPhoneEntryDialog.
                    // With any accepted code it ends the form the same way a successful create
                    // does.
                    finish();
                    openNextScreen();
                }
                else if (result.type.compareTo("gettaskdetail/edit") == 0) {
                    // Server task codes are the reverse of the local ones. Server 'C' is a ride
                    // and becomes 'R', and server 'B' is childcare and becomes 'C'. Example:
                    // taskType "B" gives requestType 'C'.
                    char rt = result.data.getString("taskType").charAt(0);
                    if (rt == 'C')
                        requestType = 'R';
                    else if (rt == 'B')
                        requestType = 'C';
                    else
                        requestType = 'X';
                    String startDate = result.data.getString("startDateTime");
                    String dueDate = result.data.getString("dueDateTime");
                    char paidStatus = 'X';
                    if (result.data.has("paidStatus"))
                        paidStatus = result.data.getString("paidStatus").charAt(0);
                    // Any paidStatus other than the default 'X' marks the task as paid, so the
                    // title, submit layout and estimate label follow the paid path.
                    if (paidStatus != 'X')
                        paidPost = true;
                    repeatKey = 0;
                    // The key arrives as a string. A value that does not parse throws into the
                    // catch below, which shows an alert, and loading stops there.
                    if (result.data.has("repeatKey"))
                        repeatKey = Long.parseLong(result.data.getString("repeatKey"));
                    // Called only after requestType and paidPost are set from the response,
                    // because updateTitle reads both.
                    updateTitle();

                    JSONArray childList = null;
                    if (result.data.has("children"))
                        childList = result.data.getJSONArray("children");
                    // loadChildren marks the children listed in the task as selected and sets
                    // their slots. The grid is then rebuilt so those children show at full
                    // opacity.
                    loadChildren(childList);
                    populateChildGrid();

                    Calendar calendarStartDate = KangoUtils.parseLocalDateTime(startDate);
                    // Only an edit preselects the task's date. A copy leaves the calendar for the
                    // user to pick new dates. updateGrid redraws in both cases.
                    if (editing) {
                        calendarView.selectDay(calendarStartDate.getTime());
                        repeatLabel.setText(calendarView.getSelectDatesLabel());
                    }
                    calendarView.updateGrid();

                    startTime = KangoUtils.formatTimeOfDay(calendarStartDate.get(Calendar.HOUR_OF_DAY), calendarStartDate.get(Calendar.MINUTE));
                    setStartTimeLabel(startTime);

                    // A ride ('C' on the server) uses only a start time here, so the due time
                    // is not read for it.
                    if (rt != 'C') {
                        Calendar calendarEndDate = KangoUtils.parseLocalDateTime(dueDate);
                        endTime = KangoUtils.formatTimeOfDay(calendarEndDate.get(Calendar.HOUR_OF_DAY), calendarEndDate.get(Calendar.MINUTE));
                        setEndTimeLabel(endTime);
                    }

                    // This shows the expand controls when more than one child is selected. For a
                    // ride (server code 'C'), the first pickup and dropoff rows are then filled
                    // from the slot values loadChildren set.
                    updateSecondSlots();
                    if (rt == 'C' && selectedChildCount > 0) {
                        populateSlotRow('P');
                        populateSlotRow('D');
                    }

                    AppState.getAddresses();

                    pickupAddressId = 0;
                    if (result.data.has("pickupAddressId"))
                        pickupAddressId = Long.parseLong(result.data.getString("pickupAddressId"));
                    pickupAddress = null;
                    if (result.data.has("pickupAddress"))
                        pickupAddress = result.data.getString("pickupAddress");
                    String pickupAddressName = null;
                    if (result.data.has("pickupAddressName"))
                        pickupAddressName = result.data.getString("pickupAddressName");
                    // The codes 100, 300, 200 and 400 choose which of the four address labels is
                    // set. The same codes are used as request codes for the address pickers.
                    setAddressLabel(100, pickupAddressName, pickupAddress);

                    pickupAddressId2 = 0;
                    if (result.data.has("pickupAddressId2"))
                        pickupAddressId2 = Long.parseLong(result.data.getString("pickupAddressId2"));
                    pickupAddress2 = null;
                    if (result.data.has("pickupAddress2"))
                        pickupAddress2 = result.data.getString("pickupAddress2");
                    pickupAddressName = null;
                    if (result.data.has("pickupAddressName2"))
                        pickupAddressName = result.data.getString("pickupAddressName2");
                    setAddressLabel(300, pickupAddressName, pickupAddress2);
                    // A saved second pickup address opens the second pickup row, so the children
                    // assigned to it are visible.
                    if (pickupAddressId2 != 0 && pickupAddress2 != null)
                        updateSlotPanels('P');

                    dropoffAddressId = 0;
                    if (result.data.has("dropoffAddressId"))
                        dropoffAddressId = Long.parseLong(result.data.getString("dropoffAddressId"));
                    dropoffAddress = null;
                    if (result.data.has("dropoffAddress"))
                        dropoffAddress = result.data.getString("dropoffAddress");
                    String dropoffAddressName = null;
                    if (result.data.has("dropoffAddressName"))
                        dropoffAddressName = result.data.getString("dropoffAddressName");
                    setAddressLabel(200, dropoffAddressName, dropoffAddress);

                    dropoffAddressId2 = 0;
                    if (result.data.has("dropoffAddressId2"))
                        dropoffAddressId2 = Long.parseLong(result.data.getString("dropoffAddressId2"));
                    dropoffAddress2 = null;
                    if (result.data.has("dropoffAddress2"))
                        dropoffAddress2 = result.data.getString("dropoffAddress2");
                    dropoffAddressName = null;
                    if (result.data.has("dropoffAddressName2"))
                        dropoffAddressName = result.data.getString("dropoffAddressName2");
                    setAddressLabel(400, dropoffAddressName, dropoffAddress2);
                    if (dropoffAddressId2 != 0 && dropoffAddress2 != null)
                        updateSlotPanels('D');

                    if (result.data.has("description"))
                        notesText.setText(result.data.getString("description"));

                    // The label shows the server's cost label and amount joined by a space, but
                    // only for paid tasks that carry both fields.
                    if (paidPost && result.data.has("estimatedCostLabel") && result.data.has("estimatedCost"))
                        estimateLabel.setText(result.data.getString("estimatedCostLabel").concat(" ").concat(result.data.getString("estimatedCost")));

                    // A copy keeps the loaded details but drops the source task's id. Because
                    // editing is false, saving creates a new task.
                    if (copyingRequest)
                        taskId = 0;
                }
                else if (result.type.compareTo("updateTaskV5") == 0) {
                    // RESULT_OK is set before either path, so the caller sees success even when a
                    // code 100 message is shown. That dialog then finishes without opening the
                    // next screen.
                    setResult(RESULT_OK);
                    if (result.code == 100)
                        showErrorDialog(result.message, false);
                    else
                        finish();
                }
                else if (result.type.compareTo("get/estimate2") == 0) {
                    // Estimate fields arrive by position, param1 to param12. param1 is HTML for
                    // the label, and the rest are stored for saveRequest. A number that does not
                    // parse throws into the catch, and the fields after it keep their old values.
                    if (result.data.has("param1"))
                        estimateLabel.setText(Html.fromHtml(result.data.getString("param1"), Html.FROM_HTML_MODE_LEGACY));
                    if (result.data.has("param2"))
                        estimatedCostLabel = Integer.parseInt(result.data.getString("param2"));
                    if (result.data.has("param3"))
                        estimatedCostLabel2 = Integer.parseInt(result.data.getString("param3"));
                    if (result.data.has("param4"))
                        estimatedCostExtra = Double.parseDouble(result.data.getString("param4"));
                    if (result.data.has("param5"))
                        estimateTotal = Double.parseDouble(result.data.getString("param5"));
                    if (result.data.has("param6"))
                        dueDateTime = Integer.parseInt(result.data.getString("param6"));
                    if (result.data.has("param7"))
                        pickupAddressName = result.data.getString("param7");
                    if (result.data.has("param8"))
                        dropoffAddressName = result.data.getString("param8");
                    if (result.data.has("param9"))
                        groupId = Long.parseLong(result.data.getString("param9"));
                    if (result.data.has("param10"))
                        estimateInfo = result.data.getString("param10");
                    if (result.data.has("param11"))
                        estimateFormUrl = result.data.getString("param11");
                    // Reset on each estimate so that a response without param12 does not leave an
                    // older value in place.
                    extraParam = null;
                    if (result.data.has("param12"))
                        extraParam = result.data.getString("param12");
                    // The estimate values above are applied first, and only then is the code 100
                    // message shown. Tapping Ok on it closes the form.
                    if (result.code == 100)
                        showErrorDialog(result.message, false);
                }
            }
            catch (Exception ex) {
                // When the response has a type, the server's message is shown. Otherwise the
                // exception's own message is used.
                if (result.type != null)
                    KangoUtils.showAlertDialog(RequestActivity.this, 0, "Kango", result.message);
                else
                    KangoUtils.showAlertDialog(RequestActivity.this, 0, "Kango", ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Reads the launch extras, wires every control, and then either starts loading an existing
     * task or builds an empty form locally.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);
        Toolbar toolbar = findViewById(R.id.toolbar);
        KangoUtils.setupToolbar(this, toolbar, true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        Intent intent = getIntent();
        // The "type" extra must be present and non-empty, because only its first character is kept
        // as requestType.
        requestType = intent.getStringExtra("type").charAt(0);
        paidPost = intent.getBooleanExtra("post_to_paid", false);
        freePromotion = intent.getBooleanExtra("free_promotion", false);
        taskId = intent.getLongExtra("taskId", 0);
        formTitle = intent.getStringExtra("form_title");
        subtype = intent.getStringExtra("subtype");
        editing = false;
        copyingRequest = false;
        // A nonzero taskId opens an existing task. The copyRequest extra makes it a copy, and
        // otherwise the form edits the task in place. Both flags stay false for a new request.
        if (taskId != 0) {
            if (intent.getBooleanExtra("copyRequest", false))
                copyingRequest = true;
            else
                editing = true;
        }

        // Any type other than 'C' is logged in the driver category.
        if (requestType != 'C')
            KangoUtils.logAnalyticsCategory(this, "Request_Form", "Driver");
        else
            KangoUtils.logAnalyticsCategory(this, "Request_Form", "Sitter");

        kidsLabel = findViewById(R.id.kids_label);
        calendarView = findViewById(R.id.calendar_view);
        calendarView.setEventHandler(this);
        calendarOverlay = findViewById(R.id.calendar_overlay);
        calendarShown = false;
        repeatLabel = findViewById(R.id.repeat_label);
        // Tapping the repeat label toggles the calendar overlay. setCalendarVisible does nothing
        // if the calendar is already in the requested state.
        repeatLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setCalendarVisible(!calendarShown);
            }
        });

        startTimePicker = findViewById(R.id.request_start_time_picker);
        startTimePanel = findViewById(R.id.request_start_time_panel);
        startTimeLabel = findViewById(R.id.start_time_label);
        startTimeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setStartTimeVisible(!startTimeShown);
            }
        });
        Button doneButton = findViewById(R.id.start_time_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the picker into startTime. setStartTimeLabel then updates the label,
                // closes the panel and checks the submit button again.
                startTime = KangoUtils.formatTimeOfDay(startTimePicker.getHour(), startTimePicker.getMinute());
                setStartTimeLabel(startTime);
            }
        });
        TextView cancelStart = findViewById(R.id.start_time_cancel_button);
        cancelStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the panel and leaves startTime as it was.
                setStartTimeVisible(false);
            }
        });

        endTimePicker = findViewById(R.id.request_end_time_picker);
        endTimePanel = findViewById(R.id.request_end_time_panel);
        endTimeLabel = findViewById(R.id.end_time_label);
        endTimeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setEndTimeVisible(!endTimeShown);
            }
        });
        doneButton = findViewById(R.id.end_time_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This path is only reachable for childcare, because setEndTimeVisible never opens
                // the end panel for any other type.
                endTime = KangoUtils.formatTimeOfDay(endTimePicker.getHour(), endTimePicker.getMinute());
                setEndTimeLabel(endTime);

            }
        });
        // The cancelStart variable is reused here for the end panel's cancel control.
        cancelStart = findViewById(R.id.end_time_cancel_button);
        cancelStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEndTimeVisible(false);
            }
        });

        pickupExpandIcon = findViewById(R.id.pickup_icon);
        pickupExpandLabel = findViewById(R.id.pickup_label);
        pickupExpandLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the second pickup row. updateSlotPanels ignores the call once that row is
                // already open.
                updateSlotPanels('P');
            }
        });
        pickupSlotsLayout = findViewById(R.id.pickup_slots_layout);
        pickupAddressLabel = findViewById(R.id.primary_pickup_label);
        pickupAddressLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pickPickupLocation();
            }
        });
        pickupSecondPanel = findViewById(R.id.request_pickup_second_panel);
        returnSlotsLayout = findViewById(R.id.return_slots_layout);
        pickupAddress2Label = findViewById(R.id.secondary_pickup_label);
        pickupAddress2Label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pickPickupLocation2();
            }
        });

        dropoffExpandIcon = findViewById(R.id.dropoff_icon);
        dropoffExpandLabel = findViewById(R.id.dropoff_label);
        dropoffExpandLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                updateSlotPanels('D');
            }
        });
        dropoffSlotsLayout = findViewById(R.id.dropoff_slots_layout);
        dropoffAddressLabel = findViewById(R.id.primary_dropoff_label);
        dropoffAddressLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pickDropoffLocation();
            }
        });
        dropoffReturnLayout = findViewById(R.id.dropoff_return_layout);
        dropoffSecondPanel = findViewById(R.id.request_dropoff_second_panel);
        dropoffAddress2Label = findViewById(R.id.secondary_dropoff_label);
        dropoffAddress2Label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pickDropoffLocation2();
            }
        });

        notesLabel = findViewById(R.id.notes_label);
        notesInput = findViewById(R.id.request_notes_input);
        notesText = findViewById(R.id.request_notes_text);
        notesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setNotesEditing(!notesEditing);
            }
        });

        estimateLabel = findViewById(R.id.request_estimate_text);
        estimateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Does nothing until an estimate has supplied a form URL. Request code 401 has no
                // branch in onActivityResult, so returning from that screen changes nothing here.
                if (estimateFormUrl != null) {
                    KangoUtils.logAnalyticsCategory(RequestActivity.this, "Estimate_screen", estimateInfo);
                    Intent intent = new Intent(RequestActivity.this, SettingSubViewActivity.class);
                    intent.putExtra("form_url", estimateFormUrl);
                    startActivityForResult(intent, 401);
                }
            }
        });

        // Both buttons run the same save flow. updateTitle chooses which layout is visible based
        // on paidPost.
        submitButton = findViewById(R.id.request_confirm_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                confirmSaveScope();
            }
        });

        Button saveButton = findViewById(R.id.request_update_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                confirmSaveScope();
            }
        });

        // An edit or copy asks the server for the task's details, and handleResult then builds the
        // grid, times and addresses. A new request builds the same parts locally with no child
        // preselected.
        if (editing || copyingRequest) {
            // While editing, only one date can be selected, so the changes apply to a single day.
            if (editing)
                calendarView.disableMultiSelect();
            Object[] args = { "getTaskDetail/edit/".concat(Long.toString(KangoUtils.getUserId())).concat("/").concat(Long.toString(taskId))};
            activeTask = new ServerTask("Loading");
            activeTask.execute(args);
        }
        else {
            loadChildren(null);
            populateChildGrid();
            updateTitle();
            updateSubmitButton();
            calendarView.updateGrid();
        }
    }

    @Override
    public void onBackPressed() {
        // Each back press closes only the first open layer, in this order: calendar, start time,
        // end time, notes. The activity closes only when none are open.
        if (calendarShown) {
            setCalendarVisible(false);
        }
        else if (startTimeShown) {
            setStartTimeVisible(false);
        }
        else if (endTimeShown) {
            setEndTimeVisible(false);
        }
        else if (notesEditing) {
            setNotesEditing(false);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Only childcare has an end time, so this returns at once for every other type. Opening the
     * panel closes the start panel and sets the picker to endTime, or else to startTime plus 60
     * minutes, or else to the current time. Example: a start of 9:30 with no end sets the picker
     * to 10:30.
     */
    private void setEndTimeVisible(boolean show) {

        if (requestType != 'C')
            return;
        if (show && !endTimeShown) {
            setStartTimeVisible(false);
            endTimePanel.setVisibility(View.VISIBLE);
            endTimeShown = true;
            Calendar cal;
            if (endTime == null) {
                if (startTime != null) {
                    int addMinutes = requestType == 'C' ? 60 : 30;
                    cal = KangoUtils.addMinutes(KangoUtils.parseTimeToCalendar(startTime), addMinutes);
                }
                else
                    cal = KangoUtils.getCalendarHoursAhead(0);
            }
            else
                cal = KangoUtils.parseTimeToCalendar(endTime);
            endTimePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
            endTimePicker.setMinute(cal.get(Calendar.MINUTE));
        }
        else if (!show && endTimeShown) {
            endTimePanel.setVisibility(View.GONE);
            endTimeShown = false;
        }
    }

    /**
     * Rebuilds children from AppState each time, which drops all previous selections, and then
     * marks the children named in pickupList. Each listType has a first character 'P' or 'Q' for
     * the first or second pickup, and an optional second character 'D' or 'E' for the first or
     * second dropoff. Example: "QD" gives pickupTwo 1 and dropoffOne 1. If AppState has no
     * children, children and the count are left unchanged.
     */
    private void loadChildren(JSONArray pickupList) {

        List friendList = AppState.getChildren();

        if(friendList != null) {
            children = new ArrayList<ChildSlot>();
            selectedChildCount = 0;
            for (DonevilleDataFetch.PersonEntry friend : ((List<DonevilleDataFetch.PersonEntry>)friendList)) {
                ChildSlot child = new ChildSlot();
                child.childId = friend.id;
                child.childName = friend.name;
                child.imageUrl = friend.detail;
                child.seatType = friend.status;
                child.selected = false;
                // Every slot starts unassigned (-1), so populateSlotRow applies its defaults the
                // first time the child appears in a row.
                child.pickupOne = -1;
                child.pickupTwo = -1;
                child.dropoffOne = -1;
                child.dropoffTwo = -1;
                // The views stay null until populateSlotRow builds the rows.
                child.pickupView = null;
                child.returnView = null;
                child.dropoffView = null;
                child.dropoffReturnView = null;
                children.add(child);
            }

            try {
                // A parse error stops the loop, but the matches already made are kept because the
                // empty catch swallows the error.
                if (pickupList != null && pickupList.length() > 0) {

                    for (int n = 0; n < pickupList.length(); ++n) {
                        JSONObject item = (JSONObject) pickupList.get(n);
                        long pickupChildId = 0;
                        if (item.has("listCode"))
                            pickupChildId = Long.parseLong(item.getString("listCode"));
                        String pickupSlotType = null;
                        if (item.has("listType"))
                            pickupSlotType = item.getString("listType");

                        // Entries with no id, a non-positive id or no listType are skipped. An id
                        // that matches no child falls through the inner loop with no change.
                        if (pickupChildId <= 0 || pickupSlotType == null)
                            continue;
                        for (ChildSlot child : ((List<ChildSlot>)children)) {
                            if (child.childId != pickupChildId)
                                continue;
                            // A first character other than 'P' or 'Q' leaves both pickup slots at
                            // -1, but the child is still selected below.
                            if (pickupSlotType.charAt(0) == 'P') {
                                child.pickupOne = 1;
                                child.pickupTwo = 0;
                            }
                            else if (pickupSlotType.charAt(0) == 'Q') {
                                child.pickupOne = 0;
                                child.pickupTwo = 1;
                            }
                            if (pickupSlotType.length() > 1 && pickupSlotType.charAt(1) == 'D') {
                                child.dropoffOne = 1;
                                child.dropoffTwo = 0;
                            }
                            else if (pickupSlotType.length() > 1 && pickupSlotType.charAt(1) == 'E') {
                                child.dropoffOne = 0;
                                child.dropoffTwo = 1;
                            }
                            // Each matched child counts once toward selectedChildCount, which the
                            // rebuild above reset to zero.
                            child.selected = true;
                            ++selectedChildCount;
                            break;
                        }
                    }
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Rebuilds the child picker as rows of avatars and wraps by screen width, with one extra cell
     * at the end for adding a child. Each cell takes 68dp converted to pixels plus 28 pixels of
     * raw side margins. Example: at 1080px wide and density 3, a cell is 204px and a step is
     * 232px. The fifth cell brings x to 1160, which is at least 1080, so it starts a new row.
     */
    private void populateChildGrid() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        LinearLayout childHolder = findViewById(R.id.kids_slots_layout);
        childHolder.removeAllViews();

        int maxX = size.x;
        int idleColor = KangoUtils.getColorForCode('T');

        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, getResources().getDisplayMetrics());
        LinearLayout rowLayout = new LinearLayout(this);
        ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLayout.setLayoutParams(rowParams);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, Resources.getSystem().getDisplayMetrics());
        ViewGroup.MarginLayoutParams cellParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cellParams.setMargins(14, 12, 14, 12);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(width, width);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(width, textSize + 4);
        textParams.setMargins(0, 4, 0, 0);

        int childPos = 0;
        // With children null or empty, childCount stays 1, and the do-while still draws the add
        // cell once.
        int childCount = 1;
        int x = 0;
        if (children != null && children.size() > 0)
            childCount = children.size() + 1;

        // the last cell is the "add child" button
        do {
            LinearLayout col = new LinearLayout(this);
            col.setLayoutParams(cellParams);
            col.setOrientation(LinearLayout.VERTICAL);

            ChildSlot child;
            // The add cell uses a blank ChildSlot with childId 0 and no image URL. The checks
            // below use this to show the add image and skip the name and seat labels.
            if (children == null || childPos >= children.size()) {
                child = new ChildSlot();
                child.childId = 0;
            }
            else
                child = (ChildSlot) children.get(childPos);

            // Advanced before the cell is placed. The loop condition uses this new value, so the
            // last pass is the add cell.
            childPos += 1;

            ProfileImageView avatar = new ProfileImageView(this);
            avatar.setCanvasSize(width);
            avatar.setTag(child);

            // The image is chosen in this order: load the URL with the default avatar as fallback,
            // then the default avatar for a real child with no URL, then the add image for the
            // extra cell.
            if (child.imageUrl != null)
                KangoUtils.loadImage(avatar, child.imageUrl, AppState.getDefaultAvatar());
            else if (child.childId > 0)
                avatar.setImageDrawable(AppState.getDefaultAvatar());
            else
                avatar.setImageResource(R.drawable.addbutton);

            avatar.setLayoutParams(avatarParams);
            avatar.setBorderWidth(2);
            avatar.setBorderColor(idleColor);
            col.addView(avatar);
            if (child.childId > 0) {

                // Unselected children are dimmed to 0.4 opacity, and the click handler switches
                // between the same two opacity values.
                if (!child.selected)
                    avatar.setAlpha((float) 0.4);
                else
                    avatar.setAlpha((float) 1.0);
                TextView nameLabel = new TextView(this);
                nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                nameLabel.setTypeface(KangoUtils.getRegularTypeface());
                nameLabel.setGravity(Gravity.CENTER);
                nameLabel.setTextColor(idleColor);
                nameLabel.setLayoutParams(textParams);
                nameLabel.setText(child.childName);
                col.addView(nameLabel);

                // Seat type matters only for rides, so childcare cells show just the name.
                if (requestType != 'C') {
                    TextView seatLabel = new TextView(this);
                    seatLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    seatLabel.setTypeface(KangoUtils.getBoldTypeface());
                    seatLabel.setGravity(Gravity.CENTER);
                    seatLabel.setTextColor(idleColor);
                    seatLabel.setLayoutParams(textParams);
                    if (child.seatType == 'C')
                        seatLabel.setText("Car Seat");
                    else if (child.seatType == 'B')
                        seatLabel.setText("BOOSTER");
                    else
                        seatLabel.setText("");
                    col.addView(seatLabel);
                }
            }

            x += width + 28;

            // The ChildSlot is read back from the view's tag. A real child toggles selected and
            // updates the count, and a deselected child has all four slots reset to -1. The add
            // cell opens the child entry screen with request code 900, which onActivityResult
            // handles.
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setCalendarVisible(false);

                    Object tagObj = v.getTag();
                    if (tagObj != null) {
                        ChildSlot child = (ChildSlot) tagObj;

                        if (child.childId != 0) {
                            if (child.selected) {
                                v.setAlpha((float) 0.4);
                                child.selected = false;
                                selectedChildCount--;
                                child.pickupOne = -1;
                                child.pickupTwo = -1;
                                child.dropoffOne = -1;
                                child.dropoffTwo = -1;
                            }
                            else {
                                v.setAlpha((float) 1.0);
                                child.selected = true;
                                selectedChildCount++;
                            }

                            // For rides, the slot rows list only selected children, so they are
                            // rebuilt. The second rows are rebuilt only while open.
                            if (requestType != 'C') {

                                populateSlotRow('P');
                                if (pickupSecondShown)
                                    populateSlotRow('R');
                                populateSlotRow('D');
                                if (dropoffSecondShown)
                                    populateSlotRow('E');
                                updateSecondSlots();
                            }
                            updateSubmitButton();
                        }
                        else {
                            Intent intent = new Intent(RequestActivity.this, ChildEntryActivity.class);
                            intent.putExtra("addChild", true);
                            intent.putExtra("userId", KangoUtils.getUserId());
                            intent.putExtra("readOnly", false);
                            startActivityForResult(intent, 900);
                        }
                    }
                }
            });

            // The cell that crosses the width starts the new row. x restarts at one step so the
            // next cell is measured from there.
            if (x >= maxX) {
                childHolder.addView(rowLayout);
                rowLayout = new LinearLayout(this);
                rowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.addView(col);
                x = width + 28;
            }
            else
                rowLayout.addView(col);
        } while (childPos < childCount);

        // The last row is always added, even when it holds only the add cell.
        childHolder.addView(rowLayout);
    }

    private void setStartTimeLabel(String time) {

        // The prefix depends on the form type. Setting the label also closes the panel and checks
        // the submit button again, which can request a new estimate.
        if (requestType == 'C') {
            CharSequence cs = KangoUtils.buildBoldHtml("Start at ", time, null);
            startTimeLabel.setText(cs);
        }
        else {
            CharSequence cs = KangoUtils.buildBoldHtml("Pick Up at ", time, null);
            startTimeLabel.setText(cs);
        }
        setStartTimeVisible(false);
        updateSubmitButton();
    }

    private void setEndTimeLabel(String time) {

        if (requestType == 'C') {
            CharSequence cs = KangoUtils.buildBoldHtml("End at ", time, null);
            endTimeLabel.setText(cs);
        }
        else {
            CharSequence cs = KangoUtils.buildBoldHtml("Drop Off at ", time, null);
            endTimeLabel.setText(cs);
        }
        setEndTimeVisible(false);
        updateSubmitButton();
    }

    /**
     * Rebuilds one slot row from the selected children: 'P' first pickup, 'R' second pickup, 'D'
     * first dropoff, 'E' second dropoff, with internal ids 1, 2, 5 and 6. An unassigned slot gets
     * a default here, so a rebuild can change the slot values, not only the views.
     */
    private void populateSlotRow(char position) {

        LinearLayout row = null;
        int rowId = 1;
        if (position == 'P') {
            row = pickupSlotsLayout;
            rowId = 1;
        }
        else if (position == 'R') {
            row = returnSlotsLayout;
            rowId = 2;
        }
        else if (position == 'D') {
            row = dropoffSlotsLayout;
            rowId = 5;
        }
        else if (position == 'E') {
            row = dropoffReturnLayout;
            rowId = 6;
        }

        // This row's view references are cleared for every child first, so children who are not
        // selected end with null. The click handler's partner checks rely on this.
        for (ChildSlot child : ((List<ChildSlot>)children)) {
            if (position == 'P')
                child.pickupView = null;
            else if (position == 'R')
                child.returnView = null;
            else if (position == 'D')
                child.dropoffView = null;
            else if (position == 'E')
                child.dropoffReturnView = null;
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Any position other than the four known ones leaves row null, and nothing is cleared.
        if (row != null)
            row.removeAllViews();

        int maxX = size.x;
        int idleColor = KangoUtils.getColorForCode('T');

        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58, getResources().getDisplayMetrics());
        LinearLayout rowLayout = new LinearLayout(this);
        ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLayout.setLayoutParams(rowParams);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, Resources.getSystem().getDisplayMetrics());
        ViewGroup.MarginLayoutParams cellParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cellParams.setMargins(14, 12, 14, 12);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(width, width);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(width, textSize + 4);
        textParams.setMargins(0, 4, 0, 0);

        int x = 0;

        // Only selected children get a cell. Wrapping uses 58dp cells with the same 28px step as
        // the child grid.
        for (ChildSlot child : ((List<ChildSlot>)children)) {
            if (!child.selected)
                continue;

            LinearLayout col = new LinearLayout(this);
            col.setLayoutParams(cellParams);
            col.setOrientation(LinearLayout.VERTICAL);

            ProfileImageView avatar = new ProfileImageView(this);
            avatar.setCanvasSize(width);
            avatar.setTag(child);

            if (child.imageUrl != null)
                KangoUtils.loadImage(avatar, child.imageUrl, AppState.getDefaultAvatar());
            else
                avatar.setImageDrawable(AppState.getDefaultAvatar());

            avatar.setLayoutParams(avatarParams);
            avatar.setBorderWidth(2);
            avatar.setBorderColor(idleColor);
            col.addView(avatar);

            // a slot value of -1 means the child has not been assigned to it yet
            boolean unknown = false;
            boolean on = false;

            if (position == 'P') {
                child.pickupView = avatar;
                if (child.pickupOne == -1)
                    unknown = true;
                if (child.pickupOne == 1)
                    on = true;
            }
            else if (position == 'R') {
                child.returnView = avatar;
                if (child.pickupTwo == -1)
                    unknown = true;
                if (child.pickupTwo == 1)
                    on = true;
            }
            else if (position == 'D') {
                child.dropoffView = avatar;
                if (child.dropoffOne == -1)
                    unknown = true;
                if (child.dropoffOne == 1)
                    on = true;
            }
            else if (position == 'E') {
                child.dropoffReturnView = avatar;
                if (child.dropoffTwo == -1)
                    unknown = true;
                if (child.dropoffTwo == 1)
                    on = true;
            }

            if (!unknown) {
                if (on)
                    avatar.setAlpha((float) 1.0);
                else
                    avatar.setAlpha((float) 0.4);
            }
            else if (editing || copyingRequest || (rowId != 1 && rowId != 5)) {
                // In an edit or copy, or in a second row, an unassigned child defaults to off.
                // Example: in a new ride, a newly selected child defaults to on in both first rows
                // and off in both second rows.
                avatar.setAlpha((float) 0.4);
                if (rowId == 1)
                    child.pickupOne = 0;
                else if (rowId == 2)
                    child.pickupTwo = 0;
                else if (rowId == 5)
                    child.dropoffOne = 0;
                else
                    child.dropoffTwo = 0;
            }
            else {
                // In a new form, an unassigned child in a first row defaults to on, so a
                // single-child ride already meets the pickup and dropoff checks in saveRequest.
                avatar.setAlpha((float) 1.0);
                if (rowId == 1)
                    child.pickupOne = 1;
                if (rowId == 5)
                    child.dropoffOne = 1;
            }

            TextView nameLabel = new TextView(this);
            nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            nameLabel.setTypeface(KangoUtils.getRegularTypeface());
            nameLabel.setGravity(Gravity.CENTER);
            nameLabel.setTextColor(idleColor);
            nameLabel.setLayoutParams(textParams);
            nameLabel.setText(child.childName);
            col.addView(nameLabel);

            x += width + 28;

            // The tapped row is found by comparing the view to the child's stored references.
            // Turning a slot on turns off its partner (first with second pickup, first with second
            // dropoff), so a child sits in at most one pickup and one dropoff. Turning a slot off
            // leaves the child in neither, which saveRequest reports.
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Object tagObj = v.getTag();
                    if (tagObj != null) {
                        ChildSlot child = (ChildSlot) tagObj;
                        // This keeps 'X' if the view matches no stored reference, and then no slot
                        // changes.
                        char pos = 'X';
                        if (v == child.pickupView)
                            pos = 'P';
                        else if (v == child.returnView)
                            pos = 'R';
                        else if (v == child.dropoffView)
                            pos = 'D';
                        else if (v == child.dropoffReturnView)
                            pos = 'E';

                        if (pos == 'P') {
                            if (child.pickupOne == 1) {
                                v.setAlpha((float) 0.4);
                                child.pickupOne = 0;
                            } else {
                                v.setAlpha((float) 1.0);
                                child.pickupOne = 1;
                                if (child.returnView != null && child.pickupTwo == 1) {
                                    child.returnView.setAlpha((float) 0.4);
                                    child.pickupTwo = 0;
                                }
                            }
                        } else if (pos == 'R') {
                            if (child.pickupTwo == 1) {
                                v.setAlpha((float) 0.4);
                                child.pickupTwo = 0;
                            } else {
                                v.setAlpha((float) 1.0);
                                child.pickupTwo = 1;
                                if (child.pickupView != null && child.pickupOne == 1) {
                                    child.pickupView.setAlpha((float) 0.4);
                                    child.pickupOne = 0;
                                }
                            }

                        }
                        else if (pos == 'D') {
                            if (child.dropoffOne == 1) {
                                v.setAlpha((float) 0.4);
                                child.dropoffOne = 0;
                            }
                            else {
                                v.setAlpha((float) 1.0);
                                child.dropoffOne = 1;
                                if (child.dropoffReturnView != null && child.dropoffTwo == 1) {
                                    child.dropoffReturnView.setAlpha((float) 0.4);
                                    child.dropoffTwo = 0;
                                }
                            }
                        }
                        else if (pos == 'E') {
                            if (child.dropoffTwo == 1) {
                                v.setAlpha((float) 0.4);
                                child.dropoffTwo = 0;
                            }
                            else {
                                v.setAlpha((float) 1.0);
                                child.dropoffTwo = 1;
                                if (child.dropoffView != null && child.dropoffOne == 1) {
                                    child.dropoffView.setAlpha((float) 0.4);
                                    child.dropoffOne = 0;
                                }
                            }
                        }
                        // Every toggle checks the submit button again, and for paid posts this
                        // requests a fresh estimate.
                        updateSubmitButton();
                    }
                }
            });

            if (x >= maxX) {
                row.addView(rowLayout);
                rowLayout = new LinearLayout(this);
                rowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.addView(col);
                x = width + 28;
            }
            else
                rowLayout.addView(col);
        }

        // The row is shown even when no child is selected. In that case it holds a single empty
        // row layout.
        row.setVisibility(View.VISIBLE);
        row.addView(rowLayout);
    }

    private void updateSlotPanels(char position) {

        // A second row opens once. Repeat calls return before anything is rebuilt.
        if (position == 'P' && pickupSecondShown)
            return;
        if (position == 'D' && dropoffSecondShown)
            return;
        // 'X' hides both second panels and clears their flags. It does not touch the expand
        // controls.
        if (position == 'X') {
            pickupSecondPanel.setVisibility(View.GONE);
            pickupSecondShown = false;
            dropoffSecondPanel.setVisibility(View.GONE);
            dropoffSecondShown = false;
            return;
        }

        // Opening the second row also hides its expand icon and label, so there is no control here
        // to close it again.
        if (position == 'P') {
            pickupSecondPanel.setVisibility(View.VISIBLE);
            pickupSecondShown = true;
            populateSlotRow('R');
            pickupExpandIcon.setVisibility(View.GONE);
            pickupExpandLabel.setVisibility(View.GONE);
        }
        else if (position == 'D') {
            dropoffSecondPanel.setVisibility(View.VISIBLE);
            dropoffSecondShown = true;
            populateSlotRow('E');
            dropoffExpandIcon.setVisibility(View.GONE);
            dropoffExpandLabel.setVisibility(View.GONE);
        }
    }

    private void updateTitle() {

        // formTitle from the intent overrides every other title. Childcare also relabels the
        // shared fields as location and start and end times, and hides the pickup date layout.
        if (requestType == 'C') {
            if (formTitle != null)
                setTitle(formTitle);
            else if (editing || copyingRequest) {
                if (paidPost)
                    setTitle("Childcare details");
                else
                    setTitle("Playdate details");
            }
            else if (paidPost)
                setTitle("Book a Sitter");
            else
                setTitle("Arrange Playdate");
            kidsLabel.setText("KIDS");
            startTimeLabel.setText("Start Time");
            endTimeLabel.setText("End Time");
            TextView address1Label = findViewById(R.id.primary_location_label);
            address1Label.setText("LOCATION");
            pickupAddressLabel.setText("Address");
            LinearLayout pickupDateLayout = findViewById(R.id.pickup_date_layout);
            pickupDateLayout.setVisibility(View.GONE);
            estimateLabel.setText("Estimated Cost per Date: $0");
        }
        else {
            View endDateLayout = findViewById(R.id.end_date_layout);
            endDateLayout.setVisibility(View.GONE);
            if (formTitle != null)
                setTitle(formTitle);
            else if (editing || copyingRequest) {
                if (paidPost)
                    setTitle("Ride Details");
                else
                    setTitle("Carpool Details");
            }
            else if (paidPost)
                setTitle("Book a Driver");
            else
                setTitle("Arrange School pool");
        }
        // Free posts swap to the layout without a price, so submitButton stays hidden and the
        // update button is used.
        if (!paidPost) {
            LinearLayout actionLayout = findViewById(R.id.submit_layout_with_price);
            actionLayout.setVisibility(View.GONE);
            actionLayout = findViewById(R.id.submit_layout_without_price);
            actionLayout.setVisibility(View.VISIBLE);
        }
        // While editing, the visible button is relabelled: the priced one for paid posts, the
        // update button otherwise.
        if (editing) {
            if (paidPost)
                submitButton.setText("Update Request");
            else {
                Button saveButton = findViewById(R.id.request_update_button);
                saveButton.setText("Update Request");
            }
        }
    }

    private void updateSecondSlots() {

        // Childcare never uses second rows, so it always collapses them.
        if (requestType != 'C') {
            // A ride with two or more children shows the expand controls for rows not yet open.
            // With zero or one child, everything is hidden and both second rows collapse.
            if (selectedChildCount > 1) {
                if (!pickupSecondShown) {
                    pickupExpandIcon.setVisibility(View.VISIBLE);
                    pickupExpandLabel.setVisibility(View.VISIBLE);
                }
                if (!dropoffSecondShown) {
                    dropoffExpandIcon.setVisibility(View.VISIBLE);
                    dropoffExpandLabel.setVisibility(View.VISIBLE);
                }
            } else {
                pickupExpandIcon.setVisibility(View.GONE);
                pickupExpandLabel.setVisibility(View.GONE);
                dropoffExpandIcon.setVisibility(View.GONE);
                dropoffExpandLabel.setVisibility(View.GONE);
                pickupSecondShown = false;
                dropoffSecondShown = false;
                updateSlotPanels('X');
            }
        }
        else
            updateSlotPanels('X');
    }

    private void pickPickupLocation() {

        Intent intent;

        // Saved addresses open the list screen, and with none the search screen opens instead.
        // Both get the same extras and request code.
        if (AppState.getAddresses() != null)
            intent = new Intent(this, AddressesListActivity.class);
        else
            intent = new Intent(this, AddressSearchActivity.class);

        // The "type" extra matches the request code. "code" passes the current id (0 when unset),
        // which onActivityResult reads back as a string.
        intent.putExtra("type", 100);
        intent.putExtra("title", "Pick up location");
        intent.putExtra("code", pickupAddressId);
        startActivityForResult(intent, 100);
    }

    private void pickPickupLocation2() {

        Intent intent;

        if (AppState.getAddresses() != null)
            intent = new Intent(this, AddressesListActivity.class);
        else
            intent = new Intent(this, AddressSearchActivity.class);

        intent.putExtra("type", 300);
        intent.putExtra("title", "Pick up location");
        intent.putExtra("code", pickupAddressId2);
        startActivityForResult(intent, 300);
    }

    private void pickDropoffLocation() {

        Intent intent;

        if (AppState.getAddresses() != null)
            intent = new Intent(this, AddressesListActivity.class);
        else
            intent = new Intent(this, AddressSearchActivity.class);

        intent.putExtra("type", 200);
        intent.putExtra("title", "Drop off location");
        intent.putExtra("code", dropoffAddressId);
        startActivityForResult(intent, 200);
    }

    private void pickDropoffLocation2() {

        Intent intent;

        if (AppState.getAddresses() != null)
            intent = new Intent(this, AddressesListActivity.class);
        else
            intent = new Intent(this, AddressSearchActivity.class);

        intent.putExtra("type", 400);
        intent.putExtra("title", "Drop off location");
        intent.putExtra("code", dropoffAddressId2);
        startActivityForResult(intent, 400);
    }

    private void setCalendarVisible(boolean show) {

        // Calls that would not change the state do nothing. The overlay is shown and hidden
        // together with the calendar.
        if (show && !calendarShown) {
            calendarView.setVisibility(View.VISIBLE);
            calendarOverlay.setVisibility(View.VISIBLE);
            calendarShown = true;
        } else if (!show && calendarShown) {
            calendarView.setVisibility(View.GONE);
            calendarOverlay.setVisibility(View.GONE);
            calendarShown = false;
        }
    }

    private void setStartTimeVisible(boolean show) {

        // Opening closes the calendar. The picker starts at startTime, or at the current time when
        // no start time is set.
        if (show && !startTimeShown) {
            setCalendarVisible(false);
            startTimePanel.setVisibility(View.VISIBLE);
            startTimeShown = true;
            Calendar cal;
            if (startTime == null)
                cal = KangoUtils.getCalendarHoursAhead(0);
            else
                cal = KangoUtils.parseTimeToCalendar(startTime);
            startTimePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
            startTimePicker.setMinute(cal.get(Calendar.MINUTE));
        } else if (!show && startTimeShown) {
            startTimePanel.setVisibility(View.GONE);
            startTimeShown = false;
        }
    }

    private void setNotesEditing(boolean editing) {

        // The editing parameter here refers to the notes state, not the field of the same name.
        // Opening closes the other panels and copies the shown text into the input, unless it is
        // the placeholder.
        if (editing && !notesEditing) {
            setCalendarVisible(false);
            setStartTimeVisible(false);
            setEndTimeVisible(false);
            String text = notesText.getText().toString();
            if (text.length() > 0 && text.compareTo("Notes (Optional)") != 0)
                notesInput.setText(text);
            notesLabel.setVisibility(View.VISIBLE);
            notesText.setVisibility(View.GONE);
            notesInput.setVisibility(View.VISIBLE);
            notesEditing = true;
        }
        else if (!editing && notesEditing) {
            // Empty input brings back the placeholder. saveRequest filters out that exact text so
            // it is never sent.
            if (notesInput.getText().length() > 0)
                notesText.setText(notesInput.getText());
            else
                notesText.setText("Notes (Optional)");
            notesLabel.setVisibility(View.GONE);
            notesText.setVisibility(View.VISIBLE);
            notesInput.setVisibility(View.GONE);
            notesEditing = false;
        }
    }

    /**
     * Always closes the notes editor first. For paid posts it greys the button and then checks
     * children, dates, times and ride addresses in that order; the first gap returns with the
     * button still grey and no estimate requested. When all checks pass it asks the server for an
     * estimate, whose reply handleResult applies.
     */
    private void updateSubmitButton() {

        setNotesEditing(false);
        // Free posts need no estimate, and their button is never greyed here.
        if (!paidPost)
            return;

        submitButton.setBackgroundResource(R.drawable.btn_dav_inactive);
        submitButton.setTextColor(KangoUtils.getColorForCode('G'));

        if (selectedChildCount <= 0)
            return;
        if (calendarView.getSelectedDates() != null && calendarView.getSelectedDates().size() <= 0)
            return;
        // A ride needs only a start time. Childcare also needs an end time.
        if (startTime == null || (requestType == 'C' && endTime == null))
            return;
        if (requestType != 'C' && pickupAddressId <= 0)
            return;
        if (requestType != 'C' && dropoffAddressId <= 0)
            return;

        // childcare without an address still gets an estimate, but the button stays inactive
        if (requestType != 'C' || pickupAddressId > 0) {
            submitButton.setBackgroundResource(R.drawable.btn_dav);
            submitButton.setTextColor(KangoUtils.getColorForCode('W'));
        }

        try {
            JSONObject data = new JSONObject();
            // The estimate uses 'C' for childcare and 'R' for a ride, not the server task codes
            // used when saving.
            data.put("param1", requestType == 'C' ? "C" : "R");
            StringBuilder childIdsBuilder = new StringBuilder();
            if (children != null && children.size() > 0) {
                int idsPlaced = 0;
                for (int n = 0; n < children.size(); ++n) {
                    ChildSlot child = (ChildSlot) children.get(n);
                    if (child.pickupOne == 1 || child.pickupTwo == 1 || child.selected) {
                        childIdsBuilder.append(child.childId);
                        ++idsPlaced;
                        // A comma follows each id until selectedChildCount ids have been written.
                        // Example: three selected children 11, 12 and 13 give "11,12,13".
                        if (idsPlaced < selectedChildCount)
                            childIdsBuilder.append(",");
                    }
                }
            }
            data.put("param2", childIdsBuilder.toString());
            // Only the first selected date is priced.
            Date date = (Date) calendarView.getSelectedDates().get(0);
            Calendar startCalendar = KangoUtils.parseTimeToCalendar(startTime);
            data.put("param3", KangoUtils.combineDateTime(date, startCalendar, true));
            if (requestType == 'C') {
                Calendar endCalendar = KangoUtils.parseTimeToCalendar(endTime);
                data.put("param4", KangoUtils.combineDateTime(date, endCalendar, true));
            }
            // All four address ids are sent, with 0 for any unset. Example: first pickup 5 and
            // first dropoff 8 give "5,0,8,0".
            data.put("param5", String.format("%d,%d,%d,%d", pickupAddressId, pickupAddressId2, dropoffAddressId, dropoffAddressId2));
            Object[] args = { "payment/get/estimate2/".concat(Long.toString(KangoUtils.getUserId())), data };

            // Each refresh starts a new estimate call. Its reply updates the label and the stored
            // estimate fields.
            activeTask = new ServerTask("estimating");
            activeTask.execute(args);
        }
        catch (Exception ex) {}
    }

    @Override
    public void onDateSelected(Date date) {

        // Keeps the repeat label in step with the calendar and refreshes the estimate for the new
        // dates.
        repeatLabel.setText(calendarView.getSelectDatesLabel());
        updateSubmitButton();
    }

    private void showErrorDialog(String text, boolean forward) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage(text);
        // The dialog cannot be cancelled, so the form only closes through Ok, which finishes and
        // then opens the next screen when forward is true.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                if (forward)
                    openNextScreen();
            }
        });

        builder.show();
    }

    private void showPhoneEntryDialog(String text) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        // This dialog appears after a create that returned code 1000. The request is already
        // saved, so both buttons end up leaving the form.
        alert.setMessage(text);
        alert.setCancelable(false);

        final EditText phoneInput = new EditText(this);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The padding is converted from dp by screen density. Example: 15 at density 2 gives 30px.
        int pad = (int) (15 * this.getResources().getDisplayMetrics().density);
        int topPad = (int) (5 * this.getResources().getDisplayMetrics().density);
        linearLayout.setPadding(pad, topPad, pad, topPad);

        linearLayout.addView(phoneInput);
        alert.setView(linearLayout);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String phone = phoneInput.getText().toString();
                // Numbers of five characters or fewer are ignored. The dialog still closes and the
                // activity stays open.
                if (phone.length() > 5) {
                    Object args[] = new Object[2];
                    args[0] = "UserProfileData/setAccount4/".concat(Long.toString(KangoUtils.getUserId()));
                    try {
                        JSONObject data = new JSONObject();
                        args[1] = data;
                        data.put("param1", phone);
                        activeTask = new ServerTask("Updating");
                        activeTask.execute(args);
                    }
                    catch (Exception ex) {}
                    // The number is saved locally whether or not the post started. The setAccount4
                    // response later finishes the form in handleResult.
                    KangoUtils.savePhoneNumber(RequestActivity.this, phone);
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Skipping the phone number still finishes and opens the next screen.
                finish();
                openNextScreen();
            }
        });

        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and results without data change nothing.
        if(resultCode == RESULT_OK && data != null) {
            String label = null;
            if (requestCode == 100) {
                // The id is reset first, so a result with no "code" clears the choice. The label
                // prefers "label" and falls back to "title".
                pickupAddressId = 0;
                if (data.getStringExtra("code") != null)
                    pickupAddressId = Long.parseLong(data.getStringExtra("code"));
                if (data.getStringExtra("label") != null)
                    label = data.getStringExtra("label");
                else if (data.getStringExtra("title") != null)
                    label = data.getStringExtra("title");
                pickupAddress = data.getStringExtra("address");
                setAddressLabel(100, label, pickupAddress);
                updateSubmitButton();
            }
            else if (requestCode == 300) {
                pickupAddressId2 = 0;
                if (data.getStringExtra("code") != null)
                    pickupAddressId2 = Long.parseLong(data.getStringExtra("code"));
                if (data.getStringExtra("label") != null)
                    label = data.getStringExtra("label");
                else if (data.getStringExtra("title") != null)
                    label = data.getStringExtra("title");
                pickupAddress2 = data.getStringExtra("address");
                setAddressLabel(300, label, pickupAddress2);
                updateSubmitButton();
            }
            else if (requestCode == 200) {
                dropoffAddressId = 0;
                if (data.getStringExtra("code") != null)
                    dropoffAddressId = Long.parseLong(data.getStringExtra("code"));
                if (data.getStringExtra("label") != null)
                    label = data.getStringExtra("label");
                else if (data.getStringExtra("title") != null)
                    label = data.getStringExtra("title");
                dropoffAddress = data.getStringExtra("address");
                setAddressLabel(200, label, dropoffAddress);
                updateSubmitButton();
            }
            else if (requestCode == 400) {
                dropoffAddressId2 = 0;
                if (data.getStringExtra("code") != null)
                    dropoffAddressId2 = Long.parseLong(data.getStringExtra("code"));
                if (data.getStringExtra("label") != null)
                    label = data.getStringExtra("label");
                else if (data.getStringExtra("title") != null)
                    label = data.getStringExtra("title");
                dropoffAddress2 = data.getStringExtra("address");
                setAddressLabel(400, label, dropoffAddress2);
                updateSubmitButton();
            }
            else if (requestCode == 900) {
                // The new child is stored in AppState with defaults of -1 for the id and 'N' for
                // the seat. loadChildren then rebuilds the list from scratch, which clears every
                // current selection, so the rows are rebuilt empty and the grid is redrawn.
                AppState.addChild(data.getLongExtra("childId", -1), data.getStringExtra("childName"),
                        data.getStringExtra("imageUrl"), data.getCharExtra("seatType", 'N'), true);
                loadChildren(null);
                if (requestType != 'C') {
                    populateSlotRow('P');
                    if (pickupSecondShown)
                        populateSlotRow('R');
                    populateSlotRow('D');
                    if (dropoffSecondShown)
                        populateSlotRow('E');
                }
                populateChildGrid();
                updateSubmitButton();
            }
        }
    }

    private void confirmSaveScope() {

        // The scope question is asked only when editing a task with a repeat key. In every other
        // case the save applies to this request only.
        if (editing && repeatKey > 0) {

            final Dialog dlg = new Dialog(this);
            dlg.setContentView(R.layout.dialog_dual_buttons);
            TextView messageLabel = dlg.findViewById(R.id.dialog_message);
            messageLabel.setText("Do you want these changes to apply to all dates of this request?");
            Button btn = dlg.findViewById(R.id.dialog_first_button);
            btn.setText("Yes, save changes to all dates");
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // true appends repeatKey to the update URL in saveRequest.
                    saveRequest(true);
                    dlg.dismiss();
                }
            });
            btn = dlg.findViewById(R.id.dialog_second_button);
            btn.setText("No, save changes for this date");
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveRequest(false);
                    dlg.dismiss();
                }
            });
            dlg.show();
        }
        else
            saveRequest(false);
    }

    /**
     * Validates in a fixed order and stops at the first gap. A missing time or address opens its
     * picker, and no dates opens the calendar. Only a complete form is posted, to createtask, or
     * to updatetask when editing. An error while building the body is shown in an alert and
     * nothing is sent.
     */
    private void saveRequest(boolean forAllDates) {

        try {
            StringBuilder childNamesBuilder = new StringBuilder();
            StringBuilder childIdsBuilder = new StringBuilder();
            StringBuilder childIds1Builder = new StringBuilder();
            StringBuilder childIds2Builder = new StringBuilder();
            StringBuilder childIds3Builder = new StringBuilder();
            StringBuilder childIds4Builder = new StringBuilder();
            // Joins the selected children's names, for example "A, B and C", for the title, and
            // returns how many were selected.
            int idCount = appendChildNames('A', childNamesBuilder);

            int pickupList1Count = 0;
            int pickupList2Count = 0;
            int dropoffList1Count = 0;
            int dropoffList2Count = 0;

            // With no child selected, the save stops before any other check.
            if (idCount <= 0) {
                Toast.makeText(this, "Please select one or more children before making your request.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Builds five lists of ids, each followed by a comma: first and second pickup, first
            // and second dropoff, and all selected. Example: children 11 and 12 both on the first
            // pickup give "11,12,".
            if (children != null && children.size() > 0) {
                for (int n = 0; n < children.size(); ++n) {
                    ChildSlot child = (ChildSlot) children.get(n);
                    if (child.pickupOne == 1) {
                        pickupList1Count++;
                        childIds1Builder.append(child.childId);
                        childIds1Builder.append(",");
                    }
                    if (child.pickupTwo == 1) {
                        pickupList2Count++;
                        childIds2Builder.append(child.childId);
                        childIds2Builder.append(",");
                    }
                    if (child.dropoffOne == 1) {
                        dropoffList1Count++;
                        childIds3Builder.append(child.childId);
                        childIds3Builder.append(",");
                    }
                    if (child.dropoffTwo == 1) {
                        dropoffList2Count++;
                        childIds4Builder.append(child.childId);
                        childIds4Builder.append(",");
                    }
                    if (child.selected) {
                        childIdsBuilder.append(child.childId);
                        childIdsBuilder.append(",");
                    }
                }
            }

            // With no dates selected, the calendar opens instead of saving, as handled by the
            // final else.
            List dates = calendarView.getSelectedDates();
            if (dates != null && dates.size() > 0) {
                if (startTime == null) {
                    setStartTimeVisible(true);
                    return;
                }
                if (requestType == 'C' && endTime == null) {
                    setEndTimeVisible(true);
                    return;
                }
                // A pickup address is required for childcare too, where it is the location.
                if (pickupAddressId == 0) {
                    pickPickupLocation();
                    return;
                }
                if (requestType != 'C') {
                    if (pickupList1Count == 0) {
                        Toast.makeText(this, "Please make sure you have at least one child selected for the first pickup location.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (dropoffAddressId == 0) {
                        pickDropoffLocation();
                        return;
                    }
                    if (dropoffList1Count == 0) {
                        Toast.makeText(this, "Please make sure you have at least one child selected for the first dropoff location.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Every selected child must be in one of the two pickup rows. The partner
                    // toggling keeps a child from counting in both. The names of the missing
                    // children come from appendChildNames with 'X'.
                    if (selectedChildCount != pickupList1Count + pickupList2Count) {
                        StringBuilder missingListBuilder = new StringBuilder();
                        appendChildNames('X', missingListBuilder);
                        Toast.makeText(this, "Please select a pick up location for ".concat(missingListBuilder.toString()).concat("."), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A second address is required only when some child is assigned to that second
                    // row.
                    if (pickupList2Count > 0 && pickupAddressId2 == 0) {
                        Toast.makeText(this, "Please make sure you have confirmed an address for all pickup locations in this ride.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (selectedChildCount != dropoffList1Count + dropoffList2Count) {
                        StringBuilder missingListBuilder = new StringBuilder();
                        appendChildNames('Y', missingListBuilder);
                        Toast.makeText(this, "Please select a drop off location for ".concat(missingListBuilder.toString()).concat("."), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (dropoffList2Count > 0 && dropoffAddressId2 == 0) {
                        Toast.makeText(this, "Please make sure you have confirmed an address for all drop off locations in this ride.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                JSONObject data = new JSONObject();
                data.put("ownerId", KangoUtils.getUserId());
                if (editing)
                    data.put("taskId", taskId);
                // The server codes are the reverse of the local ones: childcare is sent as 'B' and
                // a ride as 'C', matching the mapping used when a task is loaded.
                if (requestType == 'C')
                    data.put("taskType", "B");
                else
                    data.put("taskType", "C");
                if (paidPost) {
                    if (subtype != null)
                        data.put("taskSubtype", subtype);
                    else if (requestType == 'C')
                        data.put("taskSubtype", "Childcare");
                    else
                        data.put("taskSubtype", "Ride");
                }
                else if (requestType == 'C')
                    data.put("taskSubtype", "Playdate");
                else
                    data.put("taskSubtype", "Carpool");
                data.put("taskStatus", "O");
                StringBuilder builder = new StringBuilder();
                Calendar cal = KangoUtils.parseTimeToCalendar(startTime);
                // Sends one line per selected date, each combining that date with the start time
                // and ending with a newline. Example: two dates give two lines.
                for (int n = 0; n < dates.size(); ++n) {
                    Date selectedDate = (Date) dates.get(n);
                    builder.append(KangoUtils.combineDateTime(selectedDate, cal, true));
                    builder.append('\n');
                }
                data.put("startDateTime", builder.toString());

                // This is the value from the last estimate, so it is 0 for free posts or before
                // any estimate has arrived.
                data.put("dueDateTime", Long.toString(dueDateTime));
                if (paidPost) {
                    if (requestType == 'C')
                        data.put("title", "Childcare for ".concat(childNamesBuilder.toString()));
                    else
                        data.put("title", "Ride for ".concat(childNamesBuilder.toString()));
                } else if (requestType == 'C') {
                    data.put("title", "Playdate ".concat(childNamesBuilder.toString()));
                } else {
                    data.put("title", "Carpool for ".concat(childNamesBuilder.toString()));
                }
                // The live input text is preferred, then the shown notes text. The placeholder is
                // never sent as a description.
                String text = null;
                if (notesInput.getText() != null)
                    text = notesInput.getText().toString();
                if ((text == null || text.length() < 1) && notesText.getText() != null)
                    text = notesText.getText().toString();
                if (text != null && text.compareTo("Notes (Optional)") != 0)
                    data.put("description", text);
                // Paid posts go to the shared list of sitters and drivers. Free posts are kept to
                // the owner.
                if (paidPost) {
                    data.put("postList", "-999");
                    data.put("postData", "Sitters and Drivers");
                }
                else {
                    data.put("postList", "-2,");
                    data.put("postData", "Only me");
                }
                // repeatData is the calendar's date summary as shown on the repeat label.
                data.put("repeatType", "C");
                data.put("repeatData", repeatLabel.getText().toString());
                Date date = (Date) dates.get(0);
                // arg4 and arg5 give the first date's start and end times; only childcare has an
                // end time.
                data.put("arg4", KangoUtils.combineDateTime(date, cal, true));
                if (requestType == 'C') {
                    Calendar dueCal = KangoUtils.parseTimeToCalendar(endTime);
                    data.put("arg5", KangoUtils.combineDateTime(date, dueCal, true));
                }
                // arg6 is sent only when the form was opened for a free promotion.
                if (freePromotion)
                    data.put("arg6", "Free");

                // For rides, each row's ids go under its address key. Second address ids are
                // included only when that row has children.
                if (requestType != 'C') {
                    data.put("pickupAddressId", pickupAddressId);
                    if (pickupList2Count > 0)
                        data.put("pickupAddressId2", pickupAddressId2);
                    data.put("dropoffAddressId", dropoffAddressId);
                    if (dropoffList2Count > 0)
                        data.put("dropoffAddressId2", dropoffAddressId2);
                    data.put("pickupAddressName", pickupAddressName);
                    data.put("dropoffAddressName", dropoffAddressName);
                    if (pickupList1Count > 0)
                        data.put("pickupAddress", childIds1Builder.toString());
                    if (pickupList2Count > 0)
                        data.put("pickupAddress2", childIds2Builder.toString());
                    if (dropoffList1Count > 0)
                        data.put("dropoffAddress", childIds3Builder.toString());
                    if (dropoffList2Count > 0)
                        data.put("dropoffAddress2", childIds4Builder.toString());
                }
                else {
                    // For childcare, all selected ids go under pickupAddress together with the
                    // single location id.
                    if (selectedChildCount > 0)
                        data.put("pickupAddress", childIdsBuilder.toString());
                    data.put("pickupAddressId", String.valueOf(pickupAddressId));
                }
                // These are the estimate values from the last get/estimate2 reply, sent back
                // unchanged.
                data.put("estimatedCostLabel", String.valueOf(estimatedCostLabel));
                data.put("estimatedCostLabel2", String.valueOf(estimatedCostLabel2));
                data.put("groupId", groupId);
                data.put("estimatedCostExtra", String.valueOf(estimatedCostExtra));
                data.put("estimatedCostInfo", estimateInfo);
                data.put("timeZone", TimeZone.getDefault().getID());
                // New and copied tasks are created. Only editing updates the task, using the
                // taskId placed in the body above.
                String submitUrl = "createtask/".concat(Long.toString(KangoUtils.getUserId())).concat("/v5");
                if (editing) {
                    submitUrl = "updatetask/".concat(Long.toString(KangoUtils.getUserId())).concat("/v5");
                    if (forAllDates)
                        submitUrl = submitUrl.concat("/").concat(Long.toString(repeatKey));
                }
                activeTask = new ServerTask("posting");
                // The URL and body are passed straight as the two arguments. handleResult then
                // reacts to createTaskV5 or updateTaskV5.
                activeTask.execute(submitUrl, data);
            }
            else
                setCalendarVisible(true);
        }
        catch (Exception ex) {
            KangoUtils.showAlertDialog(this, 0, "Kango", ex.getLocalizedMessage());
        }
    }

    private void openNextScreen() {

        // Paid posts go to the confirmation screen with the created task list. Free posts go to
        // the share picker, in create mode for a new or copied task and in update mode with the
        // task id when editing.
        if (paidPost) {
            Intent intent = new Intent(this, RequestConfirmationActivity.class);
            if (requestType == 'C')
                intent.putExtra("childcare_or_ride", true);
            else
                intent.putExtra("childcare_or_ride", false);
            if (taskList != null)
                intent.putExtra("task_list", taskList);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(this, SharePickerActivity.class);
            if (!editing) {
                SharePickerActivity.putShareExtras(intent, false, false, true, 'C', taskList);
            }
            else {
                SharePickerActivity.putShareExtras(intent, false, false, false, 'U', taskList);
                SharePickerActivity.putTaskIdExtra(intent, taskId);
            }
            startActivity(intent);
        }
    }

    private void setAddressLabel(int type, String label, String address) {

        // A non-null label becomes a first line followed by a break. Example: "Home" gives
        // "Home<br>" ahead of the address.
        if (label != null)
            label += "<br>";
        else
            label = "";
        // A null address shows the placeholder text for that slot and ignores any label.
        if (type == 100) {
            if (address == null)
                pickupAddressLabel.setText("Pick up address");
            else
                pickupAddressLabel.setText(KangoUtils.buildBoldHtml("", label, address));
        }
        else if (type == 300) {
            if (address == null)
                pickupAddress2Label.setText("Pick up address 2");
            else
                pickupAddress2Label.setText(KangoUtils.buildBoldHtml("", label, address));
        }
        else if (type == 200) {
            if (address == null)
                dropoffAddressLabel.setText("Drop off address");
            else
                dropoffAddressLabel.setText(KangoUtils.buildBoldHtml("", label, address));
        }
        else if (type == 400) {
            if (address == null)
                dropoffAddress2Label.setText("Drop off address 2");
            else
                dropoffAddress2Label.setText(KangoUtils.buildBoldHtml("", label, address));
        }
    }

    private int appendChildNames(char index, StringBuilder nameBuilder) {

        // Filters by index: 'A' keeps selected children, 'X' keeps selected children with no
        // pickup row, 'Y' keeps selected children with no dropoff row, and any other index keeps
        // none. Each name is held back one step, so commas go between names and " and " goes
        // before the last.
        int usedCount = 0;

        if (children != null && children.size() > 0) {

            int lastCount = 0;
            String lastName = null;
            for (int n = 0; n < children.size(); ++n) {
                ChildSlot child = (ChildSlot) children.get(n);
                if (index == 'A') {
                    if (!child.selected)
                        continue;
                }
                else if (index == 'X') {
                    if (!child.selected || child.pickupOne == 1 || child.pickupTwo == 1)
                        continue;
                }
                else if (index == 'Y') {
                    if (!child.selected || child.dropoffOne == 1 || child.dropoffTwo == 1)
                        continue;
                }
                else
                    continue;
                // Trace for A, B, C: at B, "A" is written; at C, ", B" is written; after the loop,
                // " and C" is added, giving "A, B and C". A single name is written only after the
                // loop.
                if (lastName != null) {
                    if (lastCount == 0)
                        lastCount = 1;
                    else
                        nameBuilder.append(", ");
                    nameBuilder.append(lastName);
                }
                lastName = child.childName;
                usedCount++;
            }

            // lastCount is still 0 when exactly one name matched, so no " and " is added. Two
            // names give "A and B".
            if (lastName != null) {
                if (lastCount > 0)
                    nameBuilder.append(" and ");
                nameBuilder.append(lastName);
            }
        }

        return usedCount;
    }
}
