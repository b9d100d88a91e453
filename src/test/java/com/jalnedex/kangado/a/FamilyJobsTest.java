/*
 * Drives the child, account and saved-address screens under Robolectric against the stub server
 * held by a new AppDriver, which is created before each test and stopped after it. Tests sign a
 * user in, start a screen with the extras its callers use, fill in fields and press buttons. They
 * then check both the family records the server stored and what DonevilleDataFetch leaves in
 * AppState once runStartedServices has run. Geocoder shadows are chosen per test through @Config,
 * so address screens get an immediate, fixed answer. Helpers type into fields, read texts and
 * alerts, open the child screen for adding or editing and pick a date in its picker.
 */
package com.jalnedex.kangado.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.KangoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubserver.Family;
import stubserver.Store;

/** Children, photo upload, account and home address, place search and saved addresses. */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest {

    /**
     * The device's geocoder, which has no answer here. Robolectric shadows only the reverse lookup; the forward
     * lookup that AddressActivity makes would wait 15 s for a geocoding service.
     */
    @Implements(Geocoder.class)
    public static class NoGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // An empty list makes the forward lookup return at once with no match.
            return new ArrayList<>();
        }
    }

    /** A geocoder that finds no place by name and puts every location fix at 5 Elm St, Springfield, with no country. */
    @Implements(Geocoder.class)
    public static class ElmStreetGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // Forward lookups find nothing, just as with NoGeocoder.
            return new ArrayList<>();
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // No country is set, so the address has only a street number, a street and a locality;
            // the last test checks that such a fix is still used and saved.
            Address here = new Address(Locale.US);
            here.setSubThoroughfare("5");
            here.setThoroughfare("Elm St");
            here.setLocality("Springfield");
            // Returns one fixed address whatever coordinates or maxResults are passed in.
            return List.of(here);
        }
    }

    private AppDriver driver;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new driver and signs in on its own, except the sign-up test, which
        // registers a user instead.
        driver = new AppDriver();
    }

    @After
    public void stopServer() {
        driver.stop();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown yet, so a caller that goes straight to
        // startsWith fails with an exception.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The child screen as the profile screen opens it: add (childId 0) or edit. */
    private Activity openChild(Store.User user, long childId, boolean readOnly) throws Exception {
        // addChild is derived from childId being 0, and readOnly picks the view screen over the
        // editor.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildEntryActivity.class)
                .putExtra("addChild", childId == 0).putExtra("userId", user.id)
                .putExtra("childId", childId).putExtra("readOnly", readOnly);
        return driver.start(intent);
    }

    /** Picks the birth date in the date picker that the field opens. */
    private static void pickBirthDate(Activity entry, int year, int month, int day) {
        entry.findViewById(R.id.childeditbirthdate).performClick();
        // Idling the looper lets the click show the date dialog before it is taken as the latest
        // dialog.
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is March; the tests' 2017, 2, 4 comes out
        // as Mar 4, 2017.
        picker.getDatePicker().updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addingAChildSavesItOnTheServerAndTheChildrenFetchBringsItBack() throws Exception {
        Store.User user = driver.signIn("Ann Lee", "ann@example.org");
        Activity entry = openChild(user, 0, false);
        type(entry, R.id.childeditfirstname, "Mia");
        type(entry, R.id.childeditlastname, "Lee");
        pickBirthDate(entry, 2017, 2, 4);
        ((Spinner) entry.findViewById(R.id.childeditgrade)).setSelection(3);
        // The booster button gives seat B, which the test checks both on the server and as the
        // seatType char in the result intent.
        entry.findViewById(R.id.button_seatbooster).performClick();
        entry.findViewById(R.id.childsavebutton).performClick();
        // No photo yet: the screen asks, and the user saves anyway.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_save).performClick();
        // Saving is asynchronous, so finishing the screen is the sign that the server accepted the
        // child.
        AppDriver.waitFor(entry::isFinishing);

        Family.Child child = driver.server.family.children(user.id).get(0);
        assertEquals("Mia Lee", child.name());
        assertEquals("Mar 4, 2017", child.birthDate);
        assertEquals("2nd grade", child.grade);
        assertEquals("B", child.seat);
        // The result intent reports the new child's server id and its seat as a char extra.
        Intent result = shadowOf(entry).getResultIntent();
        assertEquals(child.id, result.getLongExtra("childId", 0));
        assertEquals('B', result.getCharExtra("seatType", ' '));

        // Running the started services performs the children fetch; the entry it puts in AppState
        // must have the same id, the full name, and the seat char in its status.
        driver.runStartedServices();
        DonevilleDataFetch.PersonEntry fetched = (DonevilleDataFetch.PersonEntry) AppState.getChildren().get(0);
        assertEquals(child.id, fetched.id);
        assertEquals("Mia Lee", fetched.name);
        assertEquals('B', fetched.status);
    }

    @Test
    public void viewingAChildShowsTheDetailsTheServerHolds() throws Exception {
        Store.User user = driver.signIn("Ann Lee", "ann@example.org");
        Family.Child child = driver.server.family.addChild(user.id, "Mia", "Lee", 'C');
        // Fields set directly on the server's record are what the read-only screen must show.
        child.birthDate = "Mar 4, 2017";
        child.grade = "2nd grade";
        Activity view = openChild(user, child.id, true);
        // Waiting for the details container to become visible makes sure the fetched details are
        // laid out before the texts are read.
        AppDriver.waitFor(() -> view.findViewById(R.id.childdetails_container).getVisibility() == View.VISIBLE);

        List<String> texts = AppDriver.texts(view);
        assertTrue(texts.contains("Mia Lee"));
        // Period counts whole years up to today, so the expected age changes only on each March 4.
        assertTrue(texts.contains("Age " + Period.between(LocalDate.of(2017, 3, 4), LocalDate.now()).getYears()));
        assertTrue(texts.contains("Grade 2nd grade"));
        // Seat C is shown as Car seat, and the title is About plus the first name.
        assertTrue(texts.contains("Seat selection Car seat"));
        assertEquals("About Mia", view.getTitle().toString());
    }

    @Test
    public void editingAChildChangesItAndDeletingRemovesIt() throws Exception {
        Store.User user = driver.signIn("Ann Lee", "ann@example.org");
        Family.Child child = driver.server.family.addChild(user.id, "Mia", "Lee", 'C');
        Activity edit = openChild(user, child.id, false);
        // Waits until the editor shows the server's first name, so the loaded value cannot
        // overwrite what is typed next.
        AppDriver.waitFor(() -> text(edit, R.id.childeditfirstname).equals("Mia"));
        type(edit, R.id.childeditfirstname, "Maya");
        // The none button stores seat N.
        edit.findViewById(R.id.button_seatnone).performClick();
        edit.findViewById(R.id.childsavebutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_save).performClick();
        AppDriver.waitFor(edit::isFinishing);
        // child is the server's own record, so the saved edit shows in it without a reload.
        assertEquals("Maya Lee", child.name());
        assertEquals("N", child.seat);
        driver.runStartedServices();
        assertEquals("Maya Lee", ((DonevilleDataFetch.PersonEntry) AppState.getChildren().get(0)).name);

        // A new editor loads the edited child before delete is pressed.
        Activity again = openChild(user, child.id, false);
        AppDriver.waitFor(() -> text(again, R.id.childeditfirstname).equals("Maya"));
        // Delete finishes the screen with no dialog to answer, unlike save, and removes the child
        // from the server.
        again.findViewById(R.id.button_deletechild).performClick();
        AppDriver.waitFor(again::isFinishing);
        assertTrue(driver.server.family.children(user.id).isEmpty());
        driver.runStartedServices();
        // After the children fetch runs again, AppState holds no children.
        assertTrue(AppState.getChildren().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChildPhotoIsUploadedAndSavedWithTheChild() throws Exception {
        Store.User user = driver.signIn("Ann Lee", "ann@example.org");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real JPEG is registered as the content of a media URI, so the screen reads actual
        // image bytes when it opens the picked photo.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg.toByteArray()));

        Activity entry = openChild(user, 0, false);
        entry.findViewById(R.id.childimage).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's item with id 2 is invoked through its listener, and the next started
        // activity is treated as the chooser whose result carries the picked URI.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        Intent chooser = shadowOf(entry).getNextStartedActivity();
        shadowOf(entry).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // photoPath is set once the upload returns, and it must be an uploaded image's URL that
        // contains child- followed by the user id.
        AppDriver.waitFor(() -> ((ChildEntryActivity) entry).photoPath != null);
        String url = ((ChildEntryActivity) entry).photoPath;
        assertTrue(driver.server.family.images.containsKey(url));
        assertTrue(url.contains("/upload/image/files/child-" + user.id));

        type(entry, R.id.childeditfirstname, "Mia");
        type(entry, R.id.childeditlastname, "Lee");
        entry.findViewById(R.id.button_seatcar).performClick();
        // With a photo present, save finishes without the dialog the photo-less saves have to
        // answer.
        entry.findViewById(R.id.childsavebutton).performClick();
        AppDriver.waitFor(entry::isFinishing);
        // The child on the server keeps the uploaded URL as its photo.
        assertEquals(url, driver.server.family.children(user.id).get(0).photo);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDeletedChildPhotoIsNoLongerShownNorSaved() throws Exception {
        Store.User user = driver.signIn("Ann Lee", "ann@example.org");
        Family.Child child = driver.server.family.addChild(user.id, "Mia", "Lee", 'C');
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The photo URL is built on the server's upload base, and its bytes are put in the image
        // store so the editor can load them.
        child.photo = driver.server.base("/upload/image/") + "files/child-mia.jpg";
        driver.server.family.images.put(child.photo, jpeg.toByteArray());
        Activity edit = openChild(user, child.id, false);
        ImageView photo = edit.findViewById(R.id.childimage);
        // Waits for both the path and a drawable other than the default avatar, so the photo has
        // really loaded.
        AppDriver.waitFor(() -> ((ChildEntryActivity) edit).photoPath != null && photo.getDrawable() != AppState.getDefaultAvatar());

        photo.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item id 3 puts the default avatar back at once, with no server round trip needed before
        // the assertSame.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(3));
        assertSame(AppState.getDefaultAvatar(), photo.getDrawable());
        edit.findViewById(R.id.childsavebutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_save).performClick();
        AppDriver.waitFor(edit::isFinishing);
        // Saving after the removal stores an empty string as the photo.
        assertEquals("", child.photo);
    }

    @Test
    public void theBirthDateIsSetWhenTheScreenTurnsWithThePickerOpen() throws Exception {
        Store.User user = driver.signIn("Ann Lee", "ann@example.org");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildEntryActivity.class)
                .putExtra("addChild", true).putExtra("userId", user.id).putExtra("readOnly", false);
        // The activity is built through ActivityController rather than driver.start so the test
        // can recreate it.
        ActivityController<ChildEntryActivity> controller = Robolectric.buildActivity(ChildEntryActivity.class, intent).setup();
        controller.get().findViewById(R.id.childeditbirthdate).performClick();
        ShadowLooper.idleMainLooper();
        // recreate destroys and rebuilds the activity while the picker is open, as a rotation
        // does; the dialog taken after it must set the field on the new instance.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(2017, 2, 4);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The date is read from controller.get(), the rebuilt activity, not from the one that
        // opened the picker.
        assertEquals("Mar 4, 2017", text(controller.get(), R.id.childeditbirthdate));
    }

    @Test
    public void aChildWithoutARequiredFieldIsNotSentAndARefusedSaveShowsTheServersMessage() throws Exception {
        Store.User user = driver.signIn("Ann Lee", "ann@example.org");
        Activity entry = openChild(user, 0, false);
        entry.findViewById(R.id.childsavebutton).performClick();
        // An empty first name stops the save, with an error on the field.
        assertNotNull(((EditText) entry.findViewById(R.id.childeditfirstname)).getError());
        type(entry, R.id.childeditfirstname, "Mia");
        type(entry, R.id.childeditlastname, "Lee");
        entry.findViewById(R.id.childsavebutton).performClick();
        // With both names present, the missing seat choice is reported in an alert.
        assertTrue(latestAlert().startsWith("Please indicate whether"));

        // A date next year passes the screen's own checks but is refused by the server, and the
        // server's message is shown word for word.
        int nextYear = LocalDate.now().getYear() + 1;
        // Month 0 is January, so the expected text is Jan 15 followed by next year.
        pickBirthDate(entry, nextYear, 0, 15);
        entry.findViewById(R.id.button_seatcar).performClick();
        entry.findViewById(R.id.childsavebutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_save).performClick();
        AppDriver.waitFor(() -> latestAlert().startsWith("The birth date"));
        assertEquals("The birth date Jan 15, " + nextYear + " is not a past date.", latestAlert());
        assertFalse(entry.isFinishing());
        // After the refusal the screen stays open and the server holds no child.
        assertTrue(driver.server.family.children(user.id).isEmpty());
    }

    @Test
    @Config(shadows = NoGeocoder.class)
    public void aNewUserSetsUpTheAccountAndHomeAddressAfterSignUp() throws Exception {
        driver.restartApp();
        // The screen the launch screen opens is the one holding the sign-up button.
        Activity main = driver.next(driver.launch());
        main.findViewById(R.id.signup).performClick();
        Activity register = driver.next(main);
        type(register, R.id.et_full_name, "Ann Lee");
        type(register, R.id.et_email_address, "ann@example.org");
        type(register, R.id.et_password, "secret1");
        register.findViewById(R.id.btn_submit_request).performClick();
        AppDriver.waitFor(register::isFinishing);
        // Once registration has finished, returning to the main screen makes it open the next
        // screen, which must be the address setup.
        driver.returnTo(main);
        Activity setup = driver.next(main);
        assertTrue(setup instanceof AddressActivity);
        // The first name is split from the full name given at sign-up, so Ann Lee gives Ann.
        AppDriver.waitFor(() -> text(setup, R.id.first_name_edit).equals("Ann"));

        type(setup, R.id.address1_edit, "12 Main St");
        type(setup, R.id.city_edit, "Springfield");
        type(setup, R.id.state_edit, "IL");
        // A three-digit zip is refused on the device with a toast, and the server's zip stays
        // empty.
        type(setup, R.id.zip_code_edit, "627");
        setup.findViewById(R.id.save_button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please enter your zip code"));
        Store.User user = driver.server.store.userByEmail("ann@example.org");
        assertEquals("", driver.server.family.account(user.id).zip);

        type(setup, R.id.zip_code_edit, "62704");
        // A five-digit zip saves, and the first saved address, labeled Home, joins street, city,
        // state and zip as 12 Main St, Springfield, IL 62704.
        setup.findViewById(R.id.save_button).performClick();
        AppDriver.waitFor(setup::isFinishing);
        Family.Account account = driver.server.family.account(user.id);
        assertEquals("62704", account.zip);
        assertEquals("Springfield", account.city);
        Family.Address home = driver.server.family.addresses(user.id).get(0);
        assertEquals("Home", home.label);
        assertEquals("12 Main St, Springfield, IL 62704", home.address);
    }

    @Test
    @Config(shadows = NoGeocoder.class)
    public void theAccountScreenShowsTheServersDetailsAndSavesChangedNames() throws Exception {
        Store.User user = driver.signIn("Ann Lee", "ann@example.org");
        Family.Account account = driver.server.family.account(user.id);
        account.street = "12 Main St";
        account.zip = "62704";
        Activity setup = driver.start(new Intent(RuntimeEnvironment.getApplication(), AddressActivity.class));
        // The zip appearing shows that the server's account details have loaded.
        AppDriver.waitFor(() -> text(setup, R.id.zip_code_edit).equals("62704"));
        assertEquals("Ann", text(setup, R.id.first_name_edit));
        assertEquals("12 Main St", text(setup, R.id.address1_edit));

        // Changing only the last name updates the server user's full name.
        type(setup, R.id.last_name_edit, "Park");
        setup.findViewById(R.id.save_button).performClick();
        AppDriver.waitFor(setup::isFinishing);
        assertEquals("Ann Park", user.fullName);
        // The Home address is joined from the parts that are set, here only street and zip.
        assertEquals("12 Main St, 62704", driver.server.family.addresses(user.id).get(0).address);
    }

    @Test
    @Config(shadows = ElmStreetGeocoder.class)
    public void theLocationFillsOnlyAnAccountWithoutAddressAndAFixWithoutCountryIsSaved() throws Exception {
        Store.User user = driver.signIn("Ann Lee", "ann@example.org");
        driver.server.family.account(user.id).street = "12 Main St";
        KangoUtils.setNextScreen("address");
        Activity stored = driver.start(new Intent(RuntimeEnvironment.getApplication(), AddressActivity.class));
        AppDriver.waitFor(() -> text(stored, R.id.address1_edit).equals("12 Main St"));
        // The user allows location only now, after the stored address has loaded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permission callback is called by hand with the request code the screen itself used,
        // because granting in the shadow does not call it.
        stored.onRequestPermissionsResult(shadowOf(stored).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        LocationManager locations = (LocationManager) stored.getSystemService(Context.LOCATION_SERVICE);
        // No location updates are requested, since this account already has a street.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Clearing the street makes the second screen an account without an address, so it should
        // use the location.
        driver.server.family.account(user.id).street = "";
        KangoUtils.setNextScreen("address");
        Activity setup = driver.start(new Intent(RuntimeEnvironment.getApplication(), AddressActivity.class));
        AppDriver.waitFor(() -> text(setup, R.id.first_name_edit).equals("Ann"));
        // A bare fix from the best enabled provider is enough, since ElmStreetGeocoder turns any
        // fix into 5 Elm St.
        shadowOf(locations).simulateLocation(new Location(locations.getBestProvider(new Criteria(), true)));
        AppDriver.waitFor(() -> text(setup, R.id.address1_edit).equals("5 Elm St"));
        setup.findViewById(R.id.save_button).performClick();
        AppDriver.waitFor(setup::isFinishing);
        // The street from a fix with no country is saved to the account.
        assertEquals("5 Elm St", driver.server.family.account(user.id).street);
    }

    @Test
    public void aSearchedPlaceIsSavedAsAnAddressAndHandedBack() throws Exception {
        Store.User user = driver.signIn("Ann Lee", "ann@example.org");
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), AddressesListActivity.class)
                .putExtra("type", 100).putExtra("title", "Pick up at").putExtra("code", 0L);
        Activity list = driver.start(pick);
        list.findViewById(R.id.search_address_button).performClick();
        // The search intent is peeked before driver.next takes the screen, because it is needed
        // later to send the result back to the list.
        Intent searchIntent = shadowOf(list).peekNextStartedActivityForResult().intent;
        Activity search = driver.next(list);
        type(search, R.id.address_search_edit, "elementary springfield");
        search.findViewById(R.id.address_search_button).performClick();
        // The status text changes when results have arrived, and this query matches one place.
        AppDriver.waitFor(() -> text(search, R.id.address_search_status).equals("Tap a place to use it"));
        ListView results = search.findViewById(R.id.address_results_list);
        assertEquals(1, results.getAdapter().getCount());

        results.performItemClick(null, 0, 0);
        AppDriver.waitFor(search::isFinishing);
        Family.Address saved = driver.server.family.addresses(user.id).get(0);
        assertEquals("Lincoln Elementary School", saved.label);
        assertEquals("1200 Maple Ave, Springfield, IL 62704, USA", saved.address);
        // The saved address takes the place's name as its label and the place's latitude, compared
        // within 1e-9.
        assertEquals(39.7851, saved.lat, 1e-9);

        // Once the search result is handed to the list, the list finishes at once and returns the
        // saved address's id as a String, along with its label.
        shadowOf(list).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(String.valueOf(saved.id), result.getStringExtra("code"));
        assertEquals("Lincoln Elementary School", result.getStringExtra("label"));
        driver.runStartedServices();
        // The addresses fetch leaves the one new address in AppState.
        assertEquals(1, AppState.getAddresses().size());
    }

    @Test
    public void aSavedAddressIsPickedForARequest() throws Exception {
        Store.User user = driver.signIn("Ann Lee", "ann@example.org");
        // Home has no coordinates and School has; both are listed.
        Family.Address home = driver.server.family.addAddress(user.id, "Home", "12 Main St, Springfield", null, null);
        Family.Address school = driver.server.family.addAddress(user.id, "School", "2300 Oak St, Springfield", 39.81, -89.64);
        // The addresses fetch is started by hand and run, so AppState holds both addresses before
        // the list screen opens.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(),
                DonevilleDataFetch.class).setData(Uri.parse("addresses")));
        driver.runStartedServices();

        Intent pick = new Intent(RuntimeEnvironment.getApplication(), AddressesListActivity.class)
                .putExtra("type", 200).putExtra("title", "Drop off at").putExtra("code", school.id);
        Activity list = driver.start(pick);
        ListView addresses = list.findViewById(R.id.addresses_list);
        assertEquals(2, addresses.getChildCount());
        assertEquals(View.VISIBLE, addresses.getChildAt(1).findViewById(R.id.address_check_icon).getVisibility());
        assertEquals(View.INVISIBLE, addresses.getChildAt(0).findViewById(R.id.address_check_icon).getVisibility());

        // Clicking Home finishes the list at once and returns its id as a String, along with its
        // label and address text.
        addresses.performItemClick(addresses.getChildAt(0), 0, 0);
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(String.valueOf(home.id), result.getStringExtra("code"));
        assertEquals("Home", result.getStringExtra("label"));
        assertEquals("12 Main St, Springfield", result.getStringExtra("address"));
    }
}
