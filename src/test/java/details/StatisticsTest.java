/*
 * Checks the statistics dialog opened from the details screen's menu, whose cards summarise one
 * question each over the opened entry's form and a chosen date range. workout() stores Workout
 * entries with an Activity dropdown answer and an Effort slider answer. card() finds a card by
 * title and returns its figure text followed by "x:y" pairs from whichever chart is visible. The
 * test checks the 7-day cards, adds older workouts, then switches the range spinner to the 30-day
 * row.
 */
package details;

import static details.DetailsTestSupport.*;
import static testsupport.AppTest.daysAgo;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import activities.ActivityEntryDetails;
import dialogs.misc.details.DialogStats;
import io.realm.Realm;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;

/** Statistics of the entry's form, from the details screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    /**
     * Stores one Workout entry dated daysAgo days back, with no segments.
     */
    private static void workout(Realm realm, String id, int daysAgo, String activity, int effort) {
        add(realm, id, "Workout", "workout", daysAgo(daysAgo), json("Workout", "workout",
                "{'Type':'DropdownView','Desc':'Activity','Answer':'" + activity + "','StyleID':''},"
                + "{'Type':'SliderView','Desc':'Effort','Answer':'" + effort + "','UnitText':'/10'}", null), false);
    }

    /** The statistics card titled so: its figure text and the values its visible chart holds. */
    private static List<String> card(ViewGroup cards, String title) {
        // Scans the cards in order and returns the first whose title matches.
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            // contentEquals compares the title with the view's CharSequence text without needing
            // toString.
            if (!title.contentEquals(((TextView) card.findViewById(R.id.lbl_stat_title)).getText())) continue;
            List<String> out = new ArrayList<>();
            out.add(((TextView) card.findViewById(R.id.lbl_stat_data)).getText().toString());
            // A card shows either a line chart or a bar chart; the visible one is read.
            BarLineChartBase<?> chart = card.findViewById(card.findViewById(R.id.chart).getVisibility() == View.VISIBLE ? R.id.chart : R.id.bar_chart);
            for (Object point : chart.getData().getDataSets().get(0).getValues())
                out.add((int) ((Entry) point).getX() + ":" + (int) ((Entry) point).getY());
            // Only the first data set is read, and x and y are cast to int, so a plotted 5.75
            // would be listed as 5.
            return out;
        }
        // Null when no card has that title.
        return null;
    }

    @Test
    public void figuresAndChartsComeFromTheFormsEntriesInTheChosenRange() {
        // Starts the main screen so the database and the seeded forms exist before entries are
        // added.
        AppTest.startMain();
        Realm realm = Realm.getDefaultInstance();
        // Cycling is stored first, so the bars' first-seen order differs from the labels' (Running, Cycling).
        workout(realm, "s3", 3, "Cycling", 4);
        // Running is stored after Cycling, but the Activity card's first bar is Running with count
        // 2.
        workout(realm, "s1", 1, "Running", 8);
        workout(realm, "s2", 2, "Running", 6);
        // A Gratitude entry with the same Effort question; its 1 must not count, since only the
        // opened form's entries are used.
        add(realm, "other", "Gratitude", "gratitude", daysAgo(1), json("Gratitude", "gratitude",
                "{'Type':'SliderView','Desc':'Effort','Answer':'1','UnitText':'/10'}", null), false);
        // Statistics are taken from the form of the entry the details screen opens.
        ActivityEntryDetails activity = open("s1").get();
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_statistics);
        AppTest.idle();
        // The dialog is a fragment, found in the activity's fragment manager.
        DialogStats stats = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof DialogStats) stats = (DialogStats) fragment;
        ViewGroup cards = stats.getView().findViewById(R.id.ll_stat_data);

        // Last 7 days: x counts days up to today (7), padded with zeros at both ends.
        assertEquals(Arrays.asList(activity.getString(R.string.stat_data, "18/10", "6/10"), "1:0", "4:4", "5:6", "6:8", "7:0"),
                card(cards, "Effort"));
        // The bars count answers: Running twice at x 0, Cycling once at x 1.
        assertEquals(Arrays.asList(activity.getString(R.string.stat_most_frequent, "Running"), "0:2", "1:1"),
                card(cards, "Activity"));

        // Last 30 days takes in older entries; three on one day give their mean, 5.
        workout(realm, "old", 10, "Running", 4);
        // Three entries on one day: the day counts as their mean, (4 + 1 + 10) / 3 = 5.
        workout(realm, "old2", 10, "Running", 1);
        workout(realm, "old3", 10, "Running", 10);
        // Row 1 of the range spinner is the 30-day range, as the expected figures show.
        Spinner range = stats.getView().findViewById(R.id.spinner_stat_date);
        // Robolectric's spinner otherwise reports the pick without the picked row's view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        range.setSelection(1);
        AppTest.idle();
        // Cleared right away, so the property doesn't apply to other tests in this JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // Daily values are 5, 4, 6 and 8, so the total is 23 and the mean 23 / 4 = 5.75. x is 30
        // minus days ago: 10 days gives 20, with zeros at 1 and 30.
        assertEquals(Arrays.asList(activity.getString(R.string.stat_data, "23/10", "5.75/10"), "1:0", "20:5", "27:4", "28:6", "29:8", "30:0"),
                card(cards, "Effort"));
        // Running now counts 2 plus the 3 older entries, 5, and Cycling still 1.
        assertEquals(Arrays.asList(activity.getString(R.string.stat_most_frequent, "Running"), "0:5", "1:1"),
                card(cards, "Activity"));
        // Closes the instance opened at the start of the test.
        realm.close();
    }
}
