/*
 * Lists the category name of every stored JournalCategory, skipping nulls and sorting the rest
 * alphabetically. On Select it passes the checked names to the DialogEntryFilter, which must be
 * given through setDialogJournalFilter before Select is used.
 */
package dialogs.pickers;

import database.JournalCategory;

import dialogs.misc.filters.DialogEntryFilter;

import io.realm.Realm;
import io.realm.RealmResults;

import mirovan.tpsllc.peiggs.mirovan.R;

public class DialogPickerCategories extends DialogDataPicker {

    private DialogEntryFilter dialogJournalFilter;

    @Override
    public int getDataTitle() {
        return R.string.object_categories;
    }

    @Override
    public int getTitleID() {
        return R.string.sel_categories;
    }

    @Override
    public void loadData() {
        Realm realm = Realm.getDefaultInstance();
        // Cleared first so a reload does not append duplicates.
        titles.clear();

        try {
            RealmResults<JournalCategory> categories = realm.where(JournalCategory.class)
                    .findAll();

            for (JournalCategory category : categories) {
                String title = category.getCategory();
                if (title != null) {
                    titles.add(title);
                }
            }

            // The titles are plain Strings, so they stay usable after close; the catch block
            // closes the Realm only when the failure happened before this line.
            realm.close();

            super.sortAlphabetically();

        } catch (Exception e) {
            e.printStackTrace();
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    @Override
    public void selectData() {
        dialogJournalFilter.setFilteredCategories(getCheckedTitles(), true);
    }

    public void setDialogJournalFilter(DialogEntryFilter dialogJournalFilter) {
        this.dialogJournalFilter = dialogJournalFilter;
    }
}
