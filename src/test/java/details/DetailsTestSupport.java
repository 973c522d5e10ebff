package details;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;


import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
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
 * opens it, the page and pop-up menu a user sees, and a purchase faked from test code.
 */
public final class DetailsTestSupport {
    private DetailsTestSupport() {
    }

    /** Entry JSON as ActivityEntry writes it; items and segments use ' for ". */
    public static String json(String type, String file, String items, String segments) {
        return ("{'Title':'" + type + "','Type':'" + type + "','File':'" + file + "','Items':[" + items + "]"
                + (segments == null ? "" : ",'Segments':[" + segments + "]") + "}").replace('\'', '"');
    }

    /** 10:00 on the day that many days back, so day counts don't depend on the hour of the run. */
    public static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTime();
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
            tags.add(realm.where(JournalTag.class).findFirst());
            entry.setTags(tags);
        }
        realm.beginTransaction();
        realm.copyToRealm(entry);
        realm.commitTransaction();
        return realm.where(LogEntry.class).equalTo("id", id).findFirst();
    }

    public static ActivityController<ActivityEntryDetails> open(String id) {
        Intent intent = new Intent();
        intent.putExtra("id", (CharSequence) id);
        ActivityController<ActivityEntryDetails> controller = Robolectric.buildActivity(ActivityEntryDetails.class, intent).setup();
        AppTest.idle();
        return controller;
    }

    /** The page the pager shows now. */
    public static View page(ActivityEntryDetails activity) {
        ViewPager2 pager = activity.findViewById(R.id.view_pager_details);
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        return list.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }

    /** The rows of the latest pop-up menu on screen, or null. */
    public static ListView popupMenu() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        ListView latest = null;
        for (String name : windows.getViewRootNames()) {
            ListView list = name.startsWith("PopupWindow") ? find(windows.getRootView(name), ListView.class) : null;
            if (list != null) latest = list;
        }
        return latest;
    }

    /** Taps the pop-up menu row with this title; false when no such row shows. */
    public static boolean clickPopup(String title) {
        ListView list = popupMenu();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = find(list.getChildAt(i), TextView.class);
            if (text != null && title.contentEquals(text.getText())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                AppTest.idle();
                return true;
            }
        }
        return false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Billing reports a completed purchase, as Play would after a user bought premium. */
}
