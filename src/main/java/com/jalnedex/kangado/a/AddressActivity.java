/*
 * Shows and edits the signed-in user's name, postal address, phone number and profile photo,
 * loading the stored values from the web service when the screen opens and posting them back on
 * Save. Three AsyncTask subclasses do the slow work and set their shared field (serverTask,
 * geocodeTask, uploadTask) back to null when they finish or are cancelled. Their results come back
 * on the UI thread, where they fill fields, show an alert or close the screen. Location fixes are
 * reverse-geocoded into the address fields until the server supplies an address, which hasAddress
 * records. Camera captures (request code 99) and gallery picks (request code 100) return through
 * onActivityResult and start an image upload.
 */
package com.jalnedex.kangado.a;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.ProfileImageView;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

import app.friends.ApiResponse;

/**
 * The activity is its own LocationListener, so this instance is what requestLocationUpdates
 * registers and what removeUpdates unregisters in onDestroy.
 */
public class AddressActivity extends AppCompatActivity
        implements LocationListener {
    /**
     * Holds the most recent web-service task. Each new request replaces it, and
     * handleAccountResult or onCancelled reset it to null.
     */
    private ServerRequestTask serverTask = null;

    /**
     * Like serverTask, these hold the running geocode and upload tasks and are reset to null on
     * completion or cancellation.
     */
    private GeocodeTask geocodeTask = null;
    private ImageUploadTask uploadTask = null;
    /**
     * Root of the view tree, used as the anchor for the upload progress popup. It is set in
     * onCreate after setContentView.
     */
    View rootView;
    LocationManager locationManager;
    /**
     * Country code from reverse geocoding or from the loaded account. saveAccount sends it as
     * param8 only when it is non-empty.
     */
    String countryCode;
    /**
     * Phone number as last loaded from the server or as normalized during a save.
     */
    String phone;
    boolean hasAddress;
    /**
     * Counts saves rejected for an invalid phone number. After two rejections saveAccount accepts
     * the number.
     */
    int phoneAttempts;
    /**
     * Content URI the camera writes into. It must still be set when onActivityResult runs so the
     * captured file can be uploaded.
     */
    Uri photoUri;

    /**
     * Read from the pre_initialization extra. This mode hides the name fields, keeps the welcome
     * area, makes the photo tappable, requires a zip code and sends the time zone.
     */
    boolean preInitialization;
    /**
     * Read from the fb_initialization extra. It also requires a zip code, hides the profile image
     * and keeps the phone field visible in pre-initialization mode.
     */
    boolean fbInitialization;

    /**
     * Result launchers have to be registered before the activity reaches STARTED, so they are
     * created as field initializers.
     */
    private final ActivityResultLauncher<String> locationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> onLocationPermissionResult(granted));
    private final ActivityResultLauncher<String> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> onCameraPermissionResult(granted));

    /**
     * Returns true when coarse location is already granted, and then starts updates unless an
     * address is known. Otherwise it launches the permission request and returns false, and
     * onLocationPermissionResult continues once the user answers. Fetching the manager here gives
     * onDestroy something to unregister.
     */
    private boolean ensureLocationPermission() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }
        if (!KangoUtils.hasLocationPermission(this)) {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
            return false;
        }
        if (!hasAddress) {
            startLocationUpdates();
        }
        return true;
    }

    private void startLocationUpdates() {
        // The permission is checked again right before requestLocationUpdates, so a revoked
        // permission leads to no request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                if (locationManager == null) {
                    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                }
                if (locationManager != null) {
                    Criteria criteria = new Criteria();
                    // With enabledOnly set to true, only an enabled provider is returned. If none
                    // is enabled, provider is null and requestLocationUpdates throws; the catch
                    // below absorbs this and leaves the fields for manual entry.
                    String provider = locationManager.getBestProvider(criteria, true);
                    // Updates come at most every 5000 ms and only after 50 m of movement. Each one
                    // calls onLocationChanged on this activity.
                    locationManager.requestLocationUpdates(provider, 5000, 50.0f, this);
                }
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * A denied permission leaves the address fields for manual entry, and an address loaded from
     * the server meanwhile keeps its fields.
     */
    private void onLocationPermissionResult(Boolean granted) {
        if (granted && !hasAddress) {
            startLocationUpdates();
        }
    }

    /**
     * A denied camera permission ends the flow without a capture.
     */
    private void onCameraPermissionResult(Boolean granted) {
        if (granted) {
            startCameraIntent();
        }
    }

    /**
     * Starts the capture right away when the permission is held. Otherwise the launcher asks, and
     * onCameraPermissionResult starts the capture if it is granted.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCameraIntent();
        }
        else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    /**
     * Creates an empty JPEG in the app's external pictures directory, exposes it through
     * FileProvider and asks a camera app to write the photo into it. Returns true only when the
     * capture intent was sent.
     */
    private boolean startCameraIntent() {
        boolean started = false;

        // createTempFile appends random characters to this prefix, so two captures within the same
        // second still get distinct files.
        String photoName = "ridely_" +
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image;
        try {
            image = File.createTempFile(photoName, ".jpg", storageDir);
            // The authority must equal the one declared for the FileProvider in the app manifest,
            // or getUriForFile throws.
            photoUri = FileProvider.getUriForFile(this, "com.jalnedex.kangado.a.fileprovider", image);
        }
        catch (Exception ex) {
            // No URI of an earlier capture is reused.
            photoUri = null;
            KangoUtils.showAlertDialog(AddressActivity.this, 0, "Ridely", ex.getLocalizedMessage());
        }
        if (photoUri != null) {
            // start camera
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The grant flags let the camera app write through the content URI without holding a
            // storage permission itself.
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Request code 99 sends the result to the camera branch of onActivityResult, which
            // uploads photoUri.
            startActivityForResult(cameraIntent, 99);
            started = true;
        }

        return started;
    }

    /**
     * The reply reaches handleAccountResult with type UserProfileData/getAccount and fills the
     * form.
     */
    private void loadAccount() {
        // load account data from the web service
        String url = "UserProfileData/getAccount/" + KangoUtils.getUserId();
        serverTask = new ServerRequestTask();
        serverTask.execute(url);
    }

    /**
     * Validates the form, builds a JSON body of numbered params, adds a geocoded position and
     * posts it. A failed check marks the field and returns without sending. On success
     * handleAccountResult stores the role and name and finishes the activity.
     */
    void saveAccount() {
        try {
            String url = "UserProfileData/setAccount/" + KangoUtils.getUserId();
            JSONObject data = new JSONObject();
            // Comma-joined address used only for geocoding, e.g. "1 Main
            // St,Springfield,IL,62701,US". It ends with a comma when countryCode is empty or
            // unknown.
            StringBuilder sbAddress = new StringBuilder();
            // The name fields are shown only outside pre-initialization. First name is required;
            // an empty last name is sent as an empty string.
            if (!preInitialization) {
                // save first/last name
                EditText editText = findViewById(R.id.first_name_edit);
                if (editText.length() > 0) {
                    data.put("param1", editText.getText().toString());
                }
                else {
                    editText.setError(getString(R.string.invalid_entry));
                    editText.requestFocus();
                    return;
                }
                editText = findViewById(R.id.last_name_edit);
                if (editText.length() > 0) {
                    data.put("param2", editText.getText().toString());
                }
                else {
                    data.put("param2", "");
                }
            }

            // require a zip code to check for drivers/sitters in the area
            if (preInitialization || fbInitialization) {
                EditText editText = findViewById(R.id.zip_code_edit);
                // Four characters or fewer counts as missing: '1234' is rejected and '12345'
                // passes. When neither mode flag is set, the zip code is optional.
                if (editText.length() <= 4) {
                    Toast.makeText(this, "Please enter your zip code, in order to determine if we have Ridely drivers and sitters in your area.",
                                  Toast.LENGTH_LONG).show();
                    editText.requestFocus();
                    return;
                }
            }

            // save address
            EditText editText = findViewById(R.id.address1_edit);
            if (editText.length() > 0) {
                data.put("param4", editText.getText().toString());
                sbAddress.append(editText.getText().toString());
                sbAddress.append(',');
            }

            editText = findViewById(R.id.city_edit);
            if (editText.length() > 0) {
                data.put("param5", editText.getText().toString());
                sbAddress.append(editText.getText().toString());
                sbAddress.append(',');
            }

            editText = findViewById(R.id.state_edit);
            if (editText.length() > 0) {
                data.put("param6", editText.getText().toString());
                sbAddress.append(editText.getText().toString());
                sbAddress.append(',');
            }

            editText = findViewById(R.id.zip_code_edit);
            if (editText.length() > 0) {
                data.put("param7", editText.getText().toString());
                sbAddress.append(editText.getText().toString());
                sbAddress.append(',');
            }

            // The country code is appended last, without a trailing comma.
            if (countryCode != null && countryCode.length() > 0) {
                data.put("param8", countryCode);
                sbAddress.append(countryCode);
            }

            editText = findViewById(R.id.phone_edit);
            String phoneText = editText.getText().toString();
            // Text of up to two characters skips validation. Otherwise an invalid number is
            // rejected on the first and second tries, when phoneAttempts is 0 and then 1, and
            // accepted on the third, when it is 2.
            if (phoneText.length() > 2 && !KangoUtils.isValidPhoneNumber(phoneText) && phoneAttempts < 2) {
                phoneAttempts += 1;
                editText.setError(getString(R.string.invalid_entry));
                editText.requestFocus();
                return;
            }
            // The normalized value is sent as param9 and stored locally even when it is empty or
            // was accepted only on the third try.
            phone = KangoUtils.normalizePhoneNumber(phoneText);
            data.put("param9", phone);
            KangoUtils.savePhoneNumber(this, phone);

            // get geolocation for address
            try {
                Geocoder geocoder = new Geocoder(this);
                // If the lookup fails, including an empty list where get(0) throws, param10 is
                // left out and the typed country code is kept.
                List<Address> addresses = geocoder.getFromLocationName(sbAddress.toString(), 2);
                if (addresses != null) {
                    Address address = addresses.get(0);
                    if (address != null) {
                        if (address.hasLatitude() && address.hasLongitude()) {
                            // Sent as one 'latitude,longitude' string, for example
                            // '41.8781,-87.6298'.
                            data.put("param10", address.getLatitude() + "," + address.getLongitude());
                        }
                        if (address.getCountryCode() != null) {
                            // When the geocoder reports a country code, it replaces the one put
                            // above.
                            data.put("param8", address.getCountryCode());
                        }
                    }
                }
            }
            catch (Exception ignored) {
            }

            // Only pre-initialization sends the short standard-time name of the default time zone,
            // such as 'PST'.
            if (preInitialization) {
                // add timezone on initialization
                data.put("param12", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
            }

            // call the web service to save account data
            serverTask = new ServerRequestTask();
            // The two-argument form makes ServerRequestTask post the JSON body.
            serverTask.execute(url, data);
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Handles both photo sources: 99 is the camera, which wrote into photoUri, and 100 is the
     * gallery chooser, whose picked URI arrives in the intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 99 && photoUri != null) {
                uploadTask = new ImageUploadTask(photoUri);
                uploadTask.execute();
            }
            else if (requestCode == 100) {
                photoUri = data.getData();
                uploadTask = new ImageUploadTask(photoUri);
                uploadTask.execute();
            }
            // Cleared after any successful result so a later result cannot reuse it. A cancelled
            // capture leaves it set until the next startCameraIntent replaces it.
            photoUri = null;
        }
    }

    /**
     * Sets up the toolbar, picks the visible fields for the two mode flags, wires Save and the
     * photo menu, and starts loading the account as its last step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.address_activity);

        // set up toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        KangoUtils.setupToolbar(this, toolbar, true);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // on navigation back button
                        AddressActivity.this.finish();
                    }
                });

        hasAddress = false; // set if address loads from server

        // Location is requested only when a next screen is queued. The queued screen is cleared
        // right after in either case.
        if (KangoUtils.getNextScreen() != null) {
            // check for location permission
            ensureLocationPermission();
        }
        KangoUtils.clearNextScreen();

        Intent intent = getIntent();
        preInitialization = intent.getBooleanExtra("pre_initialization", false);
        fbInitialization = intent.getBooleanExtra("fb_initialization", false);

        // user taps Save button
        findViewById(R.id.save_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveAccount(); // save account data
                    }
                }
        );

        // The popup shown during uploads needs a view of this window as its anchor.
        rootView = findViewById(R.id.save_button).getRootView();

        if (!preInitialization) {
            // hide welcome message/image
            FrameLayout layout = findViewById(R.id.welcome_layout);
            layout.setVisibility(View.GONE);

            ProfileImageView imageView = findViewById(R.id.profile_image);
            imageView.setVisibility(View.GONE);

            // show first/last name inputs
            EditText editText = findViewById(R.id.first_name_edit);
            editText.setVisibility(View.VISIBLE);
            editText = findViewById(R.id.last_name_edit);
            editText.setVisibility(View.VISIBLE);
        }
        else {
            // hide profile image on fb initialization
            if (fbInitialization) {
                ProfileImageView imageView = findViewById(R.id.profile_image);
                imageView.setVisibility(View.GONE);
            }

            // hide first/last name inputs
            EditText editText = findViewById(R.id.first_name_edit);
            editText.setVisibility(View.GONE);
            editText = findViewById(R.id.last_name_edit);
            editText.setVisibility(View.GONE);
            KangoUtils.logAnalyticsCategory(this, "Registration_screen", "address");
        }

        phone = null;
        // In pre-initialization without fb initialization, the phone field and its label are
        // hidden. saveAccount then reads empty text, which skips phone validation.
        if (preInitialization && !fbInitialization) {
            EditText phoneEdit = findViewById(R.id.phone_edit);
            phoneEdit.setVisibility(View.GONE);
            View phoneLabel = findViewById(R.id.phone_lbl);
            phoneLabel.setVisibility(View.GONE);
        }
        else {
            EditText phoneEdit = findViewById(R.id.phone_edit);
            // Formats the digits as they are typed, following the default locale's conventions.
            phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }
        phoneAttempts = 0;

        // The profile image is tappable only in pre-initialization, where it offers capture,
        // gallery and delete choices.
        if (preInitialization) {
            ProfileImageView profileImage = findViewById(R.id.profile_image);
            profileImage.setBorderWidth(2);
            profileImage.setBorderColor(KangoUtils.getColorForCode('T'));
            profileImage.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 'set profile photo' view tapped
                            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(AddressActivity.this, R.style.MenuStyle);
                            PopupMenu popup = new PopupMenu(contextThemeWrapper, AddressActivity.this.findViewById(R.id.profile_image));
                            // Item ids 1, 2 and 3 match the switch below. The camera entry appears
                            // only when a camera exists, and the delete entry only when a profile
                            // image is stored.
                            if (KangoUtils.hasCamera()) {
                                popup.getMenu().add(0, 1, 0, "Take photo");
                            }
                            popup.getMenu().add(0, 2, 0, "Choose from the Gallery");
                            if (KangoUtils.getProfileImage() != null) {
                                popup.getMenu().add(0, 3, 0, "Delete profile photo");
                            }

                            popup.setOnMenuItemClickListener(
                                    new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            // user selects from 'set profile photo' menu
                                            int id = item.getItemId();
                                            switch (id) {
                                                case 1: {
                                                    // check camera permission
                                                    checkCameraPermission();
                                                    break;
                                                }
                                                case 2: {
                                                    Intent addPictureIntent = new Intent();
                                                    addPictureIntent.setType("image/*");
                                                    addPictureIntent.setAction(Intent.ACTION_GET_CONTENT);
                                                    // Request code 100 routes the picked image to the
                                                    // gallery branch of onActivityResult.
                                                    startActivityForResult(Intent.createChooser(addPictureIntent, "Select Picture"), 100);
                                                    break;
                                                }
                                                case 3: {
                                                    // delete profile image from server
                                                    String url = "UserProfileData/deleteProfileImage/" + KangoUtils.getUserId();
                                                    // The reply passes through handleAccountResult. A
                                                    // code-0 reply whose type is neither getAccount nor
                                                    // setAccount changes nothing on screen.
                                                    serverTask = new ServerRequestTask();
                                                    serverTask.execute(url);
                                                    break;
                                                }
                                            }
                                            return false;
                                        }
                                    });
                            popup.show();
                        }
                    }
            );
        }

        loadAccount();
    }

    /**
     * Returning true displays the options menu, although no items are added to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops fixes from reaching a destroyed activity. The null check covers the
        // case where updates were never requested.
        if (locationManager != null) {
            // stop listening for location updates
            try {
                locationManager.removeUpdates(this);
                locationManager = null;
            }
            catch (Exception ignored) {
            }
        }
    }

    // callback for location changes
    @Override
    public void onLocationChanged(Location location) {
        // reverse geocode current location, unless an address has loaded from the server
        if (location != null && !hasAddress) {
            // Each fix starts a new GeocodeTask and overwrites the reference to any task still
            // running, so the last task to finish sets the fields.
            geocodeTask = new GeocodeTask();
            geocodeTask.execute(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Runs the geocoder off the UI thread. Two params (latitude, longitude) mean reverse geocoding
     * into the address fields. A non-null String third param means forward geocoding, whose
     * coordinates are posted as the user's geo location.
     */
    private class GeocodeTask extends AsyncTask {
        /**
         * Set in doInBackground and read in handleAddressResult. AsyncTask runs that method after
         * doInBackground returns, so the branch taken matches the request.
         */
        boolean isReverseGeocode;

        @Override
        protected Address doInBackground(Object... params) {
            Address address = null;

            try {
                if (params.length > 2 && params[2] != null) {
                    // forward geocoding
                    String location = (String) params[2];
                    isReverseGeocode = false;
                    Geocoder geocoder = new Geocoder(AddressActivity.this);
                    List<Address> addresses = geocoder.getFromLocationName(location, 2);
                    if (addresses != null) {
                        // An empty list makes get(0) throw, and the catch below then returns null.
                        // An address without coordinates is also turned into null.
                        address = addresses.get(0);
                        if (address != null && address.hasLatitude() && address.hasLongitude()) {
                            address = addresses.get(0);
                        }
                        else {
                            address = null;
                        }
                    }
                }
                else {
                    // reverse geocoding
                    Double latitude = (Double) params[0];
                    Double longitude = (Double) params[1];
                    isReverseGeocode = true;
                    Geocoder geocoder = new Geocoder(AddressActivity.this);
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 2);
                    if (addresses != null) {
                        address = addresses.get(0);
                    }
                }
            }
            catch (Exception ignored) {
            }

            return address;
        }

        /**
         * Runs on the UI thread through onPostExecute. A null address, from any failure, leaves
         * the screen unchanged.
         */
        protected void handleAddressResult(Address address) {
            // task completed
            geocodeTask = null;
            if (address != null) {
                // if reverse geocoding, set screen address fields
                if (isReverseGeocode) {
                    StringBuilder location = new StringBuilder();
                    String feature = "";
                    String number = "";
                    String street = "";
                    if (address.getFeatureName() != null) {
                        feature = address.getFeatureName();
                    }
                    if (address.getSubThoroughfare() != null) {
                        number = address.getSubThoroughfare();
                    }
                    if (address.getThoroughfare() != null) {
                        street = address.getThoroughfare();
                    }
                    // The feature name is prefixed only when it is present and differs from the
                    // house number. Feature '12', number '12' and street 'Main St' give '12 Main
                    // St'. Feature 'City Hall' with number '1' gives 'City Hall, 1 Main St'.
                    if (feature.length() > 0 && feature.compareTo(number) != 0) {
                        location.append(feature);
                        location.append(", ");
                    }
                    if (number.length() > 0) {
                        location.append(number);
                        location.append(" ");
                    }
                    if (street.length() > 0) {
                        location.append(street);
                    }

                    // set address fields
                    EditText editText;
                    editText = findViewById(R.id.address1_edit);
                    editText.setText(location.toString());
                    editText = findViewById(R.id.city_edit);
                    // Locality, admin area and postal code may be null, and setText(null) leaves
                    // the field empty.
                    editText.setText(address.getLocality());
                    editText = findViewById(R.id.state_edit);
                    editText.setText(address.getAdminArea());
                    editText = findViewById(R.id.zip_code_edit);
                    editText.setText(address.getPostalCode());

                    // Kept for saveAccount, which sends it as param8 and appends it to the
                    // geocoding string.
                    countryCode = address.getCountryCode();
                }
                else {
                    // call web service to set geo location
                    try {
                        String url = "UserProfileData/setUserGeoLocation/" + KangoUtils.getUserId();
                        JSONObject data = new JSONObject();
                        // The coordinates are sent as decimal strings in two separate params.
                        data.put("param1", Double.valueOf(address.getLatitude()).toString());
                        data.put("param2", Double.valueOf(address.getLongitude()).toString());
                        serverTask = new ServerRequestTask();
                        serverTask.execute(url, data);
                    }
                    catch (Exception ignored) {
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // task cancelled
            geocodeTask = null;
        }

        @Override
        protected void onPostExecute(Object obj) {
            handleAddressResult((Address) obj);
        }
    }

    /**
     * Params are (url) or (url, JSONObject). Any exception becomes a code -99 result, so
     * onPostExecute always receives an ApiResponse.
     */
    public class ServerRequestTask extends AsyncTask {
        /**
         * Assigned only on the exception path, and the same value is returned directly.
         */
        ApiResponse result;
        @Override
        protected ApiResponse doInBackground(Object... params) {
            try {
                String url = (String) params[0];
                JSONObject data = null;
                // data stays null for the one-argument form used by getAccount and
                // deleteProfileImage.
                if (params.length > 1 && params[1] != null) {
                    data = (JSONObject) params[1];
                }
                return KangoUtils.postJsonObject(AddressActivity.this, url, data);
            }
            catch (Exception ex) {
                return result = new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
            }
        }

        /**
         * Dispatches on result.type, which is compared against request paths. getAccount fills the
         * form; setAccount stores the role and name, then closes the screen. A nonzero code shows
         * the server message, and an exception while reading the reply shows its message.
         */
        protected void handleAccountResult(ApiResponse result) {
            // task completed
            serverTask = null;
            if (result.code == 0) {
                try {
                    // The reply's numbering is one higher than what setAccount sends: param5 is
                    // the address line, param6 city, param7 state, param8 zip, param9 country code
                    // and param10 phone. param3 is the image URL.
                    if (result.type.compareTo("UserProfileData/getAccount") == 0) {
                        if (result.data.has("param1")) {
                            EditText editText = findViewById(R.id.first_name_edit);
                            editText.setText(result.data.getString("param1"));
                        }
                        if (result.data.has("param2")) {
                            EditText editText = findViewById(R.id.last_name_edit);
                            editText.setText(result.data.getString("param2"));
                        }
                        ImageView imageView;
                        String imageUrl = null;
                        if (result.data.has("param3")) {
                            imageUrl = result.data.getString("param3");
                        }
                        imageView = findViewById(R.id.profile_image);
                        if (imageUrl != null) {
                            // The group icon serves as the placeholder while the image loads, and
                            // as the image itself when no URL is stored.
                            KangoUtils.loadImage(imageView, imageUrl, AppState.getGroupIcon());
                        } else {
                            imageView.setImageDrawable(AppState.getGroupIcon());
                        }

                        if (result.data.has("param5")) {
                            EditText editText = findViewById(R.id.address1_edit);
                            editText.setText(result.data.getString("param5"));
                            // hasAddress becomes true only for address line or city. Once set,
                            // no location updates start and fixes from updates that onCreate
                            // already started are ignored.
                            hasAddress = true;
                        }
                        if (result.data.has("param6")) {
                            EditText editText = findViewById(R.id.city_edit);
                            editText.setText(result.data.getString("param6"));
                            hasAddress = true;
                        }
                        if (result.data.has("param7")) {
                            EditText editText = findViewById(R.id.state_edit);
                            editText.setText(result.data.getString("param7"));
                        }
                        if (result.data.has("param8")) {
                            EditText editText = findViewById(R.id.zip_code_edit);
                            editText.setText(result.data.getString("param8"));
                        }
                        if (result.data.has("param9")) {
                            countryCode = result.data.getString("param9");
                        }
                        if (result.data.has("param10")) {
                            phone = result.data.getString("param10");
                            EditText editText = findViewById(R.id.phone_edit);
                            editText.setText(phone);
                        }
                    } else if (result.type.compareTo("UserProfileData/setAccount") == 0) {
                        int userType = 0;
                        if (result.data.has("param1")) {
                            // param1 is a numeric string. A non-number throws, the alert below
                            // shows the error, and the screen stays open.
                            userType = Integer.parseInt(result.data.getString("param1"));
                            KangoUtils.setUserRole(userType);
                        }

                        String firstName, lastName;
                        // The names are stored only when their fields were shown.
                        if (!preInitialization) {
                            EditText editText = findViewById(R.id.first_name_edit);
                            firstName = editText.getText().toString();
                            editText = findViewById(R.id.last_name_edit);
                            lastName = editText.getText().toString();
                            KangoUtils.saveUserName(AddressActivity.this, firstName, lastName);
                        }

                        // save user image urls to stored users
                        if (result.data.has("users")) {
                            KangoUtils.setUserImageUrls(result.data.getJSONArray("users"));
                        }

                        // The screen closes only after role, name and image URLs are stored. An
                        // exception before this point leaves the user on the form.
                        AddressActivity.this.finish();
                    }
                }
                catch (Exception ex) {
                    KangoUtils.showAlertDialog(AddressActivity.this, 0, "Ridely", ex.getLocalizedMessage());
                }
            } else {
                KangoUtils.showAlertDialog(AddressActivity.this, 0, "Ridely", result.message);
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the field on cancel matches what completion does, so a later request starts
            // from a null reference.
            serverTask = null;
        }

        @Override
        protected void onPostExecute(Object obj) {
            handleAccountResult((ApiResponse) obj);
        }
    }

    /**
     * Uploads a profile photo. onPreExecute shows an 'Uploading' popup, doInBackground decodes,
     * orients and scales the image and posts it, and handleUploadResult dismisses the popup,
     * stores the returned URL and reloads the image view.
     */
    private class ImageUploadTask extends AsyncTask {
        Uri uri;
        ApiResponse result;
        PopupWindow progressPopup;

        private ImageUploadTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected ApiResponse doInBackground(Object... params) {
            Bitmap bitmap;
            InputStream inputStream = null;
            try {
                ContentResolver cr = getContentResolver();
                // The bitmap and the EXIF header are read through separate accesses to the same
                // URI. Only the stream opened here is closed in the finally block.
                bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
                inputStream = cr.openInputStream(uri);

                ExifInterface exif = new ExifInterface(inputStream);
                // A missing tag yields ORIENTATION_NORMAL. The value is passed to scaleAndRotate
                // along with 960.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                bitmap = KangoUtils.scaleAndRotate(bitmap, 960, false, orientation);

                if (bitmap != null) {
                    String url = "profile/" + KangoUtils.getUserId() + "?type=jpeg";
                    // A successful upload returns the helper's response directly, and result stays
                    // unset in that case.
                    return KangoUtils.uploadImage(AddressActivity.this, url, bitmap);
                }
                else {
                    // A null bitmap becomes a -99 response, which handleUploadResult shows as an
                    // alert.
                    result = new ApiResponse(-99, "Unable to access the image, please try a different image.", "Error", null);
                }
            }
            catch (Exception ex) {
                result = new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
            }
            finally {
                // The EXIF stream is closed on every path, and errors from close are ignored.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (Exception ignored) {}
                }
            }

            return result;
        }

        /**
         * Runs on the UI thread and dismisses the progress popup whatever the outcome. On code 0
         * with type 'upload', result.message is taken as the new image URL.
         */
        protected void handleUploadResult(ApiResponse result) {
            // task completed
            uploadTask = null;
            progressPopup = KangoUtils.dismissPopup(progressPopup);
            if (result.code == 0) {
                // display results
                try {
                    if (result.type.compareTo("upload") == 0) {
                        // save image url
                        String imageUrl = result.message;
                        if (imageUrl != null) {
                            KangoUtils.saveProfileImage(AddressActivity.this, imageUrl);
                        }

                        // refresh image
                        ImageView imageView = findViewById(R.id.profile_image);
                        imageUrl = result.message;
                        if (imageUrl != null) {
                            KangoUtils.loadImage(imageView, imageUrl, AppState.getGroupIcon());
                        } else {
                            imageView.setImageDrawable(AppState.getGroupIcon());
                        }
                    }
                }
                catch (Exception ex) {
                    KangoUtils.showAlertDialog(AddressActivity.this, 0, "Ridely", ex.getLocalizedMessage());
                }
            } else {
                KangoUtils.showAlertDialog(AddressActivity.this, 0, "Ridely", result.message);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the popup is visible for the whole
            // upload.
            progressPopup = KangoUtils.showPopup(AddressActivity.this, rootView, "Uploading");
        }

        @Override
        protected void onCancelled() {
            // Cancellation must dismiss the popup here because handleUploadResult will not run.
            uploadTask = null;
            progressPopup = KangoUtils.dismissPopup(progressPopup);
        }

        @Override
        protected void onPostExecute(Object obj) {
            handleUploadResult((ApiResponse) obj);
        }
    }
}
