/*
 * Picks at most one startup dialog for the entry list screen. It offers a free-trial prompt on the
 * 5th to 7th of the month when conditions allow, and otherwise shows the first eligible message
 * from a bundled JSON events asset. The methods share state through default SharedPreferences: a
 * set of event comments already shown, the time of the last event dialog, and the time of the last
 * date-based trial prompt. Event dialogs call the fragment's eventFinished when one of their
 * buttons is pressed.
 */
package utilities.misc;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import dialogs.misc.settings.DialogSettings;

import fragments.FragmentEntryList;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import mirovan.tpsllc.peiggs.mirovan.R;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.app.BaseApp;

public class EventPresenter {
    private final FragmentActivity context;
    private final FragmentEntryList fragment;

    /**
     * All checks run inside the constructor, so creating the presenter can show a dialog at once.
     * The events path runs only when the date-based trial path returns false and the show_motd
     * string resource is exactly "true".
     */
    public EventPresenter(FragmentActivity context, FragmentEntryList fragment) {
        this.context = context;
        this.fragment = fragment;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!showSpecialDateTrial(prefs) && context.getString(R.string.show_motd).equals("true")) {
            checkEvents();
        }
    }

    /**
     * Reads the kiosk or the regular events asset, depending on BaseApp.isKiosk, and hands the
     * first event that qualifies to showEventDialog.
     */
    private void checkEvents() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            InputStream is;
            if (BaseApp.isKiosk) {
                is = context.getAssets().open("events/events_kiosk.json");
            } else {
                is = context.getAssets().open("events/events.json");
            }
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            JSONObject jObject = new JSONObject(json);
            JSONArray jArray = jObject.getJSONArray("Events");
            // Events are tried in array order, and the break below stops the loop after the first
            // dialog. Entries without BackoffHR never qualify.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = new JSONObject(jArray.get(i).toString());
                if (jsonObject.has("BackoffHR")) {
                    // events that were already shown are stored by their comment
                    Set<String> eventSet = prefs.getStringSet("Events", new HashSet<>());
                    if (eventSet != null && !eventSet.contains(jsonObject.getString("Comment"))) {
                        // BackoffHR is compared against the minutes elapsed since last_time, which
                        // is when an event dialog was last recorded. For example, BackoffHR 60
                        // with last_time 90 minutes ago gives 90 >= 60, so the event shows. With
                        // no stored time, last_time is 0, the difference is very large, and the
                        // first unseen event qualifies.
                        int okToShow = jsonObject.getInt("BackoffHR");
                        long lastDate = prefs.getLong("last_time", 0);
                        long diff = (System.currentTimeMillis() - lastDate);
                        long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                        if (diffInMinutes >= okToShow) {
                            showEventDialog(jsonObject);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any asset, parse or key failure ends the check quietly and only prints the stack
            // trace.
            e.printStackTrace();
        }
    }

    /**
     * Builds the message dialog from the dialog_motd layout. It is not cancelable, so the user has
     * to press one of its two buttons.
     */
    private void showDialog(final FragmentActivity activity, final String eventName, String subtitle, String message, String button, final Uri messageURL, final boolean isRated, final boolean isFeedback) {
        View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_motd, null);
        AlertDialog.Builder noticeBuilder = new AlertDialog.Builder(activity, R.style.dialog_theme);
        noticeBuilder.setView(dialogLayout).setCancelable(false);
        AlertDialog dialog = noticeBuilder.create();

        // The subtitle argument becomes the dialog's custom title, and eventName fills the
        // subtitle label.
        dialog.setCustomTitle(CommonMethods.createDialogTitle(activity, subtitle));
        dialog.show();

        TextView messageLabel = dialogLayout.findViewById(R.id.lbl_motd_message);
        TextView subtitleLabel = dialogLayout.findViewById(R.id.lbl_motd_subtitle);
        Button btnYes = dialogLayout.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_positive);
        Button btnNo = dialogLayout.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_negative);

        btnNo.setText(R.string.cancel);
        subtitleLabel.setText(eventName);
        messageLabel.setText(message);
        btnYes.setText(button);

        // The negative button only dismisses the dialog, notifies the fragment and sends a motd
        // stat.
        dialogLayout.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_negative).setOnClickListener(view -> {
            dialog.dismiss();
            fragment.eventFinished();
            AnalyticsTracker.sendStat(activity.getApplication(), "motd", "MOTD: " + eventName + ", RESPONSE: YES");
        });

        dialogLayout.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_positive).setOnClickListener(view -> {
            // For rating events, the positive button also thanks the user and marks the review as
            // asked. After that, feedback events open the feedback flow and all other events open
            // messageURL.
            if (isRated) {
                Toast.makeText(activity, R.string.thank_you, Toast.LENGTH_SHORT).show();
                ReviewUtilities.Companion.setReviewAsked(activity);
            }
            if (isFeedback) {
                DialogSettings.Companion.giveFeedback(activity);
            } else {
                DialogSettings.Companion.goToURL(activity, messageURL);
            }
            fragment.eventFinished();
            AnalyticsTracker.sendStat(activity.getApplication(), "motd", "MOTD: " + eventName + ", RESPONSE: NO");
            dialog.dismiss();
        });

        CommonMethods.legacyButton(dialogLayout.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_positive), activity);
    }

    /**
     * Records the event as seen, then routes it to the trial offer or to showDialog. Because of
     * this order, the event counts as seen even when no dialog appears.
     */
    private void showEventDialog(final JSONObject jsonObject) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            // update the shared prefs to show that we saw this dialog
            editor.putLong("last_time", System.currentTimeMillis());

            String eventComment = jsonObject.getString("Comment");

            String eventDialogMessage = jsonObject.getString("DialogMessage");
            String eventSubtitle = "";

            if (jsonObject.has("Subtitle"))
                eventSubtitle = jsonObject.getString("Subtitle");

            Set<String> eventSet = prefs.getStringSet("Events", new HashSet<>());

            // Both last_time and the updated seen set are committed only through the apply in this
            // branch.
            if (eventSet != null) {
                if (!eventSet.contains(eventComment)) {
                    // the set returned by SharedPreferences must not be modified in place
                    eventSet = new HashSet<>(eventSet);
                    eventSet.add(eventComment);
                    editor.putStringSet("Events", eventSet);
                }
                editor.apply();
            }

            // An event whose Comment is "Trial" uses the trial dialog, and its Action and
            // MessageURL are never read.
            if (jsonObject.getString("Comment").equals("Trial")) {
                trialDialog(context);
            } else {
                String eventButtonText = jsonObject.getString("Action");
                Uri eventURL = Uri.parse(jsonObject.getString("MessageURL"));

                boolean rated = prefs.getBoolean(context.getString(R.string.rated_the_app_id), false);
                String type = jsonObject.getString("Type");
                if (type.equals("Rating")) {
                    // If the app is already rated, nothing is shown, but the event stays recorded
                    // as seen and last_time is still updated.
                    if (!rated) { // if they already rated don't bother asking
                        showDialog(context, eventComment, eventSubtitle, eventDialogMessage, eventButtonText, eventURL, true, false);
                    }
                } else {
                    // Any type other than Rating or Feedback opens messageURL from the positive
                    // button.
                    boolean feedback = jsonObject.getString("Type").equals("Feedback");

                    showDialog(context, eventComment, eventSubtitle, eventDialogMessage, eventButtonText, eventURL, false, feedback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when it calls trialDialog, which tells the constructor to skip the events
     * check.
     */
    private boolean showSpecialDateTrial(SharedPreferences prefs) {
        try {
            Calendar calendar = Calendar.getInstance();
            int dayOfMonth = calendar.get(Calendar.DATE);
            if (dayOfMonth == 5 || dayOfMonth == 6 || dayOfMonth == 7) { // 5th-7th of the month
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                long diff = Calendar.getInstance().getTimeInMillis() - packageInfo.firstInstallTime;
                long current = TimeUnit.MILLISECONDS.toDays(diff);
                // The install age in whole days must be positive and greater than 7 minus the day.
                // On the 5th this needs at least 3 days since install, on the 6th at least 2, and
                // on the 7th at least 1.
                if (current > 0 && current > (7 - dayOfMonth)) { // skip installs that are too recent
                    long lastSeenTime = prefs.getLong("last_trial_dialog_time", 0);
                    long countDays = TimeUnit.MILLISECONDS.toDays((System.currentTimeMillis() - lastSeenTime));
                    // Repeats at most once every four or more whole days, so the prompt shows at
                    // most once within a single 5th to 7th window.
                    if (lastSeenTime == 0 || countDays > 3) {
                        trialDialog(context);
                        prefs.edit().putLong("last_trial_dialog_time", System.currentTimeMillis()).apply();
                        // Returns true even when trialDialog shows nothing because the trial was
                        // already used, so the events check is still skipped that launch.
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows the free-trial offer only while trial_used is false; otherwise it does nothing. This
     * dialog never calls the fragment's eventFinished.
     */
    private static void trialDialog(final FragmentActivity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        if (!prefs.getBoolean("trial_used", false)) {
            View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_free_trial, null);
            AlertDialog.Builder noticeBuilder = new AlertDialog.Builder(activity, R.style.dialog_theme);
            noticeBuilder.setView(dialogLayout).setCancelable(false);
            AlertDialog dialog = noticeBuilder.create();

            dialog.setCustomTitle(CommonMethods.createDialogTitle(activity, activity.getString(R.string.free_pro_trial)));

            dialog.show();
            Button btnYes = dialogLayout.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_positive);
            Button btnNo = dialogLayout.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_negative);

            btnYes.setText(activity.getString(R.string._1_week_free));
            btnNo.setText(activity.getString(R.string.skip_trial));

            btnNo.setOnClickListener(view -> {
                AnalyticsTracker.sendStat(activity.getApplication(), "motd", "Trial browsed");
                dialog.dismiss();
            });

            // The positive button opens the subscribe dialog and then dismisses this one.
            btnYes.setOnClickListener(view -> {
                DialogSettings.showSubscribeDialog(activity);
                AnalyticsTracker.sendStat(activity.getApplication(), "motd", "Trial skipped");
                dialog.dismiss();
            });
            CommonMethods.legacyButton(btnYes, activity);
        }
    }
}
