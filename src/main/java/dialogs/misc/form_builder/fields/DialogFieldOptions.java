/*
 * Shows an options dialog for one form-builder field and writes the user's choices back to a
 * DialogFieldEditor. The caller sets the public flags and calls preload, setContext and
 * setDialogFieldEditor before the dialog is shown. onCreateDialog inflates the layout, applies
 * those preloaded values, and calls setup to fill the capitalization spinner. The positive button
 * copies the checkbox states, the spinner choice and the optional checkbox limit into the editor,
 * then dismisses. Without an activity from setContext or from the form builder held by
 * ActivityFormBuilder's companion, an empty themed dialog is returned.
 */
package dialogs.misc.form_builder.fields;

import activities.ActivityFormBuilder;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import dialogs.SmallScreenDialog;

import java.util.ArrayList;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.CommonMethods;

public class DialogFieldOptions extends SmallScreenDialog {
    /**
     * Read only in onCreateDialog and in the confirm handler. Besides showing the limit field, it
     * decides whether the limit is read back on confirm.
     */
    public boolean isShowMaxChecks = false;
    public boolean isHideCaps = false;
    /**
     * Only disables the replicable checkbox. Its state is still read on confirm, so the preloaded
     * value passes through unchanged.
     */
    public boolean isHideRequired = false;
    private Activity context;
    private DialogFieldEditor dialogFieldEditor;
    private boolean isChecked = false;
    /**
     * Initial state of the default checkbox. Its state on confirm goes to setNotSetInitially.
     */
    private boolean isNotSetInitially = false;
    /**
     * Spinner label to preselect. An empty string leaves the prompt entry at index 0 selected.
     */
    private String capitalize = "";
    private boolean isShowDefaultCheckbox = false;
    /**
     * Pre-fills the limit field only when it is greater than 0, so 0 leaves the field empty.
     */
    private int maxChecks = 0;

    /**
     * Below API 21 this wraps the spinner frame's background and tints it with the theme's
     * icon_tint color. Newer versions are left untouched.
     */
    private void legacy(View v) {
        if (Build.VERSION.SDK_INT < 21) {
            Drawable bg = (v.findViewById(R.id.spinner_frame)).getBackground();
            Drawable wrapDrawable = DrawableCompat.wrap(bg);
            DrawableCompat.setTint(wrapDrawable, CommonMethods.getColor(getNonNullActivity(), R.attr.icon_tint));
            ViewCompat.setBackground(v.findViewById(R.id.spinner_frame), wrapDrawable);
        }
    }

    /**
     * Fills the capitalization spinner and applies the options only setup handles. Called from
     * onCreateDialog after the checkboxes have been pre-checked.
     */
    private void setup(View rootView) {
        Spinner spinner = rootView.findViewById(R.id.cap_spinner);
        final Typeface normalTypeface = CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_normal);
        CheckBox cb = rootView.findViewById(R.id.check_replicable);
        CheckBox cbDefault = rootView.findViewById(R.id.check_default);
        cb.setTypeface(normalTypeface);
        cbDefault.setTypeface(normalTypeface);
        TextInputLayout maxChecks = rootView.findViewById(R.id.tl_max_checks);
        // These calls only make the views visible; nothing here hides them.
        if (isShowDefaultCheckbox) {
            cbDefault.setVisibility(View.VISIBLE);
        }

        if (isShowMaxChecks) {
            maxChecks.setVisibility(View.VISIBLE);
        }
        // Order matters: the confirm handler stores "" for index 0 (the prompt) and the label text
        // for any other index. A preloaded caps value must therefore be one of these labels.
        final ArrayList<String> choices = new ArrayList<>();
        choices.add(context.getString(R.string.choose_cap));
        choices.add(context.getString(R.string.sentences));
        choices.add(context.getString(R.string.words));
        choices.add(context.getString(R.string.letters));
        choices.add(context.getString(R.string.no_caps));
        // getView sets the typeface only when it inflates a new spinner_item. A recycled view
        // keeps that typeface and only gets new text.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getNonNullActivity().getApplicationContext(), android.R.layout.simple_list_item_1, choices) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getNonNullActivity());
                    convertView = inflater.inflate(R.layout.spinner_item, null);
                    TextView textView = convertView.findViewById(journald.com.techproductstrategy.www.R.id.lbl_list_item);
                    textView.setTypeface(normalTypeface);
                }
                TextView textView = convertView.findViewById(journald.com.techproductstrategy.www.R.id.lbl_list_item);
                textView.setText(choices.get(position));
                return convertView;
            }

            @Override
            public View getDropDownView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getNonNullActivity());
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
                    try {
                        ((TextView) convertView).setTypeface(normalTypeface);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ((TextView) convertView).setText(choices.get(position));
                return convertView;
            }
        };
        spinner.setAdapter(adapter);
        // Looks up the index by label text. For example, preloading the "words" label selects
        // index 2.
        if (!capitalize.equals("")) {
            int position = adapter.getPosition(capitalize);
            spinner.setSelection(position);
        }
        legacy(rootView);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When recreated from saved state the dialog dismisses itself, because its values come
        // only from setters and preload.
        if (savedInstanceState != null) {
            dismiss();
        }
        if (context == null && ActivityFormBuilder.Companion.getFormBuilder() != null) {
            context = ActivityFormBuilder.Companion.getFormBuilder().get();
        }
        final AlertDialog.Builder builder;
        // With no activity, the dialog is built from the fragment's activity with no view, title
        // or buttons.
        if (this.context != null) {
            builder = new AlertDialog.Builder(this.context, R.style.dialog_theme);
            LayoutInflater inflater = context.getLayoutInflater();
            final View view = inflater.inflate(R.layout.dialog_field_options, null);
            builder.setView(view);
            if (isChecked) {
                CheckBox ll_cb = view.findViewById(R.id.check_replicable);
                ll_cb.setChecked(true);
            }
            final CheckBox cbDefault = view.findViewById(R.id.check_default);
            if (isNotSetInitially) {
                cbDefault.setChecked(true);
            }
            // The limit text is only filled in when the limit field is shown.
            if (isShowMaxChecks) {
                TextInputLayout tl = view.findViewById(R.id.tl_max_checks);
                if (maxChecks > 0) {
                    EditText et = tl.getEditText();
                    if (et != null) {
                        et.setText(String.valueOf(maxChecks));
                    }
                }
            }
            if (isHideRequired) {
                CheckBox ll_cb = view.findViewById(R.id.check_replicable);
                ll_cb.setEnabled(false);
                ll_cb.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
            }
            // Hides the capitalization row. The spinner is still read on confirm, so the preloaded
            // choice is written back.
            if (isHideCaps) {
                View v = view.findViewById(R.id.ll_caps);
                v.setVisibility(View.GONE);
            }
            builder.setCustomTitle(CommonMethods.createDialogTitle(context, context.getResources().getString(R.string.options)));
            // Must run after the view is inflated. It sets the spinner adapter and the preselected
            // position.
            setup(view);
            View positiveButton = view.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_positive);
            // Needs setDialogFieldEditor to have been called, since every field is written to it
            // without a null check.
            positiveButton.setOnClickListener(v -> {
                CheckBox ll_cb = view.findViewById(R.id.check_replicable);
                boolean isReplicable = ll_cb.isChecked();
                boolean isDefaultChecked = cbDefault.isChecked();
                dialogFieldEditor.setReplicable(isReplicable);
                Spinner spinner = view.findViewById(R.id.cap_spinner);
                // Index 0 is the "choose" prompt and maps to no capitalization (""). Any other
                // index stores the visible label.
                if (spinner != null && spinner.getSelectedItem() != null) {
                    if (spinner.getSelectedItemPosition() > 0) {
                        dialogFieldEditor.setCapitalize(spinner.getSelectedItem().toString());
                    } else {
                        dialogFieldEditor.setCapitalize("");
                    }
                }
                dialogFieldEditor.setNotSetInitially(isDefaultChecked);
                // An empty field leaves checkboxLimit unchanged. Text like "7" stores 7. Text
                // parseInt rejects, or a number too large for int, resets the limit to 0.
                if (isShowMaxChecks) {
                    TextInputLayout tl = view.findViewById(R.id.tl_max_checks);
                    try {
                        EditText et = tl.getEditText();
                        if (et != null) {
                            if (et.getText().toString().length() > 0) {
                                dialogFieldEditor.checkboxLimit = Integer.parseInt(et.getText().toString());
                            }
                        }
                    } catch (NullPointerException | NumberFormatException e) {
                        e.printStackTrace();
                        dialogFieldEditor.checkboxLimit = 0;
                    }
                }
                View rootView = getNonNullActivity().findViewById(android.R.id.content);
                String rootMessage = getString(R.string.notify_set, getString(R.string.options));
                Snackbar snackbar = Snackbar.make(rootView, rootMessage, Snackbar.LENGTH_SHORT);
                CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
                dismiss();
            });
            View negativeButton = view.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_negative);
            // Cancels without writing anything to the editor.
            negativeButton.setOnClickListener(view1 -> dismiss());
            CommonMethods.legacyButton(positiveButton, getNonNullActivity());
        } else {
            builder = new AlertDialog.Builder(getNonNullActivity(), R.style.dialog_theme);
        }
        return builder.create();
    }

    /**
     * Must be called before the dialog is created, since these values are only applied in
     * onCreateDialog.
     */
    public void preload(boolean isChecked, String caps, boolean isDefaulted, int checkLimit) {
        this.isChecked = isChecked;
        this.capitalize = caps;
        this.isNotSetInitially = isDefaulted;
        this.maxChecks = checkLimit;
    }

    public void setContext(Activity activity) {
        this.context = activity;
    }

    public void setDialogFieldEditor(DialogFieldEditor dialogFieldEditor) {
        this.dialogFieldEditor = dialogFieldEditor;
    }

    public void setShowDefaultCheckbox(boolean showDefaultCheckbox) {
        isShowDefaultCheckbox = showDefaultCheckbox;
    }
}
