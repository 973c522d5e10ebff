/*
 * Checks two dialogs of the main screen: the calendar tab's month and year picker, which must
 * update the shown date, and the map tab's saved-location picker, which must report that the
 * location changed.
 */
package datadialogs;

import android.app.Dialog;
import android.widget.*;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import activities.ActivityMain;
import database.SavedLocation;
import forms.Ui;
import io.realm.Realm;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;

import static org.junit.Assert.*;

/** The calendar month and the map centre of the main list (sort, list modes, multi-select: mainscreen.ListTabTest). */
@RunWith(RobolectricTestRunner.class)
public class ListDisplayTest {

    private static ActivityMain onTab(int tab) {
        // Starts the main activity and switches the bottom navigation to the given tab, idling so
        // its fragment is shown.
        ActivityMain main = AppTest.startMain();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(tab);
        AppTest.idle();
        return main;
    }

    @Test
    public void theCalendarJumpsToTheChosenMonthAndYear() {
        ActivityMain main = onTab(R.id.btm_nav_calendar);
        Ui.menu(main, R.id.action_date_change);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.month_spinner)).setSelection(2);
        Spinner years = dialog.findViewById(R.id.year_spinner);
        // The year is chosen by the position of its label in the adapter, so it does not depend on
        // where 2020 sits in the list.
        years.setSelection(((ArrayAdapter<String>) years.getAdapter()).getPosition("2020"));
        // The positive button id comes from a different R class than the other ids.
        dialog.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_positive).performClick();
        AppTest.idle();
        // Month spinner position 2 and index 2 of the months array are the same month, so the
        // header built from calendar_date must match.
        String march = main.getResources().getStringArray(R.array.months)[2];
        assertEquals(main.getString(R.string.calendar_date, march, "2020"),
                ((TextView) main.findViewById(R.id.date_display)).getText().toString());
    }

    @Test
    public void aSavedLocationCentresTheMap() {
        ActivityMain main = onTab(R.id.btm_nav_map);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The location is stored with only a name; picking it is still enough to show the
        // loc_changed message.
        realm.createObject(SavedLocation.class).setName("Park");
        realm.commitTransaction();
        realm.close();
        Ui.menu(main, R.id.action_edit_location);
        Ui.tap(Ui.top(main), "Park");
        assertNotNull(AppTest.findText(main, main.getString(R.string.loc_changed)));
    }
}
