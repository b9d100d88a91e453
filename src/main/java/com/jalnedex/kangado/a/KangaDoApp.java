/*
 * Sets up shared state when the process starts: KangoUtils.init and AppState.loadDrawables run
 * before any activity is created, and then an ActivityTracker is registered for activity lifecycle
 * callbacks.
 */
package com.jalnedex.kangado.a;

import android.app.Application;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.KangoUtils;

public class KangaDoApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        KangoUtils.init(this);
        AppState.loadDrawables(this);

        KangoUtils.ignoreString("KangaDoApp - OnCreate!");

        registerActivityLifecycleCallbacks(new app.friends.ActivityTracker());
    }

    @Override
    public void onTerminate() {
        AppState.doNothing();
        KangoUtils.noOpAction();
        super.onTerminate();
    }
}
