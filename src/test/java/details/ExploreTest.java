package details;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import activities.ActivityEntryDetails;
import database.LogEntry;
import io.realm.Realm;
import testsupport.AppTest;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void explore() {
        AppTest.startMain();
        Realm realm = Realm.getDefaultInstance();
        for (LogEntry e : realm.where(LogEntry.class).findAll()) {
            System.out.println("ENTRY " + e.getId() + " " + e.getType() + " " + e.getJSONData() + " photos=" + e.getJSONPhotoPaths());
        }
        LogEntry first = realm.where(LogEntry.class).findFirst();
        Intent intent = new Intent();
        intent.putExtra("id", (CharSequence) first.getId());
        ActivityEntryDetails a = Robolectric.buildActivity(ActivityEntryDetails.class, intent).setup().get();
        AppTest.idle();
        for (String t : AppTest.texts(a)) System.out.println("Screen: " + t);
    }
}
