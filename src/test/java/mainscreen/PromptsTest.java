/*
 * Robolectric tests of what the main screen shows on its own at launch: the notice after a restore
 * and its undo, the message of the day, the weekly trial offer, and the help link. Each test
 * resets process-wide state first and marks the special-date trial offer as just seen, so it
 * cannot get ahead of the prompt under test. Timing is driven by writing past timestamps into the
 * default shared preferences before a launch, then reading the newest dialog with ShadowDialog.
 */
package mainscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import activities.ActivityMain;
import io.realm.Realm;
import mirovan.tpsllc.peiggs.mirovan.R;
import subscriptions.BillingUtilities;
import subscriptions.DialogSubscribe;
import testsupport.AppTest;
import utilities.misc.CommonMethods;

/** What the main screen tells on its own: restore notice, messages of the day, the trial offer; and the help link. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void noSpecialDateOffer() {
        Screen.resetStatics();
        // the 5th-7th of a month bring their own trial offer first; it was seen just now
        Screen.prefs().edit().putLong("last_trial_dialog_time", System.currentTimeMillis()).commit();
    }

    @Test
    public void restoreNoticeOffersUndoWhichBringsBackTheDataBeforeTheRestore() {
        ActivityMain first = Screen.startReturning();
        Realm realm = Realm.getDefaultInstance();
        // The data directory is created first, then the two-entry database is copied to the undo
        // file, so undo can return to it after the third entry is added.
        new File(CommonMethods.getDataDir(first, true)).mkdirs();
        realm.writeCopyTo(new File(CommonMethods.getDataDir(first, false) + first.getString(R.string.export_undo_file)));
        realm.close();
        Screen.entry("Gratitude", "gratitude", "Restored entry", new Date(), 0);

        Intent restored = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class).putExtra("restored", true);
        // The restored extra makes the main screen show the restore notice over the current data:
        // the seeded pair plus the Gratitude entry, three rows.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, restored).setup().get();
        AppTest.idle();
        assertNotNull(AppTest.findText(activity, activity.getString(R.string.restore_worked)));
        assertEquals(3, Screen.rows(activity, R.id.entry_list).size());

        AppTest.findText(activity, activity.getString(R.string.undo)).performClick();
        AppTest.idle();
        // Undo closes this screen and relaunches it with restored_undo; the relaunch shows its own
        // notice and only the two entries from the copy.
        assertTrue(activity.isFinishing());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertTrue(relaunch.getBooleanExtra("restored_undo", false));
        ActivityMain undone = Robolectric.buildActivity(ActivityMain.class, relaunch).setup().get();
        AppTest.idle();
        assertNotNull(AppTest.findText(undone, undone.getString(R.string.restore_undo)));
        assertEquals(Arrays.asList("Workout", "Daily Diary"), Screen.rows(undone, R.id.entry_list));
    }

    @Test
    public void messageOfTheDayShowsOnceAfterItsWaitingTime() {
        // A first launch records the time and shows no message.
        AppTest.startMain(); // the first launch starts the clock; nothing shows yet
        assertFalse(isShowing(ShadowDialog.getLatestDialog()));

        // Setting last_time two days back makes the next launch show the waiting message and
        // record "Welcome" in the Events set.
        Screen.prefs().edit().putLong("last_time", System.currentTimeMillis() - 2 * DAY).commit();
        AppTest.startMain();
        Dialog event = ShadowDialog.getLatestDialog();
        assertTrue(isShowing(event));
        assertEquals("Thanks for trying the journal. Tell us what you think.", ((TextView) event.findViewById(R.id.lbl_motd_message)).getText().toString());
        assertEquals(Collections.singleton("Welcome"), Screen.prefs().getStringSet("Events", null));
        event.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_negative).performClick();

        // With the same wait passed again, the message already in Events stays hidden.
        Screen.prefs().edit().putLong("last_time", System.currentTimeMillis() - 2 * DAY).commit();
        AppTest.startMain();
        assertFalse("a seen message is not shown again", isShowing(ShadowDialog.getLatestDialog()));
    }

    /**
     * Returns false when no dialog has been shown yet, since getLatestDialog can then give null.
     */
    private static boolean isShowing(Dialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void trialOfferComesEveryWeekAndLeadsOnlyToTheSubscriptionScreen() {
        long now = System.currentTimeMillis();
        // A prompt six days ago is inside the week, so none shows; moving it to eight days back
        // lets the offer appear.
        Screen.prefs().edit().putLong("last_time_subscribe_prompt", now - 6 * DAY).putBoolean("firstTime", true)
                .putBoolean("journalTransfer", true).commit();
        AppTest.startMain();
        assertFalse("not within a week", isShowing(ShadowDialog.getLatestDialog()));

        Screen.prefs().edit().putLong("last_time_subscribe_prompt", now - 8 * DAY).commit();
        ActivityMain activity = AppTest.startMain();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.switch_to_dark_mode), ((TextView) offer.findViewById(R.id.tv_bottom_sheet_title)).getText().toString());
        // Accepting opens the subscription screen and nothing more: no subscription, no trial
        // marked as used, and the prompt cycle advanced to 1.
        offer.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_positive).performClick();
        AppTest.idle();
        boolean subscribeScreen = false;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            subscribeScreen |= f instanceof DialogSubscribe;
        assertTrue(subscribeScreen);
        assertFalse("unpaid: nothing is unlocked", BillingUtilities.Companion.isSubscribed());
        assertFalse(Screen.prefs().getBoolean("trial_used", false));
        assertEquals(1, Screen.prefs().getInt("subscribe_prompt_cycle", 0));
    }

    @Test
    public void helpOpensTheHelpPage() {
        ActivityMain activity = AppTest.startMain();
        // The help item opens the help page URL with a view intent.
        activity.getListFragment().onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(activity.getString(R.string.help_url), help.getDataString());
    }
}
