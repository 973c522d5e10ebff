/*
 * Builds the prompts and overlay fragments for the form-builder screen, reading each time from the
 * ActivityFormBuilder passed in (isEdited, fieldList, formData, formName). Back and save prompts
 * are AlertDialogs over the shared dialog_prompt_choice layout, whose positive and negative
 * buttons are wired per case. Field adder, options and setup are fragments added on top of
 * android.R.id.content with a fade and a back-stack entry. The object keeps no state, so every
 * call builds fresh views and fragments.
 */
package activities.utilities.form_builder

import activities.ActivityFormBuilder

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentTransaction

import dialogs.misc.form_builder.DialogFormOptions
import dialogs.misc.form_builder.DialogFormSetup
import dialogs.misc.form_builder.fields.DialogFieldAdder

import mirovan.tpsllc.peiggs.mirovan.R

import utilities.misc.CommonMethods

object FormBuilderDialogPresenter {

    /**
     * Displays a confirmation dialog when the back button is pressed on the activity.
     * Shows different messages based on whether the form is new or being edited.
     */
    fun showBackDialog(activity: ActivityFormBuilder) {
        val title: String
        val content: String

        // Both branches use the same title; only the message depends on whether an existing form
        // is being edited.
        if (activity.isEdited) {
            title = activity.getString(R.string.exit)
            content = activity.getString(R.string.exit_journal_edit)
        } else {
            title = activity.getString(R.string.exit)
            content = activity.getString(R.string.exit_journal)
        }

        // The inflated view is kept so its buttons and label can be looked up and wired after the
        // dialog is created.
        val mainView = activity.layoutInflater.inflate(R.layout.dialog_prompt_choice, null)
        val builder = AlertDialog.Builder(activity, R.style.dialog_theme)
            .setView(mainView)
            .setCustomTitle(CommonMethods.createDialogTitle(activity, title))
            .setCancelable(true)

        // The dialog is created before the listeners are set so the click lambdas can capture it
        // and dismiss it.
        val dialog = builder.create()

        val cancel = mainView.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_negative)
        cancel.setOnClickListener { dialog.dismiss() }
        cancel.text = activity.getString(R.string.cancel)

        val exit = mainView.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_positive)
        // Discard finishes the builder activity itself, not just the prompt.
        exit.setOnClickListener {
            activity.finish()
            dialog.dismiss()
        }

        val label = mainView.findViewById<View>(journald.com.techproductstrategy.www.R.id.lbl_prompt) as TextView
        label.text = content
        exit.text = activity.getString(R.string.discard)
        CommonMethods.legacyButton(exit, activity)

        dialog.show()
    }

    /**
     * Opens the field adder fragment where the user can add fields to the form.
     */
    fun showFieldAdderDialog(activity: ActivityFormBuilder) {
        val fieldAdder = DialogFieldAdder()
        // The fragment is handed the activity before the transaction commits.
        fieldAdder.setActivity(activity)

        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        // Adding rather than replacing keeps the builder layout underneath, and the back-stack
        // entry lets Back pop the overlay.
        transaction.add(android.R.id.content, fieldAdder)
            .addToBackStack(activity.resources.getString(R.string.add_field_title))
            .commit()
    }

    /**
     * Opens a fragment where users toggle preferences that affect the entire form,
     * such as ratings, location, photo and tag options.
     */
    fun showOptionsDialog(activity: ActivityFormBuilder) {
        val config = DialogFormOptions()
        // The five current option flags are copied from formData so the fragment opens showing the
        // saved state, and they are passed positionally, so their order matters.
        config.preload(
            activity.formData.isRatingIncluded,
            activity.formData.isLocationOn,
            activity.formData.isLocationDisabled,
            activity.formData.isPhotoDisabled,
            activity.formData.isTagsDisabled
        )
        config.activityFormBuilder = activity

        activity.supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .add(android.R.id.content, config)
            .addToBackStack(activity.getString(R.string.options))
            .commit()
    }

    /**
     * Displays a confirmation dialog when the finish button is pressed.
     * Warns users when saving without any fields added and describes
     * the finish action according to the form editing state.
     */
    fun showSaveDialog(activity: ActivityFormBuilder) {
        var title: String
        var content: String

        if (activity.isEdited) {
            title = activity.getString(R.string.edit_form)
            content = activity.getString(R.string.finish_journal_preloaded)
        } else {
            title = activity.getString(R.string.finish_journal_title)
            content = activity.getString(R.string.finish_journal)
        }

        // This check runs after the edited/new choice and overrides both strings, so an edited
        // form with zero fields still shows the empty-form text.
        if (activity.fieldList!!.size == 0) {
            title = activity.getString(R.string.empty_form_title)
            content = activity.getString(R.string.finish_journal_preloaded_no_fields)
        }

        val mainView = activity.layoutInflater.inflate(R.layout.dialog_prompt_choice, null)

        val builder = AlertDialog.Builder(activity, R.style.dialog_theme)
            .setCustomTitle(CommonMethods.createDialogTitle(activity, title))
            .setCancelable(true)
            .setView(mainView)
        val dialog = builder.create()

        val label = mainView.findViewById<View>(journald.com.techproductstrategy.www.R.id.lbl_prompt) as TextView
        label.text = content

        val confirm = mainView.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_positive)
        val cancel = mainView.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_negative)

        // The legacy styling is applied to the confirm button in both branches below.
        CommonMethods.legacyButton(confirm, activity)

        // With no fields the prompt is informational only: confirm just dismisses, cancel is
        // hidden, and no save can happen from here.
        if (activity.fieldList!!.size == 0) {
            confirm.setOnClickListener { dialog.dismiss() }
            confirm.text = activity.getString(R.string.got_it)
            cancel.visibility = View.GONE
        } else {
            cancel.setOnClickListener { dialog.dismiss() }
            cancel.text = activity.getString(R.string.cancel)
            confirm.setOnClickListener {
                // The configuration built by the activity is saved before the prompt closes.
                activity.saveForm(activity.saveFormConfiguration())
                dialog.dismiss()
            }
            confirm.text = activity.getString(R.string.finish)
        }

        dialog.show()
    }

    /**
     * Opens the form setup fragment. When preload is true the fragment is
     * opened for editing an existing form.
     */
    fun showSetupDialog(activity: ActivityFormBuilder, preload: Boolean) {
        var title: String

        // The title is used only as the back-stack entry name for the setup fragment.
        if (preload) {
            title = activity.resources.getString(R.string.edit)
        } else {
            title = activity.resources.getString(R.string.add_form)
        }

        val setup = DialogFormSetup()
        setup.setFormBuilder(activity)
        // isLoaded tells the setup fragment whether it is editing an existing form or creating
        // one.
        setup.isLoaded = preload

        val transaction = activity.supportFragmentManager.beginTransaction()

        // While no form name is set, the setup fragment gets no enter animation and fades out on
        // exit, in addition to the fade transition below.
        if (activity.formName == null) {
            transaction.setCustomAnimations(R.animator.animator_none, R.animator.animator_fade_out)
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.add(android.R.id.content, setup)
            .addToBackStack(title)
            .commit()
    }
}
