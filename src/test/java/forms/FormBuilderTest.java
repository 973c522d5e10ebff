/*
 * Robolectric tests that drive ActivityFormBuilder through its menus and dialogs, then read back
 * the CustomJournal stored in Realm and, in some tests, open ActivityEntry to see how the saved
 * form behaves. Each test either opens the builder from the selector through newForm or starts the
 * app itself and edits an existing form. The private helpers share the selector, controller and
 * builder fields, so openBuilder must run before any helper that touches builder. Assertions check
 * the saved "Items" JSON array for field order and options, and the entry screen for what is shown
 * or hidden.
 */
package forms;

import android.app.Dialog;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

import activities.*;
import activities.utilities.entry.EntryField;
import database.*;
import io.realm.Realm;
import mirovan.tpsllc.peiggs.mirovan.R;
import testsupport.AppTest;
import utilities.app.BaseApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Building, editing and leaving forms in ActivityFormBuilder, reached from the form selector. */
@RunWith(RobolectricTestRunner.class)
public class FormBuilderTest {
    /**
     * Confirm button of the prompt dialogs; the negative button checked in the last test comes
     * from the same resource class.
     */
    private static final int POSITIVE = journald.com.techproductstrategy.www.R.id.btn_prompt_positive;
    private ActivityFormSelector selector;
    private ActivityController<ActivityFormBuilder> controller;
    private ActivityFormBuilder builder;

    /**
     * Keeps the controller so a test can recreate the activity later, and idles so pending work
     * runs before views are read.
     */
    private void openBuilder(Intent intent) {
        controller = Robolectric.buildActivity(ActivityFormBuilder.class, intent).setup();
        builder = controller.get();
        AppTest.idle();
    }

    /**
     * The builder is opened with the intent the selector itself started, so it gets exactly what
     * the add-form action sends.
     */
    private View newForm(String name) {
        AppTest.startMain();
        selector = Robolectric.buildActivity(ActivityFormSelector.class).setup().get();
        Ui.menu(selector, R.id.action_add_form);
        openBuilder(shadowOf(selector).getNextStartedActivity());
        Ui.type(Ui.top(builder), R.id.tf_form_name, name);
        return Ui.top(builder);
    }

    private void menu(int id) {
        Ui.menu(builder, id);
    }

    /**
     * Types at most two choices; further choices must be added by the caller. The field is not
     * saved here, so callers can set more options on the returned editor before action_save_field.
     */
    private View addField(int button, String label, String... choices) {
        Ui.click(builder.getWindow().getDecorView(), R.id.add_field);
        Ui.click(Ui.top(builder), button);
        View editor = Ui.top(builder);
        Ui.type(editor, R.id.field_input_label, label);
        if (choices.length > 0) Ui.type(editor, R.id.rb_input_choice_1, choices[0]);
        if (choices.length > 1) Ui.type(editor, R.id.rb_input_choice_2, choices[1]);
        return editor;
    }

    /**
     * For fields that need nothing beyond a label and up to two choices.
     */
    private void add(int button, String label, String... choices) {
        addField(button, label, choices);
        menu(R.id.action_save_field);
    }

    /**
     * Idles after confirming so pending work has run before stored data is read.
     */
    private void saveForm() {
        menu(R.id.action_save_form);
        ShadowDialog.getLatestDialog().findViewById(POSITIVE).performClick();
        AppTest.idle();
    }

    /**
     * Throws a JSONException if the stored json has no "Items" array.
     */
    private static JSONArray items(String form) throws Exception {
        return new JSONObject(Ui.stored(CustomJournal.class, "title", form).getJson()).getJSONArray("Items");
    }

    /**
     * Opens the entry screen for the form with edit set to false.
     */
    private ActivityEntry openEntry(String form) {
        Intent intent = new Intent(builder, ActivityEntry.class).putExtra("journalType", form).putExtra("edit", false);
        ActivityEntry entry = Robolectric.buildActivity(ActivityEntry.class, intent).setup().get();
        AppTest.idle();
        return entry;
    }

    /**
     * Fails the test if the row's popup has no item with the given id.
     */
    private void rowMenu(int position, int item) {
        RecyclerView list = builder.findViewById(R.id.form_list);
        Ui.click(list.findViewHolderForAdapterPosition(position).itemView, R.id.ll_field_options);
        assertTrue(AppTest.clickPopup(item));
    }

    @Test
    public void newFormWithEveryFieldKindIsSavedAndOpensOnTheEntryScreen() throws Exception {
        View setup = newForm("Trip log");
        // Filtering by the business category must leave exactly two icons; the second one is
        // picked.
        setup.findViewById(R.id.ib_ico_filter).performClick();
        assertTrue(AppTest.clickPopup(R.id.ico_filter_business));
        GridView icons = setup.findViewById(R.id.icon_grid);
        assertEquals(2, icons.getAdapter().getCount());
        icons.getChildAt(1).performClick();
        Ui.click(setup, R.id.ll_form_category);
        Ui.tap(Ui.top(builder), "Health");
        menu(R.id.action_form_opts);
        Ui.top(builder).findViewById(R.id.s_include_rating).performClick();
        Ui.top(builder).findViewById(R.id.s_disable_tags).performClick();
        menu(R.id.action_finish);
        menu(R.id.action_next_step);
        assertNotNull(AppTest.findText(builder, "Health"));

        add(R.id.btn_field_1, "Where");
        add(R.id.btn_field_2, "Story");
        add(R.id.btn_field_3, "Distance");
        View editor = addField(R.id.btn_field_4, "Company", "Alone");
        // Only the first choice was typed, so the second row stays empty; the stored Choices hold
        // just Alone and Friends, so the empty row is not kept, and the ticked third row gives
        // CheckStates [false,true].
        Ui.click(editor, R.id.btn_add_choice);
        ViewGroup third = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.choice_container)).getChildAt(2);
        ((TextInputLayout) third.getChildAt(0)).getEditText().setText("Friends");
        ((CheckBox) third.getChildAt(1)).setChecked(true);
        menu(R.id.action_save_field);
        add(R.id.btn_field_5, "Weather", "Sun", "Rain");
        Ui.click(addField(R.id.btn_field_6, "Place"), R.id.btn_set_list);
        Ui.tap(Ui.top(builder), "Places");
        menu(R.id.action_save_field);
        Ui.click(addField(R.id.btn_field_7, "Sport"), R.id.ll_set_list);
        Ui.tap(Ui.top(builder), "Activities");
        menu(R.id.action_save_field);
        add(R.id.btn_field_8, "Also did");
        add(R.id.btn_field_9, "Best part", "Food", "Views");
        add(R.id.btn_field_10, "Stars");
        add(R.id.btn_field_11, "Mood");
        Ui.type(addField(R.id.btn_field_12, "Energy"), R.id.slider_max_input, "0");
        menu(R.id.action_save_field);
        add(R.id.btn_field_13, "Day");
        add(R.id.btn_field_14, "Start");
        add(R.id.btn_field_15, "Sketch");
        add(R.id.btn_field_16, "Picture");
        ((CheckBox) addField(R.id.btn_field_17, "Remember").findViewById(R.id.cb_save_hint)).setChecked(true);
        menu(R.id.action_save_field);
        saveForm();
        // Saving a new form starts another activity whose show_ad extra is true.
        assertTrue(shadowOf(builder).getNextStartedActivity().getBooleanExtra("show_ad", false));

        var saved = Ui.stored(CustomJournal.class, "title", "Trip log");
        assertEquals("note", saved.getFile());
        assertEquals("Health", Ui.stored(JournalCategory.class, "id", saved.getCategory()).getCategory());
        assertTrue(saved.isRatingIncluded() && saved.isTagsDisabled() && !saved.isPhotosDisabled());
        JSONArray items = items("Trip log");
        var types = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) types.add(items.getJSONObject(i).getString("Type"));
        assertEquals(Arrays.asList("TextView", "LongTextView", "NumberView", "CheckboxView", "SingleChoice",
                "DropdownView", "DictView", "DictMultiView", "RankingView", "RatingView", "RatingView", "SliderView",
                "DateView", "TimeEntry", "SignatureView", "ImageView", "Hint"), types);
        // Indexes are zero-based in add order: 3 is the checkbox field, 5 the dropdown tied to
        // Places, 11 the slider and 12 the date field.
        assertEquals("[\"Alone\",\"Friends\"]", items.getJSONObject(3).getString("Choices"));
        assertEquals("[false,true]", items.getJSONObject(3).getString("CheckStates"));
        assertEquals("places.json", items.getJSONObject(5).getString("DictionaryID"));
        assertEquals("1", items.getJSONObject(11).getString("Max"));
        assertTrue(items.getJSONObject(12).getBoolean("hasShortcuts"));

        ActivityEntry entry = openEntry("Trip log");
        var shown = new ArrayList<String>();
        for (EntryField field : entry.getEntryFieldList()) shown.add(field.getType());
        // The entry screen builds one field per stored item, in the same order and with the same
        // types.
        assertEquals(types, shown);
        assertTrue(entry.findViewById(R.id.rb_rating).isShown() && !entry.findViewById(R.id.cg_tags).isShown());
    }

    @Test
    public void fieldOptionsAndConditionalLogicAreSavedAndHonoured() throws Exception {
        newForm("Outing");
        menu(R.id.action_next_step);
        addField(R.id.btn_field_5, "Weather", "Sun", "Rain");
        // The logic value Rain is set on the Weather field before it is saved; the next field
        // depends on it.
        menu(R.id.action_field_logic);
        View logic = ShadowDialog.getLatestDialog().findViewById(R.id.tf_logic_value).getRootView();
        Ui.type(logic, R.id.tf_logic_value, "Rain");
        logic.findViewById(R.id.btn_prompt_positive).performClick();
        // Replicable and the default option are ticked; the default box is stored as
        // isNotDefaulted true.
        menu(R.id.action_field_options);
        Dialog options = ShadowDialog.getLatestDialog();
        ((CheckBox) options.findViewById(R.id.check_replicable)).setChecked(true);
        ((CheckBox) options.findViewById(R.id.check_default)).setChecked(true);
        options.findViewById(POSITIVE).performClick();
        menu(R.id.action_save_field);
        add(R.id.btn_field_1, "Umbrella?");
        saveForm();

        var weather = items("Outing").getJSONObject(0);
        assertEquals("Rain", weather.getString("LogicValue"));
        assertTrue(weather.getBoolean("isReplicable") && weather.getBoolean("isNotDefaulted"));

        ActivityEntry entry = openEntry("Outing");
        View weatherView = entry.getEntryFieldList().get(0).getView(), umbrella = entry.getEntryFieldList().get(1).getView();
        // The Umbrella field starts hidden, shows once Rain is chosen, and hides again when Sun is
        // chosen.
        assertEquals(View.GONE, umbrella.getVisibility());
        Ui.tap(weatherView, "Rain");
        assertEquals(View.VISIBLE, umbrella.getVisibility());
        Ui.tap(weatherView, "Sun");
        assertEquals(View.GONE, umbrella.getVisibility());
    }

    @Test
    public void kioskCheckboxLimitTooLongForANumberIsDroppedWithoutACrash() throws Exception {
        newForm("Visit");
        BaseApp.isKiosk = true; // the kiosk build's field options offer a max-checks count
        menu(R.id.action_next_step);
        addField(R.id.btn_field_4, "Interests", "Art", "Music");
        menu(R.id.action_field_options);
        Dialog options = ShadowDialog.getLatestDialog();
        // Eleven digits is above Integer.MAX_VALUE (2147483647); the saved item must simply lack
        // MaxCheckLimit and the save must not crash.
        Ui.type(options.getWindow().getDecorView(), R.id.tl_max_checks, "12345678901");
        options.findViewById(POSITIVE).performClick();
        menu(R.id.action_save_field);
        saveForm();

        assertFalse(items("Visit").getJSONObject(0).has("MaxCheckLimit"));
    }

    @Test
    public void existingFormIsEditedThroughItsFieldMenuAndRenamedWithItsEntries() throws Exception {
        AppTest.startMain();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.createObject(LogEntry.class, "w1").setType("Workout");
        CustomJournal workout = realm.where(CustomJournal.class).equalTo("title", "Workout").findFirst();
        var json = new JSONObject(workout.getJson());
        json.getJSONArray("Items").getJSONObject(1).put("Cap", "None");
        workout.setJson(json.toString());
        realm.commitTransaction();
        realm.close();
        selector = Robolectric.buildActivity(ActivityFormSelector.class).setup().get();
        Ui.menu(selector, R.id.action_edit_forms);
        Ui.inRow(Ui.top(selector), "Workout", R.id.action_edit).performClick();
        openBuilder(shadowOf(selector).getNextStartedActivity());
        // The Workout form as opened holds five fields and shows the Health category.
        assertEquals(5, builder.getFieldList().size());
        assertNotNull(AppTest.findText(builder, "Health"));

        // Row 1 is relabelled Kilometres and duplicated, the copy landing at index 2; deleting row
        // 0 moves Kilometres to index 0, and undo puts the deleted Dropdown field back at 0.
        rowMenu(1, R.id.po_action_edit);
        Ui.type(Ui.top(builder), R.id.field_input_label, "Kilometres");
        menu(R.id.action_save_field);
        rowMenu(1, R.id.po_action_duplicate);
        rowMenu(0, R.id.po_action_delete);
        assertEquals("Kilometres", builder.getFieldList().get(0).desc);
        Ui.undo(builder);
        assertEquals("Dropdown", builder.getFieldList().get(0).title);

        builder = controller.recreate().get(); // rotated: the rest is saved from the restored state
        AppTest.idle();
        // The form is renamed from Workout to Training after the recreate, and photos are disabled
        // in its options.
        menu(R.id.action_edit_form);
        Ui.type(Ui.top(builder), R.id.tf_form_name, "Training");
        menu(R.id.action_next_step);
        menu(R.id.action_options);
        Ui.top(builder).findViewById(R.id.s_disable_photos).performClick();
        menu(R.id.action_finish);
        saveForm();

        // Renaming replaces the stored form rather than adding one, keeps the edited copy with its
        // extra key, and moves existing entries to the new type.
        assertNull(Ui.stored(CustomJournal.class, "title", "Workout"));
        assertTrue(Ui.stored(CustomJournal.class, "title", "Training").isPhotosDisabled());
        var copy = items("Training").getJSONObject(2);
        assertEquals("Kilometres", copy.getString("Desc"));
        assertEquals("None", copy.getString("Cap"));
        assertEquals("Training", Ui.stored(LogEntry.class, "id", "w1").getType());
    }

    @Test
    public void leavingWithoutSavingKeepsNothingAndBadInputIsRefused() {
        View setup = newForm("Gratitude");
        menu(R.id.action_next_step);
        // The name Gratitude is refused at this step: the name box shows an error and no form name
        // is set, so a second name is typed.
        assertNotNull(((EditText) setup.findViewById(R.id.tf_form_name)).getError());
        assertNull(builder.getFormName());
        Ui.type(setup, R.id.tf_form_name, "Scratch");
        menu(R.id.action_next_step);

        // Saving with no fields shows a dialog without a visible negative button, and confirming
        // it leaves the builder open.
        menu(R.id.action_save_form);
        Dialog empty = ShadowDialog.getLatestDialog();
        assertFalse(empty.findViewById(journald.com.techproductstrategy.www.R.id.btn_prompt_negative).isShown());
        empty.findViewById(POSITIVE).performClick();
        assertFalse(builder.isFinishing());

        // A single-choice field with only one choice is not added; typing a second choice into the
        // same editor then lets it be saved.
        View editor = addField(R.id.btn_field_5, "Only one choice", "Yes");
        menu(R.id.action_save_field);
        assertEquals(0, builder.getFieldList().size());
        Ui.type(editor, R.id.rb_input_choice_2, "No");
        menu(R.id.action_save_field);
        assertEquals(1, builder.getFieldList().size());

        // Leaving with back and confirming finishes the builder and stores nothing under the
        // form's name.
        builder.onBackPressed();
        AppTest.idle();
        ShadowDialog.getLatestDialog().findViewById(POSITIVE).performClick();
        assertTrue(builder.isFinishing());
        assertNull(Ui.stored(CustomJournal.class, "title", "Scratch"));
    }
}
