/*
 * Schedules the app-wide daily writing reminder, a repeating wake-up alarm broadcasting to
 * WritingReminderPusher. The time comes from the notification_time preference in "h:mm a" form, or
 * defaults to 20:00 when that preference is unset. It applies the same next-occurrence rule as
 * EntryReminder.getTime. Sticky mode starts the alarm immediately.
 */
package services.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WritingReminder implements Runnable
{
	private final Context context;

	public WritingReminder(Context context) { this.context = context; }

	@Override
	public void run()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String timeReminder = sharedPreferences.getString("notification_time", null);
		Calendar calendar = Calendar.getInstance();
		Calendar timeSet = Calendar.getInstance();
		if (timeReminder != null)
		{
			try
			{
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a", Locale.US);
				// If parsing throws, calendar is still the current time, so the alarm starts now
				// and repeats from then.
				Date date = simpleDateFormat.parse(timeReminder);
				if (date != null)
				{
					timeSet.setTime(date);
					// Example at 18:10: "6:05 PM" has the same hour and an earlier minute, so it
					// moves to tomorrow at 18:05. "7:00 PM" stays today.
					if ((double)timeSet.get(Calendar.HOUR_OF_DAY) <= calendar.get(Calendar.HOUR_OF_DAY))
					{
						if ((double)timeSet.get(Calendar.HOUR_OF_DAY) == calendar.get(Calendar.HOUR_OF_DAY))
						{
							if (timeSet.get(Calendar.MINUTE) <= calendar.get(Calendar.MINUTE)) { calendar.add(Calendar.DAY_OF_MONTH, 1); }
						}
						else { calendar.add(Calendar.DAY_OF_MONTH, 1); }
					}
					calendar.set(Calendar.HOUR_OF_DAY, timeSet.get(Calendar.HOUR_OF_DAY));
					calendar.set(Calendar.MINUTE, timeSet.get(Calendar.MINUTE));
					calendar.set(Calendar.SECOND, 0);
				}
			}
			catch (Exception e) { e.printStackTrace(); }
		}
		else
		{
			// At 20:15 the default reminder moves to tomorrow at 20:00. Before 20:00 it fires
			// today.
			if (20 <= calendar.get(Calendar.HOUR_OF_DAY)) { calendar.add(Calendar.DAY_OF_MONTH, 1); }
			calendar.set(Calendar.HOUR_OF_DAY, 20);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
		}
		Intent alertIntent = new Intent(context, WritingReminderPusher.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each run replaces
		// the previously scheduled writing alarm.
		PendingIntent alertPending = PendingIntent.getBroadcast(context, 0, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		boolean stickyModeEnabled = sharedPreferences.getBoolean("notification_sticky", false);
		if (stickyModeEnabled) { calendar = Calendar.getInstance(); }
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) { alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), DateUtils.DAY_IN_MILLIS, alertPending); }
	}
}
