/*
 * Saves a named entry filter into the "saved_filters" string set of the default SharedPreferences,
 * each entry being a DataFilter serialized to JSON by Gson. In edit mode, which is the default
 * because isEdit starts true, it renames the filter whose JSON is selFilter and whose name is
 * filterTitle. Otherwise it names and stores filterData. Names are validated and checked for
 * duplicates, then written with commit. When editing, the change is also mirrored into
 * dialogFilterEditor's map and reported through the DataEditor.
 */
package dialogs.forges;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import data.DataFilter;

import dialogs.FullScreenDialog;
import dialogs.editors.DialogFilterEditor;

import interfaces.dialog_interfaces.DataEditor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.AdPresenter;
import utilities.misc.CommonMethods;

public class DialogFilterForge extends FullScreenDialog {
    public DialogFilterEditor dialogFilterEditor;
    public DataFilter filterData;

    public String filterTitle;
    public String selFilter;
    public boolean isEdit = true;

    private DataEditor dataEditor;
    private View view;

    /**
     * Parses every saved entry and reports a clash when its name equals the new one. While
     * editing, a match on the filter's own current name is ignored. Example: editing "Work" and
     * saving "Work" finds a match, but filterTitle equals it, so false is returned.
     */
    private boolean doesFilterExist(Set<String> savedFilters, String entryString, boolean isEdited) {
        if (savedFilters != null) {
            ArrayList<String> savedFiltersArr = new ArrayList<>(savedFilters);
            Gson gson = new Gson();

            for (String entry : savedFiltersArr) {
                DataFilter parsedEntry = gson.fromJson(entry, DataFilter.class);
                if (parsedEntry.filterName.equals(entryString) && (!isEdited || !filterTitle.equals(entryString))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void saveFilter() {
        TextInputLayout catInputLayout = view.findViewById(R.id.input_category);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        // Copied into a new set because the set returned by getStringSet must not be modified in
        // place; the copy is what gets written back.
        Set<String> savedFilters = new HashSet<>(sp.getStringSet("saved_filters", new HashSet<>()));

        Gson gson = new Gson();
        DataFilter tempFilter;
        if (isEdit) {
            tempFilter = gson.fromJson(selFilter, DataFilter.class);
        } else {
            tempFilter = filterData;
        }

        // A null result means the input was rejected and an error shown, so nothing is saved and
        // the dialog stays open.
        String trimmedText = CommonMethods.validateText(getNonNullActivity(), catInputLayout);
        if (trimmedText != null && savedFilters != null) {
            if (!doesFilterExist(savedFilters, trimmedText, isEdit)) {
                tempFilter.filterName = trimmedText;
                String jsonFilter = gson.toJson(tempFilter);

                if (isEdit) {
                    // The old entry is removed by its exact JSON string, so selFilter has to match
                    // the stored text for the replacement to take its place.
                    savedFilters.remove(selFilter);
                    savedFilters.add(jsonFilter);

                    sp.edit().putStringSet("saved_filters", savedFilters).commit();
                    // The editor's map is keyed by filter name, so the old name is dropped and the
                    // new name is pointed at the updated JSON.
                    dialogFilterEditor.hashMap.remove(filterTitle);
                    dialogFilterEditor.hashMap.put(tempFilter.filterName, jsonFilter);
                    dataEditor.dataEdited(trimmedText);
                } else {
                    savedFilters.add(jsonFilter);
                    sp.edit().putStringSet("saved_filters", savedFilters).commit();

                    // The confirmation snackbar is handed to AdPresenter along with loading an
                    // interstitial ad, instead of being shown directly here.
                    Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), getString(R.string.notify_saved, getString(R.string.filter_entries)), Snackbar.LENGTH_SHORT);
                    AdPresenter.Companion.setAdClosedNotifyListener(getNonNullActivity(), snackbar);
                    AdPresenter.Companion.loadInterstitialAd(getNonNullActivity());
                }

                finish();
            } else {
                catInputLayout.setError(getNonNullActivity().getString(R.string.filter_exists));
            }
        }
    }

    private void setup(LayoutInflater inflater, final ViewGroup container) {
        view = inflater.inflate(R.layout.dialog_category_forge, container, false);

        TextInputLayout catInputLayout = view.findViewById(R.id.input_category);
        EditText categoryEditText = catInputLayout.getEditText();
        if (categoryEditText != null) {
            categoryEditText.requestFocus();
            // A null filterTitle leaves the field empty; the selection call is guarded because it
            // needs a length.
            categoryEditText.setText(filterTitle);
            if (filterTitle != null) {
                categoryEditText.setSelection(filterTitle.length());
            }
        }
        showKeyboard(getNonNullActivity());

        catInputLayout.setError(null);
        catInputLayout.setHint(getString(R.string.filter_entries));
        catInputLayout.setTypeface(CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_semibold));
    }

    @Override
    public int getMenuID() {
        return R.menu.menu_data_edit;
    }

    @Override
    public int getTitleID() {
        int outputTitle;
        if (isEdit) {
            outputTitle = R.string.edit;
        } else {
            outputTitle = R.string.add_filters;
        }
        return outputTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A restored instance closes at once, because the public fields the caller sets are not
        // put into or read from the saved Bundle here.
        if (savedInstanceState != null) {
            finish();
            return null;
        }

        setup(inflater, container);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            saveFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setDataEditor(DataEditor dataEditor) {
        this.dataEditor = dataEditor;
    }
}
