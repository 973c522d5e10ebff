/*
 * Lets the user edit the kiosk greeting screen: a title, a message, an on/off checkbox and a
 * background that is either an image path or a gradient. onCreateView inflates the layout and
 * wires the two background controls to this dialog's click handling. It then fetches the default
 * shared preferences into prefs and calls load, so layout and prefs must be set before load, reset
 * or save run. load copies stored values into the views and into the inherited imagePath and
 * dataGradient fields. save writes them back, while reset clears the views and background without
 * touching storage. After a save, an attached DialogKioskSettings is told to resync.
 */
package kiosk.dialogs.kiosk_settings;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import interfaces.listeners.OptionsListener;

import kiosk.data.DataGradient;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;

public class DialogGreetingScreen extends DialogKioskScreen implements View.OnClickListener, OptionsListener {

    /**
     * Parent settings screen that is refreshed after a save; it may stay null, and then save skips
     * the refresh.
     */
    public DialogKioskSettings dialogKioskSettings;

    @Override
    public int getMenuID() {
        return R.menu.menu_finish_with_reset;
    }

    @Override
    public int getTitleID() {
        return R.string.greeting_screen;
    }

    @Override
    public void load() {
        final TextInputLayout inputLayoutTitle = layout.findViewById(R.id.tl_gs_title);
        final TextInputLayout inputLayoutMessage = layout.findViewById(R.id.tl_gs_message);
        EditText textEditTitle = inputLayoutTitle.getEditText();
        EditText textEditMessage = inputLayoutMessage.getEditText();
        final CheckBox checkBox = layout.findViewById(R.id.cb_turn_on);

        Typeface typefaceSemiBold = CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_semibold);
        Typeface typefaceNormal = CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_normal);

        inputLayoutTitle.setTypeface(typefaceSemiBold);
        inputLayoutMessage.setTypeface(typefaceSemiBold);
        checkBox.setTypeface(typefaceNormal);

        String title = prefs.getString("kiosk_title", "");
        String desc = prefs.getString("kiosk_desc", "");
        // The text is filled in only when both edit texts exist. Hint animation is switched off
        // while the text is set, so the floating hints move straight to their raised position
        // instead of animating.
        if (textEditTitle != null && textEditMessage != null) {
            inputLayoutTitle.setHintAnimationEnabled(false);
            inputLayoutMessage.setHintAnimationEnabled(false);
            textEditTitle.setText(title);
            textEditMessage.setText(desc);
            inputLayoutTitle.setHintAnimationEnabled(true);
            inputLayoutMessage.setHintAnimationEnabled(true);
        }

        // The stored flag is negative ("no waiting screen"), so the checkbox shows its inverse. A
        // missing key gives false, which checks the box and leaves the fields enabled.
        boolean showGreeting = !prefs.getBoolean("kiosk_no_waiting_screen", false);
        checkBox.setChecked(showGreeting);
        // Greys out and disables both text fields when the box is unchecked, and restores the
        // primary text colour when it is checked again. It fires only on later changes, so the
        // loaded state is applied separately below.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                inputLayoutTitle.setEnabled(false);
                inputLayoutMessage.setEnabled(false);
                if (inputLayoutTitle.getEditText() != null)
                    inputLayoutTitle.getEditText().setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
                if (inputLayoutMessage.getEditText() != null)
                    inputLayoutMessage.getEditText().setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
            } else {
                inputLayoutTitle.setEnabled(true);
                inputLayoutMessage.setEnabled(true);
                if (inputLayoutTitle.getEditText() != null)
                    inputLayoutTitle.getEditText().setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.primary_text_color));
                if (inputLayoutMessage.getEditText() != null)
                    inputLayoutMessage.getEditText().setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.primary_text_color));
            }
        });
        // Skips the check animation so the box appears already in its loaded state.
        checkBox.jumpDrawablesToCurrentState();
        // Applies the disabled look for the loaded state, because setChecked ran before the
        // listener was attached and so did not trigger it.
        if (!showGreeting) {
            inputLayoutTitle.setEnabled(false);
            inputLayoutMessage.setEnabled(false);
            if (inputLayoutTitle.getEditText() != null)
                inputLayoutTitle.getEditText().setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
            if (inputLayoutMessage.getEditText() != null)
                inputLayoutMessage.getEditText().setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
        }

        // An image path takes priority over a gradient. A non-empty kiosk_background is shown as
        // an image even when gradient_enabled is true, and the gradient is rebuilt from its three
        // keys only when the path is empty.
        String background = prefs.getString("kiosk_background", "");
        boolean gradientEnabled = prefs.getBoolean("gradient_enabled", false);
        if (background != null) {
            if (background.length() > 0) {
                imagePath = background;
                setImagePreview(layout.findViewById(R.id.iv_background), background, true);
            } else if (gradientEnabled) {
                String startGradient = prefs.getString("start_gradient", "");
                String endGradient = prefs.getString("end_gradient", "");
                int gradientMode = prefs.getInt("gradient_mode", 0);
                dataGradient = new DataGradient(startGradient, endGradient, gradientMode);
                setGradientPreview(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Both background controls report their clicks to this dialog.
        layout = inflater.inflate(R.layout.k_dialog_greeting_screen, container, false);
        layout.findViewById(R.id.ll_add_background).setOnClickListener(this);
        layout.findViewById(R.id.ib_delete_background).setOnClickListener(this);
        // prefs must be assigned before load, which reads every value from it.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        load();

        return layout;
    }

    @Override
    public void reset() {
        final TextInputLayout inputLayoutTitle = layout.findViewById(R.id.tl_gs_title);
        final TextInputLayout inputLayoutMessage = layout.findViewById(R.id.tl_gs_message);
        EditText textEditTitle = inputLayoutTitle.getEditText();
        EditText textEditMessage = inputLayoutMessage.getEditText();
        final CheckBox checkBox = layout.findViewById(R.id.cb_turn_on);

        if (textEditTitle != null)
            textEditTitle.setText(null);

        if (textEditMessage != null)
            textEditMessage.setText(null);

        // Checked is the default, matching a missing kiosk_no_waiting_screen key. Setting it also
        // fires the listener, which re-enables the fields.
        checkBox.setChecked(true);

        // deleteBackground is called only when an image path or a gradient is currently present.
        if (imagePath.length() > 0 || dataGradient != null) {
            deleteBackground(false);
        }

        Snackbar snackbar = Snackbar
                .make(getNonNullActivity().findViewById(android.R.id.content), getString(R.string.reset), Snackbar.LENGTH_SHORT);
        CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
    }

    @Override
    public void save() {
        final TextInputLayout inputLayoutTitle = layout.findViewById(R.id.tl_gs_title);
        final TextInputLayout inputLayoutMessage = layout.findViewById(R.id.tl_gs_message);
        EditText textEditTitle = inputLayoutTitle.getEditText();
        EditText textEditMessage = inputLayoutMessage.getEditText();
        final CheckBox checkBox = layout.findViewById(R.id.cb_turn_on);

        if (textEditTitle != null && textEditMessage != null) {
            String title = textEditTitle.getText().toString();
            String desc = textEditMessage.getText().toString();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("kiosk_title", title);
            editor.putString("kiosk_desc", desc);

            // A gradient wins over an image: gradient_enabled is set, and kiosk_background and
            // kiosk_exit_background are both emptied. Because load checks the path first, an empty
            // kiosk_background lets it show the gradient.
            if (dataGradient != null) {
                editor.putString("start_gradient", dataGradient.startColor);
                editor.putString("end_gradient", dataGradient.endColor);
                editor.putInt("gradient_mode", dataGradient.gradientMode);
                editor.putBoolean("gradient_enabled", true);
                editor.putString("kiosk_background", "");
                editor.putString("kiosk_exit_background", "");
            } else if (imagePath.length() > 0) {
                editor.putString("kiosk_background", imagePath);
                editor.putBoolean("gradient_enabled", false);
            } else {
                editor.putString("kiosk_background", "");
                editor.putBoolean("gradient_enabled", false);
            }

            boolean showGreeting = checkBox.isChecked();
            // Stored inverted, so a checked box saves false.
            editor.putBoolean("kiosk_no_waiting_screen", !showGreeting);

            // apply updates the in-memory prefs at once, so the parent can read the new values
            // right after this call.
            editor.apply();

            finish();

            AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "kiosk_settings", "Greeting screen saved");

            // The parent reads the greeting flag back from the same prefs to sync its own
            // checkbox, then rebuilds its layout.
            if (dialogKioskSettings != null)
                dialogKioskSettings.setGreetingCheckbox(prefs);

            if (dialogKioskSettings != null)
                dialogKioskSettings.setLayout();

            Snackbar snackbar = Snackbar
                    .make(getNonNullActivity().findViewById(android.R.id.content), getString(R.string.notify_saved, getString(R.string.greeting_screen)), Snackbar.LENGTH_SHORT);
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
        } else {
            Snackbar snackbar = Snackbar
                    .make(getNonNullActivity().findViewById(android.R.id.content), R.string.general_error, Snackbar.LENGTH_LONG);
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
        }
    }
}
