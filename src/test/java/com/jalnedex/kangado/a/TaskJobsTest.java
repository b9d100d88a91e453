/*
 * Drives request screens under Robolectric against the in-process stub server, then checks both
 * the screen texts and the server's own task, fare, share and notification records. setUp gives
 * each test a fresh driver and server holding Ann, her child Mia and two saved addresses. Fixture
 * helpers such as ride, friendWithShare and accepted build requests by writing to server objects
 * directly. Form helpers tap the request form's views by child position. A user must be signed in,
 * or the home screen opened, before a request screen is started, and the driver is stopped after
 * every test.
 */
package com.jalnedex.kangado.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.home.ScheduleFragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.InProcessGoogleMap;
import com.google.android.material.tabs.TabLayout;
import com.jalnedex.kangado.a.util.KangoCalendarView;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Family;
import stubserver.Notices;
import stubserver.Payments;
import stubserver.Social;
import stubserver.Store;
import stubserver.Tasks;

/** Ride and care requests: asking, the schedule and home, accepting, cancelling, comments, editing, the track. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

    /**
     * Built fresh in setUp and stopped in stopServer, so no server state carries from one test to
     * the next.
     */
    private AppDriver driver;
    /**
     * The server's live task table: tests read the records the app wrote and also change them to
     * stage states such as accepted, done or cancelled.
     */
    private Tasks tasks;
    private Store.User ann;
    private Family.Child mia;
    private Family.Address home;
    private Family.Address school;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        tasks = driver.server.tasks;
        // Ann starts with a phone number, so paid requests go straight through;
        // paidCareAsksForThePhoneNumberFirst clears it to get the prompt.
        ann = driver.server.store.addUser("Ann Smith", "ann@example.com", "secret1");
        ann.phone = "(217) 555-0100";
        mia = driver.server.family.addChild(ann.id, "Mia", "Smith", 'C');
        // Home is added before School, and the address-list picks rely on that order: position 0
        // yields home.id and position 1 yields school.id, as paidRideIsEstimatedPostedAndConfirmed
        // asserts.
        home = driver.server.family.addAddress(ann.id, "Home", "12 Oak St, Springfield", null, null);
        school = driver.server.family.addAddress(ann.id, "School", "1200 Maple Ave, Springfield", null, null);
    }

    @After
    public void stopServer() {
        driver.stop();
    }

    /** Signs in through the login screen as a user the server holds. */
    /** Signs in and opens the home screen, which loads the user's children, addresses and home summary. */
    private Activity openHome(Store.User user) throws Exception {
        // Signing in first makes the home screen load as this user rather than landing on the
        // login flow.
        driver.signIn(user);
        Activity main = driver.start(new Intent(RuntimeEnvironment.getApplication(), KangaDoActivity.class));
        // Robolectric only records startService calls, so the services the home screen started
        // must be run here before its data appears.
        driver.runStartedServices();
        return main;
    }

    /** Picks the address at position in the saved-address list that the label opens. */
    private void pickAddress(Activity form, int label, int position) throws Exception {
        form.findViewById(label).performClick();
        // The label opens the saved-address list as a new screen, which driver.next returns.
        Activity list = driver.next(form);
        ListView addresses = list.findViewById(R.id.addresses_list);
        addresses.performItemClick(null, position, 0);
        // Robolectric does not hand a finished screen's result back by itself, so the list's
        // result code and intent are delivered to the form explicitly.
        shadowOf(form).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** Taps the 15th of next month on the form's calendar. */
    private static void pickDay(Activity form) {
        // The repeat label shows the calendar; tapping the header's third child moves it to next
        // month before the day is searched.
        form.findViewById(R.id.repeat_label).performClick();
        KangoCalendarView calendar = form.findViewById(R.id.calendar_view);
        ((ViewGroup) calendar.getChildAt(0)).getChildAt(2).performClick();
        // Rows from index 2 hold the weeks. Each cell is matched on its text, and every cell
        // reading "15" is clicked.
        for (int row = 2; row < calendar.getChildCount(); row++) {
            ViewGroup week = (ViewGroup) calendar.getChildAt(row);
            for (int n = 0; n < week.getChildCount(); n++) {
                if ("15".contentEquals(((TextView) week.getChildAt(n)).getText())) {
                    week.getChildAt(n).performClick();
                }
            }
        }
    }

    /**
     * The hour is on the 24-hour clock and minutes are zeroed. For example, 9 and 12 give the
     * 180-minute span that paidCareAsksForThePhoneNumberFirst asserts.
     */
    private static void pickTime(Activity form, int label, int picker, int done, int hour) {
        form.findViewById(label).performClick();
        ((TimePicker) form.findViewById(picker)).setHour(hour);
        ((TimePicker) form.findViewById(picker)).setMinute(0);
        form.findViewById(done).performClick();
    }

    @Test
    public void paidRideIsEstimatedPostedAndConfirmed() throws Exception {
        // With the signed-up role, the ride posted from home is stored as paid even though no
        // post_to_paid extra is passed.
        ann.role = Payments.SIGNED_UP_ROLE;
        Activity main = openHome(ann);
        main.findViewById(R.id.ride_icon).performClick();
        Activity form = driver.next(main);
        tapChild(form);
        pickDay(form);
        pickTime(form, R.id.start_time_label, R.id.request_start_time_picker, R.id.start_time_done_button, 9);
        pickAddress(form, R.id.primary_pickup_label, 0);
        pickAddress(form, R.id.primary_dropoff_label, 1);
        TextView estimate = form.findViewById(R.id.request_estimate_text);
        // The estimate arrives asynchronously, so the test waits for the text instead of reading
        // it at once.
        AppDriver.waitFor(() -> estimate.getText().toString().equals("Estimated cost: $11.00"));

        form.findViewById(R.id.request_confirm_button).performClick();
        AppDriver.waitFor(form::isFinishing);
        // setUp creates no tasks, so the only record in the table is the one the form just posted.
        Tasks.Task task = tasks.tasks.values().iterator().next();
        assertEquals(ann.id, task.ownerId);
        assertEquals('C', task.type);
        assertTrue(task.paid);
        assertEquals("PD", task.children.get(mia.id));
        assertEquals(home.id, task.pickupId);
        assertEquals(school.id, task.dropoffId);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(task.start);
        assertEquals(15, start.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, start.get(Calendar.HOUR_OF_DAY));
        // The payments stub keys fares by task id, and 900 cents is pinned separately from the
        // $11.00 estimate shown on the form.
        assertEquals(900, driver.server.payments.fares.get(task.id).fareCents);

        Activity confirmation = driver.next(form);
        assertEquals(RequestConfirmationActivity.class, confirmation.getClass());
        AppDriver.waitFor(() -> AppDriver.texts(confirmation).contains("We are finding you a driver"));
        confirmation.findViewById(R.id.btnGo).performClick();
        assertTrue(confirmation.isFinishing());
        driver.returnTo(main);
        // Page 3 is the same tab the schedule tests select with getTabAt(3), so finishing the
        // confirmation leaves the user on that tab.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void paidCareAsksForThePhoneNumberFirst() throws Exception {
        // With no phone on file, confirming a paid request raises the phone prompt.
        ann.phone = null;
        openHome(ann);
        // Started directly with type "C"; the stored task's type comes back as 'B', as asserted
        // below.
        Activity form = driver.start(new Intent(RuntimeEnvironment.getApplication(), RequestActivity.class)
                .putExtra("type", "C").putExtra("post_to_paid", true));
        tapChild(form);
        pickDay(form);
        pickTime(form, R.id.start_time_label, R.id.request_start_time_picker, R.id.start_time_done_button, 9);
        pickTime(form, R.id.end_time_label, R.id.request_end_time_picker, R.id.end_time_done_button, 12);
        pickAddress(form, R.id.primary_pickup_label, 0);
        TextView estimate = form.findViewById(R.id.request_estimate_text);
        AppDriver.waitFor(() -> estimate.getText().toString().equals("Estimated cost: $56.00"));

        form.findViewById(R.id.request_confirm_button).performClick();
        // The prompt follows posting, so the task and its fare already exist before the phone
        // number is given.
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please add a phone number, so that your driver or sitter can reach you.", shadowOf(ask).getMessage().toString());
        Tasks.Task task = tasks.tasks.values().iterator().next();
        assertEquals('B', task.type);
        // Start 9:00 and end 12:00 give 3 × 60 = 180 minutes, times 60000 ms per minute.
        assertEquals(180 * 60000L, task.due - task.start);
        assertEquals(5400, driver.server.payments.fares.get(task.id).fareCents);
        // The prompt's input is reached by walking the dialog's view tree, since the test looks it
        // up by type rather than by id.
        EditText phone = findEditText(ask.getWindow().getDecorView());
        phone.setText("217 555 0199");
        // The positive button saves the number on the user record and only then lets the form
        // finish.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(form::isFinishing);
        assertEquals("217 555 0199", ann.phone);
        Activity confirmation = driver.next(form);
        AppDriver.waitFor(() -> AppDriver.texts(confirmation).contains("We are finding you a sitter"));
    }

    @Test
    public void careEndingBeforeItStartsIsRefusedWithTheServersMessage() throws Exception {
        openHome(ann);
        Activity form = driver.start(new Intent(RuntimeEnvironment.getApplication(), RequestActivity.class)
                .putExtra("type", "C").putExtra("post_to_paid", true));
        tapChild(form);
        pickDay(form);
        pickTime(form, R.id.start_time_label, R.id.request_start_time_picker, R.id.start_time_done_button, 10);
        // An end hour of 9 before a start hour of 10 raises the dialog right after the time is
        // set, without a confirm tap.
        pickTime(form, R.id.end_time_label, R.id.request_end_time_picker, R.id.end_time_done_button, 9);
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The end time must be after the start time.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused times leave no task on the server.
        assertTrue(tasks.tasks.isEmpty());
    }

    @Test
    public void requestShowsOnHomeAndScheduleAndOpensItsDetail() throws Exception {
        // The ride is stored before the home screen opens, so the first load already includes it.
        Tasks.Task ride = ride();
        Activity main = openHome(ann);
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Ride for Mia"));
        assertTrue(AppDriver.texts(main).contains("Pick up at 12 Oak St, Springfield"));
        assertTrue(AppDriver.texts(main).contains("Mia"));

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        // Selecting the tab starts the schedule's service, which also has to be run by hand.
        driver.runStartedServices();
        ListView schedule = findSchedule(main);
        // The schedule adapter holds two rows, and the ride is opened from position 1.
        AppDriver.waitFor(() -> schedule.getAdapter() != null && schedule.getAdapter().getCount() == 2);
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("OPEN"));
        schedule.performItemClick(null, 1, 0);
        Activity detail = driver.next(main);
        assertEquals(ride.id, detail.getIntent().getLongExtra("task_id", 0));
        AppDriver.waitFor(() -> AppDriver.texts(detail).contains("OPEN"));
        assertEquals("Carpool Details", detail.getTitle().toString());
        // The pickup field shows the address label and the full address on two lines.
        assertEquals("Home\n12 Oak St, Springfield", ((TextView) detail.findViewById(R.id.rv_pickup_address)).getText().toString());
    }

    @Test
    public void friendAcceptsASharedRequest() throws Exception {
        Tasks.Task ride = ride();
        // Only a friend the request is shared with sees it in the schedule.
        Store.User bea = friendWithShare(ride);
        Activity main = openHome(bea);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        driver.runStartedServices();
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Requested by"));
        findSchedule(main).performItemClick(null, 1, 0);
        Activity detail = driver.next(main);
        AppDriver.waitFor(() -> AppDriver.texts(detail).contains("Ann Smith"));
        detail.findViewById(R.id.rv_accept_button).performClick();
        AppDriver.waitFor(detail::isFinishing);
        // Accepting returns RESULT_OK, sets the status to 'A' with Bea as acceptor and leaves an
        // "A" notice for the owner.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals('A', ride.status);
        assertEquals(bea.id, ride.acceptorId);
        assertTrue(notified(ann, "A", ride));
    }

    @Test
    public void acceptingARequestSomeoneTookMeanwhileShowsTheServersMessage() throws Exception {
        Tasks.Task ride = ride();
        Store.User bea = friendWithShare(ride);
        driver.signIn(bea);
        Activity detail = openDetail(ride);
        AppDriver.waitFor(() -> AppDriver.texts(detail).contains("Ann Smith"));
        // The task is changed on the server only after the detail has loaded, so the screen still
        // offers Accept when it is tapped.
        ride.status = 'A';
        ride.acceptorId = driver.server.store.addUser("Cal Jones", "cal@example.com", "secret1").id;
        detail.findViewById(R.id.rv_accept_button).performClick();
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("This request has already been accepted.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refusal keeps the detail open rather than finishing it.
        assertTrue(!detail.isFinishing());
    }

    @Test
    public void openingACancelledRequestShowsWhyAndCloses() throws Exception {
        Tasks.Task ride = ride();
        // Marked cancelled before opening: the detail shows the server's message and closes by
        // itself.
        ride.status = 'X';
        driver.signIn(ann);
        Activity detail = openDetail(ride);
        AppDriver.waitFor(detail::isFinishing);
        assertEquals("This request has been cancelled.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void ownerCancelsAnAcceptedRequest() throws Exception {
        Tasks.Task ride = ride();
        Store.User bea = accepted(ride);
        driver.signIn(ann);
        Activity detail = openDetail(ride);
        AppDriver.waitFor(() -> AppDriver.texts(detail).contains("Bea Miller"));
        // Cancelling asks through a yes/no dialog. Yes sets status 'X' and sends the acceptor a
        // "U" notice.
        detail.findViewById(R.id.rv_menu_cancel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to cancel this request?", ((TextView) dialog.findViewById(R.id.yn_question)).getText().toString());
        dialog.findViewById(R.id.yn_yes).performClick();
        AppDriver.waitFor(detail::isFinishing);
        assertEquals('X', ride.status);
        assertTrue(notified(bea, "U", ride));
    }

    @Test
    public void commentIsPostedAndShownOnTheRequest() throws Exception {
        Tasks.Task ride = ride();
        Store.User bea = accepted(ride);
        driver.signIn(bea);
        Activity detail = openDetail(ride);
        AppDriver.waitFor(() -> AppDriver.texts(detail).contains("Ann Smith"));
        EditText input = detail.findViewById(R.id.rv_comment_input);
        input.setText("Running five minutes late");
        // Sending goes through the keyboard's send action, not a button.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        AppDriver.waitFor(() -> AppDriver.texts(detail).contains("Running five minutes late"));
        // The posted comment is shown with its author's name and stored first in the task's
        // comments; the owner gets a "C" notice.
        assertTrue(AppDriver.texts(detail).contains("Bea Miller"));
        assertEquals("Running five minutes late", ride.comments.get(0).text);
        assertTrue(notified(ann, "C", ride));
    }

    @Test
    public void ownerEditsTheRequest() throws Exception {
        Tasks.Task ride = ride();
        long start = ride.start;
        // Leo is added before the home screen loads, so the edit form lists him as a second child.
        driver.server.family.addChild(ann.id, "Leo", "Smith", 'C');
        openHome(ann);
        Activity detail = openDetail(ride);
        AppDriver.waitFor(() -> AppDriver.texts(detail).contains("Booster is in the trunk"));
        detail.findViewById(R.id.rv_menu_edit).performClick();
        Activity form = driver.next(detail);
        TextView notes = form.findViewById(R.id.request_notes_text);
        AppDriver.waitFor(() -> notes.getText().toString().equals("Booster is in the trunk"));
        // The notes text is tapped to reveal the editable input before the text is replaced.
        notes.performClick();
        ((EditText) form.findViewById(R.id.request_notes_input)).setText("Bring the booster");
        // In each of the kids, pickup and drop-off rows, the second entry of the first line is
        // tapped.
        for (int row : new int[] {R.id.kids_slots_layout, R.id.pickup_slots_layout, R.id.dropoff_slots_layout}) {
            ViewGroup kids = form.findViewById(row);
            ((ViewGroup) ((ViewGroup) kids.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        }
        form.findViewById(R.id.request_update_button).performClick();
        AppDriver.waitFor(form::isFinishing);
        assertEquals("Bring the booster", ride.description);
        // Updating leaves the start time, the drop-off and Mia's "PD" entry unchanged, while the
        // notes are replaced.
        assertEquals(start, ride.start);
        assertEquals(school.id, ride.dropoffId);
        assertEquals("PD", ride.children.get(mia.id));

        // The form's result is handed back so the detail reloads and shows the new notes.
        shadowOf(detail).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        AppDriver.waitFor(() -> AppDriver.texts(detail).contains("Bring the booster"));
        List<String> shown = AppDriver.texts(detail);
        assertTrue(shown.contains("Leo Smith"));
        // After the edit, Mia appears exactly once and Leo is listed as well.
        assertEquals(1, Collections.frequency(shown, "Mia Smith"));
    }

    @Test
    public void acceptorMarksItDoneAndTheOwnerSaysThanksFromHome() throws Exception {
        Tasks.Task ride = ride();
        Store.User bea = accepted(ride);
        driver.signIn(bea);
        Activity detail = openDetail(ride);
        Button done = detail.findViewById(R.id.rv_bottom_action_button);
        // For the acceptor of an accepted task, the bottom button reads "Done".
        AppDriver.waitFor(() -> done.getText().toString().equals("Done"));
        done.performClick();
        AppDriver.waitFor(detail::isFinishing);
        assertEquals('D', ride.status);

        Activity main = openHome(ann);
        Button thanks = main.findViewById(R.id.action_button);
        // Home shows the completion message and a "Say Thanks" button for the owner's done
        // request.
        AppDriver.waitFor(() -> thanks.getText().toString().equals("Say Thanks"));
        assertTrue(AppDriver.texts(main).contains("Bea Miller has completed Ride for Mia."));
        thanks.performClick();
        // The tap starts a service; by then the task is marked thanked and the acceptor has a "T"
        // notice.
        AppDriver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertTrue(ride.thanked);
        assertTrue(notified(bea, "T", ride));
        driver.runStartedServices();
        // Running that service refreshes home, and the status panel then leaves view.
        AppDriver.waitFor(() -> main.findViewById(R.id.status_panel).getVisibility() != View.VISIBLE);
    }

    @Test
    public void ownerSaysThanksOnTheDetailOfAnUnpaidDoneRequest() throws Exception {
        Tasks.Task ride = ride();
        accepted(ride);
        ride.status = 'D';
        driver.signIn(ann);
        Activity detail = openDetail(ride);
        Button thanks = detail.findViewById(R.id.rv_bottom_action_button);
        // ride() leaves the task unpaid, and the owner's done, unpaid request offers "Thanks" on
        // its detail instead.
        AppDriver.waitFor(() -> thanks.getText().toString().equals("Thanks"));
        thanks.performClick();
        AppDriver.waitFor(detail::isFinishing);
        assertTrue(ride.thanked);
    }

    @Test
    public void homeOpensTheTrackOfAnAcceptedRide() throws Exception {
        Tasks.Task ride = ride();
        ride.paid = true;
        // Home is first loaded while the paid ride is still open, showing Mia.
        Activity main = openHome(ann);
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Mia"));
        accepted(ride);
        // The last argument sets how many minutes ago each point was taken, so the first marker is
        // titled "20 minutes ago".
        tasks.addTrackPoint(ride.id, 39.80, -89.65, 20);
        tasks.addTrackPoint(ride.id, 39.79, -89.66, 10);
        tasks.addTrackPoint(ride.id, 39.785, -89.67, 1);
        // Returning to home and running its services reloads it with the accepted ride, whose
        // panel shows "Location" instead of Mia.
        driver.returnTo(main);
        driver.runStartedServices();
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Location"));
        assertFalse(AppDriver.texts(main).contains("Mia"));
        main.findViewById(R.id.status_panel_parent).performClick();
        Activity map = driver.next(main);
        AppDriver.waitFor(() -> "Bea on Ride for Mia".equals(map.getTitle().toString()));
        InProcessGoogleMap shown = ((SupportMapFragment) ((FragmentActivity) map).getSupportFragmentManager()
                .findFragmentById(R.id.tasks_map)).getInProcessMap();
        assertEquals(3, shown.getMarkers().size());
        assertEquals("20 minutes ago", shown.getMarkers().get(0).getTitle());
        assertEquals(R.drawable.ic_position_finish, shown.getMarkers().get(2).getIcon().getResourceId());
        // The camera centres on the newest point (39.785) at zoom 18, and the third marker carries
        // the finish icon.
        assertEquals(39.785, shown.getCameraPosition().target.latitude, 1e-9);
        assertEquals(18f, shown.getCameraPosition().zoom, 0f);

        // Done and waiting for payment: a tap on the panel opens the request, no longer the map.
        ride.status = 'D';
        driver.returnTo(main);
        driver.runStartedServices();
        // A done paid ride shows the action button on the panel before it is tapped.
        AppDriver.waitFor(() -> main.findViewById(R.id.action_button).isShown());
        main.findViewById(R.id.status_panel_parent).performClick();
        assertEquals(RequestViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aChildAddedOnTheFormIsCountedAloneWhenPicked() throws Exception {
        openHome(ann);
        // Leo is added after home has loaded, so the form is expected to learn of him only through
        // the result delivered below.
        Family.Child leo = driver.server.family.addChild(ann.id, "Leo", "Smith", 'C');
        Activity form = driver.start(new Intent(RuntimeEnvironment.getApplication(), RequestActivity.class).putExtra("type", "R"));
        tapChild(form);
        ViewGroup kids = form.findViewById(R.id.kids_slots_layout);
        ((ViewGroup) ((ViewGroup) kids.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        // Tapping the slot starts a screen, and its result carries Leo's id and name back to the
        // form.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("childId", leo.id).putExtra("childName", "Leo"));
        ((ViewGroup) ((ViewGroup) kids.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        // Picking Leo in that same slot is expected to hide the pickup icon.
        assertEquals(View.GONE, form.findViewById(R.id.pickup_icon).getVisibility());
    }

    @Test
    public void tappingAnAddressWithANumberSignOpensAllOfIt() throws Exception {
        // '#' would begin a URI fragment, so the whole address must stay in the query to reach the
        // maps screen.
        home.address = "12 Oak St #4, Springfield";
        Tasks.Task ride = ride();
        driver.signIn(ann);
        Activity detail = openDetail(ride);
        AppDriver.waitFor(() -> AppDriver.texts(detail).contains("OPEN"));
        detail.findViewById(R.id.rv_pickup_address).performClick();
        assertEquals("0,0?q=12 Oak St #4, Springfield", shadowOf(detail).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void theTrackPollsOnceAfterAPauseAndAPauseMidLoadClosesThePopup() throws Exception {
        Tasks.Task ride = ride();
        accepted(ride);
        tasks.addTrackPoint(ride.id, 39.80, -89.65, 20);
        driver.signIn(ann);
        ActivityController<TaskMapActivity> screen;
        // The screen is built while the test holds the store's monitor, the same lock it takes
        // again before the final pause.
        synchronized (driver.server.store) {
            screen = Robolectric.buildActivity(TaskMapActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), TaskMapActivity.class).putExtra("task_id", ride.id)).setup();
        }
        InProcessGoogleMap shown = ((SupportMapFragment) screen.get().getSupportFragmentManager()
                .findFragmentById(R.id.tasks_map)).getInProcessMap();
        AppDriver.settle();
        // The 20-second idle happens before the second point exists, so the two markers seen after
        // resume come from the single poll the resume makes.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        tasks.addTrackPoint(ride.id, 39.79, -89.66, 10);
        screen.pause().resume();
        AppDriver.settle();
        assertEquals(2, shown.getMarkers().size());
        tasks.addTrackPoint(ride.id, 39.785, -89.67, 1);
        // Within 15 seconds of resume no further poll runs, so the third point is not shown yet.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        AppDriver.settle();
        assertEquals(2, shown.getMarkers().size());
        // Another 16 seconds, 31 in all since resume, is run under the lock, and the pause follows
        // at once, so it falls within the load the test name calls mid-load.
        synchronized (driver.server.store) {
            ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
            screen.pause();
        }
        AppDriver.settle();
        // After that pause, the latest popup window is expected to be closed.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    /** Ann's open carpool for Mia tomorrow at 9, from home to school, with a note. */
    private Tasks.Task ride() {
        // Tomorrow at exactly 9:00:00.000, so tests can compare the start time exactly.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        Tasks.Task ride = tasks.addTask(ann.id, 'C', "Ride for Mia", tomorrow.getTimeInMillis(), 30, mia.id);
        ride.pickupId = home.id;
        ride.dropoffId = school.id;
        ride.description = "Booster is in the trunk";
        return ride;
    }

    /** Bea, Ann's friend, with whom Ann shared the request. */
    private Store.User friendWithShare(Tasks.Task task) {
        // Befriending alone is not enough: the share keyed by task id lists Bea as a user the
        // owner shared with.
        Store.User bea = driver.server.store.addUser("Bea Miller", "bea@example.com", "secret1");
        driver.server.social.befriend(ann.id, bea.id);
        Social.Share share = new Social.Share();
        share.ownerId = ann.id;
        share.users.add(bea.id);
        driver.server.social.shares.put(task.id, share);
        return bea;
    }

    /** Bea accepted the request. */
    private Store.User accepted(Tasks.Task task) {
        Store.User bea = friendWithShare(task);
        // Accepting is staged directly on the record: status 'A', Bea as acceptor and the accept
        // date set to now.
        task.status = 'A';
        task.acceptorId = bea.id;
        task.acceptDate = System.currentTimeMillis();
        return bea;
    }

    private Activity openDetail(Tasks.Task task) throws Exception {
        return driver.start(new Intent(RuntimeEnvironment.getApplication(), RequestViewActivity.class)
                .putExtra("task_id", task.id));
    }

    private boolean notified(Store.User user, String type, Tasks.Task task) {
        // Scans every stored notification for one matching the user, the type code and the task
        // id; a match anywhere is enough.
        for (Notices.Notification notification : driver.server.notices.notifications.values()) {
            if (notification.userId == user.id && notification.type.equals(type) && notification.targetId == task.id) {
                return true;
            }
        }
        return false;
    }

    private static void tapChild(Activity form) {
        ViewGroup kids = form.findViewById(R.id.kids_slots_layout);
        ((ViewGroup) ((ViewGroup) kids.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
    }

    private static ListView findSchedule(Activity main) {
        // The schedule list lives in the ScheduleFragment's view; without that fragment the test
        // fails with an AssertionError.
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScheduleFragment) {
                return fragment.getView().findViewById(R.id.list_content);
            }
        }
        throw new AssertionError("no schedule tab");
    }

    /**
     * Depth-first in child order: the first EditText found is returned, or null if the tree has
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void acceptorBacksOutAndTheRequestOpensAgain() throws Exception {
        Tasks.Task ride = ride();
        Store.User bea = accepted(ride);
        driver.signIn(bea);
        Activity detail = openDetail(ride);
        TextView backOut = detail.findViewById(R.id.rv_top_action_label);
        AppDriver.waitFor(() -> backOut.getText().toString().equals("Oops, I need to cancel"));
        // Backing out asks through a yes/no dialog. Yes reopens the task with status 'O', clears
        // the acceptor to 0 and sends the owner an "L" notice.
        backOut.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yn_yes).performClick();
        AppDriver.waitFor(detail::isFinishing);
        assertEquals('O', ride.status);
        assertEquals(0, ride.acceptorId);
        assertTrue(notified(ann, "L", ride));
    }

    @Test
    public void ownerCancelsEveryDateOfARepeatedRequest() throws Exception {
        Tasks.Task first = ride();
        Tasks.Task second = ride();
        // The second date falls one week later: 7 × 86,400,000 ms = 604,800,000 ms.
        second.start += 7 * 86400000L;
        // Sharing the first task's id as repeatKey links both dates, so the dialog offers to
        // cancel every date.
        first.repeatKey = second.repeatKey = first.id;
        driver.signIn(ann);
        Activity detail = openDetail(second);
        AppDriver.waitFor(() -> AppDriver.texts(detail).contains("OPEN"));
        detail.findViewById(R.id.rv_menu_cancel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Do you want cancel all dates of this request?", ((TextView) dialog.findViewById(R.id.yn_question)).getText().toString());
        dialog.findViewById(R.id.yn_yes).performClick();
        AppDriver.waitFor(detail::isFinishing);
        assertEquals('X', first.status);
        // Cancelling from the later date also cancels the earlier one.
        assertEquals('X', second.status);
    }
}
