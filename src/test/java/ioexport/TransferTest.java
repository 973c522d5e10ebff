/*
 * Robolectric tests that drive the app through its settings and form-selector screens, then check
 * what reaches the Realm database or the local mail and Drive servers. Views are tapped by id, and
 * the helpers, the shared activity and servers fields, and the entries come from the IoTestBase
 * superclass. Imports, downloads and uploads finish off the main thread, so each test polls with
 * waitFor before asserting. Realm queries by title show whether a list or form arrived, and the
 * local servers' recorded messages and files show what an upload sent.
 */
package ioexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import activities.ActivityEntry;
import activities.ActivityFormSelector;
import database.CustomJournal;
import dialogs.misc.settings.io.DialogDownloader;
import database.SavedDictionary;
import io.realm.Realm;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;

/** Lists from text files, scheduled uploads by e-mail and to Drive, form templates, forms shared through storage. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends IoTestBase {
    /**
     * The prompt dialogs' positive button is declared in another package's R class, so its id is
     * taken from there and not from the app's R.
     */
    private static final int POSITIVE = journald.com.techproductstrategy.www.R.id.btn_prompt_positive;

    @Test
    public void textListImportedOneItemALine() throws Exception {
        openSettings(R.id.st_import_export);
        tap(R.id.s_import);
        tap(R.id.s_import_lists_from_drive);
        File list = cacheFile("Groceries.txt");
        // The text mixes bare and CR-LF line endings and ends in a newline, so the assertion below
        // proves three things. The CR is stripped, the final newline adds no empty item, and each
        // line becomes one array element in order: "Milk\nBread\r\nEggs\n" gives
        // ["Milk","Bread","Eggs"].
        Files.write(list.toPath(), "Milk\nBread\r\nEggs\n".getBytes());
        pick(list);
        // The list is titled after the file name without its .txt extension, so "Groceries.txt" is
        // looked up as "Groceries".
        waitFor(() -> list("Groceries") != null);
        assertEquals("[\"Milk\",\"Bread\",\"Eggs\"]", list("Groceries").getDictionary());
    }

    /**
     * Returns the first saved list with that exact title, or null while the import has not yet
     * written it, which is what the waitFor above polls on.
     */
    private static SavedDictionary list(String title) {
        return Realm.getDefaultInstance().where(SavedDictionary.class).equalTo("title", title).findFirst();
    }

    @Test
    public void scheduledUploadNeedsASubscriptionThenMailsAndUploadsTheEntries() throws Exception {
        startServers();
        openSettings(R.id.st_scheduled_uploads);
        // Before paying, the scheduled-uploads row offers a subscription instead of its settings,
        // so the page is popped to return to the settings list.
        assertSubscriptionOffered();
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The entry was written an hour ago: inside the day the upload covers.
        Realm realm = Realm.getDefaultInstance();
        // Realm only accepts the date change inside a write transaction, and it must be committed
        // before the upload queries the entries.
        realm.beginTransaction();
        entries().get(0).setDate(new Date(System.currentTimeMillis() - 3600000));
        realm.commitTransaction();

        pay();
        tap(R.id.st_scheduled_uploads);
        tap(R.id.cb_upload_email);
        ((TextInputLayout) ShadowDialog.getLatestDialog().findViewById(R.id.tl_email)).getEditText().setText("boss@office.example");
        // Confirms the e-mail address dialog. The second POSITIVE tap below confirms the
        // daily-schedule dialog in the same way.
        tap(POSITIVE);
        tap(R.id.cb_upload_daily);
        tap(POSITIVE);
        shadowOf(activity).clickMenuItem(R.id.action_finish);
        AppTest.idle();
        // The upload runs from an alarm, so the test finds the scheduled alarm whose PendingIntent
        // targets a class ending in UploadPusher and fires it directly instead of waiting for its
        // time. findFirst().get() throws if no such alarm was scheduled, which fails the test.
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("UploadPusher"))
                .findFirst().get().operation.send();
        // One mail and three Drive files are expected from the single firing: the e-mail address
        // and the daily schedule each send the entries.
        waitFor(() -> servers.mail.messages().size() == 1 && servers.drive.files().size() == 3);

        // The mail service receives a JSON request body: recipients sit under
        // personalizations[0].to[0].email and files under attachments, each with type, filename
        // and Base64 content.
        JSONObject mail = new JSONObject(servers.mail.messages().get(0));
        assertEquals("boss@office.example", mail.getJSONArray("personalizations").getJSONObject(0)
                .getJSONArray("to").getJSONObject(0).getString("email"));
        JSONArray attachments = mail.getJSONArray("attachments");
        assertEquals("text/csv", attachments.getJSONObject(0).getString("type"));
        // The name must start with entries_ and have at least one character other than a dot
        // before .csv, so "entries_.csv" or a doubled dot fails.
        assertTrue(attachments.getJSONObject(0).getString("filename").matches("entries_.*[^.]\\.csv"));
        String csv = new String(Base64.decode(attachments.getJSONObject(0).getString("content"), Base64.DEFAULT));
        // The CSV's second line, the row after the first, must begin with the quoted value "Quick
        // Note". The whole CSV is the assertion message so a failure shows it.
        assertTrue(csv, csv.split("\n")[1].startsWith("\"Quick Note\""));
        assertEquals(3, attachments.length());
        // Each of the three Drive files must sit in the root folder, carry the same entries_ name
        // pattern with a csv, json or txt extension, and contain the entry's text.
        for (stubserver.DriveServer.DriveFile file : servers.drive.files()) {
            assertEquals("[root]", file.parents.toString());
            assertTrue(file.name, file.name.matches("entries_.*[^.]\\.(csv|json|txt)"));
            assertTrue(new String(file.content).contains("Quick Note"));
        }
    }

    @Test
    public void templateDownloadedAndOpened() throws Exception {
        startServers();
        activity = AppTest.startMain();
        ActivityFormSelector selector = Robolectric.buildActivity(ActivityFormSelector.class).setup().get();
        AppTest.idle();
        shadowOf(selector).clickMenuItem(R.id.action_download);
        AppTest.idle();
        selector.findViewById(R.id.iv_download_6).performClick();
        // The confirmation text is polled for because the download runs on a network thread. The
        // two seconds of looper time let delayed UI work finish before going back.
        waitFor(() -> AppTest.findText(selector, "Notify imported Form") != null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        selector.onBackPressed();
        AppTest.idle();

        ExpandableListView forms = selector.findViewById(R.id.exlist_form_selector);
        // The imported form lands in the selector's last group, so the group index is the group
        // count minus one.
        int group = forms.getExpandableListAdapter().getGroupCount() - 1;
        assertEquals("Habit Tracker", forms.getExpandableListAdapter().getChild(group, 0));
        forms.expandGroup(group);
        // performItemClick takes a flat list position, so the packed child position is converted
        // after the group is expanded. Converting before expanding would not give the child's
        // visible row.
        forms.performItemClick(null, forms.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
        Intent open = shadowOf(selector).getNextStartedActivity();
        assertEquals("Habit Tracker", open.getStringExtra("journalType"));
        ActivityEntry entry = Robolectric.buildActivity(ActivityEntry.class, open).setup().get();
        AppTest.idle();
        assertNotNull(AppTest.findText(entry, "Done today"));
    }

    @Test
    public void templateTappedInTheKioskSettingsDownloaderIsImportedAndClosesIt() throws Exception {
        startServers();
        openSettings(R.id.st_kiosk_options);
        CharSequence kioskSettingsTitle = activity.getSupportActionBar().getTitle();
        tap(R.id.ll_install_config);
        tap(R.id.iv_download_6);
        waitFor(() -> settings.SettingsTest.find(activity, DialogDownloader.class) == null);
        assertNull(settings.SettingsTest.find(activity, DialogDownloader.class));
        assertEquals(kioskSettingsTitle, activity.getSupportActionBar().getTitle());
        assertNotNull(Realm.getDefaultInstance().where(CustomJournal.class).equalTo("title", "Habit Tracker").findFirst());
    }

    @Test
    public void formSharedThroughStorageAndDownloadedByItsName() throws Exception {
        startServers();
        openSettings(R.id.st_import_export);
        tap(R.id.s_upload);
        AppTest.findText(activity, "Workout").performClick();
        shadowOf(activity).clickMenuItem(R.id.action_select);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        String name = ((TextView) ShadowDialog.getLatestDialog().findViewById(journald.com.techproductstrategy.www.R.id.lbl_prompt)).getText().toString();
        // The reported name is form_ followed by exactly four digits and .json, such as
        // "form_0042.json".
        assertTrue(name, name.matches("form_\\d{4}\\.json"));

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Deleting the form first means the final Realm lookup can only succeed through the
        // download.
        realm.where(CustomJournal.class).equalTo("title", "Workout").findFirst().deleteFromRealm();
        realm.commitTransaction();
        ShadowDialog.getLatestDialog().dismiss();
        activity.getSupportFragmentManager().popBackStackImmediate();
        tap(R.id.st_download);
        EditText field = ((TextInputLayout) activity.findViewById(R.id.tl_download_form)).getEditText();
        // The download field takes the name without its extension, so "form_0042.json" is typed as
        // "form_0042".
        field.setText(name.replace(".json", ""));
        tap(R.id.btn_download);
        waitFor(() -> realm.where(CustomJournal.class).equalTo("title", "Workout").findFirst() != null);
        assertNotNull(realm.where(CustomJournal.class).equalTo("title", "Workout").findFirst());
    }

    @Test
    public void addressOfAPageThatIsNoFormIsMarkedInvalid() throws Exception {
        // A host of the test's own that serves a web page, not a form.
        File templates = RuntimeEnvironment.getApplication().getDir("templates", 0);
        // The directory under templates is named after the host in the address typed below, so the
        // request for that address is answered with this HTML page.
        File page = new File(templates, "www.forms.example/index.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html><body>Our forms</body></html>".getBytes());
        // The servers are started here with this folder instead of through startServers, so the
        // page above is what they serve.
        servers = AppTest.startServers(templates);
        openSettings(R.id.st_import_export);
        tap(R.id.st_download);
        TextInputLayout address = activity.findViewById(R.id.tl_download_form);
        address.getEditText().setText("https://www.forms.example/index.html");
        tap(R.id.btn_download);
        // The error is set once the fetched page fails to parse as a form, which happens off the
        // main thread, so it is polled for.
        waitFor(() -> address.getError() != null);
        assertEquals("Invalid URL", String.valueOf(address.getError()));
    }
}
