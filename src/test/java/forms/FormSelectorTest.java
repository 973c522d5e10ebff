/*
 * Robolectric tests that press the main screen's add button and check the form selector it opens.
 * openSelector takes the intent the main screen starts and builds the selector from it, so the
 * selector gets the extras the app set. group turns one group of the selector's expandable list
 * into "Group: child child" text for the asserts. The tests cover forms listed under their
 * categories, a recent group read from stored preferences, and the menu items that open editor
 * dialogs or the form builder.
 */
package forms;

import android.content.Intent;
import android.widget.*;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.Set;

import activities.*;
import dialogs.editors.*;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Picking a form to write in, and the selector's menu entries to the managers. */
@RunWith(RobolectricTestRunner.class)
public class FormSelectorTest {

    /** The list's add button opens the selector. */
    private static ActivityFormSelector openSelector(ActivityMain main) {
        main.findViewById(androidx.appcompat.R.id.add).performClick();
        // Robolectric only records started activities, so the selector is built by hand from the
        // recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityFormSelector selector = Robolectric.buildActivity(ActivityFormSelector.class, intent).setup().get();
        // Runs posted work, such as filling the list, before the selector is handed back.
        AppTest.idle();
        return selector;
    }

    private static String group(ActivityFormSelector selector, int group) {
        ExpandableListAdapter adapter = ((ExpandableListView) selector.findViewById(R.id.exlist_form_selector)).getExpandableListAdapter();
        // For group 0 of a fresh app this gives "Health: Workout", the group label followed by
        // each child in order.
        StringBuilder text = new StringBuilder(adapter.getGroup(group) + ":");
        for (int i = 0; i < adapter.getChildrenCount(group); i++) text.append(" ").append(adapter.getChild(group, i));
        return text.toString();
    }

    @Test
    public void aFormPickedUnderItsCategoryOpensTheEntryScreen() {
        ActivityFormSelector selector = openSelector(AppTest.startMain());
        assertEquals("Health: Workout", group(selector, 0));
        assertEquals("Personal: Daily Diary Gratitude", group(selector, 1));
        ExpandableListView list = selector.findViewById(R.id.exlist_form_selector);
        // Expanding Personal gives its children flat list positions, so the packed position (1, 1)
        // maps to Gratitude, its second child.
        list.expandGroup(1);
        AppTest.idle();
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);

        Intent write = shadowOf(selector).getNextStartedActivity();
        assertEquals(ActivityEntry.class.getName(), write.getComponent().getClassName());
        assertEquals("Gratitude", write.getStringExtra("journalType"));
        // The default is true, so this passes only when the selector puts "edit" in the intent
        // with the value false.
        assertFalse(write.getBooleanExtra("edit", true));
    }

    @Test
    public void recentFormsComeFirstNewestFirstAndHiddenFormsAreLeftOut() {
        ActivityMain main = AppTest.startMain();
        // Stored oldest first. Read newest first, this gives Gratitude, Gone, Workout. Gone has no
        // form and is dropped. Daily Diary is hidden, so Personal, now group 2 behind the recent
        // group and Health, keeps only Gratitude.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("Recent Journals", "[{\"Recent\":\"Workout\"},{\"Recent\":\"Gone\"},{\"Recent\":\"Gratitude\"}]")
                .putStringSet("BlackList", Set.of("Daily Diary")).apply();
        ActivityFormSelector selector = openSelector(main);
        assertEquals(main.getString(R.string.rcnt_journals) + ": Gratitude Workout", group(selector, 0));
        assertEquals("Personal: Gratitude", group(selector, 2));
    }

    @Test
    public void theMenuOpensTheManagersAndTheBuilder() {
        ActivityFormSelector selector = openSelector(AppTest.startMain());
        int[] items = {R.id.action_cateogories, R.id.action_edit_lists, R.id.action_edit_forms};
        // Matched by index to items: each menu entry must put the dialog at the same index on top.
        Class<?>[] dialogs = {DialogCategoryEditor.class, DialogListEditor.class, DialogFormEditor.class};
        for (int i = 0; i < items.length; i++) {
            Ui.menu(selector, items[i]);
            assertTrue(dialogs[i].isInstance(selector.getSupportFragmentManager().getFragments().get(0)));
            assertTrue(Ui.top(selector).isShown());
            // Back closes the dialog, so the next menu item starts on an empty stack, as the check
            // after the loop confirms.
            selector.onBackPressed();
            AppTest.idle();
        }
        assertEquals(0, selector.getSupportFragmentManager().getBackStackEntryCount());
        Ui.menu(selector, R.id.action_add_form);
        assertEquals(ActivityFormBuilder.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
    }
}
