/*
 * Collects the sign-up form, validates name, email, password and phone in order, and posts a JSON
 * body to "register/v2" on a background task. On success, showResult stores the returned session
 * and profile values through KangoUtils, sets the next screen and finishes the activity. On
 * failure it shows an alert and logs an analytics category. signUpTask blocks a second submission
 * while one is pending, and the email and password fields carry the typed values from submit to
 * the save step. A sign-in link opens LoginActivity, and onActivityResult closes this screen once
 * a user is logged in.
 */
package com.jalnedex.kangado.a;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.KangoUtils;

import org.json.JSONObject;

import app.friends.ApiResponse;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Non-null while a request is pending; submitRegistration returns early in that case. It is
     * cleared in showResult and onCancelled.
     */
    private SignUpTask signUpTask = null;

    /**
     * Kept as fields because showResult reads email and password after the reply to save the
     * session.
     */
    private String fullName;
    private String email;
    private String password;
    private String phone;
    /**
     * Counts rejected phone entries since onCreate reset it to 0.
     */
    private int invalidPhoneAttempts;

    /**
     * Root view of the terms text, set in onCreate. It anchors the "Signing up" popup.
     */
    View termsRoot;

    /**
     * Checks name, email and password in that order, and marks the first empty one with an error
     * and focus without sending anything. The three arguments are null when called from the Sign
     * up button. They are added to the body only when fbUserId is longer than 2 characters, and
     * each of the other two only when non-empty.
     */
    protected void submitRegistration(String fbUserId, String facebookId, String gender) {
        // A sign-up in flight is not sent again.
        if (signUpTask != null) {
            return;
        }
        EditText nameText = findViewById(R.id.et_full_name);
        fullName = nameText.getText().toString();
        if (fullName.length() > 0) {
            EditText emailText = findViewById(R.id.et_email_address);
            email = emailText.getText().toString();
            if (email.length() > 0) {
                EditText passwordView = findViewById(R.id.et_password);
                password = passwordView.getText().toString();
                if (password.length() > 0) {
                    EditText phoneView = findViewById(R.id.et_phone_number);
                    phone = phoneView.getText().toString();
                    // Only a phone entry of 3 or more characters is checked. An invalid entry is
                    // rejected while the count is below 2: at count 0 it is rejected and the count
                    // becomes 1, and at count 1 it is rejected and becomes 2. On the third try the
                    // same invalid entry is sent.
                    if (phone != null && phone.length() > 2 && !KangoUtils.isValidPhoneNumber(phone)) {
                        if (invalidPhoneAttempts < 2) {
                            invalidPhoneAttempts++;
                            phoneView.setError(getString(R.string.error_field_required));
                            phoneView.requestFocus();
                            return;
                        }
                    }
                    // The normalized value is the one placed in the body.
                    phone = KangoUtils.normalizePhoneNumber(phone);
                    try {
                        JSONObject body = new JSONObject();
                        body.put("fullName", fullName);
                        body.put("emailAddress", email);
                        body.put("password", password);
                        body.put("phoneNumber", phone);
                        String country;

                        // A referral code is sent only when the field is non-empty.
                        String refCode = ((EditText)findViewById(R.id.et_referral_code)).getText().toString();
                        if (refCode != null && refCode.length() > 0) {
                            body.put("referralCode", refCode);
                        }
                        if (fbUserId != null && fbUserId.length() > 2) {
                            body.put("fbUserId", fbUserId);
                            if (facebookId != null && facebookId.length() > 0) {
                                body.put("facebookId", facebookId);
                            }
                            if (gender != null && gender.length() > 0) {
                                body.put("gender", gender);
                            }
                        }
                        // Country comes from the configuration locale and is sent only when
                        // non-empty. mcc and mnc are turned into decimal strings, which are never
                        // empty, so both keys are always sent.
                        Configuration config = getApplicationContext().getResources().getConfiguration();
                        country = config.locale.getCountry();
                        if (country != null && country.length() > 0) {
                            body.put("country", country);
                        }
                        String mcc = String.valueOf(config.mcc);
                        if (mcc != null && mcc.length() > 0) {
                            body.put("mcc", mcc);
                        }
                        String mnc = String.valueOf(config.mnc);
                        if (mnc != null && mnc.length() > 0) {
                            body.put("mnc", mnc);
                        }
                        // The task is assigned before execute, so any tap that arrives while the
                        // request is pending returns at the guard.
                        signUpTask = new SignUpTask();
                        signUpTask.execute("register/v2", body);
                    }
                    catch (Exception e) {}
                }
                else {
                    passwordView.setError(getString(R.string.error_field_required));
                    passwordView.requestFocus();
                }
            }
            else {
                emailText.setError(getString(R.string.error_field_required));
                emailText.requestFocus();
            }
        }
        else {
            nameText.setError(getString(R.string.error_field_required));
            nameText.requestFocus();
        }
    }

    /*
     * Background task to register the user
     */
    public class SignUpTask extends AsyncTask {

        /**
         * Shown in onPreExecute and dismissed at the start of showResult. The value returned by
         * dismissPopup replaces the reference.
         */
        PopupWindow progressDialog;
        ApiResponse result;

        /**
         * params[0] is the path and params[1] the body; submitRegistration always passes both. On
         * failure the task returns an ApiResponse with code -99, type "Error" and null data, and
         * logs a "Registration_Error" event.
         */
        @Override protected ApiResponse doInBackground(Object... params) {
            try {
                String url = (String)params[0];
                JSONObject body = null;
                if (params[1] != null) {
                    body = (JSONObject)params[1];
                }
                return KangoUtils.postJsonObject(RegisterActivity.this, url, body);
            }
            catch (Exception e) {
                result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
                /*
                 * Error sending registration.
                 */
                KangoUtils.logAnalyticsEvent(RegisterActivity.this, "Registration_Error");
            }
            return result;
        }

        /**
         * A code-0 reply must contain param1, param2 and param5, or getString throws and the catch
         * shows an alert and logs an analytics category. param5 equal to "false", ignoring case,
         * logs a "New_user" event. The other fields are optional and stay null when absent.
         */
        protected void showResult(ApiResponse result) {
            signUpTask = null;
            progressDialog = KangoUtils.dismissPopup(progressDialog);
            if (result.code == 0) {
                try {
                    String userId = result.data.getString("param1");
                    String sessionId = result.data.getString("param2");
                    String displayName = null;
                    String fullName = null;
                    if (result.data.has("param3")) {
                        displayName = result.data.getString("param3");
                    }
                    if (result.data.has("param4")) {
                        fullName = result.data.getString("param4");
                    }
                    if (result.data.getString("param5").compareToIgnoreCase("false") == 0) {
                        KangoUtils.logAnalyticsEvent(RegisterActivity.this, "New_user");
                    }
                    String imageUrl = null;
                    if (result.data.has("param6")) {
                        imageUrl = result.data.getString("param6");
                    }
                    String chatId = null;
                    if (result.data.has("param7")) {
                        chatId = result.data.getString("param7");
                    }
                    String chatToken = null;
                    if (result.data.has("param8")) {
                        chatToken = result.data.getString("param8");
                    }
                    String apiBaseUrl = null;
                    if (result.data.has("param9")) {
                        apiBaseUrl = result.data.getString("param9");
                    }
                    String fbUserId = null;
                    if (result.data.has("param10")) {
                        fbUserId = result.data.getString("param10");
                    }
                    // A non-numeric param1 throws here, before anything is saved, and ends in the
                    // catch.
                    long id = Long.valueOf(userId);
                    Context theApp = getApplicationContext();
                    // The session saves the email and password captured at submission, combined
                    // with the ids and names from the reply.
                    KangoUtils.saveUserSession(theApp, id, displayName, fullName, email, fbUserId, password);
                    KangoUtils.saveEmail(theApp, email);
                    KangoUtils.saveSessionId(theApp, sessionId);
                    KangoUtils.saveLoginState(theApp, true);
                    KangoUtils.saveProfileDetails(theApp, imageUrl, chatId, chatToken);
                    // The API base URL is changed only when the reply carries a non-empty param9.
                    if (apiBaseUrl != null && apiBaseUrl.length() > 0) {
                        KangoUtils.setApiBaseUrl(theApp, apiBaseUrl);
                    }

                    // The next screen is "FB" whenever the reply has param10, and "NewUser"
                    // otherwise. Either string is non-empty, so setNextScreen is always called.
                    String next = "NewUser";
                    if (fbUserId != null) {
                        next = "FB";
                    }
                    /*
                     * Set the next screen based on whether this user signed up
                     * via Facebook.
                     */
                    if (next.length() > 0) {
                        KangoUtils.setNextScreen(next);
                    }
                    // param12 must parse as an int. If it does not, the catch runs after the
                    // session has already been saved, and finish is skipped.
                    if (result.data.has("param12")) {
                        KangoUtils.setUserRole(Integer.parseInt(result.data.getString("param12")));
                    }
                    if (result.data.has("param14")) {
                        AppState.setHomeLinks(result.data.getString("param14"));
                    }
                    // Reached only when every read and save above succeeded.
                    finish();
                }
                catch (Exception e) {
                    KangoUtils.showAlertDialog(RegisterActivity.this, 0, "Kango", e.getLocalizedMessage());
                    /*
                     * Error signing up user.  Report it as an analytics value.
                     */
                    KangoUtils.logAnalyticsCategory(RegisterActivity.this, "Registration_Error", e.getLocalizedMessage());
                }
            }
            else {
                KangoUtils.showAlertDialog(RegisterActivity.this, 0, "Kango", result.message);
                /*
                 * Error signing up user.  Report it as an analytics value.
                 */
                KangoUtils.logAnalyticsCategory(RegisterActivity.this, "Registration_Error", "Error: " + result.code);
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel. Only the guard is cleared,
         * so the progress popup from onPreExecute is not dismissed here.
         */
        @Override protected void onCancelled() {
            signUpTask = null;
        }

        @Override protected void onPostExecute(final Object result) {
            showResult((ApiResponse)result);
        }

        @Override protected void onPreExecute() {
            progressDialog = KangoUtils.showPopup(RegisterActivity.this, termsRoot, "Signing up");
        }
    }

    /**
     * Ignores the request and result codes. The screen closes whenever a user is logged in on
     * return, for example after signing in through the request-100 LoginActivity.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (KangoUtils.isLoggedIn()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Toolbar toolbar = findViewById(R.id.toolbar);
        KangoUtils.setupToolbar(this, toolbar, true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView termsView = findViewById(R.id.tv_terms_of_service);
        termsView.setText("By tapping on Sign up, you agree to our");
        // Captured here so that SignUpTask can anchor its progress popup.
        termsRoot = termsView.getRootView();
        TextView termsLink = findViewById(R.id.tv_terms_link);
        termsLink.setText(Html.fromHtml("<a href=\"http://www.service.example/terms.html\">Terms of Service</a>"));
        termsLink.setMovementMethod(LinkMovementMethod.getInstance());

        EditText phoneNumber = findViewById(R.id.et_phone_number);
        // Formats the phone number as it is typed; submitRegistration normalizes it again before
        // sending.
        phoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        Button submitButton = findViewById(R.id.btn_submit_request);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No external sign-up ids are passed here, so the body carries only the form
                // fields and device values.
                submitRegistration(null, null, null);
             }
        });
        invalidPhoneAttempts = 0;

        TextView signinLink = findViewById(R.id.sign_in_link);
        signinLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                startActivityForResult(intent, 100);
            }
        });
    }

    /**
     * Returning false means no options menu is shown for this screen.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
