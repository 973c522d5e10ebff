package mainscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

import activities.ActivityMain;
import database.JournalTag;
import database.LogEntry;
import dialogs.misc.security.DialogPinLock;
import fragments.FragmentEntryList;
import io.realm.Realm;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;
import utilities.app.BaseApp;

/** Helpers of the main screen tests: a returning user's entries, the screen as laid out on a phone. */
final class Screen {
    private Screen() {
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Process-wide state of earlier tests: not yet unlocked, no PIN pad, the add button showing, no Glide. */
    static void resetStatics() {
        BaseApp.isAuthorized = false;
        DialogPinLock.isLocked = false;
        FragmentEntryList.isFabShowing = true;
        try { // Glide keeps one instance per process, made with an earlier test's application
            Method tearDown = Glide.class.getDeclaredMethod("tearDown");
            tearDown.setAccessible(true);
            tearDown.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores an entry as the entry screen would; returns its id. */
    static String entry(String type, String file, String text, Date date, float stars, String... tagTitles) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        LogEntry entry = realm.createObject(LogEntry.class, UUID.randomUUID().toString());
        entry.setType(type);
        entry.setFile(file);
        entry.setKvp(text);
        entry.setComment(text);
        entry.setDate(date);
        entry.setStarLevel(stars);
        for (String title : tagTitles) {
            JournalTag tag = realm.createObject(JournalTag.class, UUID.randomUUID().toString());
            tag.setTitle(title);
            tag.setColor("#FF8800");
            entry.getTags().add(tag);
        }
        realm.commitTransaction();
        String id = entry.getId();
        realm.close();
        return id;
    }

    /** The form of the stored entry with this id. */
    static String type(String id) {
        Realm realm = Realm.getDefaultInstance();
        String type = realm.where(LogEntry.class).equalTo("id", id).findFirst().getType();
        realm.close();
        return type;
    }

    /** A later launch: the first launch's seeding done, its starter note deleted, an older diary entry and a newer workout. */
    static ActivityMain startReturning() {
        resetStatics();
        Robolectric.buildActivity(ActivityMain.class).setup().pause().stop().destroy();
        AppTest.idle();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(LogEntry.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
        entry("Daily Diary", "diary", "Walk in the park", AppTest.daysAgo(2), 4, "Family", "Outdoors");
        entry("Workout", "workout", "Morning run", new Date(), 0);
        ActivityMain activity = AppTest.startMain();
        layout(activity);
        return activity;
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.entry_list);
    }

    /** The form headings of the rows a list shows, top to bottom (empty when the list is hidden). */
    static List<String> rows(Activity activity, int listId) {
        layout(activity);
        RecyclerView list = activity.findViewById(listId);
        List<String> out = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) return out;
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.lbl_form_heading)).getText().toString());
        return out;
    }

    /** Drags a row of a list sideways with the finger and lets go; the activity it started, if any. */
    static Intent swipe(Activity activity, RecyclerView list, int position, float fromX, float toX) {
        layout(activity);
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, fromX, y, down);
        for (int i = 1; i <= 20; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            touch(list, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 20, y, down);
        }
        touch(list, MotionEvent.ACTION_UP, toX, y, down);
        for (int i = 0; i < 40; i++) ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void touch(View view, int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
