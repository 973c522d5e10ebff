/*
 * Hosts the kiosk mode settings screen as a full-screen dialog whose row labels mirror values kept
 * in the default SharedPreferences, which is the only state it shares with the child screens it
 * opens. onCreateView inflates the layout, wires every row to onClick and fills the first labels,
 * and onResume repaints all rows through setLayout. Rows open child fragments, an options menu, an
 * import dialog or an image picker. Their results come back through itemsChecked, optionClicked,
 * onRequestPermissionsResult, MyPickListener or onActivityResult, and each of these stores or
 * shows the outcome. All of these touch the lateinit layout, so they depend on onCreateView having
 * run first.
 */
package kiosk.dialogs.kiosk_settings

import activities.ActivityMain
import activities.abstracts.AbstractActivity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar

import dialogs.FullScreenDialog
import dialogs.misc.entry.DialogPhotoSelector
import dialogs.misc.security.DialogPinLock
import dialogs.misc.settings.DialogSettings
import dialogs.misc.settings.io.DialogImportExportSettings
import dialogs.misc.settings.misc.DialogSettingsOptions
import dialogs.pickers.DialogPickerForms

import interfaces.listeners.OptionsListener
import interfaces.listeners.item_listeners.ItemClickListener
import interfaces.listeners.item_listeners.ItemsCheckedListener

import java.io.FileOutputStream
import java.io.IOException

import mirovan.tpsllc.peiggs.mirovan.R

import net.yazeed44.imagepicker.model.ImageEntry
import net.yazeed44.imagepicker.util.Picker

import org.json.JSONObject

import utilities.io.GoogleDriveRESTApi
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods
import utilities.misc.PermissionRequest

/**
 * Implements the click, checked-items and options listener interfaces itself, so one instance can
 * be handed to each row, to the form picker and to the options menus as their callback target.
 */
@SuppressWarnings("unused")
class DialogKioskSettings : FullScreenDialog(), View.OnClickListener, ItemsCheckedListener,
        OptionsListener {

    /**
     * Root view inflated in onCreateView; being lateinit, any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var layout: View
    /**
     * Name of the chosen form, copied from the "kiosk_form" preference; null until first read, ""
     * after a clear or reset, and offered back to the form picker as the previous choice.
     */
    private var type: String? = null

    /**
     * Repaints every row from preferences. Each screen row follows one rule: a stored title is
     * shown as text; failing that, a stored background (or, for the greeting and goodbye rows, the
     * gradient flag) shows "background set"; otherwise the row's label is hidden.
     */
    fun setLayout() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
        // An empty string default stands for "not set"; the form label is only overwritten when a
        // value exists, so the layout's own default text stays otherwise.
        type = prefs.getString("kiosk_form", "")
        if (!type.isNullOrEmpty()) {
            layout.findViewById<TextView>(R.id.lbl_form).text = type
        }
        // Only the white case is written here; when false the label keeps whatever text it already
        // has, which reset sets back to black.
        val isWhite = prefs.getBoolean("kiosk_text_color_white", false)
        if (isWhite) {
            layout.findViewById<TextView>(R.id.lbl_text_color).text = getString(R.string.white)
        }

        // The call-to-action label is shown with the stored action text, or hidden when no action
        // is stored.
        val cta = prefs.getString("kiosk_action", "")
        if (!cta.isNullOrEmpty()) {
            layout.findViewById<TextView>(R.id.lbl_cta).apply {
                visibility = View.VISIBLE
                text = prefs.getString("kiosk_action", "")
            }
        } else {
            layout.findViewById<View>(R.id.lbl_cta).visibility = View.GONE
        }

        //set logo preview image if exists
        val logoUrl = prefs.getString("kiosk_image", "")
        // The logo thumbnail is loaded with Glide, center-cropped, only when a logo path or URL is
        // stored.
        if (!logoUrl.isNullOrEmpty()) {
            val imageView = nonNullActivity.findViewById<ImageView>(R.id.iv_logo_thumbnail)
            layout.findViewById<View>(R.id.iv_logo_thumbnail).visibility = View.VISIBLE
            Glide.with(nonNullActivity)
                    .load(prefs.getString("kiosk_image", ""))
                    .centerCrop()
                    .into(imageView)
        } else {
            layout.findViewById<View>(R.id.lbl_logo).visibility = View.GONE
        }

        //set banner header
        val bannerTitle = prefs.getString("kiosk_banner_title", "")
        if (!bannerTitle.isNullOrEmpty()) {
            layout.findViewById<TextView>(R.id.lbl_survey_header).apply {
                visibility = View.VISIBLE
                text = prefs.getString("kiosk_banner_title", "")
            }
        } else {
            //this is for custom banner widget
            val photo = prefs.getString("entry_banner_mode", "")
            if (!photo.isNullOrEmpty()) {
                layout.findViewById<TextView>(R.id.lbl_survey_header).apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.background_set)
                }
            } else {
                layout.findViewById<View>(R.id.lbl_survey_header).visibility = View.GONE
            }
        }

        //set thank you screen banner header
        val thankTitle = prefs.getString("kiosk_exit_title", "")
        if (!thankTitle.isNullOrEmpty()) {
            layout.findViewById<TextView>(R.id.lbl_gb_screen).apply {
                visibility = View.VISIBLE
                text = prefs.getString("kiosk_exit_title", "")
            }
        } else {
            //this is for custom banner widget
            val photo = prefs.getString("kiosk_exit_background", "")
            // The single "gradient_enabled" flag feeds both this row and the greeting row.
            // Example: no exit title, no exit background, gradient on: lbl_gb_screen becomes
            // visible with background_set.
            val isGradient = prefs.getBoolean("gradient_enabled", false)
            if (!photo.isNullOrEmpty() || isGradient) {
                layout.findViewById<TextView>(R.id.lbl_gb_screen).apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.background_set)
                }
            } else {
                layout.findViewById<View>(R.id.lbl_gb_screen).visibility = View.GONE
            }
        }

        //set waiting screen banner header
        val waitingTitle = prefs.getString("kiosk_title", "")
        if (!waitingTitle.isNullOrEmpty()) {
            layout.findViewById<TextView>(R.id.lbl_greet_screen).apply {
                visibility = View.VISIBLE
                text = prefs.getString("kiosk_title", "")
            }
        } else {
            //this is for custom banner widget
            val photo = prefs.getString("kiosk_background", "")
            // Same rule as the goodbye row, using the greeting title and "kiosk_background"
            // instead.
            val isGradient = prefs.getBoolean("gradient_enabled", false)
            if (!photo.isNullOrEmpty() || isGradient) {
                layout.findViewById<TextView>(R.id.lbl_greet_screen).apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.background_set)
                }
            } else {
                layout.findViewById<View>(R.id.lbl_greet_screen).visibility = View.GONE
            }
        }

        setGreetingCheckbox(prefs)
    }

    /**
     * The checkbox shows the inverse of "kiosk_no_waiting_screen". Example: the key missing reads
     * as false, so the box is checked. jumpDrawablesToCurrentState skips the check animation so a
     * restored state appears at once.
     */
    fun setGreetingCheckbox(prefs: SharedPreferences) {
        // this is the preference "don't show greeting screen", so the checkbox shows its inverse
        val checkbox = layout.findViewById<CheckBox>(R.id.cb_gs)
        checkbox.isChecked = !prefs.getBoolean("kiosk_no_waiting_screen", false)
        checkbox.jumpDrawablesToCurrentState()
    }

    /**
     * Receives the form picker's result. Only the first entry is used, since the picker is opened
     * in single-choice mode, and filterMine is not read. A non-empty list stores the form and
     * shows its name; an empty list clears "kiosk_form", restores the set_form prompt and reports
     * the removal.
     */
    override fun itemsChecked(checkedItems: MutableList<String>, filterMine: Boolean) {
        if (checkedItems.isNotEmpty()) {
            type = checkedItems[0]
            layout.findViewById<TextView>(R.id.lbl_form).text = type

            val name = getString(R.string.form)
            notifySet(name)

            val prefs = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
            val editor = prefs.edit()
            editor.putString("kiosk_form", type)
            // apply() writes to disk asynchronously, but the in-memory preferences change at once,
            // so a setLayout run right after already sees the new value.
            editor.apply()
        } else {
            type = ""
            layout.findViewById<TextView>(R.id.lbl_form).text = getString(R.string.set_form)

            val name = getString(R.string.form)
            notifyRemoved(name)

            val prefs = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
            val editor = prefs.edit()
            editor.remove("kiosk_form")
            editor.apply()
        }
    }

    /**
     * Clears all kiosk keys, then sets back the labels that setLayout never writes when their key
     * is missing: the form prompt, the black text color and the hidden thumbnail. It then runs
     * setLayout so the remaining rows hide themselves.
     */
    private fun reset() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
        resetKioskPreferences(prefs)
        type = ""
        layout.findViewById<TextView>(R.id.lbl_form).text = getString(R.string.set_form)
        layout.findViewById<TextView>(R.id.lbl_text_color).text = getString(R.string.black)
        layout.findViewById<View>(R.id.iv_logo_thumbnail).visibility = View.GONE

        setLayout()

        CommonMethods.applyFontToSnackbar(nonNullActivity,
                Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                        getString(R.string.reset_all),
                        Snackbar.LENGTH_SHORT))
    }

    private fun notifyRemoved(name: String) {
        CommonMethods.applyFontToSnackbar(nonNullActivity,
                Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                        getString(R.string.notify_removed, name), Snackbar.LENGTH_SHORT))

    }

    private fun notifySet(name: String) {
        CommonMethods.applyFontToSnackbar(nonNullActivity,
                Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                        getString(R.string.notify_set, name), Snackbar.LENGTH_SHORT))
    }

    /**
     * Opens the form list in single-choice mode, passing the current form as preselected data when
     * type is non-null.
     */
    private fun openFormPicker() {
        val dialog = DialogPickerForms()
        dialog.setSingleChoice(true)

        if (type != null) {
            val previous = ArrayList<String>()
            previous.add(type!!)
            dialog.loadPreviousData(previous)
        }

        // Hands this dialog to the picker; the class's itemsChecked is the callback for the
        // checked forms.
        dialog.setDialogJournalFilter(this)

        // The picker is added over the activity's content instead of replacing it, so this dialog
        // stays in the fragment manager underneath. The named back-stack entry lets Back remove
        // only the picker.
        nonNullFragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            add(android.R.id.content, dialog)
            addToBackStack(nonNullActivity.getString(R.string.form_title))
            commit()
        }
    }

    /**
     * Each child screen receives a back-reference to this dialog through dialogKioskSettings
     * before it is added, in the same add-over-content, back-stack pattern as the form picker.
     */
    private fun openGreetingScreenOptions() {
        val greetingScreen = DialogGreetingScreen()
        greetingScreen.dialogKioskSettings = this
        nonNullFragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            add(android.R.id.content, greetingScreen)
            addToBackStack(nonNullActivity.getString(R.string.greeting_screen))
            commit()
        }
    }

    private fun openCallToActionDialogOptions() {
        val callToAction = DialogCTAScreen()
        callToAction.dialogKioskSettings = this
        nonNullFragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            add(android.R.id.content, callToAction)
            addToBackStack(nonNullActivity.getString(R.string.call_to_action))
            commit()
        }
    }

    private fun openGoodbyeScreenOptions() {
        val goodbyeScreen = DialogGoodbyeScreen()
        goodbyeScreen.dialogKioskSettings = this
        nonNullFragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            add(android.R.id.content, goodbyeScreen)
            addToBackStack(nonNullActivity.getString(R.string.goodbye_screen))
            commit()
        }
    }

    private fun openBannerScreenOptions() {
        val headerScreen = DialogHeaderScreen()
        headerScreen.dialogKioskSettings = this
        nonNullFragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            add(android.R.id.content, headerScreen)
            addToBackStack(nonNullActivity.getString(R.string.banner))
            commit()
        }
    }

    /**
     * With showDialog true and a logo already stored, shows options menu 11, whose choice returns
     * through optionClicked. With no logo stored it goes straight to chooseImage. showDialog false
     * (used by the "set logo" option) always skips the menu.
     */
    private fun pickLogo(showDialog: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
        if (showDialog) {
            val existing = prefs.getString("kiosk_image", "")
            if (existing != null) {
                if (existing.isNotEmpty()) {
                    val optionsMenu = DialogSettingsOptions()
                    optionsMenu.optionsListener = this
                    optionsMenu.context = nonNullActivity
                    optionsMenu.initialize(11)
                    optionsMenu.show(nonNullFragmentManager, getString(R.string.object_logo))
                } else {
                    chooseImage()
                }
            }
        } else {
            chooseImage()
        }
    }

    /**
     * Opens options menu 12 for the text color; the choice comes back to optionClicked as
     * s_color_white or s_color_black.
     */
    private fun pickTextColor() {
        val optionsMenu = DialogSettingsOptions()
        optionsMenu.optionsListener = this
        optionsMenu.context = nonNullActivity
        optionsMenu.initialize(12)
        optionsMenu.show(nonNullFragmentManager, getString(R.string.text_color))
    }

    /**
     * Dispatches ids from both options menus. "Set logo" reopens the picker without the menu;
     * "remove logo" deletes "kiosk_image" and hides the logo label and thumbnail; the two color
     * ids store the "kiosk_text_color_white" flag, update the label and confirm with a snackbar.
     * Unknown ids do nothing.
     */
    override fun optionClicked(id: Int) {
        if (id == R.id.s_set_logo) {
            pickLogo(false)
            val app = nonNullActivity.application
            AnalyticsTracker.sendStat(app, "kiosk_settings", "Logo set")
        } else if (id == R.id.s_remove_logo) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
            val preferencesEditor = preferences.edit()
            preferencesEditor.remove("kiosk_image")
            preferencesEditor.apply()

            val name = getString(R.string.object_logo)
            notifyRemoved(name)

            layout.findViewById<View>(R.id.lbl_logo).visibility = View.GONE
            val imageView = nonNullActivity.findViewById<ImageView>(R.id.iv_logo_thumbnail)
            imageView.visibility = View.GONE
        } else if (id == R.id.s_color_white) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
            val preferencesEditor = preferences.edit()
            preferencesEditor.putBoolean("kiosk_text_color_white", true)
            preferencesEditor.apply()
            layout.findViewById<TextView>(R.id.lbl_text_color).text = getString(R.string.white)
            val app = nonNullActivity.application
            AnalyticsTracker.sendStat(app, "kiosk_settings", "Text color set to white")

            CommonMethods.applyFontToSnackbar(nonNullActivity,
                    Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                            getString(R.string.notify_set, getString(R.string.text_color)),
                            Snackbar.LENGTH_SHORT))
        } else if (id == R.id.s_color_black) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
            val preferencesEditor = preferences.edit()
            preferencesEditor.putBoolean("kiosk_text_color_white", false)
            preferencesEditor.apply()
            layout.findViewById<TextView>(R.id.lbl_text_color).text = getString(R.string.black)
            val app = nonNullActivity.application
            AnalyticsTracker.sendStat(app, "kiosk_settings", "Text color set to black")

            CommonMethods.applyFontToSnackbar(nonNullActivity,
                    Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                            getString(R.string.notify_set, getString(R.string.text_color)),
                            Snackbar.LENGTH_SHORT))
        }
    }

    /**
     * Inflates the layout without attaching it to the container, then routes every row to onClick.
     * The labels filled here are filled again, along with the rest, by setLayout in onResume.
     */
    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                     savedInstanceState: Bundle?): View? {
        layout = inflater.inflate(R.layout.k_dialog_kiosk_settings, container, false)

        layout.findViewById<View>(R.id.rl_ko_form).setOnClickListener(this)
        layout.findViewById<View>(R.id.rl_ko_greeting_screen).setOnClickListener(this)
        layout.findViewById<View>(R.id.rl_ko_cta).setOnClickListener(this)
        layout.findViewById<View>(R.id.rl_goodbye_screen).setOnClickListener(this)
        layout.findViewById<View>(R.id.rl_banner).setOnClickListener(this)
        layout.findViewById<View>(R.id.rl_logo).setOnClickListener(this)
        layout.findViewById<View>(R.id.rl_text_color).setOnClickListener(this)
        layout.findViewById<View>(R.id.ll_install_config).setOnClickListener(this)

        val prefs = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)

        type = prefs.getString("kiosk_form", "")
        if (!type.isNullOrEmpty()) {
            layout.findViewById<TextView>(R.id.lbl_form).text = type
        }

        if (prefs.getBoolean("kiosk_text_color_white", false)) {
            layout.findViewById<TextView>(R.id.lbl_text_color).text = getString(R.string.white)
        }

        setGreetingCheckbox(prefs)

        return layout
    }

    /**
     * Repaints from preferences each time the dialog resumes, so values stored elsewhere become
     * visible.
     */
    override fun onResume() {
        super.onResume()
        setLayout()
    }

    override fun getTitleID(): Int {
        return R.string.kiosk_options
    }

    override fun getMenuID(): Int {
        return R.menu.menu_kiosk_options
    }

    /**
     * Maps each clicked row id to its handler; ids not listed are ignored.
     */
    override fun onClick(v: View) {
        val i = v.id
        when {
            i == R.id.rl_ko_form -> openFormPicker()
            i == R.id.rl_ko_greeting_screen -> openGreetingScreenOptions()
            i == R.id.rl_ko_cta -> openCallToActionDialogOptions()
            i == R.id.rl_goodbye_screen -> openGoodbyeScreenOptions()
            i == R.id.rl_banner -> openBannerScreenOptions()
            // KIOSK_STORAGE_PERMISSION matches the check in onRequestPermissionsResult. A grant arriving
            // there opens pickImages directly, skipping the logo options menu and the Q branch.
            i == R.id.rl_logo -> if (PermissionRequest.requestPermission(nonNullActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionRequest.KIOSK_STORAGE_PERMISSION, this)) {
                pickLogo(true)
            }
            i == R.id.rl_text_color -> pickTextColor()
            // The import dialog hands back the imported configuration as a string; setLayout first
            // repaints from the stored preferences, then additionalSetup marks rows from keys
            // found in that string.
            i == R.id.ll_install_config -> {
                // import a kiosk configuration
                DialogImportExportSettings.showDownloadDialog(nonNullActivity, true, object : ItemClickListener {
                    override fun itemClicked(item: String) {
                        setLayout()
                        additionalSetup(item)
                    }
                })
            }
        }
    }

    // additional UI setup that can only be done once an imported json config is available
    private fun additionalSetup(json: String) {
        // The string is parsed as JSON, and only the presence of the three keys matters, not their
        // values. Example: {"exitImageURL": "x"} shows only the goodbye row as background_set. A
        // parse failure is printed and the labels stay as setLayout left them.
        try {
            val all = JSONObject(json)
            // Handle Entry Banner and Exit Banner
            if (all.has("entryImageURL")) {
                // the imported settings contain an image banner at this point
                // so let's visualize it
                layout.findViewById<TextView>(R.id.lbl_greet_screen).apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.background_set)
                }
            }

            if (all.has("exitImageURL")) {
                // the imported settings contain an image banner at this point
                // so let's visualize it
                layout.findViewById<TextView>(R.id.lbl_gb_screen).apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.background_set)
                }
            }

            if (all.has("logoImageURL")) {
                // the imported settings contain a logo
                // so let's visualize it
                layout.findViewById<TextView>(R.id.lbl_logo).apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.logo_set)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both handled ids still fall through to the superclass result, so the return value is always
     * the superclass's.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.action_clear_all -> reset()

            // The help action opens the URL held in the help_url string resource.
            R.id.action_help -> DialogSettings.goToURL(nonNullActivity, nonNullActivity.resources.getString(R.string.help_url))
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * On Android 10 (Q) and later the storage access framework picker is used and no storage
     * permission is requested. On older versions request code 9 is used. Below Android 6 (M) there
     * are no runtime permissions, so the picker opens whatever requestPermission returns.
     */
    private fun chooseImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DialogPhotoSelector.pickSAFImages(this, true)
        } else if (PermissionRequest.requestPermission(nonNullActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 9, this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pickImages(nonNullActivity)
        }
    }

    /**
     * Builds a single-image picker from the gallery, with camera capture and videos turned off,
     * and the chosen image returned to MyPickListener.
     */
    private fun pickImages(context: Context) {
        val newMedia = ArrayList<ImageEntry>()

        val listener = MyPickListener().apply {
            abstractActivity = nonNullActivity
        }
        // Called with an empty list, the loop adds nothing; the call only runs the listener's
        // theme reset.
        listener.onPickedSuccessfully(newMedia)

        val desiredPhotos = ActivityMain.getPhotoList().size
        // Limit from the current photo count: 2 photos gives 5 - 2 = 3, 5 gives 0, and 7 (over
        // five) gives 1.
        val finalCount = if (desiredPhotos <= 5) 5 - desiredPhotos else 1

        // ignore our next auto lock event
        DialogPinLock.ignoreNextLock = true

        Picker.Builder(context, listener, R.style.photo_album_theme)
                .setPickMode(Picker.PickMode.SINGLE_IMAGE)
                .disableCaptureImageFromCamera()
                .setBackBtnInMainActivity(true)
                .setVideosEnabled(false)
                .setLimit(finalCount). /* number of images you need to pick*/
                build().startActivity()
    }

    /**
     * Shared end point for both image routes, the gallery picker and the document result in
     * onActivityResult. It confirms, stores the path under "kiosk_image" and loads a
     * center-cropped thumbnail.
     */
    private fun setLogoImage(imagePath: String) {
        val objectName = getString(R.string.object_logo)
        notifySet(objectName)

        val prefs = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
        val preferencesEditor = prefs.edit()
        preferencesEditor.putString("kiosk_image", imagePath)
        preferencesEditor.apply()

        val activity = nonNullActivity
        val thumbnail = activity.findViewById<ImageView>(R.id.iv_logo_thumbnail)
        thumbnail.visibility = View.VISIBLE
        Glide.with(nonNullActivity)
                .load(imagePath)
                .centerCrop()
                .into(thumbnail)
    }

    /**
     * Only KIOSK_STORAGE_PERMISSION is handled. An empty grantResults, as when the request is
     * interrupted, counts as a denial and shows the storage_permission_req snackbar.
     */
    @SuppressWarnings("SameParameterValue")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PermissionRequest.KIOSK_STORAGE_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImages(nonNullActivity)
            } else {
                val coordinator = nonNullActivity.findViewById<View>(android.R.id.content)
                CommonMethods.applyFontToSnackbar(nonNullActivity,
                        Snackbar.make(coordinator,
                                R.string.storage_permission_req,
                                Snackbar.LENGTH_SHORT))
            }
        }
    }

    /**
     * Inner class, so it can reach the enclosing dialog's setLogoImage and nonNullActivity.
     */
    inner class MyPickListener : Picker.PickListener {

        private var pickMode = 0

        var abstractActivity: FragmentActivity? = null

        /**
         * pickMode is only ever 0 here, so every path passed in is stored as the logo.
         */
        private fun addImage(path: String) {
            if (pickMode == 0) {
                setLogoImage(path)
            }
        }

        /**
         * Restores the activity theme after the picker closes; if the activity is not an
         * AbstractActivity, the ClassCastException is caught and printed.
         */
        override fun onCancel() {
            try {
                (nonNullActivity as AbstractActivity).setActivityTheme()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Each picked entry's path goes through addImage before the theme is restored; any
         * exception along the way shows the image_error snackbar instead.
         */
        override fun onPickedSuccessfully(images: ArrayList<ImageEntry>) {
            try {
                for (entry in images) {
                    addImage(entry.path)
                }
                (nonNullActivity as AbstractActivity).setActivityTheme()
            } catch (ex: Exception) {
                ex.printStackTrace()
                CommonMethods.applyFontToSnackbar(nonNullActivity,
                        Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                                R.string.image_error, Snackbar.LENGTH_LONG))
            }
        }
    }

    /**
     * Handles request 102 only when it returned OK with data. The chosen content URI is copied
     * into a new file from createImageFile, and that local file's path is stored as the logo, so
     * the stored value points at a file this app owns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 102 && resultCode == Activity.RESULT_OK && data != null) {
            try {
                val uri = data.data
                val photoFile = DialogPhotoSelector.createImageFile(nonNullActivity, false)
                val contentResolver = nonNullActivity.contentResolver
                val inputStream = contentResolver.openInputStream(uri!!)
                val outPutStream = FileOutputStream(photoFile)

                if (inputStream != null) {
                    GoogleDriveRESTApi.copyFile(inputStream, outPutStream)
                }

                setLogoImage(photoFile.path)
            } catch (ex: IOException) {
                // IOException from creating, opening or copying the file shows the general_error
                // toast; the logo preference is then left unchanged.
                Toast.makeText(nonNullActivity, getString(R.string.general_error), Toast.LENGTH_SHORT).show()
                ex.printStackTrace()
            }
        }
    }

    companion object {

        @JvmStatic
        fun resetKioskPreferences(preferences: SharedPreferences) {
            val preferencesEditor = preferences.edit()
            preferencesEditor.remove("kiosk_form")
            preferencesEditor.remove("kiosk_image")
            preferencesEditor.remove("kiosk_background")
            preferencesEditor.remove("kiosk_exit_background")
            preferencesEditor.remove("kiosk_banner_photo")
            preferencesEditor.remove("entry_banner_mode")
            preferencesEditor.remove("kiosk_title")
            preferencesEditor.remove("kiosk_desc")
            preferencesEditor.remove("kiosk_action")
            preferencesEditor.remove("kiosk_exit_title")
            preferencesEditor.remove("kiosk_exit_desc")
            preferencesEditor.remove("kiosk_action_2")
            preferencesEditor.remove("kiosk_action_3")
            preferencesEditor.remove("kiosk_form_2")
            preferencesEditor.remove("kiosk_form_3")
            preferencesEditor.remove("kiosk_no_waiting_screen")
            preferencesEditor.remove("kiosk_text_color_white")
            preferencesEditor.remove("gradient_enabled")
            //for banner widget
            preferencesEditor.remove("kiosk_banner_title")
            preferencesEditor.remove("start_gradient_entry")
            preferencesEditor.remove("end_gradient_entry")
            preferencesEditor.remove("gradient_mode_entry")
            preferencesEditor.remove("kiosk_banner_photo")

            preferencesEditor.remove("start_gradient")
            preferencesEditor.remove("end_gradient")
            preferencesEditor.remove("gradient_mode")
            preferencesEditor.apply()
        }
    }
}
