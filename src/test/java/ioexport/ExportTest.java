/*
 * Robolectric tests of the import/export settings page. Each test calls openSettings, taps through
 * the export or import choices, and answers the file picker via pick with a file in the app cache.
 * It then reads that file back, or deletes data and imports the file to restore it. The formats
 * covered are JSON entries, JSON forms, CSV with chosen columns, readable text to a file or to an
 * app, PDF through a shadowed print manager, and an attachments zip. Paid jobs are checked both
 * refused, with assertSubscriptionOffered, and after pay.
 */
package ioexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import database.CustomJournal;
import database.LogEntry;
import details.EntryDetailsTest;
import io.realm.Realm;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;

/** Exports from the import/export page to a file the user picks, or to an app; imports them back. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest extends IoTestBase {
    /**
     * The prompt dialog's positive button. Tests below use export_all where the file picker
     * follows and export_filtered where an app chooser follows.
     */
    private static final int POSITIVE = journald.com.techproductstrategy.www.R.id.btn_prompt_positive;
    private static final int TO_STORAGE = journald.com.techproductstrategy.www.R.id.export_all;
    private static final int TO_APP = journald.com.techproductstrategy.www.R.id.export_filtered;

    @Test
    public void entriesExportedAsJsonAndImportedBack() throws Exception {
        openSettings(R.id.st_import_export);
        // Kept to compare with the date of the re-imported entry.
        Date written = entries().get(0).getDate();
        // Entries of forms the user hid stay out of exports.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // An extra entry of type Gratitude. With Gratitude on the BlackList, only the starting
        // Quick Note entry may appear, so the export length is 1.
        realm.createObject(LogEntry.class, "hidden").setType("Gratitude");
        realm.commitTransaction();
        // commit() writes at once, so the export that follows already sees the BlackList.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putStringSet("BlackList", Collections.singleton("Gratitude")).commit();
        tap(R.id.s_export);
        tap(R.id.s_export_to_drive);
        // This export choice asks for a file, and pick answers it with entries.json.
        JSONArray exported = new JSONArray(read(pick(cacheFile("entries.json"))));
        assertEquals(1, exported.length());
        assertEquals("Quick Note", exported.getJSONObject(0).getString("type"));

        deleteEntries();
        tap(R.id.s_import);
        tap(R.id.s_import_from_drive);
        pick(cacheFile("entries.json"));
        waitFor(() -> entries().size() == 1);
        assertEquals(1, entries().size());
        // Both dates are cut to whole seconds, so only the second has to survive the round trip.
        assertEquals(written.getTime() / 1000, entries().get(0).getDate().getTime() / 1000);
        assertNotNull(AppTest.findText(activity, "Quick Note"));
    }

    @Test
    public void unpaidUserSeesTheNoticeOfAnExportAndOfABrokenImport() throws Exception {
        openSettings(R.id.st_import_export);
        tap(R.id.s_export);
        tap(R.id.s_export_to_drive);
        pick(cacheFile("entries.json"));
        // notify_exported filled in with object_entries is the notice expected for this unpaid
        // user.
        assertNotNull(AppTest.findText(activity, activity.getString(R.string.notify_exported, activity.getString(R.string.object_entries))));

        File broken = cacheFile("broken.json");
        // "[{" is cut-off JSON, so the import must end with failed_to_read.
        java.nio.file.Files.write(broken.toPath(), "[{".getBytes());
        tap(R.id.s_import);
        tap(R.id.s_import_from_drive);
        pick(broken);
        waitFor(() -> AppTest.findText(activity, activity.getString(R.string.failed_to_read)) != null);
        assertNotNull(AppTest.findText(activity, activity.getString(R.string.failed_to_read)));
    }

    @Test
    public void formsExportedAsJsonAndImportedBack() throws Exception {
        openSettings(R.id.st_import_export);
        tap(R.id.s_export);
        tap(R.id.s_export_forms_to_drive);
        // Tapping Workout selects it and action_select confirms, so the export holds exactly one
        // Journal item.
        AppTest.findText(activity, "Workout").performClick();
        shadowOf(activity).clickMenuItem(R.id.action_select);
        AppTest.idle();
        JSONObject exported = new JSONObject(read(pick(cacheFile("forms.json"))));
        assertEquals(1, exported.getJSONArray("Journal").length());
        assertTrue(exported.getJSONArray("Journal").getString(0).contains("\"title\":\"Workout\""));

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Removing the form means only the import can bring Workout back.
        realm.where(CustomJournal.class).equalTo("title", "Workout").findFirst().deleteFromRealm();
        realm.commitTransaction();
        tap(R.id.s_import);
        tap(R.id.s_import_forms_from_drive);
        pick(cacheFile("forms.json"));
        waitFor(() -> formExists("Workout"));
        assertTrue(formExists("Workout"));
    }

    private static boolean formExists(String title) {
        return Realm.getDefaultInstance().where(CustomJournal.class).equalTo("title", title).findFirst() != null;
    }

    @Test
    public void csvHasTheChosenColumns() throws Exception {
        openSettings(R.id.st_import_export);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        LogEntry entry = entries().get(0);
        entry.setType("Gratitude");
        entry.setStarLevel(4);
        // The answer is HTML. The CSV test expects the tags gone and &amp; turned into &, giving
        // "Sun & rain".
        entry.setJSONData("{\"Title\":\"Gratitude\",\"Items\":[{\"Type\":\"TextView\",\"Desc\":\"I am grateful for\",\"Answer\":\"<span><b>Sun</b> &amp; rain</span>\"}]}");
        realm.commitTransaction();

        tap(R.id.s_export_csv);
        // With these four boxes unchecked, the header must begin Journal, Rating, then the
        // question text.
        for (int box : new int[]{R.id.csv_opt_2, R.id.csv_opt_3, R.id.csv_opt_4, R.id.csv_opt_6})
            ((CheckBox) ShadowDialog.getLatestDialog().findViewById(box)).setChecked(false);
        tap(POSITIVE);
        tap(TO_STORAGE);
        String[] rows = read(pick(cacheFile("entries.csv"))).split("\n");
        // The row is passed as the message, so a failure shows what was written.
        assertTrue(rows[0], rows[0].startsWith("\"Journal\",\"Rating\",\"I am grateful for\""));
        assertTrue(rows[1], rows[1].startsWith("\"Gratitude\",\"4\",\"Sun & rain\""));
    }

    @Test
    public void readableTextExportedToFileAndSharedToApp() throws Exception {
        openSettings(R.id.st_import_export);
        tap(R.id.s_export_doc);
        tap(TO_STORAGE);
        String text = read(pick(cacheFile("entries.txt")));
        // The readable text holds the form name on its own line and a "Notes: " line followed by
        // the entry's text.
        assertTrue(text, text.contains("Quick Note\n") && text.contains("Notes: \nWelcome! This is your first entry."));

        tap(R.id.s_export_doc);
        tap(TO_APP);
        // The started activity wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Notes: \nWelcome! This is your first entry."));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attached stream must begin with the same text that was shared in EXTRA_TEXT.
        assertTrue(new String(activity.getContentResolver().openInputStream(stream).readAllBytes()).startsWith(shared));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void readableTextOnAGermanDeviceLinksTheLocationWithDecimalPoints() throws Exception {
        openSettings(R.id.st_import_export);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // A German locale formats decimals with commas, yet the map link must use points and seven
        // decimals: 52.52 becomes 52.5200000.
        entries().get(0).setLatitude(52.52);
        entries().get(0).setLongitude(13.405);
        realm.commitTransaction();
        tap(R.id.s_export_doc);
        tap(TO_STORAGE);
        String text = read(pick(cacheFile("entries.txt")));
        assertTrue(text, text.contains("https://www.google.com/maps/@52.5200000,13.4050000,100m/"));
    }

    @Test
    public void pdfIsRefusedWithoutSubscription() {
        openSettings(R.id.st_import_export);
        tap(R.id.s_export_pdf);
        assertSubscriptionOffered();
        // Refused, so no PDF export activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(shadows = EntryDetailsTest.ShadowPrintManager.class)
    public void pdfOfManyEntriesOfOneFormDrawsTheFirstAfterTheShortestWait() throws Exception {
        openSettings(R.id.st_import_export);
        pay();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        LogEntry first = entries().get(0);
        // Ten more entries copy the first entry's type, file and data, so eleven entries share one
        // form.
        for (int i = 0; i < 10; i++) {
            LogEntry entry = realm.createObject(LogEntry.class, "e" + i);
            entry.setType(first.getType());
            entry.setFile(first.getFile());
            entry.setJSONData(first.getJSONData());
            entry.setDate(new Date());
        }
        realm.commitTransaction();
        AppTest.idle();
        tap(R.id.s_export_pdf);
        PrintDocumentAdapter adapter = EntryDetailsTest.ShadowPrintManager.printed;
        // A4 at 300 dpi with no margins is passed as the new layout. The old attributes are empty.
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "300 dpi", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        adapter.onLayout(new PrintAttributes.Builder().build(), a4,
                new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {}, new Bundle());
        File pdf = cacheFile("entries.pdf");
        // Writes all pages into a PDF file in the cache.
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {});
        // All eleven entries share one form icon: the first page is filled after two seconds.
        ShadowLooper.idleMainLooper(2001, TimeUnit.MILLISECONDS);
        // After the wait, the details container inside ll_test must hold views for the first
        // entry.
        ViewGroup details = activity.findViewById(R.id.ll_test).findViewById(R.id.ll_details);
        assertTrue(details.getChildCount() > 0);
    }

    @Test
    public void attachmentsZipExportedAndImportedBack() throws Exception {
        openSettings(R.id.st_import_export);
        // A 3-byte photo in the first photo folder, to travel through the zip.
        File photo = new File(utilities.misc.CommonMethods.getFirstPhotoDir(activity), "sunset.png");
        photo.getParentFile().mkdirs();
        java.nio.file.Files.write(photo.toPath(), new byte[]{1, 2, 3});
        tap(R.id.s_export);
        tap(R.id.s_export_attachments);
        java.util.List<String> names = new java.util.ArrayList<>();
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(pick(cacheFile("attachments.zip")))) {
            zip.stream().forEach(e -> names.add(new File(e.getName()).getName()));
        }
        // Only base names are compared, in zip order: the photo, then temp_backup.realm.
        assertEquals(java.util.Arrays.asList("sunset.png", "temp_backup.realm"), names);

        photo.delete();
        deleteEntries();
        // The device knows zip files by their extension.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("zip", "application/zip");
        // The import restores the zip, relaunches with the one entry, and the deleted photo file
        // is back.
        tap(R.id.s_import);
        tap(R.id.s_import_attachments);
        pick(cacheFile("attachments.zip"));
        relaunchShows(1, "Backup restored");
        assertTrue(photo.exists());
    }
}
