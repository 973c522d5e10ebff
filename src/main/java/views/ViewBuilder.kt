/*
 * Builds, in code, the entry form's field views, the details screen's answer views, spinner rows
 * and statistics cards, all styled from theme attributes through CommonMethods. Most create
 * methods return a padded vertical layout from fieldLayout whose children carry fixed ids, so
 * callers find answers by id rather than by holding the views. Answer fields go through
 * answerField, which puts the question label first and a hidden required-field caption last.
 * Fields with a DataFieldLogic send every answer change through follow, which either records the
 * match before the target exists or shows and hides the target. Whether form defaults are applied
 * is decided once per builder, when isLoadingAnswers is read at construction.
 */
package views

import activities.ActivityEntry
import activities.abstracts.AbstractActivity
import activities.utilities.entry.EntryDateTime
import activities.utilities.entry.EntryTextFormatter

import adapters.AdapterRanking

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.SpinnerAdapter
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.gcacace.signaturepad.views.SignaturePad
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.charts.LineChart
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import data.DataFieldLogic

import dialogs.forges.DialogTagForge

import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections

import mirovan.tpsllc.peiggs.mirovan.R

import org.json.JSONArray

import utilities.misc.CommonMethods

/**
 * Builds, in code, the entry screen's field views and the details screen's answer views. Every
 * view carries the ids that ActivityEntry, EntryKioskMode and ActivityEntryDetails read back.
 * Sizes are the locale-independent texts of checkUniversal.
 */
class ViewBuilder(private val activity: Activity) {

	/**
	 * Saved answers are about to be loaded into the fields, so the form's defaults (checked
	 * states, first radio choice, middle rating) are left off; the saved answer alone counts.
	 */
	private val isLoadingAnswers = (activity as? ActivityEntry)?.let { it.isEdited || it.isSegmentEdit || it.isRestored } == true

	// Entry form

	fun createTextEditView(desc: String, cap: String, inputType: String): View {
		// The TextInputLayout from textInput carries R.id.form_text, which createTextEditUnitView
		// looks up to add its suffix.
		val root = fieldLayout(activity)
		root.addView(textInput(desc, cap, inputType, TextInputEditText(activity)))
		return root
	}

	fun createTextEditUnitView(desc: String, cap: String, inputType: String, units: String): View {
		val root = createTextEditView(desc, cap, inputType)
		// The units are shown as a suffix after the typed value and are not part of the edit's
		// text.
		root.findViewById<TextInputLayout>(R.id.form_text).suffixText = units
		return root
	}

	/**
	 * Single-choice autofill. A null items array gives an empty suggestion list, so the field
	 * behaves as plain text.
	 */
	fun createAutofillView(desc: String, items: Array<String>?, cap: String, extra: String): View =
		autofill(desc, items, cap, AutoCompleteTextView(activity), R.id.autofill_list)

	/** Picks are separated by ", ", which finalizeData strips from the end. */
	fun createMultiAutofillView(desc: String, items: Array<String>?, cap: String, extra: String): View {
		val edit = MultiAutoCompleteTextView(activity)
		// With CommaTokenizer, suggestions match only the text after the last comma, so several
		// picks can be chained in one field.
		edit.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())
		return autofill(desc, items, cap, edit, R.id.multi_autofill_list)
	}

	private fun autofill(desc: String, items: Array<String>?, cap: String, edit: AutoCompleteTextView, id: Int): View {
		// The id goes on the edit itself, not the wrapper. Callers therefore read the typed text
		// under R.id.autofill_list or R.id.multi_autofill_list, while the wrapper still gets
		// R.id.form_text.
		edit.id = id
		// A threshold of 1 shows suggestions from the first typed character.
		edit.threshold = 1
		edit.setAdapter(ArrayAdapter(activity, android.R.layout.simple_dropdown_item_1line, items ?: arrayOf()))
		val root = fieldLayout(activity)
		root.addView(textInput(desc, cap, "Auto", edit))
		return root
	}

	private fun textInput(desc: String, cap: String, inputType: String, edit: EditText): TextInputLayout {
		// Any cap value other than the three named ones, an empty one included, capitalises
		// sentences.
		val capFlag = when (cap) {
			"Words" -> InputType.TYPE_TEXT_FLAG_CAP_WORDS
			"Letters" -> InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
			"None" -> 0
			else -> InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
		}
		// The cap flag only reaches the "Auto" and plain-text branches; phone, email and number
		// inputs ignore it. Any unknown type, "Multi" included, falls to the multi-line branch.
		// For example, "Multi" with cap "Words" gives TEXT | MULTI_LINE | CAP_WORDS.
		edit.inputType = when (inputType) {
			"Phone" -> InputType.TYPE_CLASS_PHONE
			"Email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
			"Number" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
			"Auto" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or capFlag
			else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or capFlag
		}
		// "Multi" only adds the three-line minimum; its input flags come from the else branch
		// above.
		if (inputType == "Multi") edit.minLines = 3
		edit.typeface = CommonMethods.getTypeface(activity, R.attr.typeface_normal)
		val layout = TextInputLayout(activity)
		layout.id = R.id.form_text
		layout.hint = desc
		// The layout takes the edit's font so the floating hint matches the typed text.
		layout.typeface = edit.typeface
		layout.addView(edit)
		return layout
	}

	/** One CheckBox per choice, in choice order, in R.id.checkbox_container. */
	fun createCheckboxView(desc: String, choices: String, maxCheck: Int, logic: DataFieldLogic?, checkStates: String): View {
		val container = LinearLayout(activity)
		container.id = R.id.checkbox_container
		container.orientation = LinearLayout.VERTICAL
		// States are positional booleans: with "[true,false,true]" the first and third boxes start
		// checked. A missing, non-boolean or unparsable entry counts as unchecked. While answers
		// are loading, all boxes start unchecked.
		val states = if (isLoadingAnswers) JSONArray() else jsonArray(checkStates)
		logic?.isCheckBoxes = true
		var isReverting = false
		for ((i, choice) in strings(choices).withIndex()) {
			val checkBox = CheckBox(activity)
			checkBox.text = choice
			checkBox.typeface = CommonMethods.getTypeface(activity, R.attr.typeface_normal)
			// This is set before the listener is attached, so it raises no change event; the
			// initial target match is recorded by hand on the next line instead.
			checkBox.isChecked = states.optBoolean(i)
			if (checkBox.isChecked && logic != null && choice == logic.targetValue) logic.isInitial = true
			checkBox.setOnCheckedChangeListener { button, isChecked ->
				if (!isReverting) {
					// The listener runs after the box has changed, so this count already includes
					// the box just checked.
					val checked = (0 until container.childCount).count { (container.getChildAt(it) as CheckBox).isChecked }
					// A check past MaxCheckLimit is undone at once.
					if (isChecked && maxCheck in 1 until checked) {
						// The condition holds only when the new count exceeds a positive limit.
						// With a limit of 2, checking a third box tests 2 in 1 until 3, which is
						// true, so the box is unchecked again. A limit of 0 or less never matches.
						// isReverting keeps the listener from acting on its own uncheck, so a
						// reverted check never reaches follow.
						isReverting = true
						button.isChecked = false
						isReverting = false
					} else if (logic != null && button.text.toString() == logic.targetValue) {
						// Only the box whose text equals the target value drives the logic;
						// checking or unchecking any other box leaves the target as it is.
						follow(logic, isChecked)
					}
				}
			}
			container.addView(checkBox)
		}
		return answerField(desc, container)
	}

	/** RadioGroup R.id.form_rb_group holding only the RadioButtons, in choice order. */
	fun createRadioButtonView(desc: String, choices: String, isNotDefaulted: Boolean, logic: DataFieldLogic?): View {
		val group = RadioGroup(activity)
		group.id = R.id.form_rb_group
		val items = strings(choices)
		for (choice in items) {
			val button = RadioButton(activity)
			// Each button needs its own id so the RadioGroup can track and report the checked one.
			button.id = View.generateViewId()
			button.text = choice
			button.typeface = CommonMethods.getTypeface(activity, R.attr.typeface_normal)
			group.addView(button)
		}
		// The first choice is preselected unless the form opts out or saved answers are loading.
		// This runs before the listener exists, so isInitial is set directly.
		if (!isNotDefaulted && !isLoadingAnswers && items.isNotEmpty()) {
			group.check(group.getChildAt(0).id)
			if (logic != null && items[0] == logic.targetValue) logic.isInitial = true
		}
		if (logic != null) {
			// When the group is cleared, the checked id is -1 and findViewById finds nothing. The
			// answer is then null and counts as no match.
			group.setOnCheckedChangeListener { radioGroup, checkedId ->
				val answer = radioGroup.findViewById<RadioButton>(checkedId)?.text?.toString()
				follow(logic, answer == logic.targetValue)
			}
		}
		return answerField(desc, group)
	}

	/** Spinner R.id.dropdown_menu: item 0 is R.string.none (no answer), then the list. */
	fun createDropdownView(desc: String, items: Array<String>?, logic: DataFieldLogic?): View {
		val spinner = AppCompatSpinner(activity)
		spinner.id = R.id.dropdown_menu
		// The none entry is prepended here, so list item n sits at spinner position n + 1.
		spinner.adapter = SpinnerListAdapter(activity, listOf(activity.getString(R.string.none)) + (items ?: arrayOf()), 0, null)
		if (logic != null) {
			spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
				override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
					// Position 0 is the none entry and never matches, even when the target value
					// equals its text.
					follow(logic, position > 0 && spinner.getItemAtPosition(position) == logic.targetValue)
				}

				override fun onNothingSelected(parent: AdapterView<*>?) {}
			}
		}
		return answerField(desc, spinner)
	}

	/**
	 * DateSpinner R.id.dropdown_menu: none, today, tomorrow, pick a date (without shortcuts: none,
	 * pick a date). A picked date is shown in the last item's label in the field's format.
	 */
	fun createDateView(desc: String, dateFormat: String, hasShortcuts: Boolean): View {
		// The picker entry is always the last item, which dateTimeView relies on: position 3 with
		// shortcuts, position 1 without.
		val items = if (hasShortcuts) listOf(R.string.none, R.string.today, R.string.tomorrow, R.string.pick_a_date)
			else listOf(R.string.none, R.string.pick_a_date)
		return dateTimeView(desc, items, hasShortcuts, dateFormat) { spinner ->
			EntryDateTime.getDatePicker(activity, Calendar.getInstance()) { _, year, month, day ->
				val calendar = Calendar.getInstance()
				calendar.set(year, month, day)
				// An empty format, or one equal to R.string.date_format_5, uses the locale's long
				// date style; any other value is taken as a SimpleDateFormat pattern.
				val format = if (dateFormat != "" && dateFormat != activity.getString(R.string.date_format_5)) {
					SimpleDateFormat(dateFormat, AbstractActivity.locale)
				} else {
					DateFormat.getDateInstance(DateFormat.LONG, AbstractActivity.locale)
				}
				setPicked(spinner, format.format(calendar.time))
			}
		}
	}

	/** DateSpinner R.id.dropdown_menu: none, now, one hour ago, pick a time. */
	fun createTimeView(desc: String): View {
		val items = listOf(R.string.none, R.string.now, R.string.one_hour_ago, R.string.pick_a_time)
		// Time fields always have shortcuts and no pattern; a pick is formatted in the locale's
		// short time style.
		return dateTimeView(desc, items, true, "") { spinner ->
			val now = Calendar.getInstance()
			// The picker opens at the current hour and minute.
			EntryDateTime.getTimePicker(activity, { _, hour, minute ->
				val calendar = Calendar.getInstance()
				// Only hour and minute are replaced, so the calendar keeps today's date, and only
				// the time part is formatted.
				calendar.set(Calendar.HOUR_OF_DAY, hour)
				calendar.set(Calendar.MINUTE, minute)
				setPicked(spinner, DateFormat.getTimeInstance(DateFormat.SHORT, AbstractActivity.locale).format(calendar.time))
			}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
		}
	}

	/**
	 * Choosing the last item opens the picker, unless loadField has just selected it for a saved
	 * answer (maskCalendar). Cancelling a first pick returns to "none".
	 */
	private fun dateTimeView(desc: String, items: List<Int>, hasShortcuts: Boolean, dateFormat: String, picker: (DateSpinner) -> Dialog): View {
		val spinner = DateSpinner(activity, null)
		spinner.id = R.id.dropdown_menu
		spinner.hasShortcuts = hasShortcuts
		spinner.dateFormat = dateFormat
		spinner.adapter = SpinnerListAdapter(activity, items.map { activity.getString(it) }, 0, spinner)
		spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
				// Only the last item, the picker entry, needs an action here; every other choice
				// just stays selected on the spinner.
				if (position == items.size - 1) {
					if (spinner.maskCalendar) {
						// The mask is used up by one selection, so the next time the user chooses
						// the last item the picker opens again.
						spinner.maskCalendar = false
					} else {
						val dialog = picker(spinner)
						dialog.setCancelable(true)
						// Cancelling with no earlier pick falls back to none. After an earlier
						// pick, the last item stays selected and keeps showing that pick.
						dialog.setOnCancelListener { if (spinner.displayText.isEmpty()) spinner.setSelection(0) }
						dialog.show()
					}
				}
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {}
		}
		return answerField(desc, spinner)
	}

	/**
	 * Shows or hides the logic's target for the field's answer. An answer set before the target
	 * is built (a saved answer being loaded) is kept as isInitial, which showFieldLogicViews reads.
	 */
	private fun follow(logic: DataFieldLogic, matches: Boolean) {
		// targetView is still null while the form is being built, so the match is only recorded;
		// afterwards the target is shown or hidden at once.
		if (logic.targetView == null) logic.isInitial = matches
		else if (matches) logic.showTargetView(activity) else logic.hideTargetView()
	}

	private fun setPicked(spinner: DateSpinner, text: String) {
		// SpinnerListAdapter.getView shows displayText for the closed last item on later redraws.
		// The current closed view is also updated here because the adapter is not notified.
		spinner.displayText = text
		spinner.selectedView?.findViewById<TextView>(R.id.lbl_list_item)?.text = text
	}

	/**
	 * RatingBar R.id.form_ratingbar holds the answer (progress 0 to 5). With display "mood" the bar
	 * is hidden and R.id.ll_mood's five images set it instead.
	 */
	fun createRatingView(desc: String, isNotDefaulted: Boolean, display: String, logic: DataFieldLogic?): View {
		val ratingBar = RatingBar(activity)
		ratingBar.id = R.id.form_ratingbar
		ratingBar.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		// Five stars, a maximum of 5 and a step of 1 keep the answer to the whole values 0 to 5.
		ratingBar.numStars = 5
		ratingBar.max = 5
		ratingBar.stepSize = 1f
		val moodRow = LinearLayout(activity)
		moodRow.id = R.id.ll_mood
		for ((i, icon) in moodIcons.withIndex()) {
			val mood = ImageView(activity)
			mood.setImageResource(icon)
			mood.contentDescription = activity.getString(moodNames[i])
			mood.scaleType = ImageView.ScaleType.FIT_CENTER
			mood.setPadding(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6))
			mood.setOnClickListener {
				// Mood index i stands for rating i + 1, so the first image gives 1 and the fifth
				// gives 5. Setting the rating also fires the bar's listener below, so the logic
				// follows mood taps.
				ratingBar.rating = (i + 1).toFloat()
				setRatingMood(activity, moodRow, mood)
			}
			moodRow.addView(mood, LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)))
		}
		// Both views are always built and only one is shown, so callers can read
		// R.id.form_ratingbar in either display.
		if (display == "mood") ratingBar.visibility = View.GONE else moodRow.visibility = View.GONE
		if (logic != null) {
			// A rating of 0 becomes an empty answer and 4 becomes "4", so a target value of "0"
			// never matches.
			ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
				val answer = if (rating > 0) rating.toInt().toString() else ""
				follow(logic, answer == logic.targetValue)
			}
		}
		// The default is applied after the listener is attached, so a rating of 3 passes through
		// follow. With no target view yet, this sets isInitial when the target is "3". The third
		// mood image (index 2) stands for that rating of 3.
		if (!isNotDefaulted && !isLoadingAnswers) {
			ratingBar.rating = 3f
			setRatingMood(activity, moodRow, moodRow.getChildAt(2) as ImageView)
		} else {
			// Without a default, every mood image is dimmed.
			setRatingMood(activity, moodRow, null)
		}
		return answerField(desc, ratingBar, moodRow)
	}

	/** SeekBar R.id.form_slider from 0 to max, with the value and units beside it. */
	fun createSliderView(desc: String, units: String, max: Int, logic: DataFieldLogic?): View {
		val row = LinearLayout(activity)
		row.gravity = Gravity.CENTER_VERTICAL
		val seekBar = SeekBar(activity)
		seekBar.id = R.id.form_slider
		seekBar.max = max
		val value = styledText(activity, R.attr.primary_text_color, R.attr.typeface_normal)
		// The label starts at progress 0, e.g. "0%" for units "%". Afterwards it shows progress
		// and units joined without a space.
		value.text = "0$units"
		seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
			override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
				value.text = "$progress$units"
				if (logic != null) {
					// Progress is compared as a plain integer string, so progress 7 matches only a
					// target of "7".
					follow(logic, progress.toString() == logic.targetValue)
				}
			}

			override fun onStartTrackingTouch(bar: SeekBar) {}

			override fun onStopTrackingTouch(bar: SeekBar) {}
		})
		// The bar starts at 0 without a change event, so a target of "0" is marked as initially
		// matched here.
		if (logic != null && logic.targetValue == "0") logic.isInitial = true
		// Width 0 with weight 1 gives the bar all the width the value label leaves.
		row.addView(seekBar, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
		row.addView(value)
		return answerField(desc, row)
	}

	/** SignaturePad R.id.signature_pad, its height from the field size, with a reset button. */
	fun createDrawingView(desc: String, fieldSize: String): View {
		val pad = SignaturePad(activity, null)
		pad.id = R.id.signature_pad
		pad.setBackgroundColor(Color.WHITE)
		// Small gives 150dp, Large 400dp and any other size 250dp.
		pad.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, sizeDp(fieldSize, 150, 250, 400)))
		val reset = styledText(activity, R.attr.colorAccent, R.attr.typeface_semibold)
		reset.setText(R.string.reset)
		reset.setPadding(0, dp(activity, 8), 0, dp(activity, 8))
		// The reset button empties the pad and changes nothing else in the field.
		reset.setOnClickListener { pad.clear() }
		return answerField(desc, pad, reset)
	}

	/** ImageView R.id.iv_image; the caller loads the picture into it. */
	fun createImageView(desc: String, imageSize: String): View {
		val root = fieldLayout(activity)
		// This field is built without answerField, so it has no question when desc is empty and no
		// R.id.error_caption.
		if (desc.isNotEmpty()) root.addView(questionLabel(desc))
		root.addView(sizedImage(imageSize))
		return root
	}

	/** Display-only text; sizes Normal, Large, Title, Heading. */
	fun createHintView(desc: String, textSize: String): View = hintText(desc, textSize)

	/** A kiosk page: fields after a PaginationBreak go into it. */
	fun createPageView(): View {
		// The page is vertical so the fields added to it stack.
		val page = LinearLayout(activity)
		page.orientation = LinearLayout.VERTICAL
		return page
	}

	/**
	 * RecyclerView R.id.expandable_listview with an AdapterRanking; a long press drags a choice to
	 * a new rank, and the adapter's list follows the order shown.
	 */
	fun createRankingView(desc: String, choices: String): View {
		val list = RecyclerView(activity)
		list.id = R.id.expandable_listview
		list.layoutManager = LinearLayoutManager(activity)
		list.isNestedScrollingEnabled = false
		// The choices are copied into a new ArrayList before reaching the adapter.
		val adapter = AdapterRanking(activity, ArrayList(strings(choices)))
		list.adapter = adapter
		// Drags go up or down only. The swipe directions are 0, so onSwiped is never reached.
		ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
			override fun onMove(recyclerView: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
				// Each onMove swaps the dragged row with the row it is over. Over neighbouring
				// rows, dragging the first choice to third place is two swaps: [A,B,C] becomes
				// [B,A,C], then [B,C,A].
				Collections.swap(adapter.list, from.adapterPosition, to.adapterPosition)
				// Returning true tells ItemTouchHelper the move happened, so the drag continues
				// from the new position.
				adapter.notifyItemMoved(from.adapterPosition, to.adapterPosition)
				return true
			}

			override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

			override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
				super.clearView(recyclerView, viewHolder)
				// Ranks are bound from positions, so every row is rebound after a move.
				adapter.notifyItemRangeChanged(0, adapter.itemCount)
			}
		}).attachToRecyclerView(list)
		return answerField(desc, list)
	}

	// Entry details

	/**
	 * A segment: R.id.rl_segment_date (R.id.lbl_segment_date, R.id.lbl_segment_time,
	 * R.id.iv_segment_options), the tag row R.id.fb_keywords and the answers in R.id.ll_segment_body.
	 */
	fun createSegmentHeaderView(): View {
		val root = fieldLayout(activity)
		val header = RelativeLayout(activity)
		header.id = R.id.rl_segment_date
		val date = styledText(activity, R.attr.primary_text_color, R.attr.typeface_semibold)
		date.id = R.id.lbl_segment_date
		header.addView(date)
		val time = styledText(activity, R.attr.secondary_text_color, R.attr.typeface_normal)
		time.id = R.id.lbl_segment_time
		val timeParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		// The time sits under the date, and the options button is pinned to the end edge and
		// centred vertically beside both.
		timeParams.addRule(RelativeLayout.BELOW, R.id.lbl_segment_date)
		header.addView(time, timeParams)
		val options = ImageView(activity)
		options.id = R.id.iv_segment_options
		options.setImageResource(R.drawable.abc_ic_menu_overflow_material)
		ImageViewCompat.setImageTintList(options, ColorStateList.valueOf(CommonMethods.getColor(activity, R.attr.secondary_text_color)))
		val optionsParams = RelativeLayout.LayoutParams(dp(activity, 40), dp(activity, 40))
		optionsParams.addRule(RelativeLayout.ALIGN_PARENT_END)
		optionsParams.addRule(RelativeLayout.CENTER_VERTICAL)
		header.addView(options, optionsParams)
		root.addView(header)
		val tags = FlexboxLayout(activity)
		tags.id = R.id.fb_keywords
		tags.flexWrap = FlexWrap.WRAP
		// The tag row starts hidden and stays so until a caller makes it visible.
		tags.visibility = View.GONE
		root.addView(tags)
		val body = LinearLayout(activity)
		body.id = R.id.ll_segment_body
		body.orientation = LinearLayout.VERTICAL
		root.addView(body)
		return root
	}

	/**
	 * This builds the same view as createHintView and sets no id on it.
	 */
	fun createDetailsHintView(desc: String, textSize: String): View = hintText(desc, textSize)

	/** Question R.id.text_field_question and answer R.id.text_field_answer (markup shown formatted). */
	fun createDetailsTextView(desc: String, answer: String): View = createDetailsIconTextView(desc, answer, 0)

	fun createDetailsIconTextView(desc: String, answer: String, drawableRes: Int): View {
		val root = detailsLayout(desc)
		// A drawableRes of 0 means no icon; createDetailsTextView always passes 0.
		root.addView(answerText(answer, drawableRes))
		return root
	}

	/** One checked row per item; each row (an R.id.text_field_answer) is added to titles for resizing. */
	fun createDetailsCheckListView(desc: String, items: Array<String>, titles: ArrayList<View>): View {
		val root = detailsLayout(desc)
		for (item in items) {
			val row = answerText(item, R.drawable.round_check_bold_16)
			root.addView(row)
			// The same row view is both a child of the field and an element of titles.
			titles.add(row)
		}
		return root
	}

	/** One row per item with its rank; each row is added to titles for resizing. */
	fun createRankingTextView(desc: String, items: Array<String>, titles: ArrayList<View>): View {
		val root = detailsLayout(desc)
		val numberFormat = NumberFormat.getInstance(AbstractActivity.locale)
		for ((i, item) in items.withIndex()) {
			// Ranks start at 1 and are formatted in the app locale. For example, the second item
			// reads as R.string.rank_item filled with "2", then two spaces, then the item.
			val row = answerText(activity.getString(R.string.rank_item, numberFormat.format(i + 1)) + "  " + item, 0)
			root.addView(row)
			titles.add(row)
		}
		return root
	}

	/**
	 * A picture or drawing answer. Off screen (PDF export) a file is decoded at once, so the page
	 * is drawn with it; otherwise Glide loads it.
	 */
	fun createImageView(desc: String, path: String, size: String, isOffScreen: Boolean, isDrawing: Boolean): View {
		val root = detailsLayout(desc)
		val image = sizedImage(size)
		// Drawings get a white background, the same colour as the signature pad.
		if (isDrawing) image.setBackgroundColor(Color.WHITE)
		// decodeFile returns null for a file it can't decode, and Glide is then used even off
		// screen.
		val bitmap = if (isOffScreen) BitmapFactory.decodeFile(path) else null
		if (bitmap != null) image.setImageBitmap(bitmap) else Glide.with(activity).load(path).into(image)
		root.addView(image)
		return root
	}

	// Shared parts

	/**
	 * A field: its question, the answer views, then a hidden R.id.error_caption that
	 * EntryKioskMode shows for an unanswered required field.
	 */
	private fun answerField(desc: String, vararg answerViews: View): LinearLayout {
		val root = fieldLayout(activity)
		root.addView(questionLabel(desc))
		// Answer views follow the question in the order given and come before the error caption.
		for (view in answerViews) root.addView(view)
		val caption = styledText(activity, R.attr.colorError, R.attr.typeface_normal)
		caption.id = R.id.error_caption
		caption.setText(R.string.req_field)
		// The caption starts hidden and is not shown by anything in this class.
		caption.visibility = View.GONE
		root.addView(caption)
		return root
	}

	private fun questionLabel(desc: String): TextView {
		val label = styledText(activity, R.attr.primary_text_color, R.attr.typeface_semibold)
		label.text = desc
		label.setPadding(0, 0, 0, dp(activity, 4))
		return label
	}

	private fun hintText(desc: String, textSize: String): TextView {
		val size = getSizeText(activity, textSize)
		// Sizes are compared in stored form, so a localized title label and a stored "Title" both
		// end up bold.
		val isHeader = size == checkUniversal(R.string.title) || size == checkUniversal(R.string.heading)
		val hint = styledText(activity, R.attr.primary_text_color, if (isHeader) R.attr.typeface_bold else R.attr.typeface_normal)
		hint.text = desc
		// Large gives 20sp, Title 24sp and Heading 30sp; Small, Normal and anything else give
		// 16sp.
		hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, when (size) {
			checkUniversal(R.string.large) -> 20f
			checkUniversal(R.string.title) -> 24f
			checkUniversal(R.string.heading) -> 30f
			else -> 16f
		})
		val padding = dp(activity, 16)
		hint.setPadding(padding, padding / 2, padding, padding / 2)
		return hint
	}

	private fun sizedImage(size: String): ImageView {
		val image = ImageView(activity)
		image.id = R.id.iv_image
		image.adjustViewBounds = true
		image.scaleType = ImageView.ScaleType.FIT_CENTER
		// Small gives 120dp, Large 320dp and anything else 200dp. adjustViewBounds with FIT_CENTER
		// keeps the picture's proportions within that height.
		image.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, sizeDp(size, 120, 200, 320)))
		return image
	}

	/**
	 * getSizeText first turns a localized label into its stored form, so both match. Title,
	 * Heading and unknown sizes give the normal value.
	 */
	private fun sizeDp(size: String, small: Int, normal: Int, large: Int) = when (getSizeText(activity, size)) {
		checkUniversal(R.string.small) -> small
		checkUniversal(R.string.large) -> large
		else -> normal
	}

	private fun detailsLayout(desc: String): LinearLayout {
		val root = fieldLayout(activity)
		// With an empty desc the question is left out, and the field holds only its answers.
		if (desc.isNotEmpty()) {
			val question = styledText(activity, R.attr.secondary_text_color, R.attr.typeface_semibold)
			question.id = R.id.text_field_question
			question.text = desc
			// getDimension returns pixels, so the size is set in pixel units; an sp unit would
			// scale it a second time.
			question.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.body_text_2))
			root.addView(question)
		}
		return root
	}

	private fun answerText(answer: String, drawableRes: Int): TextView {
		val text = styledText(activity, R.attr.primary_text_color, R.attr.typeface_normal)
		text.id = R.id.text_field_answer
		text.text = EntryTextFormatter.formatOutput(answer)
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.body_text_details))
		if (drawableRes != 0) {
			// The icon goes at the start edge: left in left-to-right layouts, right in
			// right-to-left ones. It is tinted with the accent colour.
			text.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableRes, 0, 0, 0)
			text.compoundDrawablePadding = dp(activity, 8)
			TextViewCompat.setCompoundDrawableTintList(text, ColorStateList.valueOf(CommonMethods.getColor(activity, R.attr.colorAccent)))
		}
		return text
	}

	private fun strings(json: String): List<String> {
		// Malformed JSON gives an empty list, so such a field is built with no choices. Non-string
		// entries are turned into text by JSONArray.getString.
		val array = jsonArray(json)
		return (0 until array.length()).map { array.getString(it) }
	}

	private fun jsonArray(json: String) = try {
		JSONArray(json)
	} catch (e: Exception) {
		JSONArray()
	}

	/**
	 * Spinner items whose rows hold the text in R.id.lbl_list_item. Mode 2 adds a colour swatch
	 * R.id.color for the tag colour names. With a DateSpinner, the closed last item shows its
	 * displayText once one is set.
	 */
	private class SpinnerListAdapter(private val context: Activity, items: List<String>, private val mode: Int, private val spinner: DateSpinner?) :
		ArrayAdapter<String>(context, 0, items) {

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			// The closed view reuses the drop-down row, so both look alike except for a picked
			// date or time.
			val row = getDropDownView(position, convertView, parent)
			// Only the last position of a DateSpinner is relabelled; other spinners pass null and
			// always show the item text.
			if (spinner != null && position == count - 1 && spinner.displayText.isNotEmpty()) {
				row.findViewById<TextView>(R.id.lbl_list_item).text = spinner.displayText
			}
			return row
		}

		override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
			// Recycled rows always come from createRow, so they can be cast to LinearLayout and
			// hold both ids.
			val row = convertView as LinearLayout? ?: createRow()
			val item = getItem(position)!!
			row.findViewById<TextView>(R.id.lbl_list_item).text = item
			val swatch = row.findViewById<View>(R.id.color)
			// Only tag colour lists (mode 2) show a swatch, and the custom colour entry gets none.
			// The swatch takes the colour string DialogTagForge.getColor returns for the item
			// name.
			if (mode == 2 && item != context.getString(R.string.custom_color)) {
				(swatch.background as GradientDrawable).setColor(Color.parseColor(DialogTagForge.getColor(context, item)))
				swatch.visibility = View.VISIBLE
			} else {
				swatch.visibility = View.GONE
			}
			return row
		}

		private fun createRow(): LinearLayout {
			val row = LinearLayout(context)
			row.gravity = Gravity.CENTER_VERTICAL
			val padding = dp(context, 12)
			row.setPadding(padding, padding, padding, padding)
			val swatch = RelativeLayout(context)
			swatch.id = R.id.color
			// A GradientDrawable background is needed because getDropDownView casts the swatch's
			// background to set its colour.
			swatch.background = GradientDrawable()
			val swatchParams = LinearLayout.LayoutParams(dp(context, 16), dp(context, 16))
			swatchParams.marginEnd = padding
			row.addView(swatch, swatchParams)
			val label = styledText(context, R.attr.primary_text_color, R.attr.typeface_normal)
			label.id = R.id.lbl_list_item
			row.addView(label)
			return row
		}
	}

	companion object {
		/**
		 * Mood icons and names are parallel arrays in rating order, from 1 to 5. sizeNames lists
		 * the labels getSizeText recognizes.
		 */
		private val moodIcons = intArrayOf(R.drawable.round_mood_bad_16, R.drawable.round_unhappy_16,
			R.drawable.round_happy_16, R.drawable.round_mood_good_16, R.drawable.round_excited_16)
		private val moodNames = intArrayOf(R.string.sad, R.string.gloomy, R.string.indifferent, R.string.happy, R.string.joyful)
		private val sizeNames = intArrayOf(R.string.small, R.string.normal, R.string.large, R.string.title, R.string.heading)

		/**
		 * The result is truncated toward zero: 16dp at density 1.5 is 24px, and 6dp at 2.75 is
		 * 16px (16.5 cut down).
		 */
		private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()

		private fun styledText(context: Context, colorAttr: Int, typefaceAttr: Int): TextView {
			val text = TextView(context)
			text.setTextColor(CommonMethods.getColor(context, colorAttr))
			text.typeface = CommonMethods.getTypeface(context, typefaceAttr)
			return text
		}

		private fun fieldLayout(context: Context): LinearLayout {
			val layout = LinearLayout(context)
			layout.orientation = LinearLayout.VERTICAL
			val padding = dp(context, 16)
			layout.setPadding(padding, padding / 2, padding, padding / 2)
			return layout
		}

		/** Highlights the selected mood image of a mood row and dims the others (none when null). */
		@JvmStatic
		fun setRatingMood(activity: Activity, moodRow: View, selected: ImageView?) {
			val row = moodRow as LinearLayout
			for (i in 0 until row.childCount) {
				val mood = row.getChildAt(i) as ImageView
				// Images are compared by identity, so a null selection, or a view from another
				// row, dims every image.
				val isSelected = mood === selected
				// The selected image gets the accent colour at full opacity; the others get the
				// secondary text colour at half opacity.
				val color = CommonMethods.getColor(activity, if (isSelected) R.attr.colorAccent else R.attr.secondary_text_color)
				ImageViewCompat.setImageTintList(mood, ColorStateList.valueOf(color))
				mood.alpha = if (isSelected) 1f else 0.5f
			}
		}

		/** The fixed, locale-independent text stored in form JSON for a size label. */
		@JvmStatic
		fun checkUniversal(stringRes: Int): String = when (stringRes) {
			// Any other resource id gives an empty string.
			R.string.small -> "Small"
			R.string.normal -> "Normal"
			R.string.large -> "Large"
			R.string.title -> "Title"
			R.string.heading -> "Heading"
			else -> ""
		}

		/** Turns a localized or already stored size label into its stored text; others pass through. */
		@JvmStatic
		fun getSizeText(context: Context, size: String?): String {
			for (name in sizeNames) {
				// Both the localized text of R.string.large and "Large" give "Large". "Huge"
				// passes through as it is, and null becomes an empty string.
				if (size == context.getString(name) || size == checkUniversal(name)) return checkUniversal(name)
			}
			return size ?: ""
		}

		/** A list divider in the theme's divider colour. */
		@JvmStatic
		fun getDividerDrawable(): Int = R.drawable.vb_divider

		/**
		 * This is the platform's bright horizontal divider, not an app drawable.
		 */
		@JvmStatic
		fun getLightDividerDrawable(): Int = android.R.drawable.divider_horizontal_bright

		/** The entry details page, into which ExportPDF loads each entry before printing it. */
		@JvmStatic
		fun createDetailsMockup(activity: Activity): View =
			LayoutInflater.from(activity).inflate(R.layout.activity_entry_details_page, null, false)

		/**
		 * One statistics card: R.id.lbl_stat_title, R.id.lbl_stat_data, R.id.lbl_percentage,
		 * R.id.lbl_cap, and in R.id.rl_chart the hidden LineChart R.id.chart and HorizontalBarChart
		 * R.id.bar_chart, one of which DialogStats shows.
		 */
		@JvmStatic
		fun createLineGraph(activity: Activity?): View {
			// A null activity throws here, so callers must pass one.
			val context = activity!!
			val card = fieldLayout(context)
			val title = styledText(context, R.attr.primary_text_color, R.attr.typeface_semibold)
			title.id = R.id.lbl_stat_title
			card.addView(title)
			val row = LinearLayout(context)
			row.gravity = Gravity.CENTER_VERTICAL
			val data = styledText(context, R.attr.primary_text_color, R.attr.typeface_normal)
			data.id = R.id.lbl_stat_data
			row.addView(data, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
			val percentage = styledText(context, R.attr.colorAccent, R.attr.typeface_semibold)
			percentage.id = R.id.lbl_percentage
			row.addView(percentage)
			val caption = styledText(context, R.attr.secondary_text_color, R.attr.typeface_normal)
			caption.id = R.id.lbl_cap
			caption.setPadding(dp(context, 4), 0, 0, 0)
			row.addView(caption)
			card.addView(row)
			val chartLayout = RelativeLayout(context)
			chartLayout.id = R.id.rl_chart
			val lineChart = LineChart(context)
			lineChart.id = R.id.chart
			lineChart.visibility = View.GONE
			// The line chart has a fixed 200dp height. The bar chart fills the chart area and is
			// at least 100dp tall.
			chartLayout.addView(lineChart, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 200)))
			val barChart = HorizontalBarChart(context)
			barChart.id = R.id.bar_chart
			barChart.visibility = View.GONE
			barChart.minimumHeight = dp(context, 100)
			chartLayout.addView(barChart, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
			card.addView(chartLayout)
			return card
		}

		/** A spinner adapter over the strings; mode 2 shows each tag colour's swatch. */
		@JvmStatic
		fun listSpinnerAdapter(activity: Activity?, list: ArrayList<String>, mode: Int): SpinnerAdapter =
			SpinnerListAdapter(activity!!, list, mode, null)
	}
}
