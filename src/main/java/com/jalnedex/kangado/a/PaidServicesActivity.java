/*
 * Shows a server-built offer for a paid childcare or ride service and lets the user sign up for
 * it. onCreate picks C or R from the "childcare_or_ride" extra and starts a SignupTask on the get
 * URL. Its handleResult fills the screen through populateScreen, which also stores the transaction
 * type from param11. The action button posts that type to the set URL, or just closes the screen
 * when no CC, IC or PA type has been received. A set response whose param11 is CC or IC opens
 * PaymentActivity, and a RESULT_OK coming back closes this activity.
 */
package com.jalnedex.kangado.a;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.friends.ApiResponse;
import com.jalnedex.kangado.a.util.KangoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PaidServicesActivity extends AppCompatActivity {
  private RelativeLayout contentLayout;
  /**
   * Holds the task in flight, or null. handleResult and onCancelled clear it, and onDestroy
   * cancels it when set.
   */
  private SignupTask signupTask = null;
  private Button actionButton;
  private boolean childcareOrRide;
  /**
   * Set only by populateScreen from param11. While it is null, or holds any value other than CC,
   * IC or PA, the button closes the activity instead of posting.
   */
  private String transactionType;

  /**
   * For example, childcare for user 7 gives "payment/get/signup2/7/C".
   */
  private void startSignupLoad() {
    String url =
        "payment/get/signup2" +
            "/" + KangoUtils.getUserId()
            + (childcareOrRide ? "/C" : "/R");
    signupTask =
        new SignupTask("Loading...");
    signupTask.execute(url);
  }

  private void submitSignup() {
    if (transactionType != null &&
        (transactionType.compareTo("CC") == 0 ||
          transactionType.compareTo("IC") == 0 ||
         transactionType.compareTo("PA") == 0))
    { String url =
      "payment/set/signup2" +
              "/" + KangoUtils.getUserId()
          + "/" + transactionType;
      // An empty but non-null message still makes onPreExecute show the progress popup, only
      // without text.
      signupTask =
        new SignupTask("");
      signupTask.execute(url);
    }
    else
    { finish(); }
  }

  @Override
  public void onActivityResult(int requestCode,
                               int resultCode, Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);
    // Any request code is accepted; the only activity started for a result here is the payment
    // screen, with code 1.
    if (resultCode == RESULT_OK) {
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_paid_services);
    Toolbar toolbar = findViewById(R.id.toolbar);
    KangoUtils.setupToolbar(this, toolbar, true);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    contentLayout = findViewById(R.id.content_layout);

    actionButton = contentLayout.findViewById(R.id.btn_action);
    actionButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        submitSignup();
      }
    });

    Intent i = getIntent();
    childcareOrRide = i.getBooleanExtra("childcare_or_ride", false);

    KangoUtils.logAnalyticsCategory(this, "Paid_service_screen", childcareOrRide ? "Childcare" : "Ride");

    transactionType = null;
    startSignupLoad();
  }

  /**
   * Returning false keeps the options menu from being shown.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return false;
  }

  @Override
  protected void onDestroy() {
    // A load still running is cancelled, and its popup is dismissed with this window.
    if (signupTask != null) {
      // cancel(true) keeps onPostExecute from running. onCancelled only runs after doInBackground
      // returns, so the popup is also dismissed here while the window still exists.
      signupTask.cancel(true);
      signupTask.progressPopup = KangoUtils.dismissPopup(signupTask.progressPopup);
    }
    super.onDestroy();
  }

  /**
   * Shows a progress popup over the layout's root view while a request is posted, then hands the
   * result to handleResult on the main thread.
   */
  public class SignupTask extends AsyncTask {

    PopupWindow progressPopup;
    String loadingMessage;

    public SignupTask(String loadingmessage) {
      loadingMessage = loadingmessage;
    }

    ApiResponse errorResult;

    /**
     * Same contract as the settings task: params[0] is the URL, an optional params[1] is a JSON
     * body, and any exception becomes code -99 with its message.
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
        return KangoUtils.postJsonObject(PaidServicesActivity.this, url, jsonObject);

      } catch (Exception e) {
        errorResult = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
        return errorResult;
      }

    } // doInBackground(Object... params)

    /**
     * Fills the screen from param1 to param13. Missing subheader, footer, row 2 and row 4 values
     * hide those views and present ones show them again, so a refill after a set response shows
     * what it carries. Missing row 1 and row 3 values keep the previous text.
     */
    void populateScreen(ApiResponse apiResponse)
        throws JSONException {
      if (apiResponse.data.has("param13")) {
        setTitle(apiResponse.data.getString("param13"));
      }
      TextView tvHeader
          = contentLayout.findViewById(R.id.tv_header);
      if (apiResponse.data.has("param1")) {
        tvHeader.setText(apiResponse.data.getString("param1"));
      }
      TextView tvSubheader = contentLayout.findViewById(R.id.tv_subheader);
      if (apiResponse.data.has("param2")) {
        tvSubheader.setText(apiResponse.data.getString("param2"));
        tvSubheader.setVisibility(View.VISIBLE);
      } else {
        tvSubheader.setVisibility(View.GONE);
      }
      TextView tvFooter = contentLayout.findViewById(R.id.tv_footer);
      if (apiResponse.data.has("param3")) {
        tvFooter.setText(apiResponse.data.getString("param3"));
        tvFooter.setVisibility(View.VISIBLE);
      } else {
        tvFooter.setVisibility(View.GONE);
      }
      // The table is shown only when both param4 and param5 are present; rows 2 and 4 then follow
      // their own keys.
      if (apiResponse.data.has("param4")
          && apiResponse.data.has("param5")) {
        contentLayout.findViewById(R.id.table).setVisibility(View.VISIBLE);
        TextView tvRow1Col1 = contentLayout.findViewById(R.id.row1col1);
        if (apiResponse.data.has("param4")) {
          tvRow1Col1.setText(apiResponse.data.getString("param4"));
        }
        TextView tvRow1Col2 = contentLayout.findViewById(R.id.row1col2);
        if (apiResponse.data.has("param5")) {
          tvRow1Col2.setText(apiResponse.data.getString("param5"));
        }
        TextView tvRow2Col1 = contentLayout.findViewById(R.id.row2col1);
        if (apiResponse.data.has("param6")) {
          tvRow2Col1.setText(apiResponse.data.getString("param6"));
          tvRow2Col1.setVisibility(View.VISIBLE);
        } else {
          tvRow2Col1.setVisibility(View.GONE);
        }
        TextView tvRow3Col1 = contentLayout.findViewById(R.id.row3col1);
        if (apiResponse.data.has("param7")) {
          tvRow3Col1.setText(apiResponse.data.getString("param7"));
        }
        TextView tvRow3Col2 = contentLayout.findViewById(R.id.row3col2);
        if (apiResponse.data.has("param8")) {
          tvRow3Col2.setText(apiResponse.data.getString("param8"));
        }
        TextView tvRow4Col1 = contentLayout.findViewById(R.id.row4col1);
        if (apiResponse.data.has("param9")) {
          tvRow4Col1.setText(apiResponse.data.getString("param9"));
          tvRow4Col1.setVisibility(View.VISIBLE);
        } else {
          tvRow4Col1.setVisibility(View.GONE);
        }
      } else {
        LinearLayout tableLayout = contentLayout.findViewById(R.id.table);
        tableLayout.setVisibility(View.GONE);
      }
      if (apiResponse.data.has("param10")) {
        actionButton.setText(apiResponse.data.getString("param10"));
      }
      if (apiResponse.data.has("param11")) {
        // This is the value the button posts next, so each response that carries param11 changes
        // what the next tap does.
        transactionType =
            apiResponse.data.getString("param11");
      }
    } // void populateScreen(ApiResponse apiResponse) throws JSONException

    /**
     * Unlike the settings task, only code 0 counts as success; any other code, -99 included, shows
     * the message. The reference is cleared and the popup dismissed first, so both happen even
     * when a branch below throws.
     */
    protected void handleResult(ApiResponse apiResponse) {
      signupTask = null;
      progressPopup = KangoUtils.dismissPopup(progressPopup);
      if (apiResponse.code == 0) {
        if (apiResponse.type.compareTo("payment/get/signup2") == 0) {
          try {
            populateScreen(apiResponse);
            // param12 is parsed as an int role. A non-numeric value throws into the catch below
            // after the screen has already been filled.
            if (apiResponse.data.has("param12")) {
              KangoUtils.setUserRole(Integer.parseInt(apiResponse
                  .data.getString("param12")));
            }
          } catch (Exception e) {
            KangoUtils.showAlertDialog(PaidServicesActivity.this,
                0, "Kango", e.getLocalizedMessage());
          }
        } else if (apiResponse.type.compareTo("payment/set/signup2") == 0) {
          KangoUtils.logAnalyticsEvent(PaidServicesActivity.this, "Paid_service_signup");

          try {
            // XX matches neither CC nor IC, so a response without param11 refills the screen.
            String actionType = "XX";
            if (apiResponse.data.has("param11")) {
              actionType =
                  apiResponse.data.getString("param11");
            }
            if (apiResponse.data.has("param12")) {
              KangoUtils.setUserRole(Integer.parseInt(apiResponse
                  .data.getString("param12")));
            }
            // CC and IC go to PaymentActivity without a refill, so transactionType still holds the
            // value just posted and is passed on as the transaction_type extra.
            if (actionType.compareTo("CC") != 0 && actionType.compareTo("IC") != 0 )
            { populateScreen(apiResponse); }
            else {
              Intent intent = new Intent(PaidServicesActivity.this, PaymentActivity.class);
              intent.putExtra("cc_only", true);
              intent.putExtra("childcare_or_ride", childcareOrRide);
              intent.putExtra("setup_wizard", true);
              intent.putExtra("transaction_type", transactionType);
              startActivityForResult(intent, 1);
            }
          } catch (Exception e) {
            KangoUtils.showAlertDialog(PaidServicesActivity.this,
                0, "Kango", e.getLocalizedMessage());
          }
        }
      } else {
        KangoUtils.showAlertDialog(PaidServicesActivity.this,
            0, "Kango", apiResponse.message);
      }
    } // protected void handleResult(ApiResponse apiResponse)

    @Override
    protected void onPostExecute(Object apiResponse) {
      handleResult((ApiResponse) apiResponse);
    } // protected void onPostExecute(Object apiResponse)

    @Override
    protected void onPreExecute() {
      // Both callers pass non-null text, so the popup is shown for the load and for the submit.
      if (loadingMessage != null) {
        progressPopup =
            KangoUtils.showPopup(PaidServicesActivity.this,
                contentLayout.getRootView(), loadingMessage);
      }
    } // protected void onPreExecute()

    @Override
    protected void onCancelled() {
      signupTask = null;
      progressPopup = KangoUtils.dismissPopup(progressPopup);
    } // protected void onCancelled()

  } // public class SignupTask extends AsyncTask
}
