/*
 * Lists the title of every stored CustomJournal, skipping nulls and sorting the rest
 * alphabetically. On Select it hands the checked titles to an ItemsCheckedListener with true as
 * the second argument. The listener comes from setDialogJournalFilter and must be set before
 * Select is used.
 */
package dialogs.pickers;

import database.CustomJournal;

import interfaces.listeners.item_listeners.ItemsCheckedListener;

import io.realm.Realm;
import io.realm.RealmResults;

import mirovan.tpsllc.peiggs.mirovan.R;

public class DialogPickerForms extends DialogDataPicker {

    public boolean isExportTitle;
    private ItemsCheckedListener formsCheckedListener;

    @Override
    public int getDataTitle() {
        return R.string.object_forms;
    }

    @Override
    public int getTitleID() {
        // Single choice takes precedence over the export flag: with both set, the title is
        // set_form.
        if (isSingleChoice) return R.string.set_form;
        if (isExportTitle) return R.string.export_form_title;
        return R.string.set_forms;
    }

    @Override
    public void loadData() {
        Realm realm = Realm.getDefaultInstance();
        titles.clear();

        try {
            RealmResults<CustomJournal> categories = realm.where(CustomJournal.class)
                    .findAll();

            for (CustomJournal category : categories) {
                String title = category.getTitle();
                if (title != null) {
                    titles.add(title);
                }
            }

            // The copied titles are Java Strings that outlive the Realm; the catch closes it only
            // if the exception came before this line.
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
        formsCheckedListener.itemsChecked(getCheckedTitles(), true);
    }

    public void setDialogJournalFilter(ItemsCheckedListener dialogJournalFilter) {
        this.formsCheckedListener = dialogJournalFilter;
    }
}
