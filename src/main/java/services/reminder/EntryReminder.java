/*
 * Schedules the daily reminder alarms for one journal form, each delivering a broadcast to
 * EntryReminderPusher with the form name as an extra. A first and an optional second reminder use
 * two PendingIntents whose request codes come from the form's UUID. getTime turns a stored "h:mm
 * a" string into the next future occurrence. Sticky mode starts the first alarm immediately and
 * cancels the second one. The cancel flag removes the first alarm after it is set.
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
import java.util.UUID;

public class EntryReminder implements Runnable
{
	private final Context context;
	private final String form;
	private final String formID;
	private final boolean cancel;

	public EntryReminder(Context context, String form, String formID, boolean cancel)
	{
		this.context = context;
		this.form = form;
		this.formID = formID;
		this.cancel = cancel;
	}

	/**
	 * Example at 21:45: "9:30 PM" parses to hour 21, which equals the current hour, and minute 30
	 * is not after 45, so the result is tomorrow at 21:30. "10:00 PM" gives today at 22:00. An
	 * equal minute also moves to tomorrow. A null or unparseable string throws inside the try, and
	 * the method returns the current time.
	 */
	public Calendar getTime(String time)
	{
		try
		{
			Calendar calendar = Calendar.getInstance();
			Calendar timeSet = Calendar.getInstance();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a", Locale.US);
			Date date = simpleDateFormat.parse(time);
			if (date != null)
			{
				timeSet.setTime(date);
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
			return calendar;
		}
		catch (Exception e) { e.printStackTrace(); }
		return Calendar.getInstance();
	}

	@Override
	public void run()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Calendar calendar = getTime(sharedPreferences.getString(form + "_reminder_time", null));
		Intent alertIntent = new Intent(context, EntryReminderPusher.class);
		alertIntent.putExtra("form", form);
		// UUID.fromString throws for a formID that is not a UUID string. This happens outside the
		// try, so the exception reaches the caller. The second reminder uses requestCode + 1 so
		// that its alarm stays separate from the first.
		UUID uuid = UUID.fromString(formID);
		int requestCode = Math.abs(uuid.hashCode());
		PendingIntent alertPending = PendingIntent.getBroadcast(context, requestCode, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		PendingIntent alertPendingSecond = PendingIntent.getBroadcast(context, requestCode + 1, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		boolean stickyModeEnabled = sharedPreferences.getBoolean(form + "_notification_sticky", false);
		// With sticky mode the first alarm starts now and then repeats daily, ignoring the stored
		// time.
		if (stickyModeEnabled) { calendar = Calendar.getInstance(); }
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null)
		{
			try
			{
				if (calendar != null) { alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), DateUtils.DAY_IN_MILLIS, alertPending); }
				// The cancel call matches the PendingIntent just scheduled, so cancel=true leaves
				// no first alarm. The second-reminder branch below still runs either way.
				if (cancel) { alarmManager.cancel(alertPending); }
				boolean secondReminderEnabled = sharedPreferences.getBoolean(form + "_reminder_second", false);
				if (secondReminderEnabled)
				{
					if (!stickyModeEnabled)
					{
						calendar = getTime(sharedPreferences.getString(form + "_reminder_time_second", null));
						if (calendar != null) { alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), DateUtils.DAY_IN_MILLIS, alertPendingSecond); }
					}
					else { alarmManager.cancel(alertPendingSecond); }
				}
				else { alarmManager.cancel(alertPendingSecond); }
			}
			catch (Exception e) { e.printStackTrace(); }
		}
	}
}
