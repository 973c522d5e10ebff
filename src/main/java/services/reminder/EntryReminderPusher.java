/*
 * Handles reminder alarms for a journal form and may post a notification that opens ActivityEntry
 * for that form. onReceive must fill the instance fields (form, channel and notification text)
 * before the private helpers run, because the helpers read those fields rather than taking them as
 * parameters. Nothing is posted when the current day of the week is in the form's ignored set or
 * when the form's reminders are switched off. Sticky mode turns the notification into an ongoing,
 * silent one with different text.
 */
package services.reminder;

import activities.ActivityEntry;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.app.BaseApp;

public class EntryReminderPusher extends BroadcastReceiver
{
	/**
	 * All forms post under this single ID with no tag, so a new reminder replaces whatever
	 * reminder notification is currently shown.
	 */
	public static final int ENTRY_REMINDER = 5538;
	private String form = "";
	private String channelID;
	private String channelName;
	private String notificationTitle;
	private String notificationContent;

	/**
	 * The setting defaults to false. When it is off, this also calls BaseApp.removeReminder for
	 * the form, so the check has a side effect beyond returning the flag.
	 */
	private boolean notificationsEnabled(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean notificationsEnabled = sharedPreferences.getBoolean(form + "_reminder_show", false);
		if (!notificationsEnabled) { BaseApp.removeReminder(sharedPreferences, form); }
		return notificationsEnabled;
	}

	private void pushNotification(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Reminders are silent unless the _reminder_silence preference is explicitly set to false.
		boolean silentNotification = sharedPreferences.getBoolean(form + "_reminder_silence", true);
		boolean stickyModeEnabled = sharedPreferences.getBoolean(form + "_notification_sticky", false);
		Intent intent = new Intent(context, ActivityEntry.class);
		intent.putExtra("journalFile", "custom_journal");
		intent.putExtra("journalType", form);
		intent.putExtra("reminderType", form);
		// PendingIntent matching compares the action but not the extras. Using the form as the
		// action keeps each form's tap intent distinct even though every one uses request code 0.
		intent.setAction(form);
		intent.putExtra("edit", false);
		// NEW_TASK is required to start an activity from a receiver's context. CLEAR_TASK makes
		// the entry screen replace any existing task for the activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
			.setSmallIcon(R.drawable.ic_notification_pin)
			.setContentTitle(notificationTitle)
			.setColor(context.getResources().getColor(R.color.primary_accent))
			.setContentText(notificationContent)
			.setPriority(NotificationCompat.PRIORITY_DEFAULT)
			.setContentIntent(pendingIntent)
			.setAutoCancel(true);
		if (stickyModeEnabled)
		{
			// Ongoing with auto-cancel off keeps the notification in place after it is tapped.
			builder.setOngoing(true);
			builder.setAutoCancel(false);
			builder.setNotificationSilent();
		}
		if (!silentNotification) { builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); }
		else { builder.setNotificationSilent(); }
		NotificationManagerCompat compat = NotificationManagerCompat.from(context);
		compat.notify(ENTRY_REMINDER, builder.build());
	}

	private void registerNotificationChannel(Context context)
	{
		// Notification channels exist only from API 26. Creating a channel with an existing ID
		// does not add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			if (notificationManager != null) { notificationManager.createNotificationChannel(channel); }
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// When the extra is missing, form is null and string concatenation builds keys such as
		// "null_reminder_days".
		form = intent.getStringExtra("form");
		channelID = context.getString(R.string.reminder_channelID);
		channelName = context.getString(R.string.reminder_channel_name);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the ignored set stores these
		// as strings, so "1" suppresses Sunday reminders.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> daysIgnored = sharedPreferences.getStringSet(form + "_reminder_days", new HashSet<String>());
		boolean stickyModeEnabled = sharedPreferences.getBoolean(form + "_notification_sticky", false);
		if (daysIgnored != null && !daysIgnored.contains(String.valueOf(day)))
		{
			notificationTitle = context.getString(R.string.notification_title_reminder, form);
			notificationContent = context.getString(R.string.notification_content_reminder, form);
			// In sticky mode the notification title is the bare form name, replacing the formatted
			// reminder title.
			if (stickyModeEnabled)
			{
				notificationTitle = form;
				notificationContent = context.getString(R.string.create_a_new_journal_entry);
			}
			if (notificationsEnabled(context))
			{
				// The channel is registered before posting, because on API 26 and later a
				// notification posted to an unknown channel is not shown.
				registerNotificationChannel(context);
				pushNotification(context);
			}
		}
	}
}
