/*
 * Drives the main screen's bottom navigation under Robolectric and checks what each tab shows. The
 * map tab sets the title, shows the map frame, adds the MapFragment and asks for fine location. It
 * also stores index 1 under last_navigation, so a later launch opens on the map. The calendar tab
 * stores 2 and lists one month's entries, which the month buttons step through. The last test
 * checks two things: Back leaves another tab for the list tab before it closes the activity, and
 * up pops the settings page off the fragment back stack.
 */
package mainscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import activities.ActivityEntry;
import activities.ActivityMain;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;

/** The map and calendar tabs of the bottom bar, and Back/up between the tabs and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * Replaced by start() before every test method, so no screen state carries from one test to
     * the next.
     */
    private ActivityMain activity;

    @Before
    public void start() {
        activity = Screen.startReturning();
    }

    /** A tap, then the time the list's fade takes. */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Advances the main looper by one second of simulated time, so delayed posts such as the
        // fade have run before the test reads the list.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * setSelectedItemId runs the bar's selection listener as a tap would; idling afterwards lets
     * the tab switch finish before anything is asserted.
     */
    private void tab(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        AppTest.idle();
    }

    @Test
    public void mapTabShowsTheMapAndIsRememberedForTheNextLaunch() {
        tab(R.id.btm_nav_map);
        assertEquals(activity.getString(R.string.map), activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_frame).getVisibility());
        assertEquals("the map is ready", View.VISIBLE, activity.findViewById(R.id.map_box).getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MapFragment"));
        assertFalse(activity.findViewById(androidx.appcompat.R.id.add).isShown());
        // Robolectric records the permission request as a started activity, and its extra holds
        // the requested permission names; fine location must be among them.
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertTrue(Arrays.asList(permission.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The map tab stores 1 and the calendar tab stores 2, so the default 0 cannot satisfy this
        // check by accident.
        assertEquals(1, Screen.prefs().getInt("last_navigation", 0));

        // A second launch reads last_navigation and opens on the map, so the list fragment's
        // heading is the map title, not the list title.
        ActivityMain again = AppTest.startMain();
        assertEquals(activity.getString(R.string.map), again.getListFragment().listHeading);
        assertEquals(View.VISIBLE, again.findViewById(R.id.map_frame).getVisibility());
    }

    @Test
    public void calendarTabShowsOneMonthAndItsButtonsChangeMonth() {
        Calendar earlier = Calendar.getInstance();
        // Dated two months back, the extra entry stays out of the current month and shows up only
        // after two date_down taps.
        earlier.add(Calendar.MONTH, -2);
        Screen.entry("Gratitude", "gratitude", "Sunny morning", earlier.getTime(), 0);
        Calendar now = Calendar.getInstance();
        String[] months = activity.getResources().getStringArray(R.array.months);

        tab(R.id.btm_nav_calendar);
        assertEquals(2, Screen.prefs().getInt("last_navigation", 0));
        TextView date = activity.findViewById(R.id.date_display);
        assertEquals(activity.getString(R.string.calendar_date, months[now.get(Calendar.MONTH)], String.valueOf(now.get(Calendar.YEAR))), date.getText().toString());
        // The expected rows depend on today's date: Daily Diary is expected only once the day of
        // month is past 2. On the 1st or 2nd only Workout is listed, so the expectation is
        // computed rather than fixed.
        boolean diaryThisMonth = now.get(Calendar.DAY_OF_MONTH) > 2;
        assertEquals(diaryThisMonth ? Arrays.asList("Workout", "Daily Diary") : Collections.singletonList("Workout"),
                Screen.rows(activity, R.id.calendar_list));

        // Two taps step back two months, which matches the -2 used when the Gratitude entry was
        // dated.
        tap(R.id.date_down);
        tap(R.id.date_down);
        assertEquals(activity.getString(R.string.calendar_date, months[earlier.get(Calendar.MONTH)], String.valueOf(earlier.get(Calendar.YEAR))), date.getText().toString());
        assertEquals(Collections.singletonList("Gratitude"), Screen.rows(activity, R.id.calendar_list));
        // its row opens and swipes the entry it shows, not the one at its place in all entries
        RecyclerView list = activity.findViewById(R.id.calendar_list);
        list.getChildAt(0).performClick();
        assertEquals("Gratitude", Screen.type(shadowOf(activity).getNextStartedActivity().getCharSequenceExtra("id").toString()));
        // Screen.swipe returns the intent that the swipe started; for this row it is an edit of
        // the Gratitude entry in ActivityEntry.
        Intent edit = Screen.swipe(activity, list, 0, 950, 100);
        assertEquals(ActivityEntry.class.getName(), edit.getComponent().getClassName());
        assertEquals("Gratitude", Screen.type(edit.getStringExtra("formID")));
        assertTrue(edit.getBooleanExtra("edit", false));

        // Three taps forward from two months back land one month past the current one (-2 + 3 =
        // +1). That month has no entry, so the list is empty and the empty-results view shows.
        for (int i = 0; i < 3; i++) tap(R.id.date_up);
        assertEquals(Collections.emptyList(), Screen.rows(activity, R.id.calendar_list));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_results_calendar).getVisibility());
    }

    @Test
    public void backReturnsToTheListTabThenClosesAndUpClosesDialogs() {
        tab(R.id.btm_nav_calendar);
        // Back on the calendar tab returns to the list tab and does not finish the activity.
        activity.onBackPressed();
        AppTest.idle();
        assertEquals(activity.getString(R.string.list), activity.getListFragment().listHeading);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.log_entries_fragment).getVisibility());
        assertFalse(activity.isFinishing());

        // action_edit_forms opens the settings page as a back-stack transaction, which is why the
        // count becomes 1.
        activity.getListFragment().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_edit_forms));
        AppTest.idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // Up pops that entry and restores the list title, and the activity stays open.
        activity.onSupportNavigateUp();
        AppTest.idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(activity.getString(R.string.list), activity.getSupportActionBar().getTitle());
        assertFalse(activity.isFinishing());

        // With the list tab showing and the back stack empty, Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
