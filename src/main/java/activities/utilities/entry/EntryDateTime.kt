/*
 * Shows and edits the date and time of an entry screen, kept in the activity's customDate.
 * loadEntryDateTime fills the labels from customDate, or from the current clock when it is null.
 * showDatePicker and showTimePicker open themed dialogs seeded from customDate. Their callbacks
 * merge the picked fields into customDate, build a snackbar and refresh the labels through
 * setEntryDate or setEntryTime. getDatePicker and getTimePicker pick a theme by API level and the
 * activity's theme flags, and both setters re-register the activity as click listener so later
 * taps reach it.
 */
package activities.utilities.entry

import activities.ActivityEntry
import activities.abstracts.AbstractActivity

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.view.ContextThemeWrapper

import com.google.android.material.snackbar.Snackbar

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import mirovan.tpsllc.peiggs.mirovan.R

import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods

@Suppress("DEPRECATION")
class EntryDateTime {
	companion object {
		/**
		 * Splits one Date across four labels in AbstractActivity.locale: the short localized time,
		 * the full month with year, a two-digit day and the full weekday name. For example, the
		 * fifth of a month shows as "05", because the "dd" pattern pads.
		 */
		fun setEntryDate(activity: ActivityEntry, date: Date) {
			val time: String = DateFormat.getTimeInstance(DateFormat.SHORT, AbstractActivity.locale).format(date)
			val pattern = "MMMM yyyy"
			val sdf: SimpleDateFormat = SimpleDateFormat(pattern, AbstractActivity.locale)
			val monthYear: String = sdf.format(date)
			val dayOfMonthPattern = "dd"
			val sdf2: SimpleDateFormat = SimpleDateFormat(dayOfMonthPattern, AbstractActivity.locale)
			val day: String = sdf2.format(date)
			val dayOfWeekPattern = "EEEE"
			val sdf3: SimpleDateFormat = SimpleDateFormat(dayOfWeekPattern, AbstractActivity.locale)
			val dayOfWeek: String = sdf3.format(date)
			(activity.findViewById(R.id.lbl_time) as TextView).text = time
			(activity.findViewById(R.id.lbl_day_of_week) as TextView).text = dayOfWeek
			(activity.findViewById(R.id.lbl_date) as TextView).text = monthYear
			(activity.findViewById(R.id.lbl_day) as TextView).text = day
			activity.findViewById<View>(R.id.rl_entry_date).setOnClickListener(activity)
			activity.findViewById<View>(R.id.lbl_time).setOnClickListener(activity)
		}

		/**
		 * Refreshes only the time label and leaves the three date labels as they were, so a time
		 * pick does not redraw the date.
		 */
		fun setEntryTime(activity: ActivityEntry, date: Date) {
			val time = DateFormat.getTimeInstance(DateFormat.SHORT, AbstractActivity.locale).format(date)
			(activity.findViewById(R.id.lbl_time) as TextView).text = time
			activity.findViewById<View>(R.id.rl_entry_date).setOnClickListener(activity)
			activity.findViewById<View>(R.id.lbl_time).setOnClickListener(activity)
		}

		/**
		 * Below API 23 the context is wrapped in theme_foundation_bridge and the dialog gets theme
		 * id 2 or 3 from the dark flag. From API 23 on, only the wrapper changes and the dialog
		 * uses its default theme constructor.
		 */
		fun getDatePicker(
			context: Context?,
			cal: Calendar,
			listener: DatePickerDialog.OnDateSetListener?
		): DatePickerDialog {
			val context2: Context?
			var themeId = 0
			if (Build.VERSION.SDK_INT < 23) {
				context2 = ContextThemeWrapper(context, R.style.theme_foundation_bridge)
				themeId = if (AbstractActivity.isDarkTheme) 2 else 3
			} else if (AbstractActivity.isDarkTheme) {
				context2 = ContextThemeWrapper(context, R.style.DarkDateDialog)
			} else if (AbstractActivity.themeBackground == 2 || AbstractActivity.themeBackground == 3 || AbstractActivity.themeBackground == 6) {
				context2 = ContextThemeWrapper(context, R.style.DateDialogColor)
			} else {
				context2 = context
			}
			// Calendar.MONTH is zero-based, which is also what DatePickerDialog expects, so the
			// month is passed without shifting.
			val year: Int = cal.get(Calendar.YEAR)
			val month: Int = cal.get(Calendar.MONTH)
			val day: Int = cal.get(Calendar.DAY_OF_MONTH)
			return if (Build.VERSION.SDK_INT < 23) {
				// context2 is non-null whenever a wrapper was built; on the unwrapped branch a
				// null context makes the !! throw NullPointerException.
				DatePickerDialog(context2!!, themeId, listener, year, month, day)
			} else {
				DatePickerDialog(context2!!, listener, year, month, day)
			}
		}

		fun getTimePicker(
			context: Context?,
			listener: TimePickerDialog.OnTimeSetListener?,
			hour: Int,
			min: Int
		): TimePickerDialog {
			// Unlike the date picker, a dark theme on API 23+ is applied as the dialog's theme id
			// rather than by wrapping the context. A light theme leaves themeId at 0, so the
			// dialog resolves its theme from the context.
			var context2: Context?
			var themeId = 0
			if (Build.VERSION.SDK_INT < 23) {
				context2 = ContextThemeWrapper(context, R.style.theme_foundation_bridge)
				themeId = if (AbstractActivity.isDarkTheme) 2 else 3
			} else if (AbstractActivity.isDarkTheme) {
				context2 = context
				themeId = R.style.TimePickerColor
			} else {
				context2 = context
			}
			// The 24-hour choice is read from the caller's context, not from the wrapper.
			return TimePickerDialog(context2, themeId, listener, hour, min, android.text.format.DateFormat.is24HourFormat(context))
		}

		fun loadEntryDateTime(activity: ActivityEntry) {
			if (activity.customDate == null) {
				val cal: Calendar = Calendar.getInstance()
				setEntryDate(activity, cal.time)
				val cal2: Calendar = Calendar.getInstance()
				setEntryTime(activity, cal2.time)
			} else {
				setEntryDate(activity, activity.customDate!!)
				setEntryTime(activity, activity.customDate!!)
			}
		}

		fun showDatePicker(activity: ActivityEntry) {
			val calendar = Calendar.getInstance()
			val listener = object : DialogInterface.OnCancelListener {
				override fun onCancel(di: DialogInterface) {}
			}
			// Replaces only year, month and day, so the time of day of customDate survives. For
			// example, 3 Mar 14:30 with 10 Jun picked becomes 10 Jun 14:30. A null customDate
			// starts from the current moment, so it takes the present time of day.
			val dateSetListener: DatePickerDialog.OnDateSetListener = object : DatePickerDialog.OnDateSetListener {
				override fun onDateSet(picker: DatePicker, year: Int, month: Int, day: Int) {
					if (activity.customDate == null) {
						val cal: Calendar = Calendar.getInstance()
						cal[Calendar.YEAR] = year
						cal[Calendar.MONTH] = month
						cal[Calendar.DAY_OF_MONTH] = day
						activity.customDate = cal.time
					} else {
						val cal: Calendar = Calendar.getInstance()
						cal.time = activity.customDate!!
						cal[Calendar.YEAR] = year
						cal[Calendar.MONTH] = month
						cal[Calendar.DAY_OF_MONTH] = day
						activity.customDate = cal.time
					}
					// From API 21 on, this condition is true whatever isShown returns.
					if (picker.isShown || Build.VERSION.SDK_INT >= 21) {
						val contentView = activity.findViewById<View>(android.R.id.content)
						val snackBar = Snackbar.make(
							contentView,
							activity.getString(R.string.notify_set, activity.getString(R.string.object_date)),
							Snackbar.LENGTH_SHORT
						)
						CommonMethods.applyFontToSnackbar(activity, snackBar)
						// customDate was assigned just above, so this branch is always taken.
						if (activity.customDate != null) {
							setEntryDate(activity, activity.customDate!!)
						}
					}
				}
			}
			// Seeds the dialog with the stored date, or with today when nothing is stored.
			if (activity.customDate != null) {
				calendar.time = activity.customDate!!
			}
			val dialog = getDatePicker(activity, calendar, dateSetListener)
			dialog.setCancelable(true)
			dialog.setOnCancelListener(listener)
			dialog.setOnDismissListener { }
			dialog.show()
			// The stat is sent when the dialog opens, before and regardless of any date being
			// chosen.
			AnalyticsTracker.sendStat(activity.application, "entry", "Date set")
		}

		fun showTimePicker(activity: ActivityEntry) {
			val cancelListener = object : DialogInterface.OnCancelListener {
				override fun onCancel(di: DialogInterface) {}
			}
			val localTimeReturned: TimePickerDialog.OnTimeSetListener = object : TimePickerDialog.OnTimeSetListener {
				// Replaces hour and minute and zeroes seconds, keeping the date. For example, 3
				// Mar 14:30:45 with 09:05 picked becomes 3 Mar 09:05:00. Milliseconds are not
				// reset.
				override fun onTimeSet(picker: TimePicker, hour: Int, minute: Int) {
					if (activity.customDate == null) {
						val cal: Calendar = Calendar.getInstance()
						cal[Calendar.HOUR_OF_DAY] = hour
						cal[Calendar.MINUTE] = minute
						cal[Calendar.SECOND] = 0
						activity.customDate = cal.time
					} else {
						val cal: Calendar = Calendar.getInstance()
						cal.time = activity.customDate!!
						cal[Calendar.HOUR_OF_DAY] = hour
						cal[Calendar.MINUTE] = minute
						cal[Calendar.SECOND] = 0
						activity.customDate = cal.time
					}
					if (picker.isShown || Build.VERSION.SDK_INT >= 21) {
						val contentView = activity.findViewById<View>(android.R.id.content)
						val snackBar = Snackbar.make(
							contentView,
							activity.getString(R.string.notify_set, activity.getString(R.string.field_time)),
							Snackbar.LENGTH_SHORT
						)
						CommonMethods.applyFontToSnackbar(activity, snackBar)
						if (activity.customDate != null) {
							setEntryTime(activity, activity.customDate!!)
						}
					}
				}
			}
			val calendar = Calendar.getInstance()
			if (activity.customDate != null) {
				calendar.time = activity.customDate!!
			}
			// HOUR_OF_DAY gives 0 to 23, the range TimePickerDialog takes whatever display format
			// it uses.
			val hour = calendar[Calendar.HOUR_OF_DAY]
			val minute = calendar[Calendar.MINUTE]
			val dialog = getTimePicker(activity, localTimeReturned, hour, minute)
			dialog.setCancelable(true)
			dialog.setOnCancelListener(cancelListener)
			dialog.show()
			// As with the date picker, this stat records that the dialog was opened, not that a
			// time was set.
			AnalyticsTracker.sendStat(activity.application, "entry", "Time set")
		}
	}
}
