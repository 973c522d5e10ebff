package dialogs.misc.settings.misc

import activities.ActivityEntryDetails
import activities.EventDecorator

import adapters.realm_adapters.AdapterEntries

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.snackbar.Snackbar
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener

import database.LogEntry

import dialogs.FullScreenDialog
import dialogs.misc.details.DialogStats

import io.realm.Realm
import io.realm.RealmResults

import java.util.Calendar
import java.util.Date

import mirovan.tpsllc.peiggs.mirovan.R

import utilities.misc.CommonMethods

/**
 * Full-screen calendar with two modes. In range mode the chosen days go to dateRangeListener. In
 * simple mode, tapping a day opens that day's entry. Days that have entries get a dot in both
 * modes.
 */
class DialogCalendarView : FullScreenDialog() {

    /**
     * When non-empty, only entries whose "type" equals this value get dots. When empty, every
     * entry does.
     */
    var form = ""

    /**
     * Set by the finish action so that onDestroy does not also report a null range.
     */
    var isDateFinished: Boolean = false
    /**
     * The first [CalendarDay] within the range of dates.
     */
    var firstDay: CalendarDay? = null
    /**
     * The last [CalendarDay] within the range of dates.
     */
    var lastDay: CalendarDay? = null
    /**
     * A callback that receives the selected date range.
     */
    var dateRangeListener: DialogStats.DateRangeListener? = null
    /**
     * The boolean flag indication whether the dialog is operating
     * in date range mode or simple calendar mode.
     */
    var isRangeMode: Boolean = false

    /**
     * Set up the [MaterialCalendarView]
     * @param view the view
     */
    private fun setupCalendar(view: View) {
        val widget = view.findViewById<MaterialCalendarView>(R.id.mcv)
        // Tapping a day opens the first entry logged on it, if there is one.
        widget.setOnDateChangedListener(OnDateSelectedListener { _, date, _ ->
            showCalendarEntry(date)
        })
        addDots(widget)
    }

    /**
     * Set up the range enabled [MaterialCalendarView]
     * @param view the view
     */
    private fun setupRangeCalendar(view: View) {
        try {
            val calendarView = view.findViewById<MaterialCalendarView>(R.id.mcv)
            // Stores the bounds of the picked range. setDateRange reads them again from the
            // widget's selected dates.
            calendarView.setOnRangeSelectedListener(OnRangeSelectedListener { widget, dates ->
                val dateStart = dates.first()
                val dateEnd = dates.last()
                firstDay = dateStart
                lastDay = dateEnd
            })
            addDots(calendarView)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Adds an [EventDecorator] that renders dots below the dates
     * in the [MaterialCalendarView] which have entries.
     */
    private fun addDots(materialCalendarView: MaterialCalendarView) {
        // Closed in the finally block, even when the query throws.
        val realm = Realm.getDefaultInstance()

        try {

            // Each day is added only once, however many entries fall on it.
            val oneDayDecorators: MutableList<CalendarDay> = ArrayList()
            val entries: RealmResults<LogEntry>

            // Create the color selectors.

            val selector_color = ArrayList<Int>()
            selector_color.add(CommonMethods.getColor(nonNullActivity, R.attr.colorAccent))

            // Empty form means no type filter.
            if (!form.isEmpty()) {
                entries = realm.where(LogEntry::class.java).equalTo("type", form).findAll()
            } else {
                entries = realm.where(LogEntry::class.java).findAll()
            }

            for (entry in entries) {
                val date = entry.date
                val cal = Calendar.getInstance()
                cal.time = date
                // Calendar.MONTH is zero-based, while CalendarDay months here are one-based. March
                // is 2 in Calendar and 3 in CalendarDay, and the reverse conversion below
                // subtracts 1.
                val day = CalendarDay.from(cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DAY_OF_MONTH))
                if (!oneDayDecorators.contains(day)) {
                    oneDayDecorators.add(day)
                }
            }
            // One decorator marks every collected day with the same accent colour.
            materialCalendarView.addDecorator(EventDecorator(selector_color, oneDayDecorators))
        } catch (exception: Exception) {
            exception.printStackTrace()
        } finally {
            realm.close()
        }
    }

    /**
     * @see FullScreenDialog.titleID
     */
    override fun getTitleID(): Int =
        if (isRangeMode) R.string.select_dates else R.string.calendar

    /**
     * @see FullScreenDialog.menuID
     */
    override fun getMenuID(): Int =
        if (isRangeMode) R.menu.menu_finish else -1

    /**
     * @see FullScreenDialog.onCreateView
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // isRangeMode must already be set when the view is created. showDialog sets it before
        // committing.
        return if (isRangeMode) {
            inflater.inflate(R.layout.dialog_calendar_range_view, container, false)

        } else {
            inflater.inflate(R.layout.dialog_calendar_view, container, false)
        }
    }

    /**
     * @see FullScreenDialog.onViewCreated
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The caller's fields (isRangeMode, form, dateRangeListener) are never written to the
        // bundle, so a recreated dialog closes itself.
        if (savedInstanceState != null) {
            finish()
        }

        if (isRangeMode) {
            setupRangeCalendar(view)
        } else {
            setupCalendar(view)
        }
    }

    /**
     * @see FullScreenDialog.onDestroy
     */
    override fun onDestroy() {
        // In range mode, closing without the finish action reports null so the caller knows no
        // range was chosen. Range mode therefore requires dateRangeListener to be set, or the !!
        // throws.
        if (isDateFinished || !isRangeMode) {
        } else
            dateRangeListener!!.setDateRange(null)
        super.onDestroy()
    }

    /**
     * @see FullScreenDialog.onOptionsItemSelected
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_finish) {
            // Must be set before setDateRange, which calls finish and so leads to onDestroy.
            isDateFinished = true
            setDateRange()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Passes the selected date range to the [dateRangeListener] as a pair of [Date] objects.
     *
     *
     * By default, the starting [Date] has a day of the month, month, and
     * year set, and the time is set for 0:00:00.
     *
     *
     * By default, the ending [Date] has a day of the month, month, and
     * year set, and the time is set for 23:59:59.
     */
    fun setDateRange() {
        //Attempt to get the calendar view.
        val mcv = if (view != null) view!!.findViewById<MaterialCalendarView>(R.id.mcv) else null
        var snackbar: Snackbar

        //Verify that the date range fields can be populated.
        if (mcv != null && !mcv.getSelectedDates().isEmpty()) {
            //Attempt to retrieve the first and last dates of the range.
            firstDay = mcv.getSelectedDates().first()
            // A single selected day yields the same start and end day. Picking the 3rd to the 5th
            // gives 00:00:00 on the 3rd through 23:59:59 on the 5th.
            lastDay = mcv.getSelectedDates().last()

            //Calendar objects that will be used to generate dates.
            val calendarStart = Calendar.getInstance()
            val calendarEnd = Calendar.getInstance()
            //Set the time for the start
            calendarStart.set(Calendar.HOUR_OF_DAY, 0)
            calendarStart.set(Calendar.MINUTE, 0)
            calendarStart.set(Calendar.SECOND, 0)
            //Set the date for the start
            if (firstDay != null) {
                calendarStart.set(Calendar.DAY_OF_MONTH, firstDay!!.day)
                calendarStart.set(Calendar.MONTH, firstDay!!.month - 1)
                calendarStart.set(Calendar.YEAR, firstDay!!.year)
            } else if (mcv.getSelectedDate() != null) {
                val day = mcv.getSelectedDate()
                calendarStart.set(Calendar.DAY_OF_MONTH, day!!.day)
                calendarStart.set(Calendar.MONTH, day.month - 1)
                calendarStart.set(Calendar.YEAR, day.year)
            }
            //Set the time for the end
            calendarEnd.set(Calendar.HOUR_OF_DAY, 23)
            calendarEnd.set(Calendar.MINUTE, 59)
            calendarEnd.set(Calendar.SECOND, 59)
            //Set the date for the end
            if (lastDay != null) {
                calendarEnd.set(Calendar.DAY_OF_MONTH, lastDay!!.day)
                calendarEnd.set(Calendar.MONTH, lastDay!!.month - 1)
                calendarEnd.set(Calendar.YEAR, lastDay!!.year)
            } else if (mcv.getSelectedDate() != null) {
                val day = mcv.getSelectedDate()
                calendarEnd.set(Calendar.DAY_OF_MONTH, day!!.day)
                calendarEnd.set(Calendar.MONTH, day.month - 1)
                calendarEnd.set(Calendar.YEAR, day.year)
            }

            //Set the range.
            dateRangeListener!!.setDateRange(Pair(calendarStart.time, calendarEnd.time))

            //Create the snackbar notification.
            snackbar = Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                    resources.getString(R.string.notify_set, resources.getString(R.string.field_date)), Snackbar.LENGTH_SHORT)
            CommonMethods.applyFontToSnackbar(nonNullActivity, snackbar)

        }
        // Runs even when nothing is selected. The listener then gets no call, because
        // isDateFinished is already true.
        finish()
    }

    /**
     * Launches the entry details activity regarding a
     * calendar [CalendarDay] selection.
     *
     * @param date a [CalendarDay] reference
     */
    internal fun showCalendarEntry(date: CalendarDay) {
        val intent = Intent(nonNullActivity, ActivityEntryDetails::class.java)
        val extras = Bundle()
        val realm = Realm.getDefaultInstance()
        // The window covers one whole day, 00:00:00 to 23:59:59, and between is inclusive at both
        // ends. If several entries fall on that day, only the first found is opened.
        try {
            // Set the query range
            val startTime = Calendar.getInstance()
            val endTime = Calendar.getInstance()
            startTime.set(Calendar.HOUR_OF_DAY, 0)
            startTime.set(Calendar.MINUTE, 0)
            startTime.set(Calendar.SECOND, 0)
            startTime.set(Calendar.DAY_OF_MONTH, date.day)
            startTime.set(Calendar.MONTH, date.month - 1)
            startTime.set(Calendar.YEAR, date.year)
            //Set the time for the end
            endTime.set(Calendar.HOUR_OF_DAY, 23)
            endTime.set(Calendar.MINUTE, 59)
            endTime.set(Calendar.SECOND, 59)
            endTime.set(Calendar.DAY_OF_MONTH, date.day)
            endTime.set(Calendar.MONTH, date.month - 1)
            endTime.set(Calendar.YEAR, date.year)

            // Execute the query
            val entry = realm.where(LogEntry::class.java).between("date", startTime.time, endTime.time).findFirst()

            // Open the entry
            if (entry != null) {
                val id = entry.id
                // Hidden entries are not opened, and nothing is shown instead.
                if (!AdapterEntries.isHidden(nonNullActivity, id)) {
                    extras.putCharSequence("id", id)
                    intent.putExtras(extras)
                    startActivity(intent)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached after any exception too, since the catch swallows it.
        realm.close()
    }

    companion object {
        /**
         * Shows the [DialogCalendarView] to the end user.
         * @param context the [FragmentActivity] in which the dialog is
         * *shown
         */
        fun showDialog(context: FragmentActivity, isDateRange: Boolean): DialogCalendarView {
            //Create the fragment and show it as a dialog.
            val view = DialogCalendarView()
            // Set before commit so that onCreateView and the title and menu getters see the right
            // mode.
            view.isRangeMode = isDateRange
            val manager = context.supportFragmentManager
            val transaction = manager.beginTransaction()
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            // commit is asynchronous. The caller can still set form and dateRangeListener on the
            // returned dialog before its view is created. The back stack entry lets Back close the
            // dialog.
            transaction.add(android.R.id.content, view)
                    .addToBackStack(context.getString(R.string.calendar))
                    .commit()
            return view
        }
    }

}
