/*
 * Lets the user add a new journal category or rename an existing one in a full-screen dialog. It
 * stores the result in the default Realm and reports it through a DataEditor callback. The caller
 * must call setDataEditor before the view is created; setEdited together with setEditedTitle
 * switches to rename mode with the old title prefilled. On the finish action, validateText trims
 * and checks the input, then addCategory or editCategory writes it in a Realm transaction and the
 * callback receives the new title.
 */
package dialogs.forges;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import database.JournalCategory;

import dialogs.FullScreenDialog;

import interfaces.dialog_interfaces.DataEditor;

import io.realm.Realm;

import java.util.UUID;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.AnalyticsTracker;

public class DialogCategoryForge extends FullScreenDialog {
    private boolean edited;
    private View view;
    private DataEditor dataEditor;
    private String editedTitle;
    private boolean editStored;

    /**
     * Creates the category under a fresh random UUID primary key; only validateText keeps titles
     * distinct. On any exception the open transaction is cancelled and the Realm closed, so
     * nothing half-written is kept.
     */
    private void addCategory(String title) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();

            // New Category object and add it to realm
            JournalCategory category = realm.createObject(JournalCategory.class, UUID.randomUUID().toString());
            category.setCategory(title);

            realm.commitTransaction();
            // Closed before the analytics call, so an exception from sendStat reaches the catch
            // with no transaction open and the Realm already closed, and both cleanup checks do
            // nothing.
            realm.close();

            AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "category", "Category added");
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Renames the category whose title equals editedTitle. editStored is reset first and set only
     * after the commit, so onOptionsItemSelected can tell whether the rename reached storage.
     */
    private void editCategory(String title) {
        editStored = false;
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();

            JournalCategory category = realm.where(JournalCategory.class).equalTo("category", editedTitle).findFirst();
            // If no category has the title editedTitle, findFirst returns null, this call throws,
            // and the catch cancels the transaction with editStored still false.
            category.setCategory(title);

            realm.commitTransaction();
            editStored = true;
            realm.close();

            AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "category", "Category edited");
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }

    private void showWarning(String warning, TextInputLayout field) {
        field.setError(warning);
    }

    /**
     * Returns the trimmed input when usable, or null after putting an error on the field. The
     * order of checks decides the message: blank input is reported before a duplicate title.
     */
    private String validateText(TextInputLayout catInputLayout) {
        String output = null;

        EditText input = catInputLayout.getEditText();
        if (input != null) {
            String text = input.getText().toString();
            boolean empty = text.length() == 0;
            String trimmedText = text.trim();
            boolean onlySpaces = trimmedText.length() == 0;
            Realm realm = Realm.getDefaultInstance();
            boolean exists = false;
            try {
                // Skipped when the trimmed text equals the title being renamed, so keeping the
                // same name is not flagged as a duplicate. Example: renaming "Work" with input "
                // Work " trims to "Work" and passes.
                if (!trimmedText.equals(editedTitle)) {
                    exists = realm.where(JournalCategory.class).equalTo("category", trimmedText).findFirst() != null;
                }
                // The two built-in list names count as taken even though no stored category has
                // them.
                if (trimmedText.equals(getResources().getString(R.string.my_journals)) || trimmedText.equals(getResources().getString(R.string.rcnt_journals))) {
                    exists = true;
                }
                realm.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (!realm.isClosed()) {
                    realm.close();
                }
            }

            if (!empty & onlySpaces) {
                showWarning(getNonNullActivity().getResources().getString(R.string.req_field), catInputLayout);
            } else if (empty) {
                showWarning(getNonNullActivity().getResources().getString(R.string.req_field), catInputLayout);
            } else if (exists) {
                showWarning(getNonNullActivity().getString(R.string.cat_exists), catInputLayout);
            } else {
                output = trimmedText;
            }
        }
        return output;
    }

    @Override
    public int getMenuID() {
        return R.menu.menu_finish;
    }

    @Override
    public int getTitleID() {
        int output;
        if (edited)
            output = R.string.edit;
        else
            output = R.string.add_category;

        return output;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Without a DataEditor the dialog closes at once, since a save would have nobody to
        // notify.
        if (dataEditor == null) {
            finish();
            return null;
        }

        view = inflater.inflate(R.layout.dialog_category_forge, container, false);

        TextInputLayout catInputLayout = view.findViewById(R.id.input_category);
        EditText categoryEditText = catInputLayout.getEditText();
        if (categoryEditText != null) {
            categoryEditText.requestFocus();
        }

        // editedTitle must be non-null whenever edited is set, because its length places the
        // cursor after the prefilled text.
        if (edited) {
            EditText categoryEdit = catInputLayout.getEditText();
            if (categoryEdit != null) {
                categoryEdit.setText(editedTitle);
                categoryEdit.setSelection(editedTitle.length());
            }
        }

        showKeyboard(getNonNullActivity());

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_finish) {
            String title = validateText(view.findViewById(R.id.input_category));

            // A null title means validateText already showed an error, so the dialog stays open
            // for correction.
            if (title != null) {
                if (edited) {
                    // Storage is written before the callback. A failed write is only logged, and
                    // the callback fires only when the rename was stored.
                    editCategory(title);
                    if (editStored) {
                        dataEditor.dataEdited(title);
                    }
                } else {
                    addCategory(title);
                    dataEditor.dataAdded(title);
                }

                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setDataEditor(DataEditor dataEditor) {
        this.dataEditor = dataEditor;
    }

    public void setEdited() {
        edited = true;
    }

    public void setEditedTitle(String editedTitle) {
        this.editedTitle = editedTitle;
    }
}
