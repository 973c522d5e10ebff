/*
 * Shows one month of log entries at a time in a list inside the host FragmentEntryList's activity,
 * with up and down buttons that step the month. The constructor picks the month from saved state
 * or today, and initialize wires up the views, the swipe handling and the first query. Each
 * updateList narrows the current base results to the month's date range with an async, date-sorted
 * query and registers callback. When the query loads, callback toggles the empty view, scrolls to
 * the top, hands the results to AdapterCalendar and removes its listeners. The fragment can swap
 * the base results through setRealmQuery and tune the adapter through the search and filter
 * setters.
 */
package fragments;

import activities.ActivityEntry;

import adapters.realm_adapters.AdapterCalendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.gordonwong.materialsheetfab.AnimatedFab;

import database.LogEntry;

import dialogs.editors.DialogLocationEditor;

import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import mirovan.tpsllc.peiggs.mirovan.R;

import org.jetbrains.annotations.NotNull;

import utilities.misc.CommonMethods;

public class EntryCalendar implements View.OnClickListener {

    /**
     * Stays null when initialize does not find the calendar list.
     */
    public AdapterCalendar adapter;
    private final String[] months;
    /**
     * Zero-based as in Calendar (0 = January, 11 = December), and it indexes months for the header
     * text.
     */
    private int month;
    private int year;
    private View missingView;
    /**
     * Base results for the whole list; monthResults holds the async month query built from them.
     */
    private RealmResults<LogEntry> entries;
    private RecyclerView list;
    private TextView dateText;
    /**
     * False until initializeList runs; setRealmQuery re-queries only once it is true.
     */
    private boolean isCalendarUsed = false;
    private Sort sort;
    private final FragmentEntryList entryList;
    private RealmResults<LogEntry> monthResults;

    EntryCalendar(FragmentEntryList logEntriesFragment, RealmResults<LogEntry> realmResults,
                  Sort sort, Bundle savedInstances) {

        this.entryList = logEntriesFragment;
        this.entries = realmResults;

        Activity currentActivity = logEntriesFragment.getNonNullActivity();

        if (savedInstances != null) {
            // A bundle without these keys yields 0 for both values.
            month = savedInstances.getInt("cal_month");
            year = savedInstances.getInt("cal_year");
        } else {
            month = Calendar.getInstance().get(Calendar.MONTH);
            year = Calendar.getInstance().get(Calendar.YEAR);
        }

        // The array is indexed by month, so it needs 12 entries starting with January.
        months = currentActivity.getResources().getStringArray(R.array.months);

        this.sort = sort;

        // initialize relies on month, year, months and sort, which are all set above.
        initialize();
    }

    private void addSwipeToList() {

        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {

            @Override
            public int getMovementFlags(@NotNull RecyclerView rv, @NotNull RecyclerView.ViewHolder vh) {
                // There are no drag directions, only horizontal swipes, so onMove is never
                // reached.
                return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
            }

            @Override
            public boolean onMove(@NotNull RecyclerView rv
                    , @NotNull RecyclerView.ViewHolder vh
                    , @NotNull RecyclerView.ViewHolder target) {
                return true;
            }

            @Override
            public void onSwiped(@NotNull RecyclerView.ViewHolder vh, int direction) {

                // Adapter position at swipe time, used both to read the entry and to rebind the
                // row.
                int id = vh.getBindingAdapterPosition();
                Intent intent = new Intent(entryList.getNonNullActivity(), ActivityEntry.class);
                // the row's entry is in the month's results, not in all entries
                LogEntry logEntry = adapter.getEntries().get(id);

                intent.putExtra("journalType", logEntry.getType());
                intent.putExtra("formID", logEntry.getId());

                // 16 is ItemTouchHelper.START and 32 is ItemTouchHelper.END: a start swipe opens
                // the entry for editing, and an end swipe opens it with edit set to false.
                if (direction == 16) {
                    intent.putExtra("edit", true);
                } else if (direction == 32) {
                    intent.putExtra("edit", false);
                }
                entryList.getNonNullActivity().startActivity(intent);
                // Rebinding the swiped row draws it in place again instead of leaving it swiped
                // off while the activity opens.
                adapter.notifyItemChanged(id);
            }
        };

        new ItemTouchHelper(callback).attachToRecyclerView(list);

    }

    private void downDate() {
        // Stepping back stops at 1900: January 1901 goes to December 1900, and at 1900 nothing
        // changes, not even the month.
        if (year > 1900) {
            if (month > 0) {
                month--;
            } else {
                month = 11;
                year--;
            }
            updateList();
            setDateDisplayText();
        }
    }

    private void initialize() {

        // Views are looked up in the host activity, so they must already be in its layout; without
        // calendar_list none of the setup below runs.
        missingView = entryList.getNonNullActivity().findViewById(R.id.empty_results_calendar);
        dateText = entryList.getNonNullActivity().findViewById(R.id.date_display);
        list = entryList.getNonNullActivity().findViewById(R.id.calendar_list);

        if (list != null) {
            adapter = new AdapterCalendar(entryList.getNonNullActivity(), entries, entryList, list, false);
            list.setAdapter(adapter);
            list.setLayoutManager(new LinearLayoutManager(entryList.getNonNullActivity()));

            View downButton = entryList.getNonNullActivity().findViewById(R.id.date_down);
            View upButton = entryList.getNonNullActivity().findViewById(R.id.date_up);

            downButton.setOnClickListener(this);
            upButton.setOnClickListener(this);

            setDateDisplayText();

            AnimatedFab fab = entryList.getNonNullActivity().findViewById(androidx.appcompat.R.id.add);
            // The add button hides and shows as this list scrolls.
            setListScrollListener(list, fab);

            addSwipeToList();

            updateList();
        }
    }

    private void scrollCalendarListUp() {
        list.scrollToPosition(0);
    }

    private void setDateDisplayText() {
        dateText.setText(entryList.getNonNullActivity().getResources().getString(
                R.string.calendar_date, months[month], String.valueOf(year)));
    }

    /**
     * The shown/hidden state is the static FragmentEntryList.isFabShowing, shared by every list
     * that installs this listener. The fab is toggled only when the scroll direction disagrees
     * with that flag, so further scrolling in the same direction does nothing.
     */
    public static void setListScrollListener(RecyclerView list, final AnimatedFab fab) {

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NotNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                //Hide Floating action button if scrolling down and show if scrolling up
                if (dy > 0 && FragmentEntryList.isFabShowing) {
                    fab.hide();
                    FragmentEntryList.isFabShowing = false;
                } else if (dy < 0 && !FragmentEntryList.isFabShowing) {
                    fab.show();
                    FragmentEntryList.isFabShowing = true;
                }
            }
        });
    }

    private void upDate() {
        // Stepping forward stops at 2100: December 2099 goes to January 2100, and no further.
        if (year < 2100) {
            if (month < 11) {
                month++;
            } else {
                month = 0;
                year++;
            }
            updateList();
            setDateDisplayText();
        }
    }

    private void updateList() {

        // Skipped when there are no base results or they are no longer valid, which leaves the
        // list as it was.
        if (entries != null && entries.isValid()) {
            try {
                // GregorianCalendar months are zero-based like month. For month 1 of 2024 the
                // range runs from Feb 1 00:00:00 to Feb 29 23:59:00, since getActualMaximum gives
                // 29 for that leap-year February.
                Date startDate = new GregorianCalendar(year, month, 1, 0, 0, 0).getTime();
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, 1);
                Date endDate = new GregorianCalendar(year, month,
                        cal.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 0)
                        .getTime();
                // Building on the base results keeps their existing filtering and adds only the
                // date range.
                RealmQuery<LogEntry> query = RealmQuery.createQueryFromResult(entries);
                query.between("date", startDate, endDate);

                // The async results are empty until they load, so only callback updates the list;
                // each call registers the listener again.
                monthResults = query.findAllSortedAsync("date", sort);
                monthResults.addChangeListener(callback);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public RecyclerView getList() {
        return adapter.getList();
    }

    int getMonth() {
        return month;
    }

    /**
     * Returns the adapter's current entries, which are the month results once callback has run.
     */
    public RealmResults<LogEntry> getResults() {
        return adapter.getEntries();
    }

    int getYear() {
        return year;
    }

    // Loads the calendar list only the first time it is needed
    void initializeList() {

        // Later setRealmQuery calls re-query only after this has set isCalendarUsed.
        if (!isCalendarUsed) {
            isCalendarUsed = true;
            updateList();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.date_down) {
            // While the fragment's multiSelectCallback is set, both buttons only show a snackbar
            // and the month stays unchanged.
            if (entryList.multiSelectCallback != null) {
                @org.jetbrains.annotations.NotNull Snackbar snackbar = com.google.android.material.snackbar.Snackbar.make(entryList.getNonNullActivity().findViewById(R.id.snackbar_view),
                        entryList.getResources().getString(R.string.blocked_during_block_action_mode), com.google.android.material.snackbar.Snackbar.LENGTH_SHORT);

                CommonMethods.applyFontToSnackbar(entryList.getNonNullActivity(), snackbar);
            } else {
                downDate();
            }
        } else if (id == R.id.date_up) {
            if (entryList.multiSelectCallback != null) {
                @org.jetbrains.annotations.NotNull Snackbar snackbar = com.google.android.material.snackbar.Snackbar.make(entryList.getNonNullActivity().findViewById(R.id.snackbar_view),
                        entryList.getResources().getString(R.string.blocked_during_block_action_mode), com.google.android.material.snackbar.Snackbar.LENGTH_SHORT);

                CommonMethods.applyFontToSnackbar(entryList.getNonNullActivity(), snackbar);
            } else {
                upDate();
            }
        }
    }

    void setFilterKeywords(List<String> filters) {
        adapter.setFilterTextList(filters);
    }

    void setRealmQuery(RealmResults<LogEntry> realmResults,
                       Sort sort) {
        // The new results and sort are stored either way but queried only after the calendar has
        // been used; otherwise initializeList picks them up later.
        this.entries = realmResults;
        this.sort = sort;

        if (isCalendarUsed) {
            updateList();
            adapter.notifyDataSetChanged();
        }
    }

    void setSearchKeyword(String searchKeyword) {
        adapter.setSearchText(searchKeyword);
    }

    /**
     * month must be 0 to 11 here, since setDateDisplayText uses it to index months.
     */
    public void updateDate(int month, int year) {
        this.month = month;
        this.year = year;
        updateList();
        entryList.showNotification(R.string.date_changed);
        setDateDisplayText();
    }

    public void updateListData() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles the async month query once its results arrive.
     */
    private final RealmChangeListener<RealmResults<LogEntry>> callback
            = new RealmChangeListener<RealmResults<LogEntry>>() {
        @Override
        public void onChange(@NotNull RealmResults<LogEntry> logEntries) {

            // Notifications that arrive before the async query has loaded are ignored.
            if (logEntries.isLoaded()) {

                if (logEntries.isEmpty()) {
                    DialogLocationEditor.updateListVisibility(entryList.getNonNullActivity(), list, missingView, true, false);
                } else {
                    if (list != null) {
                        DialogLocationEditor.updateListVisibility(entryList.getNonNullActivity(), list, missingView, true, true);

                        try {
                            if (list != null) {
                                // Posting the scroll to the list's handler runs it in a later
                                // message, after the results below are applied.
                                Handler handler = list.getHandler();
                                handler.post(() -> {
                                    try {
                                        scrollCalendarListUp();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The adapter receives the loaded month results, so its entries now match the rows
                // shown.
                adapter.updateList(logEntries);
                // Removing both sets of listeners makes this callback fire once per query;
                // updateList adds it again for the next month.
                logEntries.removeChangeListeners();
                entries.removeChangeListeners();
            }
        }
    };
}
