/*
 * Handles the daily alarm broadcast scheduled by AutoBackupSchedule. When the auto_backup
 * preference is true, it signs in to Google Drive from a non-activity context and passes the Drive
 * export request code. The completion callbacks record either the date of the last successful
 * backup or a failure flag. When the preference is false, nothing is done, and the repeating alarm
 * itself stays scheduled.
 */
package services.autobackup;

import activities.abstracts.AbstractActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import fragments.FragmentEntryList;

import interfaces.listeners.OnCompleteListener;

import java.text.DateFormat;
import java.util.Calendar;

import utilities.io.BackupRestoreUtils;
import utilities.io.GoogleDriveRESTApi;

public class AutoBackupPusher extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_backup", false))
		{
			new GoogleDriveRESTApi().signInFromService(context, new OnCompleteListener()
			{
				@Override
				public void onCompleted()
				{
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
					// The date is stored as localized display text in LONG style using
					// AbstractActivity.locale, not as a timestamp, so readers of last_auto_backup
					// get formatted text.
					String currentDate = DateFormat.getDateInstance(DateFormat.LONG, AbstractActivity.locale).format(Calendar.getInstance().getTime());
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("last_auto_backup", currentDate);
					editor.apply();
				}

				@Override
				public void onFailed()
				{
					// failed_auto_backup is set after calling autobackupFailed and is not cleared
					// here on a later success.
					BackupRestoreUtils.autobackupFailed(context);
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					editor.putBoolean("failed_auto_backup", true);
					editor.apply();
				}
			}, FragmentEntryList.DRIVE_EXPORT_CODE);
		}
	}
}
