/*
 * Counts calls in the "apprater" preferences and, from the third call, shows a three-button dialog
 * asking the user to rate the app. It returns whether the dialog was shown, and onDone runs only
 * after one of its buttons is pressed. Rate and never set a flag that suppresses the prompt, and
 * later resets the count to zero. Past 30 calls the flag is cleared and the count drops back to 3.
 */
package app.home;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.jalnedex.kangado.a.R;

public abstract class AppRater {

    /**
     * Returns true only when the dialog is shown; on false, onDone is not run here, so the caller
     * must carry on by itself.
     */
    public static boolean showRatingPrompt(final Context context, final Runnable onDone) {

        final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        final SharedPreferences.Editor editor = prefs.edit();
        long launch_count = prefs.getLong("launch_count", 0);
        final long AFTER_LAUNCHES = 3;
        long expiry_count = 30;
        launch_count++;
        // Once the stored count passes 30, the suppress flag is cleared and the count restarts at
        // 3, so the prompt reappears on that same call: a stored 30 becomes 31, is reset to 3, and
        // 3 >= 3 shows the dialog.
        if (launch_count > expiry_count) {
            editor.putBoolean("dontshowagain", false);
            launch_count = AFTER_LAUNCHES;
        }
        editor.putLong("launch_count", launch_count);
        editor.commit();
        // The count is saved before this check, so calls keep counting while the prompt is
        // suppressed, which is what lets the 30-call expiry come round.
        if (prefs.getBoolean("dontshowagain", false)) {
            return false;
        }
        // The prompt appears from the third call onward, since AFTER_LAUNCHES is compared with the
        // call count.
        if (launch_count >= AFTER_LAUNCHES) {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.apprater);
            dialog.setTitle("Rate Kango");
            Button rate = dialog.findViewById(R.id.apprater_b_rate);
            rate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.jalnedex.kangado.a")));
                    } catch (ActivityNotFoundException e) {
                        // No app-store app on this device: the dialog still closes and onDone runs.
                    }
                    dialog.dismiss();
                    onDone.run();
                }
            });
            Button later = dialog.findViewById(R.id.apprater_b_later);
            later.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        // Later restarts the count from zero, so the next two calls return false
                        // and the third shows the dialog again.
                        editor.putLong("launch_count", 0);
                        editor.commit();
                    }
                    dialog.dismiss();
                    onDone.run();
                }
            });
            Button never = dialog.findViewById(R.id.apprater_b_never);
            never.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                    dialog.dismiss();
                    onDone.run();
                }
            });
            dialog.show();
            return true;
        }

        return false;
    }


}
