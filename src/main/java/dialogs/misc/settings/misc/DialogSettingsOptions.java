/*
 * Builds a small option dialog whose layout, title and clickable rows depend on a numeric mode set
 * through initialize before the dialog is created. onCreateDialog picks one layout per mode and
 * registers this object as click handler for its rows, so onClick receives every tap except the
 * text-color choices, which have their own handlers. Most taps are forwarded by view ID to the
 * optional OptionsListener and then close the dialog; a few rows close it without forwarding, and
 * the kiosk rows start ActivityKiosk directly. The context field, if left null, is filled with the
 * host activity during creation.
 */
package dialogs.misc.settings.misc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import dialogs.SmallScreenDialog;

import interfaces.listeners.ActivityResultListener;
import interfaces.listeners.OptionsListener;

import kiosk.activities.ActivityKiosk;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.CommonMethods;

public class DialogSettingsOptions extends SmallScreenDialog implements View.OnClickListener, ActivityResultListener {
    /**
     * Receives the view ID of a chosen row; it may stay null, in which case a choice only closes
     * the dialog.
     */
    public OptionsListener optionsListener;
    /**
     * Activity used for the dialog theme, the inflater and the title text; when null at creation
     * it is replaced by the host activity.
     */
    public Activity context;
    /**
     * Selects the layout in onCreateDialog; it defaults to 0, so a dialog created without calling
     * initialize shows the backup options.
     */
    private int mode;


    /**
     * Starts the kiosk screen with both kiosk extras set to isLocked, so openKiosk(true) sends
     * true for both and openKiosk(false) sends false for both.
     */
    private void openKiosk(boolean isLocked) {
        Intent intent = new Intent(getNonNullActivity(), ActivityKiosk.class);
        intent.putExtra("kiosk_lock", isLocked);
        // A locked kiosk also pins the screen.
        intent.putExtra("kiosk_pin", isLocked);
        // With CLEAR_TOP, if ActivityKiosk is already in the task, the activities above it are
        // closed instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * Must be called before the dialog is created, because mode is only read while onCreateDialog
     * builds the view.
     */
    public void initialize(int mode) {
        this.mode = mode;
    }


    @Override
    public void onClick(View v) {
        int i = v.getId();
        // These rows close the dialog without telling the listener; s_entry comes from mode 7 and
        // the three background rows from mode 8.
        if (i == R.id.s_entry || i == R.id.s_enter_bg || i == R.id.s_exit_bg || i == R.id.s_gradient_bg) {
            dismiss();

        } else if (i == R.id.s_lock_kiosk) {
            openKiosk(true);
            dismiss();

        } else if (i == R.id.s_open_kiosk) {
            openKiosk(false);
            dismiss();

        } else {
            // Every other row, such as s_backup_to_drive, reaches
            // optionClicked(R.id.s_backup_to_drive), and the dialog then closes even when no
            // listener is set.
            if (optionsListener != null) {
                optionsListener.optionClicked(v.getId());
            }
            dismiss();
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Close the dialog when it is being recreated from saved state
        if (savedInstanceState != null) {
            // Dismissing here does not stop the method; the rest still runs and a dialog is still
            // built and returned.
            dismiss();
        }
        AlertDialog.Builder builder;
        LayoutInflater inflater;

        // A preset context takes priority; otherwise the host activity is stored into context so
        // the title calls below can use it.
        if (context != null) {
            builder = new AlertDialog.Builder(context, R.style.dialog_theme);
            inflater = context.getLayoutInflater();
        } else {
            context = getNonNullActivity();
            builder = new AlertDialog.Builder(getNonNullActivity(), R.style.dialog_theme);
            inflater = getNonNullActivity().getLayoutInflater();
        }
        // Modes 4, 6 and 13, or any other value without a branch, leave the builder with no view
        // or title, so create returns an empty dialog.
        if (mode == 0) {
            View view = inflater.inflate(R.layout.dialog_settings_options_backup, null);
            builder.setView(view);
            builder.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(R.string.backup_title)));

            view.findViewById(R.id.s_backup_to_device).setOnClickListener(this);
            view.findViewById(R.id.s_backup_to_drive).setOnClickListener(this);
            view.findViewById(R.id.s_backup_to_file).setOnClickListener(this);

        } else if (mode == 1) {
            View view = inflater.inflate(R.layout.dialog_settings_options_restore, null);
            builder.setView(view);
            builder.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(R.string.restore_title)));

            view.findViewById(R.id.s_restore_from_device).setOnClickListener(this);
            view.findViewById(R.id.s_restore_from_drive).setOnClickListener(this);
            view.findViewById(R.id.s_restore_from_file).setOnClickListener(this);

        } else if (mode == 2) {
            View view = inflater.inflate(R.layout.dialog_settings_options_export, null);
            builder.setView(view);
            builder.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(R.string.export)));

            view.findViewById(R.id.s_export_forms_to_drive).setOnClickListener(this);
            view.findViewById(R.id.s_export_attachments).setOnClickListener(this);
            view.findViewById(R.id.s_export_to_drive).setOnClickListener(this);

        } else if (mode == 3) {
            View view = inflater.inflate(R.layout.dialog_settings_options_feedback, null);
            builder.setView(view);
            builder.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(R.string.feedback)));

            view.findViewById(R.id.s_issue).setOnClickListener(this);
            view.findViewById(R.id.s_improve).setOnClickListener(this);

        } else if (mode == 5) {
            View view = inflater.inflate(R.layout.dialog_settings_options_import, null);
            builder.setView(view);
            builder.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(R.string.import_text)));

            view.findViewById(R.id.s_import_forms_from_drive).setOnClickListener(this);
            view.findViewById(R.id.s_import_from_drive).setOnClickListener(this);
            view.findViewById(R.id.s_import_lists_from_drive).setOnClickListener(this);
            view.findViewById(R.id.s_import_attachments).setOnClickListener(this);

        } else if (mode == 7) {
            View view = inflater.inflate(R.layout.dialog_settings_options_edit, null);
            builder.setView(view);
            builder.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(R.string.edit)));

            // In this mode s_seg is forwarded to the listener while s_entry only closes the
            // dialog, as decided in onClick.
            view.findViewById(R.id.s_seg).setOnClickListener(this);
            view.findViewById(R.id.s_entry).setOnClickListener(this);

        } else if (mode == 8) {
            View view = inflater.inflate(R.layout.dialog_settings_options_background, null);
            builder.setView(view);
            builder.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(R.string.background)));

            view.findViewById(R.id.s_enter_bg).setOnClickListener(this);
            view.findViewById(R.id.s_exit_bg).setOnClickListener(this);
            view.findViewById(R.id.s_gradient_bg).setOnClickListener(this);

        } else if (mode == 9) {
            View view = inflater.inflate(R.layout.k_dialog_settings_options_kiosk_lock, null);
            builder.setView(view);
            builder.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(R.string.kiosk_mode)));

            view.findViewById(R.id.s_lock_kiosk).setOnClickListener(this);
            view.findViewById(R.id.s_open_kiosk).setOnClickListener(this);

        } else if (mode == 10) {
            View view = inflater.inflate(R.layout.k_dialog_settings_options_header, null);
            builder.setView(view);
            builder.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(R.string.background)));

            view.findViewById(R.id.s_set_gradient).setOnClickListener(this);
            view.findViewById(R.id.s_set_image).setOnClickListener(this);

        } else if (mode == 11) {
            View view = inflater.inflate(R.layout.k_dialog_settings_options_logo, null);
            builder.setView(view);
            builder.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(R.string.object_logo)));

            view.findViewById(R.id.s_set_logo).setOnClickListener(this);
            view.findViewById(R.id.s_remove_logo).setOnClickListener(this);

        } else if (mode == 12) {
            View view = inflater.inflate(R.layout.k_dialog_settings_options_text_color, null);
            builder.setView(view);
            builder.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(R.string.text_color)));

            // Text-color rows get their own handlers instead of onClick, so they can update the
            // radio buttons before closing.
            RadioButton rbWhite   = view.findViewById(R.id.rb_white);
            RadioButton rbBlack   = view.findViewById(R.id.rb_black);
            View        colWhite  = view.findViewById(R.id.s_color_white);
            View        colBlack  = view.findViewById(R.id.s_color_black);

            colWhite.setOnClickListener(view12 -> {
                if (optionsListener != null) {
                    optionsListener.optionClicked(R.id.s_color_white);
                }
                rbWhite.setChecked(true);
                rbBlack.setChecked(false);
                // The 400 ms delay keeps the newly checked radio button visible briefly before
                // dismiss runs on the looper of the thread that handled the click.
                new Handler().postDelayed(this::dismiss, 400);
            });

            colBlack.setOnClickListener(view1 -> {
                if (optionsListener != null) {
                    optionsListener.optionClicked(R.id.s_color_black);
                }
                rbBlack.setChecked(true);
                rbWhite.setChecked(false);
                new Handler().postDelayed(this::dismiss, 400);
            });

            // The initial check mirrors the stored preference: true checks white, and false or a
            // missing key checks black; this dialog only reads the key and passes the choice on as
            // a view ID.
            boolean textColor = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("kiosk_text_color_white", false);

            if (textColor) {
                rbWhite.setChecked(true);
                // Skips the check animation so the stored choice appears already set when the
                // dialog opens.
                rbWhite.jumpDrawablesToCurrentState();
            } else {
                rbBlack.setChecked(true);
                rbBlack.jumpDrawablesToCurrentState();
            }

        } else if (mode == 14) {
            View view = inflater.inflate(R.layout.dialog_settings_options_about, null);
            builder.setView(view);
            builder.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(R.string.about_us)));

            view.findViewById(R.id.s_website).setOnClickListener(this);
            view.findViewById(R.id.s_tos).setOnClickListener(this);
            view.findViewById(R.id.s_licenses).setOnClickListener(this);

        } else if (mode == 15) {
            View view = inflater.inflate(R.layout.dialog_settings_options_ads, null);
            builder.setView(view);
            builder.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(R.string.ads)));

            view.findViewById(R.id.s_ad_change).setOnClickListener(this);
            view.findViewById(R.id.s_ad_revoke).setOnClickListener(this);
        }
        return builder.create();
    }
}
