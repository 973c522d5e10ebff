/*
 * Runs the screen where a user builds or edits a custom form: a named, categorised list of typed
 * fields kept as a CustomJournal record in Realm. On a fresh start it either reads an existing
 * record's JSON into the field list or opens the setup dialog. After recreation it rebuilds the
 * list from a Gson copy that onSaveInstanceState put in the bundle. Stored type keys such as
 * "NumberView" are turned into localised labels for display, and saveFormConfiguration turns them
 * back into keys. saveForm writes the result in one Realm transaction and then leaves for a screen
 * chosen by how the builder was opened.
 */
package activities

import activities.abstracts.AbstractActivity
import activities.utilities.entry.EntryFormLoader
import activities.utilities.form_builder.FormBuilderDialogPresenter
import activities.utilities.form_builder.FormBuilderLoader
import activities.utilities.form_builder.FormBuilderUpdater

import adapters.AdapterFields

import android.content.Intent
import android.os.Bundle
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import data.DataField

import database.CustomJournal
import database.JournalCategory

import dialogs.misc.security.DialogPinLock

import io.realm.Realm

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.UUID

import mirovan.tpsllc.peiggs.mirovan.R

import org.json.JSONArray
import org.json.JSONObject

import utilities.app.BaseApp
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods
import utilities.misc.InstallReferrerUtils

import views.ViewBuilder

/**
 * Acts as the click listener for the header and add-field views; dialogs and loader helpers
 * receive this instance and call back into addField, editField, saveForm and the public fields.
 */
class ActivityFormBuilder : AbstractActivity(), View.OnClickListener {
    /**
     * Null until setup names the form; back() treats a null value with one back-stack entry as
     * "nothing to keep" and finishes at once.
     */
    var formName: String? = null
    /**
     * Holds one DataField per form item in display order; adapterFields must be notified of every
     * change, which addField and editField do.
     */
    var fieldList: ArrayList<DataField>? = null
    /**
     * Category text, not its Realm id; saveForm looks the id up by this text before storing it on
     * the record.
     */
    var category: String? = null
    var adapterFields: AdapterFields? = null
    private var isFromEntry = false
    private var isFromWidget = false
    /**
     * Set from the "loaded" extra; chooses between updating an existing record and creating a new
     * one in saveForm, and between edit and new-form titles.
     */
    var isEdited = false
    /**
     * Empty until loadForm copies the id of the record being edited; saveForm uses it to find that
     * record again.
     */
    private var formID = ""
    var formFile: String = ""
    /**
     * Records whether form setup is complete; it is saved to the bundle, and a restored false
     * value also clears formName.
     */
    var isInitialized = false

    /**
     * The five form-wide switches (rating, default location, location, photos, tags), all false
     * for a new form and overwritten by loadForm.
     */
    var formData = EntryFormLoader.FormData(false, false, false, false, false)

    companion object {
        // Static weak handle to the live builder, set in restoreState; being weak, it does not
        // keep a destroyed activity alive.
        var formBuilder: WeakReference<ActivityFormBuilder>? = null
    }

    /**
     * Handles both system back and the up arrow, and the outcome depends on how many fragments are
     * stacked.
     */
    private fun back() {
        // While the PIN lock is shown, back does nothing.
        if (DialogPinLock.isPinlockLocked(this)) return

        hideKeyboard()
        val fm = supportFragmentManager
        val count = fm.backStackEntryCount
        val actionBar = supportActionBar

        // With no form name and one stacked fragment, there is nothing to keep, so the activity
        // closes without asking.
        if (formName == null && count == 1) {
            finish()
        } else {
            // No fragment on top means the user is leaving the builder itself, so a dialog asks
            // first.
            if (count == 0) {
                FormBuilderDialogPresenter.showBackDialog(this)
            } else if (count == 1) {
                actionBar?.apply {
                    title = when {
                        isEdited -> getString(R.string.edit_form)
                        locale.language == "de" -> getString(R.string.add_field_title)
                        else -> getString(R.string.form)
                    }

                    setDisplayHomeAsUpEnabled(true)
                    setDisplayShowHomeEnabled(true)
                }

                fm.popBackStack()
            } else {
                // With two or more fragments, the one under the top becomes visible, so its
                // back-stack name becomes the title; for example, with 3 entries, the entry at
                // index 1 supplies it.
                val entry = fm.getBackStackEntryAt(fm.backStackEntryCount - 2)
                val str = entry.name

                actionBar?.title = str
                fm.popBackStack()
                // Kept after each multi-level pop.
                lastStackCount = fm.backStackEntryCount
            }
        }
    }

    /**
     * Leaves after a successful save; kiosk mode takes precedence, then return-to-entry, then
     * widget, and otherwise the form selector.
     */
    private fun finishActivity() {
        if (BaseApp.isKiosk) {
            val intent = Intent(applicationContext, ActivityMain::class.java)
            // CLEAR_TOP with NEW_TASK brings the main screen forward and drops the activities
            // above it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else if (isFromEntry) {
            val intent = Intent(applicationContext, ActivityEntry::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Reopens the entry screen on the form just saved, in new-entry mode.
            intent.putExtra("journalType", formName)
            intent.putExtra("edit", false)
            intent.putExtra("show_ad", true)
            startActivity(intent)
        } else if (isFromWidget) {
            finish()
        } else {
            val intent = Intent(applicationContext, ActivityFormSelector::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("show_ad", true)
            startActivity(intent)
        }
    }

    /**
     * Reads the launch extras and decides between loading a stored form and opening the setup
     * dialog.
     */
    private fun initializeForm(realm: Realm, savedInstanceState: Bundle?) {
        // Runs before the extras are read, so a restored bundle has already rebuilt the field list
        // and setup state.
        restoreState(savedInstanceState)
        val bundle = intent.extras

        if (bundle != null) {
            if (intent.hasExtra("loaded")) {
                isEdited = bundle.getBoolean("loaded")
            }

            if (intent.hasExtra("widget")) {
                isFromWidget = intent.extras!!.getBoolean("widget")
            }

            if (intent.hasExtra("return_to_entry")) {
                isFromEntry = bundle.getBoolean("return_to_entry")
            }
        }

        // Edit mode needs both "loaded" set to true and a "title" extra; any other case is treated
        // as a new form.
        if (isEdited && intent.hasExtra("title")) {
            if (bundle != null) {
                val title = bundle.getString("title")

                // After recreation the fields came from the bundle, so loading from Realm again
                // would add every field a second time.
                if (savedInstanceState == null) {
                    loadForm(realm, title, null)
                }
            }
        } else {
            // The setup dialog is shown only on a fresh start; a recreated activity keeps the
            // state it had.
            if (savedInstanceState == null) {
                FormBuilderDialogPresenter.showSetupDialog(this, false)
            }
        }
    }

    /**
     * Fills the builder from a form record: a Realm lookup by title when restoredForm is null, or
     * the record given by restoreState.
     */
    private fun loadForm(realm: Realm, title: String?, restoredForm: CustomJournal?) {
        var formModel: CustomJournal

        if (restoredForm == null) {
            actionBar?.setTitle(R.string.edit_form)

            // If no record has this title, a short error toast is shown and nothing is loaded, so
            // the list stays empty.
            formModel = realm.where(CustomJournal::class.java).equalTo("title", title).findFirst()
                    ?: run {
                        Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show()
                        return
                    }
        } else {
            formModel = restoredForm
        }

        // Keeping the id lets saveForm update this same record even after the title changes.
        formID = formModel.id
        // The record stores a category id; it is turned back into the category text shown by the
        // builder.
        val categoryModel = realm.where(JournalCategory::class.java)
                .equalTo("id", formModel.category)
                .findFirst()

        if (categoryModel != null) {
            val catString = categoryModel.category
            FormBuilderLoader.loadCategory(this, catString)
        }

        formData.apply {
            isRatingIncluded = formModel.isRatingIncluded
            isLocationOn = formModel.isLocationOnByDefault
            isLocationDisabled = formModel.isLocationDisabled
            isPhotoDisabled = formModel.isPhotosDisabled
            isTagsDisabled = formModel.isTagsDisabled
        }

        try {
            // The record's json holds "File" and an "Items" array, as written by
            // saveFormConfiguration.
            val configJson = JSONObject(formModel.json)

            FormBuilderLoader.loadFormName(this, reverseField(title))

            val file = configJson.getString("File")
            FormBuilderLoader.loadFormFile(this, file)

            val items = configJson.getJSONArray("Items")
            val count = items.length()

            // Each item is rebuilt through addField with the same slot layout
            // saveFormConfiguration reads back: detailsDesc, extra1, extra2, extra4 and extra5
            // hold type-specific settings.
            for (i in 0 until count) {
                val itemJson = items.getJSONObject(i)
                // A missing "Type" or required "Desc" throws, which jumps to the catch below;
                // items added before that stay in the list.
                val type: String = itemJson.getString("Type")

                // Optional keys default to "" or false when absent.
                // The stored key becomes the option text that the field options and the save use.
                val caps = when (val cap = if (itemJson.has("Cap")) itemJson.getString("Cap") else "") {
                    "Sentences" -> getString(R.string.sentences)
                    "Words" -> getString(R.string.words)
                    "Letters" -> getString(R.string.letters)
                    "None" -> getString(R.string.no_caps)
                    else -> cap
                }
                // Replicable, logic and no-default flags are shared by all types and default to
                // false, "" and false.
                val replicable = if (itemJson.has("isReplicable")) itemJson.getBoolean("isReplicable") else false
                val logic = if (itemJson.has("LogicValue")) itemJson.getString("LogicValue") else ""
                val isNotDefaulted = if (itemJson.has("isNotDefaulted")) itemJson.getBoolean("isNotDefaulted") else false

                // These plain types carry no extra settings; CommentView gets the same label as
                // TextView, so it is saved back as "TextView".
                if (type == "TextView" || type == "CommentView" || type == "TimeEntry" || type == "LongTextView"
                        || type == "PhoneView" || type == "EmailView") {
                    val desc = itemJson.getString("Desc")
                    addField(reverseField(type), desc, "", logic, reverseField(type), "", "",
                            "", "", replicable, caps)
                } else if (type == "NumberView") {
                    val desc = itemJson.getString("Desc")
                    // The unit text goes in extra4, where saveFormConfiguration reads "UnitText"
                    // from.
                    val unit = if (itemJson.has("UnitText")) itemJson.getString("UnitText") else ""
                    addField(reverseField(type), desc, "", logic, reverseField(type), "", "",
                            unit, "", replicable, caps)
                } else if (type == "DictView" || type == "DictMultiView") {
                    val desc = itemJson.getString("Desc")
                    // "DictionaryID" is preferred, with the "Dictionary" key as fallback, and ""
                    // when neither is present.
                    val dictID = if (itemJson.has("DictionaryID")) itemJson.getString("DictionaryID") else {
                        if (itemJson.has("Dictionary")) {
                            itemJson.getString("Dictionary")
                        } else {
                            ""
                        }
                    }

                    // The flag is stored as the text "true" or as ""; any value of "AppendList"
                    // other than "true" (case ignored) gives "".
                    val appendBoolean: String = if (itemJson.has("AppendList") && itemJson.getString("AppendList").toBoolean()) {
                        true.toString()
                    } else {
                        ""
                    }

                    addField(reverseField(type), desc, "", logic, reverseField(type), dictID,
                            appendBoolean, "", "", replicable, caps)
                } else if (type == "ImageView") {
                    val desc = itemJson.getString("Desc")
                    // Path goes in extra5 and size in extra4, matching the ImagePath and ImageSize
                    // writes on save.
                    val url = if (itemJson.has("ImagePath")) itemJson.getString("ImagePath") else ""
                    val size = if (itemJson.has("ImageSize")) itemJson.getString("ImageSize") else ""
                    addField(reverseField(type), desc, "", logic, reverseField(type), "", "",
                            size, url, replicable, caps)
                } else if (type == "DateView") {
                    val desc = itemJson.getString("Desc")
                    // Shortcuts default to on when the key is absent, and the flag is kept in
                    // extra4 as the text "true" or "false".
                    val hasShortcuts = if (itemJson.has("hasShortcuts")) {
                        itemJson.getBoolean("hasShortcuts")
                    } else {
                        true
                    }

                    var dateFormat = ""

                    if (itemJson.has("DateFormat")) {
                        dateFormat = itemJson.getString("DateFormat")
                    }

                    addField(reverseField(type), desc, "", logic, reverseField(type), "", "",
                            hasShortcuts.toString(), dateFormat, replicable, caps)
                } else if (type == "SignatureView") {
                    val desc = itemJson.getString("Desc")
                    val sigSize = if (itemJson.has("FieldSize")) itemJson.getString("FieldSize") else ""
                    addField(reverseField(type), desc, "", logic, reverseField(type), "", "",
                            "", sigSize, replicable, caps)
                } else if (type == "DropdownView") {
                    val desc = itemJson.getString("Desc")
                    val dictID = if (itemJson.has("DictionaryID")) itemJson.getString("DictionaryID") else {
                        if (itemJson.has("Dictionary")) {
                            itemJson.getString("Dictionary")
                        } else {
                            ""
                        }
                    }

                    val appendBoolean: String = if (itemJson.has("AppendList") && itemJson.getString("AppendList").toBoolean()) {
                        true.toString()
                    } else {
                        ""
                    }

                    addField(reverseField(type), desc, "", logic, reverseField(type), dictID,
                            appendBoolean, "", "", replicable, caps)
                } else if (type == "SingleChoice") {
                    val desc = itemJson.getString("Desc")
                    // Choices are stored as a JSON array in text form and re-serialised into
                    // extra5; isNotDefaulted goes in extra2.
                    val choice = if (itemJson.has("Choices")) {
                        JSONArray(itemJson.getString("Choices"))
                    } else {
                        JSONArray()
                    }

                    addField(reverseField(type), desc, "", logic, reverseField(type), "", isNotDefaulted.toString(),
                            "", choice.toString(), replicable, caps)
                } else if (type == "RatingView") {
                    val desc = itemJson.getString("Desc")

                    val ratingType = if (itemJson.has("RatingDisplay")) itemJson.getString("RatingDisplay") else ""
                    // A "mood" display turns the item into a mood field, while extra1 keeps the
                    // display value so that saving writes "RatingView" with "RatingDisplay" "mood"
                    // again.
                    val newRatingType = if (ratingType == "mood") "MoodView" else type

                    addField(reverseField(newRatingType), desc, "", logic, reverseField(newRatingType), ratingType,
                            isNotDefaulted.toString(), "", "", replicable, caps)
                } else if (type == "RankingView") {
                    val desc = itemJson.getString("Desc")
                    // Unlike the other choice types, "Choices" is required here; when it is
                    // absent, getString throws and the rest of the items are not loaded.
                    val choice = JSONArray(itemJson.getString("Choices"))
                    addField(reverseField(type), desc, "", logic, reverseField(type), "", "",
                            "", choice.toString(), replicable, caps)
                } else if (type == "PaginationBreak") {
                    // A page break has no description, so "" is passed, which still passes
                    // addField's non-null check.
                    addField(reverseField(type), "", "", logic, reverseField(type), "", "",
                            "", "", replicable, caps)
                } else if (type == "Hint") {
                    val desc = itemJson.getString("Desc")
                    // Both values are kept as raw text; TextSize goes in extra5, where
                    // saveFormConfiguration reads it.
                    val displayHint = if (itemJson.has("ShowHintInDetails")) itemJson.getString("ShowHintInDetails") else ""
                    val size = if (itemJson.has("TextSize")) itemJson.getString("TextSize") else ""
                    addField(reverseField(type), desc, "", logic, reverseField(type), displayHint,
                            "", "", size, replicable, caps)
                } else if (type == "CheckboxView") {
                    val desc = itemJson.getString("Desc")
                    val unit = if (itemJson.has("Choices")) JSONArray(itemJson.getString("Choices")) else {
                        JSONArray()
                    }

                    // The check limit stays text; saving drops it again when it is "" or "0".
                    val maxCheck = if (itemJson.has("MaxCheckLimit")) {
                        itemJson.getString("MaxCheckLimit")
                    } else {
                        ""
                    }

                    // Layout: check states in extra1, limit in extra4, choices in extra5.
                    val checkStates = if (itemJson.has("CheckStates")) itemJson.getString("CheckStates") else ""
                    addField(reverseField(type), desc, "", logic, reverseField(type), checkStates,
                            "", maxCheck, unit.toString(), replicable, caps)
                } else if (type == "SliderView") {
                    val desc = itemJson.getString("Desc")
                    // The slider maximum is required and goes in detailsDesc; its unit goes in
                    // extra1.
                    val max = itemJson.getString("Max")
                    val slideType = if (itemJson.has("UnitText")) itemJson.getString("UnitText") else ""
                    addField(reverseField(type), desc, max, logic, reverseField(type), slideType,
                            "", "", "", replicable, caps)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds an unsaved form from the bundle written by onSaveInstanceState; it does nothing on
     * a fresh start.
     */
    private fun restoreState(bundle: Bundle?) {
        if (bundle != null) {
            // Keep a static weak reference to this instance
            ActivityFormBuilder.formBuilder = WeakReference(this)

            // Restore form data not yet saved to Realm
            if (bundle.containsKey("savedFormData")) {
                // Keeps the soft keyboard from popping up while the restored form is being
                // rebuilt.
                ActivityEntry.preventKeyboardShowing(this)

                // The Gson copy holds the title, file, category, switches, form JSON and id.
                val formModel: CustomJournal = Gson().fromJson(bundle.getString("savedFormData"), CustomJournal::class.java)
                val realm = Realm.getDefaultInstance()

                // loadForm takes the passed record, so no Realm query by title runs; the Realm is
                // used only for the category lookup.
                loadForm(realm, formModel.title, formModel)
                formName = formModel.title

                if (formModel.category != null) {
                    category = formModel.category
                    // Reloaded with the saved value, after loadForm's own category lookup.
                    FormBuilderLoader.loadCategory(this, category)
                }

                formFile = formModel.file
                // This Realm was opened only for the restore and is closed once loadForm is done
                // with it.
                realm.close()

                formBuilder!!.get()?.isInitialized = true
            }

            // Restore form setup state
            if (bundle.containsKey("isInitialized")) {
                // A false value undoes the form name set just above, so a form whose setup was
                // unfinished starts setup again.
                if (!bundle.getBoolean("isInitialized")) {
                    isInitialized = false
                    formName = null
                } else {
                    isInitialized = true
                }
            }
        }
    }

    /**
     * Maps a stored field type key to its localised label; unknown keys and null pass through
     * unchanged, and saveFormConfiguration applies the reverse mapping.
     */
    private fun reverseField(field: String?): String? {
        return if (field != null) {
            when (field) {
                "SignatureView" -> resources.getString(R.string.field_drawing)
                "CheckboxView" -> resources.getString(R.string.field_checkbox)
                "SliderView" -> resources.getString(R.string.field_slider)
                "TextView", "CommentView" -> resources.getString(R.string.field_text_short)
                "PaginationBreak" -> resources.getString(R.string.field_pagination)
                "RankingView" -> resources.getString(R.string.field_ranking)
                "MoodView" -> getString(R.string.field_mood)
                "RatingView" -> resources.getString(R.string.field_rating)
                "EmailView" -> resources.getString(R.string.field_email)
                "DictMultiView" -> resources.getString(R.string.field_autofill_multi)
                "DictView" -> resources.getString(R.string.field_autofill)
                "Hint" -> resources.getString(R.string.field_hint)
                "PhoneView" -> resources.getString(R.string.field_phone_number)
                "LongTextView" -> resources.getString(R.string.field_text_long)
                "ImageView" -> resources.getString(R.string.image)
                "SingleChoice" -> resources.getString(R.string.field_multi_choice)
                "NumberView" -> resources.getString(R.string.field_number)
                "DateView" -> resources.getString(R.string.field_date)
                "DropdownView" -> resources.getString(R.string.field_dropdown)
                "TimeEntry" -> resources.getString(R.string.field_time)
                else -> field
            }
        } else {
            field
        }
    }

    /**
     * Appends a field and notifies the adapter at the new last index; nothing happens when title
     * or desc is null.
     */
    fun addField(title: String?, desc: String?, detailsDesc: String?, extraLogic: String?, field: String?, extra1: String?,
                 extra2: String?, extra4: String?, extra5: String?, isReplicable: Boolean, capitalization: String?) {
        if (title != null && desc != null) {
            val dataField = DataField(title, desc, detailsDesc, extraLogic, field, extra1, extra2, extra4,
                    extra5, isReplicable, capitalization)
            // The logic value is also written to logicCondition, which saveFormConfiguration reads
            // for "LogicValue".
            dataField.logicCondition = extraLogic

            // fieldList and adapterFields must already be set up, so this is only valid after
            // onCreate has run initializeList.
            fieldList!!.add(dataField)
            adapterFields!!.notifyItemInserted(fieldList!!.size - 1)
        }
    }

    /**
     * Replaces the field at index (which must be within the list) with a freshly built one,
     * notifies that row and confirms with a snackbar.
     */
    fun editField(index: Int, title: String?, desc: String?, detailsDesc: String?, extraLogic: String?, field: String?,
                  extra1: String?, extra2: String?, extra4: String?, extra5: String?, isReplicable: Boolean, capitalization: String?) {
        if (title != null && desc != null) {
            val dataField = DataField(title, desc, detailsDesc, extraLogic, field, extra1, extra2, extra4,
                    extra5, isReplicable, capitalization)
            dataField.logicCondition = extraLogic

            fieldList!![index] = dataField
            adapterFields!!.notifyItemChanged(index)

            CommonMethods.applyFontToSnackbar(this,
                    Snackbar.make(findViewById(R.id.snackbar_view), getString(R.string.notify_edited, getString(R.string.object_field)),
                            Snackbar.LENGTH_SHORT)
            )
        }
    }

    override fun onBackPressed() {
        back()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.add_field -> {
                FormBuilderDialogPresenter.showFieldAdderDialog(this)
            }
            R.id.ll_form_header -> {
                FormBuilderDialogPresenter.showSetupDialog(this, true)
            }
        }
    }

    /**
     * Sets up the layout, field list and adapter before any form content is loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_builder)

        val realm = Realm.getDefaultInstance()
        findViewById<View>(R.id.ll_form_header).setOnClickListener(this)

        // Created before initializeList and initializeForm, because loading a form adds fields
        // into it.
        fieldList = ArrayList()

        FormBuilderLoader.initializeList(this)
        initializeForm(realm, savedInstanceState)

        // The title is set here only on a fresh start; after recreation the action bar keeps its
        // restored state.
        if (supportActionBar != null) {
            if (savedInstanceState == null) {
                val actionBar = supportActionBar

                actionBar?.setDisplayShowHomeEnabled(true)

                when {
                    isEdited -> actionBar?.setTitle(R.string.edit_form)
                    // For German, the new-form screen uses the add-field title instead of the
                    // generic form title.
                    locale.language == "de" -> actionBar?.setTitle(R.string.add_field_title)
                    else -> actionBar?.setTitle(R.string.form)
                }
            }
        }

        if (BaseApp.isKiosk) {
            val categoryLayout: View = findViewById(R.id.ll_form_category)
            // In kiosk mode the category row is hidden, so kiosk forms are edited without a
            // category picker.
            categoryLayout.visibility = View.GONE
        }

        // Closed only after initializeForm, since loadForm queries through this instance.
        realm.close()
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)

        val inflater = menuInflater
        inflater.inflate(R.menu.menu_field_item_context, menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_form_builder, menu)
        return true
    }

    /**
     * Each action opens a dialog; the result still comes from the superclass, so other items keep
     * their default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit_form -> FormBuilderDialogPresenter.showSetupDialog(this, true)
            R.id.action_options -> FormBuilderDialogPresenter.showOptionsDialog(this)
            R.id.action_save_form -> FormBuilderDialogPresenter.showSaveDialog(this)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Stores the whole unsaved form as a Gson CustomJournal under "savedFormData", plus the setup
     * flag, so restoreState can rebuild it.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)

        try {
            val customForm = CustomJournal()
            // The formID of the record being edited is kept, and a fresh UUID is used when there
            // is none yet; loadForm copies it into formID when this state is restored.
            customForm.id = if (formID.isNotEmpty()) formID else UUID.randomUUID().toString()
            customForm.title = formName
            customForm.file = formFile

            // The field list is serialised in the same format used for saving, so restoring goes
            // through the normal loadForm path.
            customForm.json = saveFormConfiguration()
            customForm.category = category

            customForm.isLocationDisabled = formData.isLocationDisabled
            customForm.isLocationOnByDefault = formData.isLocationOn
            customForm.isPhotosDisabled = formData.isPhotoDisabled
            customForm.isRatingIncluded = formData.isRatingIncluded
            customForm.isTagsDisabled = formData.isTagsDisabled

            val json = Gson().toJson(customForm)
            savedInstanceState.putString("savedFormData", json)
            savedInstanceState.putBoolean("isInitialized", isInitialized)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        back()
        // Back handling is done by back(), so false is returned to signal that no default up
        // navigation took place.
        return false
    }

    /**
     * Writes the form to Realm from a config JSON that must contain "Title" and "File"; a missing
     * key throws before the transaction starts.
     */
    fun saveForm(json: String) {
        val realm = Realm.getDefaultInstance()

        try {
            val configJson = JSONObject(json)

            val formTitle: String = configJson.getString("Title")
            val formFile: String = configJson.getString("File")

            realm.beginTransaction()

            // When editing, the record is found by the id kept from loadForm, not by title, so a
            // renamed form still updates its own record.
            if (isEdited) {
                val form = realm.where(CustomJournal::class.java)
                        .equalTo("id", formID)
                        .findFirst()

                if (form != null) {
                    // Runs before loadFormData, while the record still holds the old title and
                    // file, so existing entries can be moved from the old values to the new ones.
                    FormBuilderUpdater.updateEntries(this, realm, form.title, formName, form.file, formFile)

                    FormBuilderLoader.loadFormData(this, form, formTitle, json, formFile)

                    if (category != null) {
                        // Turns the category text into its id; with no matching category,
                        // findFirst() is null and !! throws, which cancels the transaction in the
                        // catch.
                        val cat = realm.where(JournalCategory::class.java).equalTo("category", category).findFirst()!!.id
                        if (cat != null) form.category = cat
                    }
                } else {
                    CommonMethods.applyFontToSnackbar(this,
                            Snackbar.make(findViewById(android.R.id.content), R.string.general_error, Snackbar.LENGTH_SHORT)
                    )
                    // The record vanished since loading, so the open transaction is cancelled and
                    // the Realm closed before returning.
                    realm.cancelTransaction()
                    realm.close()
                    return
                }
            } else {
                // A new record gets a random UUID as its primary key.
                val form = realm.createObject(CustomJournal::class.java, UUID.randomUUID().toString())
                FormBuilderLoader.loadFormData(this, form, formTitle, json, formFile)

                if (category != null) {
                    val cat = realm.where(JournalCategory::class.java).equalTo("category", category).findFirst()!!.id
                    if (cat != null) form.category = cat
                }
            }

            // Both branches commit only here, so a failure earlier leaves Realm unchanged.
            realm.commitTransaction()
            realm.close()

            if (isEdited) {
                AnalyticsTracker.sendStat(application, "form_builder", "Form edited")
                Toast.makeText(this, getString(R.string.notify_edited, getString(R.string.form)), Toast.LENGTH_SHORT).show()
            } else {
                AnalyticsTracker.sendStat(application, "form_builder", "Form added")
                InstallReferrerUtils.sendStatFormAdded(this)
                Toast.makeText(this, getString(R.string.notify_saved, getString(R.string.form)), Toast.LENGTH_SHORT).show()
            }

            // Left only after a successful commit; on error the user stays on the builder.
            finishActivity()
        } catch (e: Exception) {
            // The exception can come before, during or after the transaction, so each cleanup step
            // checks state first.
            if (realm.isInTransaction) {
                realm.cancelTransaction()
            }

            if (!realm.isClosed) {
                realm.close()
            }

            e.printStackTrace()

            CommonMethods.applyFontToSnackbar(this,
                    Snackbar.make(findViewById(android.R.id.content), R.string.general_error, Snackbar.LENGTH_SHORT)
            )
        }
    }

    /**
     * Serialises the field list into the config JSON that loadForm reads: "Title", "File" and an
     * "Items" array, with each label turned back into its type key; any error gives "".
     */
    fun saveFormConfiguration(): String {
        try {
            val configJson = JSONObject("{ }")
            configJson.put("Title", formName)
            configJson.put("File", formFile)

            val fields = JSONArray()

            for (field: DataField? in fieldList!!) {
                val fieldJson = JSONObject("{ }")

                // Labels are compared against localised strings, so a label with no match is
                // written unchanged as the type.
                var fieldType = field?.field

                if (fieldType == resources.getString(R.string.field_text_short)) {
                    fieldType = "TextView"
                } else if (fieldType == resources.getString(R.string.field_number)) {
                    fieldType = "NumberView"

                    // Optional settings are written only when non-empty, so an empty slot loads
                    // back as its default.
                    if (field?.extra4 != "") {
                        fieldJson.put("UnitText", field?.extra4)
                    }
                } else if (fieldType == resources.getString(R.string.image)) {
                    fieldType = "ImageView"

                    if (field?.extra5 != "") {
                        fieldJson.put("ImagePath", field?.extra5)
                    }

                    if (field?.extra4 != "") {
                        // The size label is turned into stored size text by
                        // ViewBuilder.getSizeText.
                        fieldJson.put("ImageSize", ViewBuilder.getSizeText(this, field?.extra4))
                    }
                } else if (fieldType == resources.getString(R.string.field_phone_number)) {
                    fieldType = "PhoneView"
                } else if (fieldType == resources.getString(R.string.field_text_long)) {
                    fieldType = "LongTextView"
                } else if (fieldType == resources.getString(R.string.field_hint)) {
                    fieldType = "Hint"

                    if (field?.extra1 != "") {
                        fieldJson.put("ShowHintInDetails", field?.extra1)
                    }

                    if (field?.extra5 != "") {
                        fieldJson.put("TextSize", ViewBuilder.getSizeText(this, field?.extra5))
                    }
                } else if (fieldType == resources.getString(R.string.field_pagination)) {
                    fieldType = "PaginationBreak"
                } else if (fieldType == resources.getString(R.string.field_time)) {
                    fieldType = "TimeEntry"
                } else if (fieldType == resources.getString(R.string.field_slider)) {
                    fieldType = "SliderView"
                    // Both slider values are always written, even when empty; on load "Max" is
                    // read as required.
                    fieldJson.put("Max", field?.detailsDesc)
                    fieldJson.put("UnitText", field?.extra1)
                } else if (fieldType == resources.getString(R.string.field_multi_choice)
                        || fieldType == resources.getString(R.string.field_checkbox)) {

                    fieldType = if (fieldType == resources.getString(R.string.field_checkbox)) {
                        val max: String? = field?.extra4
                        // A limit of "0" or "" means no limit and the key is left out; for example
                        // "3" is written, "0" is not.
                        if (max != null && max != "0") {

                            if (max.isNotEmpty()) {
                                fieldJson.put("MaxCheckLimit", max)
                            }
                        }

                        fieldJson.put("CheckStates", field?.extra1)

                        "CheckboxView"
                    } else {
                        "SingleChoice"
                    }

                    // Shared by checkbox and single choice: the choices array text in extra5.
                    fieldJson.put("Choices", field?.extra5)
                } else if (fieldType == resources.getString(R.string.field_autofill)
                        || fieldType == resources.getString(R.string.field_autofill_multi)) {

                    fieldType = if (fieldType == resources.getString(R.string.field_autofill)) {
                        "DictView"
                    } else {
                        "DictMultiView"
                    }

                    // AppendList gets extra2 as stored, which is "true" or "" after loading.
                    fieldJson.put("DictionaryID", field?.extra1)
                    fieldJson.put("AppendList", field?.extra2)
                } else if (fieldType == resources.getString(R.string.field_dropdown)) {
                    fieldType = "DropdownView"
                    fieldJson.put("DictionaryID", field?.extra1)
                    fieldJson.put("AppendList", field?.extra2)
                } else if (fieldType == resources.getString(R.string.field_date)) {
                    fieldType = "DateView"

                    if (field?.extra5 != "") {
                        fieldJson.put("DateFormat", field?.extra5)
                    }

                    if (field?.extra4 != "") {
                        // The "true"/"false" text in extra4 goes back to a JSON boolean; an empty
                        // extra4 leaves the key out, so loading defaults it to true.
                        fieldJson.put("hasShortcuts", field?.extra4 == "true")
                    }
                } else if (fieldType == resources.getString(R.string.field_email)) {
                    fieldType = "EmailView"
                } else if (fieldType == resources.getString(R.string.field_rating)
                        || fieldType == resources.getString(R.string.field_mood)) {

                    fieldType = "RatingView"
                    // Rating and mood both save as "RatingView"; mood is kept only through
                    // RatingDisplay in extra1.
                    fieldJson.put("RatingDisplay", field?.extra1)
                } else if (fieldType == getString(R.string.field_ranking)) {
                    fieldType = "RankingView"
                    fieldJson.put("Choices", field?.extra5)
                } else if (fieldType == getString(R.string.field_drawing)) {
                    fieldType = "SignatureView"

                    if (field?.extra5 != "") {
                        fieldJson.put("FieldSize", ViewBuilder.getSizeText(this, field?.extra5))
                    }
                }

                if (field?.caps != null) {
                    val caps: String? = field.caps
                    val capText: String

                    // The caps label goes back to its key, and any unmatched label becomes
                    // "Sentences"; for example, a field loaded without "Cap" has caps "" and saves
                    // as "Sentences".
                    capText = if (caps == getString(R.string.sentences)) {
                        "Sentences"
                    } else if (caps == getString(R.string.words)) {
                        "Words"
                    } else if (caps == getString(R.string.letters)) {
                        "Letters"
                    } else if (caps == getString(R.string.no_caps)) {
                        "None"
                    } else {
                        "Sentences"
                    }

                    fieldJson.put("Cap", capText)
                }

                // Name and Type both receive the type key.
                fieldJson.put("Name", fieldType)
                fieldJson.put("Type", fieldType)
                fieldJson.put("Desc", field?.desc)

                // This check does not depend on type, so any field whose extra2 is "true" gets the
                // flag.
                if (field?.extra2 == "true") {
                    fieldJson.put("isNotDefaulted", true)
                }

                // Only true is written; load treats a missing key as false.
                if (field?.isReplicable!!) {
                    fieldJson.put("isReplicable", field.isReplicable)
                }

                // An empty logic condition is left out, and loadForm turns a missing key into "".
                if (field.logicCondition.isNotEmpty()) {
                    fieldJson.put("LogicValue", field.logicCondition)
                }

                fields.put(fieldJson)
            }

            configJson.put("Items", fields)

            return configJson.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // An empty string is the result when building the JSON fails.
        return ""
    }

    /**
     * Starts at -1 and takes the back-stack count after each multi-level pop in back().
     */
    private var lastStackCount = -1
}
