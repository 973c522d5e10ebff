/*
 * Drives the entry screen of a fresh "Daily Diary" entry through its tag, saved-location and photo
 * dialogs under Robolectric, then checks both the stored Realm objects and what the entry screen
 * shows afterwards. Before each test, writeAnEntry starts the main activity, empties the photo
 * list held statically by ActivityMain and builds a new ActivityEntry that is not in edit mode.
 * The helpers menu and top act on that one activity, so each step works on whichever dialog is on
 * top at that moment.
 */
package datadialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

import activities.*;
import database.*;
import forms.Ui;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;
import utilities.misc.CommonMethods;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Tags, saved locations and photos, opened from the entry screen (the sketch: entry.EntryScreenTest). */
@RunWith(RobolectricTestRunner.class)
public class EntryDialogsTest {
    /**
     * Id of the options button in a saved-location row, passed to Ui.rowAction so it can open the
     * row's popup; unlike the other ids it comes from a different R class.
     */
    private static final int OPTIONS = journald.com.techproductstrategy.www.R.id.edit_item;
    private ActivityEntry entry;

    @Before
    public void writeAnEntry() {
        AppTest.startMain();
        // The photo list is static, so photos left by an earlier test would otherwise stay in it
        // and break the photo test's index 0 and isEmpty checks.
        ActivityMain.getPhotoList().clear();
        // "edit" set to false opens the screen for a new entry rather than an existing one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEntry.class)
                .putExtra("journalType", "Daily Diary").putExtra("edit", false);
        entry = Robolectric.buildActivity(ActivityEntry.class, intent).setup().get();
        // Runs work that setup posted, so the views are settled before any test touches them.
        AppTest.idle();
    }

    private void menu(int id) {
        Ui.menu(entry, id);
    }

    private View top() {
        return Ui.top(entry);
    }

    /**
     * Titles of the tags now set on the entry, in the entry's own order, so assertions can compare
     * them with a plain list.
     */
    private List<String> entryTags() {
        List<String> titles = new ArrayList<>();
        for (JournalTag tag : entry.getEntryTagList()) titles.add(tag.getTitle());
        return titles;
    }

    @Test
    public void tagsAreCreatedEditedSetOnTheEntryAndDeleted() {
        Ui.click(entry.getWindow().getDecorView(), R.id.tag_add);
        menu(R.id.action_add_tag);
        Ui.type(top(), R.id.input_tag_name, "Travel");
        menu(R.id.action_finish_2);
        // "Travel" is a tag the app already holds, so finishing leaves an error on the name field
        // and the dialog stays open for the second name.
        assertNotNull(((TextInputLayout) top().findViewById(R.id.input_tag_name)).getError());
        Ui.type(top(), R.id.input_tag_name, "Holiday");
        ((Spinner) top().findViewById(R.id.dropdown_menu)).setSelection(1);
        // Dropdown position 1 stores the colour "#18A300", which the edit dialog later shows as
        // the R.string.green item.
        menu(R.id.action_finish_2);
        assertEquals("#18A300", Ui.stored(JournalTag.class, "title", "Holiday").getColor());

        // Both rows are checked for the entry before the rename, so the assertions below show the
        // check survives an edit.
        Ui.find(top(), "Holiday").performClick();
        Ui.find(top(), "Family").performClick();
        Ui.rowAction(top(), "Holiday", R.id.edit_item, R.id.action_menu_edit);
        assertEquals(entry.getString(R.string.green), ((Spinner) top().findViewById(R.id.dropdown_menu)).getSelectedItem());
        Ui.type(top(), R.id.input_tag_name, "Vacation");
        menu(R.id.action_finish_2);
        assertEquals("#18A300", Ui.stored(JournalTag.class, "title", "Vacation").getColor());
        // Only action_select_tags copies the checked tags onto the entry; Holiday comes back as
        // Vacation because it is the same stored tag, renamed.
        menu(R.id.action_select_tags);
        assertEquals(List.of("Family", "Vacation"), entryTags());
        assertNotNull(AppTest.findText(entry, "Vacation"));

        Ui.click(entry.getWindow().getDecorView(), R.id.tag_add);
        // Deleting a stored tag also takes it off the entry, so Vacation is the only tag left.
        Ui.rowAction(top(), "Family", R.id.edit_item, R.id.action_menu_delete);
        assertNull(Ui.stored(JournalTag.class, "title", "Family"));
        assertEquals(List.of("Vacation"), entryTags());
    }

    @Test
    public void savedLocationsAreAddedEditedPickedAndDeleted() {
        Ui.click(entry.getWindow().getDecorView(), R.id.ll_entry_location);
        menu(R.id.action_add);
        Ui.type(top(), R.id.input_data_name, "Beach");
        Ui.type(top(), R.id.edit_latitude, "43.5");
        Ui.type(top(), R.id.edit_longitude, "-1.5");
        menu(R.id.action_save);
        // A delta of 0 is enough because the typed text parses to exactly this double.
        assertEquals(-1.5, Ui.stored(SavedLocation.class, "name", "Beach").getLongitude(), 0);

        // Editing loads the stored coordinates back into the fields, as the latitude check shows.
        Ui.rowAction(top(), "Beach", OPTIONS, R.id.po_action_edit);
        assertEquals("43.5", ((EditText) top().findViewById(R.id.edit_latitude)).getText().toString());
        Ui.type(top(), R.id.input_data_name, "Surf spot");
        Ui.type(top(), R.id.edit_latitude, "43.6");
        menu(R.id.action_save);
        // The edit renames the same record rather than adding a second one, so no "Beach" row is
        // left.
        assertNull(Ui.stored(SavedLocation.class, "name", "Beach"));
        assertEquals(43.6, Ui.stored(SavedLocation.class, "name", "Surf spot").getLatitude(), 0);

        // Tapping a row, rather than using its options button, picks that location for the entry.
        Ui.tap(top(), "Surf spot");
        assertEquals("Surf spot", entry.getLocationName());
        assertNotNull(AppTest.findText(entry, "Surf spot"));

        Ui.click(entry.getWindow().getDecorView(), R.id.ll_entry_location);
        Ui.rowAction(top(), "Surf spot", OPTIONS, R.id.po_action_delete);
        assertNull(Ui.stored(SavedLocation.class, "name", "Surf spot"));
        // Deleting the location the entry uses clears the entry's location name, and the label
        // falls back to the set_location text.
        assertEquals("", entry.getLocationName());
        assertEquals(entry.getString(R.string.set_location), ((TextView) entry.findViewById(R.id.lbl_location)).getText().toString());
    }

    @Test
    public void photosAreAddedRemovedAndStoredOnTheChosenVolume() throws Exception {
        // A real 4 by 4 PNG is written to the cache directory, so the app's copy can be compared
        // with it by length.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        menu(R.id.action_add_photo);
        menu(R.id.action_add_photos);
        ShadowDialog.getLatestDialog().findViewById(R.id.lbl_pick_photos).performClick();
        // The pick intent the app started for a result is answered with the file's URI, as a
        // gallery app would return it.
        Intent pick = shadowOf(entry).getNextStartedActivityForResult().intent;
        shadowOf(entry).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppTest.idle();
        // The list holds the path of a copy the app wrote; an equal length shows the whole file
        // was copied.
        assertEquals(picked.length(), new File(ActivityMain.getPhotoList().get(0)).length());
        // Deletes the first, and only, thumbnail in the grid.
        Ui.click(((GridView) top().findViewById(R.id.picture_grid)).getChildAt(0), R.id.thumbnail_delete);
        assertTrue(ActivityMain.getPhotoList().isEmpty());
        assertEquals(View.VISIBLE, top().findViewById(R.id.photos_missing).getVisibility());
        // A picked photo that can no longer be opened gives an error instead of a crash.
        menu(R.id.action_add_photos);
        ShadowDialog.getLatestDialog().findViewById(R.id.lbl_pick_photos).performClick();
        pick = shadowOf(entry).getNextStartedActivityForResult().intent;
        // gone.png is never created, so opening the returned URI fails.
        shadowOf(entry).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picked.getParent(), "gone.png"))));
        AppTest.idle();
        assertEquals(entry.getString(R.string.general_error), ShadowToast.getTextOfLatestToast());
        assertTrue(ActivityMain.getPhotoList().isEmpty());

        menu(R.id.action_choose_storage);
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_storage_5).performClick();
        // The storage dialog closes after a delay, so the main looper is moved on by 400 ms before
        // checking that it is gone.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Choosing the rl_storage_5 row stores 4 under "external_storage".
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(entry).getInt("external_storage", 0));
        assertTrue(CommonMethods.getPhotoDir(entry).startsWith(entry.getFilesDir().getPath()));
    }
}
