/*
 * Drives the form selector's category and list screens through their menus and row option popups,
 * then checks the results in Realm and in the "categoryList" preference. Each test first starts
 * the main screen, and the data it sets up is what provides the categories Personal, Work and
 * Health that the first test uses. Helper methods act on the topmost view through Ui and read
 * state back by opening and closing their own Realm instance.
 */
package datadialogs;

import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

import activities.ActivityFormSelector;
import database.*;
import forms.Ui;
import io.realm.Realm;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;

import static org.junit.Assert.*;

/** Categories and lists, managed from the form selector's menu. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesAndListsTest {
    /**
     * The options button on each row, whose popup holds edit, duplicate and delete.
     */
    private static final int OPTIONS = journald.com.techproductstrategy.www.R.id.edit_item;
    private ActivityFormSelector selector;

    /**
     * The main screen is started first so its setup runs before the selector opens.
     */
    private void open(int menuItem) {
        AppTest.startMain();
        selector = Robolectric.buildActivity(ActivityFormSelector.class).setup().get();
        Ui.menu(selector, menuItem);
    }

    private void rowAction(String title, int item) {
        Ui.rowAction(Ui.top(selector), title, OPTIONS, item);
    }

    /**
     * Names in the selector's own sort order, so the stored ordering is checked as well as the
     * contents.
     */
    private static List<String> categories() {
        Realm realm = Realm.getDefaultInstance();
        List<String> names = new ArrayList<>();
        for (JournalCategory c : ActivityFormSelector.sortCategories(RuntimeEnvironment.getApplication(), realm)) names.add(c.getCategory());
        realm.close();
        return names;
    }

    /**
     * Null when no list with that title is stored.
     */
    private static String words(String list) {
        SavedDictionary dictionary = Ui.stored(SavedDictionary.class, "title", list);
        return dictionary == null ? null : dictionary.getDictionary();
    }

    /**
     * A JSON array of category names, or "" when none has been saved.
     */
    private String order() {
        return PreferenceManager.getDefaultSharedPreferences(selector).getString("categoryList", "");
    }

    @Test
    public void categoriesAreAddedRenamedDeletedWithUndoAndSorted() {
        open(R.id.action_cateogories);
        Ui.menu(selector, R.id.action_add);
        Ui.type(Ui.top(selector), R.id.input_category, "Personal");
        Ui.menu(selector, R.id.action_finish);
        // "Personal" already exists, so finishing shows an error and leaves the editor open.
        assertNotNull(((TextInputLayout) Ui.top(selector).findViewById(R.id.input_category)).getError());
        // Surrounding spaces are trimmed, so the name is stored as "Travel".
        Ui.type(Ui.top(selector), R.id.input_category, " Travel ");
        Ui.menu(selector, R.id.action_finish);
        assertTrue(categories().contains("Travel"));

        rowAction("Work", R.id.po_action_edit);
        assertNotNull(Ui.find(Ui.top(selector), "Work"));
        Ui.type(Ui.top(selector), R.id.input_category, "Job");
        Ui.menu(selector, R.id.action_finish);
        // After the rename, Job sits last in the stored order and Work is gone.
        assertEquals("[\"Health\",\"Personal\",\"Travel\",\"Job\"]", order());

        rowAction("Health", R.id.po_action_delete);
        assertEquals(3, categories().size());
        // After the delete the selector still shows its main list.
        assertNotNull(AppTest.findText(selector, selector.getString(R.string.my_journals)));
        Ui.undo(selector);
        assertTrue(categories().contains("Health"));

        Ui.menu(selector, R.id.action_sort_abc);
        assertEquals("[\"Health\",\"Job\",\"Personal\",\"Travel\"]", order());
        // A second sort tap reverses the order to Z to A, as the check after going back shows.
        Ui.menu(selector, R.id.action_sort_abc);
        selector.onBackPressed();
        assertEquals(List.of("Travel", "Personal", "Job", "Health"), categories());
        assertNotNull(AppTest.findText(selector, "Job"));
    }

    @Test
    public void listsAreBuiltDuplicatedRenamedWithTheirWordsAndDeletedWithUndo() {
        open(R.id.action_edit_lists);
        Ui.menu(selector, R.id.action_add);
        View forge = Ui.top(selector);
        Ui.type(forge, R.id.dictionary_title, "Colours");
        for (String word : new String[]{"Red", "Blue", "Red"}) {
            Ui.type(forge, R.id.new_word, word);
            Ui.click(forge, R.id.add_word_button);
        }
        // The second "Red" is refused with an error on the word field and is not added.
        assertNotNull(((EditText) forge.findViewById(R.id.new_word)).getError());
        Ui.menu(selector, R.id.action_sort_abc);
        Ui.menu(selector, R.id.action_finish);
        // Sorting turned Red, Blue into Blue, Red, and the words are stored as a JSON array.
        assertEquals("[\"Blue\",\"Red\"]", words("Colours"));

        rowAction("Colours", R.id.po_action_duplicate);
        // The copy takes the title with " (2)" added and keeps the same words.
        assertEquals("[\"Blue\",\"Red\"]", words("Colours (2)"));

        rowAction("Colours", R.id.po_action_edit);
        assertNotNull(Ui.find(Ui.top(selector), "Blue"));
        Ui.type(Ui.top(selector), R.id.dictionary_title, "Colors");
        Ui.menu(selector, R.id.action_finish);
        // The rename replaces the record, so the old title no longer exists.
        assertNull(words("Colours"));
        assertEquals("[\"Blue\",\"Red\"]", words("Colors"));

        rowAction("Colors", R.id.po_action_delete);
        assertNull(words("Colors"));
        Ui.undo(selector);
        // Undo brings back the deleted list with its words.
        assertEquals("[\"Blue\",\"Red\"]", words("Colors"));
    }
}
