/*
 * Configures two extra call-to-action buttons on the kiosk, numbered 2 and 3, plus whether the
 * buttons are laid out vertically or horizontally. Each button has a label text and a linked form.
 * The labels live in the edit texts, and the form names live in type2 and type3, which
 * launchFormFilter updates through a single-choice form picker. onCreateView inflates the view
 * before calling load, because load writes into it. The finish menu item checks that every
 * labelled button has a form, and only then submits to shared preferences and closes. The reset
 * item clears the fields and views without saving.
 */
package kiosk.dialogs.kiosk_settings;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import dialogs.FullScreenDialog;
import dialogs.pickers.DialogPickerForms;

import java.util.ArrayList;
import java.util.List;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.CommonMethods;

public class DialogMoreCTAScreen extends FullScreenDialog implements View.OnClickListener {

    private View view;
    /**
     * Form names (type) and button labels (action) for buttons 2 and 3; an empty string means not
     * set.
     */
    private String type2, type3, action2, action3;
    /**
     * The constructor, reset and submit set this to "vertical" or "horizontal". load copies the
     * stored value, which is empty when the key is missing.
     */
    private String buttonAlignment;

    public DialogMoreCTAScreen() {
        this.type2 = "";
        this.type3 = "";
        this.action2 = "";
        this.action3 = "";
        this.buttonAlignment = "vertical";
    }

    @Override
    public int getMenuID() {
        return R.menu.menu_finish_with_reset_2;
    }

    @Override
    public int getTitleID() {
        return R.string.options;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cta_2) {
            launchFormFilter(2);
        } else if (id == R.id.btn_cta_3) {
            launchFormFilter(3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_more_cta, container, false);
        view.findViewById(R.id.btn_cta_2).setOnClickListener(this);
        view.findViewById(R.id.btn_cta_3).setOnClickListener(this);

        // load must run after the view is inflated, because it fills views found in it.
        load();

        Typeface typefaceSemiBold = CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_semibold);
        Typeface typefaceNormal = CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_normal);

        TextInputLayout inputButton3 = view.findViewById(R.id.tl_action_3);
        inputButton3.setTypeface(typefaceSemiBold);
        TextInputLayout inputButton2 = view.findViewById(R.id.tl_action_2);
        inputButton2.setTypeface(typefaceSemiBold);
        RadioButton vert = view.findViewById(R.id.rb_vert);
        vert.setTypeface(typefaceNormal);
        RadioButton horz = view.findViewById(R.id.rb_horz);
        horz.setTypeface(typefaceNormal);


        hideKeyboard(getNonNullActivity());

        return view;
    }

    /**
     * Opens a single-choice form picker for button 2 or 3; any type other than 2 is handled as
     * button 3. The slot's current form, if set, is passed in as the preselected entry.
     */
    private void launchFormFilter(final int type) {
        DialogPickerForms dialogPicker = new DialogPickerForms();
        dialogPicker.setSingleChoice(true);
        if (type == 2) {
            if (type2.length() > 0) {
                List<String> previousData = new ArrayList<>();
                previousData.add(type2);
                dialogPicker.loadPreviousData(previousData);
            }
        } else if (type3.length() > 0) {
            List<String> previousData = new ArrayList<>();
            previousData.add(type3);
            dialogPicker.loadPreviousData(previousData);
        }

        // Only the first picked value is kept. An empty result clears the slot and resets its
        // label to the set-form prompt. Changes stay in memory until submit runs.
        dialogPicker.setDialogJournalFilter((values, ids) -> {
            if (type == 2) {
                if (values.size() > 0) {
                    type2 = values.get(0);
                    notifySnackbar(getString(R.string.notify_set, getString(R.string.form)));
                    ((TextView) view.findViewById(R.id.lbl_form_2)).setText(type2);
                } else {
                    type2 = "";
                    notifySnackbar(getString(R.string.notify_removed, getString(R.string.form)));
                    ((TextView) view.findViewById(R.id.lbl_form_2)).setText(getResources().getString(R.string.set_form));
                }
            } else {
                if (values.size() > 0) {
                    type3 = values.get(0);
                    notifySnackbar(getString(R.string.notify_set, getString(R.string.form)));
                    ((TextView) view.findViewById(R.id.lbl_form_3)).setText(type3);
                } else {
                    type3 = "";
                    notifySnackbar(getString(R.string.notify_removed, getString(R.string.form)));
                    ((TextView) view.findViewById(R.id.lbl_form_3)).setText(getResources().getString(R.string.set_form));
                }
            }
        });

        // The picker is added over the activity content and pushed onto the back stack. With no
        // fragment manager, nothing opens.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .add(android.R.id.content, dialogPicker)
                    .addToBackStack(getNonNullActivity().getString(R.string.form_title))
                    .commit();
        }
    }

    /**
     * Loads the stored labels, forms and alignment into the fields and views. Empty stored values
     * leave the matching views as the layout set them.
     */
    private void load() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        action2 = sharedPreferences.getString("kiosk_action_2", "");
        action3 = sharedPreferences.getString("kiosk_action_3", "");
        type2 = sharedPreferences.getString("kiosk_form_2", "");
        type3 = sharedPreferences.getString("kiosk_form_3", "");
        buttonAlignment = sharedPreferences.getString("kiosk_button_alignment", "");

        TextInputLayout inputLayoutAction2 = view.findViewById(R.id.tl_action_2);
        TextInputLayout inputLayoutAction3 = view.findViewById(R.id.tl_action_3);
        inputLayoutAction2.setHintAnimationEnabled(false);
        inputLayoutAction3.setHintAnimationEnabled(false);
        EditText text2 = inputLayoutAction2.getEditText();
        EditText text3 = inputLayoutAction3.getEditText();
        if (action2.length() > 0 && text2 != null)
            text2.setText(action2);
        if (action3.length() > 0 && text3 != null)
            text3.setText(action3);

        if (type2.length() > 0)
            ((TextView) view.findViewById(R.id.lbl_form_2)).setText(type2);
        if (type3.length() > 0)
            ((TextView) view.findViewById(R.id.lbl_form_3)).setText(type3);

        inputLayoutAction2.setHintAnimationEnabled(true);
        inputLayoutAction3.setHintAnimationEnabled(true);

        // Only "horizontal" is acted on. Any other stored value, including empty, keeps the radio
        // state from the layout.
        if (buttonAlignment.equals("horizontal")) {
            ((RadioButton) view.findViewById(R.id.rb_horz)).setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_finish_3) {

            TextInputLayout inputLayoutAction2 = view.findViewById(R.id.tl_action_2);
            TextInputLayout inputLayoutAction3 = view.findViewById(R.id.tl_action_3);

            // Labels are read from the edit texts at finish time, while the forms come from type2
            // and type3 as set by the picker.
            if (inputLayoutAction2.getEditText() != null)
                action2 = inputLayoutAction2.getEditText().getText().toString();
            if (inputLayoutAction3.getEditText() != null)
                action3 = inputLayoutAction3.getEditText().getText().toString();

            // A label without a form is an error: a label "Pay" with an empty type2 flags button 2
            // and blocks saving, while a form without a label passes. Both buttons are checked
            // every time, so both errors can show together and a stale error is cleared when its
            // case is fixed.
            boolean error = false;
            if (action2.length() > 0 && type2.length() == 0) {
                inputLayoutAction2.setError(getString(R.string.no_form_for_button));
                error = true;
            } else {
                inputLayoutAction2.setError(null);
            }
            if (action3.length() > 0 && type3.length() == 0) {
                ((TextInputLayout) view.findViewById(R.id.tl_action_3)).setError(getString(R.string.no_form_for_button));
                error = true;
            } else {
                inputLayoutAction3.setError(null);
            }

            // When either check fails, nothing is saved and the dialog stays open.
            if (!error) {
                submit();
                finish();
            }

            return true;
        } else if (id == R.id.action_reset_3) {
            reset();
        }

        return super.onOptionsItemSelected(item);
    }

    private void notifySnackbar(String message) {
        Snackbar snackbar = Snackbar
                .make(getNonNullActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
    }

    private void reset() {

        Snackbar snackbar = Snackbar
                .make(getNonNullActivity().findViewById(android.R.id.content), getString(R.string.reset), Snackbar.LENGTH_SHORT);
        CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);

        TextInputLayout inputLayoutAction2 = view.findViewById(R.id.tl_action_2);
        TextInputLayout inputLayoutAction3 = view.findViewById(R.id.tl_action_3);
        EditText text2 = inputLayoutAction2.getEditText();
        EditText text3 = inputLayoutAction3.getEditText();

        if (text2 != null)
            text2.setText(null);
        if (text3 != null)
            text3.setText(null);

        ((TextView) view.findViewById(R.id.lbl_form_2)).setText(getResources().getString(R.string.set_form));
        ((TextView) view.findViewById(R.id.lbl_form_3)).setText(getResources().getString(R.string.set_form));

        type2 = "";
        type3 = "";
        action2 = "";
        action3 = "";
        buttonAlignment = "vertical";
        ((RadioButton) view.findViewById(R.id.rb_vert)).setChecked(true);
    }

    private void submit() {
        // Writes all four strings and the alignment. The alignment is taken from the horizontal
        // radio button at this point, so any other state saves "vertical".
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("kiosk_action_2", action2);
        editor.putString("kiosk_action_3", action3);
        editor.putString("kiosk_form_2", type2);
        editor.putString("kiosk_form_3", type3);

        if (((RadioButton) view.findViewById(R.id.rb_horz)).isChecked())
            buttonAlignment = "horizontal";
        else
            buttonAlignment = "vertical";

        editor.putString("kiosk_button_alignment", buttonAlignment);

        editor.apply();
    }
}
