/*
 * Runs the kiosk variant of the entry screen: it styles the header, steps through paginated
 * question pages, checks required fields on the current page, and decides what a back or cancel
 * press does when the kiosk is locked. It also holds helpers that run around a save: emailing the
 * entry and recording the latest entry IDs. Page state is kept on the activity. paginationCounter
 * 0 shows the first block of fields (ll_fields), and a counter k above 0 shows
 * paginationList[k-1]. paginationNumber is the index of the last page. The companion keeps shared
 * state: the PIN-lock flag and the menu items, which setKioskMenuOptions must store before
 * nextPage or backPage run.
 */
package kiosk.activities.utilities.entry

import activities.ActivityEntry
import activities.ActivityMain
import activities.abstracts.AbstractActivity
import activities.abstracts.AbstractActivityEntry
import activities.utilities.entry.EntryField

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputLayout

import database.LogEntry

import dialogs.misc.security.DialogPinLock

import interfaces.listeners.UnlockListener

import io.realm.Realm

import kiosk.activities.ActivityKiosk

import mirovan.tpsllc.peiggs.mirovan.R

import org.json.JSONArray

import utilities.app.BaseApp
import utilities.io.EmailUtils
import utilities.io.ExportReadable
import utilities.misc.CommonMethods

/**
 * Only a companion object lives here, so its fields are shared by every entry activity that calls
 * these methods.
 */
class EntryKioskMode {
    companion object {

        /**
         * showPinLock sets this to true once it adds the PIN dialog. backNavigation reads it:
         * while it is true, the next back press on page zero of a locked kiosk clears it and
         * delegates to activity.backNavigation instead of showing another lock.
         */
        private var isPinLockShowing = false
        /**
         * These are lateinit and are set only in setKioskMenuOptions. backPage and nextPage read
         * them, so calling those before the options menu exists throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var menuBack: MenuItem
        /**
         * nextPage and backPage switch menuSave's title between Next and Finish.
         */
        private lateinit var menuSave: MenuItem

        /**
         * Builds a two-colour gradient from the theme's primary and primary-dark colours. Only
         * when isButton is false does it place that gradient into iv and recolour the form title.
         * activity must be non-null, and so must iv in that case, or the !! throws.
         */
        private fun setHeaderGradient(activity: ActivityEntry?, iv: ImageView?, isButton: Boolean) {
            val startColor = CommonMethods.getColor(activity!!, com.facebook.share.R.attr.colorPrimary)
            val endColor = CommonMethods.getColor(activity, androidx.appcompat.R.attr.colorPrimaryDark)
            val gd = GradientDrawable(CommonMethods.getGradientMode(1), intArrayOf(startColor, endColor))

            if (!isButton) {
                iv!!.setImageDrawable(gd)
                val title = activity.findViewById<TextView>(R.id.lbl_form_title)
                title.setTextColor(CommonMethods.getThemeColor(activity, R.style.DarkMode, R.attr.primary_text_color))
            }
        }

        /**
         * Below Android M this shows a short unpin toast; on M and later it hands off to the
         * activity's own escape message.
         */
        private fun showLockTaskNotification(activity: AbstractActivityEntry) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Toast.makeText(activity, activity.getString(R.string.unpin_message), Toast.LENGTH_SHORT).show()
            }
            else {
                activity.showLockTaskEscapeMessage()
            }
        }

        /**
         * Does nothing unless the pin_required preference is true, and in that case
         * isPinLockShowing stays false. The activity must implement UnlockListener, or the cast
         * throws ClassCastException.
         */
        private fun showPinLock(activity: AbstractActivityEntry) {
            if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pin_required", false)) {
                val pinLock = DialogPinLock()
                pinLock.context = null
                pinLock.dialogPinLockSettings = null
                pinLock.unlockListener = activity as UnlockListener
                val ft = activity.supportFragmentManager.beginTransaction()
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                // The dialog is added over android.R.id.content and pushed onto the back stack, so
                // it overlays the entry and a later back press can pop it.
                ft.add(android.R.id.content, pinLock)
                        .addToBackStack(activity.getString(R.string.login))
                        .commit()
                // The flag is set right after commit is requested, not when the fragment actually
                // appears.
                isPinLockShowing = true
            }
        }

        /**
         * On a locked kiosk this asks for confirmation before discarding. Discard returns to the
         * kiosk exit screen, and "no thanks" just closes the dialog. Without a lock it behaves the
         * same as a back press.
         */
        fun actionCancel(activity: ActivityEntry) {
            if (EntryKioskMode.isKioskLocked(activity)) {
                val inflater = activity.layoutInflater
                val dialogLayout = inflater.inflate(R.layout.dialog_prompt_choice, null)
                val builder = AlertDialog.Builder(activity, R.style.dialog_theme)

                val dialogTitle = CommonMethods.createDialogTitle(activity, activity.getString(R.string.discard))
                builder.setCustomTitle(dialogTitle)
                builder.setCancelable(true).setView(dialogLayout)

                val prompt = dialogLayout.findViewById<TextView>(journald.com.techproductstrategy.www.R.id.lbl_prompt)
                prompt.text = activity.getString(R.string.discard_entry_message_survey)

                val dialog = builder.show()

                val btnPositive = dialogLayout.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_positive)
                // The listener goes on the same view as btnPositive. It launches the kiosk
                // activity first and then dismisses the dialog.
                dialogLayout.findViewById<View>(journald.com.techproductstrategy.www.R.id.btn_prompt_positive).setOnClickListener {
                    returnToKiosk(activity)
                    dialog.dismiss()
                }
                btnPositive.text = activity.getString(R.string.discard)
                CommonMethods.legacyButton(btnPositive, activity)

                val btnNegative = dialogLayout.findViewById<Button>(journald.com.techproductstrategy.www.R.id.btn_prompt_negative)
                dialogLayout.findViewById<View>(journald.com.techproductstrategy.www.R.id.btn_prompt_negative).setOnClickListener { dialog.dismiss() }
                btnNegative.text = activity.getString(R.string.no_thanks)
            }
            else {
                EntryKioskMode.backNavigation(activity)
            }
        }

        /**
         * Decision tree, traced. With counter 2, it steps back to page 1. With counter 0 and the
         * kiosk not locked, it does the activity's default back. On a locked kiosk with no PIN
         * dialog showing: a locked entry asks for the PIN, and an unlocked entry ends lock task.
         * In either of those two cases, if the device is in lock task, only a notification is
         * shown.
         */
        fun backNavigation(activity: AbstractActivityEntry) {
            if (activity.activityEntry.paginationCounter > 0) {
                backPage(activity.activityEntry)
            }
            else {
                if (!EntryKioskMode.isKioskLocked(activity)) {
                    activity.backNavigation()
                }
                else if (!EntryKioskMode.isPinLockShowing) {
                    if (activity.activityEntry.isEntryLocked) {
                        if (!ActivityKiosk.isInLockTask(activity)) {
                            showPinLock(activity)
                        }
                        else {
                            showLockTaskNotification(activity)
                        }
                    }
                    else {
                        if (!ActivityKiosk.isInLockTask(activity)) {
                            endLockTask(activity)
                        }
                        else {
                            showLockTaskNotification(activity)
                        }
                    }
                }
                else {
                    // A PIN dialog was showing, so this press clears the flag and lets the
                    // activity handle the back.
                    EntryKioskMode.isPinLockShowing = false
                    activity.backNavigation()
                }
            }
        }

        /**
         * Example: with counter 3, it hides paginationList[2] and shows [1]. With counter 1, it
         * hides [0], brings back ll_fields and fades out the back button. At counter 0 no page
         * changes, but the labels below are still reset.
         */
        fun backPage(activity: ActivityEntry) {
            if (activity.paginationCounter != 0) {
                val page = activity.paginationList[activity.paginationCounter - 1] as LinearLayout
                page.visibility = View.GONE
                activity.paginationCounter--
                if (activity.paginationCounter == 0) {
                    // Returning to the first block on a locked kiosk also removes the up arrow
                    // that nextPage turned on.
                    activity.findViewById<View>(R.id.ll_fields).visibility = View.VISIBLE
                    activity.findViewById<View>(R.id.btn_kiosk_back).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_fade_out))
                    activity.findViewById<View>(R.id.btn_kiosk_back).visibility = View.GONE
                    if (EntryKioskMode.isKioskLocked(activity)) {
                        val ab = activity.supportActionBar
                        if (ab != null) {
                            ab.setHomeAsUpIndicator(null)
                            ab.setDisplayHomeAsUpEnabled(false)
                        }
                    }
                }
                else {
                    val previousPage = activity.paginationList[activity.paginationCounter - 1] as LinearLayout
                    previousPage.visibility = View.VISIBLE
                }
                activity.findViewById<View>(R.id.sv_entry).scrollTo(0, 0)
            }
            // Throws if setKioskMenuOptions has not run yet. After a step back the page is before
            // the last one, so the label returns to Next.
            EntryKioskMode.menuSave.setTitle(R.string.next)
            val btnNext = activity.findViewById<AppCompatButton>(R.id.btn_kiosk_next)
            btnNext.setText(R.string.next)
            val lblQuestion = activity.findViewById<TextView>(R.id.lbl_question)
            // The counter string gets 1-based numbers. For example, counter 1 with
            // paginationNumber 3 gives 2 and 4.
            lblQuestion.text = (activity.getString(R.string.question_counter, activity.paginationCounter + 1, activity.paginationNumber + 1))
        }

        /**
         * Only acts in kiosk mode, and only for a field whose pageBreakNumber matches the page
         * being shown. A required empty answer shows the field's error caption unless the entry is
         * being edited; otherwise the caption is hidden. Because isFieldRequired is set after the
         * first failure, only the first failing field takes focus. nextPage resets that flag
         * before each attempt.
         */
        fun checkFieldRequired(activity: ActivityEntry, focusView: View, answer: String, index: Int, pageBreakNumber: Int) {
            val entries: MutableList<EntryField> = activity.entryFieldList

            if (BaseApp.isKiosk && pageBreakNumber == activity.paginationCounter) {
                if (answer.isEmpty() && entries[index].isRequired && !activity.isEdited) {
                    if (!activity.isFieldRequired)
                        focusView.requestFocus()
                    val v = entries[index].view
                    if (v != null) {
                        // The safe call skips field views that have no error_caption child.
                        v.findViewById<View>(R.id.error_caption)?.visibility = View.VISIBLE
                    }
                    activity.isFieldRequired = true
                }
                else {
                    val v = entries[index].view
                    if (v != null) {
                        v.findViewById<View>(R.id.error_caption)?.visibility = View.GONE
                    }
                }
            }
        }

        /**
         * Same rule as checkFieldRequired, but the error is shown through the TextInputLayout's
         * error text. The field's view must be non-null and contain form_text, or the cast throws.
         */
        fun checkTextFieldRequired(activity: ActivityEntry, index: Int, answer: String, editText: EditText, pageBreakNumber: Int) {
            val entries: MutableList<EntryField> = activity.entryFieldList
            var v: View?
            if (BaseApp.isKiosk && pageBreakNumber == activity.paginationCounter) {
                if (answer.isEmpty() && entries[index].isRequired && !activity.isEdited) {
                    v = entries[index].view
                    val til = v?.findViewById<View>(R.id.form_text) as TextInputLayout
                    til.error = activity.getString(R.string.req_field)
                    if (!activity.isFieldRequired)
                        editText.requestFocus()
                    activity.isFieldRequired = true
                }
                else {
                    v = entries[index].view
                    val til = v?.findViewById<View>(R.id.form_text) as TextInputLayout
                    til.error = null
                }
            }
        }

        /**
         * Clears the app's kiosk flag and opens ActivityMain with CLEAR_TOP. It stops lock task
         * only if the entry was pinned and the API level is at least Lollipop.
         */
        fun endLockTask(activity: AbstractActivityEntry) {
            (activity.application as BaseApp).isInKioskMode = false
            val intent = Intent(activity, ActivityMain::class.java)
            intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivityForResult(intent, 0)
            if (activity.activityEntry.isKioskPinned) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.stopLockTask()
                }
            }
        }

        /**
         * Reads the kiosk_no_waiting_screen preference, which is false when unset. Every "locked
         * kiosk" check in this class goes through this method.
         */
        fun isKioskLocked(activity: AbstractActivityEntry): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("kiosk_no_waiting_screen", false)
        }

        /**
         * Applies CommonMethods.legacyButton styling to the finish, next and back kiosk buttons.
         */
        fun kioskLegacy(activity: ActivityEntry) {
            CommonMethods.legacyButton(activity.findViewById(R.id.btn_kiosk_finish), activity)
            CommonMethods.legacyButton(activity.findViewById(R.id.btn_kiosk_next), activity)
            CommonMethods.legacyButton(activity.findViewById(R.id.btn_kiosk_back), activity)
        }

        /**
         * Does nothing outside kiosk mode. A single-page form (paginationNumber 0) shows the
         * finish button and hides the question bar; otherwise the bar shows the page counter. The
         * banner title uses kiosk_banner_title when it is non-empty, and falls back to the form
         * name otherwise.
         */
        fun loadKiosk(activity: ActivityEntry) {
            val title = activity.findViewById<TextView>(R.id.lbl_form_title)
            if (BaseApp.isKiosk) {
                title.visibility = View.VISIBLE
                activity.findViewById<View>(R.id.rl_entry_date_time).visibility = View.GONE
                if (activity.paginationNumber == 0) {
                    activity.findViewById<View>(R.id.btn_kiosk_finish).visibility = View.VISIBLE
                    activity.findViewById<View>(R.id.btn_kiosk_finish).setOnClickListener(activity)
                    activity.findViewById<View>(R.id.ll_question_bar).visibility = View.GONE
                }
                else {
                    activity.findViewById<View>(R.id.ll_question_bar).visibility = View.VISIBLE
                    val lblQuestion = activity.findViewById<TextView>(R.id.lbl_question)
                    lblQuestion.text = activity.getString(R.string.question_counter, activity.paginationCounter + 1, activity.paginationNumber + 1)
                }
                activity.findViewById<View>(R.id.ll_entry_footer).visibility = View.GONE
                activity.findViewById<View>(R.id.v_entry_divider).visibility = View.GONE
                activity.findViewById<View>(R.id.rl_kiosk_header).visibility = View.VISIBLE
                val iv = activity.findViewById<ImageView>(R.id.iv_kiosk_banner)
                val context: Context = activity
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                // The !! relies on the "" default, so it only throws if a null was stored.
                val title_string = prefs.getString("kiosk_banner_title", "")!!
                if (title_string.isNotEmpty()) {
                    title.text = title_string
                }
                else {
                    title.text = activity.form
                }
                // In gradient mode, ActivityKiosk.setGradient fills the banner. setHeaderGradient
                // is called with isButton true, so it leaves iv and the title untouched.
                if (prefs.getString("entry_banner_mode", "") == "gradient") {
                    ActivityKiosk.setGradient(context, iv, prefs, true)
                    EntryKioskMode.setHeaderGradient(activity, null, true)
                }
                else if (prefs.getString("entry_banner_mode", "") == "photo") {
                    // In photo mode, an empty stored URI leaves the banner as it was. Otherwise
                    // Glide loads the image into it with a cross-fade.
                    val uri = prefs.getString("kiosk_banner_photo", "")!!
                    uri.let {
                        if (uri.isNotEmpty()) {
                            EntryKioskMode.setHeaderGradient(activity, null, true)
                            Glide.with(activity).load(uri).crossFade().into(iv)
                        }
                    }
                }
                else {
                    // Any other mode, including an unset one, puts the theme gradient in the
                    // banner and recolours the title.
                    EntryKioskMode.setHeaderGradient(activity, iv, false)
                }

                // This runs after the banner branch, so the white-text preference can override the
                // title colour set above.
                setTextColor(activity, prefs)
                // On a locked kiosk the first page shows no up arrow. nextPage turns it back on
                // for later pages.
                if (EntryKioskMode.isKioskLocked(activity)) {
                    val ab = activity.supportActionBar
                    if (ab != null) {
                        ab.setHomeAsUpIndicator(null)
                        ab.setDisplayHomeAsUpEnabled(false)
                    }
                }
            }
        }

        /**
         * When the bundle lacks the keys, pinned defaults to false and locked defaults to true.
         * Outside kiosk mode the activity's fields are left unchanged.
         */
        fun loadKioskData(activity: AbstractActivityEntry, bundle: Bundle) {
            if (BaseApp.isKiosk) {
                activity.activityEntry.isKioskPinned = bundle.getBoolean("kiosk_pin", false)
                activity.activityEntry.isEntryLocked = bundle.getBoolean("kiosk_lock", true)
            }
        }

        /**
         * Replaces the single finish button with the next/back pair. The activity itself handles
         * both clicks.
         */
        fun loadKioskPagination(activity: ActivityEntry) {
            activity.findViewById<View>(R.id.btn_kiosk_finish).visibility = View.GONE
            // The menu comes after onCreate: setKioskMenuOptions sets its Next and back items.
            activity.findViewById<View>(R.id.ll_pagination_buttons).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.btn_kiosk_next).setOnClickListener(activity)
            activity.findViewById<View>(R.id.btn_kiosk_back).setOnClickListener(activity)
        }

        /**
         * Example: with counter 0 and number 2, it hides ll_fields, moves the counter to 1, shows
         * paginationList[0], fades in the back button and shows "2 of 3". A further step sets
         * counter 2, which equals number, so the button and menu read Finish. The next call then
         * saves. If finalizeData returns null, the page stays as it is.
         */
        fun nextPage(activity: ActivityEntry) {
            // Cleared so that, in this attempt, the first required field that fails takes focus
            // again.
            activity.isFieldRequired = false

            if (activity.paginationCounter == activity.paginationNumber) {
                activity.saveEntry(true)
            }
            else {
                val result = activity.finalizeData()
                if (result != null) {
                    if (activity.paginationCounter == 0) {
                        activity.findViewById<View>(R.id.ll_fields).visibility = View.GONE
                    }
                    else {
                        val page = activity.paginationList[activity.paginationCounter - 1] as LinearLayout
                        page.visibility = View.GONE
                    }
                    activity.findViewById<View>(R.id.sv_entry).scrollTo(0, 0)
                    // The counter is incremented before indexing, so paginationList[counter-1] is
                    // now the new page.
                    activity.paginationCounter++
                    val page = activity.paginationList[activity.paginationCounter - 1] as LinearLayout
                    page.visibility = View.VISIBLE
                    activity.findViewById<View>(R.id.btn_kiosk_back).visibility = View.VISIBLE
                    if (activity.paginationCounter == 1) {
                        activity.findViewById<View>(R.id.btn_kiosk_back).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_fade_in))
                    }
                    if (activity.paginationCounter == activity.paginationNumber) {
                        EntryKioskMode.menuSave.setTitle(R.string.finish)
                        val btnNext = activity.findViewById<AppCompatButton>(R.id.btn_kiosk_next)
                        btnNext.setText(R.string.finish)
                    }
                    else {
                        // Only the menu title is reset here. The button text goes back to Next in
                        // backPage.
                        EntryKioskMode.menuSave.setTitle(R.string.next)
                    }
                    val lblQuestion = activity.findViewById<TextView>(R.id.lbl_question)
                    lblQuestion.text = activity.getString(R.string.question_counter, activity.paginationCounter + 1, activity.paginationNumber + 1)
                    // On a locked kiosk, pages after the first show an up arrow. backPage removes
                    // it again at page zero.
                    if (EntryKioskMode.isKioskLocked(activity)) {
                        val ab = activity.supportActionBar
                        ab?.setDisplayHomeAsUpEnabled(true)
                        ab?.setDisplayShowHomeEnabled(true)
                    }
                }
            }
        }

        /**
         * Opens ActivityKiosk with NEW_TASK and CLEAR_TOP and asks it to go to its exit screen.
         * The entry's pinned and locked states are passed back in the extras.
         */
        fun returnToKiosk(activity: ActivityEntry) {
            val i = Intent(activity, ActivityKiosk::class.java)
            i.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val extras = Bundle()
            extras.putBoolean("go_to_exit_screen", true)
            extras.putBoolean("kiosk_was_pinned", activity.isKioskPinned)
            extras.putBoolean("kiosk_lock", activity.isEntryLocked)
            i.putExtras(extras)
            activity.startActivity(i)
        }

        /**
         * Only sends when scheduled_email_in_real_time is true. The readable entry text is
         * Base64-encoded, and its line breaks and leading or trailing characters at or below a
         * space are stripped before it goes to EmailUtils.
         */
        fun sendEntryAsEmail(activity: AbstractActivityEntry, entry: LogEntry) {
            val context: Context = activity
            val settings = PreferenceManager.getDefaultSharedPreferences(context)
            if (settings.getBoolean("scheduled_email_in_real_time", false)) {
                val emailBody = ExportReadable.getEntryText(context, entry, null)

                val encodedBody: String = Base64.encodeToString(emailBody.toByteArray(), Base64.DEFAULT)
                        .replace("\n", "")
                        .trim { it <= ' ' }
                val mailer = EmailUtils()
                mailer.sendEmail(activity, encodedBody)
            }
        }

        /**
         * Must run before nextPage or backPage, since they read the stored items. The date and
         * time actions are hidden. Paginated forms start with Next as the save title and show the
         * cancel item.
         */
        fun setKioskMenuOptions(activity: AbstractActivityEntry, menu: Menu) {
            activity.menuInflater.inflate(R.menu.menu_log_entry, menu)
            menu.findItem(R.id.action_date).setVisible(false)
            menu.findItem(R.id.action_time).setVisible(false)

            EntryKioskMode.menuSave = menu.findItem(R.id.action_save_entry)
            EntryKioskMode.menuBack = menu.findItem(R.id.action_cancel_kiosk_entry)

            if (activity.activityEntry.paginationNumber > 0) {
                EntryKioskMode.menuSave.setTitle(R.string.next)
                EntryKioskMode.menuBack.isVisible = true
            }
        }

        /**
         * Only the white-text preference changes the title colour; otherwise the current colour
         * stays.
         */
        fun setTextColor(activity: AbstractActivityEntry, preferences: SharedPreferences) {
            if (preferences.getBoolean("kiosk_text_color_white", false)) {
                val lblText = activity.findViewById<TextView>(R.id.lbl_form_title)
                lblText.setTextColor(CommonMethods.getThemeColor(activity, R.style.DarkMode, R.attr.primary_text_color))
            }
        }

        /**
         * Keeps a newest-first JSON array of entry IDs in the latest_entries_list preference. It
         * only runs in kiosk mode, and IDs whose LogEntry can no longer be found in Realm are
         * dropped before the new ID is put at the front.
         */
        fun updateLatestEntriesCount(activity: AbstractActivity, temp: LogEntry) {
            if (BaseApp.isKiosk) {
                val events = Realm.getDefaultInstance()
                try {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                    val editor = prefs.edit()

                    val latest_entries = prefs.getString("latest_entries_list", "")

                    val list: JSONArray = JSONArray()
                    val unique_list: MutableList<String> = mutableListOf()

                    // With an empty or missing preference, the list starts empty and ends up
                    // holding only temp.id.
                    if (!latest_entries.isNullOrEmpty()) {
                        //get list of ids of logs while checking to make sure they still exist
                        val array = JSONArray(latest_entries)
                        (0 until array.length()).forEach { i ->
                            val id = array.getString(i)
                            val log = events.where(LogEntry::class.java).equalTo("id", id).findFirst()
                            if (log != null) {
                                unique_list.add(id)
                            }
                        }
                    }

                    unique_list.add(0, temp.id)

                    // Only one item is removed. For example, 10 stored IDs that still exist plus
                    // the new one make 11, and the oldest is dropped to get back to 10.
                    if (unique_list.size > 10) {
                        unique_list.removeAt(unique_list.size - 1)
                    }

                    unique_list.forEach {
                        //add unique list to prefs as json array in list
                        list.put(it)
                    }

                    editor.putString("latest_entries_list", list.toString())
                    // apply writes the preference asynchronously.
                    editor.apply()
                    // The Realm instance is closed here on success, and in the catch block if it
                    // is still open after a failure.
                    events.close()
                }
                catch (e: Exception) {
                    e.printStackTrace()
                    if (!events.isClosed) {
                        events.close()
                    }
                }
            }
        }
    }
}
