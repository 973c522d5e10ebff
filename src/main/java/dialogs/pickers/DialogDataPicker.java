/*
 * Shows a full-screen dialog listing string titles and tracks which ones are checked. Subclasses
 * fill titles in loadData, name the data kind in getDataTitle and deliver the result in
 * selectData. onCreateView inflates the layout and sets the empty-list text, then setupList loads
 * the data and builds an AdapterDataPicker over the titles list and the checked-titles list.
 * Select calls selectData and then closes the dialog, while select all and deselect all rewrite
 * the checked list and refresh the adapter. Single-choice mode hides the bulk menu actions, and
 * widget mode hides Select and gives the adapter a reference to this dialog.
 */
package dialogs.pickers;

import adapters.AdapterDataPicker;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialogs.FullScreenDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.CommonMethods;

import views.ViewBuilder;

import widgets.ActivityWidgetSetup;

public class DialogDataPicker extends FullScreenDialog {

    /**
     * Widget settings: isWidget switches the menu and adapter into widget mode, and widgetID is
     * the key under which finishWidget saves the choice.
     */
    public int widgetMode;
    public int widgetID;
    public boolean isWidget;

    private RecyclerView list;
    private LinearLayout missingView;

    /**
     * Rows shown in the list, filled by loadData; the adapter gets this same list instance
     * together with checkedTitles.
     */
    final ArrayList<String> titles = new ArrayList<>();
    private final List<String> checkedTitles = new ArrayList<>();
    boolean isSingleChoice = false;

    @Override
    protected int getMenuID() {
        return R.menu.menu_data_picker;
    }

    /**
     * Shows the empty message instead of the list when loadData produced no titles; it runs once,
     * after the adapter is set.
     */
    private void checkIfEmpty() {
        if (titles.size() > 0) {
            missingView.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        } else {
            missingView.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the selection without closing the dialog and confirms it with a snackbar.
     */
    private void deselectAll() {
        checkedTitles.clear();
        if (list.getAdapter() != null) {
            list.getAdapter().notifyDataSetChanged();
        }
        CommonMethods.applyFontToSnackbar(getNonNullActivity(), com.google.android.material.snackbar.Snackbar.make(
                getNonNullActivity().findViewById(android.R.id.content),
                getResources().getString(R.string.all_deselected), com.google.android.material.snackbar.Snackbar.LENGTH_SHORT));
    }

    /**
     * In widget mode at least one title must be checked, because only get(0) is read and saved
     * under widgetID.
     */
    public void finishWidget() {
        if (isWidget) {
            ActivityWidgetSetup.Companion.saveWidgetData(getNonNullActivity(), widgetID, checkedTitles.get(0));
        }
    }

    List<String> getCheckedTitles() {
        return checkedTitles;
    }

    /**
     * -1 means there is no data label, so onCreateView keeps the layout's own empty text;
     * subclasses return a string resource id.
     */
    int getDataTitle() {
        return -1;
    }

    /**
     * Hook for subclasses to fill titles; setupList calls it before the adapter is created.
     */
    void loadData() {
    }

    /**
     * Replaces the checked titles but does not notify the adapter, so the selection shows only if
     * the list is built afterwards.
     */
    public void loadPreviousData(List<String> previousFilters) {
        checkedTitles.clear();
        checkedTitles.addAll(previousFilters);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // A dialog recreated from saved state closes itself, but the view below is still inflated
        // and returned.
        if (savedInstanceState != null) {
            finish();
        }

        View view = inflater.inflate(R.layout.dialog_data_list, container, false);

        list = view.findViewById(R.id.data_list);

        missingView = view.findViewById(R.id.empty_message);

        // Fills the empty message with the lower-cased data name from the subclass.
        if (getDataTitle() != -1) {
            TextView text = missingView.findViewById(R.id.empty_results_list_text);
            text.setText(getString(R.string.empty_message, getString(getDataTitle()).toLowerCase()));
        }

        setupList();

        hideKeyboard(getNonNullActivity());

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Select hands the checked titles to the subclass and then closes; the other two actions
        // keep the dialog open.
        if (itemId == R.id.action_select) {
            selectData();
            finish();
        } else if (itemId == R.id.action_select_all) {
            selectAll();
        } else if (itemId == R.id.action_deselect_all) {
            deselectAll();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps repeated calls from stacking duplicate menu items.
        menu.clear();

        if (getMenuID() != -1) {
            getNonNullActivity().getMenuInflater().inflate(getMenuID(), menu);
        }

        if (isSingleChoice) {
            menu.findItem(R.id.action_select_all).setVisible(false);
        }
        if (isSingleChoice) {
            menu.findItem(R.id.action_deselect_all).setVisible(false);
        }

        // In widget mode Select is hidden, so selectData cannot be reached from the menu.
        if (isWidget) {
            menu.findItem(R.id.action_select).setVisible(false);
        }

    }

    private void selectAll() {
        // Clearing before addAll keeps each title only once, even if some were already checked.
        checkedTitles.clear();
        checkedTitles.addAll(titles);
        if (list.getAdapter() != null) {
            list.getAdapter().notifyDataSetChanged();
        }
        CommonMethods.applyFontToSnackbar(getNonNullActivity(), com.google.android.material.snackbar.Snackbar.make(
                getNonNullActivity().findViewById(android.R.id.content),
                getResources().getString(R.string.all_selected), com.google.android.material.snackbar.Snackbar.LENGTH_SHORT));
    }

    /**
     * Hook run when Select is chosen, just before finish; subclasses deliver getCheckedTitles from
     * here.
     */
    void selectData() {
    }

    public void setSingleChoice(boolean singleChoice) {
        isSingleChoice = singleChoice;
    }

    private void setupList() {
        // loadData must fill titles before the adapter is built and before checkIfEmpty reads the
        // size.
        loadData();
        AdapterDataPicker adapter = new AdapterDataPicker(getNonNullActivity(), titles, checkedTitles);
        adapter.setSingleChoice(isSingleChoice);

        // Only in widget mode does the adapter get a reference back to this dialog.
        if (isWidget) {
            adapter.dialogDataPicker = this;
        }

        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getNonNullActivity()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(list.getContext(), DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(getNonNullActivity(), ViewBuilder.getLightDividerDrawable());
        // If the drawable lookup returns null, the decoration keeps its default divider.
        if (drawable != null) {
            dividerItemDecoration.setDrawable(drawable);
        }
        list.addItemDecoration(dividerItemDecoration);

        checkIfEmpty();

    }

    /**
     * Sorts in place by String natural order, which is case-sensitive, so "Zebra" sorts before
     * "apple".
     */
    void sortAlphabetically() {
        Collections.sort(titles);
    }
}
