/*
 * Manages saved dictionaries stored in Realm as SavedDictionary objects, matched by their title
 * field. loadData reads every title into titles and turns duplication on. Adding and editing open
 * a DialogListForge fragment, and deleting removes the Realm object while keeping an unmanaged
 * copy that the undo action writes back. An optional ItemEditedListener hears about renames and
 * deletions, and editData must run before dataEdited so that the old title is known.
 */
package dialogs.editors;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import database.SavedDictionary;

import dialogs.forges.DialogListForge;

import interfaces.listeners.item_listeners.ItemEditedListener;

import io.realm.Realm;
import io.realm.RealmResults;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.AnalyticsTracker;

public class DialogListEditor extends DialogDataEditor {

    /**
     * Only switches the toolbar title in getTitleID.
     */
    public boolean isSelectScreen = false;
    private ItemEditedListener itemEditedListener = null;

    @Override
    public void addData() {
        FragmentManager manager = getNonNullActivity().getSupportFragmentManager();

        DialogListForge dialogListForge = new DialogListForge();
        dialogListForge.setDataEditor(this);

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Pushed on the back stack so that Back closes the forge.
        transaction.add(android.R.id.content, dialogListForge).
                addToBackStack(getString(R.string.new_dictionary_title)).commit();
    }

    @Override
    public void dataAdded(String listName) {
        // Replaces the base version, so adding a list shows no "added" snackbar.
        titles.add(listName);
        sortAlphabetically();

        DialogLocationEditor.updateListVisibility(
                getNonNullActivity(),
                list,
                emptyMessage,
                titles.size() == 1,
                titles.size() > 0);
    }

    @Override
    public void dataEdited(String editedData) {
        // Sends the old title stored by editData and the new one from the forge before the base
        // class replaces it in titles.
        if (itemEditedListener != null) itemEditedListener.dataEdited(getSelectedItem(), editedData);
        super.dataEdited(editedData);
    }

    @Override
    public void deleteData(final int deletedPosition, String selectedList) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            SavedDictionary dictionary = realm.where(SavedDictionary.class)
                    .equalTo("title", selectedList)
                    .findFirst();
            // Copied before deletion, because a managed object cannot be read after
            // deleteFromRealm or after its Realm closes; this copy backs the undo.
            SavedDictionary deletedList = realm.copyFromRealm(dictionary);
            dictionary.deleteFromRealm();
            realm.commitTransaction();
            realm.close();

            if (itemEditedListener != null) itemEditedListener.dataDeleted(selectedList);
            // Undo is offered only when the delete succeeded; on failure the transaction is rolled
            // back and no snackbar is shown.
            deleteWithUndo(deletedPosition, deletedList);
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) realm.cancelTransaction();
            if (!realm.isClosed()) realm.close();
        }
    }

    private void deleteWithUndo(final int position, final SavedDictionary dictionary) {
        if (updateData != null) updateData.updateData();

        // Undo writes the saved copy back and reinserts its title at the old position without
        // sorting.
        super.notifyUndo(v -> {
            Realm realm = Realm.getDefaultInstance();
            try {
                realm.beginTransaction();
                realm.copyToRealm(dictionary);
                realm.commitTransaction();
                realm.close();
                dataRestored(position, dictionary.getTitle());
            } catch (Exception e) {
                e.printStackTrace();
                if (realm.isInTransaction()) realm.cancelTransaction();
                if (!realm.isClosed()) realm.close();
            }
        });
    }

    @Override
    public void editData(String listName) {
        FragmentManager manager = getNonNullActivity().getSupportFragmentManager();

        DialogListForge dialogListForge = new DialogListForge();
        dialogListForge.setDataEditor(this);
        // getList returns null when the lookup or copy fails, and that null is passed on to
        // loadList.
        dialogListForge.loadList(getList(listName), listName);

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.add(android.R.id.content, dialogListForge)
                .addToBackStack(getString(R.string.edit)).commit();

        super.editData(listName);
    }

    private SavedDictionary getList(String selectedList) {
        Realm realm = Realm.getDefaultInstance();

        try {
            SavedDictionary savedDictionary = realm.where(SavedDictionary.class)
                    .equalTo("title", selectedList)
                    .findFirst();
            // An unmanaged copy, so the forge can still read it after the Realm is closed below.
            savedDictionary = realm.copyFromRealm(savedDictionary);
            realm.close();
            return savedDictionary;
        } catch (Exception e) {
            if (!realm.isClosed()) realm.close();
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getDataTitle() {
        return R.string.object_list;
    }

    @Override
    public int getDataTitlePlural() {
        return R.string.object_lists;
    }

    @Override
    public int getTitleID() {
        if (isSelectScreen) return R.string.set_list;
        else return R.string.object_lists;
    }

    @Override
    public void loadData() {
        // Set here because setupList reads it right after loadData.
        isDuplicateEnabled = true;
        Realm realm = Realm.getDefaultInstance();
        titles.clear();

        try {
            RealmResults<SavedDictionary> realmResults = realm.where(SavedDictionary.class).findAll();

            for (SavedDictionary savedDictionary : realmResults) {
                String name = savedDictionary.getTitle();
                if (name != null) titles.add(name);
            }

            // The titles are plain Strings, so they outlive the closed Realm; the adapter is still
            // null, so the sort only reorders titles.
            realm.close();
            super.sortAlphabetically();
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure, titles may be only partly filled and unsorted.
            if (!realm.isClosed()) realm.close();
        }

        AnalyticsTracker.sendStat(getNonNullActivity().getApplication(),
                "list", "Dialog opened");
    }

    public void setItemEditedListener(ItemEditedListener itemEditedListener) {
        this.itemEditedListener = itemEditedListener;
    }

}
