/*
 * Checks the PIN lock through the main activity's lifecycle, with pin_required, PIN 1234 and
 * pin_lock_again stored. A cold start asks for the PIN. With relock on, stopping the activity
 * clears authorization and a restart asks again. With relock off, a restart keeps the app
 * authorized and shows no lock. tearDown resets the two static flags that this lifecycle changes.
 */
package shared;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import activities.ActivityMain;
import dialogs.misc.security.DialogPinLock;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;
import utilities.app.BaseApp;

/** The app's shared classes, through the jobs that use them. */
@RunWith(RobolectricTestRunner.class)
public class SharedClassesTest {
    @After
    public void tearDown() {
        DialogPinLock.isLocked = false;
        BaseApp.isAuthorized = false;
    }

    /**
     * Only a DialogPinLock still added to the manager counts, so null means no lock is showing.
     */
    private static DialogPinLock pinDialog(ActivityMain activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof DialogPinLock && fragment.isAdded()) return (DialogPinLock) fragment;
        return null;
    }

    private static void enterPin(DialogPinLock dialog) {
        View view = dialog.getView();
        // Types 1, 2, 3 and 4, which matches the PIN the test stores.
        for (int id : new int[]{R.id.btn_pin_1, R.id.btn_pin_2, R.id.btn_pin_3, R.id.btn_pin_4}) view.findViewById(id).performClick();
        AppTest.idle();
    }

    @Test
    public void pinIsAskedAgainOnlyAfterTheAppWentToTheBackgroundWithRelockOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("pin_required", true).putString("pin", "1234").putBoolean("pin_lock_again", true).commit();
        BaseApp.isAuthorized = false;
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        AppTest.idle();
        enterPin(pinDialog(main.get()));
        assertFalse(DialogPinLock.isLocked);
        assertNull(pinDialog(main.get()));

        // With relock on, stopping the activity drops authorization.
        main.pause().stop();
        assertFalse(BaseApp.isAuthorized);
        main.restart().start().resume();
        AppTest.idle();
        assertTrue(DialogPinLock.isLocked);
        enterPin(pinDialog(main.get()));

        prefs.edit().putBoolean("pin_lock_again", false).commit();
        // The same round trip with relock off leaves the app authorized and shows no lock.
        main.pause().stop().restart().start().resume();
        AppTest.idle();
        assertTrue(BaseApp.isAuthorized);
        assertNull(pinDialog(main.get()));
    }
}
