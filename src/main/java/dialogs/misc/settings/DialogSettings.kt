package dialogs.misc.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager

import dialogs.FullScreenDialog
import dialogs.misc.security.DialogPinLockSettings
import dialogs.misc.settings.appearance.DialogFontSelector
import dialogs.misc.settings.appearance.DialogLanguageSelector
import dialogs.misc.settings.appearance.DialogThemeSelector
import dialogs.misc.settings.io.DialogBackupRestoreSettings
import dialogs.misc.settings.io.DialogDataCollection
import dialogs.misc.settings.io.DialogImportExportSettings
import dialogs.misc.settings.misc.DialogAcknowledgements
import dialogs.misc.settings.misc.DialogCalendarView
import dialogs.misc.settings.misc.DialogFactory
import dialogs.misc.settings.misc.DialogSettingsOptions
import dialogs.misc.settings.misc.DialogWritingReminder

import fragments.FragmentEntryList

import interfaces.listeners.OptionsListener
import interfaces.listeners.UpdateDataListener

import kiosk.dialogs.kiosk_settings.DialogKioskSettings

import io.realm.Realm

import mirovan.tpsllc.peiggs.mirovan.R

import subscriptions.BillingUtilities
import subscriptions.DialogSubscribe

import utilities.app.BaseApp
import utilities.misc.AdPresenter
import utilities.misc.CommonMethods

/**
 * The settings page: one row for each settings page. The pages it opens reach the list fragment
 * through [entryList] and the database through [realm], which stays open while this page lives.
 */
class DialogSettings : FullScreenDialog(), View.OnClickListener {

    /**
     * The list fragment that receives Drive and file results for the pages opened from here.
     */
    @JvmField
    var entryList: FragmentEntryList? = null

    lateinit var realm: Realm
        private set

    fun initialize(entryList: FragmentEntryList) {
        this.entryList = entryList
    }

    override fun getTitleID(): Int = R.string.settings_title

    override fun onCreate(savedInstanceState: Bundle?) {
        realm = Realm.getDefaultInstance()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.dialog_settings, container, false)
        // A theme, font or language change recreates the activity and this page with it, without
        // initialize: the list fragment is found again by the tag ActivityMain gave it.
        if (entryList == null)
            entryList = nonNullActivity.supportFragmentManager.findFragmentByTag("entry_list") as FragmentEntryList?
        for (id in intArrayOf(R.id.st_theme, R.id.st_font, R.id.st_language, R.id.st_pin_lock, R.id.st_reminders,
                R.id.st_calendar, R.id.st_import_export, R.id.st_backup_restore, R.id.st_scheduled_uploads,
                R.id.st_download, R.id.st_kiosk, R.id.st_kiosk_options, R.id.st_subscribe, R.id.st_feedback, R.id.st_help, R.id.st_about, R.id.st_ads))
            layout.findViewById<View>(id).setOnClickListener(this)
        return layout
    }

    override fun onClick(v: View) {
        val activity = nonNullActivity
        when (v.id) {
            R.id.st_theme -> addPage(activity, DialogThemeSelector().also { it.dialogSettings = this }, R.string.object_theme)
            R.id.st_font -> addPage(activity, DialogFontSelector().also { it.dialogSettings = this }, R.string.font)
            R.id.st_language -> DialogLanguageSelector().show(nonNullFragmentManager, getString(R.string.select_language))
            R.id.st_pin_lock -> addPage(activity, DialogPinLockSettings(), R.string.pin_lock_title)
            R.id.st_reminders -> addPage(activity, DialogWritingReminder(), R.string.notifications)
            R.id.st_calendar -> DialogCalendarView.showDialog(activity, false)
            R.id.st_import_export -> addPage(activity, DialogImportExportSettings().also { it.dialogSettings = this }, R.string.import_export)
            R.id.st_backup_restore -> addPage(activity, DialogBackupRestoreSettings().also { it.dialogSettings = this }, R.string.backup_restore)
            // Same gate as the auto-export row of the import/export page.
            R.id.st_scheduled_uploads -> if (BaseApp.isKiosk || BillingUtilities.isSubscribed())
                showDataCollectionDialog(null)
            else
                showSubscriptionDialog(activity)
            R.id.st_download -> DialogImportExportSettings.showDownloadDialog(activity, false, null)
            R.id.st_kiosk -> enterKioskMode(activity, entryList, false)
            // The kiosk flavour opens these from its sheet; this build has no sheet.
            R.id.st_kiosk_options -> addPage(activity, DialogKioskSettings(), R.string.kiosk_options)
            R.id.st_subscribe -> showSubscribeDialog(activity)
            R.id.st_feedback -> giveFeedback(activity)
            R.id.st_help -> goToURL(activity, getString(R.string.help_url))
            R.id.st_about -> showOptions(activity, 14)
            R.id.st_ads -> showOptions(activity, 15)
        }
    }

    /**
     * Opens the scheduled-upload page; the listener is told when it saves.
     */
    fun showDataCollectionDialog(listener: UpdateDataListener?) {
        val dialog = DialogDataCollection()
        dialog.updateDataListener = listener
        // The page needs the list fragment to get the Google Drive sign-in result.
        dialog.fragmentEntryList = entryList
        addPage(nonNullActivity, dialog, R.string.scheduled_uploads)
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    companion object {

        /**
         * Adds a full-screen page over the activity content, named on the back stack by its title.
         */
        private fun addPage(activity: FragmentActivity, page: Fragment, titleID: Int) {
            val transaction = activity.supportFragmentManager.beginTransaction()
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            transaction.add(android.R.id.content, page).addToBackStack(activity.getString(titleID)).commit()
        }

        /**
         * Shows an option sheet of [DialogSettingsOptions]; its picks come back to [optionClicked].
         */
        private fun showOptions(activity: FragmentActivity, mode: Int) {
            val options = DialogSettingsOptions()
            options.optionsListener = OptionsListener { optionClicked(activity, it) }
            options.initialize(mode)
            options.show(activity.supportFragmentManager, activity.getString(R.string.options))
        }

        private fun optionClicked(activity: FragmentActivity, id: Int) {
            when (id) {
                R.id.s_issue, R.id.s_improve -> activity.startActivity(
                        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.contact_email)))
                                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback)))
                R.id.s_website -> goToURL(activity, activity.getString(R.string.website_url))
                R.id.s_tos -> goToURL(activity, activity.getString(R.string.terms_url))
                R.id.s_licenses -> addPage(activity, DialogAcknowledgements(), R.string.third_party_licenses)
                R.id.s_ad_change -> AdPresenter.showConsentForm(activity)
                R.id.s_ad_revoke -> AdPresenter.showGDPRRequest(activity, false)
            }
        }

        /**
         * Opens the feedback sheet: reporting an issue or suggesting an improvement writes an
         * email to the app's contact address.
         */
        fun giveFeedback(activity: FragmentActivity) {
            showOptions(activity, 3)
        }

        /**
         * Opens the address in a browser.
         */
        fun goToURL(activity: Activity, url: String) {
            goToURL(activity, Uri.parse(url))
        }

        fun goToURL(activity: Activity, url: Uri?) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, url))
        }

        /**
         * Leads to kiosk mode. Before any kiosk is set up (no kiosk form, and not called by the
         * wizard that has just set one up, isSetUp), the kiosk wizard comes first; otherwise the
         * kiosk sheet offers to start the kiosk locked or open.
         */
        fun enterKioskMode(activity: FragmentActivity, entryList: FragmentEntryList?, isSetUp: Boolean) {
            val kioskForm = PreferenceManager.getDefaultSharedPreferences(activity).getString("kiosk_form", "")
            if (!isSetUp && kioskForm.isNullOrEmpty())
                DialogFactory.showKioskWizardPrompt(activity, entryList)
            else
                showOptions(activity, 9)
        }

        /**
         * Warns that leaving the kiosk will take the PIN, then leads to kiosk mode as
         * [enterKioskMode] does.
         */
        fun showKioskWarningDialog(activity: FragmentActivity, isSetUp: Boolean) {
            AlertDialog.Builder(activity, R.style.dialog_theme)
                    .setCustomTitle(CommonMethods.createDialogTitle(activity, activity.getString(R.string.kiosk_mode)))
                    .setMessage(R.string.exit_kiosk_with_pin)
                    .setPositiveButton(R.string.start_kiosk_mode) { _, _ -> enterKioskMode(activity, null, isSetUp) }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
        }

        /**
         * Opens the subscription page.
         */
        @JvmStatic
        fun showSubscribeDialog(activity: FragmentActivity) {
            addPage(activity, DialogSubscribe(), R.string.subscription_title)
        }

        /**
         * Shown when a paid feature is refused: leads to the subscription page.
         */
        fun showSubscriptionDialog(activity: FragmentActivity) {
            showSubscribeDialog(activity)
        }
    }
}
