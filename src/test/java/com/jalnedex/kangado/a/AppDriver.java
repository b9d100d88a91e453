package com.jalnedex.kangado.a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.KangoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import stubkeystore.AndroidKeyStore;
import stubserver.KangoServer;
import stubserver.Store;

/**
 * Runs the app as a user would under Robolectric: starts the stand-in server, points the app at it
 * through KangoUtils.setApiBaseUrl, starts the launcher activity of the real manifest and follows
 * the activities that each screen starts.
 */
public final class AppDriver {

    public final KangoServer server;
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    public AppDriver() throws IOException {
        AndroidKeyStore.install();
        restartApp();
        server = KangoServer.start(0);
        KangoUtils.setApiBaseUrl(RuntimeEnvironment.getApplication(), server.apiBaseUrl());
        KangoUtils.setImageBaseUrl(RuntimeEnvironment.getApplication(), server.base("/upload/image/"));
        KangoUtils.setPlacesBaseUrl(RuntimeEnvironment.getApplication(), server.base("/places/"));
    }

    /** Creates a user on the server and signs in as that user through the login screen. */
    public Store.User signIn(String fullName, String email) throws ClassNotFoundException {
        return signIn(server.store.addUser(fullName, email, "secret1"));
    }

    /** Signs in through the login screen as a user that the server holds. */
    public Store.User signIn(Store.User user) throws ClassNotFoundException {
        String email = user.email;
        Activity login = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((android.widget.EditText) login.findViewById(R.id.email)).setText(email);
        ((android.widget.EditText) login.findViewById(R.id.password)).setText(user.password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(login::isFinishing);
        runStartedServices();
        return user;
    }

    public void stop() {
        server.stop();
    }

    /** Starts the launcher activity that the manifest names, as Android does. */
    public Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        main.setClassName(main.getPackage(), found.get(0).activityInfo.name);
        return start(main);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The user comes back to an activity that another one covered. */
    public void returnTo(Activity activity) {
        controllers.get(activity).pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
    }

    /** A new process (each driver starts as one): the in-memory login and data are gone, the application starts again from the stored settings. */
    public void restartApp() {
        KangoUtils.saveLoginState(RuntimeEnvironment.getApplication(), false);
        AppState.clearAll();
        AppState.setHomeLinks(null);
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Runs the services that the app started, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            Class<? extends android.app.IntentService> type = (Class<? extends android.app.IntentService>)
                    Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Follows the activity that the given one started last, or returns null when it started none. */
    public Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Lets background work and the main looper run until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the background tasks the app started so far have run and their replies are handled. */
    public static void settle() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
    }

    /** The texts that the screen shows, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
