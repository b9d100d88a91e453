package app.friends;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.jalnedex.kangado.a.KangaDoActivity;

/**
 * Counts the started activities of the app. When the app comes back to the foreground (the count
 * goes from 0 to 1), KangaDoActivity is told to run its startup processing again on its next
 * resume.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static int startedCount;

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedCount++ == 0) {
            KangaDoActivity.setInitialProcessingFlag();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
