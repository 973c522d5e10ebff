/*
 * Static helpers for the entry details tests: json builds an entry's JSON text, add stores a
 * LogEntry holding it and returns the stored copy, open launches ActivityEntryDetails with the
 * entry id as it would be opened from a list row, and page returns the view of the pager page now
 * shown. A test normally calls them in that order.
 */
package details;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;


import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import activities.ActivityEntryDetails;
import database.JournalTag;
import database.LogEntry;
import io.realm.Realm;
import io.realm.RealmList;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;

/**
 * Entries stored as the app's JSON import stores them, the details screen opened as a list row
 * opens it, and the page a user sees.
 */
public final class DetailsTestSupport {
    /**
     * No instances; only the static helpers are used.
     */
    private DetailsTestSupport() {
    }

    /** Entry JSON as ActivityEntry writes it; items and segments use ' for ". */
    public static String json(String type, String file, String items, String segments) {
        // For example, json("Gratitude", "f", "", null) gives
        // {"Title":"Gratitude","Type":"Gratitude","File":"f","Items":[]}; Segments is added only
        // when non-null, and every ' is turned into ", including any in type or file.
        return ("{'Title':'" + type + "','Type':'" + type + "','File':'" + file + "','Items':[" + items + "]"
                + (segments == null ? "" : ",'Segments':[" + segments + "]") + "}").replace('\'', '"');
    }

    public static LogEntry add(Realm realm, String id, String type, String file, Date date, String json, boolean withTag) {
        LogEntry entry = new LogEntry();
        entry.setId(id);
        entry.setType(type);
        entry.setFile(file);
        entry.setDate(date);
        entry.setJSONData(json);
        if (withTag) {
            RealmList<JournalTag> tags = new RealmList<>();
            // Uses whichever tag Realm returns first.
            tags.add(realm.where(JournalTag.class).findFirst());
            entry.setTags(tags);
        }
        realm.beginTransaction();
        // The entry is built unmanaged and copied in its own transaction, so this must not be
        // called while a transaction is already open.
        realm.copyToRealm(entry);
        realm.commitTransaction();
        // Returns the managed object looked up by id rather than the unmanaged entry built above.
        return realm.where(LogEntry.class).equalTo("id", id).findFirst();
    }

    public static ActivityController<ActivityEntryDetails> open(String id) {
        Intent intent = new Intent();
        // The cast chooses the putExtra(String, CharSequence) overload, so the id is stored as a
        // CharSequence extra.
        intent.putExtra("id", (CharSequence) id);
        ActivityController<ActivityEntryDetails> controller = Robolectric.buildActivity(ActivityEntryDetails.class, intent).setup();
        AppTest.idle();
        return controller;
    }

    /** The page the pager shows now. */
    public static View page(ActivityEntryDetails activity) {
        ViewPager2 pager = activity.findViewById(R.id.view_pager_details);
        // ViewPager2 keeps its pages in an internal RecyclerView, its first child; the holder is
        // looked up at the pager's current position.
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        return list.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }
}
