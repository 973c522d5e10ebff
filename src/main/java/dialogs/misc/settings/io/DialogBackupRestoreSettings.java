/*
 * Runs the backup and restore settings screen: three rows for backup, restore and automatic
 * backup, plus a last-backup date label. Backup and restore each open a DialogSettingsOptions with
 * this as listener, and optionClicked routes the chosen id to a device, Google Drive or file
 * action. Device actions pass through checkStoragePermissionLegacy, and onRequestPermissionsResult
 * reruns them once granted. Drive and file actions set CONNECTION_MODE and a new
 * GoogleDriveRESTApi on dialogSettings.entryList before calling it. Automatic backup needs a
 * subscription or kiosk mode plus a Drive sign-in, then saves the "auto_backup" preference and
 * posts a schedule.
 */
package dialogs.misc.settings.io;

import activities.abstracts.AbstractActivity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import dialogs.FullScreenDialog;
import dialogs.misc.settings.DialogSettings;
import dialogs.misc.settings.misc.DialogSettingsOptions;

import fragments.FragmentEntryList;

import interfaces.listeners.ActivityResultListener;
import interfaces.listeners.OnCompleteListener;
import interfaces.listeners.OptionsListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mirovan.tpsllc.peiggs.mirovan.R;

import services.autobackup.AutoBackupSchedule;

import subscriptions.BillingUtilities;

import utilities.app.BaseApp;
import utilities.io.BackupRestoreUtils;
import utilities.io.GoogleDriveRESTApi;
import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;
import utilities.misc.PermissionRequest;

public class DialogBackupRestoreSettings extends FullScreenDialog implements View.OnClickListener, OptionsListener, ActivityResultListener {

    /**
     * Owning settings dialog that supplies the Realm and entryList used by the actions; must be
     * set before onCreateView, which calls finish() when it is null.
     */
    public DialogSettings dialogSettings;
    /**
     * Root of the inflated layout, set in onCreateView; every later lookup by id depends on it.
     */
    private View view;
    /**
     * Created by openAutoBackup and dismissed by its callbacks or by onActivityResult.
     */
    private ProgressDialog progressDialog;

    /**
     * True once the auto backup row is enabled, so onResume stops asking BillingUtilities.
     */
    private boolean isInitPro = false;

    /**
     * Set when signIn succeeds at once and the preference is already saved; a later onCompleted
     * then skips saving again and clears the flag.
     */
    private boolean isAutoBackupPushed = false;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.s_backup) {
            backup();
        } else if (id == R.id.s_restore) {
            restore();
        } else if (id == R.id.s_auto_backup) {
            autoBackup();
        }
    }

    @Override
    public void optionClicked(int optionID) {
        // Ids come from the DialogSettingsOptions opened by backup() or restore(); any other id is
        // ignored.
        if (optionID == R.id.s_backup_to_device) {
            backupToDevice();
        } else if (optionID == R.id.s_backup_to_drive) {
            backupToDrive();
        } else if (optionID == R.id.s_backup_to_file) {
            backupToFile();
        } else if (optionID == R.id.s_restore_from_device) {
            restoreFromDevice();
        } else if (optionID == R.id.s_restore_from_drive) {
            restoreFromDrive();
        } else if (optionID == R.id.s_restore_from_file) {
            restoreFromFile();
        }
    }

    /**
     * trigger backup options
     */
    private void backup() {
        // Nothing opens when dialogSettings is null; initialize(0) selects the backup options,
        // while restore() passes 1.
        if (dialogSettings != null) {
            DialogSettingsOptions mBoptionsDialog = new DialogSettingsOptions();
            mBoptionsDialog.optionsListener = this;
            mBoptionsDialog.initialize(0);
            mBoptionsDialog.show(getNonNullFragmentManager(), getString(R.string.backup_title));
        }
    }

    /**
     * trigger autoBackup options
     */
    private void autoBackup() {
        // Without a subscription or kiosk mode the tap only opens the subscription dialog.
        if (BillingUtilities.Companion.isSubscribed() || BaseApp.isKiosk) {
            CheckBox mCbAutoBackup = view.findViewById(R.id.cb_autobackup);
            // The checkbox toggles: unchecked starts the Drive sign-in, checked writes false to
            // the preference and unchecks the box at once.
            if (!mCbAutoBackup.isChecked()) {
                openAutoBackup(mCbAutoBackup);
            } else {
                saveAutobackup(false);
                mCbAutoBackup.setChecked(false);
            }
        } else {
            DialogSettings.Companion.showSubscriptionDialog(getNonNullActivity());
        }
    }

    /**
     * trigger restore options
     */
    private void restore() {
        // show() can throw IllegalStateException once the fragment manager has saved its state;
        // the exception is printed and nothing opens.
        try {
            if (dialogSettings != null) {
                DialogSettingsOptions mBoptionsDialog = new DialogSettingsOptions();
                mBoptionsDialog.optionsListener = this;
                mBoptionsDialog.initialize(1);
                mBoptionsDialog.show(getNonNullFragmentManager(), getString(R.string.restore_title));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is for backup to device
     */
    private void backupToDevice() {
        // Request codes STORAGE_DB_PERMISSION and STORAGE_DR_PERMISSION must match the cases in
        // onRequestPermissionsResult, which rerun this action once permission is granted.
        boolean isPermisionAllowed = checkStoragePermissionLegacy(PermissionRequest.STORAGE_DB_PERMISSION);
        if (isPermisionAllowed) {
            // Reached only while permission is held; otherwise the permission result callback
            // calls this method again.
            BackupRestoreUtils.backup(getNonNullActivity(), dialogSettings.getRealm(),false );
            // Changes only the on-screen label; the "last_auto_backup" preference read in
            // onCreateView is not written here.
            updateLastBackupDate();
            AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "import_export", "Device backup saved");
        }
    }

    /**
     * This is the backup to google drive option
     */
    private void backupToDrive() {
        if (dialogSettings.entryList != null) {
            // The date label is set as soon as saveFile returns; with a null entryList neither
            // happens.
            dialogSettings.entryList.saveFile(true, true, true);
            updateLastBackupDate();
        }
    }

    /**
     * Allows you to share the backup, with options
     */
    private void backupToFile() {
        // Builds a prompt whose checkbox decides whether photos are included in the exported
        // backup.
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getNonNullActivity(), R.style.dialog_theme);
        View mView = getNonNullActivity().getLayoutInflater().inflate(R.layout.dialog_prompt_choice, null);
        mBuilder.setView(mView);
        mBuilder.setCustomTitle(CommonMethods.createDialogTitle(getNonNullActivity(), getNonNullActivity().getResources().getString(R.string.backup_title)));
        final AlertDialog mCloudOptionDialog = mBuilder.create();

        TextView mLabelText = mView.findViewById(journald.com.techproductstrategy.www.R.id.lbl_prompt);
        mLabelText.setText(R.string.choose_to_backup_photos);

        final CheckBox mCbCFileBackUpPhotos = mView.findViewById(R.id.cb_prompt);
        mCbCFileBackUpPhotos.setVisibility(View.VISIBLE);
        mCbCFileBackUpPhotos.setText(R.string.backup_photos);

        Button mBtnOk = mView.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_positive);
        Button mBtnNo = mView.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_negative);
        mBtnOk.setText(getNonNullActivity().getString(R.string.backup_title));
        mBtnNo.setText(getNonNullActivity().getString(R.string.cancel));

        mBtnOk.setOnClickListener(view -> {
            // Both branches replace entryList's GoogleDriveRESTApi with a new instance before
            // calling saveFile.
            if (dialogSettings.entryList != null) {
                if (!mCbCFileBackUpPhotos.isChecked()) {
                    dialogSettings.entryList.googleDriveRESTApi = new GoogleDriveRESTApi();
                    // CONNECTION_MODE is set to the same code passed to saveFile: EXPORT_BACKUP_CODE
                    // without photos, EXPORT_ATTACHMENT_CODE with photos. Keep the two in step.
                    dialogSettings.entryList.CONNECTION_MODE = FragmentEntryList.EXPORT_BACKUP_CODE;
                    dialogSettings.entryList.googleDriveRESTApi.saveFile(getNonNullActivity(), FragmentEntryList.EXPORT_BACKUP_CODE);
                } else {
                    // include photos
                    dialogSettings.entryList.googleDriveRESTApi = new GoogleDriveRESTApi();
                    dialogSettings.entryList.CONNECTION_MODE = FragmentEntryList.EXPORT_ATTACHMENT_CODE;
                    dialogSettings.entryList.googleDriveRESTApi.saveFile(getNonNullActivity(), FragmentEntryList.EXPORT_ATTACHMENT_CODE);
                }
            }
            // The prompt closes even when entryList is null and nothing was exported.
            mCloudOptionDialog.dismiss();
        });

        mBtnNo.setOnClickListener(view -> mCloudOptionDialog.dismiss());

        CommonMethods.legacyButton(mBtnOk, getNonNullActivity());
        mCloudOptionDialog.show();
    }

    public boolean checkStoragePermissionLegacy(int requestCode) {
        // Only API 23 to 28 asks for WRITE_EXTERNAL_STORAGE at runtime; below 23 it is granted at
        // install, and from 29 on this returns true without asking. Example: SDK 28 goes to
        // PermissionRequest, SDK 30 returns true. A false result means the action waits for
        // onRequestPermissionsResult with the same request code.
        if (Build.VERSION.SDK_INT < 29 && Build.VERSION.SDK_INT >= 23) {
            return PermissionRequest.requestPermission(getNonNullActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode, this);
        } else {
            return true;
        }
    }

    /**
     * This is for restore from google drive
     */
    private void restoreFromDrive() {
        if (dialogSettings.entryList != null) {
            // Same call as backupToDrive except that the first argument is false.
            dialogSettings.entryList.saveFile(false, true, true);
        }
    }

    /**
     * This is restore from device
     */
    private void restoreFromDevice() {
        boolean isAllowed = checkStoragePermissionLegacy(PermissionRequest.STORAGE_DR_PERMISSION);
        if (isAllowed) {
            // The analytics event is sent as soon as restoreDialog() returns.
            new BackupRestoreUtils(getNonNullActivity(), dialogSettings.getRealm()).restoreDialog();
            AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "import_export", "Device backup restored");
        }
    }

    /**
     * This is for restore from file
     */
    private void restoreFromFile() {
        if (dialogSettings.entryList != null) {
            dialogSettings.entryList.CONNECTION_MODE = FragmentEntryList.IMPORT_ATTACHMENT_CODE;
            dialogSettings.entryList.googleDriveRESTApi = new GoogleDriveRESTApi();
            dialogSettings.entryList.googleDriveRESTApi.importFile(getNonNullActivity(), "application/*");
        }
    }

    /**
     * Saves the auto backup preference and schedules the auto backup when enabled
     */
    private void saveAutobackup(boolean activate) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
            SharedPreferences.Editor editor = sp.edit();
            // Turning auto backup off only writes false; nothing scheduled earlier is cancelled
            // here.
            editor.putBoolean("auto_backup", activate);
            editor.apply();

            if (activate) {
                // new Handler() binds to the calling thread's looper, so the schedule runnable
                // runs on that thread after this method returns.
                Handler mHadler = new Handler();
                AutoBackupSchedule mSchedule = new AutoBackupSchedule(getNonNullActivity());
                mHadler.post(mSchedule);
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so a checkbox state already set by the caller
            // is not rolled back.
            e.printStackTrace();
        }
    }

    /**
     * Registers a callback to be invoked when this view is clicked
     */
    private void setOnClickListeners() {
        List<View> mLinks = new ArrayList<>();
        mLinks.add(view.findViewById(R.id.s_backup));
        mLinks.add(view.findViewById(R.id.s_restore));
        mLinks.add(view.findViewById(R.id.s_auto_backup));

        // All three rows route to onClick, which tells them apart by view id.
        for (View link : mLinks) {
            link.setOnClickListener(this);
        }
    }

    /**
     * updates the last backup date
     */
    private void updateLastBackupDate() {
        // Formats today's date in AbstractActivity.locale with the LONG style, which spells out
        // the month name.
        String mSimpleDate = DateFormat.getDateInstance(DateFormat.LONG, AbstractActivity.locale).format(Calendar.getInstance().getTime());

        TextView mLblLastBackup = view.findViewById(R.id.lbl_last_backup);
        mLblLastBackup.setText(mSimpleDate);
    }

    /**
     * This opens the autobackup connection to google drive
     */
    private void openAutoBackup(final CheckBox cbAutobackup) {
        // The progress dialog is only shown, through DialogDataCollection.connectingDialog, when
        // sign-in is not immediate.
        progressDialog = new ProgressDialog(getNonNullActivity(), R.style.dialog_theme);
        progressDialog.setMessage(getString(R.string.connecting_to_google_drive));
        OnCompleteListener mOnCompleteListener = new OnCompleteListener() {
            @Override
            public void onCompleted() {
                progressDialog.setProgress(99);
                // Dismisses only if shown, since the immediate sign-in path never shows it.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (!isAutoBackupPushed) {
                    saveAutobackup(true);
                } else {
                    isAutoBackupPushed = false;
                }

                cbAutobackup.setChecked(true);
            }

            @Override
            public void onFailed() {
                progressDialog.setProgress(99);
                // Reverts the checkbox; the not-connected snackbar is passed to
                // applyFontToSnackbar.
                progressDialog.dismiss();
                cbAutobackup.setChecked(false);
                Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), R.string.not_connected, Snackbar.LENGTH_LONG);
                CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
            }
        };

        GoogleDriveRESTApi mDrive = new GoogleDriveRESTApi();
        mDrive.setOnCompleteListener(mOnCompleteListener);

        if (dialogSettings != null && dialogSettings.entryList != null) {
            // Mode 0 and the new Drive instance are stored on entryList before signIn is called.
            dialogSettings.entryList.CONNECTION_MODE = 0;
            dialogSettings.entryList.googleDriveRESTApi = mDrive;
            // A true result means Drive access is already granted: the preference is saved at once
            // and isAutoBackupPushed records that.
            boolean isConnectedToGoogleDrive = mDrive.signIn(getNonNullActivity(), false, 0);
            if (isConnectedToGoogleDrive) {
                saveAutobackup(true);
                cbAutobackup.setChecked(true);
                isAutoBackupPushed = true;
            } else {
                // Otherwise sign-in goes on outside this dialog; this dialog becomes the activity
                // result listener, so onActivityResult sees the outcome.
                dialogSettings.entryList.setActivityResultListener(this);
                DialogDataCollection.connectingDialog(progressDialog);
            }
        } else {
            // Without dialogSettings or entryList the row stays unchecked and a general error
            // toast appears.
            Toast.makeText(getNonNullActivity(), getNonNullActivity().getString(R.string.general_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This enables the autobackup button
     * and prepares it for user interaction
     */
    private void enableAutoBackup() {
        // The checkbox is enabled only here, called from onCreateView for subscribers or kiosk
        // mode and from onResume when billing confirms a subscription.
        CheckBox mCbAutoBackup = view.findViewById(R.id.cb_autobackup);
        TextView mLblAutoBackupTitle = view.findViewById(R.id.lbl_auto_export_title);
        TextView mLblAutoBackupDesc = view.findViewById(R.id.lbl_auto_backup_desc);
        mLblAutoBackupTitle.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.primary_text_color));
        mLblAutoBackupDesc.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.secondary_text_color));
        CardView mIvAbProTag = view.findViewById(R.id.iv_ab_pro_tag);
        mIvAbProTag.setAlpha(CommonMethods.getFloat(getNonNullActivity(), R.attr.icon_alpha));
        mCbAutoBackup.setEnabled(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionRequest.STORAGE_DB_PERMISSION:
                // An empty grantResults counts as denied. On grant the action reruns and
                // checkStoragePermissionLegacy now returns true.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    backupToDevice();
                } else {
                    Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), R.string.storage_permission_req, Snackbar.LENGTH_SHORT);
                    CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
                }
                break;

            case PermissionRequest.STORAGE_DR_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    restoreFromDevice();
                } else {
                    Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), R.string.storage_permission_req, Snackbar.LENGTH_SHORT);
                    CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
                }
                break;
        }
    }

    @Override
    public int getTitleID() {
        return R.string.backup_restore;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_settings_backup_and_restore, container, false);

        /*
         * checks if the dialogSettings
         * is null
         */
        if (dialogSettings == null) {
            // finish() does not return from this method, so the remaining setup still runs and the
            // subscription check below tests dialogSettings again.
            finish();
        }

        setOnClickListeners();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        CheckBox mCbAutoBackup = view.findViewById(R.id.cb_autobackup);
        // Restores the saved state; jumpDrawablesToCurrentState skips the check animation for it.
        mCbAutoBackup.setChecked(sp.getBoolean("auto_backup", false));
        mCbAutoBackup.jumpDrawablesToCurrentState();

        /*
         * we verify if user is already a pro
         * to enable the auto backup button.
         */
        if (dialogSettings != null && (BillingUtilities.Companion.isSubscribed() || BaseApp.isKiosk)) {
            enableAutoBackup();
            isInitPro = true;
        }

        // in case we are in kiosk hide the pro tag
        if (BaseApp.isKiosk) {
            CardView ivAutoBackupProTag = view.findViewById(R.id.iv_ab_pro_tag);
            ivAutoBackupProTag.setVisibility(View.GONE);
        }

        //  set the lastBackupDate text
        TextView mLblLastBackup = view.findViewById(R.id.lbl_last_backup);
        // Shows the "last_auto_backup" preference, or the "never" string when it is absent.
        mLblLastBackup.setText(sp.getString("last_auto_backup", (getString(R.string.never))));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        /*
         * checks the current subscription
         * to see if it has been updated.
         */
        if (dialogSettings != null && !isInitPro) {
            OnCompleteListener mBillListener = new OnCompleteListener() {
                @Override
                public void onCompleted() {
                    enableAutoBackup();
                    isInitPro = true;
                }

                @Override
                public void onFailed() {

                }
            };
            // onCompleted enables the row; onFailed leaves it disabled, and the check repeats on
            // each resume until it succeeds.
            BillingUtilities.Companion.doIfSubscribed(getNonNullActivity(), dialogSettings, mBillListener);
        }
    }

    /**
     * Calls back to the sender to get google drive access, this is
     * valid when the auto backup preference is selected but no access to
     * google drive has been granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1217 and the Drive sign-in request are handled; cancelling 1217 dismisses
        // the progress dialog from openAutoBackup.
        if (requestCode == 1217) {
            // Any result other than Activity.RESULT_CANCELED only checks the box here; saving
            // happens in onCompleted.
            if (resultCode == Activity.RESULT_CANCELED) {
                progressDialog.dismiss();
            } else {
                CheckBox mCbAutoBackup = view.findViewById(R.id.cb_autobackup);
                mCbAutoBackup.setChecked(true);
            }
        } else if (requestCode == GoogleDriveRESTApi.REQUEST_CODE_SIGN_IN && resultCode == Activity.RESULT_CANCELED) {
            // For the sign-in request only cancellation is handled; progressDialog stays null if
            // openAutoBackup never ran.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }
}
