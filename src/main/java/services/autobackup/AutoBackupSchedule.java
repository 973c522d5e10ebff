/*
 * Registers a repeating wake-up alarm that broadcasts to AutoBackupPusher once a day around 23:00
 * local time.
 */
package services.autobackup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import java.util.Calendar;

public class AutoBackupSchedule implements Runnable
{
	private final Context context;

	public AutoBackupSchedule(Context context) { this.context = context; }

	@Override
	public void run()
	{
		Calendar calendar = Calendar.getInstance();
		// At 23:30 the first run moves to tomorrow at 23:00. At 22:59 it stays today. Without this
		// step the start time would already be in the past.
		if (23 <= calendar.get(Calendar.HOUR_OF_DAY)) { calendar.add(Calendar.DAY_OF_MONTH, 1); }
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		Intent alertIntent = new Intent(context, AutoBackupPusher.class);
		// A fixed request code of 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each
		// run, so AlarmManager replaces the earlier alarm instead of adding another.
		PendingIntent alertPending = PendingIntent.getBroadcast(context, 0, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) { alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), DateUtils.DAY_IN_MILLIS, alertPending); }
	}
}
