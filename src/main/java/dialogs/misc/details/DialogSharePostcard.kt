/*
 * Builds an editable postcard preview of a log entry and lets the user share it from a full-screen
 * dialog. When there is no saved state, onCreateView inflates the layout, fills it with
 * SharePostCard.setupPostcard, then calls setupLayout to link the header and body inputs to the
 * preview labels. The finish menu action opens a small chooser, and each option passes the live
 * preview layout to SharePostCard.sharePostcard. entry and shareList must be set before the dialog
 * is created.
 */
package dialogs.misc.details

import activities.ActivityEntryDetails
import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.google.android.material.textfield.TextInputLayout
import database.LogEntry
import dialogs.FullScreenDialog
import mirovan.tpsllc.peiggs.mirovan.R
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods
import utilities.misc.SharePostCard

/*

Dialog for editing and sharing a postcard of a log entry
Contains:
-Header
-Body

*/

class DialogSharePostcard : FullScreenDialog() {

    /**
     * The log entry shown on the card. It may be null and is passed as is to setupPostcard and
     * getDateText.
     */
    var entry: LogEntry? = null

    /**
     * Root view of the postcard screen, set only in onCreateView. setupLayout, the text watchers
     * and the share clicks all dereference it with !!.
     */
    private var layout: View? = null

    /**
     * List handed to setupPostcard with !!, so it must be non-null before onCreateView runs.
     */
    var shareList: ArrayList<String>? = null

    override fun getTitleID(): Int {
        return R.string.share
    }

    override fun getMenuID(): Int {
        return R.menu.menu_finish
    }

    /**
     * Copies the label text that setupPostcard already filled in into the inputs, then mirrors
     * every edit back into those labels.
     */
    private fun setupLayout() {

        val headerText = layout!!.findViewById(R.id.input_title) as TextInputLayout
        val bodyText = layout!!.findViewById(R.id.input_message) as TextInputLayout

        val face = CommonMethods.getTypeface(activity!!, R.attr.typeface_semibold)

        headerText.editText!!.setText(layout?.findViewById<TextView?>(R.id.lbl_postcard_header)?.text)
        bodyText.editText!!.setText(layout?.findViewById<TextView?>(R.id.lbl_postcard_body)?.text)

        headerText.setTypeface(face)
        bodyText.setTypeface(face)

        headerText.editText?.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // An empty header hides its label so it takes no space on the card. Typing one
            // character makes it visible again.
            override fun afterTextChanged(editable: Editable) {

                layout!!.findViewById<TextView>(R.id.lbl_postcard_header).text = editable.toString()

                if (editable.toString().isEmpty()) {

                    layout!!.findViewById<TextView>(R.id.lbl_postcard_header).visibility = View.GONE

                } else {

                    layout!!.findViewById<TextView>(R.id.lbl_postcard_header).visibility = View.VISIBLE

                }

            }

        })

        bodyText.editText?.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // The body label only mirrors the text. Unlike the header, it stays visible even when
            // the text is empty.
            override fun afterTextChanged(editable: Editable) {

                layout!!.findViewById<TextView>(R.id.lbl_postcard_body).text = editable.toString()

            }

        })

        (layout!!.findViewById<View>(R.id.lbl_date) as TextView).text = ActivityEntryDetails.getDateText(entry, null)

        val prefs = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity())

        // Show the info hint until a postcard has been shared once
        if (!prefs.getBoolean("postcard_shared", false)) {

            // Reveals the hint panel. This code never hides it again.
            layout!!.findViewById<LinearLayout>(R.id.ll_postcard_info).visibility = View.VISIBLE

        }

    }

    /**
     * Offers two share options. export_filtered passes true and export_all passes false to
     * sharePostcard, and each option then dismisses the chooser.
     */
    @SuppressLint("InflateParams")
    private fun showShareDialog() {

        val li = getNonNullActivity().layoutInflater

        val dialogLayout = li.inflate(R.layout.dialog_export_card, null)

        val alertDialogBuilder = AlertDialog.Builder(getNonNullActivity(), R.style.dialog_theme)

        alertDialogBuilder.setView(dialogLayout)

        alertDialogBuilder.setCustomTitle(CommonMethods.createDialogTitle(getNonNullActivity(), getNonNullActivity().getString(R.string.share)))

        val alertDialog = alertDialogBuilder.show()

        dialogLayout.findViewById<TextView>(R.id.export_filtered).setOnClickListener {

            // Passes the edited preview layout itself, so the shared card includes the user's
            // header and body changes.
            SharePostCard.sharePostcard(getNonNullActivity(), layout!!, true)

            alertDialog.dismiss()

        }

        dialogLayout.findViewById<TextView>(R.id.export_all).setOnClickListener {

            SharePostCard.sharePostcard(getNonNullActivity(), layout!!, false)

            alertDialog.dismiss()

        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // On recreation the dialog closes and returns no view instead of rebuilding the postcard.
        return if (savedInstanceState == null) {

            layout = inflater.inflate(R.layout.dialog_share_postcard, container, false)

            // Must run before setupLayout, which reads the label text this call fills in.
            SharePostCard.setupPostcard(getNonNullActivity(), entry, layout!!.findViewById(R.id.ll_details_view), shareList!!)

            setupLayout()

            AnalyticsTracker.sendStat(getNonNullActivity().application, "postcard", "Dialog opened")

            layout

        } else {

            finish()

            null

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The finish action opens the share chooser instead of closing the dialog. Other items go
        // to the superclass.
        return if (item.itemId == R.id.action_save) {

            showShareDialog()

            true

        } else {

            super.onOptionsItemSelected(item)

        }

    }

}
