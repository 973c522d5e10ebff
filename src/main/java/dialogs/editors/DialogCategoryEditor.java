/*
 * Edits the journal categories stored in Realm and keeps their user-chosen order as a JSON array
 * of names in the default SharedPreferences under "categoryList". sortList fills the shared titles
 * list, the user reorders it by dragging or with the sort menu item, and each reorder, rename or
 * undo is written back through updateCategoryOrder. Adding and editing open a DialogCategoryForge
 * fragment, which reports back through dataEdited; editData must run first so that getSelectedItem
 * holds the old name. Deleting removes the Realm object but keeps an unmanaged copy for the undo
 * action, and when the order changed, the caller's refresh waits until onDestroy.
 */
package dialogs.editors;

import activities.ActivityFormSelector;

import android.content.SharedPreferences;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import database.JournalCategory;

import dialogs.forges.DialogCategoryForge;

import interfaces.listeners.item_listeners.ItemEditedListener;

import io.realm.Realm;

import java.util.Collections;

import mirovan.tpsllc.peiggs.mirovan.R;

import org.json.JSONArray;

import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;

public class DialogCategoryEditor extends DialogDataEditor {

    /**
     * Only chooses the toolbar title in getTitleID.
     */
    public boolean isSelectScreen = false;
    /**
     * Set by a drag or by the sort item, so that onDestroy calls updateData once rather than after
     * every single move.
     */
    public boolean isRefreshNeeded = false;
    private ItemEditedListener itemEditedListener = null;
    /**
     * Flipped after each alphabetical sort so that taps alternate: the first tap sorts A to Z
     * while the flag is false and then sets it to true, and the next tap sorts and then reverses
     * to Z to A.
     */
    private boolean isReverseSort = false;

    @Override
    public void addData() {
        // The forge holds this editor so it can report the new name back through the DataEditor
        // callbacks.
        DialogCategoryForge dialogCategoryForge = new DialogCategoryForge();
        dialogCategoryForge.setDataEditor(this);

        // Shown as a fading fragment over the activity content and pushed on the back stack, so
        // Back closes it.
        getNonNullActivity().getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(android.R.id.content, dialogCategoryForge)
                .addToBackStack(getString(R.string.add_category))
                .commit();
    }

    @Override
    public void dataEdited(String editedCategory) {
        // The listener gets the old name from getSelectedItem, which editData stored, before
        // super.dataEdited replaces it in titles.
        if (itemEditedListener != null) itemEditedListener.dataEdited(getSelectedItem(), editedCategory);
        // Saved before super.dataEdited, so the stored order already holds the new name in the old
        // slot. For example, with titles [A, B, C] and B renamed to D, it stores [A, D, C]. Only
        // after that does super call sortAlphabetically, which here reloads titles through
        // sortList.
        updateCategoryOrder(getSelectedItem(), editedCategory);
        super.dataEdited(editedCategory);
    }

    @Override
    public void deleteData(final int position, String selectedCategory) {
        JournalCategory deletedCategory = null;

        // The lookup matches on the category field. The unmanaged copy is taken before
        // deleteFromRealm, stays usable after the Realm is closed, and is what the undo action
        // writes back.
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            JournalCategory category = realm.where(JournalCategory.class)
                    .equalTo("category", selectedCategory)
                    .findFirst();
            deletedCategory = realm.copyFromRealm(category);
            category.deleteFromRealm();
            realm.commitTransaction();
            realm.close();

            if (itemEditedListener != null) itemEditedListener.dataDeleted(selectedCategory);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the transaction is rolled back and the Realm closed; deletedCategory
            // stays null if the copy was never made.
            if (realm.isInTransaction()) realm.cancelTransaction();
            if (!realm.isClosed()) realm.close();
        }

        updateCategoryOrder(getSelectedItem(), selectedCategory);

        deleteWithUndo(position, deletedCategory);
    }

    private void deleteWithUndo(final int deletedPosition, final JournalCategory category) {
        // The base deleteData is not called, so this path shows only the undo snackbar. The caller
        // is refreshed at once, and the empty message is checked against the current size of
        // titles.
        if (updateData != null) updateData.updateData();

        // Undo writes the saved copy back, reinserts its name at its old position, and then saves
        // the order. Passing the same value for both names renames nothing, so only the current
        // order of titles is stored.
        super.notifyUndo(v -> {
            Realm realm = Realm.getDefaultInstance();
            try {
                realm.beginTransaction();
                realm.copyToRealm(category);
                realm.commitTransaction();
                realm.close();
                dataRestored(deletedPosition, category.getCategory());
                updateCategoryOrder("", "");
            } catch (Exception e) {
                e.printStackTrace();
                if (realm.isInTransaction()) realm.cancelTransaction();
                if (!realm.isClosed()) realm.close();
            }
        });

        DialogLocationEditor.updateListVisibility(
                getNonNullActivity(),
                list,
                emptyMessage,
                titles.size() == 0,
                titles.size() > 0);
    }

    @Override
    public void editData(String selectedCategory) {
        DialogCategoryForge dialogCategoryForge = new DialogCategoryForge();
        dialogCategoryForge.setDataEditor(this);
        // setEdited and setEditedTitle put the forge into edit mode for this name; super.editData
        // then records the name for dataEdited.
        dialogCategoryForge.setEdited();
        dialogCategoryForge.setEditedTitle(selectedCategory);

        getNonNullActivity().getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(android.R.id.content, dialogCategoryForge)
                .addToBackStack(getString(R.string.edit))
                .commit();

        super.editData(selectedCategory);
    }

    @Override
    public int getDataTitle() {
        return R.string.object_category;
    }

    @Override
    public int getDataTitlePlural() {
        return R.string.object_categories;
    }

    @Override
    public int getMenuID() {
        return R.menu.menu_data_editor_sort;
    }

    @Override
    public int getTitleID() {
        if (isSelectScreen) return R.string.set_category;
        else return R.string.object_categories;
    }

    @Override
    public void loadData() {
        // Runs inside setupList before the adapter exists. The touch helper below adds
        // drag-to-reorder; after loadData returns, the base setupList also attaches its own
        // swipe-only helper to the same list.
        sortList();

        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drag vertically to reorder, or swipe toward the start edge to delete.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Each step of a drag swaps two neighbours in titles, tells the adapter, and saves
                // the whole order at once, so the stored order follows every move.
                Collections.swap(titles, source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                adapter.notifyItemMoved(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                updateCategoryOrder("", "");
                isRefreshNeeded = true;
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getBindingAdapterPosition();
                adapter.delete(position);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(list);

        AnalyticsTracker.sendStat(getNonNullActivity().getApplication(),
                "category", "Dialog opened");
    }

    @Override
    public void onDestroy() {
        // The deferred refresh means a drag of many steps updates the caller only once.
        if (isRefreshNeeded && updateData != null) updateData.updateData();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sort_abc) {
            // Collections.sort uses String.compareTo, so capital letters sort before lower-case
            // ones.
            Collections.sort(titles);

            if (isReverseSort) Collections.reverse(titles);

            adapter.notifyDataSetChanged();
            Snackbar snackbar = Snackbar.make(
                    getNonNullActivity().findViewById(android.R.id.content),
                    getResources().getString(R.string.categories_sorted), Snackbar.LENGTH_SHORT);
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);

            isReverseSort = !isReverseSort;
            updateCategoryOrder("", "");
            isRefreshNeeded = true;
        }

        // The super call still handles the add item.
        return super.onOptionsItemSelected(item);
    }

    public void setItemEditedListener(ItemEditedListener itemEditedListener) {
        this.itemEditedListener = itemEditedListener;
    }

    @Override
    void sortAlphabetically() {
        sortList();
        adapter.notifyDataSetChanged();
    }

    public void sortList() {
        Realm realm = Realm.getDefaultInstance();
        // Cleared before the query, so a failure leaves titles empty or only partly filled;
        // categories whose name is null are skipped.
        titles.clear();

        try {
            for (JournalCategory category : ActivityFormSelector.sortCategories(getNonNullActivity(), realm)) {
                String name = category.getCategory();
                if (name != null) titles.add(name);
            }

            realm.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (!realm.isClosed()) realm.close();
        }
    }

    public void updateCategoryOrder(String selectedCategory, String editedCategory) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        SharedPreferences.Editor editor = prefs.edit();

        JSONArray jsonArray = new JSONArray();

        // Titles go into the array in list order, with any entry equal to selectedCategory
        // replaced by editedCategory.
        for (String category : titles) {
            if (category.equals(selectedCategory)) category = editedCategory;
            jsonArray.put(category);
        }

        editor.putString("categoryList", jsonArray.toString());
        // commit writes synchronously, so the order is stored before this method returns.
        editor.commit();
    }
}
