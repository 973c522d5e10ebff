/*
 * Lets the user create a tag or edit an existing one by choosing a name and a colour, and stores
 * the result as a JournalTag in the default Realm. The colour comes from a spinner of named
 * colours or from a colour picker. onCreateView builds the spinner and, through loadInTag, fills
 * the form from the stored tag whose title matches loadedTagTitle. The finish menu item runs
 * saveTag, which checks the name against stored titles, writes the tag in one transaction, reports
 * the change to dialogTagEditor and closes the dialog. getColor and reverseColor translate between
 * stored hex strings and the localized colour names shown in the spinner, and customColor carries
 * a picked colour between the picker, the spinner label and the save.
 */
package dialogs.forges

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.pavelsikun.vintagechroma.ChromaUtil
import com.pavelsikun.vintagechroma.OnColorSelectedListener

import database.JournalTag

import dialogs.FullScreenDialog
import dialogs.editors.DialogTagEditor

import io.realm.Realm

import java.util.UUID

import journald.com.techproductstrategy.www.R

import kiosk.dialogs.kiosk_settings.DialogGradient

import utilities.misc.AdPresenter
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods

import views.DateSpinner
import views.ViewBuilder

/**
 * Full-screen form whose caller must set dialogTagEditor before the view is created, and for
 * editing also isEditMode and loadedTagTitle.
 */
class DialogTagForge : FullScreenDialog() {
    /**
     * Receives addTag or changeTag after a successful save; when it is null at view creation the
     * dialog finishes without building a view.
     */
    var dialogTagEditor: DialogTagEditor? = null
    private lateinit var layout: View
    private lateinit var loadedTag: JournalTag
    /**
     * While true, selecting the custom-colour entry relabels the spinner row with customColor
     * instead of opening the colour picker; loadInTag raises it around its programmatic selection.
     */
    var maskColorPicker = false
    /**
     * Picks the toolbar title, whether saveTag updates a found tag or creates one, and whether the
     * duplicate check skips the tag's own current title.
     */
    var isEditMode: Boolean = false
    /**
     * Title used as the lookup key for the stored tag, both when loading and when saving in edit
     * mode.
     */
    var loadedTagTitle: String? = null
    /**
     * Hex text of a colour that is not among the named entries, e.g. "#12AB34"; empty means no
     * custom colour has been set.
     */
    var customColor = ""

    /**
     * Fills the name field and the colour spinner from the stored tag. A stored colour that
     * reverseColor knows selects its named entry. Any other colour selects the last spinner entry,
     * paints that row's label and swatch with the raw hex, and keeps the hex in customColor for
     * saving.
     */
    private fun loadInTag() {
        val realm = Realm.getDefaultInstance()

        try {
            // If no stored tag has this title, the cast throws and the catch block only logs and
            // closes the realm, so the form keeps its defaults.
            loadedTag = realm.where(JournalTag::class.java).equalTo("title", loadedTagTitle).findFirst() as JournalTag
            layout.findViewById<EditText>(R.id.edit_text_tag_name).apply {
                setText(loadedTagTitle)
                setSelection(loadedTagTitle!!.length)
            }

            val spinner = layout.findViewById<Spinner>(R.id.dropdown_menu)

            // Convert hex colors to readable colors
            var hexColor = reverseColor(loadedTag.color)

            // An empty result means the stored hex matches no named colour, so it is treated as a
            // custom colour and spinner rows are compared against the hex itself.
            if (hexColor.isEmpty()) {
                hexColor = loadedTag.color
                customColor = hexColor
            }

            maskColorPicker = true

            // Link with spinner
            for (i in 0 until spinner.count) {
                // Spinner rows hold localized colour names, so a named colour such as grey matches
                // here and ends the search.
                if (spinner.getItemAtPosition(i) == hexColor) {
                    spinner.setSelection(i)
                    break
                }

                // If the color option is not found in the spinner,
                // add it as a custom color
                if (i == spinner.count - 1) {
                    // Reached only on the final index without a match, e.g. a stored "#12AB34";
                    // the row is redrawn at once so selectedView shows the hex and the coloured
                    // swatch.
                    spinner.setSelection(i)
                    spinner.jumpDrawablesToCurrentState()
                    spinner.selectedView.findViewById<TextView>(R.id.lbl_list_item).text = hexColor
                    val colorSquare = spinner.selectedView.findViewById<RelativeLayout>(R.id.color)
                    colorSquare.visibility = View.VISIBLE

                    // BlendModeColorFilter needs API 29; older versions fall back to the
                    // PorterDuff overload with the same SRC mode.
                    if (Build.VERSION.SDK_INT >= 29) {
                        colorSquare.background.colorFilter =
                            BlendModeColorFilter(Color.parseColor(hexColor), BlendMode.SRC)
                    } else {
                        colorSquare.background.setColorFilter(
                            Color.parseColor(hexColor),
                            PorterDuff.Mode.SRC
                        )
                    }
                }
            }
            realm.close()

            // Cleared after the selection so that later user choices of the custom entry open the
            // picker again.
            maskColorPicker = false
        } catch (ex: Exception) {
            ex.printStackTrace()
            if (!realm.isClosed)
                realm.close()
        }
    }

    /**
     * Inverse of getColor: maps a stored hex string to its localized colour name. It returns an
     * empty string when the hex belongs to no named colour, which loadInTag treats as a custom
     * colour.
     */
    private fun reverseColor(colorText: String) = when (colorText) {
        "#666666" -> activity!!.getString(R.string.grey)
        "#18A300" -> activity!!.getString(R.string.green)
        getString(R.string.tag_color_8) -> activity!!.getString(R.string.red)
        "#1164C2" -> activity!!.getString(R.string.blue)
        getString(R.string.tag_color_7) -> activity!!.getString(R.string.yellow)
        getString(R.string.tag_color_4) -> activity!!.getString(R.string.pink)
        "#6058B2" -> activity!!.getString(R.string.purple)
        "#343438" -> activity!!.getString(R.string.black)
        "#FFA012" -> activity!!.getString(R.string.orange)
        getString(R.string.tag_color_5) -> activity!!.getString(R.string.teal)
        "#484084" -> activity!!.getString(R.string.light_purple)
        getString(R.string.tag_color_3) -> activity!!.getString(R.string.dark_red)
        "#cd7f32" -> activity!!.getString(R.string.bronze)
        "#664834" -> activity!!.getString(R.string.brown)
        "#CC005C" -> activity!!.getString(R.string.rose)
        getString(R.string.tag_color_2) -> activity!!.getString(R.string.slate)
        getString(R.string.tag_color_6) -> activity!!.getString(R.string.vermilion)
        getString(R.string.tag_color_1) -> activity!!.getString(R.string.dark_green)
        "#40826d" -> activity!!.getString(R.string.viridian)
        else -> {
            ""
        }
    }

    /**
     * Edit mode shows the edit title, otherwise the add-tag title.
     */
    override fun getTitleID(): Int {
        return if (isEditMode) R.string.edit else R.string.add_tag_title
    }

    override fun getMenuID(): Int {
        return R.menu.menu_finish_2
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // If the dialog tag forge is not called correctly
        if (dialogTagEditor == null) {
            // Without an editor to notify, a save could not update the caller, so the dialog
            // closes and no view is returned.
            finish()

            return null
        }

        layout = inflater.inflate(R.layout.dialog_tag_forge, container, false)

        // Get attention
        layout.findViewById<TextInputEditText>(R.id.edit_text_tag_name).requestFocus()

        // Set the colors
        val colorArray = activity!!.resources.getStringArray(R.array.colors)

        // Copies the resource array into a mutable list for the spinner adapter.
        val colorList = ArrayList(listOf(*colorArray))

        val colorSpinner = layout.findViewById<DateSpinner>(R.id.dropdown_menu)
        colorSpinner.adapter = ViewBuilder.listSpinnerAdapter(activity, colorList, 2)
        colorSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // Only the custom-colour entry reacts here; choosing a named colour needs no work
                // because saveTag reads the selection later.
                if (colorSpinner.adapter.getItem(pos) == getString(R.string.custom_color)) {
                    if (!maskColorPicker) {
                        // The callback view can be null, so the currently selected row becomes the
                        // picker's target instead.
                        if (view == null)
                            chooseColor(colorSpinner.selectedView!!)
                        else
                            chooseColor(view)
                    } else {
                        // With the flag raised, the row is relabelled from customColor and the
                        // flag is cleared so the next selection opens the picker.
                        val colorSquare =
                            colorSpinner.selectedView.findViewById<RelativeLayout>(R.id.color)
                        maskColorPicker = false
                        val view = (view ?: colorSpinner.selectedView).findViewById<TextView>(R.id.lbl_list_item)
                        view.text = customColor

                        // A picked hex paints the swatch. An empty value or the custom-colour
                        // label itself hides the swatch and moves the spinner back to the first
                        // entry.
                        if (customColor != activity!!.getString(R.string.custom_color) && customColor.isNotEmpty()) {
                            colorSquare.visibility = View.VISIBLE

                            if (Build.VERSION.SDK_INT >= 29) {
                                colorSquare.background.colorFilter =
                                    BlendModeColorFilter(
                                        Color.parseColor(customColor),
                                        BlendMode.SRC
                                    )
                            } else {
                                colorSquare.background.setColorFilter(
                                    Color.parseColor(customColor),
                                    PorterDuff.Mode.SRC
                                )
                            }
                        } else {
                            colorSquare.visibility = View.GONE
                            colorSpinner.setSelection(0)
                        }
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // do nothing
            }
        }

        FullScreenDialog.showKeyboard(activity)

        // Runs after the adapter is attached so loadInTag can scan and select spinner rows.
        loadInTag()

        layout.findViewById<TextInputLayout>(R.id.input_tag_name).typeface = CommonMethods.getTypeface(
            activity,
            R.attr.typeface_semibold
        )

        return layout
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The finish item saves; saveTag itself decides whether the dialog closes.
            R.id.action_finish_2 -> {
                saveTag()

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Saves the tag only when validateText accepts the name; a rejected name leaves an error on
     * the field and the dialog open. After the commit, the editor is told about the change, a
     * snackbar is handed to AdPresenter along with an interstitial load, and the dialog finishes.
     */
    private fun saveTag() {
        val colorSpinner = layout.findViewById<Spinner>(R.id.dropdown_menu)

        val title = validateText(layout.findViewById(R.id.input_tag_name))

        // The custom entry stores customColor as picked. Any other entry is mapped from its
        // localized name to hex by getColor, which returns "#666666" for an unknown name.
        val color = if (colorSpinner.selectedItem.toString() ==
            getString(R.string.custom_color)
        )
            customColor
        else
            getColor(activity!!, colorSpinner.selectedItem.toString())

        title?.let {
            val realm = Realm.getDefaultInstance()

            try {
                realm.beginTransaction()

                // Edit mode looks up the stored tag again in this instance and writes into it inside
                // the same transaction. New tags get a random UUID as their primary key.
                val newTag: JournalTag = if (isEditMode) {
                    realm.where(JournalTag::class.java).equalTo("title", loadedTagTitle).findFirst() as JournalTag
                } else {
                    realm.createObject(JournalTag::class.java, UUID.randomUUID().toString())
                }

                // Edit mode overwrites both title and colour on the found object, so renaming
                // keeps the same primary key.
                newTag.title = title
                newTag.color = color
                realm.commitTransaction()

                realm.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
                // A failed write is rolled back and the method returns before the editor is
                // notified or the dialog closed.
                if (realm.isInTransaction) realm.cancelTransaction()
                if (!realm.isClosed) realm.close()
                return
            }

            val snackbar: Snackbar

            // Update UI
            if (isEditMode) {
                AnalyticsTracker.sendStat(activity!!.application, "tag", "Tag edited")
                // The old title tells the editor which entry to replace.
                dialogTagEditor!!.changeTag(
                    loadedTagTitle!!,
                    title,
                    color,
                    false
                )
                snackbar = Snackbar.make(
                    activity!!.findViewById(android.R.id.content),
                    getString(R.string.notify_edited, getString(R.string.object_tag)),
                    Snackbar.LENGTH_SHORT
                )
            } else {
                AnalyticsTracker.sendStat(activity!!.application, "tag", "Tag added")
                dialogTagEditor!!.addTag(
                    title,
                    color,
                    false
                )
                snackbar = Snackbar.make(
                    activity!!.findViewById(android.R.id.content),
                    getString(R.string.notify_added, getString(R.string.object_tag)),
                    Snackbar.LENGTH_SHORT
                )
            }

            AdPresenter.setAdClosedNotifyListener(activity!!, snackbar)
            AdPresenter.loadInterstitialAd(activity!!)

            finish()
        }
    }

    /**
     * Returns the raw field text when it is usable, otherwise sets an error on the layout and
     * returns null. It also returns null when the layout has no EditText.
     */
    private fun validateText(field: TextInputLayout): String? {
        return field.editText?.let {
            val title = it.text.toString()
            // Blankness is tested on trimmed text, but the returned title keeps its surrounding
            // spaces, and the duplicate test compares the untrimmed text exactly, case included.
            val isBlank = title.trim().isEmpty()
            var isDuplicate = false

            // Check if it's a duplicate
            val realm = Realm.getDefaultInstance()

            try {
                if (!isEditMode) {
                    for (tag in realm.where(JournalTag::class.java).findAll()) {
                        if (tag.title == title) {
                            isDuplicate = true
                            break
                        }
                    }
                } else {
                    // When editing, the tag's current title is excluded, so saving an unchanged
                    // name is not flagged as a duplicate.
                    for (tag in realm.where(JournalTag::class.java).notEqualTo(
                        "title",
                        loadedTagTitle
                    ).findAll()
                    ) {
                        if (tag.title == title) {
                            isDuplicate = true
                            break
                        }
                    }
                }

                realm.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
                if (!realm.isClosed) realm.close()
            }

            // A blank name is reported before a duplicate, so an empty field always shows the
            // required-field error.
            if (isBlank) {
                field.error = activity!!.resources.getString(R.string.req_field)
                null
            } else if (isDuplicate) {
                field.error = activity!!.resources.getString(R.string.dup_tag)
                null
            } else {
                title
            }
        }
    }

    /**
     * Opens the colour picker starting from customColor or opaque black. On a pick it writes the
     * hex into the given spinner row's label and swatch and into customColor.
     */
    fun chooseColor(p: View) {
        var initialColor: String
        // A "#RRGGBB" value becomes "FFRRGGBB" with a full alpha byte added; e.g. "#12AB34" gives
        // "FF12AB34".
        if (customColor.isNotEmpty()) {
            initialColor = customColor
            if (initialColor.isNotEmpty() && initialColor[0] == '#')
                initialColor = "FF" + initialColor.substring(1)
        } else
            initialColor = "#FF000000"
        // Strips the leading '#' left on the default, so "#FF000000" becomes "FF000000"; the
        // picker always receives hex without '#'.
        if (initialColor.isNotEmpty() && initialColor[0] == '#')
            initialColor = initialColor.substring(1)
        DialogGradient.showChromaPicker(
            activity,
            initialColor,
            object : OnColorSelectedListener {
                override fun onColorSelected(color: Int) {
                    val rgbText = ChromaUtil.getFormattedColorString(color, false)
                    p.findViewById<TextView>(R.id.lbl_list_item).text = rgbText
                    val colorSquare = p.findViewById<RelativeLayout>(R.id.color)
                    colorSquare.visibility = View.VISIBLE

                    if (Build.VERSION.SDK_INT >= 29) {
                        colorSquare.background.colorFilter =
                            BlendModeColorFilter(Color.parseColor(rgbText), BlendMode.SRC)
                    } else {
                        colorSquare.background.setColorFilter(
                            Color.parseColor(rgbText),
                            PorterDuff.Mode.SRC
                        )
                    }

                    // Kept so saveTag stores this colour and a later picker opens on it.
                    customColor = rgbText
                }
            })
    }

    companion object {
        /**
         * Maps a localized colour name from the spinner to the hex string stored on a tag. Some
         * names resolve through string resources rather than literals. Any unknown name falls back
         * to "#666666", the same value as grey.
         */
        fun getColor(activity: Context, color: String): String {
            return when (color) {
                activity.getString(R.string.grey) -> "#666666"
                activity.getString(R.string.green) -> "#18A300"
                activity.getString(R.string.red) -> activity.getString(R.string.tag_color_8)
                activity.getString(R.string.blue) -> "#1164C2"
                activity.getString(R.string.yellow) -> activity.getString(R.string.tag_color_7)
                activity.getString(R.string.pink) -> {
                    activity.getString(R.string.tag_color_4)
                }
                activity.getString(R.string.purple) -> "#6058B2"
                activity.getString(R.string.black) -> "#343438"
                activity.getString(R.string.orange) -> "#FFA012"
                activity.getString(R.string.teal) -> "#31D6CB"
                activity.getString(R.string.light_purple) -> "#484084"
                activity.getString(R.string.dark_red) -> {
                    activity.getString(R.string.tag_color_3)
                }
                activity.getString(R.string.bronze) -> "#cd7f32"
                activity.getString(R.string.brown) -> "#664834"
                activity.getString(R.string.rose) -> "#CC005C"
                activity.getString(R.string.slate) -> {
                    activity.getString(R.string.tag_color_2)
                }
                activity.getString(R.string.vermilion) -> {
                    activity.getString(R.string.tag_color_6)
                }
                activity.getString(R.string.dark_green) -> {
                    activity.getString(R.string.tag_color_1)
                }
                activity.getString(R.string.viridian) -> "#40826d"
                else -> {
                    "#666666"
                }
            }
        }
    }
}
