/*
 * Launch screen that reads notification extras from the starting Intent, opens the screen they
 * point to and then closes itself. A target is chosen only when notificationKey, transactionType
 * and transactionKey are all present; the first character of transactionType selects it, and for
 * most types transactionKey is parsed into a numeric id that falls back to 0 when parsing fails.
 * Unrecognised types open a popup only if a message body is present. Without usable extras the
 * main screen opens.
 */
package com.jalnedex.kangado.a.util;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnedex.kangado.a.ChatActivity;
import com.jalnedex.kangado.a.ComplianceActivity;
import com.jalnedex.kangado.a.MainActivity;
import com.jalnedex.kangado.a.NearbyGroupDetailActivity;
import com.jalnedex.kangado.a.PaymentActivity;
import com.jalnedex.kangado.a.PaymentListActivity;
import com.jalnedex.kangado.a.PopupMsgActivity;
import com.jalnedex.kangado.a.RequestViewActivity;
import com.jalnedex.kangado.a.TaskMapActivity;

public class SplashActivity extends AppCompatActivity {


    /**
     * No layout is set; finish() right after startActivity keeps this screen off the back stack.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up the next Activity to launch and then finish this one
        Intent nextActivity = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String notificationKey = extras.getString("notificationKey");
            String transactionType = extras.getString("transactionType");
            String transactionKey = extras.getString("transactionKey");
            if(notificationKey != null && transactionType != null && transactionKey != null) {
                // An empty transactionType leaves type at 0, which matches no type and reaches the
                // popup branch.
                char type = 0;
                if(transactionType.length() > 0)
                    type = transactionType.charAt(0);

                if(type == 'Z' || type == 'N') {
                    long chatId = 0;
                    try {
                        // A non-numeric key throws and is swallowed, so the chat id stays 0.
                        // Example: "abc" gives chat_id 0.
                        chatId = Long.valueOf(transactionKey);
                    }
                    catch (Exception e) {
                    }
                    nextActivity = new Intent(this, ChatActivity.class);
                    nextActivity.putExtra("chat_id", chatId);
                    // Only 'N' adds the chat type extra; 'Z' opens the same screen without it.
                    if(type == 'N')
                        nextActivity.putExtra("chat_type", "N");
                }
                else if(type == 'C' || type == 'A' || type == 'D' || type == 'O' || type == 'T' || type == 'Y') {
                    // All six task types open the same request view with the parsed task id.
                    long taskId = 0;
                    try {
                        taskId = Long.valueOf(transactionKey);
                    }
                    catch (Exception e) {
                    }
                    nextActivity = new Intent(this, RequestViewActivity.class);
                    nextActivity.putExtra("task_id", taskId);
                }
                else if(type == '1') {
                    // compliance notice
                    nextActivity = new Intent(this, ComplianceActivity.class);
                    // The compliance key is passed on as the raw string and is not parsed.
                    nextActivity.putExtra("comp_key", transactionKey);
                }
                else if(type == 'G') {
                    long groupId = 0;
                    try {
                        groupId = Long.valueOf(transactionKey);
                    }
                    catch (Exception e) {
                    }
                    nextActivity = new Intent(this, NearbyGroupDetailActivity.class);
                    nextActivity.putExtra("group_id", groupId);
                }
                else if(type == 'K') {
                    long taskId = 0;
                    try {
                        taskId = Long.valueOf(transactionKey);
                    }
                    catch (Exception e) {
                    }
                    nextActivity = new Intent(this, TaskMapActivity.class);
                    nextActivity.putExtra("task_id", taskId);
                }
                else if(type == 'P') {
                    long taskId = 0;
                    try {
                        taskId = Long.valueOf(transactionKey);
                    }
                    catch (Exception e) {
                    }
                    nextActivity = new Intent(this, PaymentActivity.class);
                    nextActivity.putExtra("task_id", taskId);
                    nextActivity.putExtra("pay_title", "Payment");
                }
                else if(type == 'Q') {
                    nextActivity = new Intent(this, PaymentListActivity.class);
                }
                else if(type == '0') {
                    // open a settings sub view for the given item
                    nextActivity = new Intent(this, SettingSubViewActivity.class);
                    long item = 0;
                    try {
                        // A key that fails to parse leaves item at 0, and that 0 is still used to
                        // build the form URL.
                        item = Long.parseLong(transactionKey);
                    }
                    catch (Exception e) {
                    }
                    String formUrl = KangoUtils.buildBundleUrl(item);
                    nextActivity.putExtra("form_url", formUrl);
                }
                else {
                    // try to display a generic popup message
                    String msg = extras.getString("msg_body");
                    // A popup needs a non-empty body; the title falls back to "Kango", and the
                    // three notification fields are passed on unchanged.
                    if(msg != null && msg.length() > 0) {
                        String title = extras.getString("msg_title");
                        if(title == null)
                            title = "Kango";
                        nextActivity = new Intent(this, PopupMsgActivity.class);
                        nextActivity.putExtra("title", title);
                        nextActivity.putExtra("message", msg);
                        nextActivity.putExtra("notificationKey", notificationKey);
                        nextActivity.putExtra("transactionType", transactionType);
                        nextActivity.putExtra("transactionKey", transactionKey);
                    }
                }
            }
        }

        // Covers missing extras, incomplete notification fields and unrecognised types without a
        // message body.
        if(nextActivity == null) {
            nextActivity = new Intent(this, MainActivity.class);
        }

        startActivity(nextActivity);
        finish();
    }
}
