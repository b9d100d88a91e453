/*
 * Robolectric tests that start app screens against the stub server held by an AppDriver, then
 * check both the views and the server's records. Each test seeds server state (users, friendships,
 * invites, notifications, compliance forms), acts on views or menus, and then asserts on visible
 * texts, started intents, alerts or server fields. A fresh driver is built before every test and
 * stopped after it, and the notices field is a shortcut into that driver's server. Helpers build
 * explicit intents, read the showing alert, find or tap rows of preference lists, and run deep
 * links through KangaDoUriActivity. Results that arrive later are awaited with AppDriver.waitFor.
 */
package com.jalnedex.kangado.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.Preference;
import android.provider.MediaStore;
import android.preference.SwitchPreference;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.jalnedex.kangado.a.util.GenericFragmentActivity;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.SettingSubViewActivity;
import com.jalnedex.kangado.a.util.SplashActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.Notices;
import stubserver.Social;
import stubserver.Store;

/** Notifications, the app config popup, compliance, settings, password, logout, profiles, deep links. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {

    /**
     * Rebuilt for every test; its server exposes the stores (store, social, notices, family,
     * chats) that tests seed before acting and inspect afterwards.
     */
    private AppDriver driver;
    /**
     * Shortcut to the current driver's notification store, used to create notifications and to
     * read settings and compliance answers.
     */
    private Notices notices;

    @Before
    public void startServer() throws Exception {
        // The notices shortcut must be taken after the driver exists, so both assignments stay in
        // this order.
        driver = new AppDriver();
        notices = driver.server.notices;
    }

    @After
    public void stopServer() {
        // Runs after every test, failing or passing, because JUnit calls @After methods either
        // way.
        driver.stop();
    }

    /**
     * Explicit intent aimed at the given activity class through the application context; callers
     * chain putExtra onto it.
     */
    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /**
     * Gives the message of the latest AlertDialog only while that dialog is showing, otherwise
     * null, so a dismissed earlier alert does not satisfy a waitFor that expects a new one.
     */
    private static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Compares fully qualified class names; a null intent or an intent without a component throws
     * NullPointerException instead of failing the assertion.
     */
    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** The home screen with the given tab chosen. */
    private Activity home(int tab) throws Exception {
        // Starts the home screen and selects the tab at the given index, where index 1 holds the
        // notification list and index 4 the Me tab in the tests below.
        Activity home = driver.start(intent(KangaDoActivity.class));
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(tab).select();
        // An always-true condition is used here, as in the other helpers, as a settle step after a
        // UI change.
        AppDriver.waitFor(() -> true);
        return home;
    }

    @Test
    public void notificationsTabListsTheServersNotificationsAndATapMarksOneViewedAndOpensIt() throws Exception {
        // Two notifications are set up so the list shows both relative-time forms: one fresh and
        // unread, one already viewed and dated back.
        Store.User me = driver.signIn("Ann Lee", "ann@example.org");
        Store.User bo = driver.server.store.addUser("Bo Moss", "bo@example.org", "secret1");
        Notices.Notification group = notices.notify(me.id, "G", "Bo added you to Oak School", 5, bo.id, null);
        group.viewed = true;
        // created is in milliseconds: 3 * 3600 * 1000 = 10,800,000 ms moves it three hours back,
        // so the row reads "3 hours ago".
        group.created -= 3 * 3600 * 1000;
        // The 42 passed here comes back as the task_id extra when this row is tapped.
        Notices.Notification ride = notices.notify(me.id, "C", "Bo asks for a ride on Friday", 42, bo.id, null);

        Activity home = home(1);
        ListView list = home.findViewById(R.id.lstNotifications);
        // Waits until both notifications from the server have reached the adapter before reading
        // texts.
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(AppDriver.texts(home).containsAll(List.of(
                "Bo asks for a ride on Friday", "0 minutes ago", "Bo added you to Oak School", "3 hours ago")));

        // Row 0 is the ride notification, as the task_id 42 asserted below shows; the click must
        // both start RequestViewActivity and report the notification as viewed.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertOpens(RequestViewActivity.class, opened);
        assertEquals(42L, opened.getLongExtra("task_id", 0));
        // viewed lives on the server's object, so this waits for the app's call to reach the stub
        // server.
        AppDriver.waitFor(() -> ride.viewed);
    }

    @Test
    public void appConfigShowsTheBadgeAndAnInvitationPopupWhoseAcceptMakesFriends() throws Exception {
        // The invite has to exist in social.invites for accept to succeed; the next test covers
        // the case where it does not.
        Store.User me = driver.signIn("Ann Lee", "ann@example.org");
        Store.User bo = driver.server.store.addUser("Bo Moss", "bo@example.org", "secret1");
        Social.Invite invite = new Social.Invite();
        invite.fromId = bo.id;
        invite.toId = me.id;
        driver.server.social.invites.add(invite);
        // The popup carries Bo's id as its key, and the separate Q notification is the single
        // unread item the badge is expected to count as 1.
        notices.popup(me.id, "INV", "Bo Moss invited you to be friends on Kango", String.valueOf(bo.id));
        notices.notify(me.id, "Q", "Your payment went through", 0, 0, null);

        Activity home = driver.start(intent(KangaDoActivity.class));
        // Runs the services the home screen started; the badge and popup checks below depend on
        // them having run.
        driver.runStartedServices();
        assertEquals(1, ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).getBadge().getNumber());
        // driver.next gives the activity that home started, which must be the popup screen.
        Activity popup = driver.next(home);
        assertTrue(popup instanceof PopupMsgActivity2);
        assertTrue(AppDriver.texts(popup).containsAll(List.of(
                "Bo Moss invited you to be friends on Kango", "Not now", "Accept")));

        popup.findViewById(R.id.button_action).performClick();
        AppDriver.waitFor(popup::isFinishing);
        assertTrue(driver.server.social.areFriends(me.id, bo.id));
        // The popup is handed out once.
        Activity again = driver.start(intent(KangaDoActivity.class));
        driver.runStartedServices();
        // Drains every intent the second home screen started and checks none targets
        // PopupMsgActivity2; String.valueOf keeps a null component from throwing.
        for (Intent next = shadowOf(again).getNextStartedActivity(); next != null;
                next = shadowOf(again).getNextStartedActivity()) {
            assertFalse(String.valueOf(next.getComponent()).contains("PopupMsgActivity2"));
        }
    }

    @Test
    public void anInvitationPopupStaysOpenWhenAcceptIsRefusedAndClosesWhenItWorks() throws Exception {
        Store.User me = driver.signIn("Ann Lee", "ann@example.org");
        Store.User bo = driver.server.store.addUser("Bo Moss", "bo@example.org", "secret1");
        // An invitation notification keyed by Bo's id, with no invite yet on the server, so the
        // first accept is refused.
        Notices.Notification note = notices.notify(me.id, "I", "Bo Moss invited you to be friends", bo.id, bo.id, null);
        // Opens the popup directly with the same extra names that SplashActivity fills in when it
        // routes a notification tap.
        Activity popup = driver.start(intent(PopupMsgActivity.class).putExtra("message", note.message)
                .putExtra("notificationKey", String.valueOf(note.id)).putExtra("transactionType", "I")
                .putExtra("transactionKey", String.valueOf(bo.id)));
        popup.findViewById(R.id.button_action).performClick();
        AppDriver.waitFor(() -> latestAlert() != null);
        assertEquals("This invitation is no longer open.", latestAlert());
        // A refused accept shows the server's message, keeps the popup open and still marks the
        // notification viewed.
        assertFalse(popup.isFinishing());
        assertTrue(note.viewed);

        // Adding the invite afterwards lets the same button succeed, close the popup and create
        // the friendship.
        Social.Invite invite = new Social.Invite();
        invite.fromId = bo.id;
        invite.toId = me.id;
        driver.server.social.invites.add(invite);
        popup.findViewById(R.id.button_action).performClick();
        AppDriver.waitFor(popup::isFinishing);
        assertTrue(driver.server.social.areFriends(me.id, bo.id));
    }

    @Test
    public void theBadgeIsHiddenWhenAllIsReadAndShownAgainForANewNotification() throws Exception {
        Store.User me = driver.signIn("Ann Lee", "ann@example.org");
        // One unread payment notice, so the first pass shows a badge.
        Notices.Notification paid = notices.notify(me.id, "Q", "Your payment went through", 0, 0, null);
        Activity home = driver.start(intent(KangaDoActivity.class));
        driver.runStartedServices();
        // The test keeps this one BadgeDrawable object and checks its visibility after each return
        // to home.
        BadgeDrawable badge = ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).getBadge();
        paid.viewed = true;
        // The flag is set before each return, the step this test uses to make the resumed home
        // screen fetch the unread count again.
        KangaDoActivity.setInitialProcessingFlag();
        driver.returnTo(home);
        driver.runStartedServices();
        assertFalse(badge.isVisible());
        // A new unread notice after all were read must make the badge visible again with a count
        // of 1.
        notices.notify(me.id, "Q", "Your refund went through", 0, 0, null);
        KangaDoActivity.setInitialProcessingFlag();
        driver.returnTo(home);
        driver.runStartedServices();
        assertTrue(badge.isVisible());
        assertEquals(1, badge.getNumber());
    }

    @Test
    public void complianceNoticeIsAnsweredOnceTheRequiredQuestionIsOn() throws Exception {
        Store.User me = driver.signIn("Ann Lee", "ann@example.org");
        // seat is asked as required (true) and news as optional (false); submit is refused until
        // every required switch is on.
        notices.addCompliance("consent-2024", "Driver consent", "Rides with paid drivers need your consent.")
                .ask("seat", "My children may ride with paid drivers", true)
                .ask("news", "Send me news from Kango", false);
        // The last argument ties this notification to the compliance key, and submitting the form
        // marks it viewed.
        Notices.Notification notice = notices.notify(me.id, "1", "Please review the driver consent", 0, 0, "consent-2024");

        Activity form = driver.start(intent(ComplianceActivity.class).putExtra("comp_key", "consent-2024"));
        // The first switch appearing means the form's questions have loaded from the server.
        AppDriver.waitFor(() -> form.findViewById(R.id.switchOpt1).isShown());
        assertEquals("Driver consent", form.getTitle().toString());
        assertTrue(AppDriver.texts(form).containsAll(List.of("Rides with paid drivers need your consent.",
                "My children may ride with paid drivers", "Send me news from Kango", "Submit")));

        // Submitting with the required switch off shows an alert built from that question's text.
        form.findViewById(R.id.buttonPrimary).performClick();
        assertEquals("Please select, My children may ride with paid drivers?", latestAlert());
        ((android.widget.Switch) form.findViewById(R.id.switchOpt0)).setChecked(true);
        // switchOpt0 is the first question, seat; with it on, submit is accepted and the form
        // finishes.
        form.findViewById(R.id.buttonPrimary).performClick();
        AppDriver.waitFor(form::isFinishing);
        // Answers are stored per user id as a map from question key to switch state, with the
        // untouched optional question saved as false.
        assertEquals(Map.of("seat", true, "news", false),
                notices.compliances.get("consent-2024").answers.get(me.id));
        assertTrue(notice.viewed);
    }

    /** Taps the row of a preference screen that shows the given title. */
    private static void tapPreference(Activity screen, String title) {
        // Walks the adapter and clicks the first Preference whose title matches exactly; no match
        // throws, so a renamed row fails the test.
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Preference && title.equals(String.valueOf(((Preference) row).getTitle()))) {
                // performItemClick needs the row view, built here from the adapter, plus the
                // position and an id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppDriver.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("No row " + title);
    }

    /**
     * Returns the first Preference whose title equals the text, or null when none matches or the
     * screen has no android.R.id.list; tests read null as the list not being loaded yet.
     */
    private static Preference preference(Activity screen, String title) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Preference && title.equals(String.valueOf(((Preference) row).getTitle()))) {
                return (Preference) row;
            }
        }
        return null;
    }

    /** Types into the password dialog of the settings screen and presses Done. */
    private static void changePassword(Activity settings, String current, String next) {
        tapPreference(settings, "Password");
        // After tapping the Password row, the latest dialog is the password dialog whose fields
        // are filled below.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtOldPassword)).setText(current);
        ((EditText) dialog.findViewById(R.id.txtNewPassword)).setText(next);
        ((EditText) dialog.findViewById(R.id.txtConfirmPassword)).setText(next);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> true);
    }

    @Test
    public void notificationSettingsShowTheirListAgainAfterARotation() throws Exception {
        driver.signIn("Ann Lee", "ann@example.org");
        // Built with an ActivityController instead of driver.start so the screen can be recreated
        // as on a rotation.
        ActivityController<NotificationSettingsActivity> screen = Robolectric.buildActivity(
                NotificationSettingsActivity.class, intent(NotificationSettingsActivity.class).putExtra("type", 0L)).setup();
        AppDriver.waitFor(() -> preference(screen.get(), "Chat messages") != null);
        // recreate destroys and rebuilds the activity, and the list must load again on the new
        // instance.
        Activity rotated = screen.recreate().get();
        AppDriver.waitFor(() -> preference(rotated, "Chat messages") != null);
    }

    @Test
    public void passwordChangeNeedsTheCurrentPasswordAndIsSavedOnTheServer() throws Exception {
        Store.User me = driver.signIn("Ann Lee", "ann@example.org");
        Activity settings = driver.start(intent(SettingsActivity.class));

        // A wrong current password is refused with the server's message and leaves the stored
        // password at secret1.
        changePassword(settings, "wrong1", "better1");
        AppDriver.waitFor(() -> latestAlert() != null);
        assertEquals("The current password is incorrect.", latestAlert());
        assertEquals("secret1", me.password);

        changePassword(settings, "secret1", "better1");
        // Waits until the server's user record holds the new password.
        AppDriver.waitFor(() -> "better1".equals(me.password));
    }

    @Test
    public void notificationSettingSwitchedOffIsHeldByTheServerAndSilencesThatKind() throws Exception {
        Store.User me = driver.signIn("Ann Lee", "ann@example.org");
        Activity settings = driver.start(intent(SettingsActivity.class));
        tapPreference(settings, "Notifications");
        Activity screen = driver.next(settings);
        AppDriver.waitFor(() -> preference(screen, "Chat messages") != null);
        // Chat messages starts switched on; the reminder row is matched by its full title,
        // including its run of spaces and the value 30.
        assertTrue(((SwitchPreference) preference(screen, "Chat messages")).isChecked());
        assertTrue(preference(screen, "Reminder (mins prior)           30") != null);

        // The tap turns the switch off on screen; the setting reaches the server only after the
        // started services run.
        tapPreference(screen, "Chat messages");
        assertFalse(((SwitchPreference) preference(screen, "Chat messages")).isChecked());
        driver.runStartedServices();
        // Once NCH reads 1, notify returns null for a Z chat notification, so that kind is no
        // longer delivered.
        assertEquals(1, notices.setting(me, "NCH"));
        assertNull(notices.notify(me.id, "Z", "Bo: are you coming?", 3, 0, null));
    }

    @Test
    public void aSettingsLinkOpensItsPageAndAVideoFormPlaysTheVideo() throws Exception {
        driver.signIn("Ann Lee", "ann@example.org");
        Activity settings = driver.start(intent(SettingsActivity.class));
        // The Help row opens a page whose WebView loads the help URL.
        tapPreference(settings, "Help");
        Activity page = driver.next(settings);
        assertEquals("Help", page.getTitle().toString());
        assertEquals("https://www.app-home.example/faq.html",
                shadowOf((WebView) page.findViewById(R.id.sub_webview)).getLastLoadedUrl());

        // With form_type 9 the screen hides its WebView and plays form_url in the VideoView.
        Activity video = driver.start(intent(SettingSubViewActivity.class)
                .putExtra("form_url", "https://www.app-home.example/intro.mp4").putExtra("form_type", 9));
        assertFalse(video.findViewById(R.id.sub_webview).isShown());
        assertTrue(video.findViewById(R.id.video_view).isShown());
        assertEquals("https://www.app-home.example/intro.mp4",
                shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoURIString());
    }

    @Test
    public void logoutFromTheMeTabForgetsTheDeviceEndsTheSessionAndOpensMain() throws Exception {
        Store.User me = driver.signIn("Ann Lee", "ann@example.org");
        // Sign-in registered one device, which logout must remove from the server.
        assertEquals(1, me.devices.size());
        // The me deep link leaves a pending action for the Me tab, so the home screen opens there
        // and shows the settings action in its toolbar.
        link("kangado://me");
        Activity home = driver.start(intent(KangaDoActivity.class));
        assertTrue(((Toolbar) home.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_settings).isVisible());
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Activity settings = driver.next(home);
        assertTrue(((Toolbar) settings.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_logout).isVisible());

        shadowOf(settings).clickMenuItem(R.id.action_logout);
        // The logout question is the latest dialog, and btnJoinNow is its confirming button.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to log out of Kango?", ((TextView) ask.findViewById(R.id.lblDialogPrompt)).getText().toString());
        ask.findViewById(R.id.btnJoinNow).performClick();
        // The home screen's permission request, started before, names no screen.
        AppDriver.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null
                && shadowOf(settings).peekNextStartedActivity().getComponent() != null);
        assertOpens(MainActivity.class, shadowOf(settings).getNextStartedActivity());
        // Logout clears the local login, the server's sessionId and every registered device.
        assertFalse(KangoUtils.isLoggedIn());
        assertNull(me.sessionId);
        assertTrue(me.devices.isEmpty());
    }

    @Test
    public void accountDeletionFromPreferencesAndPrivacyRemovesTheAccount() throws Exception {
        driver.signIn("Ann Lee", "ann@example.org");
        Activity settings = driver.start(intent(SettingsActivity.class));
        tapPreference(settings, "Preferences & Privacy");
        Activity screen = driver.next(settings);
        // deletebox showing means the screen has finished loading.
        AppDriver.waitFor(() -> screen.findViewById(R.id.deletebox).isShown());
        assertTrue(preference(screen, "Show profile in") != null && preference(screen, "Sync to Calendar") != null);

        screen.findViewById(R.id.labeldelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to delete your Kango account? This cannot be undone.",
                ((TextView) confirm.findViewById(R.id.dialog_text)).getText().toString());
        // Confirming deletes the account on the server, which answers with the message shown as an
        // alert.
        confirm.findViewById(R.id.btn_positive).performClick();
        AppDriver.waitFor(() -> latestAlert() != null);
        assertEquals("Your Kango account has been deleted.", latestAlert());
        assertNull(driver.server.store.userByEmail("ann@example.org"));
    }

    @Test
    public void profileShowsAFriendWithChildrenAndTheMeTabShowsOwnProfile() throws Exception {
        Store.User me = driver.signIn("Ann Lee", "ann@example.org");
        Store.User bo = driver.server.store.addUser("Bo Moss", "bo@example.org", "secret1");
        driver.server.social.befriend(me.id, bo.id);
        // Bo gets one child and a city and state, shown on his profile as the count 1, "Cal Moss"
        // and "Springfield, IL".
        driver.server.family.addChild(bo.id, "Cal", "Moss", 'C');
        driver.server.family.account(bo.id).city = "Springfield";
        driver.server.family.account(bo.id).state = "IL";

        Activity profile = driver.start(intent(ProfileActivity.class).putExtra("user_id", bo.id));
        // "Bo M." is the short form of the name; waiting on it means the profile has loaded.
        AppDriver.waitFor(() -> AppDriver.texts(profile).contains("Bo M."));
        assertEquals("About Bo", profile.getTitle().toString());
        assertTrue(AppDriver.texts(profile).containsAll(List.of("Bo Moss", "Springfield, IL", "1", "Cal Moss")));
        assertTrue(profile.findViewById(R.id.friendsButton).isEnabled());

        // Tab 4 shows Ann's own profile, with her full name and the payment methods entry.
        Activity home = home(4);
        AppDriver.waitFor(() -> AppDriver.texts(home).contains("Ann L."));
        assertTrue(AppDriver.texts(home).containsAll(List.of("Ann Lee", "(1)", "Payment methods")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoTakenWhileTheMeTabIsRecreatedBecomesTheProfilePicture() throws Exception {
        // The camera feature is set before the app restarts, and the permission is granted before
        // the screen is built, so the Me tab can start the camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        driver.restartApp();
        Store.User me = driver.signIn("Ann Lee", "ann@example.org");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<KangaDoActivity> home = Robolectric.buildActivity(KangaDoActivity.class).setup();
        ((TabLayout) home.get().findViewById(R.id.tabs)).getTabAt(4).select();
        AppDriver.waitFor(() -> true);
        home.get().findViewById(R.id.pai_profileImageView_imageView).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Fires the menu item with id 1 through its listener, after which the screen is expected
        // to start an intent carrying MediaStore.EXTRA_OUTPUT.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        Intent camera = shadowOf(home.get()).getNextStartedActivity();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 64x48 JPEG at quality 90 is encoded, which needs the NATIVE graphics mode, and
        // served for reads of the output uri.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(jpeg.toByteArray()));

        // The screen is recreated before the result arrives, so the output uri must survive
        // recreation for the upload to set imageUrl.
        home.recreate();
        shadowOf(home.get()).receiveResult(camera, Activity.RESULT_OK, null);
        AppDriver.waitFor(() -> me.imageUrl.contains("/files/profile-" + me.id));
    }

    @Test
    public void learnMoreShowsTheContentForAFamilyAndItsButtonOpensAChat() throws Exception {
        driver.signIn("Ann Lee", "ann@example.org");
        Activity learn = driver.start(intent(LearnMoreActivity.class));
        AppDriver.waitFor(() -> AppDriver.texts(learn).contains("Chat with us"));
        assertTrue(AppDriver.texts(learn).containsAll(List.of("Ask friends", "Paid drivers and sitters", "Groups")));
        // The second text on screen greets the signed-in user by first name.
        assertTrue(AppDriver.texts(learn).get(1).startsWith("Hi Ann, "));
        assertFalse(learn.findViewById(R.id.section5_relativelayout).isShown());

        learn.findViewById(R.id.action_button).performClick();
        Activity chat = driver.next(learn);
        assertOpens(ChatActivity.class, chat.getIntent());
        ((EditText) chat.findViewById(R.id.messageInput)).setText("How do I book a sitter?");
        chat.findViewById(R.id.postButton).performClick();
        AppDriver.waitFor(() -> AppDriver.texts(chat).contains("How do I book a sitter?"));
        assertEquals("Kango", chat.getTitle().toString());
        // The chat started from Learn more includes the Kango account among its members.
        assertTrue(driver.server.chats.chats.values().iterator().next().members.contains(Store.KANGO_ID));
    }

    @Test
    public void aUserWhoLeftAndAnExpiredSessionShowTheServersMessage() throws Exception {
        Store.User me = driver.signIn("Ann Lee", "ann@example.org");
        // 999 is an id with no user, so the server answers with a message shown as an alert.
        driver.start(intent(ProfileActivity.class).putExtra("user_id", 999L));
        AppDriver.waitFor(() -> latestAlert() != null);
        assertEquals("This user is no longer on Kango.", latestAlert());

        // Clearing sessionId on the server makes the next request fail as expired, and the
        // settings list stays empty.
        me.sessionId = null;
        Activity settings = driver.start(intent(NotificationSettingsActivity.class).putExtra("type", 0L));
        AppDriver.waitFor(() -> latestAlert() != null && latestAlert().contains("expired"));
        assertNull(preference(settings, "Chat messages"));
    }

    /** Opens the deep link and returns the screen it started, or null. */
    private Intent link(String uri) throws Exception {
        // KangaDoUriActivity handles the VIEW intent and must finish at once; the intent it
        // started, or null, is returned.
        Activity handler = driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setClass(RuntimeEnvironment.getApplication(), KangaDoUriActivity.class));
        assertTrue(handler.isFinishing());
        return shadowOf(handler).getNextStartedActivity();
    }

    @Test
    public void eachDeepLinkHostOpensItsScreenWithItsExtras() throws Exception {
        // Schemes kangado, kango and KANGO are all accepted, while an https link starts nothing.
        assertEquals("connect", link("kangado://connect").getStringExtra("type"));
        assertOpens(GenericFragmentActivity.class, link("kango://connect"));
        assertOpens(InviteActivity.class, link("KANGO://invite"));
        assertEquals(42L, link("kangado://task/42").getLongExtra("task_id", 0));
        assertOpens(RequestViewActivity.class, link("kangado://task/42"));
        // A task id that is not a number starts no screen.
        assertNull(link("kangado://task/abc"));
        assertOpens(SettingsActivity.class, link("kangado://preference"));
        // Each row holds the host, the expected type extra and the expected post_to_paid value.
        String[][] requests = {{"carpool", "R", "false"}, {"paidride", "R", "true"}, {"childcare", "C", "false"},
            {"paidcare", "C", "true"}, {"playdate", "C", "false"}};
        for (String[] request : requests) {
            Intent form = link("kangado://" + request[0]);
            assertOpens(RequestActivity.class, form);
            assertEquals(request[1], form.getStringExtra("type"));
            assertEquals(Boolean.parseBoolean(request[2]), form.getBooleanExtra("post_to_paid", false));
        }
        // Tab hosts open SplashActivity and leave a pending action equal to the tab's index, read
        // once by takePendingAction.
        String[] tabs = {"home", "feed", "chat", "myschedule", "me"};
        for (int tab = 0; tab < tabs.length; tab++) {
            assertOpens(SplashActivity.class, link("kangado://" + tabs[tab]));
            assertEquals(tab, KangoUtils.takePendingAction());
        }
        // request leaves pending action 1, the same as the feed host.
        link("kangado://request");
        assertEquals(1, KangoUtils.takePendingAction());
        // offer and help start no screen.
        assertNull(link("kangado://offer"));
        assertNull(link("kangado://help"));
        assertOpens(NearbyGroupActivity.class, link("kangado://nearby"));
        assertEquals(7L, link("kangado://groupdetail/7").getLongExtra("group_id", 0));
        Intent profile = link("kangado://profile/1001");
        assertOpens(ProfileActivity.class, profile);
        assertEquals(1001L, profile.getLongExtra("user_id", 0));
        assertOpens(PaidServicesActivity.class, link("kangado://paid"));
        // An unknown host falls back to MainActivity.
        assertOpens(MainActivity.class, link("kangado://elsewhere"));
        assertNull(link("https://connect"));
    }
}
