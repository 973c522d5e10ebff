/*
 * Robolectric tests that set up kiosk mode through the main activity's wizard and kiosk settings
 * rows, then start ActivityKiosk and check its screen, the entries it opens and how it is left.
 * Settings are written by tapping through the UI or directly with prefs(), and read back from the
 * same SharedPreferences. A new kiosk is built for each check with startKiosk, so it shows
 * whatever was saved before it started. The helpers startKiosk, kioskIntent and shown are also
 * used by KioskFlavorTest through its static import.
 */
package kiosk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static settings.SettingsTest.*;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.pavelsikun.vintagechroma.ChromaDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import activities.ActivityEntry;
import activities.ActivityMain;
import database.CustomJournal;
import dialogs.misc.security.DialogPinLock;
import io.realm.Realm;
import kiosk.activities.ActivityKiosk;
import mirovan.tpsllc.peiggs.mirovan.R;
import settings.SettingsTest;
import testsupport.AppTest;
import utilities.app.BaseApp;

/** Kiosk mode as this build reaches it: the wizard, the kiosk settings page, the kiosk, leaving it. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    /**
     * Runs before and after each test, so static state is reset on both sides and storage
     * permission is granted again even after a test denied it.
     */
    @Before
    @After
    public void reset() {
        SettingsTest.resetStatics();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Builds the kiosk through create, start and resume, then idles the main looper so its posted
     * setup work has run.
     */
    static ActivityKiosk startKiosk(Intent intent) {
        ActivityKiosk kiosk = Robolectric.buildActivity(ActivityKiosk.class, intent).setup().get();
        AppTest.idle();
        return kiosk;
    }

    /**
     * kiosk_lock is the only extra set here. Callers add kiosk_pin or go_to_exit_screen when a
     * test needs them.
     */
    static Intent kioskIntent(boolean locked) {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityKiosk.class).putExtra("kiosk_lock", locked);
    }

    /**
     * Reads the text of any view that is a TextView, including buttons. A view of another type
     * fails with a ClassCastException.
     */
    static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sets the colour in the colour picker that is showing and confirms it. */
    static void pickColour(FragmentActivity activity, int r, int g, int b) {
        AlertDialog dialog = (AlertDialog) find(activity, ChromaDialog.class).getDialog();
        // The dialog's custom view holds the colour bars in its first child, where children 1 to 3
        // are the red, green and blue SeekBars. Picking (0x20, 0x80, 0x40) is later read back as
        // 0xFF208040.
        ViewGroup bars = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        int[] rgb = {r, g, b};
        for (int i = 0; i < 3; i++) ((SeekBar) bars.getChildAt(i + 1)).setProgress(rgb[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.idle();
    }

    /** Opens a row of the kiosk settings page, itself a row of the settings page. */
    static ActivityMain kioskPage(int row) {
        ActivityMain main = AppTest.startMain();
        openRow(main, R.id.st_kiosk_options);
        click(main, row);
        return main;
    }

    @Test
    public void wizardCustomPathSavesSettingsAndEntersKiosk() throws Exception {
        ActivityMain main = AppTest.startMain();
        menu(main, R.id.action_wizard);
        ((RadioButton) main.findViewById(R.id.rb_usecase_8)).setChecked(true);
        click(main, R.id.btn_yes);
        text(main, R.id.tl_survey_title, "Welcome");
        text(main, R.id.tl_survey_button, "Start");
        Spinner forms = main.findViewById(R.id.dropdown_menu_2);
        // Selects the spinner item whose text is Gratitude. If several items matched, the last one
        // would stay selected.
        for (int i = 0; i < forms.getCount(); i++) if ("Gratitude".equals(forms.getItemAtPosition(i))) forms.setSelection(i);
        click(main, R.id.btn_yes);
        // This colour swatch is saved as the start gradient #FF77148F, as asserted below.
        click(main, R.id.rl_color_3);
        // The background thumbnail asks for storage first; once granted, the picked image is the background.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "lobby.png");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        // Denying storage first makes the thumbnail tap request the permission. The result is then
        // delivered by hand with the request code the activity used, as the shadow does not
        // deliver it.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(main, R.id.rl_background_thumbnail);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        AppTest.idle();
        click(main, R.id.btn_yes);
        text(main, R.id.tl_email, "desk@mail.example");
        click(main, R.id.btn_yes);
        assertEquals("Gratitude", shown(main, R.id.lbl_use_case));
        click(main, R.id.btn_yes);
        assertEquals("Gratitude", prefs().getString("kiosk_form", ""));
        // The background path is saved under kiosk_background, and kiosk_image, the logo key,
        // stays unset.
        assertEquals(picture.getPath(), prefs().getString("kiosk_background", ""));
        assertFalse(prefs().contains("kiosk_image"));
        assertEquals("#FF77148F", prefs().getString("start_gradient", ""));
        assertEquals("desk@mail.example", prefs().getString("scheduled_email", ""));

        // Kiosk mode is entered through the sheet: locked, with the screen pinned.
        pickOption(main, R.id.s_lock_kiosk);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Choosing the locked option starts the kiosk with both kiosk_lock and kiosk_pin set.
        assertTrue(started.getBooleanExtra("kiosk_lock", false) && started.getBooleanExtra("kiosk_pin", false));
        ActivityKiosk kiosk = startKiosk(started);
        assertEquals("Welcome", shown(kiosk, R.id.lbl_kiosk_title));
        assertEquals("Start", shown(kiosk, R.id.btn_kiosk_add));
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.iv_gradient).getVisibility());
        assertTrue(((BaseApp) kiosk.getApplication()).isInKioskMode);
        ActivityManager am = (ActivityManager) kiosk.getSystemService(Context.ACTIVITY_SERVICE);
        // Lock task mode must be something other than NONE, showing the kiosk put the device into
        // locked or pinned mode.
        assertTrue(am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE);
    }

    @Test
    public void wizardCustomPathWithNoFormsReachesItsReview() {
        ActivityMain main = AppTest.startMain();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(CustomJournal.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
        menu(main, R.id.action_wizard);
        ((RadioButton) main.findViewById(R.id.rb_usecase_8)).setChecked(true);
        // Four confirmations pass the use-case, title, colour and e-mail pages on the custom path
        // with their defaults.
        for (int i = 0; i < 4; i++) click(main, R.id.btn_yes);
        assertEquals(main.getString(R.string.no_forms_found), shown(main, R.id.lbl_use_case));
        click(main, R.id.btn_yes);
        assertEquals(main.getString(R.string.contact_me_form), prefs().getString("kiosk_form", ""));
    }

    @Test
    public void kioskTakesAnEntryForItsFormAndOpenKioskLeavesWithBack() {
        AppTest.startMain();
        prefs().edit().putString("kiosk_form", "Gratitude").commit();
        ActivityKiosk kiosk = startKiosk(kioskIntent(false));
        click(kiosk, R.id.btn_kiosk_add);
        ActivityEntry entry = KioskFlavorTest.start(shadowOf(kiosk).getNextStartedActivity());
        KioskFlavorTest.field(entry, "I am grateful for").setText("Kind staff");
        menu(entry, R.id.action_save_entry);
        assertEquals("Kind staff", KioskFlavorTest.comment("Gratitude"));
        // In this (journal) build the saved entry leads back to the main screen.
        assertEquals(ActivityMain.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        kiosk.onBackPressed();
        assertTrue(kiosk.isFinishing());
    }

    @Test
    public void leavingKioskTakesItsPinWhileThePinnedOwnerLockRefusesIt() {
        AppTest.startMain();
        prefs().edit().putString("kiosk_form", "Gratitude").putBoolean("pin_required", true).putString("pin", "2468").commit();
        ActivityController<ActivityKiosk> controller =
                Robolectric.buildActivity(ActivityKiosk.class, kioskIntent(true).putExtra("kiosk_pin", true)).setup();
        AppTest.idle();
        ActivityKiosk kiosk = controller.get();
        ActivityManager am = (ActivityManager) kiosk.getSystemService(Context.ACTIVITY_SERVICE);
        // Locked by a device owner, back offers no PIN and the kiosk stays.
        kiosk.onBackPressed();
        AppTest.idle();
        assertNull(find(kiosk, DialogPinLock.class));
        // An app that is not the device owner gets its screen pinned; turning the device makes the kiosk anew.
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        kiosk = controller.recreate().get();
        AppTest.idle();
        assertEquals(ActivityManager.LOCK_TASK_MODE_PINNED, am.getLockTaskModeState());
        kiosk.onBackPressed();
        AppTest.idle();
        // A wrong PIN leaves the kiosk running; the stored PIN 2468 finishes it, clears the kiosk
        // flag and ends lock task mode.
        typePin(kiosk, "1357");
        assertFalse(kiosk.isFinishing());
        typePin(kiosk, "2468");
        assertTrue(kiosk.isFinishing());
        assertFalse(((BaseApp) kiosk.getApplication()).isInKioskMode);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
    }

    @Test
    public void greetingScreenWithGradientShowsOnKiosk() {
        ActivityMain main = kioskPage(R.id.rl_ko_greeting_screen);
        text(main, R.id.tl_gs_title, "Hello visitor");
        text(main, R.id.tl_gs_message, "Please sign in");
        click(main, R.id.ll_add_background);
        pickOption(main, R.id.s_set_gradient);
        // The third gradient button is saved as gradient_mode 2, which the kiosk draws as a
        // left-to-right gradient.
        click(main, R.id.btn_gradient_3);
        click(main, R.id.ll_start_gradient);
        pickColour(main, 0x20, 0x80, 0x40);
        menu(main, R.id.action_finish);
        menu(main, R.id.action_finish_2);
        assertEquals(2, prefs().getInt("gradient_mode", -1));
        assertEquals("Hello visitor", shown(main, R.id.lbl_greet_screen));

        ActivityKiosk kiosk = startKiosk(kioskIntent(false));
        assertEquals("Hello visitor", shown(kiosk, R.id.lbl_kiosk_title));
        assertEquals("Please sign in", shown(kiosk, R.id.lbl_kiosk_desc));
        GradientDrawable gradient = (GradientDrawable) ((ImageView) kiosk.findViewById(R.id.iv_gradient)).getDrawable();
        assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, gradient.getOrientation());
        // The picked start colour (0x20, 0x80, 0x40) is the gradient's first colour, 0xFF208040
        // with full alpha.
        assertEquals(0xFF208040, gradient.getColors()[0]);
    }

    @Test
    public void callToActionAndMoreButtonsShowOnKiosk() {
        ActivityMain main = kioskPage(R.id.rl_ko_cta);
        text(main, R.id.tl_cta_text, "Check in");
        click(main, R.id.ll_button_color);
        pickColour(main, 0xC0, 0x10, 0x10);
        // The picked colour is saved as a #AARRGGBB string, so (0xC0, 0x10, 0x10) becomes
        // "#FFC01010".
        assertEquals("#FFC01010", prefs().getString("kiosk_cta_color", ""));
        menu(main, R.id.action_add_2);
        text(main, R.id.tl_action_2, "Work out");
        // A button with a label and no form is refused.
        menu(main, R.id.action_finish_3);
        // Finishing with a label but no form leaves the page open with an error on the label's
        // field, and the form is then picked before finishing again.
        assertNotNull(((TextInputLayout) main.findViewById(R.id.tl_action_2)).getError());
        click(main, R.id.btn_cta_2);
        AppTest.findText(main, "Workout").performClick();
        menu(main, R.id.action_select);
        ((RadioButton) main.findViewById(R.id.rb_horz)).setChecked(true);
        menu(main, R.id.action_finish_3);
        menu(main, R.id.action_finish_2);

        ActivityKiosk kiosk = startKiosk(kioskIntent(false));
        assertEquals("Check in", shown(kiosk, R.id.btn_kiosk_add));
        assertEquals("Work out", shown(kiosk, R.id.btn_kiosk_add_2));
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.btn_kiosk_add_2).getVisibility());
        // Only the configured second button shows; the unconfigured third one is GONE.
        assertEquals(View.GONE, kiosk.findViewById(R.id.btn_kiosk_add_3).getVisibility());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) kiosk.findViewById(R.id.ll_kiosk_buttons)).getOrientation());
        // The second button starts an entry for the form it was given, Workout, not the kiosk's
        // main form.
        click(kiosk, R.id.btn_kiosk_add_2);
        assertEquals("Workout", shadowOf(kiosk).getNextStartedActivity().getStringExtra("journalType"));
    }

    @Test
    public void goodbyeAndHeaderScreens() {
        ActivityMain main = kioskPage(R.id.rl_goodbye_screen);
        text(main, R.id.tl_gs_title, "Thank you!");
        menu(main, R.id.action_finish_2);
        click(main, R.id.rl_banner);
        text(main, R.id.tl_gs_title, "Visitor survey");
        menu(main, R.id.action_finish_2);
        // The banner title is saved under kiosk_banner_title and shown as the survey header on the
        // settings page.
        assertEquals("Visitor survey", prefs().getString("kiosk_banner_title", ""));
        assertEquals("Visitor survey", shown(main, R.id.lbl_survey_header));

        // Back from an entry, the kiosk shows the goodbye screen, then the greeting again.
        ActivityKiosk kiosk = startKiosk(kioskIntent(true).putExtra("go_to_exit_screen", true));
        assertEquals("Thank you!", shown(kiosk, R.id.lbl_kiosk_title));
        assertEquals(View.GONE, kiosk.findViewById(R.id.btn_kiosk_add).getVisibility());
        // Six seconds of looper time run the delayed return from the goodbye screen, after which
        // the add button is visible again.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.btn_kiosk_add).getVisibility());
    }

    @Test
    public void formTextColourLogoAndClearAll() throws Exception {
        ActivityMain main = kioskPage(R.id.rl_text_color);
        pickOption(main, R.id.s_color_white);
        assertTrue(prefs().getBoolean("kiosk_text_color_white", false));
        click(main, R.id.rl_ko_form);
        AppTest.findText(main, "Gratitude").performClick();
        menu(main, R.id.action_select);
        assertEquals("Gratitude", prefs().getString("kiosk_form", ""));

        // The logo comes from the system picker and is copied into the app's files.
        File picked = File.createTempFile("logo", ".png");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        click(main, R.id.rl_logo);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker's result is delivered through the shadow with the chosen file's URI, as no
        // real picker runs.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String logo = prefs().getString("kiosk_image", "");
        assertTrue(!logo.equals(picked.getPath()) && new File(logo).length() == 3);
        click(main, R.id.rl_logo);
        pickOption(main, R.id.s_remove_logo);
        assertFalse(prefs().contains("kiosk_image"));

        // Clearing all removes the kiosk form and text-colour settings saved earlier in this test.
        menu(main, R.id.action_clear_all);
        assertFalse(prefs().contains("kiosk_form") || prefs().contains("kiosk_text_color_white"));
        // The temporary logo file is outside the test's folders, so it is deleted here.
        picked.delete();
    }
}
