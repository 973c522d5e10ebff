/*
 * Writes a database file in an older schema layout into the app's files directory before anything
 * opens it, so that the first Realm.getDefaultInstance call has to read and migrate it. The test
 * then checks the fields the migrated records gain: photo paths, tags, place and form settings.
 * Finally it starts the main screen over the same data and checks that the old entry still shows
 * in the entry list.
 */
package database;

import static org.junit.Assert.*;

import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import activities.ActivityMain;
import io.realm.Realm;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;

/** The database the screens rest on: files of an older schema migrate when the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class RealmDataTest {
    private static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    @Test
    public void aFileOfSchemaVersionFourIsMigratedWhenTheAppOpensIt() throws Exception {
        // One day earlier: 86400000 ms is 24 hours.
        long date = System.currentTimeMillis() - 86400000L;
        // a file of the Realm stand-in (stubs/io/realm) as version 4 of the schema left it
        String v4 = "{\"format\":\"io.realm stand-in\",\"schemaVersion\":4,\"tables\":{"
                + "\"JournalCategory\":[{\"id\":\"c1\",\"category\":\"Personal\"}],"
                + "\"CustomJournal\":[{\"id\":\"f1\",\"title\":\"Daily Diary\",\"category\":\"c1\","
                + "\"json\":\"{\\\"Title\\\":\\\"Daily Diary\\\",\\\"File\\\":\\\"diary\\\",\\\"Items\\\":[]}\"},"
                // a form saved without its form data
                + "{\"id\":\"f2\",\"title\":\"Blank\",\"category\":\"c1\"}],"
                + "\"LogEntry\":[{\"id\":\"e1\",\"type\":\"Daily Diary\",\"file\":\"diary\",\"date\":" + date + ","
                + "\"kvp\":\"Old entry\",\"comment\":\"Old entry\",\"starLevel\":3,\"JSONData\":\"{}\","
                + "\"dateFilter\":1,\"hasStarLevel\":true,\"ipAddress\":\"\",\"details\":\"x\",\"distanceFilter\":0,"
                + "\"imagePath1\":\"a.jpg\",\"imagePath2\":\"\",\"imagePath4\":\"b.jpg\"}]}}";
        // This must happen before any Realm instance is opened in the test, or the open below
        // would not read this file.
        Files.write(new File(filesDir(), "myrealm.realm").toPath(), v4.getBytes(StandardCharsets.UTF_8));

        Realm realm = Realm.getDefaultInstance();
        LogEntry entry = realm.where(LogEntry.class).equalTo("id", "e1").findFirst();
        // The three old image path fields fold into one JSON array of the non-empty paths: a.jpg,
        // then b.jpg, with the empty imagePath2 dropped.
        assertEquals("[\"a.jpg\",\"b.jpg\"]", entry.getJSONPhotoPaths());
        assertEquals(0, entry.getTags().size());
        assertNull(entry.getPlace());
        CustomJournal form = realm.where(CustomJournal.class).findFirst();
        // The old CustomJournal row had no file field, so "diary" can only come from the File key
        // inside its json text.
        assertEquals("diary", form.getFile());
        assertTrue(form.isRatingIncluded());
        assertTrue(form.isLocationOnByDefault());
        assertFalse(form.isPhotosDisabled());
        // A form without json still gets rating turned on after migration.
        assertTrue(realm.where(CustomJournal.class).equalTo("id", "f2").findFirst().isRatingIncluded());
        // Closed so the activity below opens its own instance.
        realm.close();

        // commit writes at once, so both flags are stored before the main screen reads its
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstTime", true).putBoolean("journalTransfer", true).commit();
        ActivityMain activity = AppTest.startMain();
        RecyclerView list = activity.findViewById(R.id.entry_list);
        // Robolectric does not lay out views on its own, and without this pass the list would have
        // no child rows to read.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        assertEquals("Old entry", ((TextView) list.getChildAt(0).findViewById(R.id.lbl_log_comment)).getText().toString());
        // The rating label shows the migrated starLevel of 3.
        assertEquals("3", ((TextView) list.getChildAt(0).findViewById(R.id.lbl_log_rating)).getText().toString());
    }
}
