package activities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import dialogs.misc.security.DialogPinLock;

import utilities.app.BaseApp;

/**
 * Notices the app going to the background (no activity of it started any more). With the PIN
 * setting "pin_lock_again" on, that clears BaseApp.isAuthorized, so the next resumed activity
 * asks for the PIN again. Leaving on purpose (camera, gallery, recreate), marked by
 * DialogPinLock.ignoreNextLock, and configuration changes skip one lock.
 */
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private int startedActivities = 0;

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities > 0) return;
        if (DialogPinLock.ignoreNextLock || activity.isChangingConfigurations()) {
            DialogPinLock.ignoreNextLock = false;
        } else if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pin_lock_again", false)) {
            BaseApp.isAuthorized = false;
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
