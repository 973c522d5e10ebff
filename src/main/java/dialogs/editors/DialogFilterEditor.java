/*
 * Lists saved filters, which are kept as JSON strings in the default SharedPreferences string set
 * "saved_filters" and looked up in hashMap by display name. loadData parses each string with Gson
 * into a DataFilter only to get its name. Selecting, editing and deleting all turn the name back
 * into its JSON through hashMap, so loadData must have filled the map first. A selection hands the
 * JSON string, not the name, to the click listener.
 */
package dialogs.editors;

import android.content.SharedPreferences;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import data.DataFilter;

import dialogs.forges.DialogFilterForge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.AnalyticsTracker;

public class DialogFilterEditor extends DialogDataEditor {

    /**
     * Maps each display name to the JSON string it was parsed from.
     */
    public HashMap<String, String> hashMap = new HashMap<>();

    @Override
    public void dataEdited(String editedData) {
        super.dataEdited(editedData);
    }

    @Override
    public void deleteData(final int deletedPosition, String selectedFilter) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        Set<String> set = prefs.getStringSet("saved_filters", new HashSet<>());

        if (set != null) {
            // the set returned by getStringSet must not be modified in place
            set = new HashSet<>(set);
            // Removes the entry by its stored JSON string; a name missing from hashMap gives null
            // and removes nothing.
            set.remove(hashMap.get(selectedFilter));
            // apply writes asynchronously; the base deleteData then refreshes the caller and shows
            // the deleted message.
            prefs.edit().putStringSet("saved_filters", set).apply();
            super.deleteData(deletedPosition, selectedFilter);
        }
    }

    @Override
    public void editData(String selectedFilter) {
        FragmentManager manager = getNonNullActivity().getSupportFragmentManager();

        DialogFilterForge dialogFilterForge = new DialogFilterForge();
        // The forge receives the display name, the stored JSON and a back-reference to this
        // editor.
        dialogFilterForge.filterTitle = selectedFilter;
        dialogFilterForge.selFilter = hashMap.get(selectedFilter);
        dialogFilterForge.dialogFilterEditor = this;
        dialogFilterForge.setDataEditor(this);

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.add(android.R.id.content, dialogFilterForge)
                .addToBackStack(getString(R.string.edit)).commit();

        super.editData(selectedFilter);
    }

    @Override
    public int getDataTitle() {
        return R.string.filter_entries;
    }

    @Override
    public int getDataTitlePlural() {
        return R.string.filter_entries;
    }

    @Override
    public int getMenuID() {
        return -1;
    }

    @Override
    public int getTitleID() {
        return R.string.set_filters;
    }

    @Override
    public void itemSelected(String selectedFilter) {
        if (itemClicked != null) {
            itemClicked.itemClicked(hashMap.get(selectedFilter));
            finish();
        }
    }

    @Override
    public void loadData() {
        int count = 0;
        // Set here because setupList reads it right after loadData; duplication stays off for
        // filters.
        isDuplicateEnabled = false;
        titles.clear();

        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
            Set<String> filterStrings = pref.getStringSet("saved_filters", new HashSet<>());

            if (filterStrings != null) {
                ArrayList<String> filterStringsArray = new ArrayList<>(filterStrings);
                Gson gson = new Gson();

                for (String filterString : filterStringsArray) {
                    DataFilter filter = gson.fromJson(filterString, DataFilter.class);
                    String name;

                    // Unnamed filters are numbered in the set's iteration order: three unnamed
                    // filters become "0", "1" and "2". Which filter gets which number depends on
                    // that order.
                    if (filter.filterName.length() == 0) {
                        name = String.valueOf(count);
                        count++;
                    } else {
                        name = filter.filterName;
                    }

                    titles.add(name);
                    hashMap.put(name, filterString);
                }

                // The adapter is still null during setupList, so this only sorts. A parse error
                // above skips the sort and leaves titles in the order read.
                super.sortAlphabetically();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AnalyticsTracker.sendStat(getNonNullActivity().getApplication(),
                "filter_editor", "Dialog opened");
    }
}
