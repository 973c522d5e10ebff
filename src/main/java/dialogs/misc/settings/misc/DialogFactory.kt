/*
 * Shows two kinds of UI from a FragmentActivity: a confirmation AlertDialog for deleting the
 * entries selected in a FragmentEntryList, and the DialogKioskWizard fragment. The delete prompt
 * inflates a shared choice layout and shows it, then wires its buttons. The wizard path first
 * records an analytics stat, then adds the fragment over the activity's content in a fade
 * transaction that is put on the back stack.
 */
package dialogs.misc.settings.misc

import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import fragments.FragmentEntryList

import kiosk.dialogs.kiosk_settings.DialogKioskWizard

import mirovan.tpsllc.peiggs.mirovan.R

import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods

/**
 * Helpers that show configured dialogs
 */
class DialogFactory {

    /**
     * Factory methods
     */
    companion object Factory {

        /**
         * Shows a warning that requests confirmation to delete the selected entries
         */
        fun showBulkDeleteWarning(context: FragmentActivity, fragment: FragmentEntryList, areManySelected: Boolean) {
            val alertDialogBuilder = AlertDialog.Builder(context, R.style.dialog_theme)
            alertDialogBuilder.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(R.string.delete)))
            val inflater = context.layoutInflater
            val layout = inflater.inflate(R.layout.dialog_prompt_choice, null)
            alertDialogBuilder.setView(layout)
            // show() returns the AlertDialog the button listeners need for dismiss(), so the
            // listeners are attached after showing; the inflated layout is the dialog's own view,
            // so lookups on it reach the shown buttons.
            val dialog = alertDialogBuilder.show()
            val deleteButton = layout.findViewById<AppCompatButton>(R.id.btn_prompt_positive)
            // Dismisses before calling deleteSelected on the fragment, while the negative button
            // below only dismisses.
            deleteButton.setOnClickListener {
                dialog.dismiss()
                fragment.deleteSelected()
            }
            // areManySelected picks the plural warning text; false picks delete_entry_warning.
            layout.findViewById<TextView>(R.id.lbl_prompt).text = if (areManySelected)
                context.resources.getString(R.string.delete_entries_warning)
            else
                context.resources.getString(R.string.delete_entry_warning)
            deleteButton.text = context.resources.getString(R.string.delete)
            layout.findViewById<AppCompatButton>(R.id.btn_prompt_negative).text = context.resources.getString(R.string.cancel)
            CommonMethods.legacyButton(layout.findViewById(R.id.btn_prompt_positive), context)
            layout.findViewById<AppCompatButton>(R.id.btn_prompt_negative).setOnClickListener { dialog.dismiss() }
        }

        /**
         * Shows the Kiosk Wizard.
         */
        fun showKioskWizardDialog(context: FragmentActivity, fragment: FragmentEntryList?) {
            val application = context.application
            AnalyticsTracker.sendStat(application, "show_kiosk_wizard",
                    "Kiosk wizard shown")
            val view = DialogKioskWizard()
            // A null fragment is allowed and passed through unchanged.
            view.fragmentEntryList = fragment
            val manager = context.supportFragmentManager
            val transaction = manager.beginTransaction()
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            // The same string is both the fragment tag and the back stack name, so the wizard can
            // be found by that tag and popped by that name.
            transaction.add(android.R.id.content, view, context.getString(R.string.kiosk_wizard_dialog_title))
                    .addToBackStack(context.getString(R.string.kiosk_wizard_dialog_title))
                    .commit()
        }

        /**
         * Shows the Kiosk Wizard through [DialogFactory.showKioskWizardDialog]
         */
        fun showKioskWizardPrompt(context: FragmentActivity, fragment: FragmentEntryList?) {
            // Delegates directly, so the prompt and the dialog entry point show the same wizard.
            showKioskWizardDialog(context, fragment)
        }

    }

}
