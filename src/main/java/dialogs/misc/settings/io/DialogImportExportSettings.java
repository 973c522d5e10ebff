/*
 * Presents the import and export settings screen and starts each data transfer it offers: CSV,
 * text and PDF exports, backups to and from Google Drive, form download and upload, and the kiosk
 * device name. onCreateView inflates the layout, routes every row to onClick, syncs the
 * auto-export checkbox and unlocks paid rows. From there each export path reads the list
 * fragment's filter state and may ask "all or filtered". It may then ask which CSV columns to
 * include, and finally where the export should go, handing the work to the entry list fragment
 * reached through dialogSettings.entryList. Drive actions open a DialogSettingsOptions picker,
 * which calls back into optionClicked. The dialogSettings field must be set before the view is
 * created, and initialPremium keeps onResume from repeating the subscription check.
 */
package dialogs.misc.settings.io;

import activities.ActivityMain;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import data.DataFilter;

import database.LogEntry;

import dialogs.FullScreenDialog;
import dialogs.misc.settings.DialogSettings;
import dialogs.misc.settings.misc.DialogSettingsOptions;

import fragments.FragmentEntryList;

import interfaces.listeners.OnCompleteListener;
import interfaces.listeners.OptionsListener;
import interfaces.listeners.UpdateDataListener;
import interfaces.listeners.item_listeners.ItemClickListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import mirovan.tpsllc.peiggs.mirovan.R;

import subscriptions.BillingUtilities;

import utilities.app.BaseApp;
import utilities.io.BackupRestoreUtils;
import utilities.io.ExportImportUtils;
import utilities.io.ExportPDF;
import utilities.io.ExportReadable;
import utilities.io.GoogleDriveRESTApi;
import utilities.misc.CommonMethods;

import views.ViewBuilder;

/**
 * Acts as the click handler for its own rows and as the OptionsListener for the pickers it opens.
 * It is also passed as this to showDataCollectionDialog, so the auto-export checkbox can be
 * re-read through updateData.
 */
public class DialogImportExportSettings extends FullScreenDialog implements View.OnClickListener, UpdateDataListener, OptionsListener {
    /**
     * Parent settings dialog, which the caller must assign before onCreateView runs. A null value
     * makes onCreateView call finish, and nearly every action reaches the entry list fragment
     * through its entryList field.
     */
    public DialogSettings dialogSettings;
    /**
     * Root view inflated in onCreateView; activateProFeatures and checkScheduledExport look up
     * their widgets here, so neither may run before the view exists.
     */
    private View view;
    /**
     * Becomes true only on the subscribed path, either at view creation or after a successful
     * check in onResume. In kiosk mode it stays false, so onResume keeps asking billing on every
     * resume.
     */
    private boolean initialPremium = false;
    /**
     * Switches the auto-export and PDF rows from their locked look to the themed primary and
     * secondary text colors and the themed icon alpha. Only the auto-export checkbox is enabled
     * here; PDF clicks are gated separately in onClick.
     */
    private void activateProFeatures() {
        CheckBox autoExport = view.findViewById(R.id.cb_auto_export);
        TextView autoExportLabel = view.findViewById(R.id.lbl_auto_export_title);
        TextView autoExportSubLabel = view.findViewById(R.id.lbl_auto_export_desc);
        autoExportLabel.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.primary_text_color));
        autoExportSubLabel.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.secondary_text_color));
        CardView autoExportProTag = view.findViewById(R.id.iv_se_pro_tag);
        autoExportProTag.setAlpha(CommonMethods.getFloat(getNonNullActivity(), R.attr.icon_alpha));
        autoExport.setEnabled(true);
        TextView pdfLabel = view.findViewById(R.id.lbl_pdf_title);
        TextView pdfSubLabel = view.findViewById(R.id.lbl_pdf_desc);
        pdfLabel.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.primary_text_color));
        pdfSubLabel.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.secondary_text_color));
        CardView pdfProTag = view.findViewById(R.id.iv_pdf_pro_tag);
        pdfProTag.setAlpha(CommonMethods.getFloat(getNonNullActivity(), R.attr.icon_alpha));
    }

    /**
     * The checkbox only mirrors stored settings. It is checked when either scheduled-export flag
     * is true; for example, scheduled_data false with scheduled_data_email true still shows it
     * checked.
     */
    private void checkScheduledExport() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        CheckBox autoExport = view.findViewById(R.id.cb_auto_export);
        autoExport.setChecked(prefs.getBoolean("scheduled_data", false) || prefs.getBoolean("scheduled_data_email", false));
        // Snaps the checkbox drawable straight to its new state so a refresh does not play the
        // toggle animation.
        autoExport.jumpDrawablesToCurrentState();
    }

    /**
     * Each call first appends a new details mockup view to the activity's ll_test container and
     * then prints. When exportAll is false it prints the list fragment's realmEntries. When it is
     * true it uses ExportReadable.getEntries, falling back to realmEntries if that returns null.
     * An empty set at any step goes to the cant_export snackbar branch instead.
     */
    private void exportPDF(boolean exportAll) {
        LinearLayout mockup = getNonNullActivity().findViewById(journald.com.techproductstrategy.www.R.id.ll_test);
        mockup.addView(ViewBuilder.createDetailsMockup(getNonNullActivity()));
        if (!exportAll) {
            if (FragmentEntryList.realmEntries.size() > 0) {
                ExportPDF.Export.printManyPDFS(getNonNullActivity(), getNonNullActivity().findViewById(R.id.rl_import_export), FragmentEntryList.realmEntries);
            } else {
                Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), R.string.cant_export, Snackbar.LENGTH_SHORT);
                CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
            }
        } else {
            // A null result, as opposed to an empty one, falls through to the list's own entries
            // rather than to the cant_export branch.
            RealmResults<LogEntry> entries = ExportReadable.getEntries(getNonNullActivity());
            if (entries != null) {
                if (entries.size() > 0) {
                    ExportPDF.Export.printManyPDFS(getNonNullActivity(), getNonNullActivity().findViewById(R.id.rl_import_export), entries);
                } else {
                    Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), R.string.cant_export, Snackbar.LENGTH_SHORT);
                    CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
                }
            } else if (FragmentEntryList.realmEntries.size() > 0) {
                ExportPDF.Export.printManyPDFS(getNonNullActivity(), getNonNullActivity().findViewById(R.id.rl_import_export), FragmentEntryList.realmEntries);
            } else {
                Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), R.string.cant_export, Snackbar.LENGTH_SHORT);
                CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
            }
        }
    }

    /**
     * Casts the host to ActivityMain to read the list fragment's filter. The "all or filtered"
     * question appears only when a filter is active; otherwise null is passed, which downstream
     * means every entry.
     */
    private void showCSVDialog() {

        DataFilter filterData =((ActivityMain)getNonNullActivity()).getListFragment().getFilterData();
        if(filterData!=null)
        {
            if(filterData.isFiltered)
            {
                showCSVFilterDialog();
            }
            else
            {
                showCSVOptionsDialog(null);
            }
        }
        else
        {
            showCSVOptionsDialog(null);
        }
    }

    /**
     * Reuses the filter layout as a two-choice prompt. "All" passes null, and "filtered" passes
     * the list's current FragmentEntryList.getEntries() result. If entryList is null, nothing is
     * shown.
     */
    private void showCSVFilterDialog(){
        if (dialogSettings.entryList != null) {
            View checkBoxView = dialogSettings.entryList.getNonNullActivity().getLayoutInflater().inflate(R.layout.dialog_filter_exports_options, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(dialogSettings.entryList.getNonNullActivity(), R.style.dialog_theme);
            builder.setView(checkBoxView);
            final TextView title2 = CommonMethods.createDialogTitle(dialogSettings.entryList.getNonNullActivity(), dialogSettings.entryList.getNonNullActivity().getString(R.string.export));
            builder.setCustomTitle(title2);
            final AlertDialog alertDialog = builder.show();

            checkBoxView.findViewById(journald.com.techproductstrategy.www.R.id.export_all).setOnClickListener(v -> {
                showCSVOptionsDialog(null);
                alertDialog.dismiss();
            });

            checkBoxView.findViewById(journald.com.techproductstrategy.www.R.id.export_filtered).setOnClickListener(v -> {
                showCSVOptionsDialog(FragmentEntryList.getEntries());
                alertDialog.dismiss();
            });
        }
    }

    /**
     * Before offering columns it checks that something can be exported. A non-null result set
     * counts as empty at size zero. A null set means the whole database, so it asks the default
     * Realm for the first LogEntry and closes that instance straight after.
     */
    private void showCSVOptionsDialog(final RealmResults<LogEntry> realmResults) {
        boolean hasItems = true;
        if (realmResults != null) {
            if (realmResults.size() <= 0) {
                hasItems = false;
            }
        } else {
            Realm realm = Realm.getDefaultInstance();
            if (realm.where(LogEntry.class).findFirst() == null) {
                hasItems = false;
            }
            realm.close();
        }
        final FragmentEntryList entryList = dialogSettings.entryList;
        // With no items the snackbar branch runs. With items but a null entryList, nothing happens
        // at all.
        if (hasItems) {
            if (dialogSettings.entryList != null) {
                View checkBoxView = entryList.getNonNullActivity().getLayoutInflater().inflate(R.layout.dialog_csv_options, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(entryList.getNonNullActivity(), R.style.dialog_theme);
                builder.setView(checkBoxView);
                final TextView title = CommonMethods.createDialogTitleSubtitle(entryList.getNonNullActivity(), entryList.getNonNullActivity().getString(R.string.spreadsheet_title), entryList.getNonNullActivity().getString(R.string.check_off_what_you_want_to_include_in_your_spreadsheet));
                builder.setCustomTitle(title);
                // The order of these six boxes defines the boolean array built on export: index 0
                // date, 1 entry, 2 notes, 3 fields, 4 labels, 5 media. exportEntriesToCSV and
                // entryList.csvOptions both receive that order.
                final CheckBox date = checkBoxView.findViewById(R.id.csv_opt_1), entry = checkBoxView.findViewById(R.id.csv_opt_2), notes = checkBoxView.findViewById(R.id.csv_opt_3), fields = checkBoxView.findViewById(R.id.csv_opt_4), labels = checkBoxView.findViewById(R.id.csv_opt_5), media = checkBoxView.findViewById(R.id.csv_opt_6);
                // In kiosk mode the labels and media columns start unchecked, whatever the
                // layout's default.
                if(BaseApp.isKiosk) {
                    labels.setChecked(false);
                    labels.jumpDrawablesToCurrentState();
                    media.setChecked(false);
                    media.jumpDrawablesToCurrentState();
                }
                Typeface typeface = CommonMethods.getTypeface(entryList.getNonNullActivity(), R.attr.typeface_normal);
                date.setTypeface(typeface);
                entry.setTypeface(typeface);
                notes.setTypeface(typeface);
                fields.setTypeface(typeface);
                labels.setTypeface(typeface);
                media.setTypeface(typeface);

                final Button positive = checkBoxView.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_positive), negative = checkBoxView.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_negative);
                negative.setText(getString(R.string.cancel));
                positive.setText(getString(R.string.export));
                CommonMethods.legacyButton(positive, getNonNullActivity());
                CommonMethods.legacyButton(negative, getNonNullActivity());

                // The dialog is shown before the listeners are attached because the lambdas need
                // the AlertDialog reference to dismiss it. The buttons belong to the custom view,
                // not to the builder.
                final AlertDialog alertDialog = builder.show();
                negative.setOnClickListener(v -> alertDialog.dismiss());

                positive.setOnClickListener(v -> {
                    // Reads the check states at click time, so later toggles in a dismissed dialog
                    // cannot affect the export.
                    boolean[] booleans = {date.isChecked(), entry.isChecked(), notes.isChecked(), fields.isChecked(), labels.isChecked(), media.isChecked()};
                    entryList.csvOptions = booleans;
                    showExportOptionsDialog(true, realmResults, booleans);
                    alertDialog.dismiss();
                });
            }
        } else {
            Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), R.string.cant_export, Snackbar.LENGTH_SHORT);
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
        }
    }

    /**
     * Static so other screens can open the downloader as well. It adds the fragment over
     * android.R.id.content with a fade and names the back-stack entry after its title string, so
     * Back pops it. The isFromSettingsForms argument is copied into isFromKioskSettings.
     */
    public static void showDownloadDialog(final FragmentActivity context, boolean isFromSettingsForms, ItemClickListener listener) {
        final DialogDownloader downloadDialog = new DialogDownloader();
        downloadDialog.isFromKioskSettings = isFromSettingsForms;
        FragmentManager fm = context.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        downloadDialog.itemClickListener = listener;
        ft.add(android.R.id.content, downloadDialog).addToBackStack(context.getString(downloadDialog.getTitleID())).commit();
    }

    /**
     * Opens the shared options picker with this dialog as its listener. The chosen row id comes
     * back through optionClicked, and the export string is used as the fragment tag.
     */
    private void showExportDialog() {
        DialogSettingsOptions options = new DialogSettingsOptions();
        options.optionsListener = this;
        options.initialize(2);
        options.show(getNonNullFragmentManager(), getNonNullActivity().getString(R.string.export));
    }

    /**
     * Reuses the filter layout but relabels both rows: export_filtered becomes "export to app" and
     * export_all becomes "to storage". Storage calls entryList.saveFile with isCSV and the given
     * entries. The app route either writes a CSV with the column flags or shares a readable text
     * file. The text path passes null booleans, and null entries follow the caller's "all entries"
     * convention. If entryList is null, neither click dismisses the dialog.
     */
    private void showExportOptionsDialog(final boolean isCSV, final RealmResults<LogEntry> filteredEntries, final boolean[] booleans) {

        View checkBoxView = getNonNullActivity().getLayoutInflater().inflate(R.layout.dialog_filter_exports_options, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getNonNullActivity(), R.style.dialog_theme);
        builder.setView(checkBoxView);
        TextView filteredText = checkBoxView.findViewById(journald.com.techproductstrategy.www.R.id.export_filtered);
        filteredText.setText(getResources().getString(R.string.export_to_app));
        TextView allText = checkBoxView.findViewById(journald.com.techproductstrategy.www.R.id.export_all);
        allText.setText(getResources().getString(R.string.to_storage));
        final TextView title = CommonMethods.createDialogTitle(getNonNullActivity(), getNonNullActivity().getString(R.string.export));
        builder.setCustomTitle(title);
        final AlertDialog alertDialog = builder.show();

        checkBoxView.findViewById(journald.com.techproductstrategy.www.R.id.export_all).setOnClickListener(v -> {
            if (dialogSettings.entryList != null) {
                dialogSettings.entryList.saveFile(isCSV, filteredEntries);
                alertDialog.dismiss();
            }
        });

        checkBoxView.findViewById(journald.com.techproductstrategy.www.R.id.export_filtered).setOnClickListener(v -> {
            if (dialogSettings.entryList != null) {
                if (isCSV) {
                    // A fresh BackupRestoreUtils is built on the list fragment's activity with a
                    // null second argument, and the chosen column flags go straight to it.
                    new BackupRestoreUtils(dialogSettings.entryList.getNonNullActivity(), null).exportEntriesToCSV(filteredEntries, booleans);
                } else {
                    ExportReadable.shareFile(getNonNullActivity(), filteredEntries);
                }
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Same picker as export, built with a different option set. A missing dialogSettings shows a
     * general error toast instead of opening a picker whose callbacks would need it.
     */
    private void showImportDialog() {
        if (dialogSettings != null) {
            DialogSettingsOptions options = new DialogSettingsOptions();
            options.optionsListener = this;
            options.initialize(5);
            options.show(getNonNullFragmentManager(), getNonNullActivity().getString(R.string.import_text));
        } else {
            Toast.makeText(getNonNullActivity(), getString(R.string.general_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, so the list fragment can call it with its own multi-selection. Each button sets
     * isMultiSelectExport to true around a single saveFile call and clears it afterwards. saveFile
     * therefore only sees the flag if it reads it before returning.
     */
    public static void showMultiSelectExport(final Activity context, final FragmentEntryList fragmentEntryList) {
        View checkBoxView = context.getLayoutInflater().inflate(R.layout.dialog_multi_select_export, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialog_theme);
        // PDF export needs KitKat or later; below that the option and its divider are hidden,
        // matching the check in onCreateView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            checkBoxView.findViewById(R.id.export_to_pdf).setVisibility(View.GONE);
            checkBoxView.findViewById(R.id.divider_pdf).setVisibility(View.GONE);
        }
        builder.setView(checkBoxView);
        final TextView title2 = CommonMethods.createDialogTitle(context, context.getString(R.string.export));
        builder.setCustomTitle(title2);
        final AlertDialog alertDialog = builder.show();

        checkBoxView.findViewById(R.id.export_to_json).setOnClickListener(v -> {
            fragmentEntryList.isMultiSelectExport = true;
            // JSON uses the three-argument saveFile overload, while text and CSV use the
            // two-argument form with null entries and differ only in the first flag.
            fragmentEntryList.saveFile(true, false, true);
            fragmentEntryList.isMultiSelectExport = false;
            alertDialog.dismiss();
        });

        checkBoxView.findViewById(R.id.export_to_txt).setOnClickListener(v -> {
            fragmentEntryList.isMultiSelectExport = true;
            fragmentEntryList.saveFile(false, null);
            fragmentEntryList.isMultiSelectExport = false;
            alertDialog.dismiss();
        });

        checkBoxView.findViewById(R.id.export_to_csv).setOnClickListener(v -> {
            fragmentEntryList.isMultiSelectExport = true;
            fragmentEntryList.saveFile(true, null);
            fragmentEntryList.isMultiSelectExport = false;
            alertDialog.dismiss();
        });

        // An empty selection just closes the dialog and ends the contextual selection. Otherwise
        // doIfSubscribed decides the outcome: success prints the selected entries as PDFs, and
        // failure opens the subscription dialog. Both outcomes dismiss the dialog and finish the
        // selection.
        checkBoxView.findViewById(R.id.export_to_pdf).setOnClickListener(v -> {
            if (fragmentEntryList.realmSelectedEntries.size() > 0) {
                OnCompleteListener listener = new OnCompleteListener() {
                    @Override
                    public void onCompleted() {
                        fragmentEntryList.isMultiSelectExport = true;
                        // The mockup goes into ll_pdf_layout here, unlike exportPDF, which uses
                        // ll_test.
                        LinearLayout mockup = fragmentEntryList.getNonNullActivity().findViewById(journald.com.techproductstrategy.www.R.id.ll_pdf_layout);
                        mockup.addView(ViewBuilder.createDetailsMockup(fragmentEntryList.getNonNullActivity()));
                        ExportPDF.Export.printSelectedPDFS(fragmentEntryList.getNonNullActivity(), fragmentEntryList.getSelectionResults());
                        fragmentEntryList.isMultiSelectExport = false;
                        alertDialog.dismiss();
                        fragmentEntryList.finishCABSelection();
                    }

                    @Override
                    public void onFailed() {
                        DialogSettings.Companion.showSubscriptionDialog(fragmentEntryList.getNonNullActivity());
                        alertDialog.dismiss();
                        fragmentEntryList.finishCABSelection();
                    }
                };
                BillingUtilities.Companion.doIfSubscribed(fragmentEntryList.getNonNullActivity(), null, listener);
            } else {
                alertDialog.dismiss();
                fragmentEntryList.finishCABSelection();
            }
        });
    }

    /**
     * Uses the same filter routing as CSV. Without an active filter it goes straight to
     * exportPDF(false), which prints the list's loaded entries.
     */
    private void showPDFDialog() {

        DataFilter filterData =((ActivityMain)getNonNullActivity()).getListFragment().getFilterData();
        if(filterData!=null)
        {
            if(filterData.isFiltered)
            {
                showPDFFilterDialog();
            }
            else
            {
                exportPDF(false);
            }
        }
        else
        {
            exportPDF(false);
        }
    }

    /**
     * Here "all" maps to exportPDF(true), which looks up entries through ExportReadable, and
     * "filtered" maps to exportPDF(false).
     */
    private void showPDFFilterDialog(){
        if (dialogSettings.entryList != null) {
            View checkBoxView = dialogSettings.entryList.getNonNullActivity().getLayoutInflater().inflate(R.layout.dialog_filter_exports_options, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(dialogSettings.entryList.getNonNullActivity(), R.style.dialog_theme);
            builder.setView(checkBoxView);
            final TextView title2 = CommonMethods.createDialogTitle(dialogSettings.entryList.getNonNullActivity(), dialogSettings.entryList.getNonNullActivity().getString(R.string.export));
            builder.setCustomTitle(title2);
            final AlertDialog alertDialog = builder.show();

            checkBoxView.findViewById(journald.com.techproductstrategy.www.R.id.export_all).setOnClickListener(v -> {
                exportPDF(true);
                alertDialog.dismiss();
            });

            checkBoxView.findViewById(journald.com.techproductstrategy.www.R.id.export_filtered).setOnClickListener(v -> {
                exportPDF(false);
                alertDialog.dismiss();
            });
        }
    }

    /**
     * The device name lives in default preferences under device_name and defaults to Build.MODEL.
     * The generic text-input layout is reused through its tl_promo_code input. Empty text is not
     * stored, but the confirmation snackbar still shows and the dialog still closes.
     */
    private void showRenameDialog() {
        View rateView = getNonNullActivity().getLayoutInflater().inflate(R.layout.dialog_text_input, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getNonNullActivity(), R.style.dialog_theme);
        builder.setView(rateView);
        final TextView title = CommonMethods.createDialogTitle(getNonNullActivity(), getNonNullActivity().getString(R.string.device_name));
        builder.setCustomTitle(title);
        final AlertDialog alertDialog = builder.show();
        final TextInputLayout input = rateView.findViewById(R.id.tl_promo_code);

        final EditText editText = input.getEditText();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        if(editText!=null)
        {
            editText.setText(prefs.getString("device_name", Build.MODEL));
        }
        final Button positive = rateView.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_positive), negative = rateView.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_negative);

        positive.setOnClickListener(v -> {
            if (editText != null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
                String text = editText.getText().toString();
                if (text.length() > 0) {
                    // apply writes the preference asynchronously, so the on-screen label is
                    // updated directly rather than re-read from preferences.
                    sharedPreferences.edit().putString("device_name", text).apply();
                    ((TextView)getNonNullActivity().findViewById(R.id.tv_device_name)).setText(text);
                }
            }

            Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), getString(R.string.notify_set, getString(R.string.device_name)), Snackbar.LENGTH_SHORT);
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
            alertDialog.dismiss();
        });

        negative.setOnClickListener(v -> alertDialog.dismiss());
    }

    /**
     * Text export follows the same filter routing. Its null column flags are never used because
     * the text path ignores them.
     */
    private void showTXTDialog() {

        DataFilter filterData =((ActivityMain)getNonNullActivity()).getListFragment().getFilterData();
        if(filterData!=null)
        {
            if(filterData.isFiltered)
            {
                showTXTFilterDialog();
            }
            else
            {
                showExportOptionsDialog(false, null, null);
            }
        }
        else
        {
            showExportOptionsDialog(false, null, null);
        }
    }

    /**
     * "Filtered" hands the list's current entries to the destination dialog; "all" passes null.
     */
    private void showTXTFilterDialog(){
        if (dialogSettings.entryList != null) {
            View checkBoxView = dialogSettings.entryList.getNonNullActivity().getLayoutInflater().inflate(R.layout.dialog_filter_exports_options, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(dialogSettings.entryList.getNonNullActivity(), R.style.dialog_theme);
            builder.setView(checkBoxView);
            final TextView title2 = CommonMethods.createDialogTitle(dialogSettings.entryList.getNonNullActivity(), dialogSettings.entryList.getNonNullActivity().getString(R.string.export));
            builder.setCustomTitle(title2);
            final AlertDialog alertDialog = builder.show();

            checkBoxView.findViewById(journald.com.techproductstrategy.www.R.id.export_all).setOnClickListener(v -> {
                showExportOptionsDialog(false, null, null);
                alertDialog.dismiss();
            });

            checkBoxView.findViewById(journald.com.techproductstrategy.www.R.id.export_filtered).setOnClickListener(v -> {
                showExportOptionsDialog(false, FragmentEntryList.getEntries(), null);
                alertDialog.dismiss();
            });
        }
    }

    /**
     * Opens the default Realm and hands it to the form picker. On success the open instance stays
     * with the picker; this method closes it only when showFormPickerDialog throws.
     */
    public static void uploadForm(FragmentActivity context) {
        final Realm realm = Realm.getDefaultInstance();
        try {
            ExportImportUtils.showFormPickerDialog(context, null, realm, true);
        } catch (Exception e) {
            realm.close();
            e.printStackTrace();
        }
    }

    @Override
    public int getTitleID() {
        return R.string.import_export;
    }

    /**
     * Routes row clicks. PDF export requires a subscription. Auto-export skips the subscription
     * check in kiosk mode; otherwise it needs both a subscription and a non-null dialogSettings
     * before opening the data-collection dialog.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.s_export) {
            showExportDialog();
        } else if (id == R.id.s_export_csv) {
            showCSVDialog();
        } else if (id == R.id.s_export_doc) {
            showTXTDialog();
        } else if (id == R.id.s_export_pdf) {
            if (BillingUtilities.Companion.isSubscribed()) {
                showPDFDialog();
            } else {
                DialogSettings.Companion.showSubscriptionDialog(getNonNullActivity());
            }
        } else if (id == R.id.s_import) {
            showImportDialog();
        } else if (id == R.id.s_auto_export) {
            if (BaseApp.isKiosk) {
                dialogSettings.showDataCollectionDialog(this);
            } else {
                if (BillingUtilities.Companion.isSubscribed()) {
                    if (dialogSettings != null) {
                        dialogSettings.showDataCollectionDialog(this);
                    } else {
                        Toast.makeText(getNonNullActivity(), R.string.general_error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    DialogSettings.Companion.showSubscriptionDialog(getNonNullActivity());
                }
            }
        } else if (id == R.id.s_download) {
            showDownloadDialog(getNonNullActivity(), false, null);
        } else if (id == R.id.s_upload) {
            uploadForm(getNonNullActivity());
        } else if (id == R.id.s_device_name) {
            showRenameDialog();
        }
    }

    /**
     * When dialogSettings is null, finish is called but setup still runs and the view is returned.
     * The click list collects every row, including the device-name row, which is made visible only
     * in kiosk mode. The PDF row is wired only on KitKat or later, and auto-export is hidden in
     * kiosk mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_settings_import_export, container, false);
        if (dialogSettings == null) {
            finish();
        }
        ArrayList<View> views = new ArrayList<>();
        views.add(view.findViewById(R.id.s_export));
        views.add(view.findViewById(R.id.s_import));
        views.add(view.findViewById(R.id.s_auto_export));
        views.add(view.findViewById(R.id.s_export_csv));
        views.add(view.findViewById(R.id.s_download));
        views.add(view.findViewById(R.id.s_upload));
        views.add(view.findViewById(R.id.s_export_doc));
        views.add(view.findViewById(R.id.s_device_name));
        if (BaseApp.isKiosk) {
            view.findViewById(R.id.s_device_name).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.tv_device_name)).setText(PreferenceManager.getDefaultSharedPreferences(getNonNullActivity()).getString("device_name", Build.MODEL));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            views.add(view.findViewById(R.id.s_export_pdf));
        } else {
            view.findViewById(R.id.s_export_pdf).setVisibility(View.GONE);
        }
        if (BaseApp.isKiosk) {
            view.findViewById(R.id.s_auto_export).setVisibility(View.GONE);
        }
        for (View tempView : views) {
            tempView.setOnClickListener(this);
        }
        // Syncs the auto-export checkbox from preferences every time the view is created.
        checkScheduledExport();

        // Kiosk mode unlocks paid rows without asking billing and leaves initialPremium false. A
        // subscriber gets the same unlock and the flag is set, so onResume skips its own check.
        if (dialogSettings != null) {
            if(BaseApp.isKiosk)
            {
                activateProFeatures();
            }else if (BillingUtilities.Companion.isSubscribed()) {
                activateProFeatures();
                initialPremium = true;

            }
        }
        return view;
    }

    /**
     * While the paid rows are still locked, every resume asks billing again. This lets a purchase
     * made elsewhere unlock the rows on return; a failed check leaves them as they are.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (dialogSettings != null && !initialPremium) {
            OnCompleteListener listener = new OnCompleteListener() {
                @Override
                public void onCompleted() {
                    activateProFeatures();
                    initialPremium = true;
                }

                @Override
                public void onFailed() {
                }
            };
            BillingUtilities.Companion.doIfSubscribed(getNonNullActivity(),dialogSettings, listener);
        }
    }

    /**
     * Handles picks from the import and export pickers. Each Drive entry or form row maps to
     * entryList.saveFile with a flag triple: import forms (false,false,false), import entries
     * (false,false,true), export entries (true,false,true), export forms (true,false,false). Drive
     * lists go through toDriveLists. Every branch does nothing when entryList is null.
     */
    @Override
    public void optionClicked(int id) {
        if (id == R.id.s_import_forms_from_drive) {
            if (dialogSettings.entryList != null) {
                dialogSettings.entryList.saveFile(false, false, false);
            }
        } else if (id == R.id.s_import_from_drive) {
            if (dialogSettings.entryList != null) {
                dialogSettings.entryList.saveFile(false, false, true);
            }
        } else if (id == R.id.s_import_lists_from_drive) {
            if (dialogSettings.entryList != null) {
                dialogSettings.entryList.toDriveLists();
            }
        } else if (id == R.id.s_import_attachments) {
            if (dialogSettings.entryList != null) {
                // The attachment transfer gets a new GoogleDriveRESTApi stored on the list
                // fragment. CONNECTION_MODE is set there before the request starts, and the import
                // asks Drive for application/zip files.
                dialogSettings.entryList.googleDriveRESTApi = new GoogleDriveRESTApi();
                dialogSettings.entryList.CONNECTION_MODE = FragmentEntryList.IMPORT_ATTACHMENT_CODE;
                dialogSettings.entryList.googleDriveRESTApi.importFile(getNonNullActivity(), "application/zip");
            }
        } else if (id == R.id.s_export_to_drive) {
            if (dialogSettings.entryList != null) {
                dialogSettings.entryList.saveFile(true, false, true);
            }
        } else if (id == R.id.s_export_forms_to_drive) {
            if (dialogSettings.entryList != null) {
                dialogSettings.entryList.saveFile(true, false, false);
            }
        } else if (id == R.id.s_export_attachments) {
            if (dialogSettings.entryList != null) {
                // The export mirrors the import: it stores a new API object, sets
                // EXPORT_ATTACHMENT_CODE and passes that same mode into saveFile.
                dialogSettings.entryList.googleDriveRESTApi = new GoogleDriveRESTApi();
                dialogSettings.entryList.CONNECTION_MODE = FragmentEntryList.EXPORT_ATTACHMENT_CODE;
                dialogSettings.entryList.googleDriveRESTApi.saveFile(getNonNullActivity(), dialogSettings.entryList.CONNECTION_MODE);
            }
        }
    }

    /**
     * Called back after the data-collection dialog, so the checkbox reflects any scheduled-export
     * flags it changed.
     */
    @Override
    public void updateData() {
        checkScheduledExport();
    }
}
