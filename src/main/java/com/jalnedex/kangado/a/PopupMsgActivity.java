/*
 * Shows a notification popup built from intent extras, whose action button behaves according to
 * the first character of transactionType. onCreate reads the extras, sets the button labels for
 * that code and, for 'J', starts DonevilleDataFetch with "friends" data. A click on the action
 * button first posts a "notifications/viewed" request when a notificationKey is present. It then
 * either starts an invite acceptance ('I') or opens another screen or URI and finishes. Both
 * requests run through NotificationActionTask, kept in the task field. That task closes the popup
 * only after a successful invite acceptance and shows an alert for any nonzero response code.
 */
package com.jalnedex.kangado.a;

import app.friends.ApiResponse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.KangoUtils;
import com.jalnedex.kangado.a.util.SettingSubViewActivity;

import java.util.Random;

import org.json.JSONObject;

public class PopupMsgActivity extends Activity {

    String title;
    String message;
    String notificationKey;
    char actionCode;
    String transactionType;
    String transactionKey;
    Random random;

    /* Running server request */
    private NotificationActionTask task = null;

    private void acceptInvite() {
        // For user id 42 and transaction key "abc" this posts to "invite/accept2/42/abc" with no
        // body.
        String path = "invite/accept2/" + KangoUtils.getUserId() + "/" + this.transactionKey;
        task = new NotificationActionTask();
        task.execute(path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_msg);

        actionCode = 'X';

        // Seeded from the clock and used only to choose the label for code 'J'.
        random = new Random(System.currentTimeMillis());

        // transactionType must be present and non-empty, because onCreate and the click handler
        // both read charAt(0), which throws on an empty string.
        Intent intent = getIntent();
        this.title = intent.getStringExtra("title");
        this.message = intent.getStringExtra("message");
        this.notificationKey = intent.getStringExtra("notificationKey");
        this.transactionType = intent.getStringExtra("transactionType");
        this.transactionKey = intent.getStringExtra("transactionKey");

        // A missing or empty title keeps the activity's default title.
        if ((this.title != null) && (this.title.length() > 0)) {
            setTitle(this.title);
        }

        /* Message/text */
        TextView tv = findViewById(R.id.text);
        tv.setText(this.message);

        /* Setup the Action and Cancel buttons */

        char code = transactionType.charAt(0);

        Button button;

        button = findViewById(R.id.button_action);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /* Check if mark notification as viewed. */

                if (notificationKey != null) {
                    // For user 42 and key "n7" this posts "notifications/viewed/42/n7". The action
                    // below then runs without waiting for this request to finish.
                    String path = "notifications/viewed/" + KangoUtils.getUserId() + "/" + notificationKey;
                    task = new NotificationActionTask();
                    task.execute(path);
                }

                char code = transactionType.charAt(0);

                if (code == 'I') {
                    // The activity is not finished here. NotificationActionTask finishes it when
                    // the invite is accepted, or shows an alert on failure.
                    acceptInvite();
                }
                else if (code == 'J') {
                    Intent intent = new Intent(PopupMsgActivity.this, ChatActivity.class);
                    intent.putExtra("chat_with", transactionKey);
                    intent.putExtra("chat_type", "P");
                    startActivity(intent);
                    finish();
                }
                else if (code == 'H') {
                    // A key of one character or fewer does nothing here, and the popup stays open.
                    if ((transactionKey != null) && (transactionKey.length() > 1)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(transactionKey));
                        startActivity(intent);
                        finish();
                    }
                }
                else if ((code == 'B') || (code == 'E') || (code == 'V') || (code == 'W')) {
                    /* Post activity */
                    Intent intent = new Intent(PopupMsgActivity.this, RequestViewActivity.class);
                    // The key must be a decimal long, for example "1234" becomes 1234L; a
                    // non-numeric key throws NumberFormatException.
                    intent.putExtra("task_id", Long.parseLong(transactionKey));
                    startActivity(intent);
                    finish();
                }
                else if (code == '1') {
                    Intent intent = new Intent(PopupMsgActivity.this, ComplianceActivity.class);
                    intent.putExtra("comp_key", transactionKey);
                    startActivity(intent);
                    finish();
                }
                else if (code == '2') {
                    Intent intent = new Intent(PopupMsgActivity.this, SettingSubViewActivity.class);
                    intent.putExtra("form_url", transactionKey);
                    intent.putExtra("form_type", 9);
                    startActivity(intent);
                    finish();
                }
                else {
                    finish();
                }
            }
        });

        // Only the label and the cancel handler depend on the code; every branch below gives the
        // cancel button a plain finish().
        if (code == 'I') {
            button.setText("Accept");
            button = findViewById(R.id.button_cancel);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        else if (code == 'J') {
            /* Refresh Friends now */
            Intent serviceIntent = new Intent(this, DonevilleDataFetch.class);
            serviceIntent.setData(Uri.parse("friends"));
            startService(serviceIntent);

            /* Say Hi / ask favor, decided randomly */
            if (random.nextInt(8) < 4) {
                button.setText("Say 'Hi'");
                actionCode = 'M';
            }
            else {
                button.setText("Ask a favor");
                actionCode = 'H';
            }

            button = findViewById(R.id.button_cancel);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        else if (code == 'H') {
            button.setText("OK");
            button = findViewById(R.id.button_cancel);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        else if (code == '2') {
            button.setText("View");
            button = findViewById(R.id.button_cancel);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        else {
            // Codes other than 'B', 'E', 'V' and 'W' keep the action label from the layout.
            if ((code == 'B') || (code == 'E') || (code == 'V') || (code == 'W')) {
                button.setText("OK");
            }
            button = findViewById(R.id.button_cancel);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Posts one request in the background, turning any exception into an ApiResponse with code
     * -99; the result is handled on the UI thread in handleResult.
     */
    public class NotificationActionTask extends AsyncTask {

        ApiResponse result;

        @Override
        protected ApiResponse doInBackground(Object... params) {
            try {
                String path = (String) params[0];
                JSONObject body = null;
                if ((params.length > 1) && (params[1] != null)) {
                    body = (JSONObject) params[1];
                }
                return KangoUtils.postJsonObject(PopupMsgActivity.this, path, body);
            } catch (Exception e) {
                result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
                return result;
            }
        }

        protected void handleResult(ApiResponse response) {

            // Cleared for whichever request finished, whether it was the viewed request or the
            // invite acceptance.
            task = null;

            if (response.code == 0) {
                try {
                    // Only the invite response triggers a friends refresh and closes the popup. The
                    // viewed response leaves it to the action, which may still be running.
                    if (response.type.compareTo("/invite/accept2") == 0) {
                        Intent serviceIntent = new Intent(PopupMsgActivity.this, DonevilleDataFetch.class);
                        serviceIntent.setData(Uri.parse("friends"));
                        startService(serviceIntent);
                        finish();
                    }

                } catch (Exception e) {
                    KangoUtils.showAlertDialog(PopupMsgActivity.this, 0, "Kango", e.getLocalizedMessage());
                }
            } else {
                // Any nonzero code, including the -99 built after an exception, shows the server
                // or exception message while the popup stays open.
                KangoUtils.showAlertDialog(PopupMsgActivity.this, 0, "Kango", response.message);
            }
        }

        @Override
        protected void onCancelled() {
            task = null;
        }

        @Override
        protected void onPostExecute(final Object response) {
            handleResult((ApiResponse) response);
        }
    }
}
