/*
 * Runs a full-screen kiosk setup wizard with two paths. Path A covers every use case except
 * rb_usecase_8 and picks a ready-made form template. Path B covers rb_usecase_8 and builds a
 * custom greeting screen with text, logo, background and color. Each Next press hides the shown
 * step view, pushes it on layoutStack and advances index; each Back press pops the stack and
 * rewinds index, so the two must stay in step. On the last step a storage permission grant leads
 * to finishWizard, which downloads the template (path A) or writes kiosk preferences (path B),
 * saves the upload schedule and closes the dialog.
 */
package kiosk.dialogs.kiosk_settings

import activities.abstracts.AbstractActivity

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.pavelsikun.vintagechroma.ChromaUtil
import com.pavelsikun.vintagechroma.OnColorSelectedListener

import database.CustomJournal

import dialogs.FullScreenDialog
import dialogs.misc.entry.DialogPhotoSelector
import dialogs.misc.security.DialogPinLock
import dialogs.misc.settings.DialogSettings
import dialogs.misc.settings.io.DialogDownloader

import fragments.FragmentEntryList

import interfaces.listeners.ActivityResultListener
import interfaces.listeners.OnCompleteListener
import interfaces.listeners.UpdateDataListener

import io.realm.Realm

import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Stack

import kotlinx.android.synthetic.main.k_dialog_setup_wizard.view.*

import mirovan.tpsllc.peiggs.mirovan.R

import net.yazeed44.imagepicker.model.ImageEntry
import net.yazeed44.imagepicker.util.Picker

import services.scheduled_upload.ScheduledUpload

import utilities.io.GoogleDriveRESTApi
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods
import utilities.misc.PermissionRequest

/**
 * Acts as the click listener for the navigation buttons, image thumbnails and color swatches. It
 * is also the ActivityResultListener, so permission and picker results come back to this class.
 */
class DialogKioskWizard : FullScreenDialog(), View.OnClickListener, ActivityResultListener {

    /**
     * Selection mark shown on the chosen color swatch. It starts as the first swatch's mark, so
     * color 0 is preselected.
     */
    private var lastColor: View? = null
    /**
     * Picker icon of the custom swatch while a custom selection hides it, otherwise null; the next
     * selectColor call shows it again.
     */
    private var lastPickerImage: View? = null
    /**
     * Chosen swatch, from 0 to 4, where 4 means customColor is used. The path B preview and
     * saveKioskPathB both read it.
     */
    var color = 0
    /**
     * ARGB value from the color picker. It stays 0 until a color is picked, and showColorPicker
     * then opens with a default.
     */
    private var customColor = 0
    /**
     * Step views hidden by forward moves, which back moves pop. When it is empty the first step is
     * shown and btn_no is hidden.
     */
    private val layoutStack = Stack<View>()
    /**
     * Step view currently visible. It is lateinit and first set by the first forward move, so code
     * that reads it runs only after step 0.
     */
    private lateinit var wizardShownStep: View
    /**
     * setupUsecase dereferences this with !!, and saveKioskPathB passes it to enterKioskMode. It
     * must be set before a path A finish.
     */
    var fragmentEntryList: FragmentEntryList? = null
    // Current wizard step; path A has steps 0..3, path B has steps 0..4
    var index = 0
    /**
     * Set only after finishWizard succeeds. From then on handleButtonClickBack stops stepping back
     * and reports the press as not consumed.
     */
    private var isFinished = false
    /**
     * Once a Drive sign-in has succeeded in this dialog, this flag stops connectToGoogleDrive from
     * signing in again.
     */
    var isSignedInToGD = false
    /**
     * Tells which image the pending pick is for: true for the logo, false for the background. It
     * is read later, when the permission grant or the document picker result arrives.
     */
    var isThumbnail = false
    /**
     * Root view inflated in onCreateView; every step and control is reached through it.
     */
    lateinit var layout: View
    /**
     * Backing values for the header. setTitlesA, setTitlesB and showScheduleStep write them, and
     * the observers in setupLayout read them.
     */
    private val _wizardTitle = MutableLiveData<String>()
    private val _stepTitle = MutableLiveData<String>()
    private val _progress = MutableLiveData<Int>()
    /**
     * File paths of the chosen images, where empty means none. saveKioskPathB then removes the
     * matching preference keys.
     */
    var logoPath = ""
    var backgroundPath = ""

    override fun getTitleID(): Int {
        return R.string.kiosk_wizard_dialog_title
    }

    /**
     * The layout field is assigned before setupLayout because legacy(), called at the end of
     * setupLayout, reads the field rather than the parameter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        layout = inflater.inflate(R.layout.k_dialog_setup_wizard, container, false)

        setupLayout(layout)

        AnalyticsTracker.sendStat(nonNullActivity.application, "kiosk_wizard", "Kiosk wizard dialog opened")

        return layout
    }

    /**
     * From Android Q on, opens the system document picker and keeps the logo or background flag
     * for onActivityResult. Before Q, it uses the in-app picker once storage permission is
     * granted. Below M the picker opens whatever requestPermission returns.
     */
    private fun chooseImage(isThumbnail: Boolean) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.isThumbnail = isThumbnail
            DialogPhotoSelector.pickSAFImages(this, true)
        } else {
            if (PermissionRequest.requestPermission(nonNullActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 9, this)
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                pickImages(nonNullActivity, isThumbnail)
            }
        }

    }

    /**
     * Continues whichever action asked for storage permission. A refusal or an empty result shows
     * a snackbar and leaves the wizard on its current step.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // KIOSK_STORAGE_PERMISSION comes from tapping the logo or background thumbnail.
            PermissionRequest.KIOSK_STORAGE_PERMISSION -> {
                // Uses the isThumbnail flag set in onClick to tell whether the logo or the
                // background is being picked.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImages(nonNullActivity, isThumbnail)
                } else {
                    CommonMethods.applyFontToSnackbar(nonNullActivity, Snackbar.make(nonNullActivity.findViewById(android.R.id.content), R.string.storage_permission_req, Snackbar.LENGTH_SHORT))
                }
            }
            // STORAGE_DOWNLOAD_TEMPLATE comes from the last step of either path, so a grant
            // completes the wizard.
            PermissionRequest.STORAGE_DOWNLOAD_TEMPLATE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AnalyticsTracker.sendStat(nonNullActivity.application, "kiosk_wizard_ask_perm_accepted", "Ask kiosk permission accepted")
                    finishWizard()
                } else {
                    AnalyticsTracker.sendStat(nonNullActivity.application, "kiosk_wizard_ask_perm_denied", "Ask kiosk permission denied")
                    CommonMethods.applyFontToSnackbar(nonNullActivity, Snackbar.make(nonNullActivity.findViewById(android.R.id.content), R.string.storage_permission_req, Snackbar.LENGTH_SHORT))
                }
            }
        }
    }

    /**
     * Signs in to Google Drive only when not already signed in. If signIn returns true, that
     * counts as signed in at once. Otherwise the listener callbacks set the state later, and a
     * failure unchecks the box.
     */
    private fun connectToGoogleDrive() {
        if (!isSignedInToGD) {
            val listener = object : OnCompleteListener{
                override fun onCompleted() {
                    isSignedInToGD = true
                    layout.cb_google_drive.isChecked = true
                }

                override fun onFailed() {
                    layout.cb_google_drive.isChecked = false
                }
            }

            val api = GoogleDriveRESTApi()
            api.onCompleteListener = listener
            if (api.signIn(nonNullActivity, false, 0)) {
                isSignedInToGD = true
                layout.cb_google_drive.isChecked = true
            }
        }
    }

    /**
     * Applies the wizard's result. Path A downloads the template for the checked use case and path
     * B writes the custom kiosk settings; both then save the upload schedule, mark the wizard
     * finished and close it. Any exception leaves isFinished false and the dialog open, with an
     * error snackbar.
     */
    private fun finishWizard() {
        try {
            if (isPathA()) {

                // Use cases 1 and 2 choose their variant on a sub-step; any other choice goes
                // through setupChosenUsecase.
                if (layout.rb_usecase_1.isChecked) {
                    setupCsatUsecase()
                } else if (layout.rb_usecase_2.isChecked) {
                    setupFeedbackUsecase()
                } else {
                    setupChosenUsecase()
                }

                saveScheduleSettings()
                isFinished = true
                finish()
            } else {

                saveKioskPathB()

                saveScheduleSettings()
                isFinished = true
                finish()
            }

        } catch (e: Exception) {
            CommonMethods.applyFontToSnackbar(nonNullActivity, Snackbar.make(nonNullActivity.findViewById(android.R.id.content), R.string.general_error, Snackbar.LENGTH_SHORT))
            e.printStackTrace()
        }
    }

    /**
     * Maps use cases 3 to 7 to their template download. It also handles 1 and 2, so it works on
     * its own. With no button checked, nothing is downloaded.
     */
    private fun setupChosenUsecase() {
        if (layout.rb_usecase_1.isChecked) {
            setupCsatUsecase()
        } else if (layout.rb_usecase_2.isChecked) {
            setupFeedbackUsecase()
        } else if (layout.rb_usecase_3.isChecked) {
            setupUsecase("https://www.forms.example/mailing_list_config.json")
        } else if (layout.rb_usecase_4.isChecked) {
            setupUsecase("https://www.forms.example/sign_in_config.json")
        } else if (layout.rb_usecase_5.isChecked) {
            setupUsecase("https://www.forms.example/medical_survey_config.json")
        } else if (layout.rb_usecase_6.isChecked) {
            setupUsecase("https://www.forms.example/dentist_config.json")
        } else if (layout.rb_usecase_7.isChecked) {
            setupUsecase("https://www.forms.example/time_card_config.json")
        }
    }

    /**
     * Downloads the template for the checked variant of use case 1; with no variant checked,
     * nothing is downloaded.
     */
    private fun setupCsatUsecase() {
        if (layout.rb_usecase_csat_1.isChecked) {
            setupUsecase("https://www.forms.example/customer_satisfaction_config.json")
        } else if (layout.rb_usecase_csat_2.isChecked) {
            setupUsecase("https://www.forms.example/restaurant_config.json")
        }
    }

    /**
     * Downloads the template for the checked variant of use case 2; with no variant checked,
     * nothing is downloaded.
     */
    private fun setupFeedbackUsecase() {
        if (layout.rb_usecase_feedback_1.isChecked) {
            setupUsecase("https://www.forms.example/360_feedback_config.json")
        } else if (layout.rb_usecase_feedback_2.isChecked) {
            setupUsecase("https://www.forms.example/conference_attendee_config.json")
        }  else if (layout.rb_usecase_feedback_3.isChecked) {
            setupUsecase("https://www.forms.example/course_evaluation_config.json")
        }
    }

    /**
     * Builds the path B form spinner choices: CustomJournal titles from Realm, sorted, with a
     * prompt inserted at position 0. With no forms the list holds only the no-forms message, so
     * position 0 is never a real form. An exception is printed and the list built so far is
     * returned.
     */
    private fun getFormList() : ArrayList<String> {

        val realm = Realm.getDefaultInstance()

        val entriesList = arrayListOf<String>()
        try {
            realm.where(CustomJournal::class.java).findAll().forEach {
                entriesList.add(it.title)
            }
            entriesList.sort()

            if (entriesList.isEmpty()) {
                entriesList.add(getString(R.string.no_forms_found))
            } else {
                entriesList.add(0, getString(R.string.choose_survey))
            }

            realm.close()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return entriesList
    }

    /**
     * Read-only view of _progress, observed in setupLayout to animate the bar.
     */
    private val progress: LiveData<Int>
        get() {
            return _progress
        }

    /**
     * Saves the upload schedule from the schedule step, then posts a ScheduledUpload run to the
     * main thread. A valid email turns email delivery on; an invalid or empty one removes both
     * email keys. The day settings are written only when email or Drive delivery is on.
     */
    private fun saveScheduleSettings() {

        val editor = PreferenceManager.getDefaultSharedPreferences(nonNullActivity).edit()

        val email = layout.tl_email.editText?.text.toString()
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            editor.putBoolean("scheduled_data_email", true)
            editor.putString("scheduled_email", email)
        } else {
            editor.remove("scheduled_data_email")
            editor.remove("scheduled_email")
        }

        // Drive delivery follows the checkbox both ways, so unchecking it turns delivery off.
        if (layout.cb_google_drive.isChecked) {
            editor.putBoolean("scheduled_data", true)
        } else {
            editor.putBoolean("scheduled_data", false)
        }

        if (Patterns.EMAIL_ADDRESS.matcher(email).matches() || layout.cb_google_drive.isChecked) {

            editor.putBoolean("scheduled_data_csv", true)

            // Position 0 of the day dropdown stores an empty day set. Any other position stores
            // all of 1 to 7 except that position; for example, position 3 stores {1,2,4,5,6,7}.
            // schedules_time_frame is 0 in both cases.
            val position = layout.dropdown_menu.selectedItemPosition

            val schedulesTimeFrameSet = HashSet<String>()
            if (position == 0) {
                editor.putInt("schedules_time_frame", position)
            } else {
                schedulesTimeFrameSet.add("1")
                schedulesTimeFrameSet.add("2")
                schedulesTimeFrameSet.add("3")
                schedulesTimeFrameSet.add("4")
                schedulesTimeFrameSet.add("5")
                schedulesTimeFrameSet.add("6")
                schedulesTimeFrameSet.add("7")
                schedulesTimeFrameSet.remove(position.toString())
                editor.putInt("schedules_time_frame", 0)
            }

            editor.putStringSet("schedule_days", schedulesTimeFrameSet)
        }

        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply()

        Handler(Looper.getMainLooper()).post(ScheduledUpload(nonNullActivity, ""))
    }

    private val stepTitle: LiveData<String>
        get() {
            return _stepTitle
        }

    /**
     * Returns the label of the checked radio button for the review screen. It reads the variant
     * group for use cases 1 and 2, and the main group otherwise. The group it reads must have a
     * checked button; handleButtonClickPathA checks the first variant whenever it opens a variant
     * step.
     */
    private fun getUsecase(): String {

        return if (layout.rb_usecase_1.isChecked) {
            val prefs = layout.rg_usecase_csat
            val selectedRadioButton = layout.findViewById<View>(prefs.checkedRadioButtonId) as RadioButton
            selectedRadioButton.text.toString()
        } else if (layout.rb_usecase_2.isChecked) {
            val prefs = layout.rg_usecase_feedback
            val selectedRadioButton = layout.findViewById<View>(prefs.checkedRadioButtonId) as RadioButton
            selectedRadioButton.text.toString()
        } else {
            val prefs = layout.rg_usecases
            val selectedRadioButton = layout.findViewById<View>(prefs.checkedRadioButtonId) as RadioButton
            selectedRadioButton.text.toString()
        }

    }

    private val wizardTitle: LiveData<String>
        get() {
            return _wizardTitle
        }

    /**
     * Steps back on path A by showing the popped step view. From the schedule step (2), index
     * returns to 1 only if use case 1 or 2 showed a variant step, and to 0 otherwise, because
     * other use cases skip step 1. Leaving the review step (3) restores the Next label that
     * showReviewStep replaced.
     */
    private fun handleButtonClickBackA() {

        if (layoutStack.size > 0) {
            wizardShownStep.visibility = View.GONE
            wizardShownStep = layoutStack.pop()
            wizardShownStep.visibility = View.VISIBLE

            // Back on the first step there is nothing left to pop, so the back button is hidden.
            if (layoutStack.size == 0) {
                layout.btn_no.visibility = View.GONE
            }

            if (index == 2) {
                index = if (layout.rb_usecase_1.isChecked || layout.rb_usecase_2.isChecked) {
                    1
                } else {
                    0
                }
            } else if (index > 0) {

                if (index == 3) {
                    layout.btn_yes.text = getString(R.string.next)
                }

                index -= 1
            } else if (index == 0) {
                layout.btn_no.visibility = View.GONE
            }
        } else {
            layout.btn_no.visibility = View.GONE
        }

        setTitlesA(index)
    }

    /**
     * Path B steps are strictly linear, so each pop moves one index back. For example, back on
     * review (4) gives 3, the schedule step, and the button returns from Finish to Next.
     */
    private fun handleButtonClickBackB() {

        if (layoutStack.size > 0) {
            wizardShownStep.visibility = View.GONE
            wizardShownStep = layoutStack.pop()
            wizardShownStep.visibility = View.VISIBLE

            index -= 1

            if (index == 3) {
                layout.btn_yes.text = getString(R.string.next)
            } else if (index == 0) {
                layout.btn_no.visibility = View.GONE
            }
        } else {
            layout.btn_no.visibility = View.GONE
        }

        setTitlesB(index)
    }

    /**
     * Routes Next by the chosen path, then shows the back button so it is available after the
     * first press.
     */
    private fun handleButtonClickNext() {
        if (layout.rb_usecase_8.isChecked) {
            handleButtonClickPathB()
        } else {
            handleButtonClickPathA()
        }

        layout.btn_no.visibility = View.VISIBLE
    }

    /**
     * Advances path A. From step 0, use cases 1 and 2 open their variant step and preselect its
     * first option, and the other use cases jump straight to scheduling. For example, with use
     * case 3 checked index goes from 0 to 2, and handleButtonClickBackA undoes that by going from
     * 2 to 0.
     */
    private fun handleButtonClickPathA() {
        if (index == 0) {
            if (layout.rb_usecase_1.isChecked) {

                layout.ll_wizard_1.visibility = View.GONE

                layout.ll_wizard_2.visibility = View.VISIBLE
                layout.rb_usecase_csat_1.isChecked = true
                // Skips the radio button's check animation, so the preselected option appears
                // already checked.
                layout.rg_usecase_csat.jumpDrawablesToCurrentState()

                wizardShownStep = layout.ll_wizard_2
                layoutStack.push(layout.ll_wizard_1)

                index = 1

            } else if (layout.rb_usecase_2.isChecked) {

                layout.ll_wizard_1.visibility = View.GONE

                layout.ll_wizard_3.visibility = View.VISIBLE
                layout.rb_usecase_feedback_1.isChecked = true
                layout.rg_usecase_feedback.jumpDrawablesToCurrentState()

                wizardShownStep = layout.ll_wizard_3
                layoutStack.push(layout.ll_wizard_1)

                index = 1

            } else {
                showScheduleStep(layout.ll_wizard_1)

                index = 2
            }
        } else if (index == 1) {
            // wizardShownStep is the variant step here; showScheduleStep hides it and pushes it.
            showScheduleStep(wizardShownStep)

            index = 2

            AnalyticsTracker.sendStat(nonNullActivity.application, "kiosk_wizard_step_schedule_a", "Schedule step")

        } else if (index == 2) {
            showReviewStep()

            index = 3

            AnalyticsTracker.sendStat(nonNullActivity.application, "kiosk_wizard_step_review_a", "Review kiosk template")

        } else if (index == 3) {

            // If the permission is already granted the wizard finishes now. Otherwise the system
            // dialog opens, and STORAGE_DOWNLOAD_TEMPLATE finishes the wizard on grant.
            if (PermissionRequest.requestPermission(nonNullActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionRequest.STORAGE_DOWNLOAD_TEMPLATE,
                            this)) {

                AnalyticsTracker.sendStat(nonNullActivity.application, "kiosk_wizard_finish_a", "Kiosk wizard finished")

                finishWizard()
            } else {

                AnalyticsTracker.sendStat(nonNullActivity.application, "kiosk_wizard_ask_perm", "Ask kiosk permission")

            }
        }

        // The titles follow the index as it stands after this press. On the final step the index
        // is unchanged.
        setTitlesA(index)
    }

    /**
     * Advances path B through greeting text, customization, schedule, review and finish. Steps 0
     * and 1 set the index inside showTextStep and showCustomizeStep; the later steps set it here.
     */
    private fun handleButtonClickPathB() {
        when (index) {
            0 -> {
                showTextStep()

                AnalyticsTracker.sendStat(nonNullActivity.application, "kiosk_wizard_custom_text_b", "Custom template text")

            }
            1 -> {
                showCustomizeStep()

                AnalyticsTracker.sendStat(nonNullActivity.application, "kiosk_wizard_customize_kiosk_b", "Customize kiosk")

            }
            2 -> {
                // showScheduleStep writes path A's step label; setTitlesB at the end of this
                // method overwrites it with the path B label.
                showScheduleStep(wizardShownStep)

                index = 3

                AnalyticsTracker.sendStat(nonNullActivity.application, "kiosk_wizard_step_schedule_b", "Schedule step")

            }
            3 -> {
                showReviewStep()

                // Fills the custom preview after showReviewStep, which hides the preview only on
                // path A.
                pathBPreviewSetUp()

                index = 4

                AnalyticsTracker.sendStat(nonNullActivity.application, "kiosk_wizard_step_review_b", "Review kiosk template")

            }
            4 -> {
                // Same permission gate as path A's final step. A grant that arrives later finishes
                // the wizard through onRequestPermissionsResult.
                if (PermissionRequest.requestPermission(nonNullActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionRequest.STORAGE_DOWNLOAD_TEMPLATE,
                                this)) {
                    AnalyticsTracker.sendStat(nonNullActivity.application, "kiosk_wizard_finish_b", "Kiosk wizard finished")

                    finishWizard()
                }

            }
        }

        setTitlesB(index)
    }

    /**
     * Only rb_usecase_8 selects path B; every other use case is path A.
     */
    private fun isPathA(): Boolean {
        return !layout.rb_usecase_8.isChecked
    }

    /**
     * Copies path B's inputs into the review preview, showing default labels for empty text
     * fields.
     */
    private fun pathBPreviewSetUp() {
        layout.rl_preview.visibility = View.VISIBLE
        layout.iv_preview.visibility = View.GONE

        val kioskTitle = layout.tl_survey_title.editText?.text.toString()
        val message = layout.tl_survey_message.editText?.text.toString()
        val button = layout.tl_survey_button.editText?.text.toString()

        if (kioskTitle.isNotEmpty()) {
            layout.lbl_kiosk_preview_title.text = kioskTitle
        } else {
            layout.lbl_kiosk_preview_title.text = getString(R.string.title)
        }

        if (message.isNotEmpty()) {
            layout.lbl_kiosk_preview_message.text = message
        } else {
            layout.lbl_kiosk_preview_message.text = getString(R.string.message)
        }

        if (button.isNotEmpty()) {
            layout.btn_example_button.text = button
        } else {
            layout.btn_example_button.text = getString(R.string.button)
        }

        // Position 0 is the prompt, so the preview shows the first real form when one exists. With
        // a single entry (the no-forms message), that entry is shown as it is.
        var surveyPrev = layout.dropdown_menu_2.selectedItem.toString()
        if (layout.dropdown_menu_2.selectedItemPosition == 0 && layout.dropdown_menu_2.adapter.count > 1) {
            surveyPrev = layout.dropdown_menu_2.getItemAtPosition(1).toString()
        }
        layout.lbl_use_case.text = surveyPrev

        // A background image takes precedence over the color. In that case the color branch is
        // skipped, including the text color it sets.
        if (backgroundPath.isNotEmpty()) {

            Glide.with(activity)
                    .load(backgroundPath)
                    .centerCrop()
                    .into(layout.iv_b_preview)

        } else if (color >= 0) {

            layout.iv_b_preview.setImageDrawable(null)

            var textColor = 0
            // Each swatch pairs a fixed background with the primary text color of either the light
            // or the dark theme. Swatch 4 uses the picked customColor with light-theme text.
            when (color) {
                0 -> {
                    layout.iv_b_preview.setBackgroundColor(Color.parseColor("#F5F5F5"))
                    textColor = CommonMethods.getThemeColor(nonNullActivity, R.style.LightMode, R.attr.primary_text_color)
                }
                1 -> {
                    layout.iv_b_preview.setBackgroundColor(Color.parseColor("#424242"))
                    textColor = CommonMethods.getThemeColor(nonNullActivity, R.style.DarkMode, R.attr.primary_text_color)
                }
                2 -> {
                    layout.iv_b_preview.setBackgroundColor(Color.parseColor("#FF77148F"))
                    textColor = CommonMethods.getThemeColor(nonNullActivity, R.style.DarkMode, R.attr.primary_text_color)
                }
                3 -> {
                    layout.iv_b_preview.setBackgroundColor(Color.parseColor("#FF2D8C68"))
                    textColor = CommonMethods.getThemeColor(nonNullActivity, R.style.LightMode, R.attr.primary_text_color)
                }
                4 -> {
                    layout.iv_b_preview.setBackgroundColor(customColor)
                    textColor = CommonMethods.getThemeColor(nonNullActivity, R.style.LightMode, R.attr.primary_text_color)
                }
            }

            layout.lbl_kiosk_preview_title.setTextColor(textColor)
            layout.lbl_kiosk_preview_message.setTextColor(textColor)
        }

        // The logo is shown only when one was chosen; otherwise its view is hidden.
        if (logoPath.isNotEmpty()) {
            layout.iv_logo.visibility = View.VISIBLE

            val requestBuilder = Glide.with(activity)
                    .load(logoPath)

            requestBuilder.into(layout.iv_logo)
        } else {
            layout.iv_logo.visibility = View.GONE
        }
    }

    /**
     * Opens the in-app picker for one image, with camera and videos turned off; the listener
     * stores the result as the logo or background. DialogPinLock.ignoreNextLock is set just before
     * the picker activity starts.
     */
    private fun pickImages(context: Context, isLogo: Boolean) {
        val listener: Picker.PickListener = MyPickListener(isLogo)

        val mSelected = arrayListOf<ImageEntry>()
        listener.onPickedSuccessfully(mSelected)

        DialogPinLock.ignoreNextLock = true

        Picker.Builder(context, listener, R.style.photo_album_theme)
                .setPickMode(Picker.PickMode.SINGLE_IMAGE)
                .disableCaptureImageFromCamera()
                .setBackBtnInMainActivity(true)
                .setVideosEnabled(false)
                .setLimit(1)
                .build()
                .startActivity()
    }

    /**
     * Receives picker results; isLogo, fixed when the listener is created, decides whether a pick
     * becomes the logo or the background.
     */
    inner class MyPickListener(private var isLogo: Boolean) : Picker.PickListener {

        /**
         * Each picked path goes to setThumbnail, then the activity theme is reapplied. An
         * exception is printed and shown as a snackbar.
         */
        override fun onPickedSuccessfully(images: ArrayList<ImageEntry>) {
            try {

                for (imageEntry in images) {
                    addImage(imageEntry.path)
                }

                (nonNullActivity as AbstractActivity).setActivityTheme()
            } catch (e: Exception) {
                e.printStackTrace()

                CommonMethods.applyFontToSnackbar(nonNullActivity, Snackbar.make(nonNullActivity.findViewById(android.R.id.content), R.string.general_error, Snackbar.LENGTH_LONG))
            }

        }

        /**
         * A cancel still reapplies the activity theme.
         */
        override fun onCancel() {
            try {
                (nonNullActivity as AbstractActivity).setActivityTheme()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun addImage(path: String) {
            setThumbnail(isLogo, path)
        }
    }

    /**
     * Writes the custom path B kiosk to preferences and enters kiosk mode. Empty image paths
     * remove the image keys, so no earlier image is kept. Position 0 of the form list (the prompt
     * or the no-forms message) saves the contact form name instead.
     */
    private fun saveKioskPathB() {
        val title = layout.tl_survey_title.editText?.text.toString()
        val message = layout.tl_survey_message.editText?.text.toString()
        val button = layout.tl_survey_button.editText?.text.toString()

        val pref = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
        val editor = pref.edit()
        editor.putString("kiosk_title", title)
        editor.putString("kiosk_desc", message)
        editor.putString("kiosk_action", button)
        editor.remove("kiosk_banner_title")

        // The same background is stored for both the start screen and the exit screen.
        if (backgroundPath.isNotEmpty()) {
            editor.putString("kiosk_background", backgroundPath)
            editor.putString("kiosk_exit_background", backgroundPath)
        } else {
            editor.remove("kiosk_background")
            editor.remove("kiosk_exit_background")
        }

        if (logoPath.isNotEmpty()) {
            editor.putString("kiosk_image", logoPath)
        } else {
            editor.remove("kiosk_image")
        }

        var surveyPrev = layout.dropdown_menu_2.selectedItem.toString()
        if (layout.dropdown_menu_2.selectedItemPosition == 0) {
            surveyPrev = getString(R.string.contact_me_form)
        }
        editor.putString("kiosk_form", surveyPrev)
        editor.putString("kiosk_exit_title", "Thank you for your feedback")
        editor.putString("kiosk_exit_desc", "")

        // Each swatch writes a start and end gradient and whether text is white. Swatch 0 removes
        // the entry gradient and banner keys. Swatches 1 to 4 set a solid entry gradient in
        // gradient banner mode with an empty banner photo.
        when (color) {
            0 -> {
                editor.putString("start_gradient", "#FFF5F5F5")
                editor.putString("end_gradient", "#FFF5F5F5")
                editor.putBoolean("gradient_enabled", true)
                editor.remove("start_gradient_entry")
                editor.remove("end_gradient_entry")
                editor.remove("entry_banner_mode")
                editor.remove("kiosk_banner_photo")
                editor.putBoolean("kiosk_text_color_white", false)
            }
            1 -> {
                editor.putString("start_gradient", "#FF424242")
                editor.putString("end_gradient", "#FF424242")
                editor.putBoolean("gradient_enabled", true)
                editor.putString("start_gradient_entry", "#FF424242")
                editor.putString("end_gradient_entry", "#FF424242")
                editor.putString("entry_banner_mode", "gradient")
                editor.putString("kiosk_banner_photo", "")
                editor.putBoolean("kiosk_text_color_white", true)
            }
            2 -> {
                editor.putString("start_gradient", "#FF77148F")
                editor.putString("end_gradient", "#FF611075")
                editor.putBoolean("gradient_enabled", true)
                editor.putString("start_gradient_entry", "#FF77148F")
                editor.putString("end_gradient_entry", "#FF77148F")
                editor.putString("entry_banner_mode", "gradient")
                editor.putString("kiosk_banner_photo", "")
                editor.putBoolean("kiosk_text_color_white", true)
            }
            3 -> {
                editor.putString("start_gradient", "#FF2D8C68")
                editor.putString("end_gradient", "#FF2A8260")
                editor.putBoolean("gradient_enabled", true)
                editor.putString("start_gradient_entry", "#FF2D8C68")
                editor.putString("end_gradient_entry", "#FF2D8C68")
                editor.putString("entry_banner_mode", "gradient")
                editor.putString("kiosk_banner_photo", "")
                editor.putBoolean("kiosk_text_color_white", false)
            }
            4 -> {
                // ChromaUtil formats the picked color with alpha, and the same string fills every
                // gradient key.
                val hexColor = ChromaUtil.getFormattedColorString(customColor, true)
                editor.putString("start_gradient", hexColor)
                editor.putString("end_gradient", hexColor)
                editor.putBoolean("gradient_enabled", true)
                editor.putString("start_gradient_entry", hexColor)
                editor.putString("end_gradient_entry", hexColor)
                editor.putString("entry_banner_mode", "gradient")
                editor.putString("kiosk_banner_photo", "")
                editor.putBoolean("kiosk_text_color_white", false)
            }
        }

        editor.apply()

        Toast.makeText(nonNullActivity, R.string.kiosk_set_up, Toast.LENGTH_SHORT).show()

        DialogSettings.enterKioskMode(nonNullActivity, fragmentEntryList, true)
    }

    /**
     * Records the swatch index and moves the selection mark to the tapped swatch. For example, if
     * the custom color was chosen and swatch 2 is then tapped, the custom mark is hidden, its
     * picker icon is shown again, and swatch 2's mark appears.
     */
    private fun selectColor(selectedColor: Int, v: View) {
        this.color = selectedColor

        if (lastColor != null) {
            lastColor!!.visibility = View.GONE
        }

        if (lastPickerImage != null) {
            lastPickerImage!!.visibility = View.VISIBLE
            lastPickerImage = null
        }

        // Child 0 is the selection mark; for the custom color swatch child 0 is the picker icon and child 1 the mark
        val rl = v as RelativeLayout
        lastColor = rl.getChildAt(0)
        (rl.getChildAt(0)).visibility = View.VISIBLE
        if (selectedColor == 4) {
            lastPickerImage = rl.getChildAt(0)
            lastColor = rl.getChildAt(1)
            (rl.getChildAt(0)).visibility = View.GONE
            (rl.getChildAt(1)).visibility = View.VISIBLE
        }
    }

    /**
     * Sets the header for each path A index. Indexes 0 and 1 both show step 1 of 3; progress then
     * goes to 66 and 100.
     */
    private fun setTitlesA(index: Int) {
        when (index) {
            0 -> {
                _wizardTitle.value = getString(R.string.choose_kiosk_template)
                _stepTitle.value = getString(R.string.step_number_two, 1, 3)
                _progress.value = 33
            }
            1 -> {
                _wizardTitle.value = getString(R.string.choose_kiosk_template)
                _stepTitle.value = getString(R.string.step_number_two, 1, 3)
                _progress.value = 33
            }
            2 -> {
                _wizardTitle.value = getString(R.string.collect_survey)
                _stepTitle.value = getString(R.string.step_number_two, 2, 3)
                _progress.value = 66
            }
            3 -> {
                _wizardTitle.value = getString(R.string.review_template)
                _stepTitle.value = getString(R.string.step_number_two, 3, 3)
                _progress.value = 100
            }
        }
    }

    /**
     * Path B has five labelled steps, with progress going 33, 50, 66, 84 and 100.
     */
    private fun setTitlesB(index: Int) {
        when (index) {
            0 -> {
                _wizardTitle.value = getString(R.string.choose_kiosk_template)
                _stepTitle.value = getString(R.string.step_number_two, 1, 5)
                _progress.value = 33
            }
            1 -> {
                _wizardTitle.value = getString(R.string.set_up_greeting_screen)
                _stepTitle.value = getString(R.string.step_number_two, 2, 5)
                _progress.value = 50
            }
            2 -> {
                _wizardTitle.value = getString(R.string.customize_kiosk)
                _stepTitle.value = getString(R.string.step_number_two, 3, 5)
                _progress.value = 66
            }
            3 -> {
                _wizardTitle.value = getString(R.string.collect_survey)
                _stepTitle.value = getString(R.string.step_number_two, 4, 5)
                _progress.value = 84
            }
            4 -> {
                _wizardTitle.value = getString(R.string.review_template)
                _stepTitle.value = getString(R.string.step_number_two, 5, 5)
                _progress.value = 100
            }
        }
    }

    /**
     * Sets a spinner adapter over the given choices. The selected position is later read as an
     * index into that same list.
     */
    private fun setupDropdown(context: Context, choices: ArrayList<String>, menu: Spinner) {
        val tf = CommonMethods.getTypeface(context, R.attr.typeface_normal)

        // Shows the choices in the app's typeface
        menu.adapter = object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, choices) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                view.typeface = tf
                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent) as TextView
                view.typeface = tf
                return view
            }
        }

    }

    /**
     * Wires the listeners, loads saved schedule settings and fills both dropdowns. The saved Drive
     * state is set before the checkbox listener is attached, so restoring it does not start a
     * sign-in.
     */
    private fun setupLayout(layout: View) {

        layout.btn_yes.setOnClickListener(this)
        layout.btn_no.setOnClickListener(this)

        val prefs = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
        layout.tl_email.editText?.setText(prefs.getString("scheduled_email", ""))

        layout.cb_google_drive.isChecked = prefs.getBoolean("scheduled_data", false)

        layout.cb_opt_in_updates.isChecked = prefs.getBoolean("mailing_list", false)
        // Only checking the box starts a sign-in; unchecking only changes what
        // saveScheduleSettings stores.
        layout.cb_google_drive.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                connectToGoogleDrive()
            }
        }

        val dayList = ArrayList(nonNullActivity.resources.getStringArray(R.array.day_of_the_week).toList())
        setupDropdown(nonNullActivity, dayList, layout.dropdown_menu)

        val formList = getFormList()
        setupDropdown(activity!!, formList, layout.dropdown_menu_2)

        // The observers use the activity as lifecycle owner. They are registered before the
        // initial title values below are set, and then show them.
        wizardTitle.observe(activity!!, Observer { title ->
            if (title != null) {
                layout.lbl_wizard_title.text = wizardTitle.value
            }
        })

        stepTitle.observe(activity!!, Observer { step ->
            if (step != null) {
                layout.lbl_wizard_steps.text = stepTitle.value
            }
        })

        progress.observe(activity!!, Observer { progress ->
            if (progress != null) {
                if (this@DialogKioskWizard.progress.value != null) {
                    var duration = 800L
                    if (!isPathA()) {
                        duration = 480L
                    }

                    // The progress value is scaled by ten, so 66 animates the bar to 660. Path B
                    // uses a shorter animation.
                    val animation = ObjectAnimator.ofInt(layout.progress_bar_wizard, "progress", this@DialogKioskWizard.progress.value!! * 10)
                    animation.duration = duration
                    animation.start()
                }
            }
        })
        layout.rl_logo_thumbnail.setOnClickListener(this)
        layout.rl_background_thumbnail.setOnClickListener(this)

        layout.rl_color_1.setOnClickListener(this)
        layout.rl_color_2.setOnClickListener(this)
        layout.rl_color_3.setOnClickListener(this)
        layout.rl_color_4.setOnClickListener(this)
        layout.rl_color_5.setOnClickListener(this)

        _wizardTitle.value = getString(R.string.choose_kiosk_template)
        _stepTitle.value = getString(R.string.step_number_two, 1, 3)

        val tf = CommonMethods.getTypeface(activity!!, R.attr.typeface_semibold)
        layout.tl_survey_title.typeface = tf
        layout.tl_survey_message.typeface = tf
        layout.tl_survey_button.typeface = tf
        layout.tl_email.typeface = tf

        // Swatch 1's mark is the initial selection, matching color 0.
        lastColor = layout.rl_color_1.getChildAt(0)

        // Removing an image clears its path, so the preview and the save treat it as not chosen.
        layout.iv_background_delete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                layout.iv_background_delete.visibility = View.GONE
                layout.iv_background_preview.visibility = View.GONE
                backgroundPath = ""
            }
        })

        layout.iv_logo_delete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                layout.iv_logo_delete.visibility = View.GONE
                layout.iv_logo_preview.visibility = View.GONE
                logoPath = ""
            }
        })
        legacy()
    }

    /**
     * Downloads the template form at url through DialogDownloader. When the download reports back,
     * its listener shows the review step with the plain preview image in place of the custom
     * preview, and writes the three greeting fields back as they were read. fragmentEntryList must
     * be non-null here.
     */
    private fun setupUsecase(url: String) {
        Toast.makeText(nonNullActivity, R.string.downloading, Toast.LENGTH_SHORT).show()
        val listener = object : UpdateDataListener {
            override fun updateData() {
                val title = layout.tl_survey_title.editText?.text.toString()
                val message = layout.tl_survey_message.editText?.text.toString()
                val button = layout.tl_survey_button.editText?.text.toString()
                showReviewStep()
                layout.rl_preview.visibility = View.GONE
                layout.iv_preview.visibility = View.VISIBLE
                layout.tl_survey_title.editText?.setText(title)
                layout.tl_survey_message.editText?.setText(message)
                layout.tl_survey_button.editText?.setText(button)
            }
        }
        DialogDownloader.downloadFormFromURL(fragmentEntryList?.nonNullActivity!!, this@DialogKioskWizard, url, false, false, listener, null)
    }

    /**
     * Opens the color picker seeded with the current custom color. It uses a fixed default when no
     * color has been picked yet or the formatted string lacks a leading '#', and the hex passed on
     * has no '#'. A chosen color selects swatch 4 and tints its background.
     */
    private fun showColorPicker() {
        fun setColor(selectedColor: Int) {
            customColor = selectedColor
            selectColor(4, layout.rl_color_5)
            DrawableCompat.setTint(DrawableCompat.wrap(layout.rl_color_5.background), selectedColor)
        }

        val hexColor = ChromaUtil.getFormattedColorString(customColor, true)
        val color: String
        color = if (customColor == 0 || hexColor[0] != '#') {
            "FF424242"
        } else {
            hexColor.substring(1)
        }


        DialogGradient.showChromaPicker(nonNullActivity, color, object : OnColorSelectedListener {
            override fun onColorSelected(selectedColor: Int) {
                setColor(selectedColor)
            }
        })
    }

    /**
     * Moves path B from step 1 to 2: the text step is pushed and the customization step shown.
     */
    private fun showCustomizeStep() {
        layout.ll_wizard_b_2.visibility = View.GONE

        layout.ll_wizard_b_3.visibility = View.VISIBLE

        wizardShownStep = layout.ll_wizard_b_3
        layoutStack.push(layout.ll_wizard_b_2)

        index = 2
    }

    /**
     * Shows the review step for either path. It pushes the current step, switches btn_yes to
     * Finish and fills in the use case and email. A valid email is shown in the secondary text
     * color; otherwise a no-email message is shown. On path A the custom preview stays hidden.
     */
    private fun showReviewStep() {

        wizardShownStep.visibility = View.GONE

        layout.ll_wizard_5.visibility = View.VISIBLE

        layoutStack.push(wizardShownStep)
        wizardShownStep = layout.ll_wizard_5

        val usecase = getUsecase()
        layout.btn_yes.text = getString(R.string.finish)

        layout.lbl_use_case.text = usecase

        val email = layout.tl_email.editText?.text.toString()
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            layout.lbl_email.text = email
            layout.lbl_email.setTextColor(CommonMethods.getColor(nonNullActivity, R.attr.secondary_text_color))
        } else {
            layout.lbl_email.text = getString(R.string.no_email_found)
        }

        if (isPathA()) {
            layout.rl_preview.visibility = View.GONE
        }
    }

    /**
     * Shows the schedule step after lastView, which is hidden and pushed for back navigation.
     * ll_wizard_1 is hidden too, because path A can come here straight from step 0.
     */
    private fun showScheduleStep(lastView: View) {
        lastView.visibility = View.GONE

        layout.ll_wizard_1.visibility = View.GONE

        layout.ll_wizard_4.visibility = View.VISIBLE

        wizardShownStep = layout.ll_wizard_4
        layoutStack.push(lastView)

        _wizardTitle.value = getString(R.string.collect_survey)
        _stepTitle.value = getString(R.string.step_number_two, 2, 3)
    }

    /**
     * Moves path B from step 0 to 1 and shows the greeting text step with example text in the
     * fields. It runs only on KitKat or newer; below that the index stays 0.
     */
    private fun showTextStep() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layout.ll_wizard_b_2.removeView(layout.ll_wizard_b_2)

            layout.ll_wizard_1.visibility = View.GONE

            layout.ll_wizard_b_2.visibility = View.VISIBLE

            wizardShownStep = layout.ll_wizard_b_2
            layoutStack.push(layout.ll_wizard_1)

            layout.tl_survey_title.editText?.setText(getString(R.string.example_title))
            layout.tl_survey_message.editText?.setText(getString(R.string.example_desc))
            layout.tl_survey_button.editText?.setText(getString(R.string.example_button))

            index = 1
        }
    }

    /**
     * Dispatches every click this dialog registered. Thumbnail taps record which image is meant
     * before asking for storage permission, because the grant may arrive later in
     * onRequestPermissionsResult. The first four swatches select a color directly; the fifth opens
     * the picker.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_yes -> handleButtonClickNext()
            R.id.btn_no -> handleButtonClickBack()
            R.id.rl_logo_thumbnail -> {
                isThumbnail = true
                if (PermissionRequest.requestPermission(nonNullActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                PermissionRequest.KIOSK_STORAGE_PERMISSION, this)) {
                    chooseImage(true)
                }
            }
            R.id.rl_background_thumbnail -> {
                isThumbnail = false
                if (PermissionRequest.requestPermission(nonNullActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                PermissionRequest.KIOSK_STORAGE_PERMISSION, this)) {
                    chooseImage(false)
                }
            }
            R.id.rl_color_1 -> selectColor(0, layout.rl_color_1)
            R.id.rl_color_2 -> selectColor(1, layout.rl_color_2)
            R.id.rl_color_3 -> selectColor(2, layout.rl_color_3)
            R.id.rl_color_4 -> selectColor(3, layout.rl_color_4)
            R.id.rl_color_5 -> showColorPicker()
        }
    }

    /**
     * Back handler, also public for the host. Returns false when it stepped back, and true when
     * the press was not consumed because the wizard has finished or the back button is hidden.
     */
    fun handleButtonClickBack(): Boolean {
        if (isFinished) {
            return true
        }

        if (layout.btn_no.visibility == View.VISIBLE) {

            if (layout.rb_usecase_8.isChecked) {
                handleButtonClickBackB()
            } else {
                handleButtonClickBackA()
            }

            return false
        }

        return true
    }

    /**
     * Below Lollipop only, applies legacy button styling and tints swatches 3 to 5 with their
     * starter colors.
     */
    fun legacy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CommonMethods.legacyButton(layout.btn_yes, activity!!)
            CommonMethods.legacyButton(layout.btn_logo, activity!!)
            CommonMethods.legacyButton(layout.btn_background, activity!!)
            CommonMethods.legacyButton(layout.btn_example_button, activity!!)

            DrawableCompat.setTint(DrawableCompat.wrap(layout.rl_color_3.background),
                    ContextCompat.getColor(nonNullActivity, R.color.kiosk_starter_color_1))
            DrawableCompat.setTint(DrawableCompat.wrap(layout.rl_color_4.background),
                    ContextCompat.getColor(nonNullActivity, R.color.kiosk_starter_color_2))
            DrawableCompat.setTint(DrawableCompat.wrap(layout.rl_color_5.background),
                    ContextCompat.getColor(nonNullActivity, R.color.kiosk_starter_color_3))
        }
    }

    /**
     * Handles Drive sign-in and document picker results. For 7121, any result other than
     * RESULT_CANCELED (0) checks the Drive box. For 102 with RESULT_OK, the picked content is
     * copied into a new image file and shown as the logo or background according to isThumbnail.
     * An IOException during the copy shows a toast and skips the thumbnail.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 7121) {
            layout.cb_google_drive.isChecked = resultCode != 0
        } else if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                val pdfResult = data.data

                val  outputFile = DialogPhotoSelector.createImageFile(nonNullActivity, false)
                val inputStream: InputStream? = nonNullActivity.contentResolver.openInputStream(pdfResult!!)
                val outputStream = FileOutputStream(outputFile)

                if (inputStream != null) {
                    try {
                        GoogleDriveRESTApi.copyFile(inputStream, outputStream)
                    } catch (ex: IOException) {
                        Toast.makeText(nonNullActivity, getString(R.string.general_error), Toast.LENGTH_SHORT).show()
                        ex.printStackTrace()
                        return
                    }
                }

                setThumbnail(isThumbnail, outputFile.path)
            }
        }
    }

    /**
     * Stores the path for the logo or the background, loads it center-cropped into the small
     * preview, and shows the preview with its delete button.
     */
    fun setThumbnail(isLogo: Boolean, path: String) {
        if (isLogo) {
            logoPath = path

            val requestBuilder = Glide.with(nonNullActivity)
                    .load(path)

            requestBuilder.centerCrop().into(layout.iv_logo_preview)

            layout.rl_logo_thumbnail.visibility = View.VISIBLE
            layout.iv_logo_delete.visibility = View.VISIBLE
            layout.iv_logo_preview.visibility = View.VISIBLE
        } else {
            backgroundPath = path

            val requestBuilder = Glide.with(nonNullActivity)
                    .load(path)

            requestBuilder.centerCrop().into(layout.iv_background_preview)

            layout.rl_background_thumbnail.visibility = View.VISIBLE
            layout.iv_background_delete.visibility = View.VISIBLE
            layout.iv_background_preview.visibility = View.VISIBLE
        }
    }
}
