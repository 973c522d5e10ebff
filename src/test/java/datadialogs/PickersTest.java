/*
 * Exercises form pickers used outside the filter: picking forms for an export, picking a single
 * form for a home-screen widget, picking the kiosk form, and the empty message of the filter's
 * category picker. Results are checked through shown text, intents started by the main activity
 * and keys in the default shared preferences.
 */
package datadialogs;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import activities.ActivityMain;
import database.JournalCategory;
import dialogs.pickers.DialogPickerForms;
import io.realm.Realm;
import forms.Ui;
import fragments.FragmentEntryList;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Picking forms outside the filter: for an export, and for a home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    @Test
    public void formsPickedForExportGoToTheFileCreatorAndNoneIsRefused() {
        ActivityMain main = AppTest.startMain();
        FragmentEntryList list = (FragmentEntryList) main.getSupportFragmentManager().findFragmentByTag("entry_list");
        // Opens the export form picker, whose title text is checked below.
        list.saveFile(true, false, false);
        AppTest.idle();
        assertNotNull(AppTest.findText(main, main.getString(R.string.export_form_title)));
        Ui.menu(main, R.id.action_select);
        // With no form selected, select shows cant_export_forms and starts no activity.
        assertNotNull(AppTest.findText(main, main.getString(R.string.cant_export_forms)));
        assertNull(shadowOf(main).getNextStartedActivity());

        list.saveFile(true, false, false);
        AppTest.idle();
        // After selecting every form, select starts an ACTION_CREATE_DOCUMENT intent for a result.
        shadowOf(main).clickMenuItem(R.id.action_select_all);
        Ui.menu(main, R.id.action_select);
        Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    }

    @Test
    public void theWidgetPickerKeepsTheChosenFormForItsWidget() {
        ActivityMain main = AppTest.startMain();
        // The picker is built directly, with its widget fields set, and added to the activity.
        DialogPickerForms picker = new DialogPickerForms();
        picker.isWidget = true;
        picker.widgetID = 7;
        picker.setSingleChoice(true);
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, picker).addToBackStack(null).commit();
        AppTest.idle();
        RoboMenu menu = new RoboMenu(main);
        picker.onPrepareOptionsMenu(menu);
        // In widget mode the select action is hidden, because a tap on a row saves the choice by
        // itself.
        assertFalse(menu.findItem(R.id.action_select).isVisible());

        Ui.find(picker.getView(), "Workout").performClick();
        // The choice is saved under "widget_" plus the widget id, so id 7 gives "widget_7"; a
        // second tap overwrites it.
        assertEquals("Workout", PreferenceManager.getDefaultSharedPreferences(main).getString("widget_7", null));
        Ui.find(picker.getView(), "Gratitude").performClick();
        assertEquals("Gratitude", PreferenceManager.getDefaultSharedPreferences(main).getString("widget_7", null));
    }

    @Test
    public void theKioskFormIsPickedFromASingleChoiceList() {
        ActivityMain main = AppTest.startMain();
        Ui.menu(main, R.id.action_edit_forms);
        Ui.click(Ui.top(main), R.id.st_kiosk_options);
        Ui.click(Ui.top(main), R.id.rl_ko_form);
        Ui.find(Ui.top(main), "Workout").performClick();
        Ui.find(Ui.top(main), "Gratitude").performClick();
        // In this single-choice list, tapping Gratitude after Workout leaves only Gratitude
        // picked, which select saves as "kiosk_form".
        Ui.menu(main, R.id.action_select);
        assertEquals("Gratitude", PreferenceManager.getDefaultSharedPreferences(main).getString("kiosk_form", null));
        assertNotNull(AppTest.findText(main, "Gratitude"));
    }

    @Test
    public void theCategoryPickerOfTheFilterSaysWhenThereAreNoCategories() {
        ActivityMain main = AppTest.startMain();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Deletes every category, so the picker has nothing to list.
        realm.where(JournalCategory.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
        Ui.menu(main, R.id.action_filter);
        Ui.click(Ui.top(main), R.id.btn_category_filter);
        // The expected text fills empty_message with the lowercased object_categories word.
        String none = main.getString(R.string.empty_message, main.getString(R.string.object_categories).toLowerCase());
        assertNotNull(AppTest.findText(main, none));
    }
}
