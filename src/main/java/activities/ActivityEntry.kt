/*
 * Builds a fillable journal-entry form from a JSON definition and saves what the user enters into
 * Realm as a LogEntry. In setupLayout, restoreState runs before parseData, so answers from saved
 * state are already in fieldAnswerMap when parseData creates each field view through ViewBuilder
 * and loadField prefills it. Each collected field is recorded in entryFieldList, and in kiosk mode
 * fields are split into pages in paginationList. Conditional fields are chained: a field's logic
 * value is held in lastFieldLogic until checkFieldLogic attaches it to the next view created,
 * which stays hidden until showFieldLogicViews reveals it. On save, saveEntry opens a transaction
 * and calls finalizeData to read every view back into detailsJSON, a searchable text and a preview
 * comment, then writes a new entry or passes a detached copy to saveEditedEntry or
 * saveSegmentEntry.
 */
package activities

import activities.abstracts.AbstractActivity
import activities.abstracts.AbstractActivityEntry
import activities.utilities.entry.EntryDateTime
import activities.utilities.entry.EntryDialogPresenter
import activities.utilities.entry.EntryField
import activities.utilities.entry.EntryLocationTracker
import activities.utilities.entry.EntryPhotoLoader
import activities.utilities.entry.EntrySegmentLoader
import activities.utilities.entry.EntryTagLoader
import activities.utilities.entry.EntryTextFormatter

import adapters.AdapterRanking

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Spanned
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import data.DataFieldLogic

import database.JournalTag
import database.LogEntry
import database.SavedDictionary
import database.SavedLocation

import dialogs.misc.entry.DialogPhotoSelector

import interfaces.listeners.location_listeners.LocationPickedListener

import io.realm.Realm
import io.realm.RealmList

import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Type
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.UUID

import kiosk.activities.utilities.entry.EntryKioskMode

import mirovan.tpsllc.peiggs.mirovan.R

import org.json.JSONArray
import org.json.JSONObject

import utilities.app.BaseApp
import utilities.io.ExportReadable
import utilities.io.GoogleDriveRESTApi
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods
import utilities.misc.InstallReferrerUtils

import views.DateSpinner
import views.ViewBuilder

class ActivityEntry : AbstractActivityEntry(), View.OnClickListener, LocationPickedListener {

    //Entry
    var customDate: Date? = null

    //Location
    var customLatitude = 0.0
    /**
     * Paired with customLatitude; both are written to the entry only while isCustomLocation is
     * true and the location switch is on, and locationDeleted resets both to 0.0.
     */
    var customLongitude = 0.0
    /**
     * The "Items" array inside detailsJSON; it has to be fetched again whenever detailsJSON's
     * "Items" is replaced, as finalizeData does, or answers would go into a detached array.
     */
    private var detailsArray: JSONArray? = null
    /**
     * Holds Title, Type, File and Items for the entry being written; built in setupLayout and
     * serialised as the entry's jsonData by finalizeData.
     */
    private var detailsJSON: JSONObject? = null
    /**
     * Maps a field description, with double quotes replaced by two single quotes and backslashes
     * removed, to that field's saved answers in stored order; getExistingAnswer consumes them from
     * the front, so repeated fields with one description get successive answers.
     */
    var fieldAnswerMap: HashMap<String, ArrayList<String>>? = null
    /**
     * Form type written to entry.type, added to the detail JSON's "Type" and kept in the
     * recent-journals preference.
     */
    var form: String? = null
    /**
     * Parsed form definition; setupLayout, parseData and saveEntry read its "Items", "File" and
     * "Title" with !!, so it must be set before onCreate reaches setupLayout.
     */
    var formJSON: JSONObject? = null
    var isCustomLocation = false
    /**
     * While false during an edit that isn't a restore, finalizeData keeps the stored signature
     * answer instead of saving the pad's bitmap again.
     */
    var isDrawingFieldChanged = false
    /**
     * Cleared at the start of each saveEntry; if true in kiosk mode, finalizeData returns null, so
     * the transaction is cancelled and nothing is stored.
     */
    var isFieldRequired = false
    /**
     * Guards saveEntry against running twice; set before the transaction opens and cleared again
     * on failure, on a cancelled kiosk save and after a draft save.
     */
    private var isFinished = false
    var isKioskPinned = false
    /**
     * True right after a kiosk page break was created, so a run of consecutive PaginationBreak
     * items makes only one page; any other item type clears it.
     */
    private var isLastFieldPagination = false
    /**
     * Set by restoreState; makes loadField and the RankingView setup prefill fields from the
     * saved-state answers just as for edits.
     */
    var isRestored = false
    /**
     * True when this screen adds to or edits a segment of loadedEntry; replicable fields are then
     * left out of the form and the save goes through saveSegmentEntry.
     */
    var isSegment = false
    /**
     * Distinguishes editing the segment at segmentIndex from appending a new segment; it changes
     * the toast, the stored date and how the Segments array is rebuilt.
     */
    var isSegmentEdit = false
    /**
     * Logic from the most recent field that has a LogicValue, waiting to be attached by
     * checkFieldLogic to the next field view created.
     */
    private var lastFieldLogic: DataFieldLogic? = null
    /**
     * The stored entry being edited or receiving a segment; edit and segment paths read its id and
     * data with !!, so it must be set in those modes.
     */
    var loadedEntry: LogEntry? = null
    /**
     * Star level of the loaded entry, applied to the rating bar only when editing.
     */
    var loadedRating: Float = 0.0F
    /**
     * Name shown for the chosen location; copied into entry.place on save only when the saved
     * coordinates aren't both 0.0.
     */
    var locationName: String? = null

    // Kiosk Mode
    var paginationCounter = 0
    /**
     * Number of kiosk pages created by parseData; 0 means every field goes straight into
     * ll_fields. The save menu saves only when this equals paginationCounter, meaning the last
     * page is showing.
     */
    var paginationNumber = 0
    /**
     * It stays open until finishActivity because entryTagList then holds objects from this Realm,
     * which would become invalid once it closed.
     */
    private var restoredRealm: Realm? = null // used to restore the tags of an entry from a saved state
    /**
     * Segment coordinates used by saveEntry when editing a segment whose own location is kept
     * (isSegmentLocation) and the location switch is on.
     */
    var segLatitude = 0.0
    var segLongitude = 0.0
    /**
     * Stored date string of the segment being edited; saveSegmentEntry reuses it when no custom
     * date was picked.
     */
    var segmentDate: String? = null
    /**
     * Position in the entry's Segments array that saveSegmentEntry replaces when editing a
     * segment.
     */
    var segmentIndex = 0

    /**
     * One EntryField per field collected, in form order, including view-less entries for kiosk
     * page breaks and shown hints; finalizeData walks it by index to build the answers.
     */
    val entryFieldList = ArrayList<EntryField>()
    /**
     * Every logic link attached by checkFieldLogic, kept so showFieldLogicViews can decide which
     * hidden target views to reveal once parsing ends.
     */
    private val dataFieldLogicList = ArrayList<DataFieldLogic>()
    /**
     * Kiosk pages in creation order; addToPagination always adds to the last one.
     */
    val paginationList = ArrayList<LinearLayout>()
    /**
     * Preview text for the entry: finalizeData resets it and then keeps the first non-empty answer
     * in field order.
     */
    var comment = ""
    /**
     * Tags picked for the entry; replaced wholesale by restoreTags when rebuilt from saved ids.
     */
    var entryTagList = RealmList<JournalTag>()
    /**
     * For segment edits, true keeps segLatitude and segLongitude; false uses the current tracked
     * position instead.
     */
    var isSegmentLocation = true
    /**
     * Id of the draft row written by a non-finishing save; reused by later saves and carried
     * through saved state, so the same row is updated instead of a new one being created.
     */
    var savedEntryID = ""
    var isEntryLocked: Boolean = true

    /**
     * Space-separated plain answers rebuilt by each finalizeData call; saveEntry joins it with the
     * tag text to form the entry's kvp.
     */
    private var searchableText: StringBuilder = StringBuilder()
    /**
     * Path of the last image copied in onActivityResult.
     */
    private var demoPath: String = ""

    /**
     * Marks the pending logic link as preloaded when a prefilled answer equals its target value;
     * parseData sets a field's own logic as pending before calling loadField, so for example a
     * checkbox field with target "Yes" and a saved answer "Yes" reveals its target on edit through
     * showFieldLogicViews.
     */
    private fun addFieldLogic(answer: String) {
        if (lastFieldLogic != null) {
            if (answer == lastFieldLogic?.targetValue) {
                lastFieldLogic?.isPreloaded = true
            }
        }
    }

    /**
     * Keeps the three most recently used form types in the "Recent Journals" preference, oldest
     * first, as a JSON array of {"Recent": form} objects; edits, segments and an empty formID
     * leave it untouched. Example: stored [A, B, C] and saving B gives [A, C, B]; saving D instead
     * gives [A, B, C, D] and the oldest, A, is dropped to leave [B, C, D].
     */
    private fun addRecentForm() {
        if (!isEdited && !isSegment) {
            if (formID.isNotEmpty()) {
                val sp = PreferenceManager.getDefaultSharedPreferences(this)
                val prefEditor = sp.edit()
                val recentString = sp.getString("Recent Journals", "")

                if (recentString != "") {
                    try {
                        val recentArray = JSONArray(recentString)
                        val recentQueue = LinkedList<String?>()
                        val recentArrayLength = recentArray.length()

                        // Blacklisted forms are dropped while the stored list is read back, so
                        // they fall out of the list on the next save.
                        for (i in 0 until recentArrayLength) {
                            val recentJournal = recentArray.getJSONObject(i).getString("Recent")
                            val blacklistedJournals = sp.getStringSet("BlackList", HashSet())!!

                            if (!blacklistedJournals.contains(recentJournal)) {
                                recentQueue.add(recentJournal)
                            }
                        }

                        // Removing the form before appending moves it to the newest end instead of
                        // listing it twice.
                        recentQueue.remove(form)
                        recentQueue.add(form)

                        // The queue head is the oldest form, so one poll trims four entries back
                        // to three; before the add there are at most three.
                        if (recentQueue.size > 3) {
                            recentQueue.poll()
                        }

                        val newRecentArray = JSONArray()

                        // Drains the queue in order, so the rebuilt array keeps oldest-first
                        // ordering.
                        while (recentQueue.size > 0) {
                            val recentObj = JSONObject()
                            recentObj.put("Recent", recentQueue.poll())
                            newRecentArray.put(recentObj)
                        }

                        prefEditor.putString("Recent Journals", newRecentArray.toString())
                        prefEditor.apply()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // First use, with no stored list: starts the array with this form alone.
                    try {
                        val recentArray = JSONArray()
                        val recentObj = JSONObject()
                        recentObj.put("Recent", form)
                        recentArray.put(recentObj)

                        prefEditor.putString("Recent Journals", recentArray.toString())
                        prefEditor.apply()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Appends a typed answer to the SavedDictionary with the given id, whose words are stored as a
     * JSON array string; the answer is trimmed first and skipped when blank or already present,
     * compared exactly. It runs while saveEntry has a transaction open on this thread.
     */
    private fun addToList(answer: String, listID: String) {
        val realm = Realm.getDefaultInstance()
        try {
            val dictionary =
                realm.where(SavedDictionary::class.java).equalTo("id", listID)
                    .findFirst() as SavedDictionary?

            if (dictionary != null) {
                // The dictionary is stored as a JSON array string, so it is parsed, extended and
                // written back whole.
                val stringArray = JSONArray(dictionary.getDictionary())
                val list: MutableList<String> = ArrayList()
                val stringArrayIndexCount = stringArray.length()

                for (i in 0 until stringArrayIndexCount) {
                    val word = stringArray.getString(i)
                    list.add(word)
                }

                // Compares the trimmed answer with stored words exactly, so "Red" and "red" count
                // as different entries.
                if (!list.contains(answer.trim { it <= ' ' })) {
                    if (answer.trim { it <= ' ' }.isNotEmpty()) {
                        stringArray.put(answer.trim { it <= ' ' })
                        dictionary.setDictionary(stringArray.toString())
                    }
                }
            }
            // The Realm instance from getDefaultInstance is closed on both the normal and the
            // exception path.
            realm.close()
        } catch (e: Exception) {
            if (!realm.isClosed) {
                realm.close()
            }
            e.printStackTrace()
        }
    }

    /**
     * Attaches the pending logic link to the view just created, hides that view and queues the
     * link; the field therefore stays hidden until showFieldLogicViews reveals it. The view must
     * be non-null whenever a link is pending.
     */
    private fun checkFieldLogic(field: View?) {
        if (lastFieldLogic != null) {
            lastFieldLogic?.targetView = field
            field!!.visibility = GONE
            dataFieldLogicList.add(lastFieldLogic!!)
            lastFieldLogic = null
        }
    }

    /**
     * Ends the save: closes the Realm kept for restored tags, then routes by mode. New entries
     * outside kiosk show a toast and reopen the main screen flagged "entry_added", or simply
     * finish when launched for a widget; kiosk entries are emailed and kiosk mode resumes; edits
     * and segments open the details screen of loadedEntry with its id.
     */
    private fun finishActivity(temp: LogEntry?) {
        if (restoredRealm != null) {
            if (!restoredRealm!!.isClosed) {
                restoredRealm!!.close()
            }
        }

        if (!isEdited && !isSegment) {
            if (!BaseApp.isKiosk) {
                Toast.makeText(this, getString(R.string.notify_saved, getString(R.string.object_entry)), Toast.LENGTH_SHORT).show()

                if (!isForWidget) {
                    val mainIntent = Intent(this, ActivityMain::class.java)
                    mainIntent.putExtra("entry_added", true)
                    // CLEAR_TOP with NEW_TASK brings back the existing main screen and removes
                    // this one from the back stack.
                    mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(mainIntent)
                } else {
                    finish()
                }
            } else {
                EntryKioskMode.sendEntryAsEmail(this, temp!!)
                EntryKioskMode.returnToKiosk(this)
            }
        } else {
            val detailsIntent = Intent(this, ActivityEntryDetails::class.java)
            detailsIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            val b = Bundle()
            b.putCharSequence("id", loadedEntry!!.id)

            // Segment edits and additions get different messages; whole-entry edits always say
            // edited.
            if (isSegment) {
                if (isSegmentEdit) {
                    Toast.makeText(this, getString(R.string.notify_edited, getString(R.string.object_segment)), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, getString(R.string.notify_added, getString(R.string.object_segment)), Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, getString(R.string.notify_edited, getString(R.string.object_entry)), Toast.LENGTH_SHORT).show()
            }

            detailsIntent.putExtras(b)
            startActivity(detailsIntent)
        }
    }

    /**
     * Returns a DataFieldLogic with no target view yet and the item's "LogicValue", or null when
     * that key is missing or empty; parse errors also give null.
     */
    private fun getFieldLogic(item: JSONObject): DataFieldLogic? {
        try {
            var value = ""
            if (item.has("LogicValue")) {
                value = item.getString("LogicValue")
            }

            if (value.isNotEmpty()) {
                return DataFieldLogic(null, value)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Loads a SavedDictionary by id when the flag is true, otherwise by title, and returns its
     * words in stored order. A missing dictionary gives null; any failure gives a one-item array
     * holding the failed-to-load message, so the field still shows something.
     */
    private fun getList(file: String, id: Boolean): Array<String>? {
        var listArray: Array<String>? = null
        val realm = Realm.getDefaultInstance()
        try {
            val dictionary =
                if (id) {
                    realm.where(SavedDictionary::class.java).equalTo("id", file)
                        .findFirst() as SavedDictionary?
                } else {
                    realm.where(SavedDictionary::class.java).equalTo("title", file)
                        .findFirst() as SavedDictionary?
                }

            if (dictionary != null) {
                val jArray = JSONArray(dictionary.getDictionary())
                // Array size comes from the JSON length, so every slot is filled by the loop that
                // follows.
                listArray = Array(jArray.length()) { "" }
                val jArrayLength = jArray.length()
                for (i in 0 until jArrayLength) {
                    listArray[i] = jArray.getString(i)
                }
            }
            realm.close()
        } catch (e: Exception) {
            e.printStackTrace()
            if (!realm.isClosed) {
                realm.close()
            }
            listArray = arrayOf(resources.getString(R.string.failed_to_load_list))
        }
        return listArray
    }

    /**
     * Builds the search text for an entry with segments: the entry's own kvp, the form type, tags,
     * the place (only when the entry has coordinates) and the segments' kvp, each joined by a
     * space. Example: kvp "walk", form "Run", no tags, place "Park", segment text "5km" gives
     * "walk Run Park 5km".
     */
    private fun getSegmentKVP(entry: LogEntry, segments: JSONArray): String {
        val entryKVP = ExportReadable.getEntryKVP(entry)
        val segmentKVP = ExportReadable.getSegmentKVP(segments)
        val kvpBuilder = StringBuilder()
        val tags = EntryTagLoader.tagsToText(entry)
        // Coordinates of exactly 0.0, 0.0 mean no location, so the place name is left out.
        val entryPlace = if (entry.longitude == 0.0 && entry.latitude == 0.0) "" else entry.place
        if (entryKVP?.isNotEmpty() == true) {
            kvpBuilder.append(entryKVP)
        }
        kvpBuilder.append(" $form")
        if (tags.isNotEmpty()) {
            kvpBuilder.append(" ").append(tags.trim())
        }
        if (entryPlace.isNotEmpty()) {
            kvpBuilder.append(" ").append(entryPlace)
        }
        if (segmentKVP.isNotEmpty()) {
            kvpBuilder.append(" ").append(segmentKVP)
        }
        return kvpBuilder.toString().trim()
    }

    /**
     * Hides the location row and switch, and the tag chips, when the form disables them.
     */
    private fun hideDisabledLayouts() {
        if (formData.isLocationDisabled) {
            var locationDesc = findViewById<View>(R.id.ll_entry_location)
            locationDesc.visibility = GONE
            locationDesc = findViewById(R.id.ll_entry_switch)
            locationDesc.visibility = GONE
        }

        if (formData.isTagsDisabled) {
            val cg = findViewById<View>(R.id.cg_tags)
            cg.visibility = GONE
        }
    }

    /**
     * Before Lollipop, tints the rating bar's progress layers by index: layers 2 and 1 get the
     * accent colour and layer 0 the background colour; the add-tag button is tinted and kiosk
     * views get their own adjustment.
     */
    private fun legacy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (formData.isRatingIncluded) {
                val rb = findViewById<RatingBar>(R.id.rb_rating)
                val starBars = rb.progressDrawable as LayerDrawable
                var stars = DrawableCompat.wrap(starBars.getDrawable(2))
                DrawableCompat.setTint(stars, CommonMethods.getColor(this, R.attr.colorAccent))
                stars = DrawableCompat.wrap(starBars.getDrawable(1))
                DrawableCompat.setTint(stars, CommonMethods.getColor(this, R.attr.colorAccent))
                stars = DrawableCompat.wrap(starBars.getDrawable(0))
                DrawableCompat.setTint(stars, CommonMethods.getColor(this, R.attr.background_2))
            }

            val button = findViewById<View>(R.id.tag_add)
            val buttonImage = DrawableCompat.wrap(button.background)
            DrawableCompat.setTint(buttonImage, CommonMethods.getColor(this, R.attr.background_4))

            if (BaseApp.isKiosk) {
                EntryKioskMode.kioskLegacy(this)
            }
        }
    }

    /**
     * Shows the entry-level rating row only for non-segment forms that include a rating, with
     * extra bottom padding when both location and tags are hidden so the row isn't flush with the
     * edge; when editing, it applies the loaded star level.
     */
    private fun loadEntryRating() {
        val rb = findViewById<RatingBar>(R.id.rb_rating)
        if (!isSegment && formData.isRatingIncluded) {
            val rating = findViewById<View>(R.id.ll_rating_bar)
            rating.visibility = VISIBLE
            if (formData.isLocationDisabled && formData.isTagsDisabled) {
                findViewById<View>(R.id.ll_rating_bar).setPadding(0, 0, 0, resources.getDimensionPixelOffset(R.dimen.space_x5))
            }
        } else {
            val rating = findViewById<View>(R.id.ll_rating_bar)
            rating.visibility = GONE
        }

        // Any attempt to lower the rating below one star snaps it back to 1, so a shown rating is
        // never zero.
        rb.onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
            override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
                if (rating < 1.0f) {
                    ratingBar.rating = 1.0f
                }
            }
        }

        if (isEdited) {
            // Progress gets the truncated value and rating the exact float, so a stored 3.5 shows
            // half stars.
            rb.progress = loadedRating.toInt()
            rb.rating = loadedRating
        }
    }

    /**
     * Refills one field view from fieldAnswerMap, but only when editing an entry, editing a
     * segment or restoring saved state. The key is "DetailDesc" if present, else "Desc", escaped
     * the way saved answers are, and each call consumes the next answer for that key. Any
     * exception is caught and printed, leaving the field at its default.
     */
    private fun loadField(view: View?, item: JSONObject) {
        if (isEdited || isSegmentEdit || isRestored) {
            try {
                val type = item.getString("Type")
                val desc = if (item.has("DetailDesc")) item.getString("DetailDesc") else item.getString("Desc")
                // Same escaping as finalizeData applies to answers, so keys match the stored
                // descriptions.
                val details = desc.replace("\"", "''").replace("\\", "")

                if (fieldAnswerMap?.containsKey(details) == true) {
                    when (type) {
                        "CheckboxView" -> {
                            val answer = getExistingAnswer(details, false)
                            if (answer.isNotEmpty()) {
                                // Multiple checked labels are stored one per line; any line-ending
                                // style splits them.
                                val answers = answer.split("\\r\\n|\\n|\\r".toRegex())
                                var choices = JSONArray()
                                val answerList = ArrayList(Arrays.asList(*answers.toTypedArray()))

                                try {
                                    if (item.has("Choices")) {
                                        choices = JSONArray(item.getString("Choices"))
                                    }

                                    val linearLayout = view!!.findViewById<LinearLayout>(R.id.checkbox_container)

                                    // Mark choices as checked from existing saved entry answers so they may be edited.
                                    for (i in 0 until choices.length()) {
                                        val choice = choices.getString(i)
                                        val checkBoxAnswer = choice.replace("\"", "''").replace("\\", "")

                                        // Checkbox children are matched to choices by index, so
                                        // this relies on the container's children being in choice
                                        // order.
                                        if (answerList.contains(checkBoxAnswer)) {
                                            val cb = linearLayout.getChildAt(i) as CheckBox
                                            cb.isChecked = true
                                            linearLayout.getChildAt(i).jumpDrawablesToCurrentState()
                                            addFieldLogic(checkBoxAnswer)
                                            // Removing the matched answer means a label listed
                                            // twice in the choices is only checked twice if it was
                                            // saved twice.
                                            answerList.remove(checkBoxAnswer)
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        "SliderView" -> {
                            val sliderAnswer = getExistingAnswer(details, false)
                            if (sliderAnswer.isNotEmpty()) {
                                // A non-numeric saved value throws here; the outer catch leaves
                                // the slider at its default.
                                val sliderAnswerInt = Integer.parseInt(sliderAnswer)
                                val seekBar = view!!.findViewById<SeekBar>(R.id.form_slider)
                                seekBar.progress = sliderAnswerInt
                                addFieldLogic(sliderAnswer)
                            }
                        }
                        "RatingView" -> {
                            val ratingAnswer = getExistingAnswer(details, false)
                            if (ratingAnswer.isNotEmpty()) {
                                val ratingAnswerInt = Integer.parseInt(ratingAnswer)
                                val ratingBar = view!!.findViewById<RatingBar>(R.id.form_ratingbar)
                                ratingBar.rating = ratingAnswerInt.toFloat()
                                val formRatingBar = view.findViewById<RatingBar>(R.id.form_ratingbar)
                                formRatingBar.progress = ratingAnswerInt
                                if (item.has("RatingDisplay") && item.getString("RatingDisplay") == "mood") {
                                    val moodLinearLayout = view.findViewById<View>(R.id.ll_mood)
                                    // Mood icons are indexed from zero, so a saved rating of 3
                                    // highlights icon 2.
                                    loadRatingField(moodLinearLayout, ratingAnswerInt - 1)
                                }
                                addFieldLogic(ratingAnswer)
                            }
                        }
                        "SingleChoice" -> {
                            try {
                                var choices = JSONArray()
                                if (item.has("Choices")) {
                                    choices = JSONArray(item.getString("Choices"))
                                }

                                val radioGroup = view!!.findViewById<RadioGroup>(R.id.form_rb_group)
                                val existingAnswer = getExistingAnswer(details, false)

                                for (i in 0 until choices.length()) {
                                    if (existingAnswer.isNotEmpty()) {
                                        val choice = choices.getString(i)
                                        val rbAnswer = choice.replace("\"", "''").replace("\\", "")

                                        // Only the first choice equal to the saved answer is
                                        // checked; the loop stops there.
                                        if (existingAnswer == rbAnswer) {
                                            val rb = radioGroup.getChildAt(i) as RadioButton
                                            rb.isChecked = true
                                            radioGroup.getChildAt(i).jumpDrawablesToCurrentState()
                                            addFieldLogic(existingAnswer)
                                            break
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        "DateView" -> {
                            val dateSpinner = view!!.findViewById<DateSpinner>(R.id.dropdown_menu)
                            val loadedDate = getExistingAnswer(details, false)
                            // Date fields have shortcuts unless "hasShortcuts" is explicitly
                            // false.
                            val hasShortcuts = if (item.has("hasShortcuts")) item.getBoolean("hasShortcuts") else true

                            if (loadedDate.isNotEmpty()) {
                                if (loadedDate.trim { it <= ' ' } != "") {
                                    // Selecting the custom-date position with the loaded text lets
                                    // finalizeData read the label back: position 3 with shortcuts,
                                    // position 1 without, the same positions finalizeData treats
                                    // as custom.
                                    dateSpinner.maskCalendar = true
                                    if (hasShortcuts) {
                                        dateSpinner.setSelection(3, false)
                                    } else {
                                        dateSpinner.setSelection(1, false)
                                    }

                                    dateSpinner.displayText = loadedDate
                                    if (dateSpinner.selectedView != null) {
                                        val lblDateDisplay = dateSpinner.selectedView
                                            .findViewById<TextView>(R.id.lbl_list_item)
                                        lblDateDisplay.text = dateSpinner.displayText
                                    }
                                }
                            }
                        }
                        "DropdownView", "TimeEntry" -> {
                            val spinner = view!!.findViewById<Spinner>(R.id.dropdown_menu)
                            val spinnerAnswer = getExistingAnswer(details, false)
                            var found = false

                            // Looks for the saved answer among the spinner's items by exact
                            // equality.
                            for (i in 0 until spinner.count) {
                                if (spinner.getItemAtPosition(i) == spinnerAnswer) {
                                    spinner.setSelection(i, false)
                                    addFieldLogic(spinnerAnswer)
                                    found = true
                                    break
                                }
                            }

                            // Saved answers not in the list are still shown: a TimeEntry goes to
                            // its custom position 3 with the text, and a dropdown keeps position 0
                            // with its label overwritten, which finalizeData reads back as the
                            // answer.
                            if (!found) {
                                if (spinnerAnswer.trim { it <= ' ' } != "") {
                                    if (type == "TimeEntry") {
                                        val dateSpinner = spinner as DateSpinner
                                        dateSpinner.displayText = spinnerAnswer
                                        dateSpinner.maskCalendar = true
                                        dateSpinner.setSelection(3, false)
                                        if (dateSpinner.selectedView != null) {
                                            val lblTimeDisplay = dateSpinner.selectedView
                                                .findViewById<TextView>(R.id.lbl_list_item)
                                            lblTimeDisplay.text = dateSpinner.displayText
                                        }
                                    } else {
                                        spinner.setSelection(0, false)
                                        if (spinner.selectedView != null) {
                                            val lblSelection = spinner.selectedView
                                                .findViewById<TextView>(R.id.lbl_list_item)
                                            lblSelection.text = spinnerAnswer
                                        }
                                    }
                                }
                            }
                        }
                        else -> {
                            // Image fields hold no answer, and ranking fields are prefilled in
                            // parseData by reordering their choices.
                            if (type != "ImageView" && type != "RankingView") {
                                val textInputLayout = view!!.findViewById<TextInputLayout>(R.id.form_text)
                                if (textInputLayout != null) {
                                    val text = textInputLayout.editText
                                    if (text != null) {
                                        val textAnswer = getExistingAnswer(details, false)
                                        if (textAnswer.isNotEmpty()) {
                                            val formattedAnswer: Spanned = EntryTextFormatter.formatOutput(textAnswer)
                                            text.setText(formattedAnswer)
                                            // The cursor is put at the end only for answers of at
                                            // most 30 characters.
                                            if (formattedAnswer.length <= 30) {
                                                text.setSelection(formattedAnswer.length)
                                            }
                                            text.jumpDrawablesToCurrentState()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Highlights the mood icon at the given zero-based index; before API 21 this is posted 100 ms
     * later through a Handler instead of running immediately.
     */
    private fun loadRatingField(view: View?, rating: Int) {
        val linearLayout = view as LinearLayout
        val imageView = linearLayout.getChildAt(rating) as ImageView

        if (Build.VERSION.SDK_INT < 21) {
            Handler().postDelayed({ ViewBuilder.setRatingMood(this@ActivityEntry, view, imageView) }, 100)
        } else {
            ViewBuilder.setRatingMood(this, view, imageView)
        }
    }

    /**
     * Walks the form's "Items" in order, creating one view per supported type. Types that add
     * their own view set isAdded; the rest fall through to the shared block at the end, which adds
     * the view, records an EntryField and prefills it. The try wraps the whole loop, so an
     * exception from one item, such as a missing "Max" on a slider, stops every later item from
     * being built.
     */
    private fun parseData() {
        val builder = ViewBuilder(this)
        var firstV: View? = null

        try {
            val items = formJSON!!.getJSONArray("Items")
            val fieldContainer = findViewById<LinearLayout>(R.id.ll_entry_content)
            val fieldLayout = fieldContainer.findViewById<LinearLayout>(R.id.ll_fields)
            val fieldLayoutCount = items.length()

            for (i in 0 until fieldLayoutCount) {
                val item = items.getJSONObject(i)
                val type = item.getString("Type")
                var value = if (item.has("Style")) item.getString("Style") else ""
                var extra = ""
                // Replicable fields are skipped entirely when adding a segment, and in kiosk mode
                // they are flagged through kioskReplicable.
                val fieldReplicable = if (item.has("isReplicable")) item.getBoolean("isReplicable") else false
                val capValue = if (item.has("Cap")) item.getString("Cap") else ""
                var v: View? = null
                val details = if (item.has("Desc")) {
                    item.getString("Desc")
                } else ""
                val kioskReplicable = BaseApp.isKiosk && fieldReplicable
                var listAppended = false

                // Fields that were already added to the layout skip the shared handling below
                var isAdded = false

                // Items are processed unless they are replicable while this screen handles a
                // segment.
                if (!fieldReplicable || !isSegment) {
                    if (type != "PaginationBreak") {
                        isLastFieldPagination = false
                    }

                    when (type) {
                        "SignatureView" -> {
                            // For signatures, FieldSize replaces Style as the stored style, which
                            // finalizeData writes back as "FieldSize".
                            value = if (item.has("FieldSize")) item.getString("FieldSize") else ""
                            v = builder.createDrawingView(details, value)
                            EntryPhotoLoader.loadDrawing(this, details, v)
                        }
                        "CheckboxView" -> {
                            val choices = if (item.has("Choices")) {
                                item.getString("Choices")
                            } else ""
                            // A missing or unparsable MaxCheckLimit gives 0.
                            var maxCheck = 0

                            if (item.has("MaxCheckLimit")) {
                                maxCheck = try {
                                    item.getString("MaxCheckLimit").toInt()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    0
                                }
                            }

                            val checkedStates = if (item.has("CheckStates")) {
                                item.getString("CheckStates")
                            } else {
                                ""
                            }
                            val fieldLogic = getFieldLogic(item)
                            val checkboxView = builder.createCheckboxView(details, choices, maxCheck, fieldLogic, checkedStates)
                            // Any pending logic from the previous field targets this view first;
                            // only afterwards does this field's own logic become pending for the
                            // next one.
                            checkFieldLogic(checkboxView)
                            if (fieldLogic != null) {
                                lastFieldLogic = fieldLogic
                            }
                            // Checkboxes are added, prefilled and recorded here, so the shared
                            // block at the end is skipped for them.
                            addToPagination(fieldLayout, checkboxView)
                            loadField(checkboxView, item)
                            entryFieldList.add(EntryField(type, checkboxView, details, value, kioskReplicable, ""))
                            isAdded = true
                        }
                        "NearbyPlacesView", "TextView", "CommentView", "PhoneView", "LongTextView", "EmailView" -> {
                            // Long text, phone and email select an input mode; the other text
                            // types use the default.
                            val input = when (type) {
                                "LongTextView" -> "Multi"
                                "PhoneView" -> "Phone"
                                "EmailView" -> "Email"
                                else -> ""
                            }
                            v = builder.createTextEditView(details, capValue, input)
                            // Only a view from the first item can become firstV, the field given
                            // focus in the shared block.
                            if (i == 0 && firstV == null) {
                                firstV = v
                            }
                            checkFieldLogic(v)
                        }
                        "SliderView" -> {
                            // "Max" is read without a has() check, so a missing or non-numeric
                            // value ends parsing for the rest of the form.
                            val maxLimit = item.getString("Max").toInt()
                            // With a maximum of 0 or less, no view is created, but isAdded is
                            // still set.
                            if (maxLimit > 0) {
                                val fieldLogic = getFieldLogic(item)
                                val units = if (item.has("UnitText")) item.getString("UnitText") else ""
                                val sliderView = builder.createSliderView(details, units, maxLimit, fieldLogic)
                                checkFieldLogic(sliderView)

                                if (fieldLogic != null) {
                                    lastFieldLogic = fieldLogic
                                }

                                addToPagination(fieldLayout, sliderView)
                                loadField(sliderView, item)

                                // When "DetailDesc" exists it becomes the stored description,
                                // matching the key loadField prefers.
                                if (item.has("DetailDesc")) {
                                    val detailDesc = item.getString("DetailDesc")
                                    entryFieldList.add(EntryField(type, sliderView, detailDesc, units, kioskReplicable, ""))
                                } else {
                                    entryFieldList.add(EntryField(type, sliderView, details, units, kioskReplicable, ""))
                                }
                            }
                            isAdded = true
                        }
                        "PaginationBreak" -> {
                            // Page breaks only create pages in kiosk mode; elsewhere they are
                            // dropped.
                            if (BaseApp.isKiosk) {
                                if (!isLastFieldPagination) {
                                    paginationNumber++
                                    val page = builder.createPageView() as LinearLayout
                                    paginationList.add(page)
                                    page.visibility = GONE
                                    // Each new page is inserted at child index 2 of the content
                                    // container and starts hidden; the kiosk helpers decide which
                                    // page is shown.
                                    fieldContainer.addView(page, 2)
                                    isLastFieldPagination = true
                                    // A view-less EntryField marks the break so finalizeData can
                                    // count breaks in paginationSubtraction.
                                    entryFieldList.add(EntryField(type, null, "", "", kioskReplicable, ""))
                                }
                            }
                            isAdded = true
                        }
                        "RankingView" -> {
                            var choices = if (item.has("Choices")) {
                                item.getString("Choices")
                            } else {
                                ""
                            }

                            // When prefilling, a saved ranking replaces the choice order, but only
                            // if every saved item is still among the choices. Example: choices [A,
                            // B, C] and saved "C\nA\nB" give ["C","A","B"]; saved "C\nD" fails on
                            // D, so the defined order is kept.
                            if (isEdited || isSegmentEdit || isRestored) {
                                try {
                                    var allExist = true
                                    val newJValue = JSONArray()
                                    val choicesArray = JSONArray(choices)

                                    // The ranking answer is consumed here, which is why loadField
                                    // skips RankingView.
                                    val existingAnswer = getExistingAnswer(details.replace("\"", "''").replace("\\", ""), false)

                                    if (existingAnswer.isNotEmpty()) {
                                        val answers = existingAnswer.split("\\r\\n|\\n|\\r".toRegex())
                                        val answerList = ArrayList(Arrays.asList(*answers.toTypedArray()))

                                        val gson = Gson()
                                        val listType: Type = object : TypeToken<List<String?>?>() {}.type
                                        // Gson turns the choices JSON array into a plain list so
                                        // each choice can be escaped like the saved answers before
                                        // comparing.
                                        val jList: List<String?> = gson.fromJson(choicesArray.toString(), listType)
                                        val listChoices = ArrayList<String?>()

                                        for (choice in jList) {
                                            val newItem = choice!!.replace("\"", "''").replace("\\", "")
                                            listChoices.add(newItem)
                                        }

                                        for (ranking in answerList) {
                                            val splitChoice = ranking.replace("\"", "''").replace("\\", "")
                                            newJValue.put(splitChoice)

                                            if (!listChoices.contains(splitChoice)) {
                                                allExist = false
                                                break
                                            }
                                        }

                                        if (allExist) {
                                            choices = newJValue.toString()
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            v = builder.createRankingView(details, choices)
                            checkFieldLogic(v)
                        }
                        "RatingView" -> {
                            val isNotDefaulted = if (item.has("isNotDefaulted")) item.getBoolean("isNotDefaulted") else false
                            val mType: String
                            if (item.has("RatingDisplay")) {
                                // The display type ("mood" or other) becomes the field's style,
                                // which loadField and finalizeData test for mood icons.
                                value = item.getString("RatingDisplay")
                                mType = value
                            } else {
                                mType = ""
                            }
                            val fieldLogic = getFieldLogic(item)
                            v = builder.createRatingView(details, isNotDefaulted, mType, fieldLogic)
                            checkFieldLogic(v)
                            if (fieldLogic != null) {
                                lastFieldLogic = fieldLogic
                            }
                        }
                        "DictMultiView", "DictView" -> {
                            val dictKey: String
                            val dictIdBool: Boolean

                            // A dictionary id wins over a title; only the id becomes the style,
                            // which addToList later uses as the dictionary id.
                            if (item.has("DictionaryID")) {
                                value = item.getString("DictionaryID")
                                dictKey = value
                                dictIdBool = true
                            } else {
                                dictKey = if (item.has("Dictionary")) {
                                    item.getString("Dictionary")
                                } else ""
                                dictIdBool = false
                            }

                            // The string "true" (case-insensitive) lets typed answers be appended
                            // to the dictionary on save.
                            listAppended = item.has("AppendList") && item.getString("AppendList").toBoolean()

                            v = if (type == "DictMultiView") {
                                builder.createMultiAutofillView(details, getList(dictKey, dictIdBool), capValue, "")
                            } else {
                                builder.createAutofillView(details, getList(dictKey, dictIdBool), capValue, "")
                            }
                            checkFieldLogic(v)

                            if (i == 0 && firstV == null) {
                                firstV = v
                            }
                        }
                        "Hint" -> {
                            val textSize = if (item.has("TextSize")) item.getString("TextSize") else ""
                            val hintView = builder.createHintView(details, textSize)
                            addToPagination(fieldLayout, hintView)
                            checkFieldLogic(hintView)
                            // Hints are stored with the entry only when "ShowHintInDetails" is
                            // "true" in any letter case.
                            if (item.has("ShowHintInDetails")) {
                                val showHint = item.getString("ShowHintInDetails").lowercase()
                                if (showHint == "true") {
                                    entryFieldList.add(EntryField(type, null, details, textSize, kioskReplicable, ""))
                                }
                            }
                            isAdded = true
                        }
                        "ImageView" -> {
                            // The image path is kept as style and the size as extra, which
                            // finalizeData writes back as ImagePath and ImageSize.
                            value = if (item.has("ImagePath")) item.getString("ImagePath") else ""
                            extra = if (item.has("ImageSize")) item.getString("ImageSize") else ""
                            v = builder.createImageView(details, extra)
                            Glide.with(this).load(value).into(v.findViewById<ImageView>(R.id.iv_image))
                        }
                        "SingleChoice" -> {
                            val choices = if (item.has("Choices")) {
                                item.getString("Choices")
                            } else {
                                ""
                            }
                            val isNotDefaulted = if (item.has("isNotDefaulted")) {
                                item.getBoolean("isNotDefaulted")
                            } else {
                                false
                            }
                            val fieldLogic = getFieldLogic(item)
                            val radioView = builder.createRadioButtonView(details, choices, isNotDefaulted, fieldLogic)
                            checkFieldLogic(radioView)
                            if (fieldLogic != null) {
                                lastFieldLogic = fieldLogic
                            }
                            addToPagination(fieldLayout, radioView)
                            loadField(radioView, item)
                            entryFieldList.add(EntryField(type, radioView, details, value, kioskReplicable, ""))
                            isAdded = true
                        }
                        "NumberView" -> {
                            // A number field with a "UnitText" key is built, added, recorded with
                            // the units as its style and prefilled here; without the key it goes
                            // through the shared block with the item's Style.
                            if (item.has("UnitText")) {
                                val units = item.getString("UnitText")
                                v = if (units.isNotEmpty()) {
                                    builder.createTextEditUnitView(details, capValue, "Number", units)
                                } else {
                                    builder.createTextEditView(details, capValue, "Number")
                                }
                                addToPagination(fieldLayout, v)
                                entryFieldList.add(EntryField(type, v, details, units, kioskReplicable, ""))
                                loadField(v, item)
                                isAdded = true
                            } else {
                                v = builder.createTextEditView(details, capValue, "Number")
                            }

                            if (i == 0 && firstV == null) {
                                firstV = v
                            }
                            checkFieldLogic(v)
                        }
                        "DateView" -> {
                            // As in loadField, shortcuts default to true.
                            val hasShortcut = if (item.has("hasShortcuts")) item.getBoolean("hasShortcuts") else true
                            val dateFormat = if (item.has("DateFormat")) item.getString("DateFormat") else ""
                            v = builder.createDateView(details, dateFormat, hasShortcut)
                            checkFieldLogic(v)
                        }
                        "DropdownView" -> {
                            val dictKey: String
                            val dictIdBool: Boolean

                            if (item.has("DictionaryID")) {
                                dictKey = item.getString("DictionaryID")
                                dictIdBool = true
                            } else {
                                dictKey = if (item.has("Dictionary")) item.getString("Dictionary") else ""
                                dictIdBool = false
                            }

                            val fieldLogic = getFieldLogic(item)
                            v = builder.createDropdownView(details, getList(dictKey, dictIdBool), fieldLogic)
                            checkFieldLogic(v)
                            if (fieldLogic != null) {
                                lastFieldLogic = fieldLogic
                            }
                        }
                        "TimeEntry" -> {
                            v = builder.createTimeView(details)
                            checkFieldLogic(v)
                            if (i == 0 && firstV == null) {
                                firstV = v
                            }
                        }
                    }
                }

                // Shared handling for views not already added: focus goes to firstV's text input
                // when there is one, then the view is placed, recorded with its style and extra,
                // and prefilled.
                if (!isAdded && v != null) {
                    if (firstV != null) {
                        val textInputLayout = firstV.findViewById<TextInputLayout>(R.id.form_text)
                        if (textInputLayout != null) {
                            val text = textInputLayout.editText
                            text?.requestFocus()
                        }
                    }

                    addToPagination(fieldLayout, v)

                    val field = EntryField(type, v, details, value, kioskReplicable, extra)
                    // Only dictionary fields set listAppended, so for other types this stays
                    // false.
                    field.isListAppended = listAppended
                    entryFieldList.add(field)
                    loadField(v, item)
                }
            }

            // Kiosk pagination is set up only after every page exists.
            if (paginationNumber > 0 && BaseApp.isKiosk) {
                EntryKioskMode.loadKioskPagination(this)
            }

            // Runs after all fields exist, so every queued logic link has its target view.
            showFieldLogicViews()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Before the first kiosk page break, views go straight into the field layout; afterwards they
     * go into the newest page. Example: Text, Break, Text in kiosk mode puts the first text in
     * ll_fields and the second in paginationList[0].
     */
    private fun addToPagination(layout: LinearLayout, v: View) {
        if (paginationNumber == 0) {
            layout.addView(v)
        } else {
            paginationList[paginationNumber - 1].addView(v)
        }
    }

    /**
     * Outside kiosk mode, rebuilds the screen state from the LogEntry that onSaveInstanceState
     * serialised. The answers go into fieldAnswerMap for parseData to reapply, the date and
     * coordinates become custom values, and photo paths, tags and the draft id come back as well.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            if (!BaseApp.isKiosk) {
                if (savedInstanceState.containsKey("savedEntryData")) {
                    preventKeyboardShowing(this)

                    isRestored = true

                    val json = savedInstanceState.getString("savedEntryData")
                    val gson = Gson()
                    val entry = gson.fromJson(json, LogEntry::class.java)
                    val rawJSON = entry.jsonData
                    // Fills fieldAnswerMap from the saved form JSON so the isRestored prefilling
                    // in parseData has answers.
                    getEditedEntryData(rawJSON, false)

                    // Date
                    customDate = entry.date

                    // Location
                    val switchCompat = findViewById<SwitchCompat>(R.id.switch_location_inc)
                    switchCompat.isChecked = savedInstanceState.getBoolean("locationEnabled")
                    // Restored coordinates are always treated as a custom location, even when they
                    // came from tracking.
                    isCustomLocation = true
                    locationName = savedInstanceState.getString("locationTitle")
                    val locationLabel = findViewById<TextView>(R.id.lbl_location)
                    locationLabel.text = savedInstanceState.getString("locationTitle")
                    customLatitude = entry.latitude
                    customLongitude = entry.longitude

                    // Photos
                    if (savedInstanceState.containsKey("photos")) {
                        val photoList = savedInstanceState.getStringArrayList("photos")
                        if (photoList != null) {
                            // setupLayout clears the shared photo list just before this, so only
                            // the saved paths remain.
                            ActivityMain.getPhotoList().addAll(photoList)
                        }
                    }

                    // Tag
                    if (savedInstanceState.containsKey("tags")) {
                        restoreTags(savedInstanceState.getStringArrayList("tags"))
                    }

                    // Keeping the draft id makes the next save update that row instead of creating
                    // another.
                    savedEntryID = entry.id
                }
            }
        }
    }

    /**
     * Rebuilds entryTagList from tag ids by querying a Realm held in restoredRealm, then redraws
     * the tag chips. The Realm stays open so the managed tags stay valid; it is closed here only
     * on failure, otherwise in finishActivity.
     */
    private fun restoreTags(tags: ArrayList<String>?) {
        if (tags != null && tags.size > 0) {
            restoredRealm = Realm.getDefaultInstance()
            if (restoredRealm != null) {
                entryTagList.clear()
                val tagRealmList = RealmList<JournalTag>()
                try {
                    for (i in tags.indices) {
                        tagRealmList.add(restoredRealm!!.where(JournalTag::class.java).equalTo("id", tags[i]).findFirst() as JournalTag?)
                    }
                    entryTagList = tagRealmList
                    EntryTagLoader.setTags(this, null, false)
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (!restoredRealm!!.isClosed) {
                        restoredRealm!!.close()
                    }
                }
            }
        }
    }

    /**
     * Copies the detached temp entry built by saveEntry onto the stored entry with loadedLog's id,
     * inside the open transaction. The stored Segments are carried into the new form JSON and the
     * search text is rebuilt with them. The location switch and custom location decide the
     * coordinates.
     */
    private fun saveEditedEntry(realm: Realm, temp: LogEntry, loadedLog: LogEntry?, locationEnabled: Boolean) {
        try {
            val entry = realm.where(LogEntry::class.java).equalTo("id", loadedLog!!.id)
                    .findFirst() as LogEntry
            entry.comment = temp.comment
            val jLogLoaded = JSONObject(loadedLog.jsonData)
            val jLogNew = JSONObject(temp.jsonData)

            if (jLogLoaded.has("Segments")) {
                // The new form JSON has no Segments, so the stored ones are copied across to keep
                // them.
                jLogNew.put("Segments", jLogLoaded.get("Segments"))
                val segments = jLogLoaded.getJSONArray("Segments")
                entry.kvp = getSegmentKVP(temp, segments)
            } else {
                entry.kvp = temp.kvp
            }

            entry.jsonData = jLogNew.toString()
            entry.file = temp.file
            entry.jsonPhotoPaths = temp.jsonPhotoPaths
            // temp holds a place only with new coordinates, so a location left as it was keeps its place.
            if (temp.place != null || !locationEnabled) entry.place = temp.place
            entry.tags = temp.tags

            // saveEntry sets temp's date for edits only when customDate is set, so the stored date
            // is otherwise kept.
            if (customDate != null) {
                entry.date = temp.date
            }

            // Custom location with the switch on wins; with the switch on and no stored
            // coordinates, the current tracked position is used; with the switch off, coordinates
            // become 0.0, 0.0; otherwise they stay as stored.
            if (isCustomLocation && locationEnabled) {
                entry.latitude = customLatitude
                entry.longitude = customLongitude
            } else if (locationEnabled && loadedLog.getLatitude() == 0.0 && loadedLog.getLongitude() == 0.0) {
                entry.latitude = latitude
                entry.longitude = longitude
            } else if (!locationEnabled) {
                entry.latitude = 0.0
                entry.longitude = 0.0
            }
            entry.type = temp.type
            entry.starLevel = temp.starLevel
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds one segment object with the form Items, Location, Tags, an optional Date and
     * "Sequenced": true, then appends it to loadedEntry's Segments or replaces the one at
     * segmentIndex. The array is re-sorted by date and the entry's search text rebuilt from it. It
     * also sets the "segment_added" preference.
     */
    private fun saveSegmentEntry(realm: Realm, temp: LogEntry, jsonData: String, dateEnabled: Boolean) {
        try {
            val entry = realm.where(LogEntry::class.java).equalTo("id", loadedEntry!!.id)
                    .findFirst() as LogEntry

            val jSegment = JSONObject()
            val itemsArray = JSONObject(jsonData)
                    .getJSONArray("Items")
            val jLog = JSONObject(loadedEntry!!.jsonData)
            val sp = PreferenceManager.getDefaultSharedPreferences(this)
            val jLocation = JSONObject()
            // These are the coordinates saveEntry chose for the temp entry from its location
            // branches.
            val latitude = temp.getLatitude()
            val longitude = temp.getLongitude()

            jLocation.put("Latitude", latitude)
            jLocation.put("Longitude", longitude)

            jSegment.put("Items", itemsArray)
            jSegment.put("Location", jLocation)

            val jTags = JSONArray()
            // copyFromRealm gives detached tag copies whose ids can be read into the segment's
            // Tags array.
            val tags = realm.copyFromRealm(temp.tags)

            for (tag in tags) {
                jTags.put(tag.id)
            }

            jSegment.put("Tags", jTags)

            // With the "update_entry_date" preference on, adding a segment (not editing one) moves
            // the parent entry's date to the custom date or to now.
            if (sp.getBoolean("update_entry_date", false) && !isSegmentEdit) {
                if (customDate != null) {
                    entry.setDate(customDate)
                } else {
                    val cal = Calendar.getInstance()
                    entry.setDate(cal.getTime())
                }
            }

            // saveEntry passes isSegment as this flag, so on its path the segment always gets a
            // Date.
            if (dateEnabled) {
                // The pattern is fixed to US English so stored segment dates don't depend on the
                // device locale.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd EEEE h:mm a", Locale.US)
                if (customDate != null) {
                    jSegment.put("Date", dateFormat.format(customDate))
                } else {
                    // An edited segment keeps its original date unless a new one was picked.
                    if (isSegmentEdit && segmentDate != null) {
                        jSegment.put("Date", segmentDate)
                    } else {
                        val cal = Calendar.getInstance()
                        jSegment.put("Date", dateFormat.format(cal.time))
                    }
                }
            }

            jSegment.put("Sequenced", true)

            var newArray = JSONArray()
            val segments: JSONArray
            // Editing copies every segment across, putting the new object at segmentIndex in place
            // of the old one.
            if (isSegmentEdit) {
                segments = jLog.getJSONArray("Segments")
                newArray = JSONArray()
                for (i in 0 until segments.length()) {
                    if (i == segmentIndex) {
                        newArray.put(jSegment)
                    } else {
                        newArray.put(segments.get(i))
                    }
                }
                jLog.remove("Segments")
                jLog.put("Segments", EntrySegmentLoader.sortSegmentsByDate(newArray))
            } else {
                // Appending adds to the existing array, or starts a new one for the first segment.
                if (jLog.has("Segments")) {
                    segments = jLog.getJSONArray("Segments")
                    segments.put(jSegment)
                    val orderedSegments = EntrySegmentLoader.sortSegmentsByDate(segments)
                    jLog.remove("Segments")
                    jLog.put("Segments", orderedSegments)
                } else {
                    segments = JSONArray()
                    segments.put(jSegment)

                    // Segments are stored sorted by date.
                    val orderedSegments = EntrySegmentLoader.sortSegmentsByDate(segments)
                    jLog.put("Segments", orderedSegments)
                }
            }

            entry.jsonData = jLog.toString()
            entry.jsonPhotoPaths = temp.jsonPhotoPaths

            // In the edit case the rebuilt newArray holds the current segments; segments still
            // points at the old array.
            if (isSegmentEdit) {
                entry.kvp = getSegmentKVP(entry, newArray)
            } else {
                entry.kvp = getSegmentKVP(entry, segments)
            }

            val spEdit = PreferenceManager.getDefaultSharedPreferences(this).edit()
            spEdit.putBoolean("segment_added", true)
            spEdit.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sets up the screen in a fixed order. Saved state is restored first so date, location and
     * field answers can use it, then the fields are built and detailsJSON created. Photos, tags,
     * kiosk views and legacy tints follow, and for edits a checksum of the filled-in content is
     * taken last.
     */
    private fun setupLayout(savedInstanceState: Bundle?) {
        showAskToRate()

        // Clearing first keeps photos from a previous entry out of this one; restoreState then
        // re-adds saved paths.
        ActivityMain.getPhotoList().clear()
        restoreState(savedInstanceState)
        EntryDateTime.loadEntryDateTime(this)
        EntryLocationTracker.loadEntryLocation(this)
        loadEntryRating()
        hideDisabledLayouts()

        try {
            val fileName: String
            val title: String

            fileName = formJSON!!.getString("File")
            title = formJSON!!.getString("Title")

            // parseData runs before detailsJSON exists; finalizeData later rebuilds "Items"
            // anyway.
            parseData()
            detailsJSON = JSONObject()
            detailsJSON!!.put("Title", title)
            detailsJSON!!.put("Type", form)
            detailsJSON!!.put("File", fileName)
            detailsJSON!!.put("Items", JSONArray())

            detailsArray = detailsJSON!!.getJSONArray("Items")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Existing photos are shown for edits and segments, which requires loadedEntry.
        if (isEdited || isSegment) {
            EntryPhotoLoader.loadPhotos(this, loadedEntry!!)
        }

        val tapLayout = findViewById<View>(R.id.ll_entry_location)
        tapLayout.setOnClickListener(this)
        EntryTagLoader.loadTags(this)
        EntryKioskMode.loadKiosk(this)
        legacy()

        if (AbstractActivity.themeBackground != 0) {
            val timeLabel = findViewById<TextView>(R.id.lbl_day)
            timeLabel.setTextColor(CommonMethods.getColor(this, R.attr.secondary_text_color))
        }

        EntryTextFormatter.setup(this)

        // The checksum is taken after every field has been prefilled, so it reflects the entry as
        // loaded.
        if (isEdited || isSegmentEdit) {
            try {
                editChecksum = EntryDialogPresenter.getEntryWrittenChecksum(this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun showAskToRate() {}

    /**
     * On edits, reveals targets whose trigger field was prefilled with the matching answer; on new
     * entries, reveals those whose logic marks them as initially shown.
     */
    private fun showFieldLogicViews() {
        for (dataFieldLogic in dataFieldLogicList) {
            if (isEdited && dataFieldLogic.isPreloaded) {
                dataFieldLogic.showTargetView(this)
            } else if (!isEdited && dataFieldLogic.isInitial) {
                dataFieldLogic.showTargetView(this)
            }
        }
    }

    /**
     * Reads every recorded field back from its view into a fresh "Items" array in detailsJSON, and
     * rebuilds searchableText and comment. Answers have double quotes turned into two single
     * quotes and backslashes removed before being spliced into JSON text. In kiosk mode it returns
     * null when a required field is empty; otherwise it returns detailsJSON as a string.
     */
    fun finalizeData(): String? {
        try {
            // "Items" is replaced and detailsArray re-fetched, so repeated calls don't pile up
            // answers.
            detailsJSON!!.remove("Items")
            detailsJSON!!.put("Items", JSONArray())
            detailsArray = detailsJSON!!.getJSONArray("Items")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        searchableText = StringBuilder()

        comment = ""

        val entryFieldListSize = entryFieldList.size
        // Counts page breaks passed so far, so kiosk checks get the field's position without
        // breaks. Example: Text, Break, Text gives the second text index 2 and subtraction 1.
        var paginationSubtraction = 0
        for (i in 0 until entryFieldListSize) {
            val type = entryFieldList[i].type

            try {
                // All text-like types are saved with Type "TextView"; the plain text feeds search
                // and comment, while the formatted text is stored as the answer.
                if (type == "TextView" || type == "CommentView" || type == "LongTextView" || type == "PhoneView" || type == "EmailView" || type == "JoinedBy" || type == "NearbyPlacesView") {
                    val v = entryFieldList[i].view
                    val journalTextInputLayout = v!!.findViewById<View>(R.id.form_text) as TextInputLayout
                    val text = journalTextInputLayout.editText

                    if (text != null) {
                        val tempAnswer = text.text.toString().replace("\"", "''").replace("\\", "")

                        val formattedAnswer: String = EntryTextFormatter.cleanTextToHtml(text.text)

                        if (tempAnswer.isNotEmpty()) {
                            searchableText.append(" ").append(tempAnswer)

                            // The first non-empty answer in field order becomes the comment; later
                            // ones only add to the search text.
                            if (comment == "") {
                                comment = tempAnswer
                            }
                        }

                        EntryKioskMode.checkTextFieldRequired(this, i, formattedAnswer, text, paginationSubtraction)

                        detailsArray!!.put(JSONObject("{\"Type\" : \"TextView\", \"Desc\" : \"" + entryFieldList[i].details + "\"" +
                                ", \"Answer\" : \"" + formattedAnswer + "\"" +
                                " , \"StyleID\" : \"" + entryFieldList[i].style + "\"}"))
                    }
                } else if (type == "PaginationBreak") {
                    paginationSubtraction++
                } else if (type == "SignatureView") {
                    val v = entryFieldList[i].view
                    val signaturePad = v!!.findViewById<SignaturePad>(R.id.signature_pad)
                    var tempAnswer: String

                    if (!signaturePad.isEmpty) {
                        // During a plain edit with the drawing unchanged, the stored signature
                        // answer is reused instead of saving the bitmap as a new file.
                        if (isEdited && (!isDrawingFieldChanged && !isRestored)
                        ) {
                            tempAnswer = getExistingAnswer(entryFieldList[i].details, false)
                        } else {
                            val temp = signaturePad.transparentSignatureBitmap
                            if (temp != null) {
                                tempAnswer = CommonMethods.saveBitmap(this, temp) ?: ""
                                if (tempAnswer.isNotEmpty() && comment == "") {
                                    comment = ""
                                }
                            } else {
                                tempAnswer = ""
                            }
                        }

                        // A signature with no saved file is left out of the items.
                        if (tempAnswer.isNotEmpty()) {
                            detailsArray!!.put(JSONObject("{\"Type\" : \"SignatureView\", \"Desc\" : \"" + entryFieldList[i].details + "\"" +
                                    ", \"Answer\" : \"" + tempAnswer + "\"" +
                                    " , \"FieldSize\" : \"" + entryFieldList[i].style + "\"}"))
                        }

                        EntryKioskMode.checkFieldRequired(this, signaturePad, "1234", i, paginationSubtraction)
                    } else {
                        EntryKioskMode.checkFieldRequired(this, signaturePad, "", i, paginationSubtraction)
                    }
                } else if (type == "CheckboxView") {
                    val v = entryFieldList[i].view
                    val linearLayout = v as LinearLayout
                    var tempBuilder = StringBuilder()

                    val checkboxLayout = linearLayout.findViewById<LinearLayout>(R.id.checkbox_container)
                    for (i1 in 0 until checkboxLayout.childCount) {
                        val cb = checkboxLayout.getChildAt(i1) as CheckBox
                        if (cb.isChecked) {
                            // Checked labels are joined with a newline each, the format loadField
                            // splits on.
                            tempBuilder.append(cb.text.toString()).append("\n")
                        }
                    }

                    if (tempBuilder.toString() != "") {
                        // Drops the final newline, so "A\nB\n" becomes "A\nB".
                        if (tempBuilder.isNotEmpty() && tempBuilder.lastIndexOf("\n") > 0) {
                            tempBuilder = StringBuilder(tempBuilder.substring(0, tempBuilder.lastIndexOf("\n")))
                        }

                        searchableText.append(" ").append(tempBuilder)

                        if (comment == "") {
                            comment = tempBuilder.toString()
                        }

                        val escapedAnswer = tempBuilder.toString().replace("\"", "''").replace("\\", "")
                        // Checkbox answers are stored with Type "SingleChoiceCheck" and an empty
                        // StyleID.
                        detailsArray!!.put(JSONObject("{ \"StyleID\" : \"\"," +
                                "\"Type\" : \"SingleChoiceCheck\", \"Desc\" : \"" + entryFieldList[i].details + "\"" +
                                ", \"Answer\" : \"" + escapedAnswer + "\"}"))
                    }
                    // The required check receives the first checkbox as the view to flag.
                    EntryKioskMode.checkFieldRequired(this, checkboxLayout.getChildAt(0), tempBuilder.toString(), i, paginationSubtraction)
                } else if (type == "SliderView") {
                    val v = entryFieldList[i].view
                    val slider = v!!.findViewById<SeekBar>(R.id.form_slider)
                    // A slider always has an answer, 0 included, so it always adds to the search
                    // text.
                    val sliderAnswer = slider.progress
                    searchableText.append(" ").append(sliderAnswer)

                    val units = if (entryFieldList[i].style != "") entryFieldList[i].style else ""

                    if (comment == "") {
                        // The units are appended directly: 7 with "km" gives "7km".
                        comment = sliderAnswer.toString().replace("\\", "") + units
                    }

                    val escapedUnits = units.replace("\"", "''").replace("\\", "")
                    detailsArray!!.put(JSONObject("{\"Type\" : \"SliderView\", \"Desc\" : \"" + entryFieldList[i].details + "\"" +
                            ", \"Answer\" : \"" + sliderAnswer + "\"" +
                            " , \"UnitText\" : \"" + escapedUnits + "\"}"))
                } else if (type == "RankingView") {
                    val v = entryFieldList[i].view
                    val linearLayout = v as LinearLayout
                    val rvRanking = linearLayout.findViewById<RecyclerView>(R.id.expandable_listview)
                    val mAdapter = rvRanking.adapter as AdapterRanking?

                    if (mAdapter != null) {
                        val rankingChoices = mAdapter.list
                        var tempBuilder = StringBuilder()

                        // The adapter list is in the user's current order, so the answer records
                        // the ranking top to bottom.
                        for (choice in rankingChoices) {
                            tempBuilder.append(choice).append("\n")
                        }

                        if (tempBuilder.toString() != "") {
                            if (tempBuilder.length > 2 && tempBuilder.lastIndexOf("\n") > 0) {
                                tempBuilder = StringBuilder(tempBuilder.substring(0, tempBuilder.lastIndexOf("\n")))
                            }

                            searchableText.append(" ").append(tempBuilder)

                            if (comment == "") {
                                comment = tempBuilder.toString()
                            }

                            val escapedAnswer = tempBuilder.toString().replace("\"", "''").replace("\\", "")
                            detailsArray!!.put(JSONObject("{ \"StyleID\" : \"\"," +
                                    "\"Type\" : \"RankingView\", \"Desc\" : \"" + entryFieldList[i].details + "\"" +
                                    ", \"Answer\" : \"" + escapedAnswer + "\"}"))
                        }
                    }
                } else if (type == "RatingView") {
                    val v = entryFieldList[i].view
                    val rating = v!!.findViewById<RatingBar>(R.id.form_ratingbar)
                    val ratingAnswer = rating.progress
                    // A rating of 0 is stored as an empty answer, which kiosk checks treat as
                    // unanswered.
                    val ratingAnswerStr = if (ratingAnswer > 0) ratingAnswer.toString() else ""
                    searchableText.append(" ").append(ratingAnswerStr)

                    if (comment == "") {
                        comment = ratingAnswerStr

                        // For mood ratings the comment shows the mood word for 1 to 5 instead of
                        // the number.
                        if (entryFieldList[i].style == "mood") {
                            if (ratingAnswerStr == "1") {
                                comment = getString(R.string.sad)
                            } else if (ratingAnswerStr == "2") {
                                comment = getString(R.string.gloomy)
                            } else if (ratingAnswerStr == "3") {
                                comment = getString(R.string.indifferent)
                            } else if (ratingAnswerStr == "4") {
                                comment = getString(R.string.happy)
                            } else if (ratingAnswerStr == "5") {
                                comment = getString(R.string.joyful)
                            }
                        }

                        comment = comment.replace("\\", "")
                    }

                    detailsArray!!.put(JSONObject("{\"Type\" : \"RatingView\", \"Desc\" : \"" + entryFieldList[i].details + "\"" +
                            ", \"Answer\" : \"" + ratingAnswerStr + "\"" +
                            " , \"RatingType\" : \"" + entryFieldList[i].style + "\"}"))
                    EntryKioskMode.checkFieldRequired(this, rating, ratingAnswerStr, i, paginationSubtraction)
                } else if (type == "DictMultiView") {
                    val v = entryFieldList[i].view
                    val multiAutofillText = v!!.findViewById<AutoCompleteTextView>(R.id.multi_autofill_list)
                    var tempAnswer = multiAutofillText.text.toString().replace("\"", "''").replace("\\", "")
                    var detailsRaw = EntryTextFormatter.cleanTextToHtml(multiAutofillText.text)

                    // A multi-value field ends with ", " after the last pick; it is trimmed from
                    // both the stored and plain answers, so "red, blue, " becomes "red, blue".
                    if (tempAnswer.length > 1 &&
                            detailsRaw.substring(detailsRaw.length - 2) == ", ") {
                        detailsRaw = detailsRaw.substring(0, detailsRaw.length - 2)
                    }

                    if (tempAnswer.isNotEmpty()) {
                        if (tempAnswer.length > 1 && tempAnswer.substring(tempAnswer.length - 2) == ", ") {
                            tempAnswer = tempAnswer.substring(0, tempAnswer.length - 2)
                        }

                        searchableText.append(" ").append(tempAnswer)

                        if (comment == "") {
                            comment = tempAnswer
                        }
                    }

                    detailsArray!!.put(JSONObject("{\"Type\" : \"DictMultiView\", \"Desc\" : \"" + entryFieldList[i].details + "\"" +
                            ", \"Answer\" : \"" + detailsRaw + "\"" +
                            " , \"StyleID\" : \"" + entryFieldList[i].style + "\"}"))

                    EntryKioskMode.checkTextFieldRequired(this, i, tempAnswer, multiAutofillText, paginationSubtraction)

                    // Each comma-separated term is appended separately; addToList trims them, so
                    // "red, blue" adds "red" and "blue".
                    if (entryFieldList[i].isListAppended) {
                        val rawList = tempAnswer.split(",".toRegex())

                        if (rawList.isNotEmpty()) {
                            for (term in rawList) {
                                addToList(term, entryFieldList[i].style!!)
                            }
                        } else {
                            addToList(tempAnswer, entryFieldList[i].style!!)
                        }
                    }
                } else if (type == "DictView") {
                    val v = entryFieldList[i].view
                    val autofillView = v!!.findViewById<AutoCompleteTextView>(R.id.autofill_list)
                    val txtAnswer = autofillView.text.toString().replace("\"", "''").replace("\\", "")
                    val formattedAnswer: String = EntryTextFormatter.cleanTextToHtml(autofillView.text)

                    if (txtAnswer.isNotEmpty()) {
                        searchableText.append(" ").append(txtAnswer)

                        if (comment == "") {
                            comment = txtAnswer
                        }
                    }

                    detailsArray!!.put(JSONObject("{\"Type\" : \"DictView\", \"Desc\" : \"" + entryFieldList[i].details + "\"" +
                            ", \"Answer\" : \"" + formattedAnswer + "\"" +
                            " , \"StyleID\" : \"" + entryFieldList[i].style + "\"}"))
                    EntryKioskMode.checkTextFieldRequired(this, i, txtAnswer, autofillView, paginationSubtraction)

                    // The whole typed text is appended as a single word.
                    if (entryFieldList[i].isListAppended) {
                        addToList(txtAnswer, entryFieldList[i].style!!)
                    }
                } else if (type == "Hint") {
                    // Hints and images store only their definition, so the details view can show
                    // them again.
                    detailsArray!!.put(JSONObject("{\"Type\" : \"Hint\", \"Desc\" : \"" + entryFieldList[i].details + "\"" +
                            ", \"TextSize\" : \"" + entryFieldList[i].style + "\"}"))
                } else if (type == "ImageView") {
                    detailsArray!!.put(JSONObject("{\"Type\" : \"ImageView\", \"Desc\" : \"" + entryFieldList[i].details + "\"" +
                            ", \"ImagePath\" : \"" + entryFieldList[i].style + "\"" +
                            ", \"ImageSize\" : \"" + entryFieldList[i].extra + "\"}"))
                } else if (type == "SingleChoice") {
                    val v = entryFieldList[i].view as LinearLayout
                    val radioGroup = v.findViewById<View>(R.id.form_rb_group) as RadioGroup
                    // With nothing checked the group's id is -1, no view is found and the answer
                    // is empty.
                    val radioButton: RadioButton? = v.findViewById(radioGroup.checkedRadioButtonId)
                    val buttonText = radioButton?.text
                    val radioAnswer = buttonText?.toString()?.replace("\"", "''")?.replace("\\", "") ?: ""

                    searchableText.append(" ").append(radioAnswer)

                    if (comment == "") {
                        comment = radioAnswer
                    }

                    detailsArray!!.put(JSONObject("{ \"StyleID\" : \"\"," +
                            "\"Type\" : \"SingleChoice\", \"Desc\" : \"" + entryFieldList[i].details + "\"" +
                            ", \"Answer\" : \"" + radioAnswer + "\"}"))
                    EntryKioskMode.checkFieldRequired(this, v.getChildAt(0), radioAnswer, i, paginationSubtraction)
                } else if (type == "NumberView") {
                    val v = entryFieldList[i].view
                    val journalTextInputLayout = v!!.findViewById<View>(R.id.form_text) as TextInputLayout
                    val text = journalTextInputLayout.editText

                    if (text != null) {
                        val tempAnswer = text.text.toString().replace("\"", "''").replace("\\", "")
                        val formatted: String = EntryTextFormatter.cleanTextToHtml(text.text)
                        // Units come from the style that parseData set from "UnitText".
                        val units = if (entryFieldList[i].style != "") entryFieldList[i].style else ""
                        if (tempAnswer.isNotEmpty()) {
                            searchableText.append(" ").append(tempAnswer)
                            if (comment == "") {
                                comment = if (units.isNotEmpty()) tempAnswer + units else tempAnswer
                            }
                        }

                        val escapedUnits = units.replace("\"", "''").replace("\\", "")
                        detailsArray!!.put(JSONObject("{\"Type\" : \"TextView\", \"Desc\" : \"" + entryFieldList[i].details + "\"" +
                                ", \"Answer\" : \"" + formatted + "\"" +
                                " , \"UnitText\" : \"" + escapedUnits + "\"}"))
                        EntryKioskMode.checkTextFieldRequired(this, i, tempAnswer, text, paginationSubtraction)
                    }
                } else if (type == "TimeEntry") {
                    val v = entryFieldList[i].view
                    val timeSpinner = v!!.findViewById<DateSpinner>(R.id.dropdown_menu)
                    val c = Calendar.getInstance()
                    var timeAnswer = ""

                    // Shortcut positions: 0 is no answer, 1 the current time, 2 one hour ago, 3
                    // the custom time shown in the label.
                    if (timeSpinner.hasShortcuts) {
                        when (timeSpinner.selectedItemPosition) {
                            0 -> timeAnswer = ""
                            1 -> {
                                val timeSimpleFormat = DateFormat.getTimeInstance(DateFormat.SHORT, AbstractActivity.locale)
                                timeAnswer = timeSimpleFormat.format(c.time)
                            }
                            2 -> {
                                // Calendar.HOUR moves the time back one hour, rolling back across
                                // midnight or a day boundary when needed.
                                c.add(Calendar.HOUR, -1)
                                val timeSimpleFormat = DateFormat.getTimeInstance(DateFormat.SHORT, AbstractActivity.locale)
                                timeAnswer = timeSimpleFormat.format(c.time)
                            }
                            3 -> {
                                val dateSegment = timeSpinner.selectedView.findViewById<TextView>(R.id.lbl_list_item)
                                timeAnswer = dateSegment.text.toString().replace("\"", "''").replace("\\", "")
                            }
                        }
                    }

                    if (timeAnswer.isNotEmpty()) {
                        searchableText.append(" ").append(timeAnswer)
                        if (comment == "") {
                            comment = timeAnswer
                        }
                    }

                    detailsArray!!.put(JSONObject("{\"Type\" : \"TimeEntry\", \"Desc\" : \"" + entryFieldList[i].details + "\"" +
                            ", \"Answer\" : \"" + timeAnswer + "\"" +
                            " , \"StyleID\" : \"" + entryFieldList[i].style + "\"}"))
                    EntryKioskMode.checkFieldRequired(this, timeSpinner, timeAnswer, i, paginationSubtraction)
                } else if (type == "DropdownView") {
                    val v = entryFieldList[i].view
                    val spinner = v!!.findViewById<Spinner>(R.id.dropdown_menu)
                    var dropdownAnswer: String

                    if (spinner.selectedItem != null) {
                        val itemText = spinner.selectedItem.toString()
                        dropdownAnswer = itemText.replace("\"", "''").replace("\\", "")

                        // Position 0 is the placeholder, but loadField may have written a custom
                        // answer into its label; a label equal to the "none" text counts as no
                        // answer.
                        if (spinner.selectedItemPosition == 0) {
                            val lblSpinnerDisplay: TextView? = spinner.selectedView.findViewById(R.id.lbl_list_item)

                            if (lblSpinnerDisplay != null) {
                                dropdownAnswer = lblSpinnerDisplay.text.toString()
                                if (dropdownAnswer == getString(R.string.none)) {
                                    dropdownAnswer = ""
                                }
                            } else {
                                dropdownAnswer = ""
                            }
                        }
                    } else {
                        dropdownAnswer = ""
                    }

                    if (dropdownAnswer.isNotEmpty()) {
                        searchableText.append(" ").append(dropdownAnswer)
                        if (comment == "") {
                            comment = dropdownAnswer
                        }
                    }

                    detailsArray!!.put(JSONObject("{\"Type\" : \"DropdownView\", \"Desc\" : \"" + entryFieldList[i].details + "\"" +
                            ", \"Answer\" : \"" + dropdownAnswer + "\"" +
                            " , \"StyleID\" : \"" + entryFieldList[i].style + "\"}"))
                    EntryKioskMode.checkFieldRequired(this, spinner, dropdownAnswer, i, paginationSubtraction)
                } else if (type == "DateView") {
                    val v = entryFieldList[i].view
                    val dateSpinner = v!!.findViewById<DateSpinner>(R.id.dropdown_menu)
                    val c = Calendar.getInstance()
                    var dateAnswer = ""

                    // With shortcuts, 0 is no answer, 1 today, 2 tomorrow and 3 the custom label;
                    // without shortcuts, position 1 is the custom label.
                    if (dateSpinner.hasShortcuts) {
                        when (dateSpinner.selectedItemPosition) {
                            0 -> dateAnswer = ""
                            1 -> {
                                // A set format other than the date_format_5 string is applied with
                                // SimpleDateFormat; otherwise the locale's long date style is
                                // used.
                                if (dateSpinner.dateFormat != "" &&
                                        dateSpinner.dateFormat != resources.getString(R.string.date_format_5)) {
                                    val dateFormat = SimpleDateFormat(dateSpinner.dateFormat, AbstractActivity.locale)
                                    dateAnswer = dateFormat.format(c.time)
                                } else {
                                    val dateSimpleFormat = DateFormat.getDateInstance(DateFormat.LONG, AbstractActivity.locale)
                                    dateAnswer = dateSimpleFormat.format(c.time)
                                }
                            }
                            2 -> {
                                c.add(Calendar.DAY_OF_MONTH, 1)
                                if (dateSpinner.dateFormat != "" &&
                                        dateSpinner.dateFormat != resources.getString(R.string.date_format_5)) {
                                    val dateFormat = SimpleDateFormat(dateSpinner.dateFormat, AbstractActivity.locale)
                                    dateAnswer = dateFormat.format(c.time)
                                } else {
                                    val dateSimpleFormat = DateFormat.getDateInstance(DateFormat.LONG, AbstractActivity.locale)
                                    dateAnswer = dateSimpleFormat.format(c.time)
                                }
                            }
                            3 -> {
                                val dateSegment = dateSpinner.selectedView.findViewById<TextView>(R.id.lbl_list_item)
                                dateAnswer = dateSegment.text.toString().replace("\"", "''").replace("\\", "")
                            }
                        }
                    } else if (dateSpinner.selectedItemPosition == 1) {
                        val dateSegment = dateSpinner.selectedView.findViewById<TextView>(R.id.lbl_list_item)
                        dateAnswer = dateSegment.text.toString().replace("\"", "''").replace("\\", "")
                    }

                    if (dateAnswer.isNotEmpty()) {
                        searchableText.append(" ").append(dateAnswer)
                        if (comment == "") {
                            comment = dateAnswer
                        }
                    }

                    detailsArray!!.put(JSONObject("{\"Type\" : \"DateView\", \"Desc\" : \"" + entryFieldList[i].details + "\"" +
                            ", \"Answer\" : \"" + dateAnswer + "\"" +
                            " , \"StyleID\" : \"" + entryFieldList[i].style + "\"}"))
                    EntryKioskMode.checkFieldRequired(this, dateSpinner, dateAnswer, i, paginationSubtraction)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Stops the save with a toast; saveEntry sees null and cancels its transaction.
        if (isFieldRequired && BaseApp.isKiosk) {
            val msg = getString(R.string.please_answer_fields)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            return null
        }
        return detailsJSON.toString()
    }

    /**
     * Groups saved answers by description into a new fieldAnswerMap. Entry JSON is read through
     * its "Items" key, while segment data is already the array. Hints and images carry no answer
     * and are skipped. Example: two items with Desc "Note" and answers "a" and "b" give {"Note":
     * ["a", "b"]}.
     */
    fun getEditedEntryData(jsonData: String, segment: Boolean) {
        try {
            val itemsArray: JSONArray
            if (!segment) {
                val jsonObject = JSONObject(jsonData)
                fieldAnswerMap = HashMap()
                itemsArray = jsonObject.getJSONArray("Items")
            } else {
                fieldAnswerMap = HashMap()
                itemsArray = JSONArray(jsonData)
            }
            val itemsArrayLength = itemsArray.length()

            for (i in 0 until itemsArrayLength) {
                val type = itemsArray.getJSONObject(i).getString("Type")

                if (type == "Hint" || type == "ImageView") {
                    continue
                }

                val key = itemsArray.getJSONObject(i).getString("Desc")
                val loadedValue = itemsArray.getJSONObject(i).getString("Answer")
                var list = ArrayList<String>()

                if (fieldAnswerMap!!.containsKey(key)) {
                    list = fieldAnswerMap!![key]!!
                    list.add(loadedValue)
                } else {
                    list.add(loadedValue)
                }
                fieldAnswerMap!![key] = list
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the oldest unread answer for a key, removing it unless isPeek is true, or "" when
     * none is left. fieldAnswerMap must already exist, which getEditedEntryData ensures.
     */
    fun getExistingAnswer(key: String, isPeek: Boolean): String {
        val list = fieldAnswerMap!![key]

        if (list != null) {
            if (list.size > 0) {
                val value = list[0]
                if (!isPeek) {
                    list.removeAt(0)
                }
                fieldAnswerMap!![key] = list
                return value
            }
        }
        return ""
    }

    /**
     * Marks the screen as an edit (or not) of the given entry and records its rating. For a whole
     * entry, it also takes the entry's date and saved answers so parseData can prefill fields;
     * segments load their answers separately.
     */
    fun loadEntry(isEdited: Boolean, loadedLog: LogEntry) {
        super.isEdited = isEdited
        loadedEntry = loadedLog
        loadedRating = loadedLog.starLevel

        if (!isSegment) {
            customDate = loadedLog.date
            getEditedEntryData(loadedLog.jsonData, false)
        }

        // During edits the keyboard is kept from popping up over the prefilled form.
        if (isEdited) {
            preventKeyboardShowing(this)
        }
    }

    /**
     * Clears the chosen place when the deleted saved location is the one in use, resetting tracked
     * and custom coordinates and accuracy so the entry is saved without a location.
     */
    override fun locationDeleted(location: SavedLocation) {
        if (locationName != null) {
            if (locationName == location.getName()) {
                locationName = ""
                val locationLabel = findViewById<TextView>(R.id.lbl_location)
                locationLabel.text = getString(R.string.set_location)
                latitude = 0.0
                longitude = 0.0
                accuracy = 0f
                customLatitude = 0.0
                customLongitude = 0.0
                isCustomLocation = false
            }
        }
    }

    /**
     * Follows a rename of the location in use; the label is refreshed whenever a location name
     * exists.
     */
    override fun locationEdited(oldLocation: SavedLocation, newLocation: SavedLocation) {
        if (locationName != null) {
            if (locationName == oldLocation.getName()) {
                locationName = newLocation.getName()
            }
            val locationLabel = findViewById<TextView>(R.id.lbl_location)
            locationLabel.text = locationName
        }
    }

    /**
     * For a picked photo, copies the returned content into a new image file, keeps its path in
     * demoPath and confirms with a snackbar; I/O failures show a general error toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            try {
                if (intent != null) {
                    val uri = intent.data
                    val mPhotoFile = DialogPhotoSelector.createImageFile(this, true)

                    val inputStream = contentResolver.openInputStream(uri!!)
                    val fileOutputStream = FileOutputStream(mPhotoFile)

                    if (inputStream != null) {
                        GoogleDriveRESTApi.copyFile(inputStream, fileOutputStream)
                    }

                    demoPath = mPhotoFile.path
                    CommonMethods.applyFontToSnackbar(this, Snackbar.make(findViewById(android.R.id.content), getString(R.string.notify_set, getString(R.string.object_photo)), 0))
                }
            } catch (ex: IOException) {
                Toast.makeText(this, getString(R.string.general_error), Toast.LENGTH_SHORT).show()
                ex.printStackTrace()
            }
        }
    }

    /**
     * Routes taps on the date and time labels, the location row, the add-tag button and the kiosk
     * navigation buttons; the keyboard is hidden before the location and tag dialogs.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.lbl_time -> EntryDateTime.showTimePicker(this)
            R.id.rl_entry_date -> EntryDateTime.showDatePicker(this)
            R.id.ll_entry_location -> {
                hideKeyboard()
                EntryDialogPresenter.showLocationDialog(this)
            }
            R.id.tag_add -> {
                hideKeyboard()
                EntryDialogPresenter.showTagPicker(this)
            }
            R.id.btn_kiosk_finish -> saveEntry(true)
            R.id.btn_kiosk_next -> EntryKioskMode.nextPage(this)
            R.id.btn_kiosk_back -> EntryKioskMode.backPage(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so it is already set when any base-class setup runs.
        activityEntry = this
        super.onCreate(savedInstanceState)
        setupLayout(savedInstanceState)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val id = menuItem.itemId

        if (id == R.id.action_save_entry) {
            if (BaseApp.isKiosk) {
                // In kiosk mode the save action saves only on the last page; on earlier pages it
                // moves to the next page.
                if (paginationNumber == paginationCounter) {
                    saveEntry(true)
                } else {
                    EntryKioskMode.nextPage(this)
                }
            } else {
                saveEntry(true)
            }
        } else if (id == R.id.action_add_photo) {
            hideKeyboard()
            EntryDialogPresenter.showPhotoDialog(this)
        } else if (id == R.id.action_date) {
            EntryDateTime.showDatePicker(this)
        } else if (id == R.id.action_time) {
            EntryDateTime.showTimePicker(this)
        } else if (id == R.id.action_cancel_kiosk_entry) {
            EntryKioskMode.actionCancel(this)
        } else if (id == R.id.action_reminder) {
            EntryDialogPresenter.showReminderDialog(this)
        } else if (id == R.id.action_edit) {
            EntryDialogPresenter.showEditDialog(this)
        } else if (id == R.id.action_show_editor) {
            if (EntryTextFormatter.showOrHideTextEditor(this)) {
                menuItem.title = getString(R.string.hide_editor)
            } else {
                menuItem.title = getString(R.string.show_editor)
            }
        } else if (id == R.id.action_draw) {
            EntryDialogPresenter.showDrawingDialog(this)
        }

        // The edit-forms item is reported as handled here; everything else goes to the base class.
        return id == R.id.action_edit_forms || super.onOptionsItemSelected(menuItem)
    }

    override fun onResume() {
        super.onResume()
        // After a restore, the action bar title is reset once.
        if (isRestoringFromSavedState) {
            supportActionBar?.setTitle(R.string.no_title)
            isRestoringFromSavedState = false
        }
    }

    /**
     * Before the screen is destroyed, a new entry that has content is saved as a draft, unless
     * isSaveIgnored asks to skip that once. The current answers, date and coordinates are then
     * serialised into a detached LogEntry under "savedEntryData", along with the photo paths,
     * location title and switch state, and tag ids. The id is the draft's id when one exists, so a
     * restore keeps updating that row.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        try {
            var id: String
            savedInstanceState.putStringArrayList("photos", ArrayList(ActivityMain.getPhotoList()))
            if (!isSaveIgnored) {
                if (EntryDialogPresenter.isEntryWrittenInto(this) && !isSegment && !isEdited) {
                    saveEntry(false)
                }
            } else {
                // isSaveIgnored skips the draft only once and is then cleared.
                isSaveIgnored = false
            }

            id = UUID.randomUUID().toString()
            if (savedEntryID.isNotEmpty()) {
                id = savedEntryID
            }

            val gson = Gson()
            val entry = LogEntry()
            // In kiosk mode with missing required fields this is null and an empty JSON string is
            // saved.
            val jsonData = finalizeData()
            entry.jsonData = jsonData ?: ""

            if (customDate != null) {
                entry.date = customDate
            } else {
                val cal = Calendar.getInstance()
                entry.date = cal.time
            }

            val locationLabel = findViewById<TextView>(R.id.lbl_location)
            savedInstanceState.putString("locationTitle", locationLabel.text.toString())
            savedInstanceState.putBoolean("customLocation", isCustomLocation)

            val switchLocation = findViewById<SwitchCompat>(R.id.switch_location_inc)
            savedInstanceState.putBoolean("locationEnabled", switchLocation.isChecked)

            // Tracked coordinates are saved as plain latitude and longitude, but restoreState
            // treats whatever it gets as a custom location.
            if (isCustomLocation) {
                entry.latitude = customLatitude
                entry.longitude = customLongitude
            } else {
                entry.latitude = latitude
                entry.longitude = longitude
            }

            // Only tag ids are saved; restoreTags looks them up again.
            if (entryTagList.isValid && entryTagList.size > 0) {
                val realm = Realm.getDefaultInstance()
                try {
                    val tags = ArrayList<String>()

                    for (tag in entryTagList) {
                        tags.add(tag.id)
                    }
                    savedInstanceState.putStringArrayList("tags", tags)
                    realm.close()
                } catch (e: Exception) {
                    if (!realm.isClosed) {
                        realm.close()
                    }
                    e.printStackTrace()
                }
            }

            entry.id = id
            savedInstanceState.putString("savedEntryData", gson.toJson(entry))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun receiveLocation(location: SavedLocation) {
        EntryLocationTracker.receiveLocation(this, location)
    }

    /**
     * Saves the form inside one Realm transaction. A new entry updates the draft row or creates
     * one with a random UUID; edits and segments fill a detached LogEntry that the edit or segment
     * helper copies onto the stored entry. With isFinish false it is a draft save that leaves the
     * screen open and remembers the row id; with true it saves photos and leaves the screen.
     */
    fun saveEntry(isFinish: Boolean) {
        val realm = Realm.getDefaultInstance()
        isFieldRequired = false

        try {
            // A second call while a save is finishing only closes its Realm.
            if (!isFinished) {
                val switchLocation = findViewById<SwitchCompat>(R.id.switch_location_inc)
                val locationEnabled: Boolean = switchLocation.isChecked
                isFinished = true
                realm.beginTransaction()

                val entry: LogEntry
                // Edits and segments must not create a row, so their data goes into an unmanaged
                // LogEntry.
                if (isEdited || isSegment) {
                    entry = LogEntry()
                } else {
                    if (savedEntryID.isNotEmpty()) {
                        val savedEntry = realm.where(LogEntry::class.java).equalTo("id", savedEntryID).findFirst() as LogEntry?

                        if (savedEntry != null) {
                            entry = savedEntry
                        } else {
                            entry = realm.createObject(LogEntry::class.java, UUID.randomUUID().toString())
                        }
                    } else {
                        entry = realm.createObject(LogEntry::class.java, UUID.randomUUID().toString())
                    }
                }

                // finalizeData runs inside the transaction, and dictionary appends made there
                // commit with it; a null result cancels everything and allows another attempt.
                val jsonData = finalizeData()
                if (jsonData == null) {
                    realm.cancelTransaction()
                    isFinished = false
                    realm.close()
                    return
                }
                entry.jsonData = jsonData

                try {
                    // A tag list that is no longer valid is rebuilt by id through restoreTags
                    // before being assigned.
                    if (entryTagList.isValid) {
                        entry.tags = entryTagList
                    } else {
                        val tags = ArrayList<String>()
                        for (tag in realm.copyFromRealm(entryTagList)) {
                            tags.add(tag.id)
                        }

                        restoreTags(tags)
                        entry.tags = entryTagList
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Photos are saved only when finishing, so a draft save doesn't write image files.
                if (isFinish) {
                    val imagePaths = CommonMethods.saveImages(this)
                    val jPhotoArray = JSONArray()
                    for (path in imagePaths) {
                        jPhotoArray.put(path)
                    }
                    if (jPhotoArray.length() > 0) {
                        entry.jsonPhotoPaths = jPhotoArray.toString()
                    }
                }

                val rb = findViewById<RatingBar>(R.id.rb_rating)
                var rating = rb.rating
                // An unrated entry is stored as one star; forms without a rating store 0.
                if (rating == 0f) {
                    rating = 1f
                }
                if (!formData.isRatingIncluded) {
                    rating = 0f
                }
                entry.type = form
                // New entries always get a date; edits only when one was picked, and segments get
                // theirs from saveSegmentEntry.
                if (!isEdited && !isSegment || isEdited && customDate != null) {
                    if (customDate != null) {
                        entry.date = customDate
                    } else {
                        val cal = Calendar.getInstance()
                        entry.date = cal.time
                    }
                }
                if (formData.isRatingIncluded && !isSegment) {
                    entry.starLevel = rating
                }
                // Edits without a custom place fill in the tracked position only when the stored
                // entry had none and the switch is on; saveEditedEntry then applies the final
                // rule.
                if (isEdited && !isCustomLocation) {
                    if (loadedEntry!!.latitude == 0.0 && loadedEntry!!.longitude == 0.0 && locationEnabled) {
                        entry.longitude = longitude
                        entry.latitude = latitude
                    }
                } else if (isSegmentEdit && !isCustomLocation) {
                    // Segment edits use the tracked position, or the segment's own coordinates
                    // when those are kept; with the switch off they are cleared.
                    if (!isSegmentLocation) {
                        if (locationEnabled) {
                            entry.longitude = longitude
                            entry.latitude = latitude
                        } else {
                            entry.longitude = 0.0
                            entry.latitude = 0.0
                        }
                    } else {
                        if (locationEnabled) {
                            entry.longitude = segLongitude
                            entry.latitude = segLatitude
                        } else {
                            entry.longitude = 0.0
                            entry.latitude = 0.0
                        }
                    }
                } else if (isCustomLocation && locationEnabled) {
                    entry.longitude = customLongitude
                    entry.latitude = customLatitude
                } else {
                    if (locationEnabled) {
                        entry.longitude = longitude
                        entry.latitude = latitude
                    } else {
                        entry.longitude = 0.0
                        entry.latitude = 0.0
                    }
                }
                // Accuracy is stored even when coordinates were cleared.
                entry.accuracy = accuracy.toDouble()
                entry.comment = comment
                entry.file = formJSON!!.getString("File")

                if (this.locationName != null) {
                    // A place name is only attached to a saved position, never to 0.0, 0.0.
                    if (!(entry.longitude == 0.0 && entry.latitude == 0.0)) {
                        entry.place = this.locationName!!
                    }
                }

                val formattedTags = EntryTagLoader.tagsToText(this)
                val sb = StringBuilder()
                if (searchableText.isNotEmpty()) {
                    sb.append(searchableText)
                }
                if (formattedTags.isNotEmpty()) {
                    sb.append(" ").append(formattedTags.trim())
                }

                // The search text is the answers followed by the tag names, trimmed.
                entry.setKvp(sb.toString().trim())

                if (isSegment) {
                    saveSegmentEntry(realm, entry, jsonData, isSegment)
                } else if (isEdited) {
                    saveEditedEntry(realm, entry, loadedEntry, locationEnabled)
                }

                // Recent forms are recorded and the shared photo list cleared only after the
                // commit succeeds.
                realm.commitTransaction()
                addRecentForm()
                realm.close()
                ActivityMain.getPhotoList().clear()

                if (isEdited) {
                    AnalyticsTracker.sendStat(application, "entry", "Entry edited")
                } else if (isSegment && !isSegmentEdit) {
                    AnalyticsTracker.sendStat(application, "entry", "Segment added")
                } else if (isSegment) {
                    AnalyticsTracker.sendStat(application, "entry", "Segment edited")
                } else {
                    if (!isForWidget) {
                        AnalyticsTracker.sendStat(application, "entry", "Entry added")
                        InstallReferrerUtils.sendStatEntryAdded(this)
                    } else {
                        AnalyticsTracker.sendStat(application, "entry", "Entry added from widget")
                    }
                    // Kiosk entry counts are updated only for brand-new entries.
                    EntryKioskMode.updateLatestEntriesCount(this, entry)
                }

                if (isFinish) {
                    finishActivity(entry)
                } else {
                    // A draft save resets the guards so a later save can run, and remembers the
                    // row for reuse.
                    isFieldRequired = false
                    isFinished = false

                    if (entry.isValid) {
                        savedEntryID = entry.id
                    }
                }
            } else {
                realm.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (!realm.isClosed) {
                // A failed save rolls back and clears isFinished so the user can retry.
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                    isFinished = false
                }
                realm.close()
            }
        }
    }

    companion object {
        var isSaveIgnored: Boolean = false

        /**
         * Hides the soft keyboard now and switches the window back to always-visible input mode
         * 500 ms later, so only the first automatic popup is suppressed.
         */
        fun preventKeyboardShowing(activity: Activity) {
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

            Handler().postDelayed({
                activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }, 500)
        }
    }
}
