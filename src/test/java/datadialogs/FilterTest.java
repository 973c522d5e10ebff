/*
 * Seeds four entries that differ in form, star level, tag, coordinates and age, plus a saved
 * "Beach" location, then drives the main list's filter dialog and checks which entry ids the list
 * fragment shows after each apply. openFilter keeps the dialog's top view in the field filter,
 * which pick, customFrom and the checks then read, so it has to run first. The second test also
 * saves named filters and checks them in the default shared preferences, both as the stored XML
 * file and as the "saved_filters" string set.
 */
package datadialogs;

import android.view.View;
import android.widget.*;

import androidx.preference.PreferenceManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

import activities.ActivityMain;
import database.*;
import forms.Ui;
import fragments.FragmentEntryList;
import io.realm.*;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;

import static org.junit.Assert.*;

/** Filtering the main list through the filter dialog, and saved filters. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    /**
     * Id of the options button in a saved-filter row, used with Ui.rowAction for delete and edit.
     */
    private static final int OPTIONS = journald.com.techproductstrategy.www.R.id.edit_item;
    private ActivityMain main;
    private View filter;

    /**
     * Must run inside an open transaction. A null tag gives an empty tag list; a named tag is
     * looked up by title, so it must already be stored.
     */
    private static void entry(Realm realm, String id, String form, float stars, String tag, String text, double lat, double lon, int daysAgo) {
        LogEntry entry = realm.createObject(LogEntry.class, id);
        entry.setType(form);
        entry.setStarLevel(stars);
        entry.setKvp(text);
        entry.setComment(text);
        entry.setLatitude(lat);
        entry.setLongitude(lon);
        // The long literal keeps this in long arithmetic: 30 days is 2,592,000,000 ms, which would
        // overflow an int.
        entry.setDate(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        RealmList<JournalTag> tags = new RealmList<>();
        if (tag != null) tags.add(realm.where(JournalTag.class).equalTo("title", tag).findFirst());
        entry.setTags(tags);
    }

    @Before
    public void entries() {
        main = AppTest.startMain();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Clears the app's existing entries so the list holds exactly the four below.
        realm.where(LogEntry.class).findAll().deleteAllFromRealm();
        entry(realm, "d5", "Daily Diary", 5, "Travel", "sunny beach", 43.5, -1.5, 1);
        // d2 sits at 0,0 and is 30 days old, so both the location filter and the recent-date
        // filter leave it out.
        entry(realm, "d2", "Daily Diary", 2, null, "rainy day", 0, 0, 30);
        entry(realm, "g5", "Gratitude", 5, "Travel", "family dinner", 48.85, 2.35, 3);
        // w3 is 0.01 degrees from Beach in each direction, about 1.4 km away, so it falls within a
        // 1 mile radius of Beach.
        entry(realm, "w3", "Workout", 3, null, "long run", 43.51, -1.51, 2);
        SavedLocation beach = realm.createObject(SavedLocation.class);
        beach.setName("Beach");
        beach.setLatitude(43.5);
        beach.setLongitude(-1.5);
        realm.commitTransaction();
        realm.close();
        ((FragmentEntryList) main.getSupportFragmentManager().findFragmentByTag("entry_list")).updateEntryList(true);
        // Lets the refreshed list settle before the first count.
        AppTest.idle();
    }

    @After
    public void fakeSpinners() {
        // Undoes the property the second test sets, so later tests get Robolectric's default
        // spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private void menu(int id) {
        Ui.menu(main, id);
    }

    private void openFilter() {
        menu(R.id.action_filter);
        filter = Ui.top(main);
    }

    /** Opens a picker from the filter and checks these rows. */
    private void pick(int button, String... titles) {
        Ui.click(filter, button);
        for (String title : titles) Ui.find(Ui.top(main), title).performClick();
        // action_select closes the picker and hands the checked rows back to the filter dialog.
        menu(R.id.action_select);
    }

    /** Chooses the custom start date in the filter and picks the day so many days back. */
    private void customFrom(int daysAgo) {
        ((Spinner) filter.findViewById(R.id.from_spinner)).setSelection(3);
        // Spinner position 3 opens a DatePickerDialog; idling lets it show so it can be fetched as
        // the latest dialog.
        AppTest.idle();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // button1 is the dialog's positive button, which confirms the date.
        picker.findViewById(android.R.id.button1).performClick();
        AppTest.idle();
    }

    private Set<String> shown() {
        // A TreeSet makes the comparison independent of the list's display order.
        Set<String> ids = new TreeSet<>();
        for (LogEntry entry : FragmentEntryList.getEntries()) ids.add(entry.getId());
        return ids;
    }

    private void applyAndExpect(String... ids) {
        menu(R.id.action_apply_filters);
        assertEquals(new TreeSet<>(java.util.Arrays.asList(ids)), shown());
    }

    @Test
    public void eachKindOfFilterNarrowsTheEntryList() {
        assertEquals(4, shown().size());
        openFilter();
        pick(R.id.btn_forms_filter, "Daily Diary");
        ((CheckBox) filter.findViewById(R.id.check_star_5)).performClick();
        // Daily Diary plus 5 stars leaves d5 alone; d2 is also a Daily Diary entry but has 2
        // stars.
        applyAndExpect("d5");
        // The applied form name also shows on the main screen.
        assertNotNull(AppTest.findText(main, "Daily Diary"));

        openFilter();
        // Resetting first keeps the previous criteria from narrowing the next check.
        menu(R.id.action_reset_filters);
        pick(R.id.btn_tags_filter, "Travel");
        applyAndExpect("d5", "g5");

        openFilter();
        menu(R.id.action_reset_filters);
        pick(R.id.btn_category_filter, "Health");
        // Of the seeded entries only w3 falls under the Health category.
        applyAndExpect("w3");

        openFilter();
        menu(R.id.action_reset_filters);
        Ui.click(filter, R.id.btn_location_change);
        Ui.tap(Ui.top(main), "Beach");
        filter.findViewById(R.id.dist_btn_1).performClick();
        // The distance label starts in miles; after the switch to metric the same button reads 1.6
        // km, since one mile is about 1.609 km.
        assertEquals("1 mi", ((TextView) filter.findViewById(R.id.dist_btn_1)).getText().toString());
        filter.findViewById(R.id.ib_f_opts_location).performClick();
        assertTrue(AppTest.clickPopup(R.id.action_unit_change));
        ShadowDialog.getLatestDialog().findViewById(R.id.lbl_met_units).performClick();
        // The units dialog closes after a delay, so the looper is moved on by 250 ms before the
        // preference is checked.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("metric", false));
        assertEquals("1.6 km", ((TextView) filter.findViewById(R.id.dist_btn_1)).getText().toString());
        // Within 1 mile of Beach are d5, at the same point, and w3, about 1.4 km away.
        applyAndExpect("d5", "w3");

        openFilter();
        menu(R.id.action_reset_filters);
        ((android.widget.Spinner) filter.findViewById(R.id.from_spinner)).setSelection(1);
        // From-spinner position 1 keeps the entries 1 to 3 days old and leaves out d2, which is 30
        // days old.
        applyAndExpect("d5", "g5", "w3");
    }

    @Test
    public void filtersAreSavedLoadedRenamedAndDeleted() throws Exception {
        // Robolectric's spinner otherwise reports a pick before the spinner shows the picked row.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        openFilter();
        ((CheckBox) filter.findViewById(R.id.check_star_5)).performClick();
        // A custom start 4 days back keeps d5, w3 and g5; together with 5 stars that leaves d5 and
        // g5.
        customFrom(4);
        // Saving the same criteria under two names gives two stored filters.
        for (String name : new String[]{"Top", "Top again"}) {
            menu(R.id.action_add_filters);
            Ui.type(Ui.top(main), R.id.input_category, name);
            menu(R.id.action_save);
        }
        // Default shared preferences file; reading the raw XML checks that both names reached
        // disk.
        File stored = new File(main.getDataDir(), "shared_prefs/" + main.getPackageName() + "_preferences.xml");
        String xml = new String(Files.readAllBytes(stored.toPath()));
        assertTrue(xml.contains("Top") && xml.contains("Top again"));

        menu(R.id.action_reset_filters);
        customFrom(2); // loading replaces this date
        menu(R.id.action_load_filters);
        // Loading "Top" restores its stars and its 4-day start in place of the 2-day one.
        Ui.tap(Ui.top(main), "Top");
        assertTrue(((CheckBox) filter.findViewById(R.id.check_star_5)).isChecked());
        // g5 is 3 days old, so it shows only because the saved 4-day start replaced the 2-day
        // start chosen before loading.
        applyAndExpect("d5", "g5");

        openFilter();
        menu(R.id.action_load_filters);
        // Deletes "Top again" and then renames "Top", so exactly one filter should remain.
        Ui.rowAction(Ui.top(main), "Top again", OPTIONS, R.id.po_action_delete);
        Ui.rowAction(Ui.top(main), "Top", OPTIONS, R.id.po_action_edit);
        Ui.type(Ui.top(main), R.id.input_category, "Best");
        menu(R.id.action_save);
        Set<String> saved = PreferenceManager.getDefaultSharedPreferences(main).getStringSet("saved_filters", null);
        assertEquals(1, saved.size());
        // Each saved filter is a JSON string in the set, and the rename changes its filterName.
        assertTrue(saved.iterator().next().contains("\"filterName\":\"Best\""));
        assertNotNull(Ui.find(Ui.top(main), "Best"));
        assertFalse(new String(Files.readAllBytes(stored.toPath())).contains("Top again"));
    }
}
