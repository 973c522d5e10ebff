/*
 * Tests the settings page's theme, PIN lock and reminder settings, and supplies the static helpers
 * that SettingsPagesTest imports. The helpers wrap steps that tests repeat: open the page from the
 * main menu and click a row, click views or menu items and idle the main looper, pop the back
 * stack, find a fragment by type, type a PIN on the keypad, and read the default preferences. The
 * reminder helpers find the alarm scheduled for a receiver class, then fire it by calling that
 * receiver's onReceive with the alarm's saved intent, and return the notification it posted.
 * Static flags in BaseApp and DialogPinLock are reset around every test.
 */
package settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import activities.ActivityEntry;
import activities.ActivityFormSelector;
import activities.ActivityMain;
import dialogs.misc.security.DialogPinLock;
import dialogs.misc.settings.misc.DialogSettingsOptions;
import mirovan.tpsllc.peiggs.mirovan.R;
import services.reminder.EntryReminderPusher;
import services.reminder.WritingReminderPusher;
import testsupport.AppTest;
import utilities.app.BaseApp;

/** The settings page, opened from the main screen's menu, and its theme, PIN and reminder jobs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    @After
    public void reset() {
        resetStatics();
    }

    /** The app statics the tests depend on, as at a new start. */
    public static void resetStatics() {
        BaseApp.isKiosk = false;
        BaseApp.isAuthorized = false;
        DialogPinLock.isLocked = false;
    }

    /** Opens the settings page from the main screen's menu, then one of its rows. */
    public static void openRow(FragmentActivity activity, int row) {
        // menu idles before the row is looked up, so the settings page's views exist by the time
        // click searches for the row.
        menu(activity, R.id.action_edit_forms);
        click(activity, row);
    }

    /**
     * Each click is followed by idling, so posted fragment transactions and dialogs are in place
     * before the next lookup.
     */
    public static void click(FragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        AppTest.idle();
    }

    public static void menu(FragmentActivity activity, int id) {
        // Robolectric delivers the item as if it were tapped, so it reaches the activity's options
        // handling.
        shadowOf(activity).clickMenuItem(id);
        AppTest.idle();
    }

    public static void back(FragmentActivity activity, int pages) {
        // Each pop runs at once. A pop on an empty stack returns false and does nothing, so asking
        // for more pages than the stack holds is harmless.
        for (int i = 0; i < pages; i++) activity.getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Returns the first fragment of the type, subclasses included, among those the activity's own
     * manager lists, or null if none; fragments nested inside fragments are not searched.
     */
    public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** Picks an option of the DialogSettingsOptions sheet that is showing. */
    public static void pickOption(FragmentActivity activity, int id) {
        ((DialogFragment) find(activity, DialogSettingsOptions.class)).getDialog().findViewById(id).performClick();
        AppTest.idle();
    }

    public static void text(FragmentActivity activity, int layoutId, String value) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(value);
    }

    public static SharedPreferences prefs() {
        // The application's default shared preferences, which Robolectric starts empty for each
        // test.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public static void typePin(FragmentActivity activity, String pin) {
        // keys[d] is the button for digit d. c - '0' maps the character '4' to index 4, so the PIN
        // may contain only the digits 0 to 9.
        int[] keys = {R.id.btn_pin_0, R.id.btn_pin_1, R.id.btn_pin_2, R.id.btn_pin_3, R.id.btn_pin_4,
                R.id.btn_pin_5, R.id.btn_pin_6, R.id.btn_pin_7, R.id.btn_pin_8, R.id.btn_pin_9};
        for (char c : pin.toCharArray()) activity.findViewById(keys[c - '0']).performClick();
        AppTest.idle();
    }

    /** The alarm whose broadcast goes to the receiver. */
    static ScheduledAlarm alarm(Context context, Class<?> receiver) {
        // Matches on the component class of each alarm's saved intent; the first alarm aimed at
        // the receiver wins.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return alarm;
        // With no match the test fails here, naming the receiver, rather than with a null later
        // on.
        throw new AssertionError("no alarm for " + receiver);
    }

    /** Fires the alarm: the receiver it names gets its broadcast, as from the system. */
    static Notification fire(Context context, Class<?> receiver, int notificationId) throws Exception {
        ((BroadcastReceiver) receiver.newInstance()).onReceive(context, shadowOf(alarm(context, receiver).operation).getSavedIntent());
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(notificationId);
    }

    @Test
    public void themeChosenIsAppliedOnRecreate() {
        // The controller is kept because finishing the theme recreates the activity, and the test
        // compares controller.get() with the old instance.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        AppTest.idle();
        ActivityMain activity = controller.get();
        openRow(activity, R.id.st_theme);
        click(activity, R.id.base_color_1);
        menu(activity, R.id.action_finish);

        // Choosing base_color_1 stores 1, and the recreated theme's colorPrimary resolves to that
        // swatch's colour value.
        assertEquals(1, prefs().getInt("base_color", 0));
        assertTrue(controller.get() != activity);
        TypedValue value = new TypedValue();
        controller.get().getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        assertEquals(0xFFB23E3E, value.data);
    }

    @Test
    public void pinSetIsAskedAtNextStartAndWrongPinRefused() {
        ActivityMain activity = AppTest.startMain();
        openRow(activity, R.id.st_pin_lock);
        ((CheckBox) activity.findViewById(R.id.cb_require_pin)).setChecked(true);
        text(activity, R.id.tl_pin, "4821");
        // With an invalid recovery email, finishing is refused and pin_required stays false. Only
        // a valid address saves the PIN and sets the flag.
        text(activity, R.id.tl_email, "bad address");
        menu(activity, R.id.action_finish);
        assertFalse(prefs().getBoolean("pin_required", false));
        text(activity, R.id.tl_email, "me@mail.example");
        menu(activity, R.id.action_finish);
        assertEquals("4821", prefs().getString("pin", ""));
        assertTrue(prefs().getBoolean("pin_required", false));

        // The next start of the app (a new process: not yet authorized) asks for the PIN.
        BaseApp.isAuthorized = false;
        ActivityMain next = AppTest.startMain();
        assertNotNull(find(next, DialogPinLock.class));
        // A wrong four digits leaves the lock dialog in place; the stored PIN removes it and
        // clears isLocked.
        typePin(next, "1111");
        assertNotNull(find(next, DialogPinLock.class));
        typePin(next, "4821");
        assertNull(find(next, DialogPinLock.class));
        assertFalse(DialogPinLock.isLocked);
    }

    @Test
    public void pinChangeAndRemoveNeedTheOldPin() {
        prefs().edit().putString("pin", "1234").putString("pin_email", "me@mail.example").putBoolean("pin_required", true).commit();
        // With isAuthorized already true, the main screen is usable straight away and the settings
        // page can be opened.
        BaseApp.isAuthorized = true;
        ActivityMain activity = AppTest.startMain();
        openRow(activity, R.id.st_pin_lock);
        text(activity, R.id.tl_pin, "5678");
        menu(activity, R.id.action_finish);
        // Saving a new PIN first asks for the old one: a wrong entry keeps 1234, and the right one
        // stores 5678.
        typePin(activity, "0000");
        assertEquals("1234", prefs().getString("pin", ""));
        typePin(activity, "1234");
        assertEquals("5678", prefs().getString("pin", ""));

        openRow(activity, R.id.st_pin_lock);
        ((CheckBox) activity.findViewById(R.id.cb_require_pin)).setChecked(false);
        menu(activity, R.id.action_finish);
        // Turning the requirement off also asks for the current PIN, now 5678. The true default
        // makes the check pass only if false was actually written.
        typePin(activity, "5678");
        assertFalse(prefs().getBoolean("pin_required", true));
    }

    @Test
    public void writingReminderSchedulesAlarmAndPostsNotification() throws Exception {
        ActivityMain activity = AppTest.startMain();
        openRow(activity, R.id.st_reminders);
        ((CheckBox) activity.findViewById(R.id.cb_daily_reminder)).setChecked(true);
        // The time row opens a TimePickerDialog. updateTime and the positive button set 7:30 as a
        // user would, and the stored text uses the 12-hour form.
        activity.findViewById(R.id.tv_reminder_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        menu(activity, R.id.action_finish);
        assertEquals("7:30 AM", prefs().getString("notification_time", ""));

        Calendar at = Calendar.getInstance();
        // The trigger time is read in the default time zone and must fall at 07:30, whatever day
        // it is scheduled for.
        at.setTimeInMillis(alarm(activity, WritingReminderPusher.class).triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        Notification notification = fire(activity, WritingReminderPusher.class, WritingReminderPusher.WRITING_REMINDER);
        String opens = shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
        // Either screen is accepted as the notification's target; the test does not fix which one
        // a tap opens.
        assertTrue(opens, opens.equals(ActivityEntry.class.getName()) || opens.equals(ActivityFormSelector.class.getName()));
    }

    @Test
    public void formReminderPostsNotificationOpeningTheForm() throws Exception {
        AppTest.startMain();
        // journalType picks the form the entry screen opens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEntry.class).putExtra("journalType", "Gratitude");
        ActivityEntry entry = Robolectric.buildActivity(ActivityEntry.class, intent).setup().get();
        AppTest.idle();
        menu(entry, R.id.action_reminder);
        ((CheckBox) entry.findViewById(R.id.cb_show_notifications)).setChecked(true);
        menu(entry, R.id.action_finish);
        // The reminder switch is stored per form, under the form name followed by _reminder_show.
        assertTrue(prefs().getBoolean("Gratitude_reminder_show", false));

        Notification notification = fire(entry, EntryReminderPusher.class, EntryReminderPusher.ENTRY_REMINDER);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's intent carries the form, so a tap reopens ActivityEntry on Gratitude.
        assertEquals("Gratitude", opens.getStringExtra("journalType"));
        assertEquals("Gratitude", Robolectric.buildActivity(ActivityEntry.class, opens).setup().get().getForm());

        // Turned off, the alarm's broadcast posts nothing and forgets the form.
        ((NotificationManager) entry.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        prefs().edit().putBoolean("Gratitude_reminder_show", false).commit();
        assertNull(fire(entry, EntryReminderPusher.class, EntryReminderPusher.ENTRY_REMINDER));
        // reminder_forms must already exist here, since contains is called on the set read with a
        // null default.
        assertFalse(prefs().getStringSet("reminder_forms", null).contains("Gratitude"));
    }
}
