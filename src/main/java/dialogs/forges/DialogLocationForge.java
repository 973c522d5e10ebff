/*
 * Edits or adds a saved location record in a full-screen dialog and reports the result back to a
 * DialogLocationEditor. The caller sets isAdd, the editor and, in edit mode, selLocation before
 * the view is built. onCreateView prefills the name and coordinate fields. The save menu action
 * runs saveLocation, which writes to Realm inside one transaction and hands a detached copy to the
 * editor's listAdded or listEdited.
 */
package dialogs.forges;

import activities.abstracts.AbstractActivityEntry;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import database.SavedLocation;

import dialogs.FullScreenDialog;
import dialogs.editors.DialogLocationEditor;

import io.realm.Realm;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.CommonMethods;

public class DialogLocationForge extends FullScreenDialog {

    /**
     * Receives the saved copy; when it is null, onCreateView closes the dialog instead of building
     * a view.
     */
    private DialogLocationEditor dialogLocationEditor;
    /**
     * Kept so saveLocation can read the input fields after onCreateView has inflated them.
     */
    private View view;

    /**
     * Chooses between creating a new record and updating selLocation, and also picks the title;
     * set it before the dialog is shown.
     */
    public boolean isAdd = false;
    private SavedLocation selLocation = null;

    public DialogLocationForge () {
        super();
    }

    /**
     * A null validation result closes the Realm and leaves the dialog open. Any exception rolls
     * back the transaction and closes the Realm without finishing.
     */
    private void saveLocation () {
        Realm realm = Realm.getDefaultInstance();
        TextInputLayout dataTitle = view.findViewById(R.id.input_data_name);
        EditText dataText = view.findViewById(R.id.edit_data_text);

        try {
            String result = CommonMethods.validateText(getNonNullActivity(), dataTitle);
            if (result != null) {
                realm.beginTransaction();
                SavedLocation location;
                // In edit mode the stored record is found by matching the name, longitude and
                // latitude held in selLocation, so those must still equal the stored values; if
                // several records share all three, only the first is changed.
                if (isAdd)
                    location = realm.createObject(SavedLocation.class);
                else  //  editing object
                    location = realm.where(SavedLocation.class)
                            .equalTo("name", selLocation.getName())
                            .equalTo("longitude", selLocation.getLongitude())
                            .equalTo("latitude", selLocation.getLatitude())
                            .findFirst();

                // A null result means no stored record matched; the empty transaction is still
                // committed and the dialog still finishes.
                if (location != null) {
                    location.setName(result);
                    EditText latET = view.findViewById(R.id.edit_latitude);
                    EditText longET = view.findViewById(R.id.edit_longitude);
                    // An empty field is skipped. An unparsable one keeps its stored value while
                    // the name and the other coordinate are still saved.
                    try {
                        if (latET.length() > 0) location.setLatitude(Double.parseDouble(latET.getText().toString()));
                        if (longET.length() > 0) location.setLongitude(Double.parseDouble(longET.getText().toString()));
                    } catch (NumberFormatException nfe) {nfe.printStackTrace();}

                    // The copy is detached from Realm, so the editor can keep using it after the
                    // Realm is closed below.
                    SavedLocation updLocation = realm.copyFromRealm(location);

                    if (!isAdd)
                        dialogLocationEditor.listEdited(updLocation);
                    else
                        dialogLocationEditor.listAdded(updLocation);
                }

                // The commit comes after the editor callback, so an exception thrown there cancels
                // the whole change, including a newly created object.
                realm.commitTransaction();
                realm.close();
                dataText.setText(null);
                finish();
            } else
                realm.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction()) realm.cancelTransaction();
            if (!realm.isClosed()) realm.close();

            dataText.setText(null);
        }
    }

    @Override
    public int getMenuID() {
        return R.menu.menu_data_edit;
    }

    @Override
    public int getTitleID() {
        if (isAdd)
            return R.string.add_location_title;
        else {
            return R.string.edit;
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (dialogLocationEditor == null) {
            finish();
            return null;
        }

        view = inflater.inflate(R.layout.dialog_location_forge, container, false);
        TextInputLayout dataTitle = view.findViewById(R.id.input_data_name);
        EditText dataText = view.findViewById(R.id.edit_data_text);
        EditText latET = view.findViewById(R.id.edit_latitude);
        EditText longET = view.findViewById(R.id.edit_longitude);

        if (!isAdd) {
            // isValid is false once the managed record is deleted or its Realm closed, and then no
            // view is built. A latitude of 40.5 is shown as "40.5".
            if (selLocation.isValid()) {
                String itemText = selLocation.getName();
                if (itemText != null) {
                    dataText.setText(itemText);
                    dataText.setSelection(itemText.length());
                }

                latET.setText(String.valueOf(selLocation.getLatitude()));
                longET.setText(String.valueOf(selLocation.getLongitude()));
            } else
                return null;
        } else {
            // A new location starts from the static coordinates of AbstractActivityEntry, which
            // the user may overwrite.
            latET.setText(String.valueOf(AbstractActivityEntry.getLatitude()));
            longET.setText(String.valueOf(AbstractActivityEntry.getLongitude()));
        }

        dataText.requestFocus();
        showKeyboard(getNonNullActivity());

        dataTitle.setError(null);
        dataTitle.setTypeface(CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_semibold));

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_save:
                saveLocation();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void setDialogLocationEditor (DialogLocationEditor dialogLocationEditor) {
        this.dialogLocationEditor = dialogLocationEditor;
    }

    public void setSelLocation (SavedLocation selLocation) {
        this.selLocation = selLocation;
    }
}
