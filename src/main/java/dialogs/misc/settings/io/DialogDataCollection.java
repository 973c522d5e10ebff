/*
 * Runs a full-screen screen for exporting collected entries. The user picks TXT, CSV and JSON
 * formats, a file name for Google Drive uploads, email recipients, an upload time, a day-count
 * range and weekdays. The user can then either export at once through UploadPusher or save the
 * choices into the default SharedPreferences. Each per-schedule preference key is the schedule ID
 * followed by a fixed name, and saving writes those keys, adds a non-empty ID to the
 * "upload_schedules" set and posts a ScheduledUpload for that ID. In kiosk mode the main screen
 * also lists saved schedules; opening one, or adding one, pushes another instance of this class
 * flagged newSchedule, whose save refreshes the parent's list through updateDataListener.
 * onCreateView must run before the other instance methods, since they read the inflated view
 * field.
 */
package dialogs.misc.settings.io;

import activities.abstracts.AbstractActivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import dialogs.FullScreenDialog;

import fragments.FragmentEntryList;

import interfaces.listeners.ActivityResultListener;
import interfaces.listeners.OnCompleteListener;
import interfaces.listeners.UpdateDataListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import mirovan.tpsllc.peiggs.mirovan.R;

import org.apache.commons.lang3.StringUtils;

import services.scheduled_upload.ScheduledUpload;
import services.scheduled_upload.UploadPusher;

import utilities.app.BaseApp;
import utilities.io.GoogleDriveRESTApi;
import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;

/**
 * A basic {@link FullScreenDialog} object for dialog with data collection (export settings).
 *
 * {@link ScheduledUpload} is reinitiated whenever this dialog is saved.
 *
 */

public class DialogDataCollection extends FullScreenDialog implements View.OnClickListener,
        ActivityResultListener {

    /**
     * Set by setEmailText when it checks the email box itself, so the box's listener skips opening
     * the email dialog once; the listener clears it again right after.
     */
    private boolean blockEmailDialog;
    /**
     * Weekday IDs "1" to "7", matching day_1 to day_7, that clickDay has toggled into the set;
     * saved as-is under schedule_days.
     */
    private final Set<String> days = new HashSet<>();
    /**
     * When set, it is registered with this dialog as its ActivityResultListener and given the
     * GoogleDriveRESTApi used for the Drive sign-in.
     */
    public FragmentEntryList fragmentEntryList;
    /**
     * True in an instance pushed by addNewSchedule: it edits the keys of newScheduleID, hides the
     * schedule list and uses the second finish menu.
     */
    private boolean newSchedule = false;
    /**
     * Only read when newSchedule is true; it selects the edit title and the edited snackbar
     * instead of the added ones.
     */
    private boolean editNewSchedule = false;
    /**
     * Key prefix of the schedule being added or edited; a new one gets a random UUID followed by
     * "_".
     */
    private String newScheduleID = "";
    /**
     * Shown while connecting to Google Drive; its progress value 99 marks that the connection
     * already ended, which connectingDialog checks.
     */
    ProgressDialog progressDialog;
    /**
     * Called at the end of save; addNewSchedule points it at the parent's renewScheduleList.
     */
    public UpdateDataListener updateDataListener;
    /**
     * Root of the inflated layout, set in onCreateView; the methods that look up views through it
     * must not run before that.
     */
    private View view;

    /*values to be saved*/
    private Date alarmTime = null;
    /**
     * Time read from preferences in setup and used only as the time picker's starting value;
     * alarmTime holds a time picked in this session and is the only one save writes.
     */
    private Date setTime = null;
    /**
     * Number of email exports started in the last 60 seconds; each export adds 1 and a delayed
     * task takes it off again a minute later.
     */
    private int emailSpamCount = 0;
    /**
     * Comma-separated recipients after validation and whitespace removal; empty means no address,
     * and save then removes the email keys.
     */
    private String email = "";
    /**
     * Upload file name from uploadFilesDialog; save removes the stored key when it is empty.
     */
    private String file = "";
    /**
     * Format flags shared by the email dialog and the file dialog; both dialogs switch csv on when
     * all three end up false.
     */
    private boolean txt;
    private boolean csv;
    private boolean json;
    private boolean emailInRealTime;

    /**
     * Default constructor.
     */

    public DialogDataCollection() {
    }

    /**
     * Add new schedule item.
     * @param scheduleID the id.
     * @param editNewSchedule whether an existing schedule is being edited.
     */
    private void addNewSchedule(String scheduleID, boolean editNewSchedule) {
        // A separate instance is built, so the child's fields and view stay independent of this
        // one; the child's save calls back into this instance's renewScheduleList to redraw the
        // list.
        DialogDataCollection DialogDataCollection = new DialogDataCollection();
        DialogDataCollection.newScheduleID = scheduleID;
        DialogDataCollection.updateDataListener = this::renewScheduleList;
        DialogDataCollection.newSchedule = true;
        DialogDataCollection.editNewSchedule = editNewSchedule;

        // The child is added over the activity content and put on the back stack, so going back
        // returns to this list screen.
        FragmentTransaction fragmentTransaction =
                getNonNullActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.add(android.R.id.content, DialogDataCollection)
                .addToBackStack(getString(R.string.scheduled_uploads))
                .commit();
    }

    /**
     * Add a new schedule item to the view.
     * @param layout the container of the schedule items.
     * @param layoutInflater the layout inflater.
     * @param sharedPreferences the sharedPreferences.
     * @param id the id.
     */
    private void addNewScheduleToList(final FlexboxLayout layout,
          LayoutInflater layoutInflater, final SharedPreferences sharedPreferences, final String id) {
        // Each item is inserted at index 0, so items always sit before whatever the layout already
        // held and its last child stays at the end, which renewScheduleList relies on.
        final View layoutSchedule = layoutInflater.inflate(R.layout.layout_schedule, null);
        layout.addView(layoutSchedule, 0);
        final TextView lblScheduledTitle = layoutSchedule.findViewById(R.id.lbl_schedule_title);
        final TextView lblScheduledTime = layoutSchedule.findViewById(R.id.lbl_schedule_time);
        lblScheduledTitle.setText(sharedPreferences.getString(id + "schedule_name", ""));
        String timeText = null;
        try {
            // Times are stored in US "h:mm a" form such as "8:00 PM" and shown in the app locale's
            // short time style, e.g. 20:00 in a locale that uses the 24-hour clock.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
            // A missing key yields "", which parse rejects with a ParseException, so the label
            // falls back to the eight_pm string.
            String time = sharedPreferences.getString(id + "scheduled_data_time", "");
            if (time != null) {
                Date date = sdf.parse(time);
                if (date != null) {
                    timeText = DateFormat.getTimeInstance(DateFormat.SHORT, AbstractActivity.locale).format(date);
                } else {
                    timeText = getString(R.string.eight_pm);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
            timeText = getString(R.string.eight_pm);
        }

        lblScheduledTime.setText(timeText);

        // The time label is greyed out when neither the scheduled upload nor the email option is
        // on for this ID.
        if (!sharedPreferences.getBoolean(id + "scheduled_data", false) &&
                !sharedPreferences.getBoolean(id + "scheduled_data_email", false)) {
            lblScheduledTime.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
        }

        final View llNewSchedule = layoutSchedule.findViewById(R.id.ll_new_schedule);
        // Tapping the item opens an edit child for the same ID; the delete icon asks for
        // confirmation before removing it.
        llNewSchedule.setOnClickListener(v -> addNewSchedule(id, true));
        final ImageView ivDelete = layoutSchedule.findViewById(R.id.iv_delete);
        ivDelete.setOnClickListener(view -> deleteScheduleDialog(sharedPreferences, id, layoutSchedule));
    }

    /**
     * Click day on calendar.
     * @param v selected view.
     * @param day selected day.
     */
    private void clickDay(View v, String day) {
        // Toggles the day: a day not yet in the set is added and drawn in the disabled text color,
        // and tapping it again removes it and restores the accent color.
        if (!days.contains(day)) {
            RelativeLayout relativeLayout = (RelativeLayout) v;
            TextView lblDay = (TextView) relativeLayout.getChildAt(0);
            lblDay.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
            days.add(day);
        } else {
            RelativeLayout relativeLayout = (RelativeLayout) v;
            TextView lblDay = (TextView) relativeLayout.getChildAt(0);
            lblDay.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.colorAccent));
            days.remove(day);
        }
    }

    /**
     * Delays connecting dialog.
     *
     * @param progressDialog the ProgressDialog.
     */
    public static void connectingDialog(final ProgressDialog progressDialog) {
        // After one second the dialog is shown only if the connection has not already ended. If
        // onCompleted or onFailed already set progress 99, the dialog is dismissed instead, so a
        // fast connection never flashes it.
        new android.os.Handler().postDelayed(() -> {
            if (progressDialog.getProgress() != 99) {
                progressDialog.show();
            } else {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }, 1000);
    }

    /**
     * Opens the dialog confirming the deletion of a schedule.
     * @param layoutSchedule the view of the schedule item.
     * @param sharedPreferences the sharedPreferences.
     * @param id the id.
     */
    private void deleteScheduleDialog(final SharedPreferences sharedPreferences, final String id,
                                      final View layoutSchedule) {
        final View view = getNonNullActivity().getLayoutInflater().inflate(R.layout.dialog_prompt_choice, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getNonNullActivity(), R.style.dialog_theme)
                .setCustomTitle(CommonMethods.createDialogTitle(getNonNullActivity(), getString(R.string.delete)))
                .setCancelable(true).setView(view);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The prompt dialog is shown before its buttons are wired, which works because the
        // listeners are set on views already inside it.
        final TextView lblPrompt = view.findViewById(R.id.lbl_prompt);
        lblPrompt.setText(getString(R.string.delete_schedule));

        final Button btnDelete = view.findViewById(R.id.btn_prompt_positive);
        btnDelete.setOnClickListener(view1 -> {
            // The preferences are removed first, then the item is only hidden, not removed from
            // the layout; a later renewScheduleList clears it along with the other items.
            removeSchedule(sharedPreferences, id);
            layoutSchedule.setVisibility(View.GONE);
            Snackbar snackBar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content),
                    getString(R.string.notify_deleted, getString(R.string.object_schedule)), Snackbar.LENGTH_SHORT);
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackBar);
            alertDialog.dismiss();
        });
        btnDelete.setText(getString(R.string.delete));
        CommonMethods.legacyButton(btnDelete, getNonNullActivity());

        final Button btnCancel = view.findViewById(R.id.btn_prompt_negative);
        btnCancel.setText(getString(R.string.cancel));
        btnCancel.setOnClickListener(view1 -> alertDialog.dismiss());
    }

    /**
     * Opens the dialog for the email addresses and export formats; invalid addresses are discarded.
     */
    private void emailCheckboxDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getNonNullActivity(), R.style.dialog_theme);
        View otherView = getNonNullActivity().getLayoutInflater().inflate(R.layout.dialog_email, null);
        builder.setView(otherView);
        builder.setCustomTitle(CommonMethods.createDialogTitle(getNonNullActivity(), getString(R.string.export)));

        // The field starts with the current recipients, so reopening the dialog keeps earlier
        // addresses.
        final TextInputLayout tlEmail = otherView.findViewById(R.id.tl_email);
        tlEmail.setTypeface(CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_semibold));
        if (email.length() > 0 && tlEmail.getEditText() != null) {
            tlEmail.getEditText().setText(email);
        }
        tlEmail.requestFocus();

        final CheckBox cbReadable = otherView.findViewById(R.id.cb_upload_readable);
        final CheckBox cbCSV = otherView.findViewById(R.id.cb_upload_csv);
        final CheckBox cbJSON = otherView.findViewById(R.id.cb_upload_json);
        // jumpDrawablesToCurrentState skips the check animation, so each box opens already showing
        // the saved state.
        cbReadable.setChecked(txt);
        cbReadable.jumpDrawablesToCurrentState();
        cbCSV.setChecked(csv);
        cbCSV.jumpDrawablesToCurrentState();
        cbJSON.setChecked(json);
        cbJSON.jumpDrawablesToCurrentState();

        Typeface typeface = CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_normal);
        cbReadable.setTypeface(typeface);
        cbCSV.setTypeface(typeface);
        cbJSON.setTypeface(typeface);

        final AlertDialog alertDialog = builder.show();

        // The real-time email option is made visible only in kiosk mode, but its state is read on
        // every save.
        if (BaseApp.isKiosk) {
            Typeface normalTypeface = CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_normal);
            CheckBox cbEmailInRealTime = otherView.findViewById(R.id.cb_email_in_real_time);
            cbEmailInRealTime.setTypeface(normalTypeface);
            cbEmailInRealTime.setVisibility(View.VISIBLE);
            cbEmailInRealTime.setChecked(emailInRealTime);
        }

        showKeyboard(getNonNullActivity());

        otherView.findViewById(R.id.btn_prompt_positive).setOnClickListener(v -> {
            EditText editText = tlEmail.getEditText();
            if (editText != null) {
                email = editText.getText().toString();
            }

            String[] splitTargetText = email.split(",");
            if (splitTargetText.length > 1) {
                for (String s : splitTargetText) {
                    if (!Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches()) {
                        email = "";
                    }
                }
            } else {
                if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
                    email = "";
                }
            }
            CheckBox cbEmailInRealTime = otherView.findViewById(R.id.cb_email_in_real_time);
            emailInRealTime = cbEmailInRealTime.isChecked();
            email = StringUtils.deleteWhitespace(email);
            timedHideKeyboard(getNonNullActivity());

            txt = cbReadable.isChecked();
            csv = cbCSV.isChecked();
            json = cbJSON.isChecked();

            // At least one format is always kept: unchecking all three falls back to CSV alone.
            if (!txt && !csv && !json) {
                csv = true;
            }

            // Shows the result on the main screen and checks its email box without reopening this
            // dialog.
            this.setEmailText(email, true);
            alertDialog.dismiss();
        });

        // cbEmail belongs to the main screen's view, not this dialog. The cancel button, back and
        // tapping outside all uncheck it, so email stays off unless this dialog is saved.
        final CheckBox cbEmail = view.findViewById(R.id.cb_upload_email);
        otherView.findViewById(R.id.btn_prompt_negative).setOnClickListener(v -> {
            cbEmail.setChecked(false);
            alertDialog.dismiss();
            timedHideKeyboard(getNonNullActivity());
        });

        Button btnCancel = otherView.findViewById(R.id.btn_prompt_negative);
        btnCancel.setText(R.string.cancel);
        Button btnSave = otherView.findViewById(R.id.btn_prompt_positive);
        btnSave.setText(R.string.save);

        alertDialog.setOnCancelListener(dialog -> cbEmail.setChecked(false));
    }

    /**
     * CALLED: from {@link #setup(Context, String)}. Older versions.
     */

    private void legacy() {
        // Only before Lollipop is the upload button's background tinted with the primary color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Button btnUploadSubmissions = view.findViewById(R.id.btn_upload_submissions);
            Drawable backDrawable = DrawableCompat.wrap(btnUploadSubmissions.getBackground());
            DrawableCompat.setTint(backDrawable, CommonMethods.getColor(getNonNullActivity(), R.attr.colorPrimary));
        }
    }

    /**
     * Loads the saved schedules into the schedule list.
     */
    private void loadNewSchedules() {
        // Runs only on the main screen, since child instances hide the list. IDs come from a set,
        // so their order is unspecified, and inserting each one at index 0 reverses that order on
        // screen.
        if (!newSchedule) {
            FlexboxLayout layout = view.findViewById(R.id.fb_uploads);
            LayoutInflater layoutInflater = (LayoutInflater)
                    getNonNullActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
                Set<String> listSchedules = sharedPreferences.getStringSet("upload_schedules", Collections.<String>emptySet());
                if (listSchedules != null) {
                    List<String> schedules = new ArrayList<>(listSchedules);
                    if (schedules.size() > 0) {
                        for (String id : schedules) {
                            addNewScheduleToList(layout, layoutInflater, sharedPreferences, id);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removed the schedule using id passed.
     * @param id the schedule id.
     * @param sharedPreferences is the sharedPreferences.
     */
    private static void removeSchedule(SharedPreferences sharedPreferences, String id) {
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The ID is dropped from a copied list, and a new set is written back instead of
            // editing the returned one.
            Set<String> timeSlotList = sharedPreferences.getStringSet("upload_schedules", Collections.<String>emptySet());
            if (timeSlotList != null) {
                List<String> listAllTime = new ArrayList<>(timeSlotList);
                listAllTime.remove(id);
                editor.putStringSet("upload_schedules", new HashSet<>(listAllTime));
            }

            // Removes each of the twelve per-schedule keys that save writes for this ID.
            editor.remove(id + "scheduled_data");
            editor.remove(id + "scheduled_data_csv");
            editor.remove(id + "scheduled_data_text");
            editor.remove(id + "scheduled_data_json");
            editor.remove(id + "scheduled_data_email");
            editor.remove(id + "scheduled_data_time");
            editor.remove(id + "scheduled_file_name");
            editor.remove(id + "scheduled_email");
            editor.remove(id + "scheduled_email_in_real_time");
            editor.remove(id + "schedules_time_frame");
            editor.remove(id + "schedule_name");
            editor.remove(id + "schedule_days");

            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the current list of schedules and loads it again.
     */
    private void renewScheduleList() {
        // Child instances have no list to refresh.
        if (!newSchedule) {
            FlexboxLayout flexboxLayout = view.findViewById(R.id.fb_uploads);
            // Keeps only the last child, the one every schedule item is inserted before, then
            // rebuilds the items from preferences; e.g. with 3 items plus that child, 3 views are
            // removed.
            if (flexboxLayout.getChildCount() > 1) {
                flexboxLayout.removeViews(0, flexboxLayout.getChildCount() - 1);
            }
            loadNewSchedules();
        }
    }

    /**
     * Saves the schedule settings.
     * @param context the context.
     * @param scheduleID the schedule id.
     */
    private void save(Context context, String scheduleID) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        final CheckBox cbDaily = view.findViewById(R.id.cb_upload_daily);
        final CheckBox cbEmail = view.findViewById(R.id.cb_upload_email);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // scheduled_data follows the daily box and scheduled_data_email follows the email box; the
        // format flags come from whatever the two dialogs last set.
        editor.putBoolean(scheduleID + "scheduled_data", cbDaily.isChecked());
        editor.putBoolean(scheduleID + "scheduled_data_csv", csv);
        editor.putBoolean(scheduleID + "scheduled_data_text", txt);
        editor.putBoolean(scheduleID + "scheduled_data_json", json);
        editor.putBoolean(scheduleID + "scheduled_data_email", cbEmail.isChecked());

        // Only a child instance stores a name, which it takes from the schedule name field.
        if (newSchedule) {
            final TextInputLayout tlScheduleName = view.findViewById(R.id.tl_schedule_name);
            String scheduleName = "";
            if (tlScheduleName.getEditText() != null) {
                scheduleName = tlScheduleName.getEditText().getText().toString();
            }
            editor.putString(scheduleID + "schedule_name", scheduleName);

            if (editNewSchedule) {
                Snackbar snackBar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content),
                        getString(R.string.notify_edited, getString(R.string.object_schedule)), Snackbar.LENGTH_SHORT);
                CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackBar);
            } else {
                Snackbar snackBar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content),
                        getString(R.string.notify_added, getString(R.string.object_schedule)), Snackbar.LENGTH_SHORT);
                CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackBar);
            }
        }

        // Only a time picked in this session is written, so an untouched screen keeps its stored
        // time; a missing time is later shown as 8 PM.
        if (alarmTime != null) {
            // For example, 20:05 is stored as "8:05 PM", the same format setup and
            // addNewScheduleToList parse.
            String s = new SimpleDateFormat("h:mm a", Locale.US).format(alarmTime);
            editor.putString(scheduleID + "scheduled_data_time", s);
        }

        // An empty value removes the key rather than storing "", so readers fall back to their own
        // defaults.
        if (file.length() > 0) {
            editor.putString(scheduleID + "scheduled_file_name", file);
        } else {
            editor.remove(scheduleID + "scheduled_file_name");
        }

        // The real-time flag is only kept together with an address.
        if (email.length() > 0) {
            editor.putString(scheduleID + "scheduled_email", email);
            editor.putBoolean(scheduleID + "scheduled_email_in_real_time", emailInRealTime);
        } else {
            editor.remove(scheduleID + "scheduled_email");
            editor.remove(scheduleID + "scheduled_email_in_real_time");
        }

        Spinner spinner = view.findViewById(R.id.dropdown_menu);
        // Stores the spinner position itself, while uploadSubmissions passes position + 1 to
        // UploadPusher.
        int nOfDays = spinner.getSelectedItemPosition();
        editor.putInt(scheduleID + "schedules_time_frame", nOfDays);
        editor.putStringSet(scheduleID + "schedule_days", days);

        // Only prefixed IDs join upload_schedules. The main screen saves with an empty ID, so its
        // keys are the bare names and it never appears in the list. An ID that is already in the
        // set is not added twice.
        if (scheduleID.length() > 0) {
            Set<String> timeSlotList = sharedPreferences.getStringSet("upload_schedules", Collections.<String>emptySet());
            if (timeSlotList != null) {
                List<String> listAllTime = new ArrayList<>(timeSlotList);
                if (!listAllTime.contains(scheduleID)) {
                    listAllTime.add(scheduleID);
                }
                editor.putStringSet("upload_schedules", new HashSet<>(listAllTime));
            }
        }

        // commit writes synchronously, so the values are in place before the posted
        // ScheduledUpload runs later from the handler's queue.
        editor.commit();
        new Handler().post(new ScheduledUpload(context, scheduleID));
        AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "scheduled_data",
                "Scheduled uploads options saved");
        // Lets a parent list redraw before this screen closes.
        if (updateDataListener != null) {
            updateDataListener.updateData();
        }
        this.finish();
    }

    /**
     * Shows the upload time.
     * @param alarmTime the time to show.
     */
    private void setAlarmTime(Date alarmTime) {
        // Formats the time in the app locale's short style, e.g. 8:00 PM in a US locale, and
        // writes it into the upload time label.
        String timeText = "";
        final java.text.DateFormat df =
                DateFormat.getTimeInstance(DateFormat.SHORT, AbstractActivity.locale);
        timeText = df.format(alarmTime);
        final TextView lblAlarmTime = view.findViewById(R.id.lbl_upload_time);
        lblAlarmTime.setText(timeText);
    }

    /**
     * Shows the email and optionally checks the email box without opening the email dialog.
     * @param email the email address(es).
     * @param showDialog whether the email box should be checked.
     */
    private void setEmailText(String email, boolean showDialog) {
        // An empty address shows the no_email text; only the local copy is replaced, and the email
        // field stays empty.
        if (email.isEmpty()) {
            email = getString(R.string.no_email);
        }
        final TextView lblEmail = view.findViewById(R.id.lbl_email);
        lblEmail.setText(email);
        final CheckBox cbEmail = view.findViewById(R.id.cb_upload_email);
        // When the box is already checked, setChecked fires no change event, so the flag is set
        // only when the listener will consume it.
        if (showDialog && !cbEmail.isChecked()) {
            blockEmailDialog = true;
            cbEmail.setChecked(true);
        }
    }

    /**
     * Setting up the view.
     */
    private void setup(Context context, String scheduleID) {
        Typeface typeface = CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_normal);
        setupSpinner();

        CheckBox cbDaily = view.findViewById(R.id.cb_upload_daily);
        CheckBox cbEmail = view.findViewById(R.id.cb_upload_email);
        cbDaily.setTypeface(typeface);
        cbEmail.setTypeface(typeface);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Check states are restored before their listeners are attached, so loading a checked box
        // does not open the email dialog or the Drive dialog.
        cbDaily.setChecked(sharedPreferences.getBoolean(scheduleID + "scheduled_data", false));

        // With no saved values all three formats start on and real-time email starts off.
        txt = sharedPreferences.getBoolean(scheduleID + "scheduled_data_text", true);
        csv = sharedPreferences.getBoolean(scheduleID + "scheduled_data_csv", true);
        json = sharedPreferences.getBoolean(scheduleID + "scheduled_data_json", true);
        emailInRealTime = sharedPreferences.getBoolean(scheduleID + "scheduled_email_in_real_time", false);
        cbEmail.setChecked(sharedPreferences.getBoolean(scheduleID + "scheduled_data_email", false));

        Spinner spinner = view.findViewById(R.id.dropdown_menu);
        spinner.setSelection(sharedPreferences.getInt(scheduleID + "schedules_time_frame", 0));

        email = sharedPreferences.getString(scheduleID + "scheduled_email", "");
        file = sharedPreferences.getString(scheduleID + "scheduled_file_name", "");

        setEmailText(email, false);

        cbEmail.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // A check made by the user opens the email dialog; a check made by setEmailText is
                // let through once without it.
                if (!blockEmailDialog) {
                    emailCheckboxDialog();
                }
                blockEmailDialog = false;
            }
        });

        // Checking the daily upload starts the Drive sign-in and then asks for a file name;
        // unchecking does nothing here.
        cbDaily.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showUploadFilesDialog();
            }
        });

        // A stored time is parsed back from "h:mm a" into setTime and shown; a missing time shows
        // 8 PM, and a parse failure is only logged, leaving the label as laid out.
        String timeText = sharedPreferences.getString(scheduleID + "scheduled_data_time", null);

        if (timeText != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
                setTime = sdf.parse(timeText);
                setAlarmTime(setTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            TextView lblAlarmTime = view.findViewById(R.id.lbl_upload_time);
            lblAlarmTime.setText(CommonMethods.get8PMText());
        }

        view.findViewById(R.id.lbl_upload_time).setOnClickListener(this);
        view.findViewById(R.id.btn_upload_submissions).setOnClickListener(this);
        view.findViewById(R.id.btn_new_schedule).setOnClickListener(this);
        view.findViewById(R.id.ll_email).setOnClickListener(this);

        List<View> listViews = new ArrayList<View>();
        listViews.add(view.findViewById(R.id.day_1));
        listViews.add(view.findViewById(R.id.day_2));
        listViews.add(view.findViewById(R.id.day_3));
        listViews.add(view.findViewById(R.id.day_4));
        listViews.add(view.findViewById(R.id.day_5));
        listViews.add(view.findViewById(R.id.day_6));
        listViews.add(view.findViewById(R.id.day_7));
        // Day views are matched by position: index 0 is "1" and index 6 is "7". Each saved day is
        // replayed through clickDay, which adds it to days and greys it out.
        Set<String> stringSetDaysOfWeek = sharedPreferences.getStringSet(scheduleID + "schedule_days", new HashSet<>());

        for (int i = 0; i < listViews.size(); i++) {
            listViews.get(i).setOnClickListener(this);
            if (stringSetDaysOfWeek != null) {
                if (stringSetDaysOfWeek.contains(String.valueOf(i + 1))) {
                    clickDay(listViews.get(i), String.valueOf(i + 1));
                }
            }
        }

        // Only kiosk mode shows the schedule list and the per-schedule name field; otherwise the
        // list is hidden.
        if (BaseApp.isKiosk) {
            loadNewSchedules();
            setupNewSchedule(view);
        } else {
            View fb_uploads = view.findViewById(R.id.fb_uploads);
            fb_uploads.setVisibility(View.GONE);
        }

        legacy();

    }

    private void setupNewSchedule(View view) {
        // A child hides the list and the new-schedule button, and shows the name field filled with
        // the saved name, which is empty for a new ID.
        if (newSchedule) {
            view.findViewById(R.id.fb_uploads).setVisibility(View.GONE);
            view.findViewById(R.id.btn_new_schedule).setVisibility(View.GONE);
            TextInputLayout tlScheduleName = DialogDataCollection.this.view.findViewById(R.id.tl_schedule_name);
            final SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
            if (tlScheduleName.getEditText() != null) {
                tlScheduleName.getEditText()
                        .setText(sharedPreferences.getString(newScheduleID + "schedule_name", ""));
            }
            tlScheduleName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates an adapting for the dropdown menu items.
     */

    private void setupSpinner() {
        // The choices come from the day_choices array, and the schedules_time_frame position
        // restored in setup indexes into them.
        String[] dayChoices = getNonNullActivity().getResources().getStringArray(R.array.day_choices);
        final List<String> choices = new ArrayList<>(Arrays.asList(dayChoices));
        Spinner dropdown = view.findViewById(R.id.dropdown_menu);
        
        final Typeface tf = CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_normal);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getNonNullActivity().getApplicationContext(),
                android.R.layout.simple_list_item_1, choices) {

            @NonNull
            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // The typeface is set only when a row is first inflated, because recycled rows
                // keep it.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getNonNullActivity());
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
                    // The system row layout is cast to TextView; if that fails, only the typeface
                    // is skipped.
                    try {
                        ((TextView) convertView).setTypeface(tf);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ((TextView) convertView).setText(choices.get(position));
                return convertView;
            }

            @NonNull
            @Override
            public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // The closed spinner uses the app's spinner_item layout, while the open list uses
                // the system row.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getNonNullActivity());
                    convertView = inflater.inflate(R.layout.spinner_item, null);

                    TextView textView = convertView.findViewById(R.id.lbl_list_item);
                    textView.setTypeface(tf);
                }
                TextView textView = convertView.findViewById(R.id.lbl_list_item);
                textView.setText(choices.get(position));
                return convertView;
            }
        };
        dropdown.setAdapter(adapter);

    }

    private void showTimePicker(Context context) {
        final Activity activity = getNonNullActivity();
        // The picked time is placed on today's date with seconds zeroed; only the hour and minute
        // last, since save keeps just "h:mm a".
        TimePickerDialog.OnTimeSetListener onTimeSetListener = (view, hourOfDay, minute) -> {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            alarmTime = calendar.getTime();
            Snackbar snackBar = Snackbar.make(activity.findViewById(android.R.id.content),
                    getString(R.string.notify_set, getString(R.string.field_time)), Snackbar.LENGTH_SHORT);
            CommonMethods.applyFontToSnackbar(activity, snackBar);
            setAlarmTime(alarmTime);
        };

        Calendar calendar = Calendar.getInstance();
        int hour;
        int minute;
        // The starting time is the one picked this session, then the stored one, and otherwise
        // 20:00.
        if (alarmTime != null) {
            calendar.setTime(alarmTime);
        } else {
            if (setTime != null) {
                calendar.setTime(setTime);
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, 20);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            }
        }

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        // Whether the picker shows 24-hour time follows the device setting.
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, onTimeSetListener, hour, minute,
                android.text.format.DateFormat.is24HourFormat(context));
        timePickerDialog.setCancelable(true);
        timePickerDialog.show();
    }

    /**
     * Signs in to Google Drive, then opens the dialog for name file attachments.
     */
    private void showUploadFilesDialog() {

        // Registers this dialog as the list fragment's ActivityResultListener, the interface whose
        // onActivityResult handles the sign-in request codes.
        if (fragmentEntryList != null) {
            fragmentEntryList.setActivityResultListener(this);
        }

        progressDialog = new ProgressDialog(getNonNullActivity(), R.style.dialog_theme);
        progressDialog.setMessage(getString(R.string.connecting_to_google_drive));
        OnCompleteListener listener = new OnCompleteListener() {

            // Both outcomes set progress to 99 before dismissing, so a pending connectingDialog
            // task dismisses instead of showing; only success goes on to the file name dialog.
            @Override
            public void onCompleted() {
                progressDialog.setProgress(99);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                uploadFilesDialog();
            }

            @Override
            public void onFailed() {
                progressDialog.setProgress(99);
                progressDialog.dismiss();
            }
        };

        GoogleDriveRESTApi googleDriveRESTApi = new GoogleDriveRESTApi();
        googleDriveRESTApi.setOnCompleteListener(listener);

        if (fragmentEntryList != null) {
            fragmentEntryList.CONNECTION_MODE = 0;
            fragmentEntryList.googleDriveRESTApi = googleDriveRESTApi;
        }

        // When signIn returns false, the progress dialog is scheduled through connectingDialog; a
        // true result schedules nothing here.
        if (!googleDriveRESTApi.signIn(getNonNullActivity(),
                false, 0)) {
            if (fragmentEntryList != null) {
                fragmentEntryList.setActivityResultListener(this);
            }
            connectingDialog(progressDialog);
        }
    }

    /**
     * Hides the keyboard 200 ms later rather than at once; an error while posting is only logged.
     */
    private void timedHideKeyboard(final Activity activity) {
        try {
            new android.os.Handler().postDelayed(() -> hideKeyboard(activity), 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the dialog for name file attachments.
     */
    private void uploadFilesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getNonNullActivity(), R.style.dialog_theme);
        View view = getNonNullActivity().getLayoutInflater().inflate(R.layout.dialog_export_options, null);
        builder.setView(view);
        builder.setCustomTitle(CommonMethods.createDialogTitle(getNonNullActivity(), getString(R.string.export)));

        final TextInputLayout tlFileName = view.findViewById(R.id.tl_file_name);
        tlFileName.setTypeface(CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_semibold));
        EditText editText = tlFileName.getEditText();
        if (editText != null) {
            // Prefilled with the current file name; leaving it empty and saving makes save remove
            // the stored name.
            editText.setText(file);
        }
        tlFileName.requestFocus();

        showKeyboard(getNonNullActivity());

        final CheckBox cbReadable = view.findViewById(R.id.cb_upload_readable);
        final CheckBox cbCSV = view.findViewById(R.id.cb_upload_csv);
        final CheckBox cbJSON = view.findViewById(R.id.cb_upload_json);
        cbReadable.setChecked(txt);
        cbReadable.jumpDrawablesToCurrentState();
        cbCSV.setChecked(csv);
        cbCSV.jumpDrawablesToCurrentState();
        cbJSON.setChecked(json);
        cbJSON.jumpDrawablesToCurrentState();

        Typeface normalTypeface = CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_normal);
        cbReadable.setTypeface(normalTypeface);
        cbCSV.setTypeface(normalTypeface);
        cbJSON.setTypeface(normalTypeface);

        AlertDialog alertDialog = builder.show();

        view.findViewById(R.id.btn_prompt_positive).setOnClickListener(v -> {
            EditText editText1 = tlFileName.getEditText();
            if (editText1 != null) {
                file = editText1.getText().toString();
            }

            txt = cbReadable.isChecked();
            csv = cbCSV.isChecked();
            json = cbJSON.isChecked();

            // As in the email dialog, when no format is checked, CSV alone is used.
            if (!txt && !csv && !json) {
                csv = true;
            }

            timedHideKeyboard(getNonNullActivity());
            alertDialog.dismiss();
        });

        // The cancel button, back and tapping outside all uncheck the daily box on the main view,
        // so the scheduled upload stays off unless this dialog is saved; unchecking fires no
        // dialog.
        view.findViewById(R.id.btn_prompt_negative).setOnClickListener(v -> {
            CheckBox cbDaily = DialogDataCollection.this.view.findViewById(R.id.cb_upload_daily);
            cbDaily.setChecked(false);
            alertDialog.dismiss();
            timedHideKeyboard(getNonNullActivity());
        });

        Button btnCancel = view.findViewById(R.id.btn_prompt_negative);
        btnCancel.setText(R.string.cancel);
        Button btnSave = view.findViewById(R.id.btn_prompt_positive);
        btnSave.setText(R.string.save);

        alertDialog.setOnCancelListener(dialog -> {
            CheckBox cbDaily = DialogDataCollection.this.view.findViewById(R.id.cb_upload_daily);
            cbDaily.setChecked(false);
        });

    }

    /**
     * Uploads submissions by invoking {@link UploadPusher}.
     */
    private void uploadSubmissions() {
        CheckBox cbEmail = view.findViewById(R.id.cb_upload_email);
        CheckBox cbDaily = view.findViewById(R.id.cb_upload_daily);
        Spinner spinner = view.findViewById(R.id.dropdown_menu);
        // Throttles email exports: with a count of 0 or 1 the export runs and the count rises, and
        // at 2 a wait message shows instead. E.g. two exports within a minute raise it to 2 and
        // block a third until the first 60-second timer lowers it to 1.
        if (cbEmail.isChecked() && emailSpamCount > 1) {
            Snackbar snackBar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content),
                    getString(R.string.please_wait_a_few_seconds), Snackbar.LENGTH_LONG);
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackBar);
        } else {
            if (cbEmail.isChecked()) {
                emailSpamCount++;
                new Handler().postDelayed(() -> emailSpamCount--, 60000);
            }
            // Exports at once with the current, unsaved screen values; the range is the spinner
            // position + 1, so the first choice passes 1.
            new UploadPusher().pushUploads(getNonNullActivity(),
                    file,
                    email,
                    csv,
                    txt,
                    json,
                    cbEmail.isChecked(),
                    cbDaily.isChecked(),
                    spinner.getSelectedItemPosition() + 1);
            // The message depends on whether UploadPusher finds entries for that range; the export
            // call above has already run either way.
            if (!UploadPusher.isThereEntriesForToday(spinner.getSelectedItemPosition() + 1)) {
                Snackbar snackBar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content),
                        getString(R.string.cant_export), Snackbar.LENGTH_LONG);
                CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackBar);
            } else {
                Snackbar snackBar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content),
                        getString(R.string.notify_exported, getString(R.string.object_entries)), Snackbar.LENGTH_LONG);
                CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackBar);
            }
            AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "scheduled_data",
                    "Scheduled uploads exported");
        }
    }

    @Override
    protected int getMenuID() {
        // Child instances use the second finish menu, whose action_finish_2 item saves under
        // newScheduleID.
        if (newSchedule) {
            return R.menu.menu_finish_2;
        }
        return R.menu.menu_finish;
    }

    @Override
    public int getTitleID() {
        if (newSchedule) {
            if (editNewSchedule) {
                return R.string.edit;
            }
            return R.string.add_schedule;
        }
        return R.string.scheduled_uploads;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7121 and REQUEST_CODE_SIGN_IN are the Google Drive sign-in request codes
        if (requestCode == 7121) {
            // Any result other than Activity.RESULT_CANCELED continues to the file dialog. A
            // cancel unchecks the scheduled upload.
            if (resultCode != Activity.RESULT_CANCELED) {
                uploadFilesDialog();
            } else {
                CheckBox cbDaily = view.findViewById(R.id.cb_upload_daily);
                cbDaily.setChecked(false);
            }
        } else if (requestCode == GoogleDriveRESTApi.REQUEST_CODE_SIGN_IN) {
            // A cancelled sign-in hides the progress dialog and unchecks the daily box, undoing
            // the check that started it.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                CheckBox cbDaily = view.findViewById(R.id.cb_upload_daily);
                cbDaily.setChecked(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Day views map to the IDs "1" to "7" in order, the same IDs setup restores by position.
        int i = v.getId();
        if (i == R.id.lbl_upload_time) {
            showTimePicker(getNonNullActivity());
        } else if (i == R.id.btn_upload_submissions) {
            uploadSubmissions();
        } else if (i == R.id.btn_new_schedule) {
            // A random ID with a trailing "_" gives keys like "<uuid>_schedule_name", kept apart
            // from the main screen's bare keys.
            this.addNewSchedule(UUID.randomUUID().toString() + "_", false);
        } else if (i == R.id.day_1) {
            clickDay(v, "1");
        } else if (i == R.id.day_2) {
            clickDay(v, "2");
        } else if (i == R.id.day_3) {
            clickDay(v, "3");
        } else if (i == R.id.day_4) {
            clickDay(v, "4");
        } else if (i == R.id.day_5) {
            clickDay(v, "5");
        } else if (i == R.id.day_6) {
            clickDay(v, "6");
        } else if (i == R.id.day_7) {
            clickDay(v, "7");
        } else if (i == R.id.ll_email) {
            emailCheckboxDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // setup must run after inflation because it reads view; a child loads its own ID, and the
        // main screen loads the empty ID.
        view = inflater.inflate(R.layout.dialog_scheduled_exports, container, false);

        if (newSchedule) {
            setup(getNonNullActivity(), newScheduleID);
        } else {
            setup(getNonNullActivity(), "");
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_finish saves the main screen's unprefixed keys, and action_finish_2 saves a
        // child's keys but acts only in a child; either way the item is then passed on to the
        // superclass.
        if (item.getItemId() == R.id.action_finish) {
            save(getNonNullActivity(), "");
        } else if (item.getItemId() == R.id.action_finish_2) {
            if (newSchedule) {
                save(getNonNullActivity(), newScheduleID);
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
