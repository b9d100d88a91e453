/*
 * Shows a server-built list of switches for either notification preferences or other account
 * preferences, picked by the long "type" extra, and for type 1 an optional delete-account box.
 * onCreate reads the type and calls loadSettings. For type 0, loadSettings first asks for the
 * notification permission, then runs a SettingsLoadTask on the list URL. The task's handleResult
 * turns the response's collection1 items into ToggleSettingPreference or IntervalPreference
 * objects and hands them to a new PreferenceListFragment, which replaces whatever sits in the
 * preference_list container. Each later switch or interval change is sent by itself through the
 * DonevilleDataFetch service, not through the task.
 */
package com.jalnedex.kangado.a;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.friends.ApiResponse;
import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.KangoPushMessageService;
import com.jalnedex.kangado.a.util.KangoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationSettingsActivity extends AppCompatActivity {
  /**
   * The three delete-dialog texts are filled from param4 to param6 of an other-list response for
   * type 1. They stay null until that response arrives, and the delete label's listener reads them
   * only when the label is clicked.
   */
  private String deleteMessage;
  private String deleteConfirmText;
  private String deleteCancelText;
  /**
   * Comes from the "type" extra. Only 0 selects the notification list; any other value, -1
   * included, loads the other list, and only 1 sets the title and may show the delete box.
   */
  private long settingsType;

  /**
   * A granted permission refreshes the token, as the already-granted branch in
   * requestNotificationPermission does.
   */
  private final ActivityResultLauncher<String> permissionLauncher =
      registerForActivityResult(
          new ActivityResultContracts.RequestPermission(),
          isGranted -> {
            handlePermissionResult(isGranted);
          });

  /**
   * From API 33 up, a granted permission refreshes the token at once. When the system says a
   * rationale is due, an explanatory yes/no dialog comes first; otherwise the system prompt is
   * launched directly, and the launcher's callback refreshes on a grant. Below API 33 nothing is
   * requested and refreshFcmToken gets false instead of true.
   */
  private void requestNotificationPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
          == PackageManager.PERMISSION_GRANTED) {
        KangoPushMessageService.refreshFcmToken(this, true);
      } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
        // Only the positive button goes on to the system prompt; the negative one just closes the
        // dialog, so no token refresh happens this time.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_yesno);
        ((TextView) dialog.findViewById(R.id.dialog_text))
            .setText(
                "Please allow notifications so we can reach you if needed. Thank you.");
        Button btnOk = dialog.findViewById(R.id.btn_positive);
        btnOk.setText("Yes, allow notifications");
        btnOk.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
          }
        });
        Button btnCancel = dialog.findViewById(R.id.btn_negative);
        btnCancel.setText("No, not at this time");
        btnCancel.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });
        dialog.show();
      } else {
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
      }
    } else {
      KangoPushMessageService.refreshFcmToken(this, false);
    }
  }

  /**
   * Runs from the launcher callback. A denial does nothing, and the list load that loadSettings
   * started goes on regardless.
   */
  private void handlePermissionResult(boolean isGranted) {
    if (isGranted) {
      KangoPushMessageService.refreshFcmToken(this, true);
    }
  }

  /**
   * Static, so every instance of this activity shares it. It holds the last started task and is
   * set back to null when a task delivers its result or is cancelled. Starting a new load
   * overwrites it without checking for one in flight.
   */
  private static NotificationSettingsActivity.SettingsLoadTask pendingLoad = null;

  /**
   * The URL ends with the user id; for example, type 0 for user 7 gives
   * "preferences/notification/list/7". The permission dialog and prompt are asynchronous, so they
   * don't hold back the task started below.
   */
  private void loadSettings() {
    final String url;
    if (settingsType == 0L) {
      requestNotificationPermission();
      url = "preferences/notification/list/" + KangoUtils.getUserId();
    } else {
      url = "preferences/other/list/" + KangoUtils.getUserId();
    }
    pendingLoad = new NotificationSettingsActivity.SettingsLoadTask();
    pendingLoad.execute(url);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notification_settings);

    Intent i = getIntent();
    // Gives -1 when the extra is absent, which loadSettings treats like any other non-zero type.
    settingsType = i.getLongExtra("type", -1L);
    Toolbar toolbar = findViewById(R.id.toolbar);
    KangoUtils.setupToolbar(this, toolbar, true);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    loadSettings();
  }

  /**
   * Built on the platform PreferenceFragment, so the task adds it through getFragmentManager, not
   * a support fragment manager.
   */
  public static class PreferenceListFragment extends PreferenceFragment
  {
    private List items;
    private long type;

    public PreferenceListFragment()
    {
    }

    /**
     * This is called before the fragment's onCreate runs, which adds the items. A fragment that the
     * system restores, e.g. after a rotation, has none until the activity's new load replaces it.
     */
    public void setItems(long typearg,
        List itemsarg)
    {
      type = typearg;
      items = itemsarg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      // pref_block gives the screen that the built preferences are appended to, in the order the
      // server listed them.
      addPreferencesFromResource(R.xml.pref_block);
      PreferenceGroup preferenceScreen = getPreferenceScreen();
      Preference preference;
      // The null check lets a fragment created without setItems show only what pref_block holds.
      for(int i = 0; items != null && i < items.size(); i++)
      { preference = (Preference)items.get(i);
        preferenceScreen.addPreference(preference);
      }
      // Type 1 renames the activity; other types keep the current title.
      if(type == 1L)
        getActivity().setTitle("Preferences & Privacy");
    }
  }

  /**
   * An inner, non-static task, so it can reach the activity's views, fields and fragment manager.
   * As a raw AsyncTask, its params and result pass as Object and are cast.
   */
  public class SettingsLoadTask extends AsyncTask {

    /**
     * Set only on the error path; the success path returns the response without storing it here.
     */
    ApiResponse result;

    /**
     * params[0] is the URL and an optional params[1] is a JSON body; every caller here passes only
     * the URL, so the body is null. Any exception, a bad cast included, becomes an ApiResponse
     * with code -99 and the exception's message, and handleResult shows that as an alert because
     * -99 is neither 0 nor 100.
     */
    @Override
    protected ApiResponse doInBackground(Object... params) {

      try {
        String url = (String) params[0];
        JSONObject jsonObject = null;
        if (params.length > 1) {
          if (params[1] != null) {
            jsonObject = (JSONObject) params[1];
          }
        }
        return KangoUtils.postJsonObject(NotificationSettingsActivity.this, url, jsonObject);

      } catch (Exception e) {
        result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
        return result;
      }

    } // doInBackground(Object... params)

    /**
     * Runs on the main thread and treats codes 0 and 100 as success. The response type string then
     * picks the notification-list, other-list or delete-account branch, and a type matching none
     * of them does nothing. Any exception while reading the data, such as a missing collection1,
     * is shown as an alert and leaves the current list in place.
     */
    protected void handleResult(ApiResponse apiResponse) {
      pendingLoad = null;

      if (apiResponse.code == 0 || apiResponse.code == 100) {
        try {
          // The two list types are compared with a leading slash, while the delete type has none.
          if (apiResponse.type.compareTo(
              "/preferences/notification/list") == 0) {

            JSONArray collection1 =
                apiResponse.data.getJSONArray(
                    "collection1");

            List<Preference> items =
                new ArrayList<Preference>();

            for (int i = 0; i < collection1.length();
                i++) {
              JSONObject item =
                  collection1.getJSONObject(i);

              // When listCode is missing it stays null, and the compareTo below then throws, which
              // the outer catch reports as an alert for the whole list.
              String listCode = null;
              if (item.has("listCode")) {
                listCode =
                    item.getString("listCode");
              }

              String listDesc = null;
              if (item.has("listDesc")) {
                listDesc =
                    item.getString("listDesc");
              }

              String listValue = null;
              if (item.has("listValue")) {
                listValue =
                    item.getString("listValue");
              }

              Preference preference;

              // RIT marks the reminder-interval row, which becomes an IntervalPreference using
              // listValue as minutes; every other code becomes a switch.
              if (listCode.compareTo("RIT") != 0) {
                ToggleSettingPreference cbItem =
                    new ToggleSettingPreference(
                        NotificationSettingsActivity.this,
                        listCode, listDesc, null);
                preference = cbItem;
                // The stored value is inverted: 0 or a missing value shows the switch on, and any
                // other number shows it off. ToggleSettingPreference sends the reverse on a
                // change, so on is saved as 0. A non-numeric value throws and fails the whole
                // list.
                if (listValue == null ||
                    Long.valueOf(listValue) == 0) {
                  cbItem.setChecked(true);
                } else {
                  cbItem.setChecked(false);
                }
              } else {
                IntervalPreference ipItem =
                    new IntervalPreference(
                        NotificationSettingsActivity.this,
                        "Notification interval",
                        Integer.valueOf(listValue));
                preference = ipItem;
              }

              items.add(preference);

            } // for (int i = 0; i < collection1.length(); i++)

            // A fresh fragment is built for each response and replaces the one before it in
            // preference_list, so a reload never stacks two lists.
            PreferenceListFragment list =
                new PreferenceListFragment();
            list.setItems(settingsType, items);
            (getFragmentManager()
                    .beginTransaction())
                .replace(R.id.preference_list,
                    list)
                .commit();
          } else if (apiResponse.type.compareTo(
              "/preferences/other/list") == 0) {

            JSONArray collection1 =
                apiResponse.data.getJSONArray(
                    "collection1");

            List<Preference> items =
                new ArrayList<Preference>();

            for (int i = 0; i < collection1.length();
                i++) {
              JSONObject item =
                  collection1.getJSONObject(i);

              String listCode = null;
              if (item.has("listCode")) {
                listCode =
                    item.getString("listCode");
              }
              // FTK items are left out of the list entirely.
              if (listCode.compareTo("FTK") != 0) {
                String listValue = null;
                if (item.has("listValue")) {
                  listValue =
                      item.getString("listValue");
                }
                String listDesc = null;
                String primaryText = null;
                String secondaryText = null;
                // CAL gets fixed title and summary texts, and its listDesc is not read.
                if (listCode.compareTo("CAL") == 0) {
                  primaryText = "Sync to Calendar";
                  secondaryText = "Kango Requests";
                } else {
                  if (item.has("listDesc")) {
                    listDesc =
                        item.getString("listDesc");
                  }
                  // substring(16) skips the 15-character phrase and the character after it, so
                  // "Show profile in search" gives the summary "search". A missing listDesc makes
                  // startsWith throw.
                  if (listDesc.startsWith(
                      "Show profile in")) {
                    primaryText =
                        "Show profile in";
                    secondaryText =
                        listDesc.substring(16);
                  } else {
                    primaryText = listDesc;
                  }
                }
                ToggleSettingPreference cbItem =
                    new ToggleSettingPreference(
                        NotificationSettingsActivity.this,
                        listCode, primaryText,
                        secondaryText);
                if (listValue == null ||
                    Long.valueOf(listValue) == 0) {
                  cbItem.setChecked(true);
                } else {
                  cbItem.setChecked(false);
                }
                items.add(cbItem);
              }
            } // for (int i = 0; i < collection1.length(); i++)
            // The delete box appears only for type 1, and only when the response carries both
            // param2 and param3; otherwise it keeps the visibility set in the layout.
            if (settingsType == 1L) {
              if (apiResponse.data.has("param2") &&
                  apiResponse.data.has(
                      "param3")) {
                RelativeLayout deletebox =
                    findViewById(
                        R.id.deletebox);
                deletebox.setVisibility(
                    View.VISIBLE);

                TextView labeldelete =
                    findViewById(
                        R.id.labeldelete);
                labeldelete.setText(
                    apiResponse.data.getString(
                        "param2"));

                // The dialog is built at click time from the fields that this branch stores just
                // below, so it shows the texts from the last response that carried them.
                labeldelete.setOnClickListener(
                    new View.OnClickListener() {
                      @Override
                      public void onClick(
                          View v) {
                        final Dialog
                            dialog =
                            new Dialog(
                                NotificationSettingsActivity.this);
                        dialog.setContentView(
                            R.layout.dialog_yesno);
                        TextView dialogtext =
                            dialog.findViewById(
                                R.id.dialog_text);
                        dialogtext.setText(
                            deleteMessage);
                        Button btnPositive =
                            dialog.findViewById(
                                R.id.btn_positive);
                        btnPositive.setText(
                            deleteConfirmText);
                        btnPositive.setOnClickListener(
                            new View.OnClickListener() {

                              @Override
                              public void onClick(
                                  View v) {
                                // The delete request goes through the same task, so its response
                                // comes back to handleResult under the deleteAccount type.
                                String url =
                                    "UserProfileData/deleteAccount/" + KangoUtils.getUserId();
                                pendingLoad =
                                    new NotificationSettingsActivity.SettingsLoadTask();
                                pendingLoad.execute(
                                    url);
                                dialog.dismiss();
                              }
                            });
                        Button btnNegative =
                            dialog.findViewById(
                                R.id.btn_negative);
                        btnNegative.setText(
                            deleteCancelText);
                        btnNegative.setOnClickListener(
                            new View.OnClickListener() {

                              @Override
                              public void onClick(
                                  View v) {
                                // Only a cancel is logged to analytics.
                                KangoUtils
                                    .logAnalyticsCategory(
                                        NotificationSettingsActivity.this,
                                        "delete_my_account",
                                        "cancelled");
                                dialog.dismiss();
                              }
                            });

                        dialog.show();
                      }
                    });

                TextView labeldeletebox =
                    findViewById(
                        R.id.labeldeletebox);
                labeldeletebox.setText(
                    apiResponse.data.getString(
                        "param3"));

                // getString throws if param4 to param6 are absent. The catch below then shows the
                // error, and the list below is not shown.
                deleteMessage =
                    apiResponse.data.getString(
                        "param4");
                deleteConfirmText =
                    apiResponse.data.getString(
                        "param5");
                deleteCancelText =
                    apiResponse.data.getString(
                        "param6");
              }
            }
            PreferenceListFragment list =
                new PreferenceListFragment();
            list.setItems(settingsType, items);
            (getFragmentManager()
                    .beginTransaction())
                .replace(R.id.preference_list,
                    list)
                .commit();
          } else if (apiResponse.type
              .compareTo("UserProfileData/deleteAccount") == 0) {
            // Only code 100 shows the server message; a code 0 delete response shows nothing and
            // leaves the screen as it is.
            if (apiResponse.code == 100) {
              KangoUtils.showAlertDialog(NotificationSettingsActivity.this,
                  0, "Kango", apiResponse.message);
            }
          }
        } catch (Exception e) {
          KangoUtils.showAlertDialog(NotificationSettingsActivity.this, 0, "Kango",
              e.getLocalizedMessage());
        }
      } else {
        // Covers every code other than 0 and 100, including the -99 built from an exception in
        // doInBackground.
        KangoUtils.showAlertDialog(NotificationSettingsActivity.this, 0, "Kango",
            apiResponse.message);
      }

    } // protected void handleResult(ApiResponse apiResponse)

    @Override
    protected void onPostExecute(Object apiResponse) {
      handleResult((ApiResponse) apiResponse);
    } // protected void onPostExecute(Object apiResponse)

    @Override
    protected void onCancelled() {
      // A cancelled task never reaches handleResult, so the shared reference is cleared here too.
      pendingLoad = null;
    } // protected void onCancelled()
  } // public class SettingsLoadTask extends AsyncTask {

  /**
   * Not persistent, so the switch state lives only in memory, set from the server's listValue on
   * each load, and each change is sent at once.
   */
  public static class ToggleSettingPreference
      extends SwitchPreference {

    String prefKey;
    Context context;

    public ToggleSettingPreference(Context context,
                                  String key, String
                                      primaryText, String secondaryText) {
      super(context);
      setTitle(primaryText);
      setSummary(secondaryText);
      prefKey = key;
      this.context = context;
      setPersistent(false);
      setOnPreferenceChangeListener(
          new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
              boolean checked =
                  (boolean) newValue;
              // keyboolean ^ 1 flips the state into the server's encoding; for example, switching
              // CAL on for user 7 gives keyboolean 1 and the URL "preferences/set/7/CAL/0".
              int keyboolean = (checked ? 1 : 0);
              String url =
                  "preferences/set/" +
                      KangoUtils.getUserId() + "/" + prefKey + "/" + (keyboolean ^ 1);

              // CAL also updates the local sharing flag with the new checked state, before the
              // request is sent and whatever its outcome.
              if (prefKey.compareTo("CAL") == 0) {
                AppState.setSharingEnabled(
                    checked);
              }

              // The request runs in the DonevilleDataFetch service, so no result comes back to
              // this screen. Returning true lets the switch keep its new state at once.
              Intent dataintent = new Intent(context, DonevilleDataFetch.class);
              dataintent.setData(Uri.parse("restCall"));
              dataintent.putExtra("url", url);
              context.startService(dataintent);
              return true;
            }
          });
    } // constructor
  }// class ToggleSettingPreference


  /**
   * Inner, not static, so it needs an enclosing activity instance, which handleResult supplies. It
   * edits the reminder interval in 5-minute steps from 5 to 60.
   */
  public class IntervalPreference extends DialogPreference {

    private Context context;
    private int minutes;
    private NumberPicker picker;

    public IntervalPreference(Context context, String secondaryText,
        int intervalmins) {
      super(context, null);
      setDialogLayoutResource(R.layout.pref_num_picker);
      setPositiveButtonText("Done");
      updateTitle(intervalmins);
      if (secondaryText != null) {
        setSummary(secondaryText);
      }
      this.context = context;
      setDialogTitle("Reminder (mins prior)");
      minutes = intervalmins;
      setDialogIcon(null);
      setPersistent(false);
    } // constructor

    private void updateTitle(int i) {
      setTitle("Reminder (mins prior)           "
          + "" + i);
    }

    @Override
    protected void onBindDialogView(View v) {
      super.onBindDialogView(v);
      picker = v.findViewById(R.id.picker);
      // Twelve labels, 5, 10 and so on up to 60. The picker works on indexes 0 to 11 and only
      // displays these labels.
      String entries[] = new String[12];
      for (int i = 5, j = 0; i <= 60; i += 5, j++) {
        entries[j] = String.valueOf(i);
      }
      picker.setMaxValue(entries.length - 1);
      picker.setMinValue(0);
      picker.setWrapSelectorWheel(false);
      picker.setDisplayedValues(entries);
      // Minutes map to an index as minutes / 5 - 1, so 15 gives 2. A value that isn't a multiple
      // of 5 rounds down, so 17 also gives 2. Below 5 the index goes negative, and above 60 it
      // passes 11; because wrapping is off, setValue clamps these to 0 or 11.
      picker.setValue((minutes / 5) - 1);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
      // Cancelling, or a close before the view was bound, sends nothing.
      if (!positiveResult
          || picker == null) {
        return;
      }
      // This reverses the mapping above: index 2 gives (2 + 1) * 5 = 15 minutes, sent under the
      // RIT code.
      int intervalmins = (picker.getValue() + 1) * 5;
      String url =
          "preferences/set" +
              "/" +
              KangoUtils.getUserId()
              + "/RIT" + "/"
              + intervalmins;

      Intent dataintent = new Intent(context, DonevilleDataFetch.class);
      dataintent.setData(Uri.parse("restCall"));
      dataintent.putExtra("url", url);
      context.startService(dataintent);
      // The title changes right after the service is started, without waiting for the server.
      updateTitle(intervalmins);
    } // protected void onDialogClosed(boolean
    // positiveResult)

  } // class IntervalPreference
} // class NotificationSettingsActivity
