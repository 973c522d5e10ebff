/*
 * Shows per-field statistics for the journal entries of one form type in a full-screen dialog.
 * Numeric fields get line charts; choice fields, tags and star ratings get horizontal bar charts.
 * A date spinner, or a calendar dialog for custom ranges, sets dateRange. loadStats then queries
 * Realm for entries in the window, the last entry before it, and an earlier window of the same
 * length for comparison. addStatData and getStats parse each entry's JSON into per-key Entry
 * lists, with addBarEntry and addEntry counting choice answers, and showStat turns each list into
 * a chart card kept in chartMap and reused on the next reload. Realm is opened in onViewCreated
 * before the first load and closed in onDestroy.
 */
package dialogs.misc.details

import activities.ActivityEntryDetails
import activities.abstracts.AbstractActivity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.utils.EntryXComparator

import database.JournalTag
import database.LogEntry

import dialogs.FullScreenDialog
import dialogs.misc.filters.DialogEntryFilter
import dialogs.misc.settings.misc.DialogCalendarView

import io.realm.Realm
import io.realm.Sort

import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import mirovan.tpsllc.peiggs.mirovan.R

import org.json.JSONArray
import org.json.JSONObject

import utilities.app.BaseApp
import utilities.misc.AdPresenter
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods
import utilities.misc.GraphUtils

import views.ViewBuilder

/**
 * Holds the state of the current load in the fields below. loadStats clears nameMap, lastPointMap
 * and unitMap on each run, while fieldMap, chartMap and hasStatData live as long as the dialog, so
 * chart cards and categories carry over between reloads.
 */
class DialogStats : FullScreenDialog() {
    lateinit var realm: Realm
    lateinit var layout: View
    /**
     * Last spinner position other than the custom range; setDateRangeSelected puts the spinner
     * back on it when the calendar dialog returns null.
     */
    private var previousSelection = 0
    /**
     * Window length in days, or one of the companion sentinels customRange, lifetimeRange or
     * sequentialRange; loadStats overwrites the lifetime and custom sentinels with a real day
     * count before charting.
     */
    private var dateRange = 7F

    private var nameMap = HashMap<String, String>()
    /**
     * Maps a stat key to its field category. The first category recorded for a key is kept, and
     * showStat reads it to style rating and mood charts.
     */
    private var fieldMap = HashMap<String, String>()
    /**
     * Chart card per stat key; showStat reuses it on later reloads and shareStats walks it,
     * reading each view's tag to know which chart it holds.
     */
    private var chartMap = HashMap<String, View>()
    private var unitMap = HashMap<String, String>()
    /**
     * Y value of the latest entry before the window for each numeric key; showStat uses it as the
     * height of the padding point at x = 1.
     */
    private var lastPointMap = HashMap<String, Float>()

    /**
     * Becomes true after the first card is created; that card goes to the top of the stat list and
     * later cards are appended.
     */
    private var hasStatData = false
    /**
     * Set when the window held no entries, so bar charts are drawn with zero-valued bars.
     */
    private var isNoStats = false
    private var isCustomDate = false
    private var isLifeTimeRange = false
    /**
     * Custom range from the calendar dialog, first date then second; the custom query uses these
     * instants as they are, without moving them to day bounds.
     */
    var datePair: Pair<Date, Date>? = null

    /**
     * Form type whose LogEntry rows are charted; every query filters on it, so it has to be set
     * before onViewCreated runs loadStats.
     */
    lateinit var form: String

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving form lets restoreState rebuild the dialog for the same type after recreation.
        outState.putString("form", form)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        restoreState(savedInstanceState)
        layout = inflater.inflate(R.layout.dialog_stats, container, false)
        AnalyticsTracker.sendStat(nonNullActivity.application, "statistics", "Dialog opened")

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Realm is opened before the spinner setup because the first loadStats and the spinner
        // listener both query it; onDestroy closes it.
        realm = Realm.getDefaultInstance()

        setupDateSpinner()
        loadStats()

        if (!BaseApp.isKiosk)
            AdPresenter.showAd(nonNullActivity, view.findViewById<CardView>(R.id.ad_card))
    }

    override fun onDestroy() {
        AdPresenter.destroyAd()

        if (!realm.isClosed)
            realm.close()

        super.onDestroy()
    }

    /**
     * Settings opens the line style chooser and share exports the chart cards; any other item goes
     * to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> showOptionsDialog()
            R.id.action_share_stat -> shareStats(nonNullActivity)
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun getMenuID(): Int {
        return R.menu.menu_stats
    }

    override fun getTitleID(): Int {
        return R.string.stats
    }

    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            form = savedInstanceState.getString("form", "")
        }
    }

    private fun setupDateSpinner() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
        val dateSpinner = layout.findViewById<Spinner>(R.id.spinner_stat_date)
        // The adapter lists the interval strings whose positions applyDateRange maps to ranges.
        dateSpinner.adapter = DialogEntryFilter.setupSpinnerAdapter(activity, nonNullActivity.resources.getStringArray(R.array.stat_intervals))
        // The stored position is applied directly rather than through the listener; position 6 is
        // never written to prefs, so start-up never opens the calendar dialog.
        val selection = prefs.getInt("date range", 0)
        dateSpinner.setSelection(selection, false)
        applyDateRange(selection)
        dateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                applyDateRange(position)
                // The custom position neither persists nor reloads here; the calendar dialog's
                // callback into setDateRangeSelected reloads once a range comes back.
                if (position != 6) {
                    previousSelection = position
                    prefs.edit().putInt("date range", position).apply()
                    loadStats()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
    }

    /**
     * Maps a spinner position to dateRange. Positions 4 and 5 store sentinels that loadStats
     * recognises. Position 6 stores customRange, marks the range custom and opens the calendar
     * dialog, whose result arrives through DateRangeListener.
     */
    private fun applyDateRange(position: Int) {
        isCustomDate = false
        when (position) {
            0 -> dateRange = 7F              // Last 7 days
            1 -> dateRange = 30F             // Last 30 days
            2 -> dateRange = 180F            // Last 180 days
            3 -> dateRange = 365F            // Last 365 days
            4 -> dateRange = lifetimeRange   // Lifetime
            5 -> dateRange = sequentialRange // Sequential
            6 -> {
                dateRange = customRange      // Custom range
                isCustomDate = true
                val mDialogCalendarView = DialogCalendarView.showDialog(nonNullActivity, true)
                mDialogCalendarView.form = form
                mDialogCalendarView.dateRangeListener = object : DateRangeListener {
                    override fun setDateRange(dateRange: Pair<Date, Date>?) {
                        setDateRangeSelected(dateRange)
                    }
                }
            }
        }
    }

    /**
     * Receives the calendar result. A pair is stored, shown on the spinner's selected row as two
     * short dates joined by a dash, and charted by loadStats. Null moves the spinner back to
     * previousSelection, whose listener then reapplies that range and reloads.
     */
    fun setDateRangeSelected(dateRange: Pair<Date, Date>?) {
        val spinner = layout.findViewById<Spinner>(R.id.spinner_stat_date)
        if (dateRange != null) {
            datePair = dateRange
            val dateFormat: DateFormat = DateFormat.getDateInstance(
                    DateFormat.SHORT, AbstractActivity.locale)
            val firstDate: String = dateFormat.format(dateRange.first)
            val secondDate: String = dateFormat.format(dateRange.second)
            val lbl = spinner.selectedView.findViewById<TextView>(journald.com.techproductstrategy.www.R.id.lbl_list_item)
            lbl.text = "$firstDate - $secondDate"
            loadStats()
        } else spinner.setSelection(previousSelection)
    }

    /**
     * Line style chooser. The radio matching the stored lineType (0 linear, 1 bezier, 2 stepped)
     * starts checked. Tapping a label checks only its radio, stores its number, reloads every
     * chart and closes the dialog shortly after.
     */
    private fun showOptionsDialog() {
        val view = nonNullActivity.layoutInflater.inflate(R.layout.dialog_stat_options, null)
        val mAlertBuilder = AlertDialog.Builder(nonNullActivity, R.style.dialog_theme)
        mAlertBuilder.setView(view)
        mAlertBuilder.setCustomTitle(CommonMethods.createDialogTitle(nonNullActivity,
                nonNullActivity.resources.getString(R.string.line_type)))
        val dialog = mAlertBuilder.create()
        dialog.show()

        val mLinear = view.findViewById<TextView>(R.id.lbl_linear)
        val mBez = view.findViewById<TextView>(R.id.lbl_bezi)
        val mStepped = view.findViewById<TextView>(R.id.lbl_stepped)

        val mLinearButton = view.findViewById<RadioButton>(R.id.rb_linear)
        val mBezButton = view.findViewById<RadioButton>(R.id.rb_bezi)
        val mSteppedButton = view.findViewById<RadioButton>(R.id.rb_stepped)

        val prefs = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
        when (prefs.getInt("lineType", 0)) {
            0 -> {
                mLinearButton.isChecked = true
                // jumpDrawablesToCurrentState shows the initial check without its animation.
                mLinearButton.jumpDrawablesToCurrentState()
            }
            1 -> {
                mBezButton.isChecked = true
                mBezButton.jumpDrawablesToCurrentState()
            }
            2 -> {
                mSteppedButton.isChecked = true
                mSteppedButton.jumpDrawablesToCurrentState()
            }
        }

        // Dismissal is posted to the main looper and runs 400 ms after the tap, after loadStats
        // has already redrawn the charts.
        fun dismissDialog() {
            Handler(Looper.getMainLooper()).postDelayed({
                dialog.dismiss()
            }, 400)
        }

        mLinear.setOnClickListener {
            mLinearButton.isChecked = true
            mBezButton.isChecked = false
            mSteppedButton.isChecked = false
            prefs.edit().putInt("lineType", 0).apply()
            loadStats()
            dismissDialog()
        }

        mBez.setOnClickListener {
            mLinearButton.isChecked = false
            mBezButton.isChecked = true
            mSteppedButton.isChecked = false
            prefs.edit().putInt("lineType", 1).apply()
            loadStats()
            dismissDialog()
        }

        mStepped.setOnClickListener {
            mLinearButton.isChecked = false
            mBezButton.isChecked = false
            mSteppedButton.isChecked = true
            prefs.edit().putInt("lineType", 2).apply()
            loadStats()
            dismissDialog()
        }
    }

    /**
     * Rebuilds every stat for the current range. It sets the window bounds and turns lifetime and
     * custom sentinels into day counts. It feeds each entry in range to addStatData with its
     * position as index, adds the last earlier entry with index -1 and a comparison window, then
     * calls showStat per key in first-seen order. With no entries in range, one entry of the form
     * is fed with index -8 so its fields still get charts.
     */
    private fun loadStats() {
        isNoStats = false
        nameMap.clear()
        lastPointMap.clear()
        unitMap.clear()
        // Keys in the order they were first met; this fixes the order of the chart cards.
        val keyOrder = ArrayList<String>()

        // The window runs from greaterCalendar at 00:00:00 to lesserCalendar at 23:59:59; both
        // start at today, or at the two custom dates when a custom pair exists.
        val greaterCalendar = Calendar.getInstance()
        val lesserCalendar = Calendar.getInstance()
        if (isCustomDate && datePair != null) {
            greaterCalendar.time = datePair!!.first
            lesserCalendar.time = datePair!!.second
        }

        greaterCalendar[Calendar.HOUR_OF_DAY] = 0
        greaterCalendar[Calendar.MINUTE] = 0
        greaterCalendar[Calendar.SECOND] = 0

        lesserCalendar[Calendar.HOUR_OF_DAY] = 23
        lesserCalendar[Calendar.MINUTE] = 59
        lesserCalendar[Calendar.SECOND] = 59

        // Both flags are taken before the branches below replace a lifetime or custom dateRange
        // with a day count.
        val isAll = dateRange == sequentialRange
        isLifeTimeRange = dateRange == lifetimeRange

        // Lifetime spans from the oldest entry of the form through today; the query reads the
        // first sorted result, so at least one entry of the form must exist. Example: an oldest
        // entry three days ago gives a dateRange of 4.
        if (isLifeTimeRange) {
            val firstDate = realm.where(LogEntry::class.java)
                    .equalTo("type", form)
                    .findAllSorted("date", Sort.ASCENDING)[0]!!.date
            dateRange = getDaysBetween(firstDate!!).toFloat()
        } else if (isCustomDate && datePair != null) {
            val firstDate = datePair?.first
            // Example: a custom pair on the same day gives 1, and a second date four days after
            // the first gives 5.
            dateRange = getDaysBetweenRange(firstDate!!, datePair!!.second).toFloat()
        }

        // Example: for 7 days the start moves back to midnight seven days ago, so the window
        // covers those seven days plus today.
        if (!isAll && !isCustomDate)            // Don't substract the date range if the user selected sequential or custom
            greaterCalendar.add(Calendar.DAY_OF_MONTH, -dateRange.toInt())

        // Sequential takes every entry in date order, so each entry's position becomes its x
        // value; custom uses the raw pair, and the other ranges use the day-aligned bounds above.
        val mData = if (dateRange == sequentialRange) {
            realm.where(LogEntry::class.java)
                    .equalTo("type", form)
                    .findAllSorted("date", Sort.ASCENDING)
        } else {
            if (isCustomDate && datePair != null) {
                realm.where(LogEntry::class.java)
                        .equalTo("type", form)
                        .between("date", datePair!!.first, datePair!!.second)
                        .findAll()
            } else {
                realm.where(LogEntry::class.java)
                        .equalTo("type", form)
                        .between("date", greaterCalendar.time, lesserCalendar.time)
                        .findAll()
            }
        }

        val statMap = HashMap<String, MutableList<Entry>>()     // A Map to stores the values of each Stat
        val comparisonMap = HashMap<String, MutableList<Entry>>() // A Map to store data to compare against -- ex: if the user is viewing the last 7 days, store the data from 14 days to 7 days
        val choicesMap = HashMap<String, MutableList<String>>() // A Map to store all possible values of each choice stat

        // Go through each log entry inside the selected date range and sort its fields into statMap
        if (mData.isNotEmpty()) {
            val mCount = mData.size
            for (i in 0 until mCount) {
                val mEntry = mData[i]
                // The loop position is passed as index; non-negative indexes add points, and in
                // sequential mode the index is also the x value.
                addStatData(keyOrder, statMap, choicesMap, mEntry!!, i)
            }

            // Add the last entry before the date range as the starting point
            if (!isAll && !isLifeTimeRange) {
                // This entry is fed with index -1, which only fills lastPointMap, so the first
                // chart point starts at the last known value instead of zero. Sequential and
                // lifetime ranges skip it because they already cover every earlier entry.
                val mLastEntry = realm.where(LogEntry::class.java)
                        .equalTo("type", form)
                        .lessThan("date", greaterCalendar.time)
                        .findAllSorted("date", Sort.DESCENDING).firstOrNull()
                if (mLastEntry != null) {
                    addStatData(keyOrder, statMap, choicesMap, mLastEntry, -1)
                }
            }

            // Let's populate the comparisonMap
            if (!isAll && !isLifeTimeRange) {
                // The comparison window has the same length and ends where the current one starts.
                // For 7 days it runs from midnight fourteen days ago to midnight seven days ago.
                // It shares keyOrder and choicesMap, so keys met only here have no statMap list
                // and showStat draws nothing for them, while their answers still become bar
                // labels.
                val tempCalendar = Calendar.getInstance()
                tempCalendar.time = greaterCalendar.time
                tempCalendar.add(Calendar.DAY_OF_MONTH, -dateRange.toInt())
                val comparisonData = realm.where(LogEntry::class.java)
                        .equalTo("type", form)
                        .between("date", tempCalendar.time, greaterCalendar.time)
                        .findAll()
                val comparisonCount = comparisonData.size
                for (i in 0 until comparisonCount) {
                    val mEntry = comparisonData[i]
                    addStatData(keyOrder, comparisonMap, choicesMap, mEntry!!, i)
                }
            }

        } else {                                                                // No data found between selected date range
            // Even with an empty window, the last earlier entry fills lastPointMap for the padding
            // point.
            if (!isAll && !isLifeTimeRange) {
                val mLastEntry = realm.where(LogEntry::class.java)
                        .equalTo("type", form)
                        .lessThan("date", greaterCalendar.time)
                        .findAllSorted("date", Sort.DESCENDING).firstOrNull()
                if (mLastEntry != null)
                    addStatData(keyOrder, statMap, choicesMap, mLastEntry, -1)
            }

            // Handle the "No Stat Found" text messages
            isNoStats = true    // Used below to draw empty charts when there is no data
            // findFirst gives the first entry Realm returns for the form; index -8 makes getStats
            // register its numeric keys with empty lists and count its choice answers, so the
            // form's fields still get cards. An entry of the form must exist here.
            val mLastEntry = realm.where(LogEntry::class.java)
                    .equalTo("type", form)
                    .findFirst()
            addStatData(keyOrder, statMap, choicesMap, mLastEntry!!, -8) // Create a fake entry to start off the No Stats Found LineChart
        }

        // Now process the statMap data and create the stats
        for (key: String in keyOrder) { // For each stat
            val utils = GraphUtils()
            val tempList: List<Entry>? = comparisonMap[key]
            val avg: Pair<String?, Float>? = tempList?.let { utils.getAverage(nonNullActivity, it, 0, 0, "") }
            val mCategory = fieldMap[key]
            if (mCategory == "SingleChoice" || mCategory == "SingleChoiceCheck" || mCategory == "DropdownView" || mCategory == "Tags" || mCategory == "StarLevel")
                showStat(key, statMap, avg?.second, false, choicesMap, mCategory)
            else
                showStat(key, statMap, avg?.second, true, choicesMap, mCategory)
        }
    }

    // Processes getStats and builds statMap and choicesMap
    private fun addStatData(keyOrder: ArrayList<String>,
                            statMap: HashMap<String, MutableList<Entry>>,
                            choicesMap: HashMap<String, MutableList<String>>,
                            entry: LogEntry,
                            index: Int) {
        // Index rules shared with getStats: 0 and above is a point inside the window, -1 is the
        // last entry before it (value only), and -2 or below registers keys without adding numeric
        // points. A null JSONData or a missing Items array throws into the catch, so that entry
        // adds nothing.
        try {
            val mItems = JSONObject(entry.JSONData!!)
            val mFieldArray = mItems.getJSONArray("Items")
            if (mFieldArray.length() > 0) {
                // Top-level items are dated by the entry itself.
                getStats(mFieldArray, keyOrder, statMap, choicesMap, entry, entry.date, index)
            }

            if (mItems.has("Segments")) {
                val mSegmentArray = mItems.getJSONArray("Segments")
                if (mSegmentArray.length() > 0) {
                    val mCount = mSegmentArray.length()
                    for (i in 0 until mCount) {
                        val mSegment = mSegmentArray.getJSONObject(i)
                        if (mSegment.has("Items")) {
                            // Each segment has its own date string in a fixed US-locale pattern
                            // and is charted on that date. A string that fails to parse throws
                            // into the outer catch, which drops the remaining segments, tags and
                            // rating of this entry.
                            val segmentDateString = mSegment.getString("Date")
                            val segmentDateFormat = SimpleDateFormat("yyyy-MM-dd EEEE h:mm a", Locale.US)
                            val segmentDate = segmentDateFormat.parse(segmentDateString)
                            val mSegmentItemArray = mSegment.getJSONArray("Items")
                            getStats(mSegmentItemArray, keyOrder, statMap, choicesMap, entry, segmentDate, index)
                        }
                    }
                }
            }

            if (index >= 0) { // Process tags and star level

                // Each tag title counts as one answer under a single localised tags key, and the
                // star level counts as its whole-number string under the rating key; nameMap maps
                // each key to itself for the card title.
                val mTagList = entry.tags
                if (mTagList.isNotEmpty()) {
                    for (tag: JournalTag in mTagList) {
                        val desc = tag.title
                        val key = nonNullActivity.getString(R.string.object_tags)
                        nameMap[key] = key
                        addBarEntry(desc, key, "Tags", keyOrder, statMap, choicesMap)
                    }
                }

                if (entry.starLevel > 0) {
                    val desc = entry.starLevel.toInt().toString()
                    val key = nonNullActivity.getString(R.string.field_rating)
                    nameMap[key] = key
                    addBarEntry(desc, key, "StarLevel", keyOrder, statMap, choicesMap)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // Converts the numeric and choice fields of an entry into chart points
    private fun getStats(mFieldArray: JSONArray,
                         keyOrder: ArrayList<String>,
                         statMap: HashMap<String, MutableList<Entry>>,
                         choicesMap: HashMap<String, MutableList<String>>,
                         entry: LogEntry,
                         entryDate: Date?,
                         index: Int) {
        // convert to a mEntry point to be used to create the graph
        val mCount = mFieldArray.length()
        for (i in 0 until mCount) {
            val mItem = mFieldArray.getJSONObject(i)
            var category = mItem.getString("Type")
            val desc: String = mItem.getString("Desc")
            // The key joins Desc with the stored Type, taken before a mood rating is relabelled
            // MoodView, so renaming the category does not change the key.
            val key: String = desc + category
            if (mItem.has("RatingType") && mItem.getString("RatingType") == "mood") {
                category = "MoodView"
            }

            // Numeric charts cover sliders, ratings, moods and any item with UnitText. The answer
            // is parsed as a float; an unparsable answer throws into the catch below, so only that
            // item is skipped.
            if (category == "SliderView"
                    || mItem.has("UnitText")
                    || category == "RatingView"
                    || category == "MoodView") {
                var value: String
                try {
                    value = mItem.getString("Answer")
                    if (value.isNotEmpty()) {
                        // Index -1 is excluded, so the entry before the window never creates a new
                        // key or category.
                        if (index >= 0 || index <= -2) {
                            // Add the key to the keyOrder list
                            if (!statMap.containsKey(key)) {
                                if (!keyOrder.contains(key))
                                    keyOrder.add(key)
                                statMap[key] = ArrayList()
                                nameMap[key] = desc
                            }

                            if (!fieldMap.containsKey(key)) {
                                fieldMap[key] = category
                            }

                        }

                        // daysPassed counts whole days from the item's day to the day after the
                        // window end (today, or the custom end). Example: an item from today gives
                        // 1, and one from six days ago gives 7.
                        val daysPassed: Long
                        if (isCustomDate) {
                            if (entryDate != null)
                                daysPassed = getDaysBetweenRange(entryDate, datePair!!.second)
                            else {
                                daysPassed = getDaysBetweenRange(entry.date!!, datePair!!.second)
                            }
                        } else {
                            if (entryDate != null)
                                daysPassed = getDaysBetween(entryDate)
                            else {
                                daysPassed = getDaysBetween(entry.date!!)
                            }
                        }

                        val newEntry = Entry()
                        var yAxis = 0F
                        if (!TextUtils.isEmpty(value)) {
                            yAxis = value.toFloat()
                        }
                        if (yAxis > 10000000000F)
                            yAxis = 10000000000F // Cap values that are too high
                        newEntry.y = yAxis

                        // The pre-window value is kept for the padding point in showStat instead
                        // of being plotted.
                        if (index == -1) {
                            lastPointMap[key] = yAxis
                        }

                        // Date mode puts an item at x = dateRange - daysPassed + 1, clamped at 0.
                        // Example with 7 days: today is x = 7, six days ago is x = 1, and seven
                        // days ago is 0. Custom ranges use the same formula against the custom
                        // end; sequential mode uses the entry's position.
                        if ((dateRange == sequentialRange) || isCustomDate) {   // Entries are numbered unless a custom range is set
                            if (isCustomDate && datePair != null) {
                                var xPos: Float = (dateRange - daysPassed) + 1
                                if (xPos < 0) xPos = 0F
                                newEntry.x = xPos
                            } else
                                newEntry.x = index.toFloat()
                        } else {                                                // Entries are placed by date
                            var xPos: Float = (dateRange - daysPassed) + 1
                            if (xPos < 0) xPos = 0F
                            newEntry.x = xPos
                        }

                        // Only in-window entries add a point; indexes of -2 and below only record
                        // the unit, so an empty chart still has it for getAverage.
                        if (index >= 0) {
                            statMap[key]?.add(newEntry)
                            if (mItem.has("UnitText")) {
                                val mUnit = mItem.getString("UnitText")
                                unitMap[key] = mUnit
                            }
                        } else if (index <= -2) {
                            if (mItem.has("UnitText")) {
                                val mUnit = mItem.getString("UnitText")
                                unitMap[key] = mUnit
                            }
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            } else if (category == "SingleChoice"
                    || category == "SingleChoiceCheck"
                    || category == "DropdownView") {
                // Choice answers count for in-window entries and for the index -8 placeholder; the
                // pre-window entry is ignored here.
                if (index >= 0) { // We only show if within the date range
                    val desc = mItem.getString("Desc")
                    val type = mItem.getString("Type")
                    val answer = mItem.getString("Answer")
                    val key = desc + type
                    nameMap[key] = desc
                    addBarEntry(answer, key, category, keyOrder, statMap, choicesMap)
                } else if (index <= -2) {
                    val desc = mItem.getString("Desc")
                    val type = mItem.getString("Type")
                    val answer = mItem.getString("Answer")
                    val key = desc + type
                    nameMap[key] = desc
                    addBarEntry(answer, key, category, keyOrder, statMap, choicesMap)
                }
            }
        }
    }

    /**
     * Registers a choice key the first time this statMap sees it: a keyOrder slot, an empty point
     * list, an empty label list and its category. It then adds one count point per answer,
     * splitting a SingleChoiceCheck answer into several choices with getArray. An empty answer
     * adds nothing, not even the key.
     */
    private fun addBarEntry(answer: String,
                            desc: String,
                            category: String,
                            keyOrder: ArrayList<String>,
                            statMap: HashMap<String, MutableList<Entry>>,
                            choicesMap: HashMap<String, MutableList<String>>) {
        if (answer == "") return
        if (answer.isNotEmpty()) {
            if (!statMap.containsKey(desc)) {
                keyOrder.add(desc)
                statMap[desc] = ArrayList()
            }

            if (!choicesMap.containsKey(desc)) {
                choicesMap[desc] = ArrayList()
            }

            if (!fieldMap.containsKey(desc)) { // If it haven't got a mapping already
                fieldMap[desc] = category
            }

            if (category == "SingleChoiceCheck") {
                val array: ArrayList<String> = getArray(answer)
                for (choice: String in array) {
                    addEntry(desc, choice, statMap, choicesMap)
                }
            } else
                addEntry(desc, answer, statMap, choicesMap)
        }
    }

    /**
     * Each answer becomes a point with y = 1 at x = its position in choicesMap, in first-seen
     * order, so repeated answers share an x. Example: answers Yes, No, Yes give points at x 0, 1,
     * 0 and labels [Yes, No].
     */
    private fun addEntry(desc: String, answer: String, statMap: HashMap<String, MutableList<Entry>>, choicesMap: HashMap<String, MutableList<String>>) {
        val mEntry = Entry()
        if (choicesMap[desc] != null) {
            if (!choicesMap[desc]!!.contains(answer))
                choicesMap[desc]?.add(answer)
            val index = choicesMap[desc]!!.indexOf(answer).toFloat()
            mEntry.x = if (index < 0) 0F else index
        }
        mEntry.y = 1F
        statMap[desc]?.add(mEntry)
    }

    // Returns the x value of the entry with the highest count
    private fun getMostFrequentStat(mData: List<Entry>): Int  {
        var x = 0F
        var temp = 0F
        for (i in mData.indices) {
            val entry: Entry = mData[i]
            if (entry.y > temp) {
                temp = entry.y
                x = entry.x
            }
        }
        return x.toInt()
    }

    /**
     * Splits a multi-choice answer with ActivityEntryDetails.stringToArray. When that yields at
     * most one part and the text has two or more characters, the whole text becomes one choice,
     * minus its first newline if it ends with one. Otherwise the split parts are used as they are.
     */
    private fun getArray(s: String): ArrayList<String> {
        val mTemp = ActivityEntryDetails.stringToArray(s)
        val mArray = ArrayList<String>()
        if (mTemp.size <= 1 && s.length >= 2) {
            var text = s
            if (s.endsWith("\n")) {
                text = s.replaceFirst("\n".toRegex(), "")
            }
            mArray.add(text)
        } else {
            mArray.addAll(mTemp.toList())
        }

        return mArray
    }

    /**
     * Whole days from the start of date's day to the start of tomorrow plus a margin. Hour 24,
     * minute 60 and second 99 roll over in a lenient Calendar to 01:01:39 tomorrow, and toDays
     * floors the result. So today gives 1, yesterday 2 and seven days ago 8; abs keeps future
     * dates non-negative, and tomorrow gives 0.
     */
    private fun getDaysBetween(date: Date): Long {
        val earlierDate = Calendar.getInstance()
        earlierDate.time = date
        earlierDate[Calendar.HOUR_OF_DAY] = 0
        earlierDate[Calendar.MINUTE] = 0
        earlierDate[Calendar.SECOND] = 0

        val endDate = Calendar.getInstance()
        endDate[Calendar.HOUR_OF_DAY] = 24
        endDate[Calendar.MINUTE] = 60
        endDate[Calendar.SECOND] = 99
        val diff = abs(endDate.timeInMillis - earlierDate.timeInMillis)
        return TimeUnit.MILLISECONDS.toDays(diff)
    }

    /**
     * Same rule as getDaysBetween but measured to the day after date2. Example: date1 and date2 on
     * the same day give 1; date2 four days after date1 gives 5.
     */
    private fun getDaysBetweenRange(date1: Date, date2: Date): Long {
        val earlierDate = Calendar.getInstance()
        earlierDate.time = date1
        earlierDate[Calendar.HOUR_OF_DAY] = 0
        earlierDate[Calendar.MINUTE] = 0
        earlierDate[Calendar.SECOND] = 0

        val endDate = Calendar.getInstance()
        endDate.time = date2
        endDate[Calendar.HOUR_OF_DAY] = 24
        endDate[Calendar.MINUTE] = 60
        endDate[Calendar.SECOND] = 99
        val diff = abs(endDate.timeInMillis - earlierDate.timeInMillis)
        return TimeUnit.MILLISECONDS.toDays(diff)
    }

    /**
     * Draws one stat card for key. It finds or creates the card's view, sorts the points by x and
     * pads the ends in date modes. It then runs GraphUtils over the list, writes the summary and
     * percentage labels and draws a line chart, or a bar chart for choice keys. A key without a
     * list in keys draws nothing.
     */
    private fun showStat(key: String, keys: HashMap<String, MutableList<Entry>>, mAverage: Float?, shouldShowGraph: Boolean, choicesMap: HashMap<String, MutableList<String>>, category: String?) {
        val utils = GraphUtils()
        val mEmptyPoint = Entry()
        // Padding points sit at the first day (x = 1) and the last (x = dateRange), so a line
        // chart spans the whole window even when no data falls on its ends.
        mEmptyPoint.x = 1F
        mEmptyPoint.y = 0F

        val mEmptyPoint2 = Entry()
        mEmptyPoint2.x = dateRange
        mEmptyPoint2.y = 0F

        val list: MutableList<Entry>? = keys[key]
        if(list != null) {
            if (list.size > 0) {
                layout.findViewById<TextView>(R.id.lbl_no_stats_found).visibility = View.GONE
                layout.findViewById<ImageView>(R.id.iv_no_stats_found).visibility = View.GONE
            }

            // Cards are reused by key, so a reload rewrites the existing card instead of adding
            // another.
            val mTitleView: View = if (chartMap.containsKey(key)) {
                chartMap[key]!!
            } else {
                val view: View = ViewBuilder.createLineGraph(activity)
                // The first card created goes to index 0, above whatever the stat list already
                // holds; later cards are appended.
                if (!hasStatData)
                    layout.findViewById<LinearLayout>(R.id.ll_stat_data).addView(view, 0)
                else
                    layout.findViewById<LinearLayout>(R.id.ll_stat_data).addView(view)

                hasStatData = true
                layout.findViewById<TextView>(R.id.lbl_no_stats_found).visibility = View.GONE
                layout.findViewById<ImageView>(R.id.iv_no_stats_found).visibility = View.GONE
                view
            }
            val title = mTitleView.findViewById<TextView>(R.id.lbl_stat_title)
            title.text = nameMap[key]

            Collections.sort(list, EntryXComparator()) // Sort the array in X axis order

            var viewType = 0 // 0 = general, 1 = rating, 2 = mood
            if (fieldMap[key] == "RatingView")
                viewType = 1
            if (fieldMap[key] == "MoodView")
                viewType = 2

            var pointsAdded = 0

            // Example with 7 days and points at x = 3 and 5: a point at x = 1 goes first and one
            // at x = 7 last, giving 1, 3, 5, 7 and pointsAdded = 2. Rating and mood pads use y =
            // 1, others 0, and the first pad takes the pre-window value from lastPointMap when one
            // exists. Bar charts are never padded.
            if (dateRange != sequentialRange) {      // Pad empty points at the start and end of the chart

                val showFirstPoint: Boolean = if(list.isEmpty()) true else list.first().x != 1f

                val showLastPoint: Boolean = if(list.isEmpty()) true else list.last().x != dateRange

                if (showFirstPoint && shouldShowGraph) {
                    if (viewType == 1 || viewType == 2) {
                        mEmptyPoint.y = 1f
                        list.add(0, mEmptyPoint)
                    } else {
                        list.add(0, mEmptyPoint)
                    }

                    if(lastPointMap.containsKey(key)) {
                        val lastY = lastPointMap[key]
                        if(lastY != null)
                            mEmptyPoint.y = lastY
                    }
                    pointsAdded += 1
                }

                if (showLastPoint && shouldShowGraph) {
                    if (viewType == 1 || viewType == 2) {
                        mEmptyPoint2.y = 1f
                        list.add(list.size, mEmptyPoint2)
                    } else {
                        list.add(list.size, mEmptyPoint2)
                    }
                    pointsAdded += 1
                }
            }

            // The list is now in X order
            val barGraphData = ArrayList<String>()
            // barGraphData starts as the choice labels in first-seen order, matching the x values
            // addEntry gave each answer.
            if(shouldShowGraph)
                utils.averageXEntries(list, false)
            else {
                utils.averageXEntries(list, true)
                if (choicesMap[key] != null)
                    barGraphData.addAll(choicesMap[key]!!)
            }

            val units = unitMap[key]
            // The summary comes from GraphUtils.getAverage with the pad count and units. Line
            // cards show its text, and bar cards show the label of the highest bar when that index
            // has a label.
            val average: Pair<String?, Float> = utils.getAverage(nonNullActivity, list, pointsAdded, viewType, units)
            if(shouldShowGraph) {
                val mLineStat = mTitleView.findViewById<TextView>(R.id.lbl_stat_data)
                mLineStat.text = average.first
            } else {
                val mostFrequentIndex = getMostFrequentStat(list)
                if(mostFrequentIndex < barGraphData.size) {
                    val mLineStat = mTitleView.findViewById<TextView>(R.id.lbl_stat_data)
                    mLineStat.text = nonNullActivity.getString(R.string.stat_most_frequent, barGraphData[mostFrequentIndex])
                }
            }

            val percentLabel = mTitleView.findViewById<TextView>(R.id.lbl_percentage)
            val caption = mTitleView.findViewById<TextView>(R.id.lbl_cap)
            caption.visibility = View.VISIBLE

            // The percentage compares this window's average with the comparison window's. Without
            // comparison data it reads 0%, and sequential, lifetime and bar cards hide it and its
            // caption instead.
            if(mAverage != null && (viewType != 3 && shouldShowGraph)) {
                percentLabel.text = utils.getPercentage(nonNullActivity, mAverage, average.second)
            } else {
                percentLabel.text = "0%"
                if (dateRange == sequentialRange || isLifeTimeRange || !shouldShowGraph) { // Hide the percentage label for all view types with the data spans all entry dates
                    percentLabel.text = ""
                    caption.visibility = View.GONE
                }
            }

            if(shouldShowGraph) {
                if(isCustomDate) {
                    utils.isCustomDate = true
                    utils.datePair = datePair
                } else {
                    utils.isCustomDate = false
                    utils.datePair = null
                }
                val lineChartHisto = mTitleView.findViewById<LineChart>(R.id.chart)
                lineChartHisto.visibility = View.VISIBLE
                utils.createLineGraph(nonNullActivity, mTitleView.findViewById<LineChart>(journald.com.techproductstrategy.www.R.id.chart), list, dateRange, viewType)
                // The tag tells shareStats which chart view to capture from this card.
                mTitleView.tag = "chart"
            } else {
                if(isCustomDate) {
                    utils.isCustomDate = true
                    utils.datePair = datePair
                } else {
                    utils.isCustomDate = false
                    utils.datePair = null
                }
                val barChartHisto = mTitleView.findViewById<HorizontalBarChart>(R.id.bar_chart)
                barChartHisto.visibility = View.VISIBLE
                val layoutBarGraph = mTitleView.findViewById<RelativeLayout>(R.id.rl_chart)
                // The container height steps up with the label count; see resizeBarGraph.
                resizeBarGraph(layoutBarGraph, barGraphData.size)

                // Bar labels are reordered, ascending for StarLevel and descending otherwise. Each
                // point's x moves from its first-seen index to its label's new index, then the
                // list is sorted again. Example: first seen [No, Yes] becomes [Yes, No], so a No
                // point moves from x 0 to 1.
                if(category != null) {
                    val firstSeen = ArrayList(barGraphData)
                    if(category == "StarLevel")
                        barGraphData.sort()
                    else {
                        barGraphData.sort()
                        barGraphData.reverse()
                    }
                    for (entry: Entry in list) {
                        val seenIndex = entry.x.toInt()
                        if (seenIndex >= 0 && seenIndex < firstSeen.size)
                            entry.x = barGraphData.indexOf(firstSeen[seenIndex]).toFloat()
                    }
                    Collections.sort(list, EntryXComparator())
                }

                // With no entries in range every bar is drawn at zero, while the labels stay.
                if(isNoStats) {
                    utils.createBarGraph(nonNullActivity, mTitleView.findViewById<BarChart>(journald.com.techproductstrategy.www.R.id.bar_chart), convertToFakeBarEntries(list), dateRange, barGraphData)
                } else {
                    utils.createBarGraph(nonNullActivity, mTitleView.findViewById<BarChart>(journald.com.techproductstrategy.www.R.id.bar_chart), convertToBarEntries(list), dateRange, barGraphData)
                }
                mTitleView.tag = "bar_chart"
            }

            chartMap[key] = mTitleView // Insert the view into the Map in case we need to replace it later
        }
    }

    /**
     * Grows the bar chart container in steps by label count: 8 or more use stat_height_x2, 16 x3,
     * 22 x4, 28 x5, and 34 or more x6. Below 8 the layout keeps its height. Example: 20 labels
     * pick x3.
     */
    private fun resizeBarGraph(layout: RelativeLayout, listSize: Int) {
        if(listSize >= 34) {
            val height = nonNullActivity.resources.getDimensionPixelOffset(R.dimen.stat_height_x6)
            val newParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            layout.layoutParams = newParams
        } else if(listSize >= 28) {
            val height = nonNullActivity.resources.getDimensionPixelOffset(R.dimen.stat_height_x5)
            val newParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            layout.layoutParams = newParams
        } else if(listSize >= 22) {
            val height = nonNullActivity.resources.getDimensionPixelOffset(R.dimen.stat_height_x4)
            val newParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            layout.layoutParams = newParams
        } else if(listSize >= 16) {
            val height = nonNullActivity.resources.getDimensionPixelOffset(R.dimen.stat_height_x3)
            val newParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            layout.layoutParams = newParams
        } else if(listSize >= 8) {
            val height = nonNullActivity.resources.getDimensionPixelOffset(R.dimen.stat_height_x2)
            val newParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            layout.layoutParams = newParams
        }
    }

    /**
     * Copies each point to a BarEntry with the same x and y.
     */
    private fun convertToBarEntries(list: List<Entry>): ArrayList<BarEntry> {
        val barList = ArrayList<BarEntry>()
        for(entry: Entry in list) {
            val entry2 = BarEntry(entry.x, entry.y)
            barList.add(entry2)
        }
        return barList
    }

    /**
     * Builds one zero bar at x = 0 per point, so an empty chart keeps the point count but shows no
     * values.
     */
    private fun convertToFakeBarEntries(list: List<Entry>): ArrayList<BarEntry> {
        val barList = ArrayList<BarEntry>()
        for(entry: Entry in list) {
            val entry2 = BarEntry(0F, 0F)
            barList.add(entry2)
        }
        return barList
    }

    /**
     * Sentinel values for dateRange set by applyDateRange; loadStats and showStat compare against
     * them to choose the query, x placement and padding.
     */
    companion object {
        const val customRange = 1337F
        const val lifetimeRange = 100000F
        const val sequentialRange = 3000F
    }

    /**
     * Runs on the main dispatcher, where the chart views are read. Each card's chart is saved to a
     * file and turned into a FileProvider URI; a card whose save or URI step throws is skipped.
     * The rest go out together in one multi-image chooser.
     */
    private fun shareStats(activity: FragmentActivity) {
        GlobalScope.launch(Dispatchers.Main) {
            val fileList = ArrayList<Uri?>()
            for (key: String in chartMap.keys) {
                try {
                    var savedFile = ""
                    // The tag set in showStat picks the line chart or the horizontal bar chart to
                    // capture.
                    if (chartMap[key]!!.tag!! == "chart") {
                        savedFile = CommonMethods.saveBitmap(activity, chartMap[key]?.findViewById<LineChart>(R.id.chart)?.chartBitmap)
                    } else {
                        savedFile = CommonMethods.saveBitmap(activity, chartMap[key]?.findViewById<HorizontalBarChart>(R.id.bar_chart)?.chartBitmap)
                    }
                    val uri = FileProvider.getUriForFile(activity, "journald.com.techproductstrategy.www.fileprovider", File(savedFile))
                    fileList.add(uri)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
            shareIntent.type = "image/*"
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileList)
            try {
                startActivityForResult(Intent.createChooser(shareIntent, resources.getString(R.string.share_stats)), 1)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Callback the calendar dialog uses to return a custom range; null makes setDateRangeSelected
     * restore the previous spinner position.
     */
    interface DateRangeListener { fun setDateRange(dateRange: Pair<Date, Date>?) }
}
