/*
 * Adds one Gratitude entry and one Daily Diary entry, opens the form selector's form editor,
 * changes forms there and checks Realm, the "BlackList" preference and the selector's visible
 * text. Changes take effect through action_finish_2. A deletion first passes through a warning
 * dialog whose checkbox decides whether the form's entries are deleted too, and undo brings back
 * what was removed.
 */
package datadialogs;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import activities.*;
import database.*;
import forms.Ui;
import io.realm.Realm;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The forms list (form editor) opened from the form selector's menu. */
@RunWith(RobolectricTestRunner.class)
public class FormsListTest {
    private ActivityFormSelector selector;

    private void open() {
        AppTest.startMain();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The entries g1 and d1 let the delete test see whether a form's entries go with it.
        realm.createObject(LogEntry.class, "g1").setType("Gratitude");
        realm.createObject(LogEntry.class, "d1").setType("Daily Diary");
        realm.commitTransaction();
        realm.close();
        selector = Robolectric.buildActivity(ActivityFormSelector.class).setup().get();
        Ui.menu(selector, R.id.action_edit_forms);
    }

    private View button(String form, int id) {
        // The view with this id inside the editor row titled form.
        return Ui.inRow(Ui.top(selector), form, id);
    }

    private void finishWith(boolean deleteEntries) {
        // Finishing with a deletion pending shows the warning dialog; its checkbox decides whether
        // entries are deleted, and the positive button confirms.
        Ui.menu(selector, R.id.action_finish_2);
        Dialog warning = ShadowDialog.getLatestDialog();
        ((CheckBox) warning.findViewById(R.id.cb_prompt)).setChecked(deleteEntries);
        warning.findViewById(R.id.btn_prompt_positive).performClick();
        AppTest.idle();
    }

    private static String category(String form) {
        CustomJournal journal = Ui.stored(CustomJournal.class, "title", form);
        // Null once the form is gone; otherwise the journal's category id is followed to its
        // JournalCategory to get the name.
        return journal == null ? null : Ui.stored(JournalCategory.class, "id", journal.getCategory()).getCategory();
    }

    private static boolean entryExists(String id) {
        return Ui.stored(LogEntry.class, "id", id) != null;
    }

    @Test
    public void formsAreHiddenCategorisedDuplicatedAndOpenedInTheBuilder() {
        open();
        // Hides Gratitude; after finishing, its title is in the "BlackList" set and the selector
        // no longer shows it.
        button("Gratitude", R.id.manager_visible).performClick();
        button("Meeting Notes", R.id.manager_options).performClick();
        assertTrue(AppTest.clickPopup(R.id.action_categorize));
        Ui.tap(Ui.top(selector), "Health");
        button("Workout", R.id.manager_options).performClick();
        assertTrue(AppTest.clickPopup(R.id.action_duplicate));
        // The copy is named "Workout (2)" and carries Workout's Health category.
        assertEquals("Health", category("Workout (2)"));

        button("Daily Diary", R.id.manager_options).performClick();
        assertTrue(AppTest.clickPopup(R.id.action_edit));
        // Edit only starts the builder with the form's title as an extra; nothing is changed in
        // the list.
        Intent edit = shadowOf(selector).getNextStartedActivity();
        assertEquals(ActivityFormBuilder.class.getName(), edit.getComponent().getClassName());
        assertEquals("Daily Diary", edit.getStringExtra("title"));

        Ui.menu(selector, R.id.action_finish_2);
        assertEquals(Collections.singleton("Gratitude"),
                PreferenceManager.getDefaultSharedPreferences(selector).getStringSet("BlackList", null));
        // The category changed through the popup is kept once the editor finishes.
        assertEquals("Health", category("Meeting Notes"));
        assertNull(AppTest.findText(selector, "Gratitude"));
        assertNotNull(AppTest.findText(selector, "Workout (2)"));
    }

    @Test
    public void formsAreDeletedWithOrWithoutTheirEntriesAndComeBackOnUndo() {
        open();
        String gratitude = category("Gratitude");
        button("Gratitude", R.id.manager_delete).performClick();
        finishWith(false);
        assertNull(category("Gratitude"));
        // With the box unchecked the form goes but its entry stays.
        assertTrue(entryExists("g1"));
        Ui.undo(selector); // its entry was kept, so only the form comes back
        assertEquals(gratitude, category("Gratitude"));
        assertTrue(entryExists("g1"));

        Ui.menu(selector, R.id.action_edit_forms);
        button("Daily Diary", R.id.manager_delete).performClick();
        // With the box checked, d1 is deleted along with the form.
        finishWith(true);
        assertNull(category("Daily Diary"));
        assertFalse(entryExists("d1"));

        Ui.undo(selector);
        // Undo restores both the form, in its Personal category, and its entry.
        assertEquals("Personal", category("Daily Diary"));
        assertTrue(entryExists("d1"));
        assertNotNull(AppTest.findText(selector, "Personal"));
    }
}
