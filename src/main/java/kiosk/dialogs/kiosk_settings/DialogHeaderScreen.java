/*
 * Edits the kiosk survey banner: a title plus a background image or gradient. It reuses the
 * greeting-screen layout with the checkbox and message field hidden. onCreateView inflates the
 * layout, loads the default shared preferences into prefs, calls load and logs an analytics event.
 * load fills the title and the inherited imagePath or dataGradient from the entry-banner keys.
 * save writes them back, with entry_banner_mode recording which kind of background is active, and
 * reset clears only the views.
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

public class DialogHeaderScreen extends DialogKioskScreen implements View.OnClickListener, OptionsListener {
    /**
     * Parent settings screen whose layout is rebuilt after a save; if it is null, that step is
     * skipped.
     */
    public DialogKioskSettings dialogKioskSettings;

    @Override
    public int getMenuID() {
        return R.menu.menu_finish_with_reset;
    }

    @Override
    public int getTitleID() {
        return R.string.banner;
    }

    @Override
    public void load() {
        final TextInputLayout inputLayoutTitle = layout.findViewById(R.id.tl_gs_title);
        final TextInputLayout inputLayoutMessage = layout.findViewById(R.id.tl_gs_message);
        EditText textEditTitle = inputLayoutTitle.getEditText();

        final CheckBox checkBox = layout.findViewById(R.id.cb_turn_on);
        // The shared layout also holds the checkbox and the message field, which the banner does
        // not use.
        checkBox.setVisibility(View.GONE);
        inputLayoutMessage.setVisibility(View.GONE);


        Typeface typefaceSemiBold = CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_semibold);

        inputLayoutTitle.setTypeface(typefaceSemiBold);

        String title = prefs.getString("kiosk_banner_title", "");
        // Hint animation is off while the text is set, so the hint settles in place without
        // animating.
        if (textEditTitle != null) {
            inputLayoutTitle.setHintAnimationEnabled(false);
            textEditTitle.setText(title);
            inputLayoutTitle.setHintAnimationEnabled(true);
        }


        String photo = prefs.getString("kiosk_banner_photo", "");
        String mode = prefs.getString("entry_banner_mode", "");
        // A null mode ends loading here, so neither an image nor a gradient is shown.
        if (mode == null)
            return;
        // As on the greeting screen, a non-empty photo path wins over the mode. The gradient is
        // rebuilt from the _entry keys only when the mode is "gradient" and there is no photo.
        boolean gradientEnabled = mode.equals("gradient");
        if (photo != null) {
            if (photo.length() > 0) {
                imagePath = photo;
                setImagePreview(layout.findViewById(R.id.iv_background), photo, true);
            } else if (gradientEnabled) {
                String startGradient = prefs.getString("start_gradient_entry", "");
                String endGradient = prefs.getString("end_gradient_entry", "");
                int gradientMode = prefs.getInt("gradient_mode_entry", 0);
                dataGradient = new DataGradient(startGradient, endGradient, gradientMode);
                setGradientPreview(true);
            }
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.k_dialog_greeting_screen, container, false);
        layout.findViewById(R.id.ll_add_background).setOnClickListener(this);
        layout.findViewById(R.id.ib_delete_background).setOnClickListener(this);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        load();
        AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "kiosk_settings", "Survey header dialog opened");
        return layout;
    }

    @Override
    public void reset() {
        final TextInputLayout inputLayoutTitle = layout.findViewById(R.id.tl_gs_title);
        EditText textEditTitle = inputLayoutTitle.getEditText();

        if (textEditTitle != null)
            textEditTitle.setText(null);

        if (imagePath.length() > 0 || dataGradient != null) {
            deleteBackground(false);
        }

        Snackbar snackbar = Snackbar
                .make(getNonNullActivity().findViewById(android.R.id.content), getString(R.string.reset_all), Snackbar.LENGTH_SHORT);
        CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
    }

    @Override
    public void save() {
        final TextInputLayout inputLayoutTitle = layout.findViewById(R.id.tl_gs_title);
        EditText textEditTitle = inputLayoutTitle.getEditText();

        if (textEditTitle != null) {
            // If the title edit text is missing, nothing is stored and an error snackbar is built
            // instead.
            String title = textEditTitle.getText().toString();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("kiosk_banner_title", title);

            // entry_banner_mode records the background kind: "gradient", "photo", or empty for
            // none. The gradient branch blanks the photo because load checks the photo first and
            // would otherwise show it.
            if (dataGradient != null) {
                editor.putString("start_gradient_entry", dataGradient.startColor);
                editor.putString("end_gradient_entry", dataGradient.endColor);
                editor.putInt("gradient_mode_entry", dataGradient.gradientMode);
                editor.putString("entry_banner_mode", "gradient");
                editor.putString("kiosk_banner_photo", "");
            } else if (imagePath.length() > 0) {
                editor.putString("kiosk_banner_photo", imagePath);
                editor.putString("entry_banner_mode", "photo");
            } else {
                editor.putString("kiosk_banner_photo", "");
                editor.putString("entry_banner_mode", "");
            }

            // setLayout runs after apply, so the parent sees the new values already held in
            // memory.
            editor.apply();
            if (dialogKioskSettings != null)
                dialogKioskSettings.setLayout();
            finish();

            AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "kiosk_settings", "Survey header saved");

            Snackbar snackbar = Snackbar
                    .make(getNonNullActivity().findViewById(android.R.id.content), getString(R.string.notify_saved, getString(R.string.banner)), Snackbar.LENGTH_SHORT);
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
        } else {
            Snackbar snackbar = Snackbar
                    .make(getNonNullActivity().findViewById(android.R.id.content), R.string.general_error, Snackbar.LENGTH_LONG);
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
        }
    }

}
