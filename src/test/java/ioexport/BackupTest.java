/*
 * Robolectric tests of the backup and restore settings page, driven through the IoTestBase
 * helpers. Those helpers tap views, answer the file picker with a content Uri, wait for background
 * work and relaunch the app after it restarts itself. Most restore tests make a backup that holds
 * the single starting entry, delete all entries, restore, and then check the entry count and
 * notice after the relaunch. The Drive and auto backup tests start local servers first, so uploads
 * land in DriveServer's file list, where the test can inspect them.
 */
package ioexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.Uri;
import android.widget.CheckBox;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import mirovan.tpsllc.peiggs.mirovan.R;
import stubserver.DriveServer;
import testsupport.AppTest;
import utilities.io.GoogleDriveRESTApi;

/** The backup and restore page: the device, a picked file, Google Drive and the daily auto backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest extends IoTestBase {

    @Test
    public void deviceBackupRestoredAfterAChangeAndUndone() throws Exception {
        openSettings(R.id.st_backup_restore);
        tap(R.id.s_backup);
        tap(R.id.s_backup_to_device);
        // Deleting after the backup makes the restore visible: the count goes from 0 back to the
        // backup's 1.
        deleteEntries();
        tap(R.id.s_restore);
        tap(R.id.s_restore_from_device);
        relaunchShows(1, "Backup restored");

        // Undo is tapped on the relaunched screen and restarts the app again, back to the empty
        // state from before the restore.
        tap(com.google.android.material.R.id.snackbar_action);
        relaunchShows(0, "Restore undone");
    }

    @Test
    public void databaseSavedToFileAndRestoredFromIt() throws Exception {
        openSettings(R.id.st_backup_restore);
        tap(R.id.s_backup);
        tap(R.id.s_backup_to_file);
        tap(journald.com.techproductstrategy.www.R.id.btn_prompt_positive);
        // pick answers the save picker with a Uri to journal.realm in the cache. The written file
        // must hold the entry's "type":"Quick Note" text.
        assertTrue(read(pick(cacheFile("journal.realm"))).contains("\"type\":\"Quick Note\""));

        deleteEntries();
        tap(R.id.s_restore);
        tap(R.id.s_restore_from_file);
        pick(cacheFile("journal.realm"));
        relaunchShows(1, "Backup restored");
    }

    @Test
    public void aFileCopyThatFailsIsReportedAndNothingIsRestored() throws Exception {
        openSettings(R.id.st_backup_restore);
        tap(R.id.s_backup);
        tap(R.id.s_backup_to_file);
        tap(journald.com.techproductstrategy.www.R.id.btn_prompt_positive);
        File file = cacheFile("journal.realm");
        // The same Uri that pick hands back, so the streams registered below are the ones the app
        // gets for the picked file.
        Uri uri = FileProvider.getUriForFile(activity, "journald.com.techproductstrategy.www.fileprovider", file);
        // The disk fills up while the backup is written.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        // Export must report the write error and must not claim success.
        pick(file);
        assertNotNull(AppTest.findText(activity, "Failed to export"));
        assertNull(AppTest.findText(activity, "Backup exported"));

        // The copy of the picked backup for the restore breaks off after 100 bytes.
        Files.write(file.toPath(), new byte[4096]);
        // Each read asks for at most what is left of 100 bytes. For example, a 4096-byte read
        // returns at most 100, and once the 100 are used up the next read throws.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FilterInputStream(new FileInputStream(file)) {
            int left = 100;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (left <= 0) throw new IOException("Permission revoked");
                int n = super.read(b, off, Math.min(len, left));
                left -= n;
                return n;
            }
        });
        tap(R.id.s_restore);
        tap(R.id.s_restore_from_file);
        pick(file);
        // The failure notice can come from work on another thread, so the test idles until it
        // shows.
        waitFor(() -> AppTest.findText(activity, "Import failed") != null);
        assertNotNull(AppTest.findText(activity, "Import failed"));
        // The app must not finish to restart after a failed import, and the one entry stays.
        assertFalse(activity.isFinishing());
        assertEquals(1, entries().size());
    }

    @Test
    public void driveBackupStoredOnTheServerAndRestored() throws Exception {
        startServers();
        openSettings(R.id.st_backup_restore);
        // After the i-th backup the server must hold min(i, 2) files, one of them with id "file"+i
        // and some content. For example, i = 3 expects two files with file3 filled.
        for (int i = 1; i <= 3; i++) {
            tap(R.id.s_backup);
            tap(R.id.s_backup_to_drive);
            // Copied into an effectively final local so the lambda can use it.
            int n = i;
            waitFor(() -> servers.drive.files().size() == Math.min(n, 2)
                    && servers.drive.files().stream().anyMatch(f -> f.id.equals("file" + n) && f.content.length > 0));
        }
        // Older backups are deleted: the newest two stay, in the app's hidden folder.
        List<DriveServer.DriveFile> files = servers.drive.files();
        assertEquals("[file2, file3]", files.stream().map(f -> f.id).collect(Collectors.toList()).toString());
        // files.get(1) is file3, the newest, and it is checked for folder and name.
        assertEquals("[appDataFolder]", files.get(1).parents.toString());
        assertEquals("journal_backup.realm", files.get(1).name);

        deleteEntries();
        tap(R.id.s_restore);
        tap(R.id.s_restore_from_drive);
        relaunchShows(1, "Backup restored");
    }

    @Test
    public void restoreWithNoDownloadedBackupKeepsTheEntries() throws Exception {
        // No settings page and no servers are opened. restoreBackup is called directly, with no
        // downloaded copy to restore from.
        activity = AppTest.startMain();
        // The Drive restore step, run when no downloaded copy is there to restore from.
        GoogleDriveRESTApi.Companion.restoreBackup(activity);
        AppTest.idle();
        assertEquals(1, entries().size());
        assertNotNull(AppTest.findText(activity, "Restore failed"));
    }

    @Test
    public void autoBackupNeedsASubscriptionThenBacksUpDaily() throws Exception {
        startServers();
        openSettings(R.id.st_backup_restore);
        // Before payment the tap opens the subscription page and leaves auto_backup off.
        tap(R.id.s_auto_backup);
        assertSubscriptionOffered();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("auto_backup", false));
        // Removes the subscription page so the next tap reaches the settings page again.
        activity.getSupportFragmentManager().popBackStackImmediate();

        pay();
        tap(R.id.s_auto_backup);
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_autobackup)).isChecked());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Picks the alarm whose pending intent targets a class named ...AutoBackupPusher. get()
        // throws if none was scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("AutoBackupPusher"))
                .findFirst().get();
        // Fires the alarm as the system would, then waits for the upload to reach the Drive stub.
        alarm.operation.send();
        waitFor(() -> !servers.drive.files().isEmpty());
        assertEquals("journal_backup.realm", servers.drive.files().get(0).name);
        // A finished auto backup is recorded under last_auto_backup.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("last_auto_backup", null));
    }
}
