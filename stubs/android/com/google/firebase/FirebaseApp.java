// Stand-in for Firebase's app setup (com.google.firebase.FirebaseApp), part of Google Play
// services, which cannot be had here. Only the member that the app calls.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
