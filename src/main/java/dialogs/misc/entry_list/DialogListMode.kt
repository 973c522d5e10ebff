package dialogs.misc.entry_list

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import dialogs.SmallScreenDialog
import fragments.FragmentEntryList
import mirovan.tpsllc.peiggs.mirovan.R
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods

/**
 * Used to change the appearance of the [entry list][FragmentEntryList]. Can switch between
 * compact mode, large mode, extra large mode, or grid mode.
 *
 */
class DialogListMode : SmallScreenDialog() {
    /**
     * Stays null until initialize is called. It is not kept across recreation, which is why a
     * restored dialog dismisses itself.
     */
    private var entryList: FragmentEntryList? = null

    /**
     * This is used to setup the radio buttons and OnClickListeners of the dialog.
     *
     * @param view The view in which to search for contents of the dialog.
     */
    private fun load(view: View) {
        // Get the most recently used list mode
        val position = PreferenceManager.getDefaultSharedPreferences(nonNullActivity).getInt("list_mode", 0)

        val rbCompact = view.findViewById<RadioButton>(R.id.rb_choice_1)
        val rbLarge = view.findViewById<RadioButton>(R.id.rb_choice_2)
        // The layout ids are out of order. rb_choice_4 is extra large and rb_choice_3 is grid,
        // matching the label ids below.
        val rbExtraLarge = view.findViewById<RadioButton>(R.id.rb_choice_4)
        val rbGrid = view.findViewById<RadioButton>(R.id.rb_choice_3)

        // Highlight the correct radio button
        when (position) {
            // The stored value maps 0 to compact, 1 to large, 2 to grid and 3 to extra large. Any
            // other value leaves every button unchecked. jumpDrawablesToCurrentState skips the
            // check animation so the button already looks selected when the dialog opens.
            0 -> { rbCompact.isChecked = true; rbCompact.jumpDrawablesToCurrentState() }
            1 -> { rbLarge.isChecked = true; rbLarge.jumpDrawablesToCurrentState() }
            2 -> { rbGrid.isChecked = true; rbGrid.jumpDrawablesToCurrentState() }
            3 -> { rbExtraLarge.isChecked = true; rbExtraLarge.jumpDrawablesToCurrentState() }
        }

        val lblCompact = view.findViewById<View>(R.id.lbl_choice_1)
        val lblLarge = view.findViewById<View>(R.id.lbl_choice_2)
        val lblGrid = view.findViewById<View>(R.id.lbl_choice_3)
        val lblExtraLarge = view.findViewById<View>(R.id.lbl_choice_4)

        // Compact list mode
        lblCompact.setOnClickListener {
            // initialize must have been called before any label is clicked, or this throws.
            entryList!!.setListMode(0)
            // Clear the other buttons by hand so only the chosen one shows as checked during the
            // delay before dismissing.
            rbLarge.isChecked = false
            rbCompact.isChecked = true
            rbGrid.isChecked = false
            rbExtraLarge.isChecked = false

            AnalyticsTracker.sendStat(nonNullActivity.application, "list_mode", "List set to compact")
            // Wait briefly, then close the dialog
            Handler(Looper.getMainLooper()).postDelayed({ this.dismiss() }, 400)
        }

        // Large list mode
        lblLarge.setOnClickListener {
            entryList!!.setListMode(1)
            rbLarge.isChecked = true
            rbCompact.isChecked = false
            rbGrid.isChecked = false
            rbExtraLarge.isChecked = false

            AnalyticsTracker.sendStat(nonNullActivity.application, "list_mode", "List set to large")
            // Wait briefly, then close the dialog
            Handler(Looper.getMainLooper()).postDelayed({ this.dismiss() }, 400)
        }

        // Extra large list mode
        lblExtraLarge.setOnClickListener {
            // Extra large is mode 3, not 2, so it matches the value checked when the dialog loads.
            entryList!!.setListMode(3)
            rbExtraLarge.isChecked = true
            rbLarge.isChecked = false
            rbCompact.isChecked = false
            rbGrid.isChecked = false

            AnalyticsTracker.sendStat(nonNullActivity.application, "list_mode", "List set to extra large")
            // Wait briefly, then close the dialog
            Handler(Looper.getMainLooper()).postDelayed({ this.dismiss() }, 400)
        }

        // Grid mode
        lblGrid.setOnClickListener {
            entryList!!.setListMode(2)
            rbLarge.isChecked = false
            rbCompact.isChecked = false
            rbGrid.isChecked = true
            rbExtraLarge.isChecked = false

            AnalyticsTracker.sendStat(nonNullActivity.application, "list_mode", "List set to grid")
            // Wait briefly, then close the dialog
            Handler(Looper.getMainLooper()).postDelayed({ this.dismiss() }, 400)
        }
    }

    /**
     * Simple method to initialize variables needed elsewhere in the class for the dialog.
     *
     * @param logEntriesFragment The [FragmentEntryList] calling the dialog
     */
    fun initialize(logEntriesFragment: FragmentEntryList?) {
        entryList = logEntriesFragment
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // If this is being recreated from a previous state, then don't try to recreate it
        if (savedInstanceState != null) {
            // entryList is lost on recreation, so a restored dialog closes rather than showing
            // options it cannot apply.
            dismiss()
        }

        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(nonNullActivity, R.style.dialog_theme)
        // Get the layout inflater
        val inflater = nonNullActivity.layoutInflater
        val view = inflater.inflate(R.layout.dialog_list_mode_options, null)
        // Set the layout and title for the dialog
        builder.setView(view).setCustomTitle(CommonMethods.createDialogTitle(nonNullActivity, nonNullActivity.resources.getString(R.string.list_mode)))
        // A Dialog must still be returned when restored, but its listeners are left unset.
        if (savedInstanceState == null) {
            load(view)
        }

        // Create the AlertDialog object and return it
        return builder.create()
    }
}
