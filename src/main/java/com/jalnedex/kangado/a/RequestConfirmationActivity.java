/*
 * Shows a booking confirmation screen whose text, icon and links come from a server response.
 * onCreate fills the prompt and title from the "childcare_or_ride" extra, keeps the "task_list"
 * extra in a static field, resets both URLs and then starts TaskDetailLoader. The loader posts the
 * request off the UI thread. Back on the UI thread it copies the response's param fields into the
 * views and into the static actionUrl and faqUrl. The Go button opens actionUrl when it is set and
 * otherwise records pending action 3; it closes the screen in both cases.
 */
package com.jalnedex.kangado.a;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.friends.ApiResponse;

import com.jalnedex.kangado.a.util.KangoUtils;

import org.json.JSONObject;

public class RequestConfirmationActivity extends AppCompatActivity {
    /**
     * Static, so every instance of this activity shares it. onCreate sets it to null, param6 of
     * the response may replace it, and GoClickListener reads it.
     */
    private static String actionUrl;
    /**
     * Gets a default in onCreate and may be replaced by param8. HowItWorksClickListener opens it.
     */
    private static String faqUrl;
    /**
     * Written only when the intent carries "task_list", so a launch without that extra reuses the
     * value stored by an earlier launch.
     */
    private static String taskList;
    /**
     * Non-null while a load is running; deliverResult and onCancelled set it back to null.
     */
    private TaskDetailLoader taskLoader = null;
    /**
     * Taken from the toolbar in onCreate and used as the anchor for the loading popup.
     */
    View rootView;

    class CloseClickListener implements View.OnClickListener {
        CloseClickListener() {
        }

        public void onClick(View view) {
            RequestConfirmationActivity.this.finish();
        }
    }

    class GoClickListener implements View.OnClickListener {
        GoClickListener() {
        }

        public void onClick(View view) {
            Intent launchIntent;
            // A URL that is null or at most 4 characters long (for example "" or "none") is
            // treated as absent, so the pending action is recorded and no browser is opened.
            if (RequestConfirmationActivity.actionUrl == null || RequestConfirmationActivity.actionUrl.length() <= 4) {
                KangoUtils.setPendingAction(3);
            } else {
                launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(RequestConfirmationActivity.actionUrl));
                RequestConfirmationActivity.this.startActivity(launchIntent);
            }
            // The screen closes in both branches.
            RequestConfirmationActivity.this.finish();
        }
    }

    class HowItWorksClickListener implements View.OnClickListener {
        HowItWorksClickListener() {
        }

        public void onClick(View view) {
            Intent launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse(RequestConfirmationActivity.faqUrl));
            RequestConfirmationActivity.this.startActivity(launchIntent);
        }
    }

    public class TaskDetailLoader extends AsyncTask {
        ApiResponse result;
        PopupWindow progressDialog;
        String message;

        public TaskDetailLoader(String message) {
            this.message = message;
        }

        /**
         * params[0] is the request path and params[1] is an optional JSON body. Any exception
         * becomes a response with code -99 and type "Error", which reaches deliverResult like a
         * server reply.
         */
        protected ApiResponse doInBackground(Object... params) {
            try {
                JSONObject jObj = null;
                String actionCode = (String) params[0];
                if (params.length > 1 && params[1] != null) {
                    jObj = (JSONObject) params[1];
                }
                return KangoUtils.postJsonObject(RequestConfirmationActivity.this, actionCode, jObj);
            } catch (Exception ex) {
                this.result = new ApiResponse(-99, ex.getLocalizedMessage(), "Error", null);
                return this.result;
            }
        }

        protected void deliverResult(ApiResponse result) {
            // The loader reference and the popup are cleared before the result is handled, so this
            // happens on success and on error alike.
            RequestConfirmationActivity.this.taskLoader = null;
            this.progressDialog = KangoUtils.dismissPopup(this.progressDialog);
            // Codes 0 and 100 both count as success. 100 also shows result.message after the views
            // are filled. Any other code shows the message and closes the screen.
            if (result.code == 0 || result.code == 100) {
                // The type must equal this string exactly, case included. Any other type on a
                // success code changes nothing and shows no alert.
                if (result.type.compareTo("gettaskdetail/confirm") == 0) {
                    try {
                        String param1 = null;
                        if (result.data.has("param1")) {
                            param1 = result.data.getString("param1");
                        }
                        // Views change only when param1 is non-empty. Each of param2 to param8 is
                        // applied only when present, so a missing key keeps the layout's text or
                        // the default URL.
                        if (param1 != null && param1.length() > 0) {
                            ImageView iv = RequestConfirmationActivity.this.findViewById(R.id.imgIcon);
                            if (result.data.has("param2")) {
                            KangoUtils.loadImage(iv, result.data.getString("param2"), null);
                            } else {
                                // Without param2 there is no image to load, so the icon is hidden.
                                iv.setVisibility(View.GONE);
                            }
                            if (result.data.has("param3")) {
                                ((TextView) RequestConfirmationActivity.this.findViewById(R.id.lblTitle)).setText(result.data.getString("param3"));
                            }
                            if (result.data.has("param4")) {
                                ((TextView) RequestConfirmationActivity.this.findViewById(R.id.lblPrompt)).setText(result.data.getString("param4"));
                            }
                            if (result.data.has("param5")) {
                                ((Button) RequestConfirmationActivity.this.findViewById(R.id.btnGo)).setText(result.data.getString("param5"));
                            }
                            if (result.data.has("param6")) {
                                RequestConfirmationActivity.actionUrl = result.data.getString("param6");
                            }
                            if (result.data.has("param7")) {
                                ((TextView) RequestConfirmationActivity.this.findViewById(R.id.lblHowItWorks)).setText(result.data.getString("param7"));
                            }
                            if (result.data.has("param8")) {
                                RequestConfirmationActivity.faqUrl = result.data.getString("param8");
                            }
                        }
                    } catch (Exception ex) {
                        // A JSON error stops the copying partway but leaves the screen open, and a
                        // code-100 message still follows.
                        KangoUtils.showAlertDialog(RequestConfirmationActivity.this, 0, "Kango", ex.getLocalizedMessage());
                    }
                    if (result.code == 100) {
                        KangoUtils.showAlert(RequestConfirmationActivity.this, result.message);
                    }
                }
            } else {
                KangoUtils.showAlertDialog(RequestConfirmationActivity.this, 0, "Kango", result.message);
                RequestConfirmationActivity.this.finish();
            }
        }

        protected void onCancelled() {
            RequestConfirmationActivity.this.taskLoader = null;
            this.progressDialog = KangoUtils.dismissPopup(this.progressDialog);
        }

        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the popup shows for the whole
            // request.
            this.progressDialog = KangoUtils.showPopup(RequestConfirmationActivity.this, RequestConfirmationActivity.this.rootView, this.message);
        }

        protected void onPostExecute(Object result) {
            deliverResult((ApiResponse) result);
        }
    }

    /**
     * Returning false means no options menu is shown for this screen.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    private void loadTaskDetail() {
        String actionCode = "getTaskDetail/confirm/" + KangoUtils.getUserId();
        JSONObject reqData = null;
        // The stored task list is sent as param1. When there is none, the request has no body. A
        // failed put is ignored and the request is sent anyway.
        if (taskList != null) {
            try {
                reqData = new JSONObject();
                reqData.put("param1", taskList);
            } catch (Exception e) {
            }
        }
        this.taskLoader = new TaskDetailLoader("Loading...");
        this.taskLoader.execute(new Object[]{actionCode, reqData});
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.request_confirmation_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        KangoUtils.setupToolbar(this, toolbar, true);
        toolbar.setNavigationOnClickListener(new CloseClickListener());
        this.rootView = toolbar.getRootView();
        Intent intent = getIntent();
        // This flag picks both the word put into the prompt ("sitter" or "driver") and the screen
        // title.
        boolean childcare_or_ride = intent.getBooleanExtra("childcare_or_ride", false);
        if (intent.getStringExtra("task_list") != null) {
            taskList = intent.getStringExtra("task_list");
        }

        TextView textView = findViewById(R.id.lblPrompt);
        // The prompt's layout text is used as a format string with one argument. The result is
        // then parsed as HTML, so markup in the layout is rendered.
        textView.setText(Html.fromHtml(String.format(textView.getText().toString(), new Object[]{childcare_or_ride ? "sitter" : "driver"})));
        if (childcare_or_ride) {
            setTitle("Book a Sitter");
        } else {
            setTitle("Book a Driver");
        }
        ((Button) findViewById(R.id.btnGo)).setOnClickListener(new GoClickListener());
        // Cleared before loading, so Go records the pending action until a response supplies
        // param6.
        actionUrl = null;
        faqUrl = "https://www.app-home.example/faq.html#faq-bds-q16";
        textView = findViewById(R.id.lblHowItWorks);
        textView.setText(Html.fromHtml(textView.getText().toString()));
        textView.setOnClickListener(new HowItWorksClickListener());
        // Runs last, because deliverResult writes into the views and fields prepared above.
        loadTaskDetail();
    }
}
