/*
 * Drives the entry-writing activity under Robolectric with the intent extras that start it, then
 * reads back what was stored in Realm. Static helpers open the screen, find a field's view by its
 * description, click menu items, pick dates and times, draw on pads, drag ranking rows, add custom
 * forms and read the one stored entry of a type. The tests cover new entries, every field kind,
 * edits, segments, drafts, date, rating, tags, places, photos, reminders, conditional questions
 * and kiosk required fields. seed() and resetStatics() reset the static flags, the shared photo
 * list and the static location before and after each test, because those statics outlive any
 * single activity.
 */
package entry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import activities.ActivityEntry;
import activities.ActivityEntryDetails;
import activities.ActivityFormBuilder;
import activities.ActivityMain;
import activities.abstracts.AbstractActivityEntry;
import activities.utilities.entry.EntryField;
import adapters.AdapterRanking;
import database.CustomJournal;
import database.JournalTag;
import database.LogEntry;
import database.SavedDictionary;
import database.SavedLocation;
import dialogs.editors.DialogLocationEditor;
import dialogs.editors.DialogTagEditor;
import dialogs.misc.entry.DialogDraw;
import dialogs.misc.security.DialogPinLock;
import dialogs.misc.settings.misc.DialogWritingReminder;
import io.realm.Realm;
import kiosk.activities.ActivityKiosk;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;
import utilities.app.BaseApp;

/** The entry screen, started with the extras that the main screen, the form selector and the details screen send. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreenTest {
    /**
     * Id of the positive button in the app's prompt dialogs, from a different R class than the
     * imported one.
     */
    static final int POSITIVE = journald.com.techproductstrategy.www.R.id.btn_prompt_positive;

    /** A form with every field kind the entry screen builds. */
    static final String KINDS = ("{'Title':'Kinds','File':'note','Items':["
            + "{'Type':'TextView','Desc':'Title'},{'Type':'CommentView','Desc':'Comment'},"
            + "{'Type':'LongTextView','Desc':'Story'},{'Type':'PhoneView','Desc':'Phone'},{'Type':'EmailView','Desc':'Mail'},"
            + "{'Type':'NumberView','Desc':'Distance','UnitText':'km'},"
            + "{'Type':'SingleChoice','Desc':'Pick','Choices':['Good','Bad']},"
            + "{'Type':'CheckboxView','Desc':'Did','Choices':['A','B','C'],'MaxCheckLimit':'2'},"
            + "{'Type':'DropdownView','Desc':'Sport','DictionaryID':'activities.json'},"
            + "{'Type':'DictView','Desc':'Place','DictionaryID':'places.json','AppendList':'true'},"
            + "{'Type':'DictMultiView','Desc':'People','DictionaryID':'places.json'},"
            + "{'Type':'RatingView','Desc':'Stars','RatingDisplay':'star'},"
            + "{'Type':'RatingView','Desc':'Mood','RatingDisplay':'mood'},"
            + "{'Type':'SliderView','Desc':'Effort','Max':'10','UnitText':'/10'},"
            + "{'Type':'DateView','Desc':'Day','DateFormat':'yyyy-MM-dd'},{'Type':'TimeEntry','Desc':'At'},"
            + "{'Type':'SignatureView','Desc':'Sign'},{'Type':'ImageView','Desc':'Pic','ImagePath':''},"
            + "{'Type':'Hint','Desc':'Read me','ShowHintInDetails':'true'},"
            + "{'Type':'RankingView','Desc':'Rank','Choices':['X','Y','Z']}]}").replace('\'', '"');

    /**
     * Static values a previous test left behind are cleared first, then the main screen seeds the
     * database.
     */
    @Before
    public void seed() {
        // The same reset runs as @After, so statics changed by one test never reach the next.
        resetStatics();
        AppTest.startMain();
    }

    @After
    public void resetStatics() {
        // Kiosk mode changes saving and navigation; only the required-field test turns it on.
        BaseApp.isKiosk = false;
        DialogPinLock.ignoreNextLock = false;
        // Resets the Kotlin companion's flag that the activity reads when deciding whether to
        // save.
        ActivityEntry.Companion.setSaveIgnored(false);
        // The photo list is shared through ActivityMain and is not cleared when an activity ends,
        // so old photos would count in later tests.
        ActivityMain.getPhotoList().clear();
        // Latitude, longitude and accuracy are static on the entry base class, so a fix from one
        // test would be seen by the next.
        AbstractActivityEntry.setLatitude(0);
        AbstractActivityEntry.setLongitude(0);
        AbstractActivityEntry.Companion.setAccuracy(0);
    }

    /**
     * Builds the intent the app sends, passing extras as key, value pairs, and runs the activity
     * through create, start and resume.
     */
    static ActivityController<ActivityEntry> open(String form, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEntry.class);
        // The form is chosen by its title.
        intent.putExtra("journalType", form);
        // Put first as the default; a caller's "edit", true pair puts the same key again and
        // replaces it.
        intent.putExtra("edit", false);
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            // Boolean and Integer values keep their type; any other value is cast to String and
            // throws ClassCastException if it isn't one.
            Object v = extras[i + 1];
            if (v instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) v);
            else if (v instanceof Integer) intent.putExtra((String) extras[i], (Integer) v);
            else intent.putExtra((String) extras[i], (String) v);
        }
        // setup() drives the lifecycle to resumed; idle() then runs the work the activity posted
        // while starting.
        ActivityController<ActivityEntry> c = Robolectric.buildActivity(ActivityEntry.class, intent).setup();
        AppTest.idle();
        return c;
    }

    /**
     * Returns the view of the first field whose description equals desc; two fields with one
     * description can't be told apart here.
     */
    static View field(ActivityEntry a, String desc) {
        for (EntryField f : a.getEntryFieldList()) if (f.getDetails().equals(desc)) return f.getView();
        // An AssertionError that names the description makes a typo fail with a clear message.
        throw new AssertionError("no field " + desc);
    }

    static EditText text(ActivityEntry a, String desc) {
        // Text fields wrap their EditText in a TextInputLayout with id form_text.
        return ((TextInputLayout) field(a, desc).findViewById(R.id.form_text)).getEditText();
    }

    /**
     * Looks up a child view by id inside the named field, typed to what the caller assigns.
     */
    static <T extends View> T in(ActivityEntry a, String desc, int id) {
        return field(a, desc).findViewById(id);
    }

    /**
     * Clicks an item of the activity's options menu and runs the posted work it starts.
     */
    static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        AppTest.idle();
    }

    /**
     * Returns the most recently added fragment, cast to the expected class; a different kind on
     * top throws ClassCastException.
     */
    static <T> T top(ActivityEntry a, Class<T> kind) {
        List<Fragment> list = a.getSupportFragmentManager().getFragments();
        return kind.cast(list.get(list.size() - 1));
    }

    /**
     * Stores a custom form with a random UUID as its key, titled Kinds whatever Title its JSON
     * holds, so tests open it by that name.
     */
    static void addForm(String json) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        CustomJournal form = realm.createObject(CustomJournal.class, UUID.randomUUID().toString());
        form.setTitle("Kinds");
        form.setJson(json);
        realm.commitTransaction();
        realm.close();
    }

    /** The one entry of the form, detached, or null. */
    static LogEntry entry(String type) {
        // copyFromRealm detaches the entries, so they can still be read after the instance is
        // closed.
        Realm realm = Realm.getDefaultInstance();
        List<LogEntry> found = realm.copyFromRealm(realm.where(LogEntry.class).equalTo("type", type).findAll());
        realm.close();
        // Each test stores at most one entry of a form, so a second one means a save made a
        // duplicate.
        assertTrue(found.size() <= 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Maps each question's description to its answer; a later item with the same description
     * replaces an earlier one.
     */
    static Map<String, String> answers(String json) throws Exception {
        Map<String, String> out = new HashMap<>();
        // Takes either a bare items array, as a segment's Items, or an entry object holding Items.
        JSONArray items = json.startsWith("[") ? new JSONArray(json) : new JSONObject(json).getJSONArray("Items");
        for (int i = 0; i < items.length(); i++)
            out.put(items.getJSONObject(i).getString("Desc"), items.getJSONObject(i).optString("Answer", null));
        // A missing Answer maps to null, so containsKey still shows the question was saved.
        return out;
    }

    /**
     * Sets the picker's date and presses its positive button; month is zero-based, so 0 is
     * January.
     */
    static void pick(Dialog dialog, int year, int month, int day) {
        ((DatePickerDialog) dialog).updateDate(year, month, day);
        // android.R.id.button1 is the positive button of platform alert dialogs.
        dialog.findViewById(android.R.id.button1).performClick();
        AppTest.idle();
    }

    /**
     * Sets hour and minute in 24-hour form, then confirms like pick().
     */
    static void pickTime(Dialog dialog, int hour, int minute) {
        ((TimePickerDialog) dialog).updateTime(hour, minute);
        dialog.findViewById(android.R.id.button1).performClick();
        AppTest.idle();
    }

    /**
     * One stroke over four points: down, two moves, up, 20 ms apart, enough for the pad to record
     * a line.
     */
    static void draw(View pad) {
        float[][] pts = {{10, 10}, {60, 70}, {120, 30}, {160, 90}};
        for (int i = 0; i < pts.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == pts.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, pts[i][0], pts[i][1], 0));
        }
    }

    /** A long press on the first row, then a drag down past the second. */
    static void dragFirstDown(RecyclerView list) {
        // Touches the middle of the first row; the two-second idle after the down event lets the
        // long-press fire before any move.
        View row = list.getChildAt(0);
        float x = row.getWidth() / 2f, y = row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // Eight moves of a quarter row height each carry the finger two rows down, past the second
        // row.
        for (int i = 1; i <= 8; i++) {
            y += row.getHeight() / 4f;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y, 0));
            AppTest.idle();
        }
        // Releases 2300 ms after the down event, later than every move, so the drop ends the drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2300, MotionEvent.ACTION_UP, x, y, 0));
        AppTest.idle();
    }

    /**
     * Writes an 8 by 8 PNG under dir and returns the file, for picker and camera results.
     */
    static File image(File dir, String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** A new entry of a seeded form, as the form selector starts it, saved from the action bar. */
    @Test
    public void newEntryIsSaved() throws Exception {
        // The Gratitude form is among the forms seeded at startMain.
        ActivityEntry a = open("Gratitude").get();
        text(a, "I am grateful for").setText("Sunny weather");
        // The save icon in the action bar is clicked; no dialog comes between it and the stored
        // entry.
        menu(a, R.id.action_save_entry);

        // The entry's file, its comment, which is the first answer, and a date within a minute of
        // now are stored.
        LogEntry e = entry("Gratitude");
        assertEquals("gratitude", e.getFile());
        assertEquals("Sunny weather", e.getComment());
        assertTrue(Math.abs(e.getDate().getTime() - System.currentTimeMillis()) < 60_000);
        assertEquals("Sunny weather", answers(e.getJSONData()).get("I am grateful for"));
        // The yes/no question was left untouched but is stored as Yes, its preset answer.
        assertEquals("Yes", answers(e.getJSONData()).get("Did you tell someone?"));
        // The search text holds the answers.
        assertTrue(e.getKvp().contains("Sunny weather"));
        // A new entry returns to the main screen, with entry_added set and the form added to the
        // recent forms.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("entry_added", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getString("Recent Journals", "").contains("Gratitude"));
    }

    /** Rule: a form whose title holds a double quote still saves its answers. */
    @Test
    public void formTitleWithQuoteStillSavesAnswers() throws Exception {
        // The form's JSON title has escaped double quotes; the stored record is still opened as
        // Kinds.
        addForm("{\"Title\":\"Ann's \\\"best\\\" days\",\"File\":\"note\",\"Items\":[{\"Type\":\"TextView\",\"Desc\":\"Note\"}]}");
        ActivityEntry a = open("Kinds").get();
        text(a, "Note").setText("Quoted");
        menu(a, R.id.action_save_entry);
        assertEquals("Quoted", answers(entry("Kinds").getJSONData()).get("Note"));
    }

    /** Rule: markup characters come back as typed, in formatted text and in plain text starting with '<'. */
    @Test
    public void markupCharactersTypedInANoteComeBackAsTyped() throws Exception {
        addForm("{\"Title\":\"Kinds\",\"File\":\"note\",\"Items\":[{\"Type\":\"TextView\",\"Desc\":\"Bold\"},{\"Type\":\"TextView\",\"Desc\":\"Plain\"}]}");
        // Two text fields: one gets formatting, the other plain text that looks like markup.
        ActivityEntry a = open("Kinds").get();
        EditText bold = text(a, "Bold");
        // The text holds an ampersand and a less-than sign, which must not come back escaped.
        bold.setText("Tom & Jerry <3");
        // The bold button acts on the focused field, so focus is set both on the view and in the
        // activity's shadow.
        bold.requestFocus();
        shadowOf(a).setCurrentFocus(bold);
        // Only the first three characters are bolded.
        bold.setSelection(0, 3);
        a.findViewById(R.id.iv_bold).performClick();
        text(a, "Plain").setText("<b>not bold</b>");
        menu(a, R.id.action_save_entry);

        // Edit mode reloads the stored entry by its id through formID.
        a = open("Kinds", "edit", true, "formID", entry("Kinds").getId()).get();
        android.text.Editable back = text(a, "Bold").getText();
        assertEquals("Tom & Jerry <3", back.toString());
        // The bold span ends at 3, so the formatting came back where it was put.
        assertEquals(3, back.getSpanEnd(back.getSpans(0, 1, android.text.style.StyleSpan.class)[0]));
        // Plain text starting with '<' is shown as typed, not read as markup.
        assertEquals("<b>not bold</b>", text(a, "Plain").getText().toString());
    }

    /** Every field kind filled as a user would, saved, then edited. */
    @Test
    public void everyFieldKindSavesAndReloadsOnEdit() throws Exception {
        // Every field kind the entry screen builds, in one form.
        addForm(KINDS);
        ActivityEntry a = open("Kinds").get();
        text(a, "Title").setText("Hello");
        text(a, "Comment").setText("Fine");
        EditText story = text(a, "Story");
        story.setText("Long day");
        story.requestFocus();
        shadowOf(a).setCurrentFocus(story);
        // Selecting all and pressing bold makes the answer be stored as "<span><b>Long
        // day</b></span>".
        story.selectAll();
        a.findViewById(R.id.iv_bold).performClick();
        text(a, "Phone").setText("555 1234");
        text(a, "Mail").setText("ann@mail.example");
        text(a, "Distance").setText("12");
        ((RadioGroup) in(a, "Pick", R.id.form_rb_group)).getChildAt(1).performClick();
        // MaxCheckLimit is 2: clicking all three boxes leaves the third unchecked, so the stored
        // answer is A and B on two lines.
        LinearLayout boxes = in(a, "Did", R.id.checkbox_container);
        for (int i = 0; i < 3; i++) boxes.getChildAt(i).performClick();
        // The assertion message names the rule if a third box stays checked.
        assertFalse("a third box is over the limit of 2", ((CheckBox) boxes.getChildAt(2)).isChecked());
        ((Spinner) in(a, "Sport", R.id.dropdown_menu)).setSelection(2);
        ((EditText) in(a, "Place", R.id.autofill_list)).setText("Beach");
        ((EditText) in(a, "People", R.id.multi_autofill_list)).setText("Home, Gym, ");
        ((RatingBar) in(a, "Stars", R.id.form_ratingbar)).setRating(4);
        ((LinearLayout) in(a, "Mood", R.id.ll_mood)).getChildAt(4).performClick();
        ((SeekBar) in(a, "Effort", R.id.form_slider)).setProgress(7);
        ((Spinner) in(a, "Day", R.id.dropdown_menu)).setSelection(3);
        // Row 3 of the Day dropdown opens a date picker, which is the latest dialog.
        AppTest.idle();
        // Month 0 with day 15 is stored with the form's yyyy-MM-dd pattern as 2024-01-15.
        pick(ShadowDialog.getLatestDialog(), 2024, 0, 15);
        ((Spinner) in(a, "At", R.id.dropdown_menu)).setSelection(3);
        // Row 3 of the At dropdown opens a time picker; 9:30 is stored as 9:30 AM.
        AppTest.idle();
        pickTime(ShadowDialog.getLatestDialog(), 9, 30);
        // The signature is drawn with real touch events, so the pad has content to save as a file.
        draw(in(a, "Sign", R.id.signature_pad));
        // Dragging the first row below the second turns X, Y, Z into Y, X, Z.
        dragFirstDown(in(a, "Rank", R.id.expandable_listview));
        // Saves once after every field is set, so one entry holds all the answers.
        menu(a, R.id.action_save_entry);

        LogEntry e = entry("Kinds");
        // Other expected values: the radio pick is the second choice, the mood's fifth icon is 5,
        // and the trailing ", " of People is dropped.
        Map<String, String> ans = answers(e.getJSONData());
        String[][] expected = {{"Title", "Hello"}, {"Comment", "Fine"}, {"Story", "<span><b>Long day</b></span>"}, {"Phone", "555 1234"}, {"Mail", "ann@mail.example"},
                {"Distance", "12"}, {"Pick", "Bad"}, {"Did", "A\nB"}, {"Sport", "Cycling"}, {"Place", "Beach"},
                {"People", "Home, Gym"}, {"Stars", "4"}, {"Mood", "5"}, {"Effort", "7"}, {"Day", "2024-01-15"},
                {"At", "9:30 AM"}, {"Rank", "Y\nX\nZ"}};
        // The field's description is the assertion message, so a failure names the field.
        for (String[] x : expected) assertEquals(x[0], x[1], ans.get(x[0]));
        // The signature answer is the path of an image file that must exist.
        assertTrue(new File(ans.get("Sign")).isFile());
        // The hint and the empty image field still appear in the JSON, each as a question.
        assertTrue(ans.containsKey("Read me") && ans.containsKey("Pic"));
        Realm realm = Realm.getDefaultInstance();
        // AppendList adds the typed place to the stored places.json dictionary.
        assertTrue(realm.where(SavedDictionary.class).equalTo("id", "places.json").findFirst().getDictionary().contains("Beach"));
        realm.close();

        // Editing, as the details screen starts it: every answer is back in its field.
        a = open("Kinds", "edit", true, "formID", e.getId()).get();
        // Opened for editing as the details screen opens it; each answer must be back in its
        // field.
        assertEquals("Hello", text(a, "Title").getText().toString());
        assertEquals("12", text(a, "Distance").getText().toString());
        assertEquals("ann@mail.example", text(a, "Mail").getText().toString());
        // The bold span comes back over the whole "Long day" text, characters 0 to 8.
        android.text.Editable bold = text(a, "Story").getText();
        assertEquals("Long day", bold.toString());
        assertEquals(android.graphics.Typeface.BOLD, bold.getSpans(0, 8, android.text.style.StyleSpan.class)[0].getStyle());
        // The second radio button is checked again.
        RadioGroup radios = in(a, "Pick", R.id.form_rb_group);
        assertEquals(radios.getChildAt(1).getId(), radios.getCheckedRadioButtonId());
        boxes = in(a, "Did", R.id.checkbox_container);
        // The stored A and B check the first two boxes, and C stays unchecked.
        assertTrue(((CheckBox) boxes.getChildAt(1)).isChecked() && !((CheckBox) boxes.getChildAt(2)).isChecked());
        assertEquals("Cycling", ((Spinner) in(a, "Sport", R.id.dropdown_menu)).getSelectedItem());
        assertEquals("Home, Gym", ((EditText) in(a, "People", R.id.multi_autofill_list)).getText().toString());
        // The mood is set back on a rating bar, with progress 5.
        assertEquals(5, ((RatingBar) in(a, "Mood", R.id.form_ratingbar)).getProgress());
        assertEquals(7, ((SeekBar) in(a, "Effort", R.id.form_slider)).getProgress());
        assertNotNull(AppTest.findText(a, "2024-01-15"));
        assertNotNull(AppTest.findText(a, "9:30 AM"));
        // The stored signature is drawn back on the pad.
        assertFalse(((SignaturePad) in(a, "Sign", R.id.signature_pad)).isEmpty());
        // The ranking adapter's list keeps the dragged order.
        assertEquals("[Y, X, Z]", ((AdapterRanking) ((RecyclerView) in(a, "Rank", R.id.expandable_listview)).getAdapter()).list.toString());
        // Only the title changes before saving again.
        text(a, "Title").setText("Hello again");
        menu(a, R.id.action_save_entry);

        LogEntry edited = entry("Kinds");
        // Editing updates the same entry: its id and date stay, and the signature path is not
        // rewritten.
        assertEquals(e.getId(), edited.getId());
        assertEquals(e.getDate(), edited.getDate());
        Map<String, String> after = answers(edited.getJSONData());
        assertEquals("Hello again", after.get("Title"));
        assertEquals(ans.get("Sign"), after.get("Sign"));
        // After an edit the app goes to the details screen for this entry's id.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityEntryDetails.class.getName(), next.getComponent().getClassName());
        assertEquals(e.getId(), next.getStringExtra("id"));
    }

    /** An edited entry with two date fields of one description: each gets its own date back, and keeps it on save. */
    @Test
    public void twoDatesOfOneDescriptionReloadOnEdit() throws Exception {
        // Two date questions share one description, so field() can't tell them apart and the test
        // uses list positions.
        addForm("{\"Title\":\"Kinds\",\"File\":\"note\",\"Items\":[{\"Type\":\"DateView\",\"Desc\":\"Day\",\"DateFormat\":\"yyyy-MM-dd\"},"
                + "{\"Type\":\"DateView\",\"Desc\":\"Day\",\"DateFormat\":\"yyyy-MM-dd\"}]}");
        ActivityEntry a = open("Kinds").get();
        // Months are zero-based: 0 is January and 2 is March.
        int[][] dates = {{2024, 0, 15}, {2024, 2, 20}};
        for (int i = 0; i < 2; i++) {
            ((Spinner) a.getEntryFieldList().get(i).getView().findViewById(R.id.dropdown_menu)).setSelection(3);
            // Each field's dropdown row 3 opens its own picker, answered before the next field is
            // touched.
            AppTest.idle();
            pick(ShadowDialog.getLatestDialog(), dates[i][0], dates[i][1], dates[i][2]);
        }
        menu(a, R.id.action_save_entry);

        // On edit, each field must show its own stored date, not the first one twice.
        a = open("Kinds", "edit", true, "formID", entry("Kinds").getId()).get();
        for (int i = 0; i < 2; i++)
            assertNotNull(AppTest.findText(a.getEntryFieldList().get(i).getView(), i == 0 ? "2024-01-15" : "2024-03-20"));
        // Saving without changes must leave each item's answer in its own position.
        menu(a, R.id.action_save_entry);
        JSONArray items = new JSONObject(entry("Kinds").getJSONData()).getJSONArray("Items");
        assertEquals("2024-01-15", items.getJSONObject(0).getString("Answer"));
        assertEquals("2024-03-20", items.getJSONObject(1).getString("Answer"));
    }

    /** A segment added to an entry, with the GPS fix, then edited. */
    @Test
    public void segmentIsAddedAndEdited() throws Exception {
        // An entry is saved first, because a segment is added to an existing entry through its id.
        Application app = RuntimeEnvironment.getApplication();
        ActivityEntry a = open("Gratitude").get();
        text(a, "I am grateful for").setText("Friends");
        menu(a, R.id.action_save_entry);
        String id = entry("Gratitude").getId();

        // Permission and a simulated GPS fix are set up before the segment screen opens, so it can
        // read the position when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
        // "segment" with formID opens the form to add a segment to that entry rather than a new
        // entry.
        a = open("Gratitude", "segment", true, "formID", id).get();
        text(a, "I am grateful for").setText("More");
        ((CompoundButton) a.findViewById(R.id.switch_location_inc)).performClick();
        // The location switch was turned on before the save, so the segment stores the fix.
        menu(a, R.id.action_save_entry);

        // The entry's own answer is unchanged; the new answer lives in the first segment's Items.
        LogEntry e = entry("Gratitude");
        assertEquals("Friends", answers(e.getJSONData()).get("I am grateful for"));
        JSONObject seg = new JSONObject(e.getJSONData()).getJSONArray("Segments").getJSONObject(0);
        assertEquals("More", answers(seg.getJSONArray("Items").toString()).get("I am grateful for"));
        // The segment stores the simulated latitude and is marked Sequenced.
        assertEquals(48.85, seg.getJSONObject("Location").getDouble("Latitude"), 1e-9);
        assertTrue(seg.getBoolean("Sequenced"));
        // The segment date is stored as year-month-day, the weekday name, hour and minutes, and AM
        // or PM.
        assertTrue(seg.getString("Date").matches("\\d{4}-\\d\\d-\\d\\d [A-Z][a-z]+day \\d+:\\d\\d [AP]M"));
        // The entry's search text also takes in the segment's answer.
        assertTrue(e.getKvp().contains("More"));

        // "segmentEdit" with segIndex 0 opens the first segment for editing, its answer loaded.
        a = open("Gratitude", "segmentEdit", true, "segIndex", 0, "segment", true, "formID", id).get();
        assertEquals("More", text(a, "I am grateful for").getText().toString());
        text(a, "I am grateful for").setText("Even more");
        menu(a, R.id.action_save_entry);
        JSONArray segs = new JSONObject(entry("Gratitude").getJSONData()).getJSONArray("Segments");
        // Editing replaces the segment in place: still one, with the same date.
        assertEquals(1, segs.length());
        assertEquals(seg.getString("Date"), segs.getJSONObject(0).getString("Date"));
        assertEquals("Even more", answers(segs.getJSONObject(0).getJSONArray("Items").toString()).get("I am grateful for"));
        // After editing a segment the app returns to the details screen.
        assertEquals(ActivityEntryDetails.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** A segment on a form that opens with a hint: the entry's answers stay in the search text. */
    @Test
    public void segmentKeepsAnswersAfterHintSearchable() throws Exception {
        // The form opens with a hint; the test checks the entry's own answer survives a segment
        // save.
        addForm("{\"Title\":\"Kinds\",\"File\":\"note\",\"Items\":[{\"Type\":\"Hint\",\"Desc\":\"Read me\",\"ShowHintInDetails\":\"true\"},"
                + "{\"Type\":\"TextView\",\"Desc\":\"Note\"}]}");
        ActivityEntry a = open("Kinds").get();
        text(a, "Note").setText("Friends");
        menu(a, R.id.action_save_entry);
        // A segment is added to the saved entry, with a different answer.
        a = open("Kinds", "segment", true, "formID", entry("Kinds").getId()).get();
        text(a, "Note").setText("More");
        menu(a, R.id.action_save_entry);
        // The entry's search text still contains the first answer after the segment is saved.
        assertTrue(entry("Kinds").getKvp().contains("Friends"));
    }

    /** An unsaved entry outlives recreation; Back then offers to discard it, which deletes it. */
    @Test
    public void unsavedEntryOutlivesRecreationThenIsDiscarded() {
        // The controller is kept, so the activity can be recreated like after a configuration
        // change.
        ActivityController<ActivityEntry> c = open("Gratitude");
        text(c.get(), "I am grateful for").setText("Hello world");
        // Recreation keeps the typed text and the conditional field's visibility.
        c.recreate();
        AppTest.idle();
        ActivityEntry a = c.get();
        assertEquals("Hello world", text(a, "I am grateful for").getText().toString());
        assertEquals(View.VISIBLE, field(a, "Whom did you tell?").getVisibility());
        // The draft is already in Realm before any save, with the typed text as its comment.
        assertEquals("Hello world", entry("Gratitude").getComment());
        // A second recreation must not add a second draft, which entry() would catch.
        c.recreate();
        AppTest.idle();
        a = c.get();
        assertEquals("Hello world", entry("Gratitude").getComment());

        // Back on a draft with text shows a prompt instead of closing at once.
        a.onBackPressed();
        AppTest.idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Confirming discards: the draft is deleted from Realm and the screen finishes.
        prompt.findViewById(POSITIVE).performClick();
        AppTest.idle();
        assertNull(entry("Gratitude"));
        assertTrue(a.isFinishing());
    }

    /** Rule: with three letters or fewer, Back closes at once and asks nothing. */
    @Test
    public void backWithoutWritingClosesWithoutAsking() {
        // Two letters is below the limit, so Back needs no prompt.
        ActivityEntry a = open("Gratitude").get();
        text(a, "I am grateful for").setText("Hi");
        a.onBackPressed();
        AppTest.idle();
        // No dialog at all, and the activity closes at once.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(a.isFinishing());
    }

    /** The entry's own date and time, star rating, tags and a saved location. */
    @Test
    public void entryDateRatingTagsAndPlace() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // A saved location, which the location picker is expected to list first.
        SavedLocation cafe = realm.createObject(SavedLocation.class);
        cafe.setName("Cafe");
        cafe.setLatitude(51.5);
        cafe.setLongitude(-0.12);
        realm.commitTransaction();
        // The alphabetically first tag title; the test expects the tag editor's first row to be
        // this tag.
        String tag = realm.where(JournalTag.class).findAll().stream().map(JournalTag::getTitle).sorted().findFirst().get();
        // Realm is closed before the activity runs; the tag title was already read into a String.
        realm.close();

        ActivityEntry a = open("Daily Diary").get();
        // The entry's date and time are set through their own menu items, each opening a picker.
        menu(a, R.id.action_date);
        // Month 4 is May, as the date label then shows.
        pick(ShadowDialog.getLatestDialog(), 2023, 4, 6);
        menu(a, R.id.action_time);
        pickTime(ShadowDialog.getLatestDialog(), 8, 15);
        assertEquals("May 2023", ((TextView) a.findViewById(R.id.lbl_date)).getText().toString());
        ((RatingBar) a.findViewById(R.id.rb_rating)).setRating(4);

        // The tag editor opens as a fragment, found as the top fragment.
        a.findViewById(R.id.tag_add).performClick();
        AppTest.idle();
        RecyclerView tags = top(a, DialogTagEditor.class).getView().findViewById(R.id.form_list);
        // Checks the first tag, then the select action closes the editor and the tag title is
        // shown on the entry.
        tags.getChildAt(0).findViewById(R.id.cb_tag).performClick();
        menu(a, R.id.action_select_tags);
        assertNotNull(AppTest.findText(a, tag));

        // The location row opens the location editor; its first row is the saved place.
        a.findViewById(R.id.ll_entry_location).performClick();
        AppTest.idle();
        RecyclerView places = top(a, DialogLocationEditor.class).getView().findViewById(R.id.data_list);
        places.getChildAt(0).performClick();
        AppTest.idle();
        // Picking the place sets its name as the entry's location label.
        assertEquals("Cafe", ((TextView) a.findViewById(R.id.lbl_location)).getText().toString());
        menu(a, R.id.action_save_entry);

        // The stored date is 2023-4-6 8:15 as Calendar reads it, with the month zero-based, so 4
        // is May.
        LogEntry e = entry("Daily Diary");
        Calendar when = Calendar.getInstance();
        when.setTime(e.getDate());
        assertEquals("2023-4-6 8:15", when.get(Calendar.YEAR) + "-" + when.get(Calendar.MONTH) + "-"
                + when.get(Calendar.DAY_OF_MONTH) + " " + when.get(Calendar.HOUR_OF_DAY) + ":" + when.get(Calendar.MINUTE));
        assertEquals(4f, e.getStarLevel(), 0);
        // One tag, four stars and the place's name and coordinates are stored with the entry.
        assertEquals(1, e.getTags().size());
        assertEquals(tag, e.getTags().get(0).getTitle());
        assertEquals(51.5, e.getLatitude(), 1e-9);
        assertEquals(-0.12, e.getLongitude(), 1e-9);
        assertEquals("Cafe", e.getPlace());

        // Editing shows them again and keeps them.
        a = open("Daily Diary", "edit", true, "formID", e.getId()).get();
        // On edit the tag, place and rating show again.
        assertNotNull(AppTest.findText(a, tag));
        assertEquals("Cafe", ((TextView) a.findViewById(R.id.lbl_location)).getText().toString());
        assertEquals(4f, ((RatingBar) a.findViewById(R.id.rb_rating)).getRating(), 0);
        // Saving unchanged must keep the date, tag and location.
        menu(a, R.id.action_save_entry);
        LogEntry edited = entry("Daily Diary");
        assertEquals(e.getDate(), edited.getDate());
        assertEquals(tag, edited.getTags().get(0).getTitle());
        assertEquals(51.5, edited.getLatitude(), 1e-9);
        assertEquals("Cafe", edited.getPlace());
    }

    /** Photos from the gallery and the camera and a sketch are kept with the entry. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photosAndSketchAreKept() throws Exception {
        // Native graphics mode makes Robolectric use real bitmaps for the photos and the sketch.
        Application app = RuntimeEnvironment.getApplication();
        ActivityEntry a = open("Gratitude").get();
        // Both photo menu items are clicked; the second opens a dialog with gallery and camera
        // choices.
        menu(a, R.id.action_add_photo);
        menu(a, R.id.action_add_photos);
        ShadowDialog.getLatestDialog().findViewById(R.id.lbl_pick_photos).performClick();
        // Picking from the gallery starts a GET_CONTENT request for a result.
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // A real image file stands as the picked content, returned through the result intent.
        Uri picked = Uri.fromFile(image(app.getCacheDir(), "picked.png"));
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The camera choice needs the CAMERA permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        menu(a, R.id.action_add_photos);
        ShadowDialog.getLatestDialog().findViewById(R.id.lbl_add_photo).performClick();
        // The camera is started with ACTION_IMAGE_CAPTURE and an output URI.
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes its picture where EXTRA_OUTPUT (the app's FileProvider, external files root) points.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The URI path after /external_files/ is relative to the external files dir, where the
        // picture must be written before the result comes back.
        File shot = new File(app.getExternalFilesDir(null), out.getPath().substring("/external_files/".length()));
        image(shot.getParentFile(), shot.getName());
        // The camera returns an empty intent; the app reads the file it named in EXTRA_OUTPUT.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        AppTest.idle();
        // Both photos are in the shared list before the sketch is added.
        assertEquals(2, ActivityMain.getPhotoList().size());
        a.onBackPressed();
        AppTest.idle();

        // The drawing dialog is the top fragment, and its finish action adds the sketch.
        menu(a, R.id.action_draw);
        draw(top(a, DialogDraw.class).getView().findViewById(R.id.signature_pad));
        menu(a, R.id.action_finish);
        // Waits up to 300 times 10 ms, three seconds, for the sketch to become the third photo
        // before saving.
        for (int i = 0; i < 300 && ActivityMain.getPhotoList().size() < 3; i++) Thread.sleep(10);
        menu(a, R.id.action_save_entry);

        // Three stored paths, each "$$$" before the path of an existing file; the sketch is third
        // and saved as PNG.
        JSONArray paths = new JSONArray(entry("Gratitude").getJSONPhotoPaths());
        assertEquals(3, paths.length());
        for (int i = 0; i < 3; i++) {
            assertTrue(paths.getString(i).startsWith("$$$"));
            assertTrue(new File(paths.getString(i).substring(3)).isFile());
        }
        assertTrue(paths.getString(2).endsWith(".png"));

        // Editing loads the stored photos back, so saving keeps them.
        a = open("Gratitude", "edit", true, "formID", entry("Gratitude").getId()).get();
        // On edit the stored photos load into the shared list; saving before all three are there
        // would store fewer.
        for (int i = 0; i < 300 && ActivityMain.getPhotoList().size() < 3; i++) Thread.sleep(10);
        menu(a, R.id.action_save_entry);
        // Saving the edit stores the same path list, unchanged.
        assertEquals(paths.toString(), entry("Gratitude").getJSONPhotoPaths());
    }

    /** A reminder for the form, and editing the form from the entry. */
    @Test
    public void reminderAndFormEditing() {
        ActivityEntry a = open("Gratitude").get();
        // The reminder dialog is the top fragment; its notification box is checked and finish
        // saves it.
        menu(a, R.id.action_reminder);
        ((CheckBox) top(a, DialogWritingReminder.class).getView().findViewById(R.id.cb_show_notifications)).setChecked(true);
        menu(a, R.id.action_finish);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // Reminder settings are stored under the form's title and listed in reminder_forms.
        assertTrue(prefs.getBoolean("Gratitude_reminder_show", false));
        assertTrue(prefs.getStringSet("reminder_forms", null).contains("Gratitude"));

        // Editing the form asks first; the positive button opens the form builder.
        menu(a, R.id.action_edit);
        ShadowDialog.getLatestDialog().findViewById(POSITIVE).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The builder gets the form title, with loaded and return_to_entry set.
        assertEquals(ActivityFormBuilder.class.getName(), next.getComponent().getClassName());
        assertEquals("Gratitude", next.getStringExtra("title"));
        assertTrue(next.getBooleanExtra("loaded", false) && next.getBooleanExtra("return_to_entry", false));
    }

    /** Rule: a conditional question shows only while its controlling answer matches, also on edit. */
    @Test
    public void conditionalQuestionFollowsItsAnswer() {
        ActivityEntry a = open("Gratitude").get();
        View whom = field(a, "Whom did you tell?");
        // Whom did you tell? depends on the answer of the yes/no question above it.
        RadioGroup told = in(a, "Did you tell someone?", R.id.form_rb_group);
        assertEquals(View.VISIBLE, whom.getVisibility());
        // The second choice hides the question, and the first shows it again.
        told.getChildAt(1).performClick();
        assertEquals(View.GONE, whom.getVisibility());
        told.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, whom.getVisibility());
        // Saved with the second choice, so the question must start hidden on edit.
        told.getChildAt(1).performClick();
        menu(a, R.id.action_save_entry);

        a = open("Gratitude", "edit", true, "formID", entry("Gratitude").getId()).get();
        // On edit, visibility comes from the stored answer, and choosing the first option shows
        // the question again.
        assertEquals(View.GONE, field(a, "Whom did you tell?").getVisibility());
        ((RadioGroup) in(a, "Did you tell someone?", R.id.form_rb_group)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, field(a, "Whom did you tell?").getVisibility());
    }

    /** Rule (kiosk builds): a required field left empty stops the save until it is answered. */
    @Test
    public void requiredFieldStopsTheSaveInKioskBuilds() {
        // Name is marked isReplicable, which makes it required in kiosk builds; Note isn't.
        addForm("{\"Title\":\"Kinds\",\"File\":\"note\",\"Items\":[{\"Type\":\"TextView\",\"Desc\":\"Name\",\"isReplicable\":true},"
                + "{\"Type\":\"TextView\",\"Desc\":\"Note\"}]}");
        // Kiosk mode is on for this test only; resetStatics turns it off.
        BaseApp.isKiosk = true;
        ActivityEntry a = open("Kinds").get();
        text(a, "Note").setText("No name");
        // With Name empty the save stores nothing and shows a toast.
        menu(a, R.id.action_save_entry);
        assertNull(entry("Kinds"));
        assertEquals(a.getString(R.string.please_answer_fields), ShadowToast.getTextOfLatestToast());
        // The empty required field shows the req_field error on its input layout.
        assertEquals(a.getString(R.string.req_field), ((TextInputLayout) in(a, "Name", R.id.form_text)).getError());

        // Once Name is filled the save goes through, its answer becomes the entry's comment, and
        // the kiosk screen starts.
        text(a, "Name").setText("Ann");
        menu(a, R.id.action_save_entry);
        assertEquals("Ann", entry("Kinds").getComment());
        assertEquals(ActivityKiosk.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
