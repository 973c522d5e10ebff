/*
 * Robolectric tests that check kiosk entries mailed on saving, photo-booth capture, a forgotten
 * PIN replaced by mail, and a kiosk configuration imported from a template. Before each test,
 * local servers are started over a fresh templates folder, static app state is reset through
 * SettingsTest.resetStatics, and the main activity is started; after each test the servers stop
 * and the process-wide state is cleared again. Results come from off the main thread, so tests
 * poll with await, then inspect Realm, SharedPreferences through prefs() or the servers' recorded
 * mail. The static helpers start, field and comment are also used by KioskTest.
 */
package kiosk;

import static kiosk.KioskTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static settings.SettingsTest.*;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import activities.ActivityEntry;
import activities.ActivityMain;
import activities.utilities.entry.EntryField;
import database.CustomJournal;
import database.LogEntry;
import dialogs.misc.security.DialogPinLock;
import io.realm.Realm;
import kiosk.activities.ActivityKiosk;
import kiosk.dialogs.DialogPhotoBooth;
import mirovan.tpsllc.peiggs.mirovan.R;
import stubserver.LocalServers;
import settings.SettingsTest;
import testsupport.AppTest;
import utilities.app.BaseApp;

/**
 * Jobs that reach the mail service or the template host (their replacements run on loopback), and
 * jobs only the kiosk flavour reaches (its build sets BaseApp.isKiosk): entries taken page by page
 * through EntryKioskMode, and the photo booth.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskFlavorTest {
    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards, so templates written
     * by one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalServers servers;

    @Before
    public void startServers() throws Exception {
        // The template host serves the templates subfolder of the temporary root, which is why the
        // file helper below writes paths that begin with "templates/".
        servers = AppTest.startServers(folder.newFolder("templates"));
        SettingsTest.resetStatics();
        AppTest.startMain();
    }

    @After
    public void stopServers() {
        servers.stop();
        // System properties are shared by the whole JVM, so the server address and the camera
        // input file would otherwise leak into later tests.
        System.clearProperty("local.server.url");
        System.clearProperty("fotoapparat.input");
        // The photo list is static, and photoBoothSavesTheCameraImage reads index 0, so it must
        // start empty in each test.
        ActivityMain.getPhotoList().clear();
        SettingsTest.resetStatics();
    }

    /**
     * Builds the entry activity through create, start and resume, then idles the main looper so
     * work it posts during setup has run before the caller looks at its views.
     */
    static ActivityEntry start(Intent intent) {
        ActivityEntry entry = Robolectric.buildActivity(ActivityEntry.class, intent).setup().get();
        AppTest.idle();
        return entry;
    }

    /**
     * Finds the entry field whose details text equals desc and returns the EditText inside its
     * form_text layout. An AssertionError names the missing field instead of returning null.
     */
    static EditText field(ActivityEntry activity, String desc) {
        for (EntryField f : activity.getEntryFieldList())
            if (f.getDetails().equals(desc)) return ((TextInputLayout) f.getView().findViewById(R.id.form_text)).getEditText();
        throw new AssertionError("no field " + desc);
    }

    /** The comment of the newest entry of the form, or null. */
    static String comment(String form) {
        Realm realm = Realm.getDefaultInstance();
        LogEntry newest = null;
        // Keeps the latest entry by date across all entries of that form type. Since after is
        // strict, a tie keeps the one found first.
        for (LogEntry e : realm.where(LogEntry.class).equalTo("type", form).findAll())
            if (newest == null || e.getDate().after(newest.getDate())) newest = e;
        // The comment is read into a String before the Realm is closed, because a managed object
        // cannot be read once its Realm is closed.
        String comment = newest == null ? null : newest.getComment();
        realm.close();
        return comment;
    }

    /**
     * Returns whether any saved form has exactly this title, closing its own Realm instance before
     * returning.
     */
    static boolean formExists(String title) {
        Realm realm = Realm.getDefaultInstance();
        boolean found = realm.where(CustomJournal.class).equalTo("title", title).findFirst() != null;
        realm.close();
        return found;
    }

    /** Idles the main looper until the condition holds (work arrives from network threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds, then the final assertion fails the test
        // if the condition still does not hold.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppTest.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Writes the text to a path under the temporary root, creating missing directories. Every
     * single quote becomes a double quote, so JSON can be written without escapes: "{'a':1}" is
     * written as {"a":1}, and any apostrophe inside a value turns into a quote as well.
     */
    void file(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void kioskEntryTakenPageByPageIsMailedAndEndsOnGoodbyeScreen() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The form has two pages: the PaginationBreak item splits Name, on page 0, from Remarks,
        // on page 1.
        CustomJournal form = realm.createObject(CustomJournal.class, UUID.randomUUID().toString());
        form.setTitle("Visit");
        form.setJson(("{'Title':'Visit','File':'note','Items':[{'Type':'TextView','Desc':'Name','isReplicable':true},"
                + "{'Type':'PaginationBreak','Desc':''},{'Type':'TextView','Desc':'Remarks'}]}").replace('\'', '"'));
        realm.commitTransaction();
        realm.close();
        // commit rather than apply writes the kiosk settings synchronously, so the kiosk started
        // below reads them.
        prefs().edit().putString("kiosk_form", "Visit").putString("kiosk_banner_title", "Visitor survey")
                .putString("kiosk_exit_title", "Thank you!").putBoolean("scheduled_email_in_real_time", true)
                .putString("scheduled_email", "desk@mail.example").commit();
        // The kiosk-only page-by-page entry flow is reached only with this flag set, and it must
        // be set before the kiosk is started.
        BaseApp.isKiosk = true;
        ActivityKiosk kiosk = startKiosk(kioskIntent(true));
        click(kiosk, R.id.btn_kiosk_add);
        ActivityEntry entry = start(shadowOf(kiosk).getNextStartedActivity());
        assertEquals("Visitor survey", shown(entry, R.id.lbl_form_title));

        // The required field holds the first page.
        click(entry, R.id.btn_kiosk_next);
        // With Name empty the counter stays at 0 and the error appears on the TextInputLayout,
        // which is the EditText's grandparent view.
        assertEquals(0, entry.getPaginationCounter());
        assertNotNull(((TextInputLayout) field(entry, "Name").getParent().getParent()).getError());
        field(entry, "Name").setText("Ada");
        click(entry, R.id.btn_kiosk_next);
        assertEquals(1, entry.getPaginationCounter());
        field(entry, "Remarks").setText("Lovely place");
        click(entry, R.id.btn_kiosk_next);
        // The saved entry's comment is the first field's value, "Ada", not the Remarks text, which
        // is checked in the mailed attachment instead.
        assertEquals("Ada", comment("Visit"));

        await(() -> !servers.mail.messages().isEmpty());
        JSONObject mail = new JSONObject(servers.mail.messages().get(0));
        assertTrue(mail.toString().contains("desk@mail.example"));
        String attached = mail.getJSONArray("attachments").getJSONObject(0).getString("content");
        assertTrue(new String(Base64.decode(attached, Base64.DEFAULT), StandardCharsets.UTF_8).contains("Lovely place"));

        // Finishing the last page starts the kiosk again with go_to_exit_screen, and that kiosk
        // shows the configured exit title.
        Intent back = shadowOf(entry).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("go_to_exit_screen", false));
        assertEquals("Thank you!", shown(startKiosk(back), R.id.lbl_kiosk_title));
    }

    @Test
    public void photoBoothSavesTheCameraImage() throws Exception {
        File input = folder.newFile("face.png");
        // A solid 320 by 240 image in rgb(200, 120, 40) is written as PNG, and its path is given
        // to the camera library through fotoapparat.input.
        Bitmap face = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(input)) {
            face.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("fotoapparat.input", input.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BaseApp.isKiosk = true;
        ActivityEntry entry = start(new Intent(RuntimeEnvironment.getApplication(), ActivityEntry.class).putExtra("journalType", "Gratitude"));
        menu(entry, R.id.action_add_photo);
        assertNotNull(find(entry, DialogPhotoBooth.class));

        click(entry, R.id.fab_picture);
        // Six seconds of looper time let the capture's delayed steps run before polling for the
        // saved path.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        await(() -> !ActivityMain.getPhotoList().isEmpty());
        // The saved photo keeps the input's 240-pixel height, and its red channel at (10, 10) must
        // come back within 8 of 200.
        Bitmap saved = BitmapFactory.decodeFile(ActivityMain.getPhotoList().get(0));
        assertEquals(240, saved.getHeight());
        // Saved as a JPEG: the colour comes back within compression error.
        assertTrue(Math.abs(Color.red(saved.getPixel(10, 10)) - 200) < 8);
    }

    @Test
    public void forgottenPinIsMailedAsANewPin() throws Exception {
        prefs().edit().putString("pin", "1234").putString("pin_email", "me@mail.example").putBoolean("pin_required", true).commit();
        // Clearing the authorised flag makes the main activity show the PIN lock over its screen.
        BaseApp.isAuthorized = false;
        ActivityMain main = AppTest.startMain();
        for (int i = 0; i < 3; i++) typePin(main, "9999");
        click(main, R.id.btn_forgot_password);
        // The mail and the changed PIN are awaited together because both come from the background
        // job and may land in either order.
        await(() -> !servers.mail.messages().isEmpty() && !prefs().getString("pin", "").equals("1234"));
        String pin = prefs().getString("pin", "");
        JSONObject mail = new JSONObject(servers.mail.messages().get(0));
        assertEquals("me@mail.example", mail.getJSONArray("personalizations").getJSONObject(0)
                .getJSONArray("to").getJSONObject(0).getString("email"));
        // The new PIN read from preferences must appear in the mail, and typing it must dismiss
        // the PIN lock.
        assertTrue(mail.toString().contains(pin));
        typePin(main, pin);
        assertNull(find(main, DialogPinLock.class));
    }

    @Test
    public void wizardTemplatePathImportsTheKioskConfiguration() throws Exception {
        // The configuration names the kiosk form and points form at a second file on the same
        // host, so importing it fetches and saves that form too.
        file("templates/www.forms.example/sign_in_config.json", "{'kioskConfiguration':true,'kiosk_title':'Sign in here',"
                + "'kiosk_form':'Sign in','form':'https://www.forms.example/sign_in_form.json','gradient_enabled':true,"
                + "'start_gradient':'#FF112233','end_gradient':'#FF445566','gradient_mode':'3'}");
        file("templates/www.forms.example/sign_in_form.json", "{'Title':'Sign in','File':'note','Items':[{'Type':'TextView','Desc':'Name'}]}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityMain main = AppTest.startMain();
        menu(main, R.id.action_wizard);
        ((RadioButton) main.findViewById(R.id.rb_usecase_4)).setChecked(true);
        for (int i = 0; i < 3; i++) click(main, R.id.btn_yes);

        // Booleans are the last settings the import writes.
        await(() -> prefs().getBoolean("gradient_enabled", false) && formExists("Sign in"));
        // gradient_mode arrives as the string '3' in the JSON and is stored as the int 3.
        assertEquals(3, prefs().getInt("gradient_mode", 0));
        // An unlocked kiosk built from the imported settings shows the imported title, and its add
        // button opens the imported form.
        ActivityKiosk kiosk = startKiosk(kioskIntent(false));
        assertEquals("Sign in here", shown(kiosk, R.id.lbl_kiosk_title));
        click(kiosk, R.id.btn_kiosk_add);
        assertEquals("Sign in", shadowOf(kiosk).getNextStartedActivity().getStringExtra("journalType"));
    }
}
