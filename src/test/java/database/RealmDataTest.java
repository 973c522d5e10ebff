package database;

import static org.junit.Assert.*;

import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import activities.ActivityMain;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.Sort;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;

/** The database the screens rest on: what the app writes outlives its Realms, cancel rolls back, old files migrate. */
@RunWith(RobolectricTestRunner.class)
public class RealmDataTest {
    private static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    private static List<String> titles(Realm realm) {
        List<String> out = new ArrayList<>();
        for (CustomJournal form : realm.where(CustomJournal.class).findAllSorted("title", Sort.ASCENDING)) out.add(form.getTitle());
        return out;
    }

    @Test
    public void whatTheAppWroteIsThereAfterClosingAndInANewRealmReadFromTheFile() {
        Robolectric.buildActivity(ActivityMain.class).setup().pause().stop().destroy(); // first launch seeds
        AppTest.idle();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        LogEntry entry = realm.where(LogEntry.class).findFirst();
        entry.setStarLevel(3.5f);
        entry.getTags().add(realm.where(JournalTag.class).findFirst());
        realm.commitTransaction();
        List<String> forms = titles(realm);
        Date date = entry.getDate();
        String tag = entry.getTags().get(0).getTitle();
        while (!realm.isClosed()) realm.close(); // every open of this thread, the app's too

        Realm reopened = Realm.getDefaultInstance();
        assertEquals(forms, titles(reopened));
        reopened.writeCopyTo(new File(filesDir(), "copy.realm"));
        reopened.close();

        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("copy.realm").schemaVersion(7)
                .migration(new Migration()).build());
        Realm copy = Realm.getDefaultInstance();
        assertEquals(4, forms.size());
        assertEquals(forms, titles(copy));
        assertEquals(8, copy.where(JournalTag.class).findAll().size());
        LogEntry read = copy.where(LogEntry.class).findFirst();
        assertEquals("Quick Note", read.getType());
        assertEquals(date, read.getDate());
        assertEquals(3.5f, read.getStarLevel(), 0);
        assertEquals(tag, read.getTags().get(0).getTitle());
        assertTrue("a link to the stored tag", copy.where(JournalTag.class).findAll().contains(read.getTags().get(0)));
        copy.close();
    }

    @Test
    public void cancelledTransactionLeavesDataAndFileAsCommitted() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        LogEntry kept = realm.createObject(LogEntry.class, "kept");
        kept.setComment("before");
        realm.createObject(LogEntry.class, "other").setComment("other");
        realm.commitTransaction();
        File file = new File(filesDir(), "myrealm.realm");
        byte[] committed = Files.readAllBytes(file.toPath());

        realm.beginTransaction();
        kept.setComment("after");
        realm.where(LogEntry.class).equalTo("id", "other").findFirst().deleteFromRealm();
        LogEntry added = realm.createObject(LogEntry.class, "added");
        realm.cancelTransaction();

        assertEquals("before", kept.getComment());
        assertEquals(2, realm.where(LogEntry.class).findAll().size());
        assertEquals("other", realm.where(LogEntry.class).equalTo("id", "other").findFirst().getComment());
        assertFalse(added.isValid());
        assertTrue(java.util.Arrays.equals(committed, Files.readAllBytes(file.toPath())));

        realm.close();
    }

    @Test
    public void aFileOfSchemaVersionFourIsMigratedWhenTheAppOpensIt() throws Exception {
        long date = System.currentTimeMillis() - 86400000L;
        // a file of the Realm stand-in (stubs/io/realm) as version 4 of the schema left it
        String v4 = "{\"format\":\"io.realm stand-in\",\"schemaVersion\":4,\"tables\":{"
                + "\"JournalCategory\":[{\"id\":\"c1\",\"category\":\"Personal\"}],"
                + "\"CustomJournal\":[{\"id\":\"f1\",\"title\":\"Daily Diary\",\"category\":\"c1\","
                + "\"json\":\"{\\\"Title\\\":\\\"Daily Diary\\\",\\\"File\\\":\\\"diary\\\",\\\"Items\\\":[]}\"}],"
                + "\"LogEntry\":[{\"id\":\"e1\",\"type\":\"Daily Diary\",\"file\":\"diary\",\"date\":" + date + ","
                + "\"kvp\":\"Old entry\",\"comment\":\"Old entry\",\"starLevel\":3,\"JSONData\":\"{}\","
                + "\"dateFilter\":1,\"hasStarLevel\":true,\"ipAddress\":\"\",\"details\":\"x\",\"distanceFilter\":0,"
                + "\"imagePath1\":\"a.jpg\",\"imagePath2\":\"\",\"imagePath4\":\"b.jpg\"}]}}";
        Files.write(new File(filesDir(), "myrealm.realm").toPath(), v4.getBytes(StandardCharsets.UTF_8));

        Realm realm = Realm.getDefaultInstance();
        LogEntry entry = realm.where(LogEntry.class).equalTo("id", "e1").findFirst();
        assertEquals("[\"a.jpg\",\"b.jpg\"]", entry.getJSONPhotoPaths());
        assertEquals(0, entry.getTags().size());
        assertNull(entry.getPlace());
        CustomJournal form = realm.where(CustomJournal.class).findFirst();
        assertEquals("diary", form.getFile());
        assertTrue(form.isRatingIncluded());
        assertTrue(form.isLocationOnByDefault());
        assertFalse(form.isPhotosDisabled());
        realm.close();

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstTime", true).putBoolean("journalTransfer", true).commit();
        ActivityMain activity = AppTest.startMain();
        RecyclerView list = activity.findViewById(R.id.entry_list);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        assertEquals("Old entry", ((TextView) list.getChildAt(0).findViewById(R.id.lbl_log_comment)).getText().toString());
        assertEquals("3", ((TextView) list.getChildAt(0).findViewById(R.id.lbl_log_rating)).getText().toString());
    }
}
