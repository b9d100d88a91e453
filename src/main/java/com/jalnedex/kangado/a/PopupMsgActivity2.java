/*
 * Shows a popup driven by a three-entry array taken from AppState, holding a type, a message and a
 * key, and picks the button labels and the action from that type. "INV" accepts an invite through
 * AcceptInviteTask. "GEN", "PCC", "PR0" and "GDL" open another screen and finish, and any other
 * type simply closes the popup. AcceptInviteTask posts in the background and, on code 0, starts a
 * friends refresh when the response type is "/invite/accept" and then finishes; a nonzero code
 * shows an alert instead.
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

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.DonevilleDataFetch;
import com.jalnedex.kangado.a.util.GenericFragmentActivity;
import com.jalnedex.kangado.a.util.KangoUtils;

import org.json.JSONObject;

/**
 * Same popup pattern as PopupMsgActivity, but its input comes from the AppState popup and a
 * three-letter type instead of intent extras.
 */
public class PopupMsgActivity2 extends Activity {

    String type;
    String message;
    String key;

    /* For accepting invite */
    private AcceptInviteTask task = null;

    private void acceptInvite() {
        // For user 42 and key "abc" this posts to "invite/accept/42/abc" with no body.
        String path = "invite/accept/" + KangoUtils.getUserId() + "/" + this.key;
        task = new AcceptInviteTask();
        task.execute(path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_msg2);

        // args must hold at least three entries: type, message and key. The popup is cleared
        // right after being read, so they are consumed by this launch.
        String args[] = AppState.getPopup();
        AppState.clearPopup();

        type = args[0];
        message = args[1];
        key = args[2];

        /* Message/text */
        TextView tv = findViewById(R.id.text);
        tv.setText(message);

        /* Setup the Action and Cancel buttons */
        Button actionButton = findViewById(R.id.button_action);
        Button cancelButton = findViewById(R.id.button_cancel);

        // "GEN" and unrecognised types get no label here and keep the layout's default texts.
        if (type.compareTo("INV") == 0) {
            actionButton.setText("Accept");
            cancelButton.setText("Not now");
        }
        else if (type.compareTo("PCC") == 0) {
            actionButton.setText("View");
            cancelButton.setText("Close");
        }
        else if (type.compareTo("PR0") == 0) {
            actionButton.setText("View");
            cancelButton.setText("Close");
        }
        else if (type.compareTo("GDL") == 0) {
            actionButton.setText("View");
            cancelButton.setText("Close");
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.compareTo("INV") == 0) {
                    acceptInvite();
                }
                else if (type.compareTo("GEN") == 0) {
                    Intent intent = new Intent(PopupMsgActivity2.this, GenericFragmentActivity.class);
                    intent.putExtra("type", "connect");
                    startActivity(intent);
                    finish();
                }
                else if (type.compareTo("PCC") == 0) {
                    Intent intent = new Intent(PopupMsgActivity2.this, RequestActivity.class);
                    intent.putExtra("type", "C");
                    // "PCC" and "PR0" open the same screen and differ only in the "type" extra,
                    // "C" or "R".
                    intent.putExtra("post_to_paid", true);
                    startActivity(intent);
                    finish();
                }
                else if (type.compareTo("PR0") == 0) {
                    Intent intent = new Intent(PopupMsgActivity2.this, RequestActivity.class);
                    intent.putExtra("type", "R");
                    intent.putExtra("post_to_paid", true);
                    startActivity(intent);
                    finish();
                }
                else if (type.compareTo("GDL") == 0) {
                    Intent intent = new Intent(PopupMsgActivity2.this, NearbyGroupDetailActivity.class);
                    // The key must be a decimal long here; a non-numeric key throws
                    // NumberFormatException.
                    intent.putExtra("group_id", Long.parseLong(key));
                    startActivity(intent);
                    finish();
                }
                else {
                    finish();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public class AcceptInviteTask extends AsyncTask {

        ApiResponse result;

        @Override
        protected ApiResponse doInBackground(Object... params) {
            try {
                String path = (String) params[0];
                JSONObject body = null;
                if ((params.length > 1) && (params[1] != null)) {
                    body = (JSONObject) params[1];
                }
                return KangoUtils.postJsonObject(PopupMsgActivity2.this, path, body);
            } catch (Exception e) {
                result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
                return result;
            }
        }

        protected void handleResult(ApiResponse response) {

            // Cleared before the response is inspected, so the field is null again whether the
            // request succeeded or failed.
            task = null;

            if (response.code == 0) {
                try {
                    // Any successful response closes the popup, but only the "/invite/accept" type
                    // also starts the friends refresh.
                    if (response.type.compareTo("/invite/accept") == 0) {
                        Intent serviceIntent = new Intent(PopupMsgActivity2.this, DonevilleDataFetch.class);
                        serviceIntent.setData(Uri.parse("friends"));
                        startService(serviceIntent);
                    }
                    finish();

                } catch (Exception e) {
                    KangoUtils.showAlertDialog(PopupMsgActivity2.this, 0, "Kango", e.getLocalizedMessage());
                }
            } else {
                // A nonzero code, including the -99 built after an exception, shows the message
                // and leaves the popup open so Accept can be pressed again.
                KangoUtils.showAlertDialog(PopupMsgActivity2.this, 0, "Kango", response.message);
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
