/*
 * Lets the user set up one form field of a chosen type, then adds it to the form builder or
 * replaces an existing field there. The caller sets `field` (the type name), the icon and
 * `formBuilderActivity`; for an existing field it also calls `loadData` before the view is
 * created. `onCreateView` runs `setupLayout`, and `loadField` then inflates the editor for that
 * type and fills it from the stored `DataField`. Menu actions open the conditional-logic dialog or
 * the options dialog, or run `saveField`. `saveField` reads the widgets for the type, calls
 * `addField` or `editField`, and `finishField` closes the editor. Choice rows live in two parallel
 * lists, the chosen list is kept by title, and the chosen image is kept as a file path.
 */
package dialogs.misc.form_builder.fields

import activities.ActivityFormBuilder
import activities.abstracts.AbstractActivity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

import data.DataField

import database.SavedDictionary

import dialogs.FullScreenDialog
import dialogs.editors.DialogListEditor
import dialogs.misc.entry.DialogPhotoSelector
import dialogs.misc.security.DialogPinLock

import fragments.FragmentEntryList

import interfaces.listeners.item_listeners.ItemClickListener
import interfaces.listeners.item_listeners.ItemEditedListener

import io.realm.Realm

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Random

import mirovan.tpsllc.peiggs.mirovan.R

import net.yazeed44.imagepicker.model.ImageEntry
import net.yazeed44.imagepicker.util.Picker

import org.json.JSONArray

import utilities.app.BaseApp
import utilities.io.GoogleDriveRESTApi
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods
import utilities.misc.PermissionRequest

import views.ViewBuilder

/**
 * The click listener handles the add-choice, remove-choice and set-list controls.
 * `ItemClickListener` receives the list title picked in `DialogListEditor`. `ItemEditedListener`
 * keeps the shown list name current when that editor renames or deletes a list.
 */
class DialogFieldEditor : FullScreenDialog(),
        View.OnClickListener,
        ItemClickListener,
        ItemEditedListener {
    /**
     * Root view inflated in `onCreateView`. Most methods use `layout!!`, so they may run only
     * after inflation. It stays null when the fragment is recreated from saved state, because
     * `finish()` is called instead.
     */
    private var layout: View? = null

    //Vars
    var field: String? = null
    /**
     * Copied from the stored field in `setupLayout`. It is passed unchanged to every
     * `addField`/`editField` call and to `DialogFieldOptions.preload`.
     */
    var isReplicable = false
    /**
     * True when the stored `extra2` equals "true". Text, choice, date, rating and number saves
     * store it back as "true" or "false".
     */
    var isNotSetInitially = false
    /**
     * Copied from the stored field's `caps` in `loadData` and passed through unchanged on save.
     */
    var capitalize = ""
    @JvmField
    var checkboxLimit = 0

    /**
     * Holds the list's title, not its id. `getListTitle` turns the stored id into a title on load,
     * and `getListID` turns it back into an id on save.
     */
    private var selectedList: String? = null
    /**
     * Empty for a new field. It changes only when the conditional-logic dialog's OK button is
     * pressed, and is saved with every field type, including pagination.
     */
    private var logicCondition = ""
    /**
     * Path of the chosen image. It is set by the pre-Q picker callback, by `onActivityResult`
     * after copying, or from `extra5` when editing; it stays empty if nothing was chosen.
     */
    private var filePath = ""
    /**
     * Choice input rows in on-screen order, index for index with `choicesLayoutList`.
     * `loadMultipleChoiceField` seeds both lists with two fixed rows, and `deleteChoice` never
     * removes those two.
     */
    private val choicesList = ArrayList<TextInputLayout>()
    /**
     * Row containers matching `choicesList` by index. Child 1 of each container is the per-row
     * CheckBox, read and written by index.
     */
    private val choicesLayoutList = ArrayList<RelativeLayout>()

    // Vars
    private var isEdited = false
    /**
     * Icon shown beside the field name by `setHeading`. Set it with `setDrawable` before the view
     * is created, or the heading shows no icon.
     */
    private var fieldDrawable: Drawable? = null
    /**
     * Non-null whenever `isEdited` is true. The loaders depend on that with `dataField!!` inside
     * `isEdited` branches.
     */
    private var dataField: DataField? = null
    /**
     * Position handed to `editField` so the builder replaces that entry; it is unused when adding.
     */
    private var index = 0
    /**
     * Must be set before saving, since `saveField` and `finishField` dereference it with `!!`.
     */
    var formBuilderActivity: ActivityFormBuilder? = null
    /**
     * Optional. When present and its view exists, its instruction panel is hidden once a field is
     * saved.
     */
    var dialogFieldAdder: DialogFieldAdder? = null
    /**
     * Only stores the icon; it appears on screen when `setHeading` runs during `loadField`.
     */
    fun setDrawable(icon: Drawable?) {
        fieldDrawable = icon
    }

    /**
     * Appends one choice row. The hint numbers it from the current row count: with two rows, `df`
     * formats 3 and the hint reads "Choice 3"-style. The former last row switches its keyboard
     * action to Next and points focus down to the new row. Precondition: `choicesList` is not
     * empty, because index `size - 1` is read; `loadMultipleChoiceField` guarantees two rows.
     * `autofill` true means rows are restored silently, without scrolling, focus or fade.
     */
    @SuppressLint("InflateParams")
    private fun addChoice(autofill: Boolean) {
        val inflater = activity!!.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val multipleChoice = inflater.inflate(R.layout.editor_choice_field, null)
        val defaultChoice = multipleChoice.findViewById<TextInputLayout>(R.id.text_input_layout)
        val choicesContainer = layout!!.findViewById<LinearLayout>(R.id.choice_container)
        val df = NumberFormat.getInstance(AbstractActivity.locale)
        // Checkbox-type fields reveal child 1 of the new row, so each added choice gets its own
        // default-checked box like the first two.
        if (field == getString(R.string.field_checkbox)) {
            val tvCheckbox = (multipleChoice as RelativeLayout).getChildAt(1)
            tvCheckbox.visibility = View.VISIBLE
        }
        defaultChoice.hint = getString(R.string.choice) + " " + df.format((choicesList.size + 1).toLong())
        val defaultChoiceEditText = defaultChoice.editText
        if (defaultChoiceEditText != null) {
            defaultChoiceEditText.imeOptions = EditorInfo.IME_ACTION_DONE
            // `nextInt(1001)` gives an id from 0 through 1000 inclusive for the new input layout.
            defaultChoice.id = Random().nextInt(1001)
        }
        // The row that was last before this call; after the add it is second to last.
        val previousChoice = choicesList[choicesList.size - 1]
        val previousChoiceEditText = previousChoice.editText
        if (previousChoiceEditText != null) {
            previousChoiceEditText.imeOptions = EditorInfo.IME_ACTION_NEXT
            previousChoiceEditText.nextFocusDownId = defaultChoice.editText!!.id
            // The new row is recorded in both parallel lists here, keeping their indexes aligned
            // with the rows in the container.
            choicesList.add(defaultChoice)
            choicesLayoutList.add(multipleChoice as RelativeLayout)
        }
        // Inserting at `childCount` puts the row after every existing row, matching its position
        // at the end of the lists.
        choicesContainer.addView(multipleChoice, choicesContainer.childCount)
        if (!autofill) {
            val scrollView = layout!!.findViewById<ScrollView>(R.id.sv_field_editor)
            // Posting delays the scroll and focus until after the new row has been laid out, so
            // `fullScroll(FOCUS_DOWN)` reaches it.
            scrollView.post(addChoiceRunnable(scrollView, defaultChoice))
            defaultChoice.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_fade_in))
        }
        // Re-evaluates the remove button now that the row count has grown.
        animateChoice()
    }

    /**
     * Builds the deferred step used by `addChoice`: scroll to the bottom, then focus the new row.
     */
    private fun addChoiceRunnable(scrollView: ScrollView, choiceTextInputLayout: TextInputLayout): Runnable {
        return Runnable {
            scrollView.fullScroll(ScrollView.FOCUS_DOWN)
            choiceTextInputLayout.requestFocus()
        }
    }

    /**
     * Shows the remove-choice button only while there are more than two rows. It animates only on
     * a change: a third row with the button GONE grows it in, and dropping back to two with it
     * VISIBLE shrinks it out.
     */
    private fun animateChoice() {
        val visChoice = layout!!.findViewById<ImageButton>(R.id.btn_rmv_choice)
        if (choicesList.size > 2) {
            if (visChoice.visibility == View.GONE) {
                visChoice.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_grow))
                visChoice.visibility = View.VISIBLE
            }
        } else {
            if (visChoice.visibility == View.VISIBLE) {
                visChoice.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_shrink))
                visChoice.visibility = View.GONE
            }
        }
    }

    /**
     * Removes only the last row, and only when more than two exist, so the two base rows always
     * remain. With four rows, index 3 is removed from the container and both lists. Index 2 then
     * becomes last: it gets the Done action, focus, and the cursor at the end of its text.
     */
    private fun deleteChoice() {
        if (choicesList.size > 2) {
            //Layout
            val choicesContainer = layout!!.findViewById<LinearLayout>(R.id.choice_container)

            //Last choice
            val choiceLayout = choicesLayoutList.size - 1
            val choiceView = choicesLayoutList[choiceLayout]
            choicesContainer.removeView(choiceView)
            choicesList.removeAt(choiceLayout)
            choicesLayoutList.removeAt(choiceLayout)
            // After the removals, `choiceLayout - 1` is the new last index; it is at least 1,
            // because the size was above two.
            val choice = choicesList[choiceLayout - 1]
            val lastChoiceEditText = choice.editText
            if (lastChoiceEditText != null) {
                lastChoiceEditText.imeOptions = EditorInfo.IME_ACTION_DONE
                lastChoiceEditText.requestFocus()
                lastChoiceEditText.setSelection(lastChoiceEditText.text.toString().length)
            }
            animateChoice()
        }
    }

    /**
     * Runs after a successful save. It logs whether the field was created or edited, hides the
     * adder's instructions and the keyboard, and resets the builder's title. The edit-form title
     * is used when the form itself is being edited, otherwise the form title.
     */
    private fun finishField() {
        if (!isEdited) {
            AnalyticsTracker.appFlyerLogEvent("field added: $field")
            AnalyticsTracker.sendStat(nonNullActivity.application, "field_added", field)
        }

        //Report data creation
        if (isEdited) {
            AnalyticsTracker.sendStat(activity!!.application, "field_editor", "Field edited")
        } else {
            AnalyticsTracker.sendStat(activity!!.application, "field_editor", "Field created")
        }

        //Hide instructions
        if (dialogFieldAdder != null) {
            // The adder fragment can exist without a view; the null check avoids touching a
            // destroyed view.
            if (dialogFieldAdder!!.view != null) {
                val instructions = dialogFieldAdder!!.view!!.findViewById<View>(R.id.field_adder_layout)
                instructions.visibility = View.GONE
            }
        }

        //Hide keyboard
        FullScreenDialog.hideKeyboard(activity)

        //Remove fragment
        val actionBar = formBuilderActivity!!.supportActionBar
        if (actionBar != null) {
            if (formBuilderActivity!!.isEdited) {
                actionBar.setTitle(R.string.edit_form)
            } else {
                actionBar.setTitle(R.string.form)
            }
        }
        // Leaves the editor by popping the activity's fragment back stack.
        activity!!.supportFragmentManager.popBackStack()
        activity!!.supportFragmentManager.popBackStackImmediate()
    }

    /**
     * Maps the checked date radio button to the stored format string resource. An id outside the
     * five buttons gives "". The saved value therefore comes from the resources, not from the date
     * preview shown on the button.
     */
    private fun getFormat(id: Int): String {
        return when (id) {
            R.id.rb_format_1 -> getString(R.string.date_format_1)
            R.id.rb_format_2 -> getString(R.string.date_format_2)
            R.id.rb_format_3 -> getString(R.string.date_format_3)
            R.id.rb_format_4 -> getString(R.string.date_format_4)
            R.id.rb_format_5 -> getString(R.string.date_format_5)
            else -> ""
        }
    }

    /**
     * Child 1 of each choice row is its CheckBox. This gives one boolean per row in row order.
     * Like choicesAsArray, it skips blank rows. It returns "" if any row
     * lacks a CheckBox.
     */
    private fun getCheckStateArray(): String {
        return try {
            val checkStates = JSONArray()
            for (i in choicesLayoutList.indices) {
                // Uses the same trimming and skipping as `choicesAsArray`, so the nth boolean
                // matches the nth saved choice. For rows "A", " ", "C" checked true, false, true,
                // the choices are ["A","C"] and the states [true,true].
                val choiceString: String = validateText(choicesList[i], false) ?: continue
                if (choiceString.isEmpty()) continue
                val tvCheckbox = choicesLayoutList[i].getChildAt(1)
                val checkBox = tvCheckbox as CheckBox
                checkStates.put(checkBox.isChecked)
            }
            checkStates.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Collects the trimmed, non-blank choice texts in row order. For rows " Red ", "" and "Blue"
     * it gives ["Red","Blue"]. It returns null if reading any row throws, and `saveField` then
     * stops without saving.
     */
    private val choicesAsArray: JSONArray?
        private get() {
            return try {
                val choiceList = JSONArray()
                for (choice in choicesList) {
                    val choiceString: String = validateText(choice, false) ?: continue
                    if (choiceString.length > 0) choiceList.put(choiceString)
                }
                choiceList
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
        }

    /**
     * On Android Q and later, the SAF picker is started for this fragment and the chosen image
     * arrives in `onActivityResult`. Earlier versions use the picker library in single-image mode,
     * and the pick listener writes the chosen path and file name straight into this editor.
     */
    private fun getImage(context: Context, tvFilePath: TextView) {
        val images = ArrayList<ImageEntry>()
        val itemClickListener: ItemClickListener = object : ItemClickListener {
            override fun itemClicked(path: String) {
                filePath = path
                tvFilePath.text = File(filePath).name
            }
        }
        FullScreenDialog.hideKeyboard(nonNullActivity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DialogPhotoSelector.pickSAFImages(this, false)
        } else {
            val pickListener: Picker.PickListener = ImageListener(nonNullActivity, itemClickListener)
            // With an empty list, no path is reported; the call only runs the activity's
            // `setActivityTheme` step before the picker starts.
            pickListener.onPickedSuccessfully(images)
            // `DialogPinLock.ignoreNextLock` is set just before the app starts the external picker
            // activity.
            DialogPinLock.ignoreNextLock = true
            Picker.Builder(context, pickListener, R.style.photo_album_theme)
                    .setPickMode(Picker.PickMode.SINGLE_IMAGE)
                    .disableCaptureImageFromCamera()
                    .setBackBtnInMainActivity(true)
                    .setVideosEnabled(false)
                    .build().startActivity()
        }
    }

    /**
     * Finds the first saved list with this title and returns its id. A null title gives null. A
     * title with no match makes `savedDictionary!!` throw; the exception is printed, the instance
     * closed, and null returned. Either path leaves the Realm closed.
     */
    private fun getListID(listTitle: String?): String? {
        var listID: String? = null
        if (listTitle != null) {
            val realm = Realm.getDefaultInstance()
            try {
                val savedDictionary: SavedDictionary? = realm.where(SavedDictionary::class.java).equalTo("title", listTitle).findFirst()
                listID = savedDictionary!!.id
                realm.close()
            } catch (e: Exception) {
                e.printStackTrace()
                if (!realm.isClosed) realm.close()
            }
        }
        return listID
    }

    /**
     * Slider, multiple choice, dropdown, checkbox, rating and mood use `menu_fields_2`; every
     * other type, including a null type, uses `menu_fields`.
     */
    override fun getMenuID(): Int {
        return if (field != null && (field == getString(R.string.field_slider) ||
                        field == getString(R.string.field_multi_choice) ||
                        field == getString(R.string.field_dropdown) ||
                        field == getString(R.string.field_checkbox) ||
                        field == getString(R.string.field_rating) ||
                        field == getString(R.string.field_mood))) R.menu.menu_fields_2 else R.menu.menu_fields
    }

    /**
     * Reverse of `getListID`: looks up a saved list by id and returns its title. A null id or a
     * missing list gives null, and the Realm instance is closed in both outcomes.
     */
    private fun getListTitle(listID: String?): String? {
        var listTitle: String? = null
        if (listID != null) {
            val realm = Realm.getDefaultInstance()
            try {
                val savedDictionary: SavedDictionary? = realm.where(SavedDictionary::class.java).equalTo("id", listID).findFirst()
                listTitle = savedDictionary!!.title
                realm.close()
            } catch (e: Exception) {
                e.printStackTrace()
                if (!realm.isClosed) realm.close()
            }
        }
        return listTitle
    }

    /**
     * The edit title appears only when an existing field was loaded through `loadData`.
     */
    override fun getTitleID(): Int {
        return if (isEdited) R.string.edit else R.string.object_field
    }

    /**
     * Runs only below Lollipop. It tints button backgrounds by hand: `layoutID` 1 tints layer 1 of
     * the add and remove choice buttons with the accent color and the remove icon white.
     * `layoutID` 2 tints the set-list button with the primary color, and any other id does
     * nothing. The choice button backgrounds must be `LayerDrawable`s with at least two layers for
     * the casts to succeed.
     */
    private fun legacy(formLayout: View?, layoutID: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (layoutID == 1) {
                val btnAddChoice = formLayout!!.findViewById<View>(R.id.btn_add_choice)
                val wrappedDrawable = DrawableCompat.wrap((btnAddChoice.background as LayerDrawable).getDrawable(1))
                DrawableCompat.setTint(wrappedDrawable, CommonMethods.getColor(activity, R.attr.colorAccent))
                val btnDeleteChoice = formLayout.findViewById<View>(R.id.btn_rmv_choice) as ImageButton
                val deleteChoiceWrapped = DrawableCompat.wrap((btnDeleteChoice.background as LayerDrawable).getDrawable(1))
                DrawableCompat.setTint(deleteChoiceWrapped, CommonMethods.getColor(activity, R.attr.colorAccent))
                val deleteChoice = DrawableCompat.wrap(btnDeleteChoice.drawable)
                DrawableCompat.setTint(deleteChoice, ContextCompat.getColor(nonNullActivity, R.color.white))
            } else if (layoutID == 2) {
                val btnSetList = formLayout!!.findViewById<View>(R.id.btn_set_list)
                val setList = DrawableCompat.wrap(btnSetList.background)
                DrawableCompat.setTint(setList, CommonMethods.getColor(activity, R.attr.colorPrimary))
            }
        }
    }

    /**
     * Builds the list-backed suggestion editor, the same selection layout as the dropdown, plus
     * two checkboxes from the root layout. Multi-suggest starts checked only for the
     * autofill-multi type, and on save that box decides which of the two type names is stored.
     */
    private fun loadAutofillField(inflater: LayoutInflater, formLayout: LinearLayout, isMultiChoice: Boolean) {
        val fieldLayout = inflater.inflate(R.layout.editor_field_selection, null)
        val btnSetList = fieldLayout.findViewById<View>(R.id.btn_set_list)
        btnSetList.setOnClickListener(this)
        val container = fieldLayout.findViewById<LinearLayout>(R.id.ll_set_list)
        container.setOnClickListener(this)
        if (isEdited) {
            // The stored `extra1` holds a list id; it is shown by title, and the label keeps its
            // default text if the list is gone.
            selectedList = getListTitle(dataField!!.extra1)
            val label = fieldLayout.findViewById<TextView>(R.id.lbl_list)
            if (selectedList != null) {
                label.text = selectedList
            }
        }
        formLayout.addView(fieldLayout)
        loadFirstField(fieldLayout)
        setFieldEditorFocus(fieldLayout)
        legacy(fieldLayout, 2)
        val typefaceNormal = CommonMethods.getTypeface(activity, R.attr.typeface_normal)
        val chkMultiSuggest = layout!!.findViewById<CheckBox>(R.id.chk_multi_suggest)
        chkMultiSuggest.typeface = typefaceNormal
        chkMultiSuggest.visibility = View.VISIBLE
        val chkAppendList = layout!!.findViewById<CheckBox>(R.id.cb_append_list)
        chkAppendList.typeface = typefaceNormal
        chkAppendList.visibility = View.VISIBLE
        chkMultiSuggest.isChecked = isMultiChoice
        if (isEdited) {
            // Kotlin's `toBoolean()` ignores case, so "TRUE" also restores the append-list box.
            if (dataField!!.extra2.length > 0 && dataField!!.extra2.toBoolean()) {
                chkAppendList.isChecked = true
            }
        }
    }

    /**
     * Used by the six text-like types, whose only setting is the label.
     */
    private fun loadBasicField(inflater: LayoutInflater, formLayout: LinearLayout) {
        val fieldLayout = inflater.inflate(R.layout.editor_field_text, null)
        formLayout.addView(fieldLayout)
        loadFirstField(fieldLayout)
        setFieldEditorFocus(fieldLayout)
    }

    /**
     * Restores the stored format (`extra5`) and the shortcuts flag (`extra4`), then turns the
     * button texts into date previews. The matching runs before `setupDateFormats`, so it compares
     * against the button texts as inflated.
     */
    private fun loadDateField(inflater: LayoutInflater, formLayout: LinearLayout) {
        val fieldLayout = inflater.inflate(R.layout.editor_date_field, null)
        formLayout.addView(fieldLayout)
        loadFirstField(fieldLayout)
        setFieldEditorFocus(fieldLayout)
        val chkShowShortcuts = layout!!.findViewById<CheckBox>(R.id.cb_show_shortcuts)
        if (isEdited) {
            if (dataField!!.extra5 != null && dataField!!.extra5 != "") {
                val rbFormat1 = layout!!.findViewById<RadioButton>(R.id.rb_format_1)
                val rbFormat2 = layout!!.findViewById<RadioButton>(R.id.rb_format_2)
                val rbFormat3 = layout!!.findViewById<RadioButton>(R.id.rb_format_3)
                val rbFormat4 = layout!!.findViewById<RadioButton>(R.id.rb_format_4)
                val rbFormat5 = layout!!.findViewById<RadioButton>(R.id.rb_format_5)
                if (rbFormat1.text == dataField!!.extra5) {
                    rbFormat1.isChecked = true
                } else if (rbFormat2.text == dataField!!.extra5) {
                    rbFormat2.isChecked = true
                } else if (rbFormat3.text == dataField!!.extra5) {
                    rbFormat3.isChecked = true
                } else if (rbFormat4.text == dataField!!.extra5) {
                    rbFormat4.isChecked = true
                } else if (rbFormat5.text == dataField!!.extra5) {
                    rbFormat5.isChecked = true
                }
            }
            // Only the exact string "true" checks the box; any other non-null value unchecks it.
            if (dataField!!.extra4 != null) chkShowShortcuts.isChecked = dataField!!.extra4 == "true"
        }
        setupDateFormats()
        chkShowShortcuts.typeface = CommonMethods.getTypeface(activity, R.attr.typeface_normal)
    }

    /**
     * Restores the stored size from `extra5`. A button matches its shown text or the value
     * `ViewBuilder.checkUniversal` gives for the size string, so both forms are accepted. The
     * first match wins, and an unknown value leaves the layout's default.
     */
    private fun loadDrawingField(inflater: LayoutInflater, drawingLayout: LinearLayout) {
        val fieldLayout = inflater.inflate(R.layout.editor_field_drawing, null)
        if (isEdited) {
            if (dataField!!.extra5 != null && dataField!!.extra5 != "") {
                val rbSmall = fieldLayout.findViewById<RadioButton>(R.id.rb_small)
                val rbMedium = fieldLayout.findViewById<RadioButton>(R.id.rb_med)
                val rbLarge = fieldLayout.findViewById<RadioButton>(R.id.rb_large)
                if (rbSmall.text == dataField!!.extra5 ||
                        ViewBuilder.checkUniversal(R.string.small) == dataField!!.extra5) {
                    rbSmall.isChecked = true
                } else if (rbMedium.text == dataField!!.extra5 ||
                        ViewBuilder.checkUniversal(R.string.normal) == dataField!!.extra5) {
                    rbMedium.isChecked = true
                } else if (rbLarge.text == dataField!!.extra5 ||
                        ViewBuilder.checkUniversal(R.string.large) == dataField!!.extra5) {
                    rbLarge.isChecked = true
                }
            }
        }
        drawingLayout.addView(fieldLayout)
        loadFirstField(fieldLayout)
        setFieldEditorFocus(fieldLayout)
    }

    /**
     * Sets up the dropdown editor. Tapping the button or its row opens the list picker, and when
     * editing the stored list id is shown as its title.
     */
    private fun loadDropdownField(inflater: LayoutInflater, formLayout: LinearLayout) {
        val fieldLayout = inflater.inflate(R.layout.editor_field_selection, null)
        val btnSetList = fieldLayout.findViewById<View>(R.id.btn_set_list)
        btnSetList.setOnClickListener(this)
        val container = fieldLayout.findViewById<LinearLayout>(R.id.ll_set_list)
        container.setOnClickListener(this)
        if (isEdited) {
            selectedList = getListTitle(dataField!!.extra1)
            val label = fieldLayout.findViewById<TextView>(R.id.lbl_list)
            if (selectedList != null) {
                label.text = selectedList
            }
        }
        formLayout.addView(fieldLayout)
        loadFirstField(fieldLayout)
        setFieldEditorFocus(fieldLayout)
        legacy(fieldLayout, 2)
    }

    /**
     * Chooses the editor by comparing the type name with string resources, in order. The six
     * text-like types share the basic editor. Checkbox reuses the multiple-choice editor with
     * per-row boxes, ranking reuses it without them, and rating and mood share one editor. An
     * unmatched type gets only the heading.
     */
    private fun loadField(field: String?) {
        if (field != null) {
            //Title
            setHeading()
            val formLayout = layout!!.findViewById<LinearLayout>(R.id.editor_container)
            val inflater = activity!!.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            if (field == activity!!.resources.getString(R.string.field_text_short) ||
                    field == activity!!.resources.getString(R.string.field_text_long) ||
                    field == activity!!.resources.getString(R.string.field_phone_number) ||
                    field == activity!!.resources.getString(R.string.nearby_places_field) ||
                    field == activity!!.resources.getString(R.string.field_time) ||
                    field == activity!!.resources.getString(R.string.field_email)) {
                loadBasicField(inflater, formLayout)
            } else if (field == activity!!.resources.getString(R.string.field_hint)) {
                loadHintField(inflater, formLayout)
            } else if (field == activity!!.resources.getString(R.string.field_pagination)) {
                loadPagination(inflater, formLayout)
            } else if (field == activity!!.resources.getString(R.string.field_slider)) {
                loadSliderField(inflater, formLayout)
            } else if (field == activity!!.resources.getString(R.string.field_multi_choice)) {
                loadMultipleChoiceField(inflater, formLayout, false)
            } else if (field == activity!!.resources.getString(R.string.field_autofill)) {
                loadAutofillField(inflater, formLayout, false)
            } else if (field == activity!!.resources.getString(R.string.field_autofill_multi)) {
                loadAutofillField(inflater, formLayout, true)
            } else if (field == activity!!.resources.getString(R.string.field_dropdown)) {
                loadDropdownField(inflater, formLayout)
            } else if (field == activity!!.resources.getString(R.string.field_checkbox)) {
                loadMultipleChoiceField(inflater, formLayout, true)
            } else if (field == activity!!.resources.getString(R.string.field_date)) {
                loadDateField(inflater, formLayout)
            } else if (field == getString(R.string.field_ranking)) {
                loadMultipleChoiceField(inflater, formLayout, false)
            } else if (field == activity!!.resources.getString(R.string.field_rating) ||
                    field == getString(R.string.field_mood)) {
                loadRatingField(inflater, formLayout)
            } else if (field == getString(R.string.field_drawing)) {
                loadDrawingField(inflater, formLayout)
            } else if (field == activity!!.resources.getString(R.string.field_number)) {
                loadUnitField(inflater, formLayout)
            } else if (field == activity!!.resources.getString(R.string.image)) {
                loadImageField(inflater, formLayout)
            }
        }
    }

    /**
     * Fills the label from `desc` only when editing. New fields start blank.
     */
    private fun loadFirstField(fieldEditor: View?) {
        if (isEdited) {
            val label = fieldEditor!!.findViewById<EditText>(R.id.field_label)
            label.setText(dataField!!.desc)
        }
    }

    /**
     * Builds the hint editor. `extra1` equal to "true" in any case checks the save-hint box, and
     * `extra5` picks the text-style radio button. A button matches either its shown text or the
     * `checkUniversal` form of its string.
     */
    private fun loadHintField(inflater: LayoutInflater, formLayout: LinearLayout) {
        val fieldLayout = inflater.inflate(R.layout.editor_field_hint, null)

        if (dataField != null) {
            if (dataField!!.extra1 != null && dataField!!.extra1.lowercase(Locale.ROOT) == "true") {
                val chkSaveHint = fieldLayout.findViewById<CheckBox>(R.id.cb_save_hint)
                chkSaveHint.isChecked = true
            }
        }

        if (isEdited) {
            if (dataField != null) {
                if (dataField!!.extra5 != null && dataField!!.extra5 != "") { //Radio button states
                    val normalText = fieldLayout.findViewById<RadioButton>(R.id.rb_normal)
                    val largeText = fieldLayout.findViewById<RadioButton>(R.id.rb_large)
                    val title = fieldLayout.findViewById<RadioButton>(R.id.rb_title)
                    val heading = fieldLayout.findViewById<RadioButton>(R.id.rb_heading)
                    if (normalText.text == dataField!!.extra5 ||
                            ViewBuilder.checkUniversal(R.string.normal) == dataField!!.extra5) {
                        normalText.isChecked = true
                    } else if (largeText.text == dataField!!.extra5 ||
                            ViewBuilder.checkUniversal(R.string.large) == dataField!!.extra5) {
                        largeText.isChecked = true
                    } else if (title.text == dataField!!.extra5 ||
                            ViewBuilder.checkUniversal(R.string.title) == dataField!!.extra5) {
                        title.isChecked = true
                    } else if (heading.text == dataField!!.extra5 ||
                            ViewBuilder.checkUniversal(R.string.heading) == dataField!!.extra5) {
                        heading.isChecked = true
                    }
                }
            }
        }
        // The label input shows the hint-message prompt in place of the layout's own hint.
        val typefaceNormal = CommonMethods.getTypeface(activity, R.attr.typeface_normal)
        val chkSaveHint = fieldLayout.findViewById<CheckBox>(R.id.cb_save_hint)
        chkSaveHint.typeface = typefaceNormal
        val hint = fieldLayout.findViewById<TextInputLayout>(R.id.field_input_label)
        hint.hint = activity!!.resources.getString(R.string.hint_message)
        formLayout.addView(fieldLayout)
        loadFirstField(fieldLayout)
        setFieldEditorFocus(fieldLayout)
    }

    /**
     * Builds the image editor. Here the local `layout` is the photo row, not the root view. When
     * editing, `extra5` restores the stored path (shown by file name) and `extra4` the size
     * button.
     */
    private fun loadImageField(inflater: LayoutInflater, imageField: LinearLayout) {
        val fieldLayout: View = inflater.inflate(R.layout.editor_field_image, null)
        val tvFilePath = fieldLayout.findViewById<TextView>(R.id.lbl_image_path)
        val layout = fieldLayout.findViewById<LinearLayout>(R.id.ll_set_photo)
        // `onClick` has no branch for this row's id; the listener set at the end of this method
        // replaces this one.
        layout.setOnClickListener(this)
        if (isEdited) {
            if (dataField != null) {
                if (dataField!!.extra5 != null && dataField!!.extra5 != "") {
                    val f = File(dataField!!.extra5)
                    tvFilePath.text = f.name
                    filePath = dataField!!.extra5
                }
            }
            if (dataField!!.extra4 != null && dataField!!.extra4 != "") { //Radio button states
                val normalText = fieldLayout.findViewById<RadioButton>(R.id.rb_normal)
                val smallText = fieldLayout.findViewById<RadioButton>(R.id.rb_small)
                val largeText = fieldLayout.findViewById<RadioButton>(R.id.rb_large)
                if (normalText.text == dataField!!.extra4 ||
                        ViewBuilder.checkUniversal(R.string.normal) == dataField!!.extra4) {
                    normalText.isChecked = true
                } else if (smallText.text == dataField!!.extra4 ||
                        ViewBuilder.checkUniversal(R.string.small) == dataField!!.extra4) {
                    smallText.isChecked = true
                } else if (largeText.text == dataField!!.extra4 ||
                        ViewBuilder.checkUniversal(R.string.large) == dataField!!.extra4) {
                    largeText.isChecked = true
                }
            }
        }
        // Before Q, the picker opens only if WRITE_EXTERNAL_STORAGE is already granted. Otherwise
        // the request uses code IMAGE_STORAGE_PERMISSION, and onRequestPermissionsResult opens the
        // picker once it is granted.
        val imageListener = View.OnClickListener { v ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) getImage(activity!!, tvFilePath) else if (PermissionRequest.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionRequest.IMAGE_STORAGE_PERMISSION, this)) getImage(activity!!, tvFilePath)
        }
        // The button and the photo row share one listener, so either opens the picker.
        val btnSetImage = fieldLayout.findViewById<View>(R.id.btn_set_image)
        btnSetImage.setOnClickListener(imageListener)
        layout.setOnClickListener(imageListener)
        imageField.addView(fieldLayout)
        loadFirstField(fieldLayout)
        setFieldEditorFocus(fieldLayout)
        CommonMethods.legacyButton(btnSetImage, activity)
    }

    /**
     * Builds the choice editor and registers its two fixed rows as the base of both parallel
     * lists. `isDoubleChoice` shows each row's checkbox. When editing, `extra5` is a JSON array of
     * choices: four saved choices fill rows 0 and 1, then `addChoice(true)` adds two more.
     * `extra1` optionally holds the JSON check states, matched by index.
     */
    @SuppressLint("InflateParams")
    private fun loadMultipleChoiceField(inflater: LayoutInflater, formLayout: LinearLayout, isDoubleChoice: Boolean) {
        val fieldLayout = inflater.inflate(R.layout.editor_field_multiple_choice, null)
        formLayout.addView(fieldLayout)
        loadFirstField(fieldLayout)
        setFieldEditorFocus(fieldLayout)

        //Add choice button material drawable
        val context = activity
        // The root layout can find the add button because `fieldLayout` was attached to it a few
        // lines above.
        val addChoiceImageButton = layout!!.findViewById<ImageButton>(R.id.btn_add_choice)
        FragmentEntryList.darkModeFab(context, addChoiceImageButton.drawable)
        // The one variable is reused for the add and remove buttons; both send clicks to
        // `onClick`, which tells them apart by id.
        var btnAddChoice = fieldLayout.findViewById<View>(R.id.btn_add_choice) as ImageButton
        btnAddChoice.setOnClickListener(this)
        btnAddChoice = fieldLayout.findViewById<View>(R.id.btn_rmv_choice) as ImageButton
        btnAddChoice.setOnClickListener(this)
        choicesList.add(fieldLayout.findViewById<View>(R.id.rb_input_choice_1) as TextInputLayout)
        choicesList.add(fieldLayout.findViewById<View>(R.id.rb_input_choice_2) as TextInputLayout)
        choicesLayoutList.add(fieldLayout.findViewById<View>(R.id.rl_choice_1) as RelativeLayout)
        choicesLayoutList.add(fieldLayout.findViewById<View>(R.id.rl_choice_2) as RelativeLayout)
        if (isDoubleChoice) {
            var i = 0
            val choicesListLayoutListSize = choicesLayoutList.size
            while (i < choicesListLayoutListSize) {
                val choiceLayout = choicesLayoutList[i]
                val tvCheckbox = choiceLayout.getChildAt(1)
                tvCheckbox.visibility = View.VISIBLE
                i++
            }
        }
        legacy(fieldLayout, 1)
        if (isEdited) {
            try {
                val choiceList = JSONArray(dataField!!.extra5)
                var checkList: JSONArray? = null
                // An empty `extra1` means no stored check states, so the boxes keep their layout
                // defaults.
                if (dataField!!.extra1.length > 0) checkList = JSONArray(dataField!!.extra1)
                for (i in 0 until choiceList.length()) {
                    if (i <= choicesList.size - 1) {
                        val choice = choicesList[i]
                        val choiceEditText = choice.editText
                        choiceEditText?.setText(choiceList.getString(i))
                    } else {
                        addChoice(true)
                        val choice = choicesList[i]
                        val choiceEditText = choice.editText
                        choiceEditText?.setText(choiceList.getString(i))
                    }
                    if (checkList != null && checkList.length() >= i) {
                        val choiceLayout = choicesLayoutList[i]
                        val tvCheckbox = choiceLayout.getChildAt(1)
                        val field = tvCheckbox as CheckBox
                        field.isChecked = checkList.getBoolean(i)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Pagination has no label or settings, so no focus is requested; `saveField` handles it before
     * reading a label.
     */
    private fun loadPagination(inflater: LayoutInflater, formLayout: LinearLayout) {
        val fieldLayout = inflater.inflate(R.layout.editor_field_pagination, null)
        formLayout.addView(fieldLayout)
    }

    /**
     * Builds the rating editor shared by rating and mood. The mood button is checked when the
     * stored `extra1` is "mood", the value `saveField` writes for the mood type.
     */
    private fun loadRatingField(inflater: LayoutInflater, formLayout: LinearLayout) {
        val fieldLayout = inflater.inflate(R.layout.editor_field_rating, null)
        formLayout.addView(fieldLayout)
        loadFirstField(fieldLayout)
        setFieldEditorFocus(fieldLayout)
        val radioButton = formLayout.findViewById<RadioButton>(R.id.rb_mood)
        radioButton.typeface = CommonMethods.getTypeface(activity, R.attr.typeface_normal)
        radioButton.typeface = CommonMethods.getTypeface(activity, R.attr.typeface_normal)
        if (dataField != null) {
            if (dataField!!.extra1 == "mood") radioButton.isChecked = true
        }
    }

    /**
     * When editing, `extra1` fills the unit and `detailsDesc` fills the maximum value.
     */
    private fun loadSliderField(inflater: LayoutInflater, formLayout: LinearLayout) {
        val fieldLayout = inflater.inflate(R.layout.editor_field_slider, null)
        formLayout.addView(fieldLayout)
        loadFirstField(fieldLayout)
        setFieldEditorFocus(fieldLayout)
        val inputUnit = layout!!.findViewById<TextInputLayout>(R.id.field_input_unit)
        if (isEdited) {
            if (inputUnit.editText != null) {
                inputUnit.editText!!.setText(dataField!!.extra1)
            }
            val maxEditText = fieldLayout.findViewById<EditText>(R.id.slider_max_value)
            maxEditText.setText(dataField!!.detailsDesc)
        }
    }

    /**
     * When editing, a non-empty `extra4` fills the unit input of the number editor.
     */
    private fun loadUnitField(inflater: LayoutInflater, formLayout: LinearLayout) {
        val fieldLayout = inflater.inflate(R.layout.editor_field_number, null)
        formLayout.addView(fieldLayout)
        loadFirstField(fieldLayout)
        setFieldEditorFocus(fieldLayout)
        if (isEdited) {
            if (dataField!!.extra4 != null && dataField!!.extra4 != "") {
                val unitLayout = fieldLayout.findViewById<TextInputLayout>(R.id.field_input_unit)
                if (unitLayout.editText != null) {
                    unitLayout.editText!!.setText(dataField!!.extra4)
                }
            }
        }
    }

    /**
     * Called when a list is deleted in the list editor. If it is the chosen one, the label reverts
     * to "no list" and the selection clears, so a save then passes a null list id.
     */
    override fun dataDeleted(item: String) {
        if (selectedList != null && selectedList == item) {
            val label = layout!!.findViewById<TextView>(R.id.lbl_list)
            label.text = resources.getString(R.string.no_list)
            selectedList = null
        }
    }

    /**
     * A list renamed in the list editor updates the label only when it matches the current
     * selection.
     */
    override fun dataEdited(oldAdapterItem: String, newAdapterItem: String) {
        if (selectedList != null && selectedList == oldAdapterItem) {
            val label = layout!!.findViewById<TextView>(R.id.lbl_list)
            label.text = newAdapterItem
        }
    }

    /**
     * Receives the title chosen in the list editor, shows it, and confirms with a snackbar. The id
     * is looked up only at save time.
     */
    override fun itemClicked(listTitle: String) {
        selectedList = listTitle
        val label = layout!!.findViewById<TextView>(R.id.lbl_list)
        label.text = listTitle
        CommonMethods.applyFontToSnackbar(activity, Snackbar.make(activity!!.findViewById(android.R.id.content), resources.getString(R.string.notify_set, getString(R.string.object_list)), Snackbar.LENGTH_SHORT))
    }

    /**
     * Call before the view is created; `setupLayout` reads `isEdited` and `dataField` during
     * `onCreateView`. Only caps and the logic condition are copied here, and the rest is read from
     * the stored field later.
     */
    fun loadData(index: Int, dataField: DataField) {
        this.index = index
        this.dataField = dataField
        capitalize = this.dataField!!.caps
        logicCondition = this.dataField!!.logicCondition
        isEdited = true
    }

    /**
     * Handles only request code 102 with `RESULT_OK`. It copies the content at the returned URI
     * into a new file from `DialogPhotoSelector.createImageFile`, then keeps that copy's path and
     * shows its name. An `IOException` shows a general-error toast, and `filePath` keeps its
     * previous value.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            try {
                if (data != null) {
                    val uri = data.data
                    val outputFile: File = DialogPhotoSelector.createImageFile(nonNullActivity, false)
                    val inputStream: InputStream? = activity!!.contentResolver.openInputStream(uri!!)
                    val outputStream: OutputStream = FileOutputStream(outputFile)
                    if (inputStream != null) GoogleDriveRESTApi.copyFile(inputStream, outputStream)
                    filePath = outputFile.path
                    // The label is found through the activity's view tree, so it must be on screen
                    // when the result arrives.
                    val tvFilePath = nonNullActivity.findViewById<TextView>(R.id.lbl_image_path)
                    tvFilePath.text = outputFile.name
                }
            } catch (ex: IOException) {
                Toast.makeText(nonNullActivity, getString(R.string.general_error), Toast.LENGTH_SHORT).show()
                ex.printStackTrace()
            }
        }
    }

    /**
     * Add and remove act on the choice rows; the set-list button and its surrounding row both open
     * the list editor.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_add_choice -> addChoice(false)
            R.id.btn_rmv_choice -> deleteChoice()
            R.id.btn_set_list -> showListEditor()
            R.id.ll_set_list -> showListEditor()
        }
    }

    /**
     * Setup values are plain fields set by the caller and are not read from the bundle. A
     * recreated editor therefore finishes at once and returns no view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (savedInstanceState != null) finish() else {
            layout = inflater.inflate(R.layout.dialog_field_editor, container, false)
            setupLayout()
        }
        return layout
    }

    /**
     * The logic, save and options actions are consumed here; anything else goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_field_logic -> {
                showConditionalLogicDialog()
                true
            }
            R.id.action_save_field -> {
                saveField()
                true
            }
            R.id.action_field_options -> {
                showFieldOptionsDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Continues the pre-Q image flow: once storage permission is granted, the picker opens if the
     * path label is on screen. A denial shows a snackbar asking for storage permission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PermissionRequest.IMAGE_STORAGE_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val tvFilePath = activity!!.findViewById<TextView>(R.id.lbl_image_path)
                if (tvFilePath != null) {
                    getImage(activity!!, tvFilePath)
                }
            } else {
                CommonMethods.applyFontToSnackbar(activity, Snackbar.make(activity!!.findViewById(android.R.id.content), R.string.storage_permission_req, Snackbar.LENGTH_SHORT))
            }
        }
    }

    /**
     * Reads the editor widgets for the current type and sends one `addField` or `editField` call,
     * then closes the editor. After the type, label, slider maximum, logic condition and the type
     * again come four strings. The load methods read these back as `extra1`, `extra2`, `extra4`
     * and `extra5`, and the slider maximum as `detailsDesc`. A failed validation returns without
     * closing.
     */
    private fun saveField() {
        if (field == null) return
        if (field == activity!!.resources.getString(R.string.field_pagination)) {
            // Pagination has no label, so it is saved with the type name and empty values before
            // any label is read.
            if (isEdited) formBuilderActivity!!.editField(index, field!!, "", "", logicCondition, field!!, "", "", "", "", isReplicable, capitalize) else formBuilderActivity!!.addField(field!!, "", "", logicCondition, field!!, "", "", "", "", isReplicable, capitalize)
            finishField()
            return
        }
        val labelLayout = layout?.findViewById<TextInputLayout>(R.id.field_input_label)
        // Every type except drawing sends its label through `CommonMethods.validateText`. A
        // drawing label is only trimmed, so a blank one is saved as "".
        var desc: String? = validateText(labelLayout, field != activity!!.resources.getString(R.string.field_drawing))
        if (field == activity!!.resources.getString(R.string.field_text_short) ||
                field == activity!!.resources.getString(R.string.field_text_long) ||
                field == activity!!.resources.getString(R.string.field_phone_number) ||
                field == activity!!.resources.getString(R.string.nearby_places_field) ||
                field == activity!!.resources.getString(R.string.field_time) ||
                field == activity!!.resources.getString(R.string.field_email)) {
            if (desc != null) {
                if (isEdited) formBuilderActivity!!.editField(index, field!!, desc, "", logicCondition, field!!, "", isNotSetInitially.toString(), "", "", isReplicable, capitalize) else formBuilderActivity!!.addField(field!!, desc, "", logicCondition, field!!, "", isNotSetInitially.toString(), "", "", isReplicable, capitalize)
                finishField()
            }
            return
        }
        if (field == activity!!.resources.getString(R.string.field_hint)) {
            val chkSaveHint = layout!!.findViewById<CheckBox>(R.id.cb_save_hint)
            val saveAsLookup = chkSaveHint.isChecked
            val rgTextType = layout!!.findViewById<RadioGroup>(R.id.rg_text_size)
            val activeRadioButton = rgTextType.findViewById<RadioButton>(rgTextType.checkedRadioButtonId)
            // The text of the checked button is stored, and `loadHintField` matches it back to a
            // button on the next edit.
            val textType = activeRadioButton.text.toString()
            if (desc != null) {
                if (isEdited) formBuilderActivity!!.editField(index, field!!, desc, "", logicCondition, field!!, saveAsLookup.toString(), "", "", textType, isReplicable, capitalize) else formBuilderActivity!!.addField(field!!, desc, "", logicCondition, field!!, saveAsLookup.toString(), "", "", textType, isReplicable, capitalize)
                finishField()
            }
            return
        } else if (field == activity!!.resources.getString(R.string.field_drawing)) {
            val rgFieldSize = layout!!.findViewById<RadioGroup>(R.id.rg_field_size)
            val activeRadioButton = rgFieldSize.findViewById<RadioButton>(rgFieldSize.checkedRadioButtonId)
            val fieldSize = activeRadioButton.text.toString()
            if (desc != null) {
                if (isEdited) formBuilderActivity!!.editField(index, field!!, desc, "", logicCondition, field!!, "", "", "", fieldSize, isReplicable, capitalize) else formBuilderActivity!!.addField(field!!, desc, "", logicCondition, field!!, "", "", "", fieldSize, isReplicable, capitalize)
                finishField()
            }
            return
        } else if (field == activity!!.resources.getString(R.string.field_slider)) {
            val max = layout!!.findViewById<TextInputLayout>(R.id.slider_max_input)
            val unit = layout!!.findViewById<TextInputLayout>(R.id.field_input_unit)
            var maxText = validateText(max, true)
            val unitText = unit.editText!!.text.toString()
            if (desc != null && maxText != null) {
                // A maximum of zero or below becomes "1": "0" or "-5" is saved as "1", while "10"
                // is kept.
                if (maxText.toInt() <= 0) maxText = "1"
                if (isEdited) formBuilderActivity!!.editField(index, field!!, desc, maxText, logicCondition, field!!, unitText, "", "", "", isReplicable, capitalize) else formBuilderActivity!!.addField(field!!, desc, maxText, logicCondition, field!!, unitText, "", "", "", isReplicable, capitalize)
                finishField()
            }
            return
        } else if (field == activity!!.resources.getString(R.string.field_multi_choice) ||
                field == getString(R.string.field_checkbox) ||
                field == getString(R.string.field_ranking)) {
            // Multiple choice and ranking need two non-blank choices, and checkbox needs one. With
            // too few, the first row, and for the two-choice types also the second, shows the
            // required error, and nothing is saved.
            var check = 1
            if (field == activity!!.resources.getString(R.string.field_multi_choice)
                    || field == getString(R.string.field_ranking)) check = 2
            val options = choicesAsArray
            if (desc == null || options == null) return
            if (options.length() < check) {
                val lay = layout!!.findViewById<TextInputLayout>(R.id.rb_input_choice_1)
                lay.error = resources.getString(R.string.req_field)
                if (check > 1) {
                    val lay2 = layout!!.findViewById<TextInputLayout>(R.id.rb_input_choice_2)
                    lay2.error = resources.getString(R.string.req_field)
                }
                return
            }
            val options2 = options.toString()
            if (isEdited) formBuilderActivity!!.editField(index, field!!, desc, "", logicCondition, field!!, getCheckStateArray(), isNotSetInitially.toString(), checkboxLimit.toString(), options2, isReplicable, capitalize) else formBuilderActivity!!.addField(field!!, desc, "", logicCondition, field!!, getCheckStateArray(), isNotSetInitially.toString(), checkboxLimit.toString(), options2, isReplicable, capitalize)
            finishField()
            return
        } else if (field == activity!!.resources.getString(R.string.field_autofill) ||
                field == activity!!.resources.getString(R.string.field_autofill_multi)) {
            val chkMultipleChoice = layout!!.findViewById<CheckBox>(R.id.chk_multi_suggest)
            val chkAppendList = layout!!.findViewById<CheckBox>(R.id.cb_append_list)
            // The stored type follows the multi-suggest checkbox, not the type the editor was
            // opened with.
            field = if (chkMultipleChoice.isChecked) {
                activity!!.resources.getString(R.string.field_autofill_multi)
            } else {
                activity!!.resources.getString(R.string.field_autofill)
            }
            val appendList = chkAppendList.isChecked.toString()
            if (desc != null) {
                // A null `selectedList` gives a null list id, so the field is saved without a
                // list.
                if (isEdited) formBuilderActivity!!.editField(index, field!!, desc, "", logicCondition, field!!, getListID(selectedList), appendList, "", "", isReplicable, capitalize) else formBuilderActivity!!.addField(field!!, desc, "", logicCondition, field!!, getListID(selectedList), appendList, "", "", isReplicable, capitalize)
                finishField()
            }
            return
        } else if (field == activity!!.resources.getString(R.string.field_dropdown)) {
            if (desc != null) {
                if (isEdited) formBuilderActivity!!.editField(index, field!!, desc, "", logicCondition, field!!, getListID(selectedList), "", "", "", isReplicable, capitalize) else formBuilderActivity!!.addField(field!!, desc, "", logicCondition, field!!, getListID(selectedList), "", "", "", isReplicable, capitalize)
                finishField()
            }
            return
        } else if (field == activity!!.resources.getString(R.string.field_date)) {
            val chkShowShortcuts = layout!!.findViewById<CheckBox>(R.id.cb_show_shortcuts)
            val showShortcuts = chkShowShortcuts.isChecked
            val rgFormats = layout!!.findViewById<RadioGroup>(R.id.rg_formats)
            val activeRadioButton = rgFormats.findViewById<RadioButton>(rgFormats.checkedRadioButtonId)
            // The stored format is the resource for the checked button, not the date preview on
            // it.
            val format = getFormat(activeRadioButton.id)
            if (desc != null) {
                if (isEdited) formBuilderActivity!!.editField(index, field!!, desc, "", logicCondition, field!!, "", isNotSetInitially.toString(), showShortcuts.toString(), format, isReplicable, capitalize) else formBuilderActivity!!.addField(field!!, desc, "", logicCondition, field!!, "", isNotSetInitially.toString(), showShortcuts.toString(), format, isReplicable, capitalize)
                finishField()
            }
            return
        } else if (field == activity!!.resources.getString(R.string.field_rating) ||
                field == activity!!.resources.getString(R.string.field_mood)) {
            // Mood stores "mood" and rating stores "star" in the first extra slot;
            // `loadRatingField` checks the mood button from that value.
            val type = if (field == activity!!.resources.getString(R.string.field_mood)) "mood" else "star"
            if (desc != null) {
                if (isEdited) formBuilderActivity!!.editField(index, field!!, desc, "", logicCondition, field!!, type, isNotSetInitially.toString(), "", "", isReplicable, capitalize) else formBuilderActivity!!.addField(field!!, desc, "", logicCondition, field!!, type, isNotSetInitially.toString(), "", "", isReplicable, capitalize)
                finishField()
            }
            return
        } else if (field == activity!!.resources.getString(R.string.field_number)) {
            var unitText = ""
            val unit = layout!!.findViewById<TextInputLayout>(R.id.field_input_unit)
            if (unit.editText != null) {
                if (unit.editText!!.text != null) {
                    unitText = unit.editText!!.text.toString()
                }
            }
            if (desc != null) {
                if (isEdited) formBuilderActivity!!.editField(index, field!!, desc, "", logicCondition, field!!, "", isNotSetInitially.toString(), unitText, "", isReplicable, capitalize) else formBuilderActivity!!.addField(field!!, desc, "", logicCondition, field!!, "", isNotSetInitially.toString(), unitText, "", isReplicable, capitalize)
                finishField()
            }
            return
        } else if (field == activity!!.resources.getString(R.string.image)) {
            // The image label is optional: a null from validation becomes "", and the image path
            // may also be empty.
            if (desc == null) desc = ""
            val rgFieldSize = layout!!.findViewById<RadioGroup>(R.id.rg_field_size)
            val activeRadioButton = rgFieldSize.findViewById<RadioButton>(rgFieldSize.checkedRadioButtonId)
            val fieldSize = activeRadioButton.text.toString()
            if (isEdited) formBuilderActivity!!.editField(index, field!!, desc, "", logicCondition, field!!, "", "", fieldSize, filePath, isReplicable, capitalize) else formBuilderActivity!!.addField(field!!, desc, "", logicCondition, field!!, "", "", fieldSize, filePath, isReplicable, capitalize)
            finishField()
            return
        }
    }

    /**
     * Every editor layout that calls this must contain `field_input_label`; focus goes there and
     * the keyboard opens.
     */
    private fun setFieldEditorFocus(fieldEditor: View?) {
        val editText = fieldEditor!!.findViewById<TextInputLayout>(R.id.field_input_label)
        editText.requestFocus()
        FullScreenDialog.showKeyboard(activity)
    }

    /**
     * Shows the type name and the icon passed to `setDrawable`, or no icon if none was set.
     */
    private fun setHeading() {
        val textView = layout!!.findViewById<TextView>(R.id.lbl_field_title)
        val imageView = layout!!.findViewById<ImageView>(R.id.iv_field_icon)
        textView.text = field
        imageView.setImageDrawable(fieldDrawable)
    }

    /**
     * Treats the inflated texts of the first four buttons as `SimpleDateFormat` patterns and
     * replaces them with today's date in those patterns. The fifth shows today in the locale's
     * LONG style. It is meant to run once per inflation; a second call would read the formatted
     * dates as patterns.
     */
    private fun setupDateFormats() {
        val rbFormat1 = layout!!.findViewById<RadioButton>(R.id.rb_format_1)
        val rbFormat2 = layout!!.findViewById<RadioButton>(R.id.rb_format_2)
        val rbFormat3 = layout!!.findViewById<RadioButton>(R.id.rb_format_3)
        val rbFormat4 = layout!!.findViewById<RadioButton>(R.id.rb_format_4)
        val rbFormat5 = layout!!.findViewById<RadioButton>(R.id.rb_format_5)
        val cal = Calendar.getInstance()
        val today = cal.time
        var formatText = SimpleDateFormat(rbFormat1.text.toString(), AbstractActivity.locale).format(today)
        rbFormat1.text = formatText
        formatText = SimpleDateFormat(rbFormat2.text.toString(), AbstractActivity.locale).format(today)
        rbFormat2.text = formatText
        formatText = SimpleDateFormat(rbFormat3.text.toString(), AbstractActivity.locale).format(today)
        rbFormat3.text = formatText
        formatText = SimpleDateFormat(rbFormat4.text.toString(), AbstractActivity.locale).format(today)
        rbFormat4.text = formatText
        formatText = DateFormat.getDateInstance(DateFormat.LONG, AbstractActivity.locale).format(today)
        rbFormat5.text = formatText
    }

    /**
     * When editing, copies the type, the replicable flag, the not-set flag from `extra2` and the
     * checkbox limit from `extra4`, then builds the editor. A non-numeric `extra4` is printed and
     * leaves the limit at 0.
     */
    private fun setupLayout() {
        if (isEdited) {
            field = dataField!!.field
            isReplicable = dataField!!.isReplicable
            isNotSetInitially = dataField!!.extra2 == "true"
            try {
                if (dataField!!.extra4.length > 0) checkboxLimit = dataField!!.extra4.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        loadField(field)
    }

    /**
     * Edits `logicCondition` in an alert. Slider, rating and mood get a signed-number keyboard,
     * and mood also shows its extra label. OK keeps the typed text, and Cancel discards it. The OR
     * button appends " || ", turning "5" into "5 || ".
     */
    private fun showConditionalLogicDialog() {
        val inflater = activity!!.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_field_logic_conditions, null)
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!, R.style.dialog_theme)
        builder.setView(dialogView)
        val inputField = dialogView.findViewById<TextInputLayout>(R.id.tf_logic_value)
        val textEditor = inputField.editText
        if (logicCondition.length > 0 && textEditor != null) {
            textEditor.setText(logicCondition)
        }
        if (field == getString(R.string.field_slider) ||
                field == getString(R.string.field_rating) ||
                field == getString(R.string.field_mood)) {
            textEditor?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            if (field == getString(R.string.field_mood)) {
                val moodLabel = dialogView.findViewById<TextView>(R.id.lbl_mood_logic)
                moodLabel.visibility = View.VISIBLE
            }
        }
        textEditor?.requestFocus()
        builder.setCustomTitle(CommonMethods.createDialogTitle(activity, activity!!.getString(R.string.conditional_logic)))
        inputField.typeface = CommonMethods.getTypeface(activity, R.attr.typeface_semibold)
        val dialog = builder.show()
        val btnCancel = dialogView.findViewById<View>(R.id.btn_prompt_negative)
        btnCancel.setOnClickListener { dialog.dismiss() }
        val btnOk = dialogView.findViewById<View>(R.id.btn_prompt_positive)
        btnOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (textEditor != null) {
                    logicCondition = textEditor.text.toString()
                    dialog.dismiss()
                }
            }
        })
        val btnOrCondition = dialogView.findViewById<View>(R.id.btn_or_condition)
        btnOrCondition.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (textEditor != null) {
                    if (field == getString(R.string.field_slider) ||
                            field == getString(R.string.field_rating) ||
                            field == getString(R.string.field_mood)) {
                        // For the numeric input types the text is rebuilt with `setText`, then the
                        // cursor is moved to the end so typing continues after the operator.
                        textEditor.setText(textEditor.text.toString() + " || ")
                        textEditor.setSelection(textEditor.text!!.length)
                    } else {
                        textEditor.append(" || ")
                    }
                }
            }
        })
        CommonMethods.legacyButton(btnOk, activity)
        CommonMethods.legacyButtonAccent(btnOrCondition, activity)
    }

    /**
     * Opens the options dialog with flags for the type. Multiple choice, rating and mood show the
     * default checkbox. Checkbox shows max checks only in kiosk mode. Caps is hidden for the
     * listed non-text types. In kiosk mode, required is hidden for slider, ranking, hint,
     * pagination and image. Current values are preloaded before showing.
     */
    private fun showFieldOptionsDialog() {
        val frag = DialogFieldOptions()
        frag.setContext(activity)
        frag.setDialogFieldEditor(this)
        if (field == activity!!.resources.getString(R.string.field_multi_choice) ||
                field == activity!!.resources.getString(R.string.field_rating)) {
            frag.setShowDefaultCheckbox(true)
        } else if (field == activity!!.resources.getString(R.string.field_mood)) {
            frag.setShowDefaultCheckbox(true)
        } else if (field == activity!!.getString(R.string.field_checkbox)) {
            if (BaseApp.isKiosk) {
                frag.isShowMaxChecks = true
            }
        }
        if (field == getString(R.string.field_date) || field == getString(R.string.field_checkbox) || field == getString(R.string.field_multi_choice) || field == getString(R.string.field_dropdown) || field == getString(R.string.field_slider) || field == getString(R.string.field_ranking) || field == getString(R.string.field_rating) || field == getString(R.string.field_mood) || field == getString(R.string.field_hint) || field == getString(R.string.field_drawing) || field == getString(R.string.field_pagination) || field == getString(R.string.field_image) || field == getString(R.string.field_time) || field == getString(R.string.field_number)) {
            frag.isHideCaps = true
        }
        if (field == getString(R.string.field_slider) || field == getString(R.string.field_ranking) || field == getString(R.string.field_hint) || field == getString(R.string.field_pagination) || field == getString(R.string.field_image)) {
            if (BaseApp.isKiosk) frag.isHideRequired = true
        }
        frag.preload(isReplicable, capitalize, isNotSetInitially, checkboxLimit)
        frag.show(activity!!.supportFragmentManager, "Options")
        FullScreenDialog.hideKeyboard(activity)
    }

    /**
     * Opens the list editor as a selection screen over the activity content, added to the back
     * stack under the set-list name. This editor receives its selection, rename and delete
     * callbacks.
     */
    private fun showListEditor() {
        val dialog: Fragment = DialogListEditor()
        val frag = dialog as DialogListEditor
        frag.setClickableListItems()
        frag.isSelectScreen = true
        frag.setItemClicked(this)
        frag.setItemEditedListener(this)
        val ft = activity!!.supportFragmentManager.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        ft.add(android.R.id.content, dialog).addToBackStack(getString(R.string.set_list)).commit()
    }

    /**
     * With `setToDefault`, validation is left to `CommonMethods.validateText`. Otherwise it
     * returns the text without leading or trailing characters of code 32 or below, or null when
     * the layout has no `EditText`.
     */
    private fun validateText(layout: TextInputLayout?, setToDefault: Boolean): String? {
        return if (setToDefault) CommonMethods.validateText(activity, layout) else {
            if (layout?.editText != null && layout.editText!!.text != null) {
                val text = layout.editText!!.text.toString()
                var start = 0
                var end = text.length - 1
                var startSet = false
                // Trim whitespace and control characters from both ends
                while (start <= end) {
                    val c = if (!startSet) text[start] else text[end]
                    val isControl = c.code <= 32
                    if (!startSet) {
                        if (!isControl) {
                            startSet = true
                        } else {
                            start++
                        }
                    } else {
                        if (!isControl) {
                            break
                        }
                        end--
                    }
                }
                // For "  Red\n", start stops at index 2 and end at 4, giving "Red". All-blank or
                // empty text leaves `start` past `end`, giving "".
                text.subSequence(start, end + 1).toString()
            } else null
        }
    }

    /**
     * Pick listener for the pre-Q image library. The activity must be an `AbstractActivity`;
     * otherwise the theme call throws and is only printed.
     */
    @Suppress("DEPRECATION")
    class ImageListener(private val activity: FragmentActivity, private val itemClickListener: ItemClickListener?) : Picker.PickListener {
        override fun onCancel() {
            try {
                (activity as AbstractActivity).setActivityTheme()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Each picked path is forwarded in order, so with several entries the last one ends up in
         * `filePath`. Any exception shows the image-error snackbar.
         */
        override fun onPickedSuccessfully(images: ArrayList<ImageEntry>) {
            try {
                if (itemClickListener != null) {
                    for (entry in images) {
                        itemClickListener.itemClicked(entry.path)
                    }
                }
                (activity as AbstractActivity).setActivityTheme()
            } catch (ex: Exception) {
                ex.printStackTrace()
                CommonMethods.applyFontToSnackbar(activity, Snackbar.make(activity.findViewById(android.R.id.content), R.string.image_error, Snackbar.LENGTH_LONG))
            }
        }

    }
}
