/*
 * Drives the app's payment screens under Robolectric against the stubserver Payments and Store
 * data. Each test seeds fares, saved cards or providers on the server, opens a screen through
 * AppDriver, acts on its views, and then checks both what the screen shows and what the server
 * recorded. Setup builds a fresh driver and signs one user in before every test. Teardown turns
 * Stripe test acceptance back off before stopping the driver, so a test that enables it cannot
 * pass it on to the next. Shared helpers open a screen with extras, wait for the pay screen to
 * load, fill the card widget and read the latest alert message.
 */
package com.jalnedex.kangado.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.SettingSubViewActivity;
import com.stripe.android.Stripe;
import com.stripe.android.view.CardInputWidget;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Payments;
import stubserver.Store;

/** Paying for a task, payment methods, paid services, payments list, provider profiles, drivers and sitters. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /**
     * Recreated before each test; its server's payments and store are what the tests seed and
     * inspect directly.
     */
    private AppDriver driver;
    private Payments payments;
    /**
     * The user signed in by setup. Fares quoted to this id load on the pay screen, while a fare
     * quoted to another user id is reported as not found.
     */
    private Store.User ann;

    @Before
    public void signIn() throws Exception {
        driver = new AppDriver();
        payments = driver.server.payments;
        ann = driver.signIn("Ann Lee", "ann@example.org");
    }

    @After
    public void stop() {
        // Reset before stopping, so the test that expects a refusal with acceptance off never
        // inherits it switched on.
        Stripe.setAcceptForTests(false);
        driver.stop();
    }

    private Activity open(Class<?> screen, Intent extras) throws Exception {
        // Sets the component on the caller's intent, so extras already put on it travel with the
        // start.
        return driver.start(extras.setClass(RuntimeEnvironment.getApplication(), screen));
    }

    private Activity payScreen(long taskId) throws Exception {
        Activity pay = open(PaymentActivity.class, new Intent().putExtra("task_id", taskId).putExtra("pay_title", "Pay now"));
        // Waits until the button shows a total (the fare loaded) or an alert appears, so the same
        // helper serves the refusal cases, which never reach a total.
        AppDriver.waitFor(() -> text(pay, R.id.station_command_button).startsWith("Pay $") || latestAlert() != null);
        return pay;
    }

    private static void enterCard(Activity screen, String number, String expiry) {
        // Fills the widget's first three children in order as number, expiry and a fixed security
        // code; this relies on that child order.
        CardInputWidget card = screen.findViewById(R.id.card_input_widget);
        ((EditText) card.getChildAt(0)).setText(number);
        ((EditText) card.getChildAt(1)).setText(expiry);
        ((EditText) card.getChildAt(2)).setText("123");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown yet. Tests call ShadowAlertDialog.reset between
        // screens so that an older alert is not read again.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private Payments.Provider provider(String name, String email, String... services) {
        // Each service costs 900 cents per hour when its name starts with "Ride" and 1800
        // otherwise. A provider offering both therefore starts from $9.00.
        Payments.Provider provider = payments.addProvider(driver.server.store.addUser(name, email, "x"));
        for (String service : services) {
            provider.services.add(new Payments.Service(service, service.startsWith("Ride") ? 900 : 1800, "hour"));
        }
        return provider;
    }

    @Test
    public void payATaskWithANewCard() throws Exception {
        Stripe.setAcceptForTests(true);
        // A quote of 1250 cents plus the screen's $2.00 booking fee gives 1250 + 200 = 1450 cents,
        // shown as "Pay $14.50".
        payments.quote(501, ann.id, "Ride for Mia", 1250);
        Activity pay = payScreen(501);
        assertTrue(AppDriver.texts(pay).containsAll(java.util.Arrays.asList("Ride for Mia", "$12.50", "Booking fee", "$2.00", "Pay $14.50")));
        // No toll line is shown when the quote carries none.
        assertFalse(AppDriver.texts(pay).contains("Tolls"));
        AppDriver.settle();

        EditText tip = pay.findViewById(R.id.tip_edit);
        tip.requestFocus();
        tip.setText("3");
        // The total is recomputed on the Done action. A tip of 3 dollars is 300 cents, so 1450 +
        // 300 = 1750 and the button reads "Pay $17.50".
        tip.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Pay $17.50", text(pay, R.id.station_command_button));

        enterCard(pay, "4242 4242 4242 4242", "12/40");
        // Acceptance is on, so the entered card becomes a payment method and is charged. It is
        // also saved as the user's card on file.
        pay.findViewById(R.id.station_command_button).performClick();
        AppDriver.waitFor(pay::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals("Thank you! $17.50 was charged to your Visa card ending in 4242.", ShadowToast.getTextOfLatestToast());
        Payments.Payment paid = payments.paymentFor(501);
        // The stored amount includes fare, fee and tip (1750 cents), with the tip also kept on its
        // own as 300.
        assertEquals(1750, paid.amountCents);
        assertEquals(300, paid.tipCents);
        assertEquals(paid.card, payments.card(ann.id));
        assertEquals("12/40", paid.card.expiry);
    }

    @Test
    public void theRatingPromptAfterATipClosesAndEndsThePaymentWithoutAStoreApp() throws Exception {
        Stripe.setAcceptForTests(true);
        // A launch count is stored in the rater preferences so that the rating dialog appears
        // after this payment, which the wait below depends on.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit().putLong("launch_count", 2).commit();
        // Starting an activity that nothing resolves now fails, as on a device without a store
        // app, so the rate button's launch cannot succeed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        payments.quote(503, ann.id, "Ride for Mia", 1250);
        Activity pay = payScreen(503);
        AppDriver.settle();
        EditText tip = pay.findViewById(R.id.tip_edit);
        tip.requestFocus();
        tip.setText("3");
        tip.onEditorAction(EditorInfo.IME_ACTION_DONE);
        enterCard(pay, "4242 4242 4242 4242", "12/40");
        pay.findViewById(R.id.station_command_button).performClick();
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Even with the store launch failing, tapping rate must close the prompt and still finish
        // the pay screen with RESULT_OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.apprater_b_rate).performClick();
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
    }

    @Test
    public void withoutStripeAcceptanceNothingIsCharged() throws Exception {
        payments.quote(502, ann.id, "Sitting for Mia", 3600);
        Activity pay = payScreen(502);
        AppDriver.settle();
        // A number ending in 1 fails the local card check. The error is set on the number field
        // and focus moves there, and nothing is sent, so no alert appears.
        enterCard(pay, "4242424242424241", "12/40");
        pay.findViewById(R.id.station_command_button).performClick();
        EditText number = (EditText) ((CardInputWidget) pay.findViewById(R.id.card_input_widget)).getChildAt(0);
        assertEquals("Invalid card number", number.getError().toString());
        assertTrue(number.hasFocus());
        assertNull(latestAlert());
        // A valid number passes the local check, but acceptance is off, so creating the payment
        // method fails. The screen shows the alert and stays open, and no card or payment is
        // stored.
        enterCard(pay, "4242424242424242", "12/40");
        pay.findViewById(R.id.station_command_button).performClick();
        AppDriver.waitFor(() -> latestAlert() != null);

        assertEquals("No payment method was created: the payment service is not available.", latestAlert());
        // The field error from the first attempt is cleared once the number is valid.
        assertNull(number.getError());
        assertFalse(pay.isFinishing());
        assertFalse(payments.paid(502));
        assertNull(payments.card(ann.id));
    }

    @Test
    public void theCardOnFilePays() throws Exception {
        // Acceptance stays off here: paying with the saved card needs no new payment method.
        payments.saveCard(ann, "pm_mastercard_4444_0939_1");
        payments.quote(503, ann.id, "Ride for Mia", 1000);
        Activity pay = payScreen(503);
        // The saved card shows masked with its expiry, and the change-card layout is hidden.
        assertEquals("xxxx-xxxx-xxxx-4444   exp: 09/39", text(pay, R.id.credit_card_info_text));
        assertEquals(View.GONE, pay.findViewById(R.id.changeCreditCardLayout).getVisibility());
        pay.findViewById(R.id.station_command_button).performClick();
        AppDriver.waitFor(pay::isFinishing);
        // 1000 cents fare + 200 booking fee = 1200 cents, with no tip.
        assertEquals(1200, payments.paymentFor(503).amountCents);
        assertEquals("4444", payments.paymentFor(503).card.last4);
    }

    @Test
    public void aChangedFareAPaidTaskAndAnotherUsersTaskAreRefused() throws Exception {
        Payments.Card card = payments.saveCard(ann, "pm_visa_4242_1230_1");
        payments.quote(503, ann.id, "Ride for Mia", 1000);
        Activity pay = payScreen(503);
        // The fare changes after the screen loaded its total, so the tap sends the old amount and
        // the server refuses it as not matching.
        payments.quote(503, ann.id, "Ride for Mia and Leo", 1500);
        pay.findViewById(R.id.station_command_button).performClick();
        AppDriver.waitFor(() -> latestAlert() != null);
        assertEquals("The amount doesn't match the fare of this request. Please check the total.", latestAlert());
        assertFalse(payments.paid(503));

        // Paying directly on the server makes the next pay screen hit the already-paid check as
        // soon as it loads.
        payments.charge(ann, payments.fares.get(503L), 0, card);
        // Clears the earlier alert so that latestAlert only sees the one from the next screen.
        ShadowAlertDialog.reset();
        payScreen(503);
        assertEquals("This request has been paid already.", latestAlert());
        // Quoted to user 999 rather than the signed-in user, so the screen reports the request as
        // not found.
        payments.quote(504, 999, "Someone else's ride", 1000);
        ShadowAlertDialog.reset();
        payScreen(504);
        assertEquals("This request was not found.", latestAlert());
    }

    @Test
    public void paymentMethodsShowTheCardOnFileAndChangeIt() throws Exception {
        Stripe.setAcceptForTests(true);
        payments.saveCard(ann, "pm_visa_4242_1230_1");
        // With cc_only and type UC the same activity acts as a payment-method screen, titled
        // "Payment method", with a Save button and no tip row.
        Activity methods = open(PaymentActivity.class, new Intent().putExtra("cc_only", true).putExtra("transaction_type", "UC"));
        AppDriver.waitFor(() -> AppDriver.texts(methods).contains("Save"));
        assertEquals("Payment method", methods.getTitle().toString());
        assertEquals("xxxx-xxxx-xxxx-4242   exp: 12/30", text(methods, R.id.credit_card_info_text));
        assertFalse(AppDriver.texts(methods).contains("Tip"));

        // Opens card entry. Saving adds a second card, and the newest card becomes the one on
        // file.
        methods.findViewById(R.id.addCreditCardLayout).performClick();
        enterCard(methods, "5555555555554444", "01/41");
        methods.findViewById(R.id.station_command_button).performClick();
        AppDriver.waitFor(methods::isFinishing);

        assertEquals(2, payments.cards.get(ann.id).size());
        assertEquals("mastercard", payments.card(ann.id).brand);
        assertEquals("01/41", payments.card(ann.id).expiry);
        // Saving only finishes the screen and starts nothing else.
        assertNull(shadowOf(methods).getNextStartedActivity());
    }

    @Test
    public void paidServicesSignUpAddsACardAndOpensAPaidRequest() throws Exception {
        Stripe.setAcceptForTests(true);
        // false selects the rides offer, titled for drivers and priced per ride. The next test
        // passes true for the sitting offer.
        Activity offer = open(PaidServicesActivity.class, new Intent().putExtra("childcare_or_ride", false));
        AppDriver.waitFor(() -> AppDriver.texts(offer).contains("Add a card"));
        assertEquals("Kango Drivers", offer.getTitle().toString());
        assertTrue(AppDriver.texts(offer).containsAll(java.util.Arrays.asList("Ride", "$9.00 / ride", "Booking fee", "$2.00")));

        // With no card on file, the action starts card entry for a result. That intent is kept so
        // the result can be delivered back at the end.
        offer.findViewById(R.id.btn_action).performClick();
        AppDriver.waitFor(() -> shadowOf(offer).peekNextStartedActivityForResult() != null);
        Intent toCard = shadowOf(offer).peekNextStartedActivityForResult().intent;
        Activity card = driver.next(offer);
        assertTrue(card instanceof PaymentActivity);
        AppDriver.waitFor(() -> AppDriver.texts(card).contains("Save and Continue"));
        enterCard(card, "4242424242424242", "12/40");
        card.findViewById(R.id.station_command_button).performClick();
        AppDriver.waitFor(card::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        // After the card is saved, the card screen itself opens a paid request of type R before
        // finishing.
        Intent request = shadowOf(card).getNextStartedActivity();
        assertEquals(RequestActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("R", request.getStringExtra("type"));
        assertTrue(request.getBooleanExtra("post_to_paid", false));
        assertEquals("4242", payments.card(ann.id).last4);
        // The sign-up is recorded as R on the server, and the role changes both on the server user
        // and in the app's stored role.
        assertEquals("R", payments.signedUp.get(ann.id));
        assertEquals(Payments.SIGNED_UP_ROLE, ann.role);
        assertEquals(Payments.SIGNED_UP_ROLE, KangoUtils.getUserRole());
        // Delivering RESULT_OK back to the offer screen finishes it.
        shadowOf(offer).receiveResult(toCard, Activity.RESULT_OK, null);
        assertTrue(offer.isFinishing());
    }

    @Test
    public void paidServicesWithACardOnFileSignUpAtOnce() throws Exception {
        payments.saveCard(ann, "pm_visa_4242_1230_1");
        Activity offer = open(PaidServicesActivity.class, new Intent().putExtra("childcare_or_ride", true));
        AppDriver.waitFor(() -> AppDriver.texts(offer).contains("Sign up"));
        // With a card on file, the offer names that card and signs up on one tap, without a card
        // screen.
        assertTrue(AppDriver.texts(offer).contains("Your Visa card ending in 4242 will be charged."));

        offer.findViewById(R.id.btn_action).performClick();
        AppDriver.waitFor(() -> AppDriver.texts(offer).contains("Close"));
        assertTrue(AppDriver.texts(offer).contains("You are signed up for Kango Sitters."));
        // After sign-up the price table is hidden and the button turns into Close, which finishes
        // the screen.
        assertEquals(View.GONE, offer.findViewById(R.id.table).getVisibility());
        assertEquals("C", payments.signedUp.get(ann.id));
        assertEquals(Payments.SIGNED_UP_ROLE, KangoUtils.getUserRole());
        offer.findViewById(R.id.btn_action).performClick();
        assertTrue(offer.isFinishing());
    }

    @Test
    public void paymentListShowsTheChargesAndOpensAReceipt() throws Exception {
        payments.quote(505, ann.id, "Ride for Mia", 1250);
        payments.charge(ann, payments.fares.get(505L), 300, payments.saveCard(ann, "pm_visa_4242_1230_1"));
        Activity list = open(PaymentListActivity.class, new Intent());
        ListView rows = list.findViewById(R.id.list);
        AppDriver.waitFor(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Ride for Mia", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.amount)).getText().toString().startsWith("Charged $17.50 on "));
        assertEquals("Tip $3.00, Visa ending in 4242", ((TextView) row.findViewById(R.id.note)).getText().toString());

        rows.performItemClick(row, 0, 0);
        Intent receipt = shadowOf(list).getNextStartedActivity();
        assertEquals(SettingSubViewActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals(driver.server.base("/receipt/") + payments.paymentFor(505).id, receipt.getStringExtra("form_url"));
    }

    @Test
    public void screensLeftWhileLoadingDropTheReply() throws Exception {
        Activity offer;
        Activity list;
        // Both screens are built and destroyed while this thread holds the store's lock. Their
        // loading popups must already be closed, and their replies can only be handled after the
        // screens are gone.
        synchronized (driver.server.store) {
            offer = Robolectric.buildActivity(PaidServicesActivity.class).setup().pause().stop().destroy().get();
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
            list = Robolectric.buildActivity(PaymentListActivity.class).setup().pause().stop().destroy().get();
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        }
        // Lets the delayed replies arrive. Neither the offer text nor the list adapter may be set
        // on a destroyed screen.
        AppDriver.settle();
        assertFalse(AppDriver.texts(offer).contains("Add a card"));
        assertNull(((ListView) list.findViewById(R.id.list)).getAdapter());
    }

    @Test
    public void providerProfileShowsWhatTheServerHolds() throws Exception {
        Payments.Provider bright = provider("Bright Home Care", "bright@example.org", "Babysitting", "Rides to school");
        bright.city = "Austin";
        bright.state = "TX";
        bright.bio = "Sitters and drivers since 2015.";
        bright.team.add(driver.server.store.addUser("Kim Ray", "kim@example.org", "x"));
        bright.reviews.add(5);
        bright.reviews.add(4);
        Activity profile = open(ProviderProfileActivity.class, new Intent().putExtra("user_id", bright.user.id));
        // Waits for the profile to load, shown by a title made from the first word of the
        // provider's name.
        AppDriver.waitFor(() -> "About Bright".equals(profile.getTitle().toString()));

        // The name is shown as the first word followed by the initial of the second.
        assertEquals("Bright H.", text(profile, R.id.title));
        assertEquals("Austin, TX", text(profile, R.id.tv_location));
        // The lowest service price, 900 cents per hour.
        assertEquals("Starting from $9.00 / hour", text(profile, R.id.tv_starting_from));
        // Reviews 5 and 4 average to 4.5, with a count of 2.
        assertEquals("4.5 stars, 2 reviews", text(profile, R.id.tv_rating_count));
        assertEquals(View.GONE, profile.findViewById(R.id.tv_travel_time).getVisibility());
        // Expands the services and team sections. The bio stays out of the shown texts because its
        // section is never opened.
        profile.findViewById(R.id.accordion2).performClick();
        profile.findViewById(R.id.accordion3).performClick();
        assertTrue(AppDriver.texts(profile).containsAll(java.util.Arrays.asList(
                "Babysitting, $18.00 / hour", "Rides to school, $9.00 / hour", "Kim Ray")));
        assertFalse(AppDriver.texts(profile).contains("Sitters and drivers since 2015."));

        // An id that matches no provider gives a not-found alert.
        open(ProviderProfileActivity.class, new Intent().putExtra("user_id", 4242L));
        AppDriver.waitFor(() -> latestAlert() != null);
        assertEquals("This provider was not found.", latestAlert());
    }

    @Test
    public void homeShowsTheServicesAndItsDriversAndSittersPanelOpensTheList() throws Exception {
        provider("Bright Home Care", "bright@example.org", "Babysitting");
        Payments.Provider zoe = provider("Zoe Park", "zoe@example.org", "Rides to school", "Babysitting");
        zoe.user.imageUrl = driver.server.base("/upload/image/files/zoe.jpg");
        // Marks the user as signed up on the server before restarting the app and signing in
        // again, so home reads the new role.
        ann.role = Payments.SIGNED_UP_ROLE;
        payments.signedUp.put(ann.id, "C");
        driver.restartApp();
        driver.signIn(ann);
        Activity home = open(KangaDoActivity.class, new Intent());
        assertTrue(AppDriver.texts(home).containsAll(java.util.Arrays.asList("Book a Driver", "Book a Sitter",
                "Book Kango Sitters", "Book Kango Drivers")));
        assertTrue(home.findViewById(R.id.drive_icon).isShown());
        home.findViewById(R.id.sitter_panel).performClick();
        Activity list = driver.next(home);
        ListView rows = list.findViewById(R.id.listView);
        AppDriver.waitFor(() -> rows.getAdapter() != null);
        // Both providers are listed, and the one added second is at index 1.
        assertEquals("2 sitters and drivers", text(list, R.id.title));
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Zoe Park", ((TextView) row.findViewById(R.id.nameText)).getText().toString());
        assertEquals("Rides to school, Babysitting", ((TextView) row.findViewById(R.id.descriptionText)).getText().toString());

        rows.performItemClick(row, 1, 1);
        Intent profile = shadowOf(list).getNextStartedActivity();
        assertEquals(ProviderProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The tap opens the profile for that provider's user id.
        assertEquals(zoe.user.id, profile.getLongExtra("user_id", 0));
    }
}
