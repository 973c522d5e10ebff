/*
 * Builds and shows the dialogs of the entry details screen: confirmation prompts for deleting or
 * duplicating an entry and deleting a segment, a prompt before adding a segment, a one-time
 * new-feature notice, a display-preferences dialog, and fragment-based postcard and statistics
 * screens. Most prompts follow one flow: inflate the shared choice layout, get a dialog from
 * EntryDialogPresenter.getPromptDialog, show it, then find the positive and negative buttons on
 * that layout and bind listeners. Those listeners call back into ActivityEntryDetails or
 * DetailsSegmentReader and then dismiss the dialog. Settings are read and written through the
 * default SharedPreferences. The postcard and statistics screens are added as fragments over
 * android.R.id.content and pushed onto the back stack.
 */
package activities.utilities.details

import activities.ActivityEntryDetails
import activities.utilities.entry.EntryDialogPresenter

import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager

import com.google.android.material.snackbar.Snackbar

import dialogs.misc.details.DialogSharePostcard
import dialogs.misc.details.DialogStats

import interfaces.listeners.OnCompleteListener

import mirovan.tpsllc.peiggs.mirovan.R

import utilities.app.BaseApp
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods

/**
 * Holds no state of its own, and each call inflates a fresh layout, so calls never share views or
 * dialogs.
 */
object DetailsDialogPresenter {
    /**
     * Inflates with a null parent, giving each prompt its own detached view whose buttons belong
     * only to that dialog.
     */
    private fun inflateLayout(activity: FragmentActivity) : View {
        return activity.layoutInflater.inflate(R.layout.dialog_prompt_choice, null)
    }

    /**
     * Does nothing when pageEntry is null. Confirming logs an analytics event, then calls
     * deleteEntry, then dismisses the prompt.
     */
    fun showDeleteEntryWarning(activity: ActivityEntryDetails) {
        if (activity.pageEntry != null) {
            val promptLayout = inflateLayout(activity)

            val promptDialog =
                    EntryDialogPresenter.getPromptDialog(activity, promptLayout, R.string.delete, R.string.delete_entry_msg, R.string.delete, R.string.cancel)

            // getPromptDialog may return null. Every use goes through ?., so a null dialog is
            // neither shown nor dismissed, while the listeners are still bound to the layout.
            promptDialog?.show()

            val btnPositive = promptLayout.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_positive)
            val btnNegative = promptLayout.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_negative)

            btnPositive.setOnClickListener {
                AnalyticsTracker.sendStat(activity.application, "details", "Entry deleted")
                activity.deleteEntry()
                promptDialog?.dismiss()
            }

            btnNegative.setOnClickListener { promptDialog?.dismiss() }
        }
    }

    /**
     * Unlike the entry prompts, this one has no pageEntry check. segmentSelectedIndex is passed
     * unchanged to DetailsSegmentReader.deleteSegment when the user confirms.
     */
    fun showDeleteSegmentWarning(activity: ActivityEntryDetails, segmentSelectedIndex: Int) {
        val promptLayout = inflateLayout(activity)

        val promptDialog =
                EntryDialogPresenter.getPromptDialog(activity, promptLayout, R.string.delete, R.string.delete_seg_msg, R.string.delete, R.string.back)

        promptDialog?.show()

        val btnPositive = promptLayout.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_positive)
        val btnNegative = promptLayout.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_negative)

        btnPositive.setOnClickListener {
            AnalyticsTracker.sendStat(activity.application, "details", "Segment deleted")

            DetailsSegmentReader.deleteSegment(activity, segmentSelectedIndex)

            promptDialog?.dismiss()
        }

        btnNegative.setOnClickListener { promptDialog?.dismiss() }
    }

    /**
     * Does nothing when pageEntry is null. Confirming logs analytics, then calls duplicateEntry,
     * then dismisses.
     */
    fun showDuplicateEntryWarning(activity: ActivityEntryDetails) {
        if (activity.pageEntry != null) {
            val promptLayout = inflateLayout(activity)

            val promptDialog =
                    EntryDialogPresenter.getPromptDialog(activity, promptLayout, R.string.duplicate, R.string.dup_entry_msg, R.string.duplicate, R.string.cancel)

            promptDialog?.show()

            val btnPositive = promptLayout.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_positive)
            val btnNegative = promptLayout.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_negative)

            btnPositive.setOnClickListener {
                AnalyticsTracker.sendStat(activity.application, "details", "Entry duplicated")

                activity.duplicateEntry()

                promptDialog?.dismiss()
            }

            btnNegative.setOnClickListener { promptDialog?.dismiss() }
        }
    }

    /**
     * Shows nothing in kiosk mode. Otherwise it shows only when the stored "fs_edit_showcase"
     * count equals exactly 5 and the featureId flag is still false. For example, a count of 4
     * returns at once, while a count of 5 with the flag unset marks the flag and shows the notice.
     * "Try it" calls onCompleted and "Dismiss" calls onFailed, and either is skipped if the
     * listener is null.
     */
    fun showNewFeatureDialog(activity: FragmentActivity, featureId: String, featureMessage: Int, featureTitle: Int,
                             onCompleteListener: OnCompleteListener?) {
        if (BaseApp.isKiosk)
            return

        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

        if (sharedPreferences.getInt("fs_edit_showcase", 0) != 5 || sharedPreferences.getBoolean(featureId, false))
            return

        //Set to true so dialog won't show again
        sharedPreferences.edit().putBoolean(featureId, true).apply()

        val layout = inflateLayout(activity)

        // The shared choice layout keeps its "new" label hidden for the other prompts; only this
        // notice reveals it.
        layout.findViewById<TextView>(R.id.lbl_new).visibility = View.VISIBLE

        val promptDialog = EntryDialogPresenter.getPromptDialog(activity, layout, featureTitle,
                featureMessage, R.string.try_it, R.string.dismiss)

        promptDialog?.show()

        val btnPositive = layout.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_positive)
        val btnNegative = layout.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_negative)

        btnPositive.setOnClickListener {
            onCompleteListener?.onCompleted()
            promptDialog?.dismiss()
        }

        btnNegative.setOnClickListener {
            onCompleteListener?.onFailed()
            promptDialog?.dismiss()
        }
    }

    /**
     * Copies pageEntry (which may be null) and the activity's shareList into the fragment before
     * adding it. Its back-stack entry is named with the share string, so Back pops it.
     */
    fun showPostcardDialog(activity: ActivityEntryDetails) {
        val pageEntry = activity.pageEntry

        val postcardDialog = DialogSharePostcard()
        postcardDialog.entry = pageEntry
        postcardDialog.shareList = activity.shareList

        val ft: FragmentTransaction = activity.supportFragmentManager.beginTransaction()

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)

        ft.add(android.R.id.content, postcardDialog).addToBackStack(activity.getString(R.string.share)).commit()
    }

    /**
     * The whole body runs inside try: any exception is printed and no dialog appears. Running
     * inside with(activity) lets latitude, longitude, entryTitlesList and findViewById resolve on
     * the activity.
     */
    fun showPreferenceDialog(activity: ActivityEntryDetails, layout: View) {
        try {
            with(activity) {
                AnalyticsTracker.sendStat(activity.application, "details", "Display dialog shown")

                val dialogView = layoutInflater.inflate(R.layout.dialog_entry_prefs, null)

                val dialog: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.dialog_theme)
                        .setCustomTitle(CommonMethods.createDialogTitle(activity, getString(R.string.prefs)))
                        .setView(dialogView).setCancelable(true)

                val mDialog = dialog.create()

                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

                // All five keys default to false when absent, and each checkbox starts from its
                // stored value.
                val boldDisplay = sharedPreferences.getBoolean("display_bold", false)
                val colorDisplay = sharedPreferences.getBoolean("display_color", false)
                val largeText = sharedPreferences.getBoolean("large_text", false)
                val hideMap = sharedPreferences.getBoolean("hide_map", false)
                val updateEntryDate = sharedPreferences.getBoolean("update_entry_date", false)

                val cbBold = dialogView.findViewById<CheckBox>(R.id.cb_bold_question).apply { isChecked = boldDisplay }
                val cbColor = dialogView.findViewById<CheckBox>(R.id.cb_color_question).apply { isChecked = colorDisplay }
                val cbLargeText = dialogView.findViewById<CheckBox>(R.id.cb_large_text).apply { isChecked = largeText }
                val cbHideMap = dialogView.findViewById<CheckBox>(R.id.cb_hide_map).apply { isChecked = hideMap }
                val cbUpdateDate = dialogView.findViewById<CheckBox>(R.id.cb_update_date).apply { isChecked = updateEntryDate }

                val editor = PreferenceManager.getDefaultSharedPreferences(activity).edit()

                // Tapping the whole row toggles its checkbox. Nothing is saved until Apply is
                // pressed, and Cancel discards the changes.
                dialogView.findViewById<View>(R.id.s_bold_questions).setOnClickListener { cbBold.isChecked = !cbBold.isChecked }
                dialogView.findViewById<View>(R.id.s_color_questions).setOnClickListener { cbColor.isChecked = !cbColor.isChecked }
                dialogView.findViewById<View>(R.id.s_hide_map).setOnClickListener { cbHideMap.isChecked = !cbHideMap.isChecked }
                dialogView.findViewById<View>(R.id.s_large_text).setOnClickListener { cbLargeText.isChecked = !cbLargeText.isChecked }
                dialogView.findViewById<View>(R.id.s_update_date).setOnClickListener { cbUpdateDate.isChecked = !cbUpdateDate.isChecked }

                val btnPositive = dialogView.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_positive)
                val btnNegative = dialogView.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_negative)

                CommonMethods.legacyButton(btnPositive, activity)

                // Writes all five values through a single editor and applies them together. The
                // editor is created when the dialog opens, not when Apply is pressed.
                btnPositive.setOnClickListener {
                    editor.putBoolean("display_bold", cbBold.isChecked)
                    editor.putBoolean("display_color", cbColor.isChecked)
                    editor.putBoolean("large_text", cbLargeText.isChecked)
                    editor.putBoolean("hide_map", cbHideMap.isChecked)
                    editor.putBoolean("update_entry_date", cbUpdateDate.isChecked)

                    editor.apply()

                    // If hide map is checked, ll_map is hidden; this step looks it up in the
                    // passed layout. Otherwise ll_map is shown only when the entry has a non-zero
                    // latitude or longitude, or a segment on the map; this step looks it up in the
                    // activity. For example, hide map unchecked, 0.0/0.0 and no segment leaves the
                    // visibility untouched.
                    when {
                        cbHideMap.isChecked -> layout.findViewById<View>(R.id.ll_map).visibility = View.GONE
                        latitude != 0.0 || longitude != 0.0 || DetailsMapLoader.isSegmentOnMap(activity) ->
                            findViewById<View>(R.id.ll_map).visibility = View.VISIBLE
                    }

                    // Reapplies the saved display settings to the activity with the titles list,
                    // then confirms with a short Snackbar.
                    ActivityEntryDetails.loadPreferences(activity, true, entryTitlesList)

                    CommonMethods.applyFontToSnackbar(activity, Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.notify_set, getString(R.string.prefs)), Snackbar.LENGTH_SHORT))

                    mDialog.dismiss()
                }

                btnNegative.setOnClickListener { mDialog.dismiss() }

                // The labels are set after the listeners are bound; the layout's default labels
                // are replaced with Apply and Cancel.
                btnPositive.setText(R.string.apply)
                btnNegative.setText(R.string.cancel)

                mDialog.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when pageEntry is null. While "segment_added" is false, the user is asked
     * first. Once it is true, the segment is added directly without a prompt. This method never
     * writes that flag itself.
     */
    fun showSegmentDialog(activity: ActivityEntryDetails) {
        if (activity.pageEntry != null) {
            if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("segment_added", false)) {
                val promptLayout = inflateLayout(activity)

                val promptDialog =
                        EntryDialogPresenter.getPromptDialog(activity, promptLayout, R.string.add_segment_title, R.string.segments_add_hint, R.string.add_segment_title, R.string.not_now)

                promptDialog?.show()

                val btnPositive = promptLayout.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_positive)
                val btnNegative = promptLayout.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_negative)

                btnPositive.setOnClickListener {
                    DetailsSegmentReader.addSegment(activity)
                    promptDialog?.dismiss()
                }

                btnNegative.setOnClickListener { promptDialog?.dismiss() }
            } else
                DetailsSegmentReader.addSegment(activity)
        }
    }

    /**
     * pageEntry!! throws NullPointerException when there is no entry. Only the entry's type is
     * passed to the statistics fragment, as its form.
     */
    fun showStatisticsDialog(activity: ActivityEntryDetails) {
        val pageEntry = activity.pageEntry

        val statsDialog = DialogStats()
        statsDialog.form = pageEntry!!.type

        val ft: FragmentTransaction = activity.supportFragmentManager.beginTransaction()

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)

        ft.add(android.R.id.content, statsDialog).addToBackStack(activity.getString(R.string.stats)).commit()
    }
}
