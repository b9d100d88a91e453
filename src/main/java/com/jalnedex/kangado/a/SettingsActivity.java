/*
 * Shows the settings screen: a PreferenceFragment that loads XML preferences and then adds account
 * and about rows in code, plus a logout action. Logout takes this path: the menu item (visible
 * only when the "me_tab" extra is true), then a confirm dialog, then logout(), which sends the
 * stored device id through LogoutTask. On success LogoutTask clears local login state and starts
 * MainActivity. PasswordPreference collects three fields in a dialog, checks them when the dialog
 * closes and sends the change through PasswordChangeTask, which stores the new password locally on
 * success.
 */
package com.jalnedex.kangado.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.friends.ApiResponse;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.SettingSubViewActivity;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Read from the "me_tab" extra in onCreate. onCreateOptionsMenu uses it to decide whether
     * logout is shown.
     */
    boolean fromMeTab = false;
    /**
     * Non-null while a logout request is running; deliverResult and onCancelled clear it.
     */
    private LogoutTask logoutTask = null;
    /**
     * Taken from the toolbar in onCreate and used as the anchor for the "Logging out" popup.
     */
    View rootView;

    class CloseClickListener implements View.OnClickListener {
        CloseClickListener() {
        }

        public void onClick(View view) {
            SettingsActivity.this.finish();
        }
    }

    /**
     * A plain row whose summary and intent are optional. With a null intent, as for the Email row,
     * the row only displays its text.
     */
    public static class IntentPreference extends Preference {
        public IntentPreference(Context context, String title, String summary, Intent intent) {
            super(context);
            setTitle(title);
            if (summary != null) {
                setSummary(summary);
            }
            if (intent != null) {
                setIntent(intent);
            }
        }
    }


        /**
         * The confirm button of the logout dialog. It starts logout before dismissing the dialog.
         */
        class ConfirmLogoutClickListener implements android.view.View.OnClickListener {
            final Dialog dialog;

            ConfirmLogoutClickListener(Dialog dialog) {
                this.dialog = dialog;
            }

            public void onClick(View v) {
                SettingsActivity.this.logout();
                this.dialog.dismiss();
            }
        }

        /**
         * The cancel button of the logout dialog. It only dismisses the dialog.
         */
        class CancelLogoutClickListener implements android.view.View.OnClickListener {
            final Dialog dialog;

            CancelLogoutClickListener(Dialog dialog) {
                this.dialog = dialog;
            }

            public void onClick(View v) {
                this.dialog.dismiss();
            }
        }

    /**
     * Posts the logout request off the UI thread and shows a progress popup while it runs.
     */
    public class LogoutTask extends AsyncTask {
        ApiResponse result;
        PopupWindow progressDialog;


        protected void onPreExecute() {
            this.progressDialog = KangoUtils.showPopup(SettingsActivity.this, SettingsActivity.this.rootView, "Logging out");
        }

        /**
         * params[0] is the path and params[1] is an optional JSON body. Any exception becomes a
         * response with code -99 and type "Error".
         */
        protected ApiResponse doInBackground(Object... params) {
            try {
                JSONObject jObj = null;
                String path = (String) params[0];
                if (params.length > 1 && params[1] != null) {
                    jObj = (JSONObject) params[1];
                }
                return KangoUtils.postJsonObject(SettingsActivity.this, path, jObj);
            } catch (Exception ex) {
                this.result = new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
                return this.result;
            }
        }


        protected void deliverResult(ApiResponse result) {
            this.progressDialog = KangoUtils.dismissPopup(this.progressDialog);
            SettingsActivity.this.logoutTask = null;
            // Only code 0 counts as success here. Local sign-out also needs the matching response
            // type; any other type just shows the server message.
            if (result.code == 0) {
                try {
                    if (result.type.compareTo("updateDeviceId/delete") == 0) {
                        // The "fcm_refersh" key is written exactly as spelled, so readers must
                        // use the same spelling.
                        SharedPreferences.Editor editor = SettingsActivity.this.getSharedPreferences("userdetails", Context.MODE_PRIVATE).edit();
                        editor.putLong("fcm_refersh", 1);
                        editor.apply();
                        // The steps run in a fixed order: mark as logged out, clear the session,
                        // clear in-memory app state, then open MainActivity.
                        KangoUtils.saveLoginState(SettingsActivity.this, false);
                        KangoUtils.clearSession(SettingsActivity.this);
                        AppState.clearAll();
                        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                        SettingsActivity.this.startActivity(intent);
                    } else {
                        KangoUtils.showAlertDialog(SettingsActivity.this, 0, "Kango", result.message);
                    }
                } catch (Exception ex) {
                    // If the local sign-out throws, the server's message is shown, not the
                    // exception text.
                    KangoUtils.showAlertDialog(SettingsActivity.this, 0, "Kango", result.message);
                }
            } else {
                KangoUtils.showAlertDialog(SettingsActivity.this, 0, "Kango", result.message);
            }
        }

        protected void onCancelled() {
            this.progressDialog = KangoUtils.dismissPopup(this.progressDialog);
            SettingsActivity.this.logoutTask = null;
        }

        protected void onPostExecute(Object result) {
            deliverResult((ApiResponse) result);
        }
    }

    /**
     * A row that opens SettingSubViewActivity with the URL and title as "form_url" and
     * "form_title" extras. An icon resource of 0 means no icon.
     */
    public static class LinkPreference extends Preference {

        public LinkPreference(Context context, String title, String summary, String url, int iconResource) {
            super(context);
            setTitle(title);
            if (summary != null) {
                setSummary(summary);
            }
            Intent intent = new Intent(context, SettingSubViewActivity.class);
            intent.putExtra("form_url", url);
            intent.putExtra("form_title", title);
            setIntent(intent);
            if (iconResource != 0) {
                setIcon(iconResource);
            }
        }
    }

    /**
     * A dialog row for changing the password. It is not persistent, so the Preference itself
     * stores nothing. Only the "Done" button is kept, and onDialogClosed does the checks and the
     * request.
     */
    public static class PasswordPreference extends DialogPreference {
        private PasswordChangeTask changeTask = null;
        private Context context = null;
        private EditText oldPasswordField;
        private EditText newPasswordField;
        private EditText confirmPasswordField;

        public PasswordPreference(final Context context, String title, String summary) {
            super(context, null);
            setDialogLayoutResource(R.layout.signup_password_change_dialog);
            setPositiveButtonText("Done");
            setTitle(title);
            if (summary != null) {
                setSummary(summary);
            }
            this.context = context;
            setDialogTitle(title);
            setDialogIcon(null);
            setPersistent(false);
        }

        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);
            // The field references are refreshed each time the dialog view is bound.
            // onDialogClosed and PasswordChangeTask read them.
            this.oldPasswordField = view.findViewById(R.id.txtOldPassword);
            this.newPasswordField = view.findViewById(R.id.txtNewPassword);
            this.confirmPasswordField = view.findViewById(R.id.txtConfirmPassword);
        }

        /**
         * Sends the password change without a progress popup. changeTask stays non-null until a
         * result or cancel arrives.
         */
        public class PasswordChangeTask extends AsyncTask {
            ApiResponse result;

            protected ApiResponse doInBackground(Object... params) {
                try {
                    JSONObject jObj = null;
                    String path = (String) params[0];
                    if (params.length > 1 && params[1] != null) {
                        jObj = (JSONObject) params[1];
                    }
                    return KangoUtils.postJsonObject(PasswordPreference.this.context, path, jObj);
                } catch (Exception ex) {
                    this.result = new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
                    return this.result;
                }
            }


            protected void deliverResult(ApiResponse result) {
                PasswordPreference.this.changeTask = null;
                if (result.code == 0) {
                    try {
                        if (result.type.compareTo("UserProfileData/setAccount3") == 0) {
                            // The new password is read from the dialog field when the result
                            // arrives, not when the request was sent.
                            KangoUtils.savePassword(PasswordPreference.this.context, PasswordPreference.this.newPasswordField.getText().toString());
                        }
                    } catch (Exception ex) {
                        KangoUtils.showAlertDialog(PasswordPreference.this.context, 0, "Kango", ex.getLocalizedMessage());
                    }
                } else {
                    KangoUtils.showAlertDialog(PasswordPreference.this.context, 0, "Kango", result.message);
                }
            }

            protected void onCancelled() {
                PasswordPreference.this.changeTask = null;
            }

            protected void onPostExecute(Object result) {
                deliverResult((ApiResponse) result);
            }
        }

        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            super.onPrepareDialogBuilder(builder);
            // Removes the cancel button. Closing the dialog any other way gives positiveResult
            // false, so nothing is checked or sent.
            builder.setNegativeButton(null, null);
        }

        /**
         * Checks run in order: current password, new password, confirmation, then match. The first
         * failure shows an alert and nothing is sent. For example, new "abc" with confirmation
         * "abd" passes the empty checks and stops at the mismatch alert.
         */
        protected void onDialogClosed(boolean positiveResult) {
            if (positiveResult) {
                try {
                    if (this.oldPasswordField.getText().length() == 0) {
                        KangoUtils.showAlertDialog(this.context, 0, "Change password", "Please enter the current password");
                        return;
                    } else if (this.newPasswordField.getText().length() == 0) {
                        KangoUtils.showAlertDialog(this.context, 0, "Change password", "Please enter the new password");
                        return;
                    } else if (this.confirmPasswordField.getText().length() == 0) {
                        KangoUtils.showAlertDialog(this.context, 0, "Change password", "Please confirm the new password");
                        return;
                    } else if (this.confirmPasswordField.getText().toString().compareTo(this.newPasswordField.getText().toString()) != 0) {
                        KangoUtils.showAlertDialog(this.context, 0, "Change password", "Passwords dosen't match. Please try again.");
                        return;
                    } else {
                        // The path carries the user id. The body holds the current password as
                        // param1 and the new one as param2.
                        String path = "UserProfileData/setAccount3/" + KangoUtils.getUserId();
                        JSONObject reqData = new JSONObject();
                        reqData.put("param1", this.oldPasswordField.getText().toString());
                        reqData.put("param2", this.newPasswordField.getText().toString());
                        this.changeTask = new PasswordChangeTask();
                        this.changeTask.execute(new Object[]{path, reqData});
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * After loading the XML, adds rows in code to two categories found by key. The keys must match
     * the XML exactly as spelled; if a category is not found, its rows are skipped.
     */
    public static class SettingsFragment extends PreferenceFragment {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            PreferenceGroup pref_cat_account_settings = (PreferenceCategory) findPreference("pref_key_account_setings");
            Activity activity = getActivity();
            if (pref_cat_account_settings != null) {
                Intent intent = new Intent(activity, AddressActivity.class);
                pref_cat_account_settings.addPreference(new IntentPreference(activity, "Account", null, intent));
                // Shows the stored email as the summary and has no intent attached.
                pref_cat_account_settings.addPreference(new IntentPreference(activity, "Email", KangoUtils.getEmail(), null));
                pref_cat_account_settings.addPreference(new PasswordPreference(activity, "Password", "Change password"));
                intent = new Intent(activity, NotificationSettingsActivity.class);
                // Both rows open the same activity. The long extra "type" (0 here, 1 below)
                // selects which settings it shows, so it must be read back as a long.
                intent.putExtra("type", 0L);
                pref_cat_account_settings.addPreference(new IntentPreference(activity, "Notifications", null, intent));
                intent = new Intent(activity, NotificationSettingsActivity.class);
                intent.putExtra("type", 1L);
                pref_cat_account_settings.addPreference(new IntentPreference(activity, "Preferences & Privacy", null, intent));
                pref_cat_account_settings.addPreference(new LinkPreference(activity, "Terms of service", null, "https://www.app-home.example/terms.html", 0));
                pref_cat_account_settings.addPreference(new LinkPreference(activity, "Privacy policy", null, "https://www.app-home.example/privacy.html", 0));
                pref_cat_account_settings.addPreference(new LinkPreference(activity, "Help", null, "https://www.app-home.example/faq.html", 0));
            }
            PreferenceGroup pref_cat_about_settings = (PreferenceCategory) findPreference("pref_key_about_setings");
            if (pref_cat_about_settings != null) {
                // Uses the app logo as the icon; the link opens through SettingSubViewActivity
                // like the other links.
                pref_cat_about_settings.addPreference(new LinkPreference(activity, "Kango\u00ae", "a product of Example Labs", "https://www.app-home.example", R.drawable.ic_logo));
                pref_cat_about_settings.addPreference(new VersionPreference(activity));
            }
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflates the fragment's own layout with no parent instead of the default preference
            // view.
            return inflater.inflate(R.layout.settings_fragment, null);
        }

    }
    public static class VersionPreference extends Preference {

        /**
         * Keeps "4.2" when the package lookup fails. The summary reads "Version", a tab, the
         * version name and a newline.
         */
        public VersionPreference(Context context) {
            super(context);
            String version = "4.2";
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
            }
            setSummary(new StringBuffer().append("Version \t").append(version).append('\n').toString());
        }
    }

    /**
     * A request is sent only when the stored device id is longer than 2 characters. With none
     * stored, the default "" means no request and no local sign-out. Exceptions are ignored, and
     * the method returns true in every case.
     */
    private boolean logout() {
        try {
            SharedPreferences userDetails = getSharedPreferences("userdetails", Context.MODE_PRIVATE);
            String deviceId = userDetails.getString("fcm_deviceid", "");
            if (deviceId != null && deviceId.length() > 2) {
                JSONObject reqData = new JSONObject();
                reqData.put("listDesc", deviceId);
                this.logoutTask = new LogoutTask();
                this.logoutTask.execute(new Object[]{"updateDeviceId/delete/" + KangoUtils.getUserId(), reqData});
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Reuses the signup prompt layout and relabels its two buttons for logout.
     */
    private void showLogoutDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.signup_prompt);
        ((TextView) dialog.findViewById(R.id.lblDialogPrompt)).setText("Do you want to log out of Kango?");
        Button btnJoinNow = dialog.findViewById(R.id.btnJoinNow);
        btnJoinNow.setText("Yes, log out");
        btnJoinNow.setOnClickListener(new ConfirmLogoutClickListener(dialog));
        Button btnDoItLater = dialog.findViewById(R.id.btnDoItLater);
        btnDoItLater.setText("No");
        btnDoItLater.setOnClickListener(new CancelLogoutClickListener(dialog));
        dialog.show();
    }

    /**
     * Only the logout item is handled here; every other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_logout) {
            return super.onOptionsItemSelected(item);
        }
        showLogoutDialog();
        return true;
    }

    /**
     * Inflates the main menu and hides logout unless the screen was opened from the "me" tab.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem logoutMenuItem = menu.findItem(R.id.action_logout);
        if (!this.fromMeTab) {
            logoutMenuItem.setVisible(false);
        }
        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        KangoUtils.setupToolbar(this, toolbar, true);
        toolbar.setNavigationOnClickListener(new CloseClickListener());
        this.rootView = toolbar.getRootView();
        this.fromMeTab = getIntent().getBooleanExtra("me_tab", false);
        // Uses the platform fragment manager, which is what PreferenceFragment needs, to place the
        // settings list into the layout's container.
        getFragmentManager().beginTransaction().replace(R.id.SettingsFragment, new SettingsFragment()).commit();
    }
}
