package com.jalnedex.kangado.a.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * The push-message service. Each token it gets goes to AppState.setDeviceId, which registers the
 * device with the server through DonevilleDataFetch "deviceId".
 */
public class KangoPushMessageService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        handOverToken(this, token, true);
    }

    /**
     * Called after each login.
     */
    public static void updateRegistration(Context context, boolean force) {
        refreshFcmToken(context, force);
    }

    public static void refreshFcmToken(final Context context, final boolean force) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                handOverToken(context, token, force);
            }
        });
    }

    /**
     * Unless forced, a token is handed over only when it is not the one last registered
     * ("fcm_deviceid"), or when the registration was dropped at logout ("fcm_refersh" 1).
     */
    private static void handOverToken(Context context, String token, boolean force) {
        if (token == null) {
            return;
        }
        SharedPreferences userDetails = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        if (force || userDetails.getLong("fcm_refersh", 1L) != 0L
                || !token.equals(userDetails.getString("fcm_deviceid", ""))) {
            AppState.setDeviceId(context, token);
        }
    }
}
