/*
 * Drives the contextual action bar for multi-selecting log entries in a FragmentEntryList.
 * onCreateActionMode inflates the menu, clears the fragment's checked entries and titles the bar
 * 0. onPrepareActionMode stores the mode, so later setCount calls can retitle it with the number
 * of selected entries. Delete and export clicks go to the fragment, or show a snackbar when count
 * is 0, and onDestroyActionMode resets the count and deselects the list. fragmentEntryList must be
 * set before the mode starts, because the create, click and destroy callbacks all use it.
 */
package interfaces.callbacks;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import database.LogEntry;

import dialogs.misc.settings.io.DialogImportExportSettings;

import fragments.FragmentEntryList;

import io.realm.RealmRecyclerViewAdapter;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.CommonMethods;

public class MultiSelectCallback implements ActionMode.Callback {

    /**
     * Select-all toggle state: each select-all click flips it and passes the new value to
     * selectAll, so a second click deselects.
     */
    public boolean isAllSelected = false;
    public FragmentEntryList fragmentEntryList;
    public RecyclerView list;

    /**
     * Number of selected entries as last passed to setCount; it stays 0 until then, so delete and
     * export show the snackbar instead.
     */
    private int count = 0;

    /**
     * Null until onPrepareActionMode runs.
     */
    private ActionMode actionMode;

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        int i = menuItem.getItemId();
        if (i == R.id.action_delete) {
            if (count > 0) fragmentEntryList.showDeleteDialog();
            else CommonMethods.applyFontToSnackbar(fragmentEntryList.getNonNullActivity(),
                    Snackbar.make(fragmentEntryList.getNonNullActivity().findViewById(R.id.snackbar_view),
                            fragmentEntryList.getNonNullActivity().getResources().getString(R.string.no_entries_selected),
                            Snackbar.LENGTH_SHORT));
        } else if (i == R.id.action_export) {
            fragmentEntryList.isMultiSelectExport = true;
            if (count > 0)
                DialogImportExportSettings.showMultiSelectExport(fragmentEntryList.getNonNullActivity(), fragmentEntryList);
            else
                CommonMethods.applyFontToSnackbar(fragmentEntryList.getNonNullActivity(),
                        Snackbar.make(fragmentEntryList.getNonNullActivity().findViewById(R.id.snackbar_view),
                                fragmentEntryList.getNonNullActivity().getResources().getString(R.string.no_entries_selected),
                                Snackbar.LENGTH_SHORT));
        } else if (i == R.id.action_select_all) {
            // The export flag is true only while selectAll runs, then it is cleared again.
            fragmentEntryList.isMultiSelectExport = true;
            isAllSelected = !isAllSelected;
            fragmentEntryList.selectAll(isAllSelected);
            fragmentEntryList.isMultiSelectExport = false;
        }
        // Returning false reports every item as not handled by this callback.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(R.menu.menu_multi_select, menu);
        fragmentEntryList.clearCheckedEntries();
        actionMode.setTitle(String.valueOf(0));
        return true;
    }

    public void finish() {
        actionMode.finish();
    }

    /**
     * Returns null when the list's adapter is not a RealmRecyclerViewAdapter; the generic
     * arguments are not checked at runtime.
     */
    public RealmRecyclerViewAdapter<LogEntry, RecyclerView.ViewHolder> getAdapter() {
        try {
            return (RealmRecyclerViewAdapter<LogEntry, RecyclerView.ViewHolder>) list.getAdapter();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        setCount(0);
        fragmentEntryList.deselectList();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        this.actionMode = actionMode;
        return true;
    }

    public void setCount(int count) {
        this.count = count;
        if (actionMode != null) actionMode.setTitle(String.valueOf(count));
    }
}
