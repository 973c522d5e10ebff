/*
 * Lets the user edit reminder settings in a full-screen dialog and stores them in the default
 * SharedPreferences, either for the app-wide writing reminder or, when isForEntry is set, for one
 * form whose name prefixes its keys. setup loads the saved flags, time and days into the
 * checkboxes, the time label and seven day buttons, and wires listeners that keep dependent
 * options enabled or disabled. Taps on the time label or day buttons go through onClick to
 * showTimePicker and clickDay, which update the alarmTime, secondAlarmTime and days fields. The
 * finish menu action calls save or saveForEntry, which write those fields back, cancel the current
 * notification, ask BaseApp to reschedule, notify updateDataListener and close the dialog. The
 * caller must set isForEntry, form and formID before the view is created, because setup reads
 * them.
 */
package dialogs.misc.settings.misc;

import activities.abstracts.AbstractActivity;
import activities.utilities.entry.EntryDateTime;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import dialogs.FullScreenDialog;

import interfaces.listeners.UpdateDataListener;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mirovan.tpsllc.peiggs.mirovan.R;

import services.reminder.EntryReminderPusher;
import services.reminder.WritingReminderPusher;

import utilities.app.BaseApp;
import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;

/**
 * Picked values stay in the fields below until the finish action writes them to preferences.
 */
public class DialogWritingReminder extends FullScreenDialog implements View.OnClickListener {
    /**
     * Called after either save method has written preferences and rescheduled, just before the
     * dialog closes; may be left null.
     */
    public UpdateDataListener updateDataListener;
    private View view;
    /**
     * Selected day numbers as strings "1" to "7", matching the day_1 to day_7 buttons and the
     * Calendar weekday numbering used for their labels; written as-is to the days preference.
     */
    private final Set<String> days = new HashSet<>();
    /**
     * Chooses between the app-wide keys in save and the per-form keys in saveForEntry; it also
     * changes which checkboxes setup shows and which title is used.
     */
    public boolean isForEntry = false;
    /**
     * Prefix for the per-form keys, e.g. form "mood" gives "mood_reminder_time"; it is also added
     * to the reminder_forms set when saving.
     */
    public String form = "";
    /**
     * Only passed on to BaseApp.pushReminders when saving in entry mode.
     */
    public String formID = "";

    /**
     * Time picked in this session. It stays null unless the first picker is confirmed, and while
     * null the save methods leave the stored time as it was.
     */
    private Date alarmTime = null;
    /**
     * Stored time parsed during setup; used only as the picker's starting value when no new time
     * has been picked.
     */
    private Date setTime = null;
    /**
     * Entry mode only: the second reminder time, loaded in setup or set by the second picker;
     * written only when non-null.
     */
    private Date secondAlarmTime = null;

    /**
     * Toggles one day: an unselected day is added and its label recoloured to the disabled colour,
     * a selected one is removed and recoloured to the accent colour. The view must be a
     * RelativeLayout whose first child is the label TextView. setup relies on days starting empty
     * so each call for a saved day adds it.
     */
    private void clickDay(View v, String day) {
        if (!days.contains(day)) {
            ((TextView)((RelativeLayout) v).getChildAt(0)).setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
            days.add(day);
        } else {
            ((TextView)((RelativeLayout) v).getChildAt(0)).setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.colorAccent));
            days.remove(day);
        }
    }

    /**
     * Writes the app-wide settings and reschedules. The old notification_show value (default true)
     * is read before the editor writes, so the removed message is chosen only when notifications
     * go from on to off.
     */
    private void save(Context context) {
        SharedPreferences baseSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        CheckBox checkBoxShowNotifications = view.findViewById(R.id.cb_show_notifications);
        CheckBox checkBoxSilenceNotification = view.findViewById(R.id.cb_silience_notification);
        CheckBox checkBoxDailyReminder = view.findViewById(R.id.cb_daily_reminder);
        CheckBox checkBoxSticky = view.findViewById(R.id.cb_sticky_reminder);
        boolean oldNotify = baseSharedPreferences.getBoolean("notification_show", true);

        SharedPreferences.Editor editor = baseSharedPreferences.edit();
        editor.putBoolean("notification_show", checkBoxShowNotifications.isChecked());
        editor.putBoolean("notification_silence", checkBoxSilenceNotification.isChecked());
        editor.putBoolean("notification_daily_reminder", checkBoxDailyReminder.isChecked());
        editor.putBoolean("notification_sticky", checkBoxSticky.isChecked());

        // The time is written only when the picker was used. It is stored in the US "h:mm a" form,
        // e.g. "8:05 PM", so setup can parse it back with the same pattern whatever the display
        // locale.
        if (alarmTime != null) {
            SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
            final String timeString = format.format(alarmTime);
            editor.putString("notification_time", timeString);
        }
        // Written every time, so deselecting all days stores an empty set and clears the earlier
        // selection.
        editor.putStringSet("notification_days", days);
        editor.apply();

        // Removes the notification currently shown under WRITING_REMINDER before
        // BaseApp.pushNotification is asked to push from the newly applied values.
        NotificationManagerCompat.from(context).cancel(WritingReminderPusher.WRITING_REMINDER);
        ((BaseApp) getNonNullActivity().getApplication()).pushNotification();
        AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "reminders", "Writing reminder options saved");

        if (updateDataListener != null)
            updateDataListener.updateData();

        // A set message when notifications are on; a removed message only when they were on before
        // and are now off; nothing when they stay off.
        if (checkBoxShowNotifications.isChecked()) {
            final Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), getString(R.string.notify_set, getString(R.string.reminder)), Snackbar.LENGTH_SHORT);
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
        } else if (oldNotify) {
            final Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), getString(R.string.notify_removed, getString(R.string.reminder)), Snackbar.LENGTH_SHORT);
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
        }

        finish();
    }

    @Override
    protected int getMenuID() {
        return R.menu.menu_finish;
    }

    /**
     * Per-form counterpart of save with the same flow, but keys are prefixed with form, the old
     * show flag defaults to false, no daily option is written, and the second-reminder flag and
     * time are.
     */
    private void saveForEntry(Context context) {
        SharedPreferences baseSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        CheckBox checkBoxShowNotifications = view.findViewById(R.id.cb_show_notifications);
        CheckBox checkBoxSilenceNotification = view.findViewById(R.id.cb_silience_notification);
        CheckBox checkBoxSticky = view.findViewById(R.id.cb_sticky_reminder);
        CheckBox checkSecondReminder = view.findViewById(R.id.cb_second_reminder);
        boolean oldNotify = baseSharedPreferences.getBoolean(form + "_reminder_show", false);

        SharedPreferences.Editor editor = baseSharedPreferences.edit();
        editor.putBoolean(form + "_reminder_show", checkBoxShowNotifications.isChecked());
        editor.putBoolean(form + "_reminder_silence", checkBoxSilenceNotification.isChecked());
        editor.putBoolean(form + "_notification_sticky", checkBoxSticky.isChecked());
        editor.putBoolean(form + "_reminder_second", checkSecondReminder.isChecked());

        // The returned set is copied into a list and then a new HashSet instead of being edited,
        // since SharedPreferences forbids modifying the instance getStringSet returns; the
        // contains check keeps form from being listed twice.
        Set<String> forms = baseSharedPreferences.getStringSet("reminder_forms", Collections.emptySet());
        if (forms != null) {
            List<String> formList = new ArrayList<>(forms);
            if (!formList.contains(form))
                formList.add(form);

            if (alarmTime != null) {
                SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
                final String timeString = format.format(alarmTime);
                editor.putString(form + "_reminder_time", timeString);
            }

            if (secondAlarmTime != null) {
                SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
                final String timeString = format.format(secondAlarmTime);
                editor.putString(form + "_reminder_time_second", timeString);
            }

            editor.putStringSet(form + "_reminder_days", days);
            editor.putStringSet("reminder_forms", new HashSet<>(formList));
            // apply is reached only inside this block, so the flags put above are committed
            // together with the times, days and form list.
            editor.apply();
        }

        // Cancels the shown entry reminder, then pushReminders is asked to schedule again for this
        // form and formID.
        NotificationManagerCompat.from(context).cancel(EntryReminderPusher.ENTRY_REMINDER);
        ((BaseApp) getNonNullActivity().getApplication()).pushReminders(form, formID, false);
        AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "entry", "Reminder set");

        if (updateDataListener != null)
            updateDataListener.updateData();

        if (checkBoxShowNotifications.isChecked()) {
            final Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), getString(R.string.notify_set, getString(R.string.reminder)), Snackbar.LENGTH_SHORT);
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
        } else if (oldNotify) {
            final Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), getString(R.string.notify_removed, getString(R.string.reminder)), Snackbar.LENGTH_SHORT);
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
        }

        finish();
    }

    /**
     * Shows the time on tv_reminder_time in the app locale's short style, e.g. 20:05 or 8:05 PM.
     * The parameter shadows the field, which this method never changes.
     */
    private void setAlarmTime(Date alarmTime) {
        String dateTime = DateFormat.getTimeInstance(DateFormat.SHORT, AbstractActivity.locale).format(alarmTime);
        TextView tvEffectTime = view.findViewById(R.id.tv_reminder_time);
        tvEffectTime.setText(dateTime);
    }

    /**
     * Labels the day buttons with upper-cased short weekday names. getShortWeekdays indexes names
     * by Calendar weekday number, 1 for Sunday to 7 for Saturday, with element 0 unused, so day_1
     * shows Sunday and the button numbers match the stored day strings.
     */
    private void setDayText() {
        try {
            DateFormatSymbols dfs = new DateFormatSymbols(AbstractActivity.locale);
            String[] weekdays = dfs.getShortWeekdays();

            ((TextView) ((RelativeLayout) view.findViewById(R.id.day_1)).getChildAt(0)).setText(weekdays[1].toUpperCase());
            ((TextView) ((RelativeLayout) view.findViewById(R.id.day_2)).getChildAt(0)).setText(weekdays[2].toUpperCase());
            ((TextView) ((RelativeLayout) view.findViewById(R.id.day_3)).getChildAt(0)).setText(weekdays[3].toUpperCase());
            ((TextView) ((RelativeLayout) view.findViewById(R.id.day_4)).getChildAt(0)).setText(weekdays[4].toUpperCase());
            ((TextView) ((RelativeLayout) view.findViewById(R.id.day_5)).getChildAt(0)).setText(weekdays[5].toUpperCase());
            // A button whose index lies past the end of the array is hidden rather than left with
            // its inflated text.
            if (weekdays.length >= 7)
                ((TextView) ((RelativeLayout) view.findViewById(R.id.day_6)).getChildAt(0)).setText(weekdays[6].toUpperCase());
            else
                view.findViewById(R.id.day_6).setVisibility(View.GONE);

            if (weekdays.length >= 8)
                ((TextView) ((RelativeLayout) view.findViewById(R.id.day_7)).getChildAt(0)).setText(weekdays[7].toUpperCase());
            else
                view.findViewById(R.id.day_7).setVisibility(View.GONE);
        } catch (Exception e) {
            // Any failure leaves the remaining labels as inflated; the trace is only logged.
            e.printStackTrace();
        }
    }

    /**
     * Fills the inflated view from preferences and attaches listeners. It needs view already
     * assigned and isForEntry and form already set. The listeners are attached before the saved
     * states are restored, so restoring a changed state fires them.
     */
    private void setup(Context context) {
        SharedPreferences baseSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Typeface typeface = CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_normal);

        final CheckBox checkBoxShowNotifications = view.findViewById(R.id.cb_show_notifications);
        final CheckBox checkBoxSilenceNotification = view.findViewById(R.id.cb_silience_notification);
        final CheckBox checkBoxSticky = view.findViewById(R.id.cb_sticky_reminder);
        final CheckBox checkBoxDailyReminder = view.findViewById(R.id.cb_daily_reminder);
        final CheckBox checkBoxSecondReminder = view.findViewById(R.id.cb_second_reminder);
        checkBoxShowNotifications.setTypeface(typeface);
        checkBoxSilenceNotification.setTypeface(typeface);
        checkBoxDailyReminder.setTypeface(typeface);
        checkBoxSticky.setTypeface(typeface);
        checkBoxSecondReminder.setTypeface(typeface);

        // Turning notifications off disables and greys every dependent option; turning them on
        // re-enables them, but keeps the daily option disabled while sticky is checked.
        checkBoxShowNotifications.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (!isChecked) {
                checkBoxSilenceNotification.setEnabled(false);
                checkBoxDailyReminder.setEnabled(false);
                checkBoxSticky.setEnabled(false);
                checkBoxSecondReminder.setEnabled(false);
                checkBoxSilenceNotification.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
                checkBoxDailyReminder.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
                checkBoxSticky.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
                checkBoxSecondReminder.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));

            } else {
                checkBoxSilenceNotification.setEnabled(true);
                checkBoxSecondReminder.setEnabled(true);

                // A sticky reminder rules out the daily reminder option
                if (checkBoxSticky.isChecked()) {
                    checkBoxDailyReminder.setEnabled(false);
                    checkBoxDailyReminder.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
                }
                else {
                    checkBoxDailyReminder.setEnabled(true);
                    checkBoxDailyReminder.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.primary_text_color));
                }
                checkBoxSticky.setEnabled(true);

                checkBoxSilenceNotification.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.primary_text_color));
                checkBoxSticky.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.primary_text_color));
                checkBoxSecondReminder.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.primary_text_color));
            }
        });
        // Checking sticky disables the daily option and unchecking restores it; the daily box
        // keeps its checked state either way.
        checkBoxSticky.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (!isChecked) {
                checkBoxDailyReminder.setEnabled(true);
                checkBoxDailyReminder.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.primary_text_color));
            }
            else {
                checkBoxDailyReminder.setEnabled(false);
                checkBoxDailyReminder.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
            }
        });

        boolean show;
        String enteredAlarmTime;
        Set<String> savedDays;
        // App-wide mode reads the notification_* keys; show defaults to true here but to false per
        // form.
        if (!isForEntry) {
            show = baseSharedPreferences.getBoolean("notification_show", true);
            checkBoxShowNotifications.setChecked(show);
            // jumpDrawablesToCurrentState skips the check animation so restored values appear
            // already set when the dialog opens.
            checkBoxShowNotifications.jumpDrawablesToCurrentState();

            checkBoxSilenceNotification.setChecked(baseSharedPreferences.getBoolean("notification_silence", true));
            checkBoxSilenceNotification.jumpDrawablesToCurrentState();

            checkBoxDailyReminder.setChecked(baseSharedPreferences.getBoolean("notification_daily_reminder", false));
            checkBoxDailyReminder.jumpDrawablesToCurrentState();

            checkBoxSticky.setChecked(baseSharedPreferences.getBoolean("notification_sticky", false));
            checkBoxSticky.jumpDrawablesToCurrentState();

            enteredAlarmTime = baseSharedPreferences.getString("notification_time", null);
            savedDays = baseSharedPreferences.getStringSet("notification_days", new HashSet<>());
        }
        else {
            show = baseSharedPreferences.getBoolean(form + "_reminder_show", false);
            checkBoxShowNotifications.setChecked(show);
            checkBoxShowNotifications.jumpDrawablesToCurrentState();

            checkBoxSecondReminder.setChecked(baseSharedPreferences.getBoolean(form + "_reminder_second", false));
            checkBoxSilenceNotification.setChecked(baseSharedPreferences.getBoolean(form + "_reminder_silence", true));
            checkBoxSilenceNotification.jumpDrawablesToCurrentState();

            enteredAlarmTime = baseSharedPreferences.getString(form + "_reminder_time", null);
            String secondAlarmTime = baseSharedPreferences.getString(form + "_reminder_time_second", null);
            savedDays = baseSharedPreferences.getStringSet(form + "_reminder_days", new HashSet<>());
            // The daily option is only offered app-wide, so per form it is hidden and the
            // second-reminder box is shown instead.
            checkBoxDailyReminder.setVisibility(View.GONE);
            checkBoxSecondReminder.setVisibility(View.VISIBLE);
            checkBoxSecondReminder.jumpDrawablesToCurrentState();

            checkBoxShowNotifications.setText(getString(R.string.show_reminder));
            checkBoxSilenceNotification.setText(getString(R.string.silence_reminder));

            checkBoxSticky.setChecked(baseSharedPreferences.getBoolean(form + "_notification_sticky", false));
            checkBoxSticky.jumpDrawablesToCurrentState();

            // Parsed into the field, which the local String shadows; a missing or unparsable value
            // leaves it null, so the second picker starts at 8 PM.
            if (secondAlarmTime != null) {
                try {
                    this.secondAlarmTime = new SimpleDateFormat("h:mm a", Locale.US).parse(secondAlarmTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Attached after the saved value is restored, so reopening with a saved second
            // reminder does not open the picker; only a later check does.
            checkBoxSecondReminder.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked)
                    showTimePicker(true);
            });
        }

        // setChecked fires the listener only when the state actually changes, so this repeats the
        // disabled styling for a saved false that left the box unchanged.
        if (!show) {
            checkBoxSilenceNotification.setEnabled(false);
            checkBoxDailyReminder.setEnabled(false);
            checkBoxSticky.setEnabled(false);
            checkBoxSecondReminder.setEnabled(false);
            checkBoxSilenceNotification.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
            checkBoxDailyReminder.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
            checkBoxSticky.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
            checkBoxSecondReminder.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));

        }

        if (baseSharedPreferences.getBoolean("notification_sticky", false)) {
            checkBoxDailyReminder.setEnabled(false);
            checkBoxDailyReminder.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.disabled_text_color));
        }


        // A stored time is parsed into setTime and displayed; if parsing fails the label keeps its
        // inflated text. With no stored time the label shows 8 PM, matching the picker's fallback.
        if (enteredAlarmTime != null) {
            SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
            try {
                setTime = format.parse(enteredAlarmTime);
                setAlarmTime(setTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ((TextView) view.findViewById(R.id.tv_reminder_time)).setText(CommonMethods.get8PMText());
        }

        view.findViewById(R.id.tv_reminder_time).setOnClickListener(this);

        // List index 0 to 6 maps to day string "1" to "7", the same strings onClick passes, so
        // saved days are restored onto the matching buttons.
        ArrayList<View> dayButtons = new ArrayList<>();
        dayButtons.add(view.findViewById(R.id.day_1));
        dayButtons.add(view.findViewById(R.id.day_2));
        dayButtons.add(view.findViewById(R.id.day_3));
        dayButtons.add(view.findViewById(R.id.day_4));
        dayButtons.add(view.findViewById(R.id.day_5));
        dayButtons.add(view.findViewById(R.id.day_6));
        dayButtons.add(view.findViewById(R.id.day_7));
        int index;
        for (index = 0; index < dayButtons.size(); index++) {
            dayButtons.get(index).setOnClickListener(this);
            if (savedDays != null && savedDays.contains(String.valueOf(index + 1)))
                clickDay(dayButtons.get(index), String.valueOf(index + 1));
        }

        // Weekday labels are applied last, after the saved days have been coloured.
        setDayText();
    }

    /**
     * Opens a time picker for the first (second false) or the second reminder time. The picked
     * hour and minute are put on today's date with seconds cleared; only the time of day lasts,
     * since the save methods format it as h:mm a.
     */
    private void showTimePicker(final boolean second) {
        final Activity activity = getNonNullActivity();
        TimePickerDialog.OnTimeSetListener otl = (timePicker, hourOfDay, minute) -> {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            final Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), getString(R.string.notify_set, getString(R.string.field_time)), Snackbar.LENGTH_SHORT);
            CommonMethods.applyFontToSnackbar(activity, snackbar);
            // The second time is kept only in the field and has no label; the first is assigned to
            // alarmTime and displayed in one step.
            if (second)
                secondAlarmTime = calendar.getTime();
            else
                setAlarmTime(alarmTime = calendar.getTime());
        };

        // Start from the chosen time, then the saved one, else 8 PM
        Calendar reference = Calendar.getInstance();
        if (alarmTime != null)
            reference.setTime(alarmTime);
        else if (setTime != null)
            reference.setTime(setTime);
        else {
            reference.set(Calendar.HOUR_OF_DAY, 20);
            reference.set(Calendar.MINUTE, 0);
            reference.set(Calendar.SECOND, 0);
        }

        // For the second picker this replaces the first-time reference: it opens at the saved
        // second time or at 8 PM, never at the first time. With a first time of 7:30 PM and no
        // second time it opens at 20:00.
        if (second && secondAlarmTime != null)
            reference.setTime(secondAlarmTime);
        else if (second) {
            reference.set(Calendar.HOUR_OF_DAY, 20);
            reference.set(Calendar.MINUTE, 0);
            reference.set(Calendar.SECOND, 0);
        }
        final int hour = reference.get(Calendar.HOUR_OF_DAY);
        final int minute = reference.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = EntryDateTime.Companion.getTimePicker(activity, otl, hour, minute);
        // Back or outside taps cancel the picker, which leads to the cancel listener below.
        timePickerDialog.setCancelable(true);
        // Cancelling the second picker unchecks its box, undoing the check that opened it;
        // unchecking does not reopen the picker because that listener acts only on checks.
        timePickerDialog.setOnCancelListener(dialogInterface -> {
            if (second)
                ((CheckBox)view.findViewById(R.id.cb_second_reminder)).setChecked(false);
        });
        timePickerDialog.show();
    }

    @Override
    public int getTitleID() {
        // The title follows the same mode flag as setup and saving.
        return isForEntry ? R.string.reminder : R.string.notifications;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the finish action saves, choosing the method by isForEntry; super is still called
        // for every item.
        switch (item.getItemId()) {
            case R.id.action_finish:
                if (isForEntry)
                    saveForEntry(getNonNullActivity());
                else
                    save(getNonNullActivity());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A recreated dialog is closed: form, formID and isForEntry are plain fields not read back
        // from the bundle here, so the mode could not be rebuilt. Inflation still continues so a
        // view is returned.
        if (savedInstanceState != null)
            finish();

        // view must be assigned before setup, which finds every widget through it.
        view = inflater.inflate(R.layout.dialog_notification_options, container, false);

        setup(getNonNullActivity());
        hideKeyboard(getNonNullActivity());

        return view;
    }

    @Override
    public void onClick(View view) {
        // The parameter shadows the view field; it is the clicked widget, which clickDay recolours
        // as a RelativeLayout.
        switch (view.getId()) {
            case R.id.tv_reminder_time:
                showTimePicker(false);
                break;
            case R.id.day_1:
                clickDay(view, "1");
                break;
            case R.id.day_2:
                clickDay(view, "2");
                break;
            case R.id.day_3:
                clickDay(view, "3");
                break;
            case R.id.day_4:
                clickDay(view, "4");
                break;
            case R.id.day_5:
                clickDay(view, "5");
                break;
            case R.id.day_6:
                clickDay(view, "6");
                break;
            case R.id.day_7:
                clickDay(view, "7");
                break;
        }
    }
}
