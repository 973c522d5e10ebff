/*
 * Robolectric tests of the entry list on the main screen: its rows, tapping and swiping them, the
 * new-entry button, search, filter, sort, list modes, and the multi-select actions. Each test
 * starts from the returning-user state built by Screen.startReturning, which holds two entries: a
 * "Workout" saved now and a "Daily Diary" from two days ago. Checks read the laid-out RecyclerView
 * through Screen.rows and row, or inspect the started intents, the stored preferences and Realm.
 * Menu actions are driven by calling onOptionsItemSelected with a RoboMenuItem. AppTest.idle is
 * called after each step so that posted work and dialogs settle before the asserts run.
 */
package mainscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import activities.ActivityEntry;
import activities.ActivityEntryDetails;
import activities.ActivityFormSelector;
import activities.ActivityMain;
import database.LogEntry;
import dialogs.misc.filters.DialogEntryFilter;
import fragments.FragmentEntryList;
import io.realm.Realm;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;

/** The list tab and what its rows, button and menu offer. */
@RunWith(RobolectricTestRunner.class)
public class ListTabTest {
    /**
     * The default newest-first order: the workout saved now sits above the diary entry from two
     * days back.
     */
    private static final List<String> BOTH = Arrays.asList("Workout", "Daily Diary");
    /**
     * Replaced in the sort test by a fresh launch, so helpers that read it then see the new
     * screen.
     */
    private ActivityMain activity;
    /**
     * Kept in step with activity, because the menu and multi-select calls go to the list fragment
     * of the current launch.
     */
    private FragmentEntryList fragment;

    /**
     * Runs before each test, so every test begins on a newly started main screen holding only the
     * two seeded entries.
     */
    @Before
    public void start() {
        activity = Screen.startReturning();
        fragment = activity.getListFragment();
    }

    /**
     * Lays the screen out again first, so child views match the adapter after any change; position
     * counts visible children from the top.
     */
    private View row(int position) {
        Screen.layout(activity);
        return Screen.list(activity).getChildAt(position);
    }

    /**
     * Lists the form headings of the entry list, or an empty list when the list is hidden.
     */
    private List<String> rows() {
        return Screen.rows(activity, R.id.entry_list);
    }

    /**
     * Returns the text of one labelled view inside a row; the cast assumes the id belongs to a
     * TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Picks a menu item, then taps a choice of the dialog it opened. */
    private void menuChoice(int item, int choice) {
        // The idle after the menu call lets the dialog appear before ShadowDialog.getLatestDialog
        // reads it; the second idle lets the chosen option take effect.
        fragment.onOptionsItemSelected(new RoboMenuItem(item));
        AppTest.idle();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        AppTest.idle();
    }

    @Test
    public void rowsShowFormIconDateRatingAndTags() throws InterruptedException {
        // Row 1 is the diary entry: 4 stars and the two tags "Family" and "Outdoors", so its
        // rating label reads "4" and its tag count reads "2".
        assertEquals(BOTH, rows());
        View diary = row(1);
        assertEquals("Walk in the park", text(diary, R.id.lbl_log_comment));
        assertFalse(text(diary, R.id.dateView).isEmpty());
        assertEquals("4", text(diary, R.id.lbl_log_rating));
        assertEquals("2", text(diary, R.id.lbl_log_tag));
        // The workout has 0 stars and no tags, so its rating and tag groups are removed from
        // layout instead of showing zeros.
        assertEquals(View.GONE, row(0).findViewById(R.id.ll_log_rating).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.ll_log_tag).getVisibility());
        ImageView icon = row(1).findViewById(R.id.iv_form_icon);
        // Polls up to 150 times at 20 ms, about three seconds in all, and reads the row again each
        // pass because layout can swap the child view.
        for (int i = 0; i < 150 && icon.getDrawable() == null; i++) { // Glide decodes on its own thread
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            icon = row(1).findViewById(R.id.iv_form_icon);
        }
        assertNotNull("form icon from assets/icons/diary", icon.getDrawable());
    }

    @Test
    public void tappingARowOpensItsDetails() {
        row(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityEntryDetails.class.getName(), intent.getComponent().getClassName());
        // The details screen receives the entry id, and Screen.type maps that id back to its form
        // to confirm the right row was opened.
        assertEquals("Daily Diary", Screen.type(intent.getCharSequenceExtra("id").toString()));
    }

    @Test
    public void swipingARowEditsItOrStartsANewEntryOfItsForm() {
        // Dragging from x 950 to 100 is a leftward swipe, which opens the entry for editing with
        // its form passed as both journalType and formID.
        Intent edit = Screen.swipe(activity, Screen.list(activity), 1, 950, 100);
        assertEquals(ActivityEntry.class.getName(), edit.getComponent().getClassName());
        assertEquals("Daily Diary", edit.getStringExtra("journalType"));
        assertEquals("Daily Diary", Screen.type(edit.getStringExtra("formID")));
        assertTrue(edit.getBooleanExtra("edit", false));
        // Building the entry screen from the same intent checks that these extras are enough to
        // load the diary form.
        ActivityEntry entry = Robolectric.buildActivity(ActivityEntry.class, edit).setup().get();
        assertEquals("Daily Diary", entry.activityEntry.getForm());

        // A rightward swipe, from 100 to 950, on the workout row starts a new entry of the same
        // form, with edit set to false.
        Intent make = Screen.swipe(activity, Screen.list(activity), 0, 100, 950);
        assertEquals("Workout", make.getStringExtra("journalType"));
        assertFalse(make.getBooleanExtra("edit", true));
    }

    @Test
    public void newEntryButtonOpensTheFormSelectorExceptDuringMultiSelect() {
        View add = activity.findViewById(androidx.appcompat.R.id.add);
        add.performClick();
        assertEquals(ActivityFormSelector.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A long click starts multi-select; the add button then starts no activity and shows the
        // blocked notice.
        row(0).performLongClick();
        add.performClick();
        AppTest.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(AppTest.findText(activity, activity.getString(R.string.blocked_during_block_action_mode)));
    }

    @Test
    public void searchNarrowsTheListUntilClosed() {
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // The search view must be expanded before a query can filter the list.
        search.setIconified(false); // the user taps the search icon
        // "RUN" matches only the workout's "Morning run" text, so matching ignores case.
        search.setQuery("RUN", false);
        AppTest.idle();
        assertEquals(Collections.singletonList("Workout"), rows());
        search.setQuery("park", false);
        AppTest.idle();
        assertEquals(Collections.singletonList("Daily Diary"), rows());
        // After filtering, position 0 is the diary entry, so a swipe acts on the row as filtered,
        // not on the full list's first entry.
        Intent edit = Screen.swipe(activity, Screen.list(activity), 0, 950, 100);
        assertEquals("the matched entry is edited", "Daily Diary", Screen.type(edit.getStringExtra("formID")));
        search.setQuery("nothing like this", false);
        AppTest.idle();
        assertEquals(Collections.emptyList(), rows());

        // Clearing the query and collapsing the view brings both entries back.
        search.setQuery("", false);
        search.setIconified(true); // closes the search
        AppTest.idle();
        assertEquals(BOTH, rows());
    }

    @Test
    public void filterNarrowsTheListAndClearingShowsAllAgain() {
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        AppTest.idle();
        DialogEntryFilter filter = null;
        // The filter dialog is shown as a fragment, so it is looked up in the fragment manager
        // rather than through ShadowDialog.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogEntryFilter) filter = (DialogEntryFilter) f;
        ((EditText) filter.getView().findViewById(R.id.et_keyword)).setText("park");
        // The typed keyword only counts once the add button moves it into the filter; applying
        // then narrows the list.
        filter.getView().findViewById(R.id.ib_add_keyword).performClick();
        filter.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply_filters));
        AppTest.idle();

        assertEquals(Collections.singletonList("Daily Diary"), rows());
        // The applied filter is saved under "filters", and the visible filter bar provides the
        // clear button used next.
        assertTrue(Screen.prefs().getString("filters", "").contains("park"));
        View bar = activity.findViewById(R.id.rl_filter_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());

        bar.findViewById(R.id.iv_clear_filter).performClick();
        AppTest.idle();
        assertEquals(BOTH, rows());
        assertFalse(Screen.prefs().contains("filters"));
    }

    @Test
    public void sortFlipsTheOrderAndIsKeptWithHiddenFormsForTheNextLaunch() {
        // Oldest first puts the diary from two days ago ahead of the workout and stores sortUp as
        // true.
        menuChoice(R.id.action_sort, R.id.lbl_oldest_first);
        assertEquals(Arrays.asList("Daily Diary", "Workout"), rows());
        assertTrue(Screen.prefs().getBoolean("sortUp", false));

        // Hiding "Workout" through the BlackList set and adding a Gratitude entry from one day ago
        // shows that, after relaunch, the hidden form stays out and oldest-first still holds:
        // diary, then gratitude.
        Screen.prefs().edit().putStringSet("BlackList", Collections.singleton("Workout")).commit();
        Screen.entry("Gratitude", "gratitude", "Sunny morning", AppTest.daysAgo(1), 0);
        activity = AppTest.startMain();
        fragment = activity.getListFragment();
        assertEquals(Arrays.asList("Daily Diary", "Gratitude"), rows());

        // Newest first removes the sortUp key entirely instead of writing false.
        menuChoice(R.id.action_sort, R.id.lbl_newest_first);
        assertEquals(Arrays.asList("Gratitude", "Daily Diary"), rows());
        assertFalse(Screen.prefs().contains("sortUp"));
    }

    @Test
    public void listModesSwitchBetweenGridAndLines() {
        // The third choice switches to a grid and is stored as 2 under list_mode; both rows are
        // still shown.
        menuChoice(R.id.action_list_mode, R.id.lbl_choice_3);
        assertTrue(Screen.list(activity).getLayoutManager() instanceof GridLayoutManager);
        assertEquals(2, Screen.prefs().getInt("list_mode", 0));
        assertEquals(2, rows().size());

        // The fourth choice switches back to a non-grid layout that lets each comment run to 8
        // lines.
        menuChoice(R.id.action_list_mode, R.id.lbl_choice_4);
        assertFalse(Screen.list(activity).getLayoutManager() instanceof GridLayoutManager);
        assertEquals(8, ((TextView) row(0).findViewById(R.id.lbl_log_comment)).getMaxLines());
    }

    @Test
    public void multiSelectDeleteThenUndoRestores() {
        // The long click both starts multi-select and selects the pressed diary row.
        row(1).performLongClick();
        assertEquals(1, fragment.realmSelectedEntries.size());
        fragment.multiSelectCallback.onActionItemClicked(null, new RoboMenuItem(R.id.action_delete));
        AppTest.idle();
        // Deletion waits for the positive button of the confirm prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_prompt_positive).performClick();
        AppTest.idle();

        Realm realm = Realm.getDefaultInstance();
        assertEquals(1, realm.where(LogEntry.class).findAll().size());
        assertEquals(Collections.singletonList("Workout"), rows());
        // Undo restores the deleted diary entry together with its two tags, and the list shows
        // both entries again.
        AppTest.findText(activity, activity.getString(R.string.undo)).performClick();
        AppTest.idle();
        assertEquals(2, realm.where(LogEntry.class).equalTo("type", "Daily Diary").findFirst().getTags().size());
        assertEquals(BOTH, rows());
        realm.close();
    }

    @Test
    public void selectAllAfterPickingOneThenUntickingAndRetickingItDeletesBoth() {
        row(0).performLongClick();
        // Select all marks every row; tapping row 0 twice clears and then restores its selection,
        // so the delete removes both entries.
        fragment.multiSelectCallback.onActionItemClicked(null, new RoboMenuItem(R.id.action_select_all));
        AppTest.idle();
        row(0).performClick();
        assertFalse(row(0).findViewById(R.id.ll_entry).isSelected());
        row(0).performClick();
        assertTrue("ticked again", row(0).findViewById(R.id.ll_entry).isSelected());
        fragment.multiSelectCallback.onActionItemClicked(null, new RoboMenuItem(R.id.action_delete));
        AppTest.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_prompt_positive).performClick();
        AppTest.idle();

        Realm realm = Realm.getDefaultInstance();
        assertEquals(0, realm.where(LogEntry.class).findAll().size());
        realm.close();
    }

    @Test
    public void multiSelectExportAsksWhereToSaveTheChosenEntries() {
        row(0).performLongClick();
        fragment.multiSelectCallback.onActionItemClicked(null, new RoboMenuItem(R.id.action_export));
        AppTest.idle();
        // Choosing JSON asks the system where to save a file; the multi-select callback is cleared
        // once the export has started.
        ShadowDialog.getLatestDialog().findViewById(R.id.export_to_json).performClick();
        AppTest.idle();
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("application/json", save.getType());
        assertNull("multi-select ends", fragment.multiSelectCallback);
    }
}
