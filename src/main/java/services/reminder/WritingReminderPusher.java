package services.reminder;

import activities.ActivityEntry;
import activities.ActivityFormSelector;
import activities.ActivityMain;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import dialogs.misc.settings.io.DialogDownloader;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.app.BaseApp;
import utilities.misc.AnalyticsTracker;

/**
 * Handles sending a notification reminder for the user to write in the journal.
 */
public class WritingReminderPusher extends BroadcastReceiver
{
    /**
     * A fixed ID means each new reminder replaces the one already shown instead of stacking.
     */
    public static final int WRITING_REMINDER = 8355;
    private String channelID, notificationTitle, notificationContent;
    /**
     * Set by notificationsEnabled once 72 or more whole hours have passed since the last recorded
     * use.
     */
    private boolean longTimeNoSee = false;

    /**
     * A method used to generate an intent for a specific form.
     * @param context Relevant context
     * @param form The name of the mode to create the intent for
     * @return The Intent
     */
    private static Intent getFormIntent(Context context, String form)
    {
        Intent intent = new Intent(context, ActivityEntry.class);
        intent.putExtra("journalType", form);
        intent.putExtra("edit", false);
        intent.putExtra("notificationSource", form);
        // The action makes each form's intent distinct when PendingIntents are matched, because
        // extras alone are not compared.
        intent.setAction(form);
        sendStat(context, "Showed notification for " + form);
        return intent;
    }

    /**
     * A method that returns a Notification Builder to be used for creating some type
     * of notification.
     * @param context Relevant context
     * @param intent The intent to be launched by the notification
     * @return The Notification Builder
     */
    private NotificationCompat.Builder getNotificationBuilder(Context context, final PendingIntent intent)
    {
        // channelID must already be set; onReceive assigns it before any notification is built.
        return new NotificationCompat.Builder(context, channelID)
                .setSmallIcon(R.drawable.ic_notification_pin)
                .setContentTitle(notificationTitle)
                .setColor(context.getResources().getColor(R.color.primary_accent))
                .setContentText(notificationContent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(intent)
                .setAutoCancel(true);
    }

    /**
     * A method that checks the notification settings and the time since the app was last
     * used to decide whether a notification should be shown.
     * @param context Relevant context
     * @return whether or not a notification is relevant.
     */
    private boolean notificationsEnabled(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean normalNotifications = prefs.getBoolean("notification_show", true),
                dailyReminder = prefs.getBoolean("notification_daily_reminder", false),
                stickyNotification = prefs.getBoolean("notification_sticky", false);
        // Turning off normal notifications overrides the daily and sticky settings.
        if(!normalNotifications)
            return false;
        if(dailyReminder)
            return true;

        if(stickyNotification)
            return true;

        // A stored time of 0 means no use has been recorded, and then no reminder is shown.
        long lastTime = prefs.getLong("last_use_time", 0);

        if (lastTime > 0)
        {
            long difference = System.currentTimeMillis() - lastTime;
            // toHours truncates, so 17 hours 59 minutes counts as 17 and stays under the 18-hour
            // threshold.
            long timeSinceLastUse = (TimeUnit.MILLISECONDS.toHours(difference));

            long timeToStart = 18;
            // Until the first reminder has gone out, one hour without use is enough.
            if (!prefs.getBoolean("first_notification_sent", false))
                timeToStart = 1;

            longTimeNoSee = timeSinceLastUse >= 72;

            return timeSinceLastUse >= timeToStart;
        }
        return false;
    }

    /**
     * A method to send a notification if the conditions are met.
     * @param context Relevant context
     */
    private void pushNotification(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // randomForm overwrites the title and content, so the day-based text is kept here to
        // restore when the form intent is not used.
        String originalTitle = notificationTitle;
        String originalContent = notificationContent;
        String form = randomForm(context);

        // Silence defaults to on, so sound plays only after the user turns silence off.
        boolean playSound = !prefs.getBoolean("notification_silence", true);
        boolean sticky = prefs.getBoolean("notification_sticky", false);

        Intent resultIntent;
        // Sticky reminders always open the form selector, whatever form was picked.
        if (DialogDownloader.formExists(form) && !sticky)
            resultIntent = getFormIntent(context, form);
        else
        {
            notificationTitle = originalTitle;
            notificationContent = originalContent;

            if(sticky)
                form = "Sticky notification";
            else
                form = "Normal notification";
            resultIntent = new Intent(context, ActivityFormSelector.class);
            resultIntent.putExtra("notificationSource", form);
            sendStat(context, "Showed " + form.toLowerCase());
        }
        resultIntent.putExtra("fromNotification", true);
        // NEW_TASK is required to start an activity from outside an activity; CLEAR_TASK replaces
        // whatever task the app already had open.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Without FLAG_UPDATE_CURRENT, an existing matching PendingIntent is reused as is, keeping
        // its original extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                resultIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = getNotificationBuilder(context, resultPendingIntent);
        if (playSound)
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        else
            builder.setNotificationSilent();

        if(sticky)
        {
            // Sticky reminders stay until the app removes them and are always silent, overriding
            // the sound setting above.
            builder.setOngoing(true)
                    .setAutoCancel(false).setNotificationSilent();
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(WRITING_REMINDER, builder.build());
        ActivityMain.setLastUseTime(context, true);
    }

    /**
     * A method that will randomly decide what form to open in the notification.
     * @param context The context to work with relevant resources
     * @return A randomly selected form
     */
    private String randomForm(Context context)
    {
        String mood = "Mood Tracker";
        String movie = "Movie";
        String book = "Book";
        String gratitude = "Gratitude";
        String entry = "Diary Entry";
        Random r = new Random();
        // Each of the five forms has an equal chance of 20%.
        switch (r.nextInt(5))
        {
            case 0:
                notificationTitle = context.getString(R.string.gratitude_title);
                notificationContent = context.getString(R.string.gratitude_message);
                return gratitude;
            case 1:
                notificationTitle = context.getString(R.string.mood_title);
                notificationContent = context.getString(R.string.mood_message);
                return mood;
            case 2:
                notificationTitle = context.getString(R.string.movie_title);
                notificationContent = context.getString(R.string.movie_message);
                return movie;
            case 3:
                notificationTitle = context.getString(R.string.book_title);
                notificationContent = context.getString(R.string.book_message);
                return book;
            // The diary case leaves the title and content that the caller already set.
            case 4:
                return entry;
        }
        return "";
    }


    /**
     * Registers the notification channel with the system. This only works on Android 8 and above,
     * so this will do nothing on lower versions.
     * @param context Relevant context
     * @param id The ID of the notification channel
     * @param name The name of the channel
     */
    private static void registerNotificationChannel(Context context, String id, String name)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // Registering again with the same ID does not create a second channel, so calling this
            // for every reminder is harmless.
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            if (manager != null)
                manager.createNotificationChannel(channel);
        }
    }

    /**
     * A method used to log statistic events.
     * @param context Relevant context
     * @param stat The type of event to log
     */
    private static void sendStat(Context context, String stat)
    {
        // The cast and the tracker call are both inside the try, so a logging failure never stops
        // the reminder.
        try
        {
            AnalyticsTracker.sendStat((BaseApp) context.getApplicationContext(), "notifications",
                    stat);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A method used by the Alarm Manager. Picks the notification text for the current day
     * and posts the writing reminder if the current day isn't excluded and notifications
     * are enabled.
     * @param context Relevant context
     * @param intent The received intent
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        channelID = context.getString(R.string.notification_channelID);
        String channelName = context.getString(R.string.notification_channel_name);
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; notification_days stores these
        // numbers as strings.
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        // The full weekday name in the device locale, for example "Monday", is inserted into the
        // daily title.
        String dayOfWeek = (String) DateFormat.format("EEEE", calendar.getTime());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The selected days are days to skip, so an empty set means every day gets a reminder.
        Set<String> dailySelections = prefs.getStringSet("notification_days", new HashSet<>());
        boolean shouldShowNotification = false;
        boolean stickyNotification = prefs.getBoolean("notification_sticky", false);
        if(dailySelections != null)
        {
            // A sticky notification is shown even on a skipped day.
            shouldShowNotification = (!dailySelections.contains(String.valueOf(currentDay))
                    || stickyNotification);
        }

        if(shouldShowNotification)
        {
            // 7 is Saturday.
            if(currentDay == 7)
            {
                notificationTitle = context.getString(R.string.notification_title_weekend);
                notificationContent = context.getString(R.string.notification_content_weekend);
            }
            else
            {
                notificationTitle = context.getString(R.string.notification_title_daily, dayOfWeek);
                notificationContent = context.getString(R.string.notification_content_daily);
            }

            boolean enabled = notificationsEnabled(context);

            // Later assignments take precedence: the sticky text wins over the long-absence title,
            // which wins over the day text.
            if(longTimeNoSee)
            {
                notificationTitle = context.getString(R.string.notification_content_weekly);
            }

            if(stickyNotification)
            {
                notificationTitle = context.getString(R.string.app_name);
                notificationContent = context.getString(R.string.start_writing_an_entry);
            }

            // The day check above only chooses the text; this check decides whether anything is
            // posted.
            if(enabled)
            {
                registerNotificationChannel(context, channelID, channelName);
                pushNotification(context);
            }
        }
    }
}
