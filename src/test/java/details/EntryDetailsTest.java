/*
 * Robolectric tests of the entry details activity, run on entries written into the default Realm.
 * They cover viewing, paging, display preferences, text and postcard sharing, PDF export,
 * deletion, duplication and the segment popup. setUp starts the main screen, writes a small PNG
 * and stores workout entry w1 with five answers, two segments, that photo, a star level, a place
 * and coordinates. Each test opens an entry through the statically imported helpers and drives its
 * menu, dialogs and popups; menu(), sharedIntent() and texts() wrap the common steps. tearDown
 * closes Realm and resets the purchase, print and kiosk statics that tests change.
 */
package details;

import static details.DetailsTestSupport.*;
import static testsupport.AppTest.daysAgo;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import activities.ActivityEntryDetails;
import activities.abstracts.AbstractActivity;
import database.JournalTag;
import database.LogEntry;
import dialogs.misc.details.DialogSharePostcard;
import subscriptions.DialogSubscribe;
import io.realm.Realm;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;
import utilities.app.BaseApp;
import utilities.io.ExportPDF;
import utilities.misc.CommonMethods;
import views.SwipePager;

/** The entry details screen: each job as a user runs it, on entries stored as the app stores them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EntryDetailsTest.ShadowPrintManager.class)
public class EntryDetailsTest {
    /** Android's print service is not there under Robolectric: this hands the app's print job to the test. */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        /**
         * Static, so the test can read what the activity handed to the print service; tearDown
         * sets it back to null, so null after a menu click means no print was started.
         */
        public static PrintDocumentAdapter printed;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Only the adapter is kept, so the test can call its layout step itself.
            printed = adapter;
            // No job is created, so the caller gets null instead of a PrintJob.
            return null;
        }
    }

    /**
     * Ids of the positive and negative buttons of the app's prompt dialogs; they come from a
     * different R class than the imported one.
     */
    private static final int POSITIVE = journald.com.techproductstrategy.www.R.id.btn_prompt_positive;
    private static final int NEGATIVE = journald.com.techproductstrategy.www.R.id.btn_prompt_negative;
    /**
     * Two segments with one Distance answer each; the first has a real location and the second has
     * 0,0, which the segment test expects to offer no find-on-map action.
     */
    private static final String SEGMENTS =
            "{'Items':[{'Type':'TextView','Desc':'Distance','Answer':'2','UnitText':'km'}],'Location':{'Latitude':48.1,'Longitude':11.5},"
            + "'Tags':[],'Date':'2024-03-05 Tuesday 3:07 PM','Sequenced':true},"
            + "{'Items':[{'Type':'TextView','Desc':'Distance','Answer':'3','UnitText':'km'}],'Location':{'Latitude':0,'Longitude':0},"
            + "'Tags':[],'Date':'2024-03-06 Wednesday 9:00 AM','Sequenced':true}";

    private Realm realm;
    private File photo;
    /**
     * Id of the first LogEntry present after startMain; tests use it as the entry with no map and
     * the starter text.
     */
    private String starterId;

    @Before
    public void setUp() throws Exception {
        // Must run before any Realm query, because the starter entry and the JournalTag that tests
        // read are found in the database only after it.
        AppTest.startMain();
        realm = Realm.getDefaultInstance();
        // findFirst is dereferenced at once, so setUp fails if startMain stored no entry.
        starterId = realm.where(LogEntry.class).findFirst().getId();
        // A real 40 by 30 PNG, so the photo path and the Sketch answer both point at a readable
        // image file.
        photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Five answers of different field types; in the Java source the choice answer holds a
        // backslash-n escape, which JSON parsing turns into a line break between two choices.
        String items = "{'Type':'DropdownView','Desc':'Activity','Answer':'Running','StyleID':''},"
                + "{'Type':'TextView','Desc':'Distance','Answer':'5','UnitText':'km'},"
                + "{'Type':'RatingView','Desc':'Mood','Answer':'4','RatingType':'mood'},"
                + "{'Type':'SingleChoiceCheck','Desc':'With','Answer':'Anna\\nBen','StyleID':''},"
                + "{'Type':'SignatureView','Desc':'Sketch','Answer':'" + photo.getPath() + "','FieldSize':'Normal'}";
        // The final true differs from the false used elsewhere; the view test expects a tag title
        // on this page, and the duplicate test expects one tag on the copy.
        LogEntry entry = add(realm, "w1", "Workout", "workout", daysAgo(2), json("Workout", "workout", items, SEGMENTS), true);
        // Realm objects can only be changed inside a write transaction, so these updates sit
        // between begin and commit.
        realm.beginTransaction();
        // Photo paths are a JSON array of strings with a "$$$" prefix before the file path, the
        // same form EntryScreenTest checks for saved photos.
        entry.setJSONPhotoPaths("[\"$$$" + photo.getPath() + "\"]");
        entry.setStarLevel(4f);
        // Place and coordinates give w1 a location, which the map test needs; they differ from the
        // first segment's 48.1 and 11.5.
        entry.setPlace("Park");
        entry.setLatitude(48.0);
        entry.setLongitude(11.4);
        realm.commitTransaction();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the instance opened in setUp; Realm instances are counted per thread, so an open
        // one would outlive the test.
        realm.close();
        // Tests that buy a subscription would otherwise leave the paid state on for later tests.
        AppTest.clearPurchases();
        ShadowPrintManager.printed = null;
        // Static kiosk flag set by the paging test; it would otherwise disable swiping in every
        // later test.
        BaseApp.isKiosk = false;
    }

    /**
     * Clicks a menu item, lets posted work run and returns the dialog it opened, or null when the
     * item opens none.
     */
    private static Dialog menu(ActivityEntryDetails activity, int item) {
        // Reset first, so getLatestDialog can't return a dialog left over from an earlier click.
        ShadowDialog.reset();
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(item);
        AppTest.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Collects the text of every TextView in the subtree, depth first, in child order.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Views that are GONE or INVISIBLE are skipped with all their children, so hidden text
        // never counts as shown.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Buttons and edit fields are TextViews too, so their text is collected as well.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return out;
    }

    @Test
    public void viewShowsAnswersPhotosDrawingTagsRatingPlaceAndMap() {
        // Opens w1 through the helper and checks that every saved part of the entry appears on its
        // page.
        ActivityEntryDetails activity = open("w1").get();
        View page = page(activity);
        // The first stored tag is the one the page is expected to list.
        String tag = realm.where(JournalTag.class).findFirst().getTitle();
        assertTrue(texts(page).containsAll(Arrays.asList("Workout", "Running", "5km", activity.getString(R.string.happy),
                "Anna", "Ben", tag, "Sketch", "2km", "3km")));
        // "5km" shows an answer joined to its unit, the mood answer 4 appears as the
        // R.string.happy text, each choice is its own line, and "2km" and "3km" come from the two
        // segments.
        RatingBar rating = page.findViewById(R.id.ratings_bar_detail);
        assertEquals(View.VISIBLE, rating.getVisibility());
        assertEquals(4f, rating.getRating(), 0f);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_pictures).getVisibility());
        // One photo path is stored, so the gallery holds one page.
        assertEquals(1, ((SwipePager) page.findViewById(R.id.gallery)).getAdapter().getCount());
        // An image view inside the answers list is how the Sketch answer, a file path, is shown.
        assertNotNull(page.findViewById(R.id.ll_details).findViewById(R.id.iv_image));

        // The map shows the place and the entry's marker, with gestures off.
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_map).getVisibility());
        assertEquals("Park", ((TextView) page.findViewById(R.id.lbl_place)).getText().toString());
        // Scroll gestures off means the small map can't be panned; the test reads the map's UI
        // settings only after it has loaded.
        assertTrue(activity.isMapLoaded());
        assertFalse(activity.getMap().getUiSettings().isScrollGesturesEnabled());

        // No location anywhere, or the map hidden in the preferences: no map.
        View starterPage = page(open(starterId).get());
        // The starter entry has neither an entry location nor a segment location, so its map block
        // is GONE.
        assertTrue(texts(starterPage).contains(activity.getString(R.string.starter_entry_kvp)));
        assertEquals(View.GONE, starterPage.findViewById(R.id.ll_map).getVisibility());
        // commit() writes synchronously, so the next open already reads hide_map as true.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("hide_map", true).commit();
        assertEquals(View.GONE, page(open("w1").get()).findViewById(R.id.ll_map).getVisibility());

        // An imported choice answer may end in a newline: only that one is dropped, each choice keeps its line.
        add(realm, "w2", "Workout", "workout", daysAgo(3), json("Workout", "workout",
                "{'Type':'SingleChoiceCheck','Desc':'With','Answer':'Anna\\nBen\\nCara\\n','StyleID':''}", null), false);
        // The answer ends in a newline; the test expects exactly three choice names among the
        // texts.
        assertTrue(texts(page(open("w2").get())).containsAll(Arrays.asList("Anna", "Ben", "Cara")));
    }

    /**
     * Fakes a drag of 0.6 of the pager's width: direction 1 moves the finger left, so the next
     * page comes in; -1 goes back. With a 1000 px pager, direction 1 drags by -600.
     */
    private static void swipe(ActivityEntryDetails activity, int direction) {
        ViewPager2 pager = activity.findViewById(R.id.view_pager_details);
        pager.beginFakeDrag();
        // More than half a page, so the pager settles on the neighbour page instead of springing
        // back.
        pager.fakeDragBy(-direction * pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        // Advances the main looper clock by two seconds, so the settle animation finishes before
        // the page is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void swipingPagesThroughTheEntriesNewestFirst() {
        // g1, one day old, sits between the starter entry, stored at startMain, and w1, two days
        // old.
        add(realm, "g1", "Gratitude", "gratitude", daysAgo(1),
                json("Gratitude", "gratitude", "{'Type':'TextView','Desc':'I am grateful for','Answer':'Sunshine','StyleID':''}", null), false);
        ActivityEntryDetails activity = open("g1").get();
        // Newest first: the starter entry is at index 0, g1 at 1 and w1 at 2.
        assertEquals(1, activity.getPageIndex());
        assertTrue(texts(page(activity)).contains("Sunshine"));

        swipe(activity, 1);
        // One swipe forward goes to the older w1.
        assertEquals("w1", activity.getPageEntry().getId());
        assertTrue(texts(page(activity)).contains("Running"));
        // Two swipes back from w1 pass g1 and reach the starter entry at index 0.
        swipe(activity, -1);
        swipe(activity, -1);
        assertEquals(starterId, activity.getPageEntry().getId());
        assertTrue(texts(page(activity)).contains(activity.getString(R.string.starter_entry_kvp)));

        // Kiosk builds without a subscription can't swipe.
        BaseApp.isKiosk = true;
        // No purchase is faked, so with the kiosk flag on the pager's user input is off.
        ViewPager2 kioskPager = open("g1").get().findViewById(R.id.view_pager_details);
        assertFalse(kioskPager.isUserInputEnabled());
    }

    @Test
    public void displayPreferencesApplyOnlyOnApplyAndConfirmInTheAppFont() {
        // Two switches are flipped in the preferences dialog, then applied with the positive
        // button.
        ActivityEntryDetails activity = open("w1").get();
        Dialog dialog = menu(activity, R.id.action_preferences);
        dialog.findViewById(R.id.s_bold_questions).performClick();
        dialog.findViewById(R.id.s_hide_map).performClick();
        // The preferences are written only by the positive button, after which the page is
        // rebuilt.
        dialog.findViewById(POSITIVE).performClick();
        AppTest.idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Reading display_color with a default of true and getting false shows the switch's value
        // is stored, not left absent.
        assertTrue(prefs.getBoolean("display_bold", false));
        assertTrue(prefs.getBoolean("hide_map", false));
        assertFalse(prefs.getBoolean("display_color", true));
        View page = page(activity);
        TextView question = page.findViewById(R.id.ll_details).findViewById(R.id.text_field_question);
        // The questions now use the bold typeface taken from the app's theme attribute.
        assertEquals(CommonMethods.getTypeface(activity, R.attr.typeface_bold), question.getTypeface());
        assertEquals(View.GONE, page.findViewById(R.id.ll_map).getVisibility());
        // The confirmation snackbar is found by its text and must use the theme's normal typeface,
        // not the default one.
        TextView snackbar = AppTest.findText(activity, activity.getString(R.string.notify_set, activity.getString(R.string.prefs)));
        assertEquals(CommonMethods.getTypeface(activity, R.attr.typeface_normal), snackbar.getTypeface());

        // Second round: a switch flipped before the negative button must leave large_text
        // unstored.
        dialog = menu(activity, R.id.action_preferences);
        dialog.findViewById(R.id.s_large_text).performClick();
        dialog.findViewById(NEGATIVE).performClick();
        assertFalse(prefs.getBoolean("large_text", false));
    }

    /**
     * Clicks a share item and returns the intent wrapped in the chooser; if no activity was
     * started the chooser is null and the test fails.
     */
    private static Intent sharedIntent(ActivityEntryDetails activity, int item) {
        menu(activity, item);
        Intent chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        // The app starts a chooser, whose EXTRA_INTENT holds the real send intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareSendsTheEntryTextWithItsPhotos() {
        // w1 has a photo, so sharing sends several streams with an image type.
        Intent send = sharedIntent(open("w1").get(), R.id.action_share);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        // The first stream is the file URI of the photo written in setUp.
        ArrayList<Uri> photos = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(photo), photos.get(0));
        // The text holds a main answer and a segment answer and ends with the app's sign-off line,
        // checked as a literal string.
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Running") && text.contains("2km") && text.endsWith("Shared via the Journal app"));

        // The starter entry has no photos, so sharing falls back to a plain text send.
        Intent plain = sharedIntent(open(starterId).get(), R.id.action_share);
        assertEquals(Intent.ACTION_SEND, plain.getAction());
        assertEquals("text/plain", plain.getType());
        assertTrue(plain.getStringExtra(Intent.EXTRA_TEXT).contains("Welcome"));

        // A segment whose tag was since deleted still shares its text.
        add(realm, "w2", "Workout", "workout", daysAgo(3), json("Workout", "workout", "",
                "{'Items':[{'Type':'TextView','Desc':'Distance','Answer':'7','UnitText':'km'}],'Tags':['deleted-tag']}"), false);
        text = sharedIntent(open("w2").get(), R.id.action_share).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("7km"));
    }

    /**
     * Returns the first postcard dialog fragment attached to the activity, or null if none is
     * shown.
     */
    private static DialogSharePostcard postcard(ActivityEntryDetails activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof DialogSharePostcard) return (DialogSharePostcard) fragment;
        return null;
    }

    @Test
    public void postcardIsEditedThenSavedAsAnImageAndShared() throws Exception {
        // The postcard menu item opens DialogSharePostcard as a fragment, not a plain dialog, so
        // it is found through the fragment manager.
        ActivityEntryDetails activity = open("w1").get();
        menu(activity, R.id.action_share_image);
        DialogSharePostcard postcard = postcard(activity);
        View view = postcard.getView();
        TextView header = view.findViewById(R.id.lbl_postcard_header);
        // The header starts as the first answer, Running, and the body as the second answer's
        // value, 5, without its unit.
        assertEquals("Running", header.getText().toString());
        assertEquals("5", ((TextView) view.findViewById(R.id.lbl_postcard_body)).getText().toString());
        ((TextInputLayout) view.findViewById(R.id.input_title)).getEditText().setText("My run");
        // Typing a title replaces the header while the user types.
        assertEquals("My run", header.getText().toString());

        // Save is sent to the fragment's own menu handler, then export_all is picked in the dialog
        // that follows.
        postcard.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_save));
        AppTest.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.export_all).performClick();
        // Polls up to 50 times, 20 ms apart, for about one second; each round runs the main
        // looper, because the chooser starts only once the image is written.
        Intent chooser = null;
        for (int i = 0; i < 50 && chooser == null; i++) {
            Thread.sleep(20);
            AppTest.idle();
            chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The image is shared through a content URI, not a file URI.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The URI's last segment is the file name, which the test looks up in the cache dir; it
        // must start with JPEG_ and not be empty.
        File image = new File(activity.getCacheDir(), uri.getLastPathSegment());
        assertTrue(image.getName().startsWith("JPEG_") && image.length() > 0);
        // Sharing records that a postcard was shared, in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("postcard_shared", false));

        // After the showcase steps the feature prompt offers the postcard once.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("fs_edit_showcase", 5).commit();
        // With fs_edit_showcase set to 5, opening w1 shows a prompt; its positive button must open
        // the postcard.
        ShadowDialog.reset();
        activity = open("w1").get();
        ShadowDialog.getLatestDialog().findViewById(POSITIVE).performClick();
        AppTest.idle();
        assertNotNull(postcard(activity));
        // Opened again, the screen shows no dialog, so the prompt is offered once.
        ShadowDialog.reset();
        open("w1");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pdfExportIsRefusedUnpaidAndPrintsTheEntryWhenSubscribed() throws Exception {
        // No purchase yet: PDF export must not reach the print service.
        ActivityEntryDetails activity = open("w1").get();
        menu(activity, R.id.action_pdf);
        assertNull(ShadowPrintManager.printed);
        // Instead a DialogSubscribe fragment is expected among the activity's fragments.
        boolean offered = false;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            offered |= fragment instanceof DialogSubscribe;
        assertTrue(offered);

        // After a faked purchase the same menu item starts printing with the app's view adapter.
        AppTest.fakePurchase(activity);
        menu(activity, R.id.action_pdf);
        PrintDocumentAdapter adapter = ShadowPrintManager.printed;
        assertTrue(adapter instanceof ExportPDF.Export.ViewPrintAdapter);
        // One-element array, so the anonymous callback can hand its result out.
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "300 dpi", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // info[0] is read right after this call, so the test relies on onLayoutFinished being
        // called within onLayout.
        adapter.onLayout(new PrintAttributes.Builder().build(), a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                info[0] = documentInfo;
            }
        }, new Bundle());
        // The document name carries today's date in the app's short format and locale, for example
        // a short date inside the pdf_file_date text.
        String date = DateFormat.getDateInstance(DateFormat.SHORT, AbstractActivity.locale).format(Calendar.getInstance().getTime());
        assertEquals(activity.getString(R.string.pdf_file_date, date), info[0].getName());
        // Writing the pages needs Android's PDF renderer, which Robolectric doesn't have.
    }

    @Test
    public void deleteAsksFirstThenRemovesTheEntry() {
        ActivityEntryDetails activity = open("w1").get();
        // Negative leaves the entry in Realm and the screen open.
        menu(activity, R.id.action_delete_entry).findViewById(NEGATIVE).performClick();
        assertNotNull(realm.where(LogEntry.class).equalTo("id", "w1").findFirst());
        assertFalse(activity.isFinishing());

        // Positive deletes w1, shows the deleted toast and finishes the activity.
        menu(activity, R.id.action_delete_entry).findViewById(POSITIVE).performClick();
        assertNull(realm.where(LogEntry.class).equalTo("id", "w1").findFirst());
        assertEquals(activity.getString(R.string.notify_deleted, activity.getString(R.string.object_entry)), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void duplicateStoresACopyUnderANewId() {
        ActivityEntryDetails activity = open("w1").get();
        // The duplicate action also asks first; only the positive button stores the copy.
        menu(activity, R.id.action_duplicate).findViewById(POSITIVE).performClick();
        // Two Workout entries are expected, since w1 is the only workout stored in setUp.
        List<LogEntry> workouts = realm.where(LogEntry.class).equalTo("type", "Workout").findAll();
        assertEquals(2, workouts.size());
        // findAll's order is not relied on; the copy is whichever result is not w1.
        LogEntry copy = workouts.get(0).getId().equals("w1") ? workouts.get(1) : workouts.get(0);
        // The copy keeps the same answer JSON and one tag, shows a toast and closes the screen.
        assertEquals(realm.where(LogEntry.class).equalTo("id", "w1").findFirst().getJSONData(), copy.getJSONData());
        assertEquals(1, copy.getTags().size());
        assertEquals(activity.getString(R.string.entry_duplicated), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void segmentIsFoundOnTheMapOrDeleted() throws Exception {
        ActivityEntryDetails activity = open("w1").get();
        View page = page(activity);
        // One child view per segment, in the order of the JSON array.
        android.view.ViewGroup segments = page.findViewById(R.id.ll_segments);

        // The segment without a location offers no "find on map".
        segments.getChildAt(1).findViewById(R.id.iv_segment_options).performClick();
        // clickPopup returns false when the shown popup has no item with that id: the 0,0 segment
        // gets no find-on-map.
        AppTest.idle();
        assertFalse(AppTest.clickPopup(R.id.po_action_find));
        segments.getChildAt(0).findViewById(R.id.iv_segment_options).performClick();
        AppTest.idle();
        // The first segment has a location, so its popup offers find-on-map.
        assertTrue(AppTest.clickPopup(R.id.po_action_find));

        segments.getChildAt(0).findViewById(R.id.iv_segment_options).performClick();
        AppTest.idle();
        // Reset before the delete, so the confirm dialog read next is the one this click opens.
        ShadowDialog.reset();
        assertTrue(AppTest.clickPopup(R.id.po_action_delete));
        ShadowDialog.getLatestDialog().findViewById(POSITIVE).performClick();
        AppTest.idle();
        // The entry is read again from Realm after the delete is confirmed.
        String json = realm.where(LogEntry.class).equalTo("id", "w1").findFirst().getJSONData();
        assertEquals(1, new JSONObject(json).getJSONArray("Segments").length());
        // Quoted values are checked so that the remaining answer is "3" and the deleted "2" is
        // gone, not just any digit.
        assertTrue(json.contains("\"3\"") && !json.contains("\"2\""));
        // The deleted segment's view is hidden rather than removed, so child 0 is still there, now
        // GONE.
        assertEquals(View.GONE, segments.getChildAt(0).getVisibility());
    }
}
