/*
 * Reads the upload time saved under this id, works out its next occurrence today or tomorrow, and
 * registers an inexact daily wakeup alarm that broadcasts to UploadPusher with the id attached. If
 * no time is saved, 8 PM is used; if parsing throws, the calendar keeps the current time and the
 * alarm starts from now.
 */
package services.scheduled_upload;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Sets a daily repeating alarm so that {@link UploadPusher} is called at the scheduled
 * upload time.
 */
public class ScheduledUpload implements Runnable
{
    private final Context context;
    private final String id;
    public ScheduledUpload(Context context, String id)
    {
        this.context = context;
        this.id = id;
    }

    @Override
    public void run()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is the id followed by "scheduled_data_time", and the value must match "h:mm a"
        // in the US locale, for example "9:30 PM".
        String setTime = prefs.getString(id + "scheduled_data_time", null);

        Calendar calendar = Calendar.getInstance(),
                finalAlarmTime = Calendar.getInstance();

        if(setTime != null)
        {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter =
                    new SimpleDateFormat("h:mm a", Locale.US);
            try
            {
                // The parsed date sits on the epoch day, so only its hour and minute are copied
                // onto today's calendar below.
                Date time = formatter.parse(setTime);
                if(time != null)
                {
                    finalAlarmTime.setTime(time);
                    double reminderTime = finalAlarmTime.get(Calendar.HOUR_OF_DAY);
                    double currentTime = calendar.get(Calendar.HOUR_OF_DAY);
                    // Move to tomorrow if the scheduled time has already passed today
                    if(reminderTime <= currentTime)
                    {
                        // Example: for "9:30 PM" at 21:45 the hours match, and minute 30 is at
                        // most 45, so the alarm moves to tomorrow at 21:30. An equal minute also
                        // moves it to tomorrow.
                        if(reminderTime == currentTime)
                        {
                            if (finalAlarmTime.get(Calendar.MINUTE)
                                    <= calendar.get(Calendar.MINUTE))
                            {
                                calendar.add(Calendar.DAY_OF_MONTH, 1);
                            }
                        }
                        else
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    calendar.set(Calendar.HOUR_OF_DAY, finalAlarmTime.get(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, finalAlarmTime.get(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, 0);
                }
            }
            catch (Exception e) { e.printStackTrace(); }
        }
        else
        {
            // No time set: default to 8 PM
            if(20 <= calendar.get(Calendar.HOUR_OF_DAY))
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 20);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        }

        Intent alarmService = new Intent(context, UploadPusher.class);
        alarmService.putExtra("schedule_id", id);
        // Deriving the request code from the id gives each schedule its own PendingIntent, while
        // an empty id uses 0.
        int hash = 0;
        if(id.length() > 0)
            hash = Math.abs(id.hashCode());


        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent, and setting an
        // alarm with the same PendingIntent replaces the earlier alarm instead of adding another.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, hash, alarmService,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(am != null)
        {
            long time = calendar.getTimeInMillis();
            // The system may shift inexact deliveries to batch them, so the first trigger and the
            // daily repeats are approximate.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY,
                    broadcast);
        }
    }
}
