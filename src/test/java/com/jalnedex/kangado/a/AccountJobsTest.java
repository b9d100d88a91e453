package com.jalnedex.kangado.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnedex.kangado.a.util.KangoUtils;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.Store;

/** Onboarding, sign-up, login, forgot password, silent login and device registration. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private AppDriver driver;
    private Activity main;

    @Before
    public void launch() throws Exception {
        driver = new AppDriver();
        // main is the screen the launcher activity starts, not the launcher itself; if the
        // launcher starts nothing, main is null and the tests that use it fail.
        main = driver.next(driver.launch());
    }

    @After
    public void stopServer() {
        // Each test starts its own server in launch, so stopping it here keeps one from outliving
        // its test.
        driver.stop();
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static SharedPreferences stored() {
        // Tests read kangado_fullname, kangado_password, kangado_userid and fcm_deviceid from this
        // file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
    }

    private static String latestAlert() {
        // Null until some dialog has been shown; after that it is the message of the most recent
        // dialog, even if that dialog is already closed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private void swipe(View view, float fromX, float toX) {
        // All three events share downTime t, are 20 ms apart and run along y = 200 with a midpoint
        // move, so 400 to 50 passes through 225 and reads as a leftward fling.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    /** Signs up through the register screen and returns it. */
    private Activity signUp(String name, String email, String password) throws Exception {
        // Both helpers start from main, so they only work while main is the carousel and has not
        // been replaced.
        main.findViewById(R.id.signup).performClick();
        Activity register = driver.next(main);
        type(register, R.id.et_full_name, name);
        type(register, R.id.et_email_address, email);
        type(register, R.id.et_password, password);
        // Returns without waiting; the server reply arrives on a background task, so callers wait
        // with AppDriver.waitFor.
        register.findViewById(R.id.btn_submit_request).performClick();
        return register;
    }

    /** Logs in through Register's sign-in link and returns the login screen. */
    private Activity logIn(String email, String password) throws Exception {
        main.findViewById(R.id.signup).performClick();
        Activity register = driver.next(main);
        // The login screen is only reachable through Register's sign-in link.
        register.findViewById(R.id.sign_in_link).performClick();
        Activity login = driver.next(register);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return login;
    }

    @Test
    public void carouselAdvancesByTimerAndSwipeAndSignUpOpensRegister() throws Exception {
        String first = text(main, R.id.title_text);
        // Idling 2100 ms of main-looper time must advance the title at least once without any
        // touch.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        String second = text(main, R.id.title_text);
        assertFalse(first.equals(second));

        // A right-to-left swipe moves forward, and the left-to-right swipe below moves back to the
        // second title.
        swipe(main.findViewById(R.id.root), 400, 50);
        String third = text(main, R.id.title_text);
        assertFalse(second.equals(third));
        swipe(main.findViewById(R.id.root), 50, 400);
        assertEquals(second, text(main, R.id.title_text));
        // A swipe stops the timer.
        ShadowLooper.idleMainLooper(8000, TimeUnit.MILLISECONDS);
        assertEquals(second, text(main, R.id.title_text));

        main.findViewById(R.id.signup).performClick();
        assertTrue(driver.next(main) instanceof RegisterActivity);
    }

    @Test
    public void signUpCreatesTheUserAndOpensAddressSetup() throws Exception {
        Activity register = signUp("Ann Lee", "ann@example.org", "secret1");
        // waitFor keeps running the main looper until Register finishes, which happens only after
        // the server's reply has been handled.
        AppDriver.waitFor(register::isFinishing);

        Store.User user = driver.server.store.userByEmail("ann@example.org");
        assertEquals("Ann Lee", user.fullName);
        assertEquals(user.id, KangoUtils.getUserId());
        assertEquals(user.sessionId, KangoUtils.getSessionId());
        assertEquals("Ann Lee", stored().getString("kangado_fullname", null));

        // Register's result is delivered only when main resumes, and main then starts address
        // setup with pre_initialization set.
        driver.returnTo(main);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AddressActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("pre_initialization", false));
    }

    @Test
    public void signUpWithoutARequiredFieldSendsNothing() throws Exception {
        Activity register = signUp("Ann Lee", "", "secret1");
        ShadowLooper.idleMainLooper();
        assertNotNull(((EditText) register.findViewById(R.id.et_email_address)).getError());
        assertFalse(register.isFinishing());
        // Checking the store's user count shows the refused form never reached the server.
        assertEquals(1, driver.server.store.users.size());
    }

    @Test
    public void loginChecksFieldsThenTheServerRefusesAWrongPassword() throws Exception {
        driver.server.store.addUser("Bo Park", "bo@example.org", "secret1");
        // "abc" is refused locally as a password, and "bo.example.org" below as an email, so
        // neither tap reaches the server; the still-null sessionId proves it.
        Activity login = logIn("bo@example.org", "abc");
        assertNotNull(((EditText) login.findViewById(R.id.password)).getError());
        type(login, R.id.email, "bo.example.org");
        type(login, R.id.password, "secret9");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertNotNull(((EditText) login.findViewById(R.id.email)).getError());
        assertNull(driver.server.store.userByEmail("bo@example.org").sessionId);

        type(login, R.id.email, "bo@example.org");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // A well-formed email with the wrong password goes to the server, and the refusal comes
        // back as an alert.
        AppDriver.waitFor(() -> latestAlert() != null);
        assertEquals("The email address or password is incorrect.", latestAlert());
        assertFalse(KangoUtils.isLoggedIn());

        type(login, R.id.password, "secret1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        AppDriver.waitFor(login::isFinishing);
        // The login screen reports success to Register, which started it.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(KangoUtils.isLoggedIn());
        assertEquals(driver.server.store.userByEmail("bo@example.org").sessionId, KangoUtils.getSessionId());
    }

    @Test
    public void forgotPasswordSendsTheEmailAndConfirms() throws Exception {
        driver.server.store.addUser("Bo Park", "bo@example.org", "secret1");
        Activity login = logIn("", "");
        login.findViewById(R.id.retrieve_password).performClick();
        ShadowLooper.idleMainLooper();
        askForAPasswordReset("bo@example.org");

        assertTrue(latestAlert().startsWith("Please check your email"));
        assertEquals(1, driver.server.store.userByEmail("bo@example.org").passwordResets);
    }

    @Test
    public void silentLoginOpensHomeAndRegistersTheDevice() throws Exception {
        driver.server.store.addUser("Cy Moss", "cy@example.org", "secret1");
        Activity login = logIn("cy@example.org", "secret1");
        AppDriver.waitFor(login::isFinishing);
        // The stored password entry must not hold the password as typed.
        assertFalse(stored().getString("kangado_password", "").contains("secret1"));
        // Launched while logged in, the carousel opens home once.
        Activity passed = driver.next(driver.launch());
        // Exactly one start: a second one would show that home was opened twice.
        assertNotNull(shadowOf(passed).getNextStartedActivity());
        assertNull(shadowOf(passed).getNextStartedActivity());

        // restartApp drops the in-memory login, so the carousel has to log in again silently from
        // the stored settings.
        driver.restartApp();
        assertFalse(KangoUtils.isLoggedIn());
        main = driver.next(driver.launch());
        // The silent login runs in the background; home is started only after its reply is
        // handled.
        AppDriver.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(KangaDoActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The push stand-in handed its token over at login: the device is registered.
        driver.runStartedServices();
        Store.User user = driver.server.store.userByEmail("cy@example.org");
        assertEquals(1, user.devices.size());
        assertEquals(user.devices.get(0).pushId, stored().getString("fcm_deviceid", null));
    }

    @Test
    public void refusedSilentLoginOffersRetryAndCancelReturnsToTheCarousel() throws Exception {
        driver.server.store.addUser("Cy Moss", "cy@example.org", "secret1");
        Activity login = logIn("cy@example.org", "secret1");
        AppDriver.waitFor(login::isFinishing);
        // With the server's password changed, the stored credentials fail when the restarted app
        // tries to log in silently.
        driver.server.store.userByEmail("cy@example.org").password = "changed";

        driver.restartApp();
        main = driver.next(driver.launch());
        // Waits until the dialog is showing, not just created.
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login", shadowOf(dialog).getTitle().toString());
        // Retry sits on the negative button, so the positive button used below is the other
        // choice.
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Choosing it clears the stored user id, which reads back as the default -1, and leaves
        // the user on the carousel.
        assertFalse(KangoUtils.hasUserId());
        assertEquals(-1, stored().getLong("kangado_userid", -1));
        assertTrue(text(main, R.id.title_text).startsWith("Welcome to"));
    }

    @Test
    public void aClosedCarouselStopsAdvancing() {
        // Built directly rather than through the driver, so nothing follows what this screen
        // starts.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        String first = text(screen.get(), R.id.title_text);
        screen.pause().stop().destroy();
        // Ten seconds of looper time after destroy must not move the title.
        ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
        assertEquals(first, text(screen.get(), R.id.title_text));
    }

    @Test
    public void silentLoginDuringARotationOpensHomeFromTheNewScreenOnly() throws Exception {
        driver.server.store.addUser("Cy Moss", "cy@example.org", "secret1");
        AppDriver.waitFor(logIn("cy@example.org", "secret1")::isFinishing);
        driver.restartApp();
        // The held executor keeps the silent login pending while the screen is recreated; runAll
        // then finishes the work of both instances at once.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Activity rotated = screen.recreate().get();
        background.runAll();
        ShadowLooper.idleMainLooper();
        // The next screen opens once: the closed screen's login is dropped.
        assertNotNull(shadowOf(rotated).getNextStartedActivity());
        assertNull(shadowOf(rotated).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordDialogWorksAfterARotation() throws Exception {
        driver.server.store.addUser("Bo Park", "bo@example.org", "secret1");
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        screen.get().findViewById(R.id.retrieve_password).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog is opened before the recreate, and the reset is then sent through whichever
        // dialog is the latest.
        screen.recreate();
        askForAPasswordReset("bo@example.org");
        assertTrue(latestAlert().startsWith("Please check your email"));
    }

    @Test
    public void loginTappedAgainAfterARotationEndsInTheNewScreen() throws Exception {
        driver.server.store.addUser("Bo Park", "bo@example.org", "secret1");
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity old = screen.get();
        type(old, R.id.email, "bo@example.org");
        type(old, R.id.password, "secret1");
        old.findViewById(R.id.email_sign_in_button).performClick();
        // The first tap's request is still held when the screen is recreated, and the second tap
        // is made on the new screen before any held work runs.
        Activity rotated = screen.recreate().get();
        ShadowLooper.idleMainLooper();
        rotated.findViewById(R.id.email_sign_in_button).performClick();
        background.runAll();
        ShadowLooper.idleMainLooper();
        // Only the new screen finishes with RESULT_OK; the reply to the old screen's request does
        // not finish it.
        assertFalse(old.isFinishing());
        assertTrue(rotated.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rotated).getResultCode());
    }

    private static void askForAPasswordReset(String email) {
        // Expects the dialog's custom view to be the EditText itself, and waits up to 20 s for a
        // newer dialog, the confirmation, to replace it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> dialog != ShadowAlertDialog.getLatestAlertDialog());
    }
}
