/*
 * Writes copies of the default Realm database to files and copies such a file back over the live
 * database file. Static methods write the auto backup, the manual export, the undo snapshot and a
 * temporary file. Instance methods restore, using the activity and Realm given at construction. A
 * restore first saves the current data as an undo file. It then closes the live Realm, copies the
 * bytes over the database file in the app's files directory, and restarts the activity with an
 * extra naming the kind of restore. Errors shown to the user appear as snackbars.
 */
package utilities.io;

import activities.abstracts.AbstractActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import database.LogEntry;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.AdPresenter;
import utilities.misc.CommonMethods;

public class BackupRestoreUtils {
	private final FragmentActivity context;
	private final Realm realm;

	public BackupRestoreUtils(FragmentActivity context, Realm realm){
		this.context = context;
		this.realm = realm;
	}

	public static void autobackupFailed(Context context){
		// Opens its own default Realm and closes it on both the success and the failure path.
		Realm realm = Realm.getDefaultInstance();
		CommonMethods.createDirectory(context);
		try {
			File exportRealmFile = new File(CommonMethods.getDataDir(context, true), context.getResources().getString(R.string.autobackup_file));
			// Any existing file is deleted first because Realm's writeCopyTo throws when the
			// destination file already exists.
			if(exportRealmFile.exists()) {
				// noinspection ResultOfMethodCallIgnored
				exportRealmFile.delete();
			}
			//Writes realm file
			realm.writeCopyTo(exportRealmFile);
			realm.close();
		} catch (Exception e) {
			e.printStackTrace();
			if(!realm.isClosed()) {
				realm.close();
			}
		}
	}
	/**
	 * isForUndo picks the target: the undo file in the data directory, or the export file in the
	 * legacy directory. The given Realm is left open because restore still needs it afterwards.
	 */
	public static void backup(FragmentActivity context, Realm realm, boolean isForUndo) {
		CommonMethods.createDirectory(context);
		try {
			File exportRealmFile;
			if(isForUndo) {
				exportRealmFile = new File(CommonMethods.getDataDir(context, true), context.getResources().getString(R.string.export_undo_file));
			} else {
				exportRealmFile = new File(CommonMethods.getLegacyDir(context, true), context.getResources().getString(R.string.export_file));
			}
			if(exportRealmFile.exists()) {
				// noinspection ResultOfMethodCallIgnored
				exportRealmFile.delete();
			}
			//Writes realm file
			realm.writeCopyTo(exportRealmFile);
			//Snackbar for letting users know file has been saved
			Snackbar snackbar = Snackbar.make(context.findViewById(android.R.id.content), context.getString(R.string.notify_saved, context.getString(R.string.backup_title)), Snackbar.LENGTH_SHORT);
			// Runs for undo snapshots too, so last_auto_backup also changes when a restore starts.
			updateLastBackupDate(context);
			// Only a non-undo backup passes its success snackbar to the ad presenter and loads an
			// interstitial ad.
			if(!isForUndo) {
				AdPresenter.Companion.setAdClosedNotifyListener(context, snackbar);
				AdPresenter.Companion.loadInterstitialAd(context);
			}
		} catch (Exception e){
			CommonMethods.applyFontToSnackbar(context, Snackbar.make(context.findViewById(android.R.id.content), R.string.backup_failed, Snackbar.LENGTH_LONG));
			e.printStackTrace();
		}
	}
	private void restore(){
		CommonMethods.createDirectory(context);
		String realmFilePath = (CommonMethods.getLegacyDir(context,false)+ context.getResources().getString(R.string.export_file));
		try {
			// The undo copy is saved before overwriting, so restoreUndo can bring the previous
			// data back. A failure inside backup is caught there and does not stop the copy.
			backup(context, realm, true);
			copyBundledRealmFile(realmFilePath, context.getResources().getString(R.string.realm_file), false, null);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	public static File saveBackupFile(Context context, final Realm realm){
		CommonMethods.createDirectory(context);
		// Unlike the other writers, this method has no catch, so a failing delete or writeCopyTo
		// propagates to the caller. The caller keeps ownership of the Realm.
		File exportRealmFile = new File(CommonMethods.getDataDir(context, false) + context.getResources().getString(R.string.temp_db_file));
		// noinspection ResultOfMethodCallIgnored
		exportRealmFile.delete();
		//Writes realm file
		realm.writeCopyTo(exportRealmFile);
		return exportRealmFile;
	}
	private static void updateLastBackupDate(Context context){
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// Stores the current date in the long format of AbstractActivity.locale.
		String dateText = DateFormat.getDateInstance(DateFormat.LONG, AbstractActivity.locale).format(Calendar.getInstance().getTime());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("last_auto_backup", dateText);
		editor.apply();
	}
	/**
	 * Reads from oldFilePath when it is given, otherwise from exportRealmFile, and overwrites
	 * outFileName in the app's files directory. Nothing is copied unless that target already
	 * exists.
	 */
	public void copyBundledRealmFile(String oldFilePath, String outFileName, boolean isForUndo, File exportRealmFile) {
		FileOutputStream outputStream = null;
		FileInputStream inputStream = null;
		try {
			File file = new File(context.getFilesDir(), outFileName);
			if(file.exists()) {
				realm.close();
				// Realm instances are reference-counted per thread and each close releases one
				// reference, so close is repeated up to 600 more times until the instance reports
				// closed.
				for(int i = 0; !realm.isClosed() && i < 600; i++)
					realm.close();
				if(realm.isClosed()) {
					if(oldFilePath == null && exportRealmFile != null) {
						inputStream = new FileInputStream(exportRealmFile);
					} else if(oldFilePath != null) {
						inputStream = new FileInputStream(new File(oldFilePath));
					}

					byte[] buffer = new byte[1024];
					int read;
					if(inputStream != null) {
						outputStream = new FileOutputStream(file);
						while ((read = inputStream.read(buffer)) > 0) {
							outputStream.write(buffer, 0, read);
						}
					} else {
						// With neither source given, the method returns without a snackbar or a
						// restart.
						return;
					}
					outputStream.flush();
					outputStream.close();
					inputStream.close();
					// The current intent is reused with a restored or restored_undo extra and
					// relaunched after finish, so the new activity can tell which restore
					// happened.
					Intent i = context.getIntent();
					if(isForUndo) {
						i.putExtra("restored_undo", true);
					} else {
						i.putExtra("restored", true);
					}
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					context.finish();
					context.startActivity(i);
				} else {
					CommonMethods.applyFontToSnackbar(context, Snackbar.make(context.findViewById(android.R.id.content), R.string.restore_failed, Snackbar.LENGTH_LONG));
				}
			} else {
				CommonMethods.applyFontToSnackbar(context, Snackbar.make(context.findViewById(android.R.id.content), R.string.backup_not_found, Snackbar.LENGTH_LONG));
			}
		} catch (Exception e) {
			// Streams are closed here only on failure; on success they were already closed after
			// the copy.
			if(outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			CommonMethods.applyFontToSnackbar(context, Snackbar.make(context.findViewById(android.R.id.content), R.string.restore_failed, Snackbar.LENGTH_LONG));
			e.printStackTrace();
		}
	}
	public void exportEntriesToCSV(RealmResults<LogEntry> entries, boolean[] data){
		CommonMethods.createDirectory(context);
		ExportSpreadsheet spreadsheet = new ExportSpreadsheet();
		spreadsheet.exportLogsWithHeader(context,entries, data);
	}
	public void restoreDialog(){
		// Existence is checked with getLegacyDir(context, true), while restore builds its source
		// path from getLegacyDir(context, false).
		File export = new File(CommonMethods.getLegacyDir(context, true), context.getResources().getString(R.string.export_file));
		if(export.exists()){
			restore();
		} else {
			CommonMethods.applyFontToSnackbar(context, Snackbar.make(context.findViewById(android.R.id.content), R.string.backup_not_found, Snackbar.LENGTH_LONG));
		}
	}
	public void restoreUndo(){
		// A missing undo file shows the general error rather than backup_not_found.
		String filepath = CommonMethods.getDataDir(context, false) + context.getResources().getString(R.string.export_undo_file);
		if(new File(filepath).exists()) {
			CommonMethods.createDirectory(context);
			try {
				copyBundledRealmFile(filepath, context.getResources().getString(R.string.realm_file), true, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			CommonMethods.applyFontToSnackbar(context, Snackbar.make(context.findViewById(android.R.id.content), R.string.general_error, Snackbar.LENGTH_LONG));
		}
	}

}
