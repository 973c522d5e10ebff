/*
 * Robolectric tests of app start-up: the alarms scheduled when the process starts, the data seeded
 * on the first launch, theme, accent, font and language settings, and the PIN lock. Each test
 * clears process-wide flags and Glide through Screen.resetStatics, so state left by earlier tests
 * in the same process does not leak in. Settings are written to shared preferences before a
 * launch, then checked on the started screens, in Realm, or on the shadow alarm manager.
 */
package mainscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import activities.ActivityEntry;
import activities.ActivityFormSelector;
import activities.ActivityMain;
import activities.abstracts.AbstractActivity;
import database.CustomJournal;
import database.JournalCategory;
import database.JournalTag;
import database.LogEntry;
import database.SavedDictionary;
import dialogs.misc.security.DialogPinLock;
import io.realm.Realm;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;
import utilities.app.BaseApp;

/** The start: process start-up, the first launch's seeding, theme/font/language, the PIN lock. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void reset() {
        Screen.resetStatics();
    }

    @Test
    public void startUpSchedulesRemindersBackupAndUploads() {
        // Start-up reads saved settings, so the Mood form and the reminder, backup and upload
        // preferences are stored before onCreate runs again.
        BaseApp app = (BaseApp) RuntimeEnvironment.getApplication();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.createObject(CustomJournal.class, UUID.randomUUID().toString()).setTitle("Mood");
        realm.commitTransaction();
        realm.close();
        Screen.prefs().edit().putBoolean("auto_backup", true).putBoolean("scheduled_data", true)
                .putStringSet("reminder_forms", new HashSet<>(Arrays.asList("Mood")))
                .putString("Mood_reminder_time", "8:30 PM").commit();

        app.onCreate(); // the next process start reads what was saved
        AppTest.idle();

        List<String> receivers = new ArrayList<>();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Each alarm is reduced to its receiver's short class name, followed by ":" and the
            // form when the intent carries one, e.g. "services.reminder.EntryReminderPusher:Mood".
            receivers.add(intent.getComponent().getShortClassName() + (intent.hasExtra("form") ? ":" + intent.getStringExtra("form") : ""));
        }
        // containsAll allows other alarms as long as the writing reminder, the Mood reminder, auto
        // backup and upload are all scheduled.
        assertTrue(receivers.toString(), receivers.containsAll(Arrays.asList("services.reminder.WritingReminderPusher",
                "services.reminder.EntryReminderPusher:Mood", "services.autobackup.AutoBackupPusher",
                "services.scheduled_upload.UploadPusher")));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertTrue(new File(app.getFilesDir(), "myrealm.realm").exists());
    }

    @Test
    public void firstLaunchSeedsFormsListsTagsAndStarterEntryOnce() {
        // The seeded forms are checked in query order, each joined with its category title looked
        // up by id.
        ActivityMain activity = AppTest.startMain();
        Realm realm = Realm.getDefaultInstance();
        List<String> forms = new ArrayList<>();
        for (CustomJournal form : realm.where(CustomJournal.class).findAll()) {
            JournalCategory category = realm.where(JournalCategory.class).equalTo("id", form.getCategory()).findFirst();
            forms.add(form.getTitle() + "/" + category.getCategory());
        }
        assertEquals(Arrays.asList("Daily Diary/Personal", "Gratitude/Personal", "Workout/Health", "Meeting Notes/Work"), forms);
        assertNotNull(realm.where(SavedDictionary.class).equalTo("title", "Places").findFirst().getDictionary());
        assertEquals(2, realm.where(SavedDictionary.class).findAll().size());
        assertEquals(8, realm.where(JournalTag.class).findAll().size());
        // The only entry seeded is the starter "Quick Note", and its comment text is on screen.
        assertEquals(Arrays.asList("Quick Note"), Screen.rows(activity, R.id.entry_list));
        assertNotNull(AppTest.findText(activity, activity.getString(R.string.starter_entry_comment)));

        // A second launch must not seed again: the tag and entry counts stay at 8 and 1.
        AppTest.startMain(); // a later launch seeds nothing again
        assertEquals(8, realm.where(JournalTag.class).findAll().size());
        assertEquals(1, realm.where(LogEntry.class).findAll().size());
        realm.close();
    }

    @Test
    public void eachSeededFormOpensOnTheEntryScreen() {
        AppTest.startMain();
        Realm realm = Realm.getDefaultInstance();
        for (CustomJournal form : realm.where(CustomJournal.class).findAll()) {
            // the extras the form selector, reached from the new-entry button, sends
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEntry.class)
                    .putExtra("journalType", form.getTitle()).putExtra("edit", false);
            ActivityEntry entry = Robolectric.buildActivity(ActivityEntry.class, intent).setup().get();
            AppTest.idle();
            assertEquals(form.getTitle(), entry.activityEntry.getForm());
            assertTrue(form.getTitle(), entry.activityEntry.getFormJSON().optJSONArray("Items").length() > 0);
        }
        realm.close();
    }

    @Test
    public void themeFontAndLanguageApplyOnEveryScreen() {
        Screen.prefs().edit().putInt("mode", 5).putInt("accent_color", 3).putInt("typeface_id", 2).putString("language", "fr").commit();
        // Both the main screen and the form selector must resolve the same background, accent,
        // font and locale from the saved settings.
        for (AbstractActivity activity : Arrays.asList(AppTest.startMain(), Robolectric.buildActivity(ActivityFormSelector.class).setup().get())) {
            assertEquals(0xFF000000, attr(activity, R.attr.background_1).data); // NightMode
            assertEquals(0xFFE59B22, attr(activity, R.attr.colorAccent).data); // Accent3
            assertEquals("sans-serif-light", attr(activity, R.attr.typeface_normal).string.toString()); // Font2
            assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        }
        assertTrue(AbstractActivity.Companion.isDarkTheme());

        // An accent index of 99 is outside the known accents and falls back to the default; mode 0
        // gives the light theme.
        Screen.prefs().edit().putInt("mode", 0).putInt("accent_color", 99).remove("language").commit();
        AbstractActivity light = AppTest.startMain();
        assertEquals(0xFFFFFFFF, attr(light, R.attr.background_1).data);
        assertEquals("out of range: DefaultAccent", 0xFFFF6F00, attr(light, R.attr.colorAccent).data);
        assertFalse(AbstractActivity.Companion.isDarkTheme());
    }

    private static TypedValue attr(AbstractActivity activity, int attr) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references to the final value, so data or
        // string hold the actual colour or font name.
        activity.getTheme().resolveAttribute(attr, value, true);
        return value;
    }

    @Test
    public void pinLockCoversTheMainScreenUntilTheRightPin() {
        // With a PIN required, the launch covers the main screen with the PIN pad and sets
        // DialogPinLock.isLocked.
        Screen.prefs().edit().putBoolean("pin_required", true).putString("pin", "2580").commit();
        ActivityMain activity = AppTest.startMain();
        assertTrue(DialogPinLock.isLocked);
        assertNotNull(AppTest.findText(activity, activity.getString(R.string.login)));

        // Entering 1-2-3-4 does not match "2580", so the lock stays.
        for (int id : new int[]{R.id.btn_pin_1, R.id.btn_pin_2, R.id.btn_pin_3, R.id.btn_pin_4})
            activity.findViewById(id).performClick();
        AppTest.idle();
        assertTrue("a wrong PIN keeps the lock", DialogPinLock.isLocked);

        // The matching PIN clears the lock and removes the pad, leaving an empty back stack and no
        // login text.
        for (int id : new int[]{R.id.btn_pin_2, R.id.btn_pin_5, R.id.btn_pin_8, R.id.btn_pin_0})
            activity.findViewById(id).performClick();
        AppTest.idle();
        assertFalse(DialogPinLock.isLocked);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(AppTest.findText(activity, activity.getString(R.string.login)));

        // a new process (not yet authorised) locks again; Back on the PIN pad closes the app
        Screen.resetStatics();
        // resetStatics clears BaseApp.isAuthorized as a new process would, so the next launch
        // locks again; Back on the pad then finishes the activity and drops the lock.
        ActivityMain again = AppTest.startMain();
        assertTrue(DialogPinLock.isLocked);
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertFalse(DialogPinLock.isLocked);
    }
}
