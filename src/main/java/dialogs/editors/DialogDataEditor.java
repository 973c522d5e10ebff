/*
 * Base full-screen dialog that lists string titles and lets the user add, edit, swipe-delete and
 * pick them, with snackbar feedback. onCreateView inflates the layout and calls setupList, which
 * first calls loadData so that a subclass fills titles and sets isDuplicateEnabled, and then
 * builds the adapter around titles. Subclasses supply addData, loadData and the title resources,
 * and call the data methods to change titles. editData must come before dataEdited, because it
 * stores the name that dataEdited replaces. notify and notifyUndo show nothing unless getDataTitle
 * returns a positive resource ID, which the base version does not.
 */
package dialogs.editors;

import activities.abstracts.AbstractActivity;

import adapters.AdapterDataEditor;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import dialogs.FullScreenDialog;

import interfaces.dialog_interfaces.DataEditor;
import interfaces.listeners.UpdateDataListener;
import interfaces.listeners.item_listeners.ItemClickListener;

import java.util.ArrayList;
import java.util.Collections;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.CommonMethods;

import views.ViewBuilder;

public class DialogDataEditor extends FullScreenDialog implements DataEditor {
    RecyclerView list;
    AdapterDataEditor adapter;
    LinearLayout emptyMessage;
    /**
     * Passed to the adapter in setupList; subclasses change it and then notify the adapter.
     */
    final ArrayList<String> titles = new ArrayList<>();
    /**
     * Read only once, in setupList right after loadData, so a subclass has to set it inside
     * loadData.
     */
    boolean isDuplicateEnabled = false;
    UpdateDataListener updateData;
    public ItemClickListener itemClicked;
    /**
     * Old name of the item being edited, stored by editData and read by dataEdited.
     */
    private String selectedItem;
    private boolean clickableListItems = false;

    void addData() {
        //overridden in children
    }

    public void dataAdded(String data) {
        titles.add(data);
        sortAlphabetically();
        notify(R.string.notify_added);

        // The third argument is true only when this add took the list from empty to one item.
        DialogLocationEditor.updateListVisibility(
                getNonNullActivity(),
                list,
                emptyMessage,
                titles.size() == 1,
                titles.size() > 0);
    }

    public void dataEdited(String editedData) {
        // Precondition: selectedItem must still be in titles. If it is not, indexOf returns -1 and
        // set throws.
        int index = titles.indexOf(selectedItem);
        titles.set(index, editedData);
        sortAlphabetically();
        notify(R.string.notify_edited);
        if (updateData != null) updateData.updateData();
    }

    public void dataRestored(int position, String data) {
        // position must lie between 0 and the current size, or add throws; a restored item is
        // inserted at that spot without re-sorting.
        titles.add(position, data);
        adapter.notifyItemInserted(position);

        DialogLocationEditor.updateListVisibility(
                getNonNullActivity(),
                list,
                emptyMessage,
                titles.size() == 1,
                titles.size() > 0);
    }

    public void deleteData(final int deletedPosition, String data) {
        // The base delete does not remove the item from titles itself; it refreshes the caller,
        // shows the deleted message and checks the empty state again.
        if (updateData != null) updateData.updateData();
        notify(R.string.notify_deleted);

        DialogLocationEditor.updateListVisibility(
                getNonNullActivity(),
                list,
                emptyMessage,
                titles.size() == 0,
                titles.size() > 0);
    }

    public void duplicateData() {
        notify(R.string.notify_duplicated);
    }

    public void editData(String selectedItem) {
        this.selectedItem = selectedItem;
    }

    int getDataTitle() { //overridden in children
        return -1;
    }

    int getDataTitlePlural() { //overridden in children
        return -1;
    }

    @Override
    public int getMenuID() {
        return R.menu.menu_data_editor;
    }

    String getSelectedItem() {
        return selectedItem;
    }

    public void itemSelected(String selectedItem) { //overridden in children
        // Without a click listener, selecting an item does nothing and the dialog stays open.
        if (itemClicked != null) {
            itemClicked.itemClicked(selectedItem);
            finish();
        }
    }

    void loadData() { //overridden in children
    }

    void notify(int message) {
        // getDataTitle is -1 in the base class, so only subclasses that return a real string ID
        // get a snackbar, with the message formatted around that title.
        if (getDataTitle() > 0) {
            Snackbar snackbar = Snackbar.make(
                    getNonNullActivity().findViewById(android.R.id.content),
                    getResources().getString(message, getString(getDataTitle())), Snackbar.LENGTH_SHORT);
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
        }
    }

    void notifyUndo(View.OnClickListener undoRestoreListener) {
        if (getDataTitle() > 0) {
            Snackbar snackbar = Snackbar.make(
                    getNonNullActivity().findViewById(android.R.id.content),
                    getResources().getString(R.string.notify_deleted, getString(getDataTitle())), Snackbar.LENGTH_LONG);

            // The long snackbar carries the undo action, and undoRestoreListener runs only if the
            // user taps it.
            CommonMethods.applyFontToSnackbarAddAction(getNonNullActivity(), snackbar, undoRestoreListener, true);
        }
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A restored instance is closed straight away instead of being rebuilt, although the
        // layout below is still inflated.
        if (savedInstanceState != null) {
            finish();
        }

        View layout = inflater.inflate(R.layout.dialog_data_list, container, false);

        list = layout.findViewById(R.id.data_list);
        emptyMessage = layout.findViewById(R.id.empty_message);

        // Fills the empty-list text with the lower-cased plural name, unless the subclass leaves
        // that name at -1.
        if (getDataTitlePlural() != -1) {
            TextView emptyMessageText = emptyMessage.findViewById(R.id.empty_results_list_text);
            emptyMessageText.setText(getString(R.string.empty_message, getString(getDataTitlePlural()).toLowerCase()));
        }

        setupList();
        hideKeyboard(getNonNullActivity());

        return layout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            addData();
        }

        return super.onOptionsItemSelected(item);
    }

    public void setClickableListItems() {
        this.clickableListItems = true;
    }

    public void setItemClicked(ItemClickListener itemClicked) {
        this.itemClicked = itemClicked;
    }

    private void setupList() {
        // loadData runs before the adapter exists, which is why sortAlphabetically checks the
        // adapter for null.
        loadData();
        adapter = new AdapterDataEditor(getNonNullActivity(), this, list, titles, clickableListItems);
        adapter.isDuplicate = isDuplicateEnabled;
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getNonNullActivity()));

        // The custom divider is added only in the light theme.
        if (!AbstractActivity.Companion.isDarkTheme()) {
            DividerItemDecoration itemDecoration = new DividerItemDecoration(list.getContext(), DividerItemDecoration.VERTICAL);
            Drawable dividerDrawable = ContextCompat.getDrawable(getNonNullActivity(), ViewBuilder.getDividerDrawable());
            if (dividerDrawable != null) itemDecoration.setDrawable(dividerDrawable);
            list.addItemDecoration(itemDecoration);
        }

        DialogLocationEditor.updateListVisibility(
                getNonNullActivity(),
                list,
                emptyMessage,
                false,
                titles.size() > 0);

        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                //no dragging, swipe to delete
                return makeMovementFlags(0, ItemTouchHelper.START);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // The drag flags are 0, so no drag starts and this is never reached for moves.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getBindingAdapterPosition();
                // Deletion is handed to the adapter for the swiped row's position.
                adapter.delete(position);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(list);
    }

    public void setUpdateData(UpdateDataListener updateData) {
        this.updateData = updateData;
    }

    void sortAlphabetically() {
        Collections.sort(titles);
        // Case-sensitive natural String order; the adapter is skipped while it is still null
        // during loadData.
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
