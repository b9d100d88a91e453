/*
 * Collects a new group request from a form and posts it with coordinates geocoded from the entered
 * address. submitNewGroup reads the fields in a fixed order and stops at the first empty one,
 * asking for the soft keyboard on it. When all are filled, it builds the JSON body and a
 * comma-joined address and starts CreateGroupTask, unless one is already running. The task
 * geocodes in the background, adds coordinates and country code, posts the body, and on success
 * shows the server's message and closes the screen.
 */
package com.jalnedex.kangado.a;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.friends.ApiResponse;

import com.jalnedex.kangado.a.util.KangoUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * Screen for requesting a new group.
 */
public class NewGroupActivity extends AppCompatActivity {

    /**
     * Non-null while a request is running; submitNewGroup checks it so a second tap does not send
     * again, and the task clears it when it finishes or is cancelled.
     */
    private CreateGroupTask createTask = null;

    private void submitNewGroup() {
        try {
		    /* Text fields */
            EditText editText = findViewById(R.id.groupTagTextEdit);
            // The group tag is checked first; when it is empty the outer else asks for the
            // keyboard on this field and nothing is sent.
            if (editText.getText().length() > 0) {
                String description = editText.getText().toString();
                String groupType = "";
                String requestPath = "";
                editText = findViewById(R.id.typeOfGroupEditText);
                if (editText.getText().length() > 0) {
                    groupType = editText.getText().toString();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                String cuisine = "";
                String location = "";
                String country = "";

                editText = findViewById(R.id.cuisineEditText);
                if (editText.getText().length() > 0) {
                    cuisine = editText.getText().toString();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }

                // Collects the address for geocoding as location, city, state, zip and country
                // joined by commas, e.g. fields S, C, T, Z, N give "S,C,T,Z,N".
                StringBuffer sbLocation = new StringBuffer();

                editText = findViewById(R.id.groupAddressEditText);
                if (editText.getText().length() > 0)
                    location = editText.getText().toString();
                else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                sbLocation.append(location).append(',');
                String city = "";
                String state = "";

                editText = findViewById(R.id.cityEditText);
                if (editText.getText().length() > 0) {
                    city = editText.getText().toString();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                sbLocation.append(city).append(',');

                editText = findViewById(R.id.stateEditText);
                if (editText.getText().length() > 0) {
                    state = editText.getText().toString();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                sbLocation.append(state).append(',');

                String zipCode = "";

                editText = findViewById(R.id.zipCodeEditText);
                if (editText.getText().length() > 0) {
                    zipCode = editText.getText().toString();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                sbLocation.append(zipCode).append(',');

                editText = findViewById(R.id.countryEditText);
                if (editText.getText().length() > 0) {
                    country = editText.getText().toString();
                } else {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                sbLocation.append(country);

                CheckBox checkBox = findViewById(R.id.myLocationCheckBox);
                boolean myLocation = checkBox.isChecked();
                requestPath = "groups/request/" + KangoUtils.getUserId();
                JSONObject jsonParams = new JSONObject();
                // listCode is 1 when the location box is checked, else 0; listValue5 holds the
                // typed country until the task may replace it, and listValue7 is added by the
                // task.
                jsonParams.put("listCode", myLocation ? 1 : 0);
                jsonParams.put("listType", groupType);
                jsonParams.put("listDesc", description);
                jsonParams.put("listValue", location);
                jsonParams.put("listValue2", city);
                jsonParams.put("listValue3", state);
                jsonParams.put("listValue4", zipCode);
                jsonParams.put("listValue5", country);
                jsonParams.put("listValue6", cuisine);
                jsonParams.put("listValue8", " ");

                // A request that is still running is not sent twice.
                if (createTask != null)
                    return;
                // Kick off a background task to geocode the address and send the group request.
                createTask = new CreateGroupTask();
                // Path, body and address string are passed in this order, and doInBackground reads
                // them back by position.
                createTask.execute(requestPath, jsonParams, sbLocation.toString());
            } else {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception ex) {
        }
    }

    public NewGroupActivity() {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_group);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);

        KangoUtils.setupToolbar(this, myToolbar, true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Html.fromHtml together with LinkMovementMethod makes the mail link in this text
        // tappable.
        TextView textView = findViewById(R.id.questions_textView);
        String email = "Questions? Email us at <a href=\"mailto:support@company.example\">support@company.example</a>";
        textView.setText(Html.fromHtml(email));
        textView.setMovementMethod(LinkMovementMethod.getInstance());


        // Create new topic
        findViewById(R.id.CreateButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitNewGroup();
            }
        });


    }

    /**
     * Returning false means no options menu is shown for this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Once the request is complete, handle the results.
     */
    public class CreateGroupTask extends AsyncTask<Object, Void, ApiResponse> {

        /**
         * Assigned only on failure; onPostExecute receives the returned value.
         */
        ApiResponse result;

        /**
         * Geocoding errors are swallowed so the request is still sent, with 0.0,0.0 when there is
         * no match or no coordinates. Only the first of up to two matches is used, and an empty
         * list makes get(0) throw, which the inner catch absorbs the same way.
         */
        @Override
        protected ApiResponse doInBackground(Object... args) {
            try {
                String path = (String) args[0];
                JSONObject jsonParams = (JSONObject) args[1];
                double latitude = 0.0;
                double longitude = 0.0;
                try {
                    Geocoder geo = new Geocoder(NewGroupActivity.this);
                    List<Address> addresses = geo.getFromLocationName((String) args[2], 2);
                    if (addresses != null) {
                        Address address = addresses.get(0);
                        if (address != null) {
                            if (address.hasLatitude() && address.hasLongitude()) {
                                latitude = address.getLatitude();
                                longitude = address.getLongitude();
                            }
                            try {
                                // Replaces the typed country with the geocoder's country code when
                                // one is present.
                                if (address.getCountryCode() != null)
                                    jsonParams.put("listValue5", address.getCountryCode());
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                // Coordinates travel as one "lat,lon" string, e.g. "0.0,0.0" when geocoding
                // failed.
                jsonParams.put("listValue7", Double.toString(latitude) + "," + Double.toString(longitude));
                return KangoUtils.postJsonObject(NewGroupActivity.this, path, jsonParams);

            } catch (Exception ex) {
                // Any other failure, such as a bad cast or the post throwing, becomes code -99 so
                // handleResult shows it as an alert.
                result = new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
                return result;
            }
        }

        @Override
        protected void onPostExecute(final ApiResponse result) {

            handleResult(result);
        }

        /**
         * Clears createTask first so the form can be submitted again after an error. On code 0
         * with type "/groups/request" it shows "param1" as a toast and finishes; code 0 with any
         * other type does nothing.
         */
        protected void handleResult(final ApiResponse result) {
            createTask = null;
            try {
                if (result.code == 0) {
                    if (result.type.compareTo("/groups/request") == 0) {
                        String message = result.data.getString("param1");
                        Toast.makeText(NewGroupActivity.this, message, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    KangoUtils.showAlertDialog(NewGroupActivity.this, 0, "Kango", result.message);
                }
            } catch (Exception e) {
                KangoUtils.showAlertDialog(NewGroupActivity.this, 0, "Kango", e.getLocalizedMessage());
            }
        }

        /**
         * Clearing the field here lets a new submit start after cancellation.
         */
        @Override
        protected void onCancelled() {
            createTask = null;
        }
    }

}
