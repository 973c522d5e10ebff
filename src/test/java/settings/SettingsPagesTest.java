/*
 * Checks the settings page's other rows and links: language, font, calendar, licences, the import,
 * backup and download pages, feedback, help, subscribe and kiosk. Each test reaches the page
 * through SettingsTest's static helpers. It then checks a stored preference, a fragment present in
 * the fragment manager, or the intent Robolectric recorded as started. The local helpers walk the
 * view tree. row climbs from a found label to an enclosing view with a given id, dayCell searches
 * downward for the view tagged with a CalendarDay, and day builds that tag from a Calendar. reset
 * puts the locale back after tests that change the language.
 */
package settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static settings.SettingsTest.*;

import android.content.Intent;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import activities.ActivityEntryDetails;
import activities.ActivityMain;
import activities.abstracts.AbstractActivity;
import dialogs.misc.settings.appearance.DialogLanguageSelector;
import dialogs.misc.settings.io.DialogBackupRestoreSettings;
import dialogs.misc.settings.io.DialogDownloader;
import dialogs.misc.settings.io.DialogImportExportSettings;
import dialogs.misc.settings.misc.DialogAcknowledgements;
import kiosk.activities.ActivityKiosk;
import kiosk.dialogs.kiosk_settings.DialogKioskWizard;
import mirovan.tpsllc.peiggs.mirovan.R;
import subscriptions.BillingUtilities;
import subscriptions.DialogSubscribe;
import testsupport.AppTest;

/** The other pages and links of the settings page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    /**
     * Captured when the class loads, before any test changes the language, so reset has the
     * original to restore.
     */
    private static final Locale LOCALE = Locale.getDefault();

    @After
    public void reset() {
        // The JVM default and the static locale in AbstractActivity are both restored. A static
        // value outlives the test's activities and would otherwise carry into later tests in the
        // same JVM.
        Locale.setDefault(LOCALE);
        AbstractActivity.locale = LOCALE;
    }

    /**
     * setup runs create, start and resume. The controller is returned rather than the activity
     * because a language, font or theme change recreates the activity, and controller.get() then
     * gives the new instance.
     */
    static ActivityController<ActivityMain> start() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        AppTest.idle();
        return controller;
    }

    /**
     * The id must be on the view itself or on one of its ancestors, since the walk only goes
     * upward.
     */
    static View row(View view, int id) {
        while (view.getId() != id) view = (View) view.getParent();
        return view;
    }

    /**
     * Depth-first search that returns the first view whose tag equals day, or null if none exists
     * in this subtree; leaf views fail the instanceof check and skip the loop.
     */
    static View dayCell(View view, CalendarDay day) {
        if (day.equals(view.getTag())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = dayCell(((ViewGroup) view).getChildAt(i), day);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Calendar counts months from 0, while CalendarDay.from here takes them from 1, hence the +1.
     * For example, 15 March has MONTH 2 and becomes month 3.
     */
    static CalendarDay day(Calendar c) {
        return CalendarDay.from(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void languageChosenShowsTheSettingsPageInThatLanguage() {
        ActivityController<ActivityMain> controller = start();
        openRow(controller.get(), R.id.st_language);
        RecyclerView list = find(controller.get(), DialogLanguageSelector.class).getDialog().findViewById(R.id.rv_language_list);
        // Only the rows the RecyclerView has laid out are checked; the row whose title reads
        // Deutsch is clicked.
        for (int i = 0; i < list.getChildCount(); i++)
            if ("Deutsch".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.lbl_language_title)).getText()))
                list.getChildAt(i).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("de", prefs().getString("language", ""));
        // The activity's configuration must carry German too, not just the preference, and the
        // page's labels are then found in German.
        assertEquals("de", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertNotNull(AppTest.findText(controller.get(), "Einstellungen"));
        assertNotNull(AppTest.findText(controller.get(), "Sichern & wiederherstellen"));
    }

    @Test
    public void fontChosenIsAppliedOnRecreateAndPaidFontsOpenSubscribe() {
        ActivityController<ActivityMain> controller = start();
        ActivityMain activity = controller.get();
        openRow(activity, R.id.st_font);
        // Choosing Ubuntu opens DialogSubscribe instead of applying the font. back(activity, 1)
        // pops that dialog before the free Open Sans is chosen.
        row(AppTest.findText(activity, activity.getString(R.string.ubuntu)), R.id.btn_font_1).performClick();
        AppTest.idle();
        assertNotNull(find(activity, DialogSubscribe.class));
        back(activity, 1);
        row(AppTest.findText(activity, activity.getString(R.string.open_sans)), R.id.btn_font_1).performClick();
        // Finishing stores Open Sans as typeface_id 1 and recreates the activity. The theme is
        // read from controller.get(), where typeface_bold resolves to sans-serif.
        menu(activity, R.id.action_finish);
        assertEquals(1, prefs().getInt("typeface_id", 0));
        TypedArray a = controller.get().getTheme().obtainStyledAttributes(new int[]{R.attr.typeface_bold});
        assertEquals("sans-serif", a.getString(0));
        // A TypedArray from obtainStyledAttributes must be recycled after reading.
        a.recycle();
    }

    @Test
    public void calendarOpensTheDaysEntryAndPicksARangeForStatistics() {
        ActivityMain main = AppTest.startMain();
        openRow(main, R.id.st_calendar);
        Calendar today = Calendar.getInstance();
        // Tapping today's cell on the settings calendar starts ActivityEntryDetails.
        dayCell(main.getWindow().getDecorView(), day(today)).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityEntryDetails.class.getName(), details.getComponent().getClassName());

        // The statistics' custom range is picked on the calendar in range mode.
        ActivityEntryDetails entry = Robolectric.buildActivity(ActivityEntryDetails.class, details).setup().get();
        AppTest.idle();
        menu(entry, R.id.action_statistics);
        Spinner range = entry.findViewById(R.id.spinner_stat_date);
        // The second argument, false, asks setSelection not to animate; the two day taps that
        // follow pick the range described above.
        range.setSelection(6, false);
        AppTest.idle();
        dayCell(entry.getWindow().getDecorView(), day(today)).performClick();
        // The second day differs from today but stays in the same month: yesterday, or the 2nd
        // when today is the 1st. For example, 10 June gives 9 June and 1 June gives 2 June.
        today.add(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) > 1 ? -1 : 1);
        dayCell(entry.getWindow().getDecorView(), day(today)).performClick();
        menu(entry, R.id.action_finish);
        // The spinner row's label id comes from the journald package's R. After finishing, the
        // label shows the chosen range with " - " between its ends.
        TextView label = range.getSelectedView().findViewById(journald.com.techproductstrategy.www.R.id.lbl_list_item);
        assertTrue(label.getText().toString().contains(" - "));
    }

    @Test
    public void licencesPageShowsTheShippedLibraries() {
        ActivityMain main = AppTest.startMain();
        openRow(main, R.id.st_about);
        pickOption(main, R.id.s_licenses);
        assertNotNull(find(main, DialogAcknowledgements.class));
        // The ll_fotoapprat row is gone. Each listed library's text starts with its name followed
        // by a newline, and that name doubles as the assertion message.
        assertEquals(View.GONE, main.findViewById(R.id.ll_fotoapprat).getVisibility());
        for (String library : new String[]{"Android Jetpack (AndroidX) and Support Library", "OkHttp", "Glide", "Realm Java", "MPAndroidChart"})
            assertNotNull(library, AppTest.texts(main).stream().filter(t -> t.startsWith(library + "\n")).findFirst().orElse(null));
    }

    @Test
    public void rowsOpenTheirPagesAndLinks() {
        ActivityMain main = AppTest.startMain();
        // rows and pages are parallel arrays: row i must open page i.
        int[] rows = {R.id.st_import_export, R.id.st_backup_restore, R.id.st_download};
        Class<?>[] pages = {DialogImportExportSettings.class, DialogBackupRestoreSettings.class, DialogDownloader.class};
        for (int i = 0; i < rows.length; i++) {
            openRow(main, rows[i]);
            assertNotNull(find(main, pages[i].asSubclass(Fragment.class)));
            // Two pops remove the opened page and the settings page, so the next iteration starts
            // again from the main screen.
            back(main, 2);
        }
        openRow(main, R.id.st_feedback);
        // The issue option sends an ACTION_SENDTO intent whose data is mailto: followed by the
        // contact_email string.
        pickOption(main, R.id.s_issue);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + main.getString(R.string.contact_email), mail.getDataString());

        // Help opens help_url through a view intent.
        click(main, R.id.st_help);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(main.getString(R.string.help_url), browser.getDataString());
    }

    @Test
    public void subscribeStaysUnpaid() {
        ActivityMain main = AppTest.startMain();
        openRow(main, R.id.st_subscribe);
        click(main, R.id.btn_subscribe);
        // No activity is started and the subscription state stays false, so the test runs with no
        // purchase.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(BillingUtilities.Companion.isSubscribed());
    }

    @Test
    public void kioskRowLeadsToWizardThenToKioskMode() {
        ActivityMain main = AppTest.startMain();
        openRow(main, R.id.st_kiosk);
        // Before kiosk_form is set, the kiosk row opens the wizard instead of the options sheet.
        assertNotNull(find(main, DialogKioskWizard.class));
        back(main, 2);

        // commit writes synchronously, so the form is stored before the row is opened again.
        prefs().edit().putString("kiosk_form", "Gratitude").commit();
        openRow(main, R.id.st_kiosk);
        pickOption(main, R.id.s_open_kiosk);
        Intent kiosk = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityKiosk.class.getName(), kiosk.getComponent().getClassName());
        // Both extras default to true when read, so this passes only if the intent carries
        // kiosk_lock and kiosk_pin explicitly as false.
        assertFalse(kiosk.getBooleanExtra("kiosk_lock", true) || kiosk.getBooleanExtra("kiosk_pin", true));
    }
}
