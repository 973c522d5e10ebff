/*
 * Provides static helpers that an entry activity calls to confirm leaving, to open side dialogs
 * and to build prompt dialogs. Leaving starts in showDiscardWarning, which asks isEntryWrittenInto
 * whether enough text was typed. For an edit, it first compares the stored editChecksum with
 * getEntryWrittenChecksum to see whether the text changed. A prompt is built and shown by
 * getPromptDialog, and its buttons are wired afterwards through setDialogActions. Confirming a
 * discard deletes any saved LogEntry from Realm and finishes the activity. The other methods add
 * dialog fragments over the activity's content view and push them onto the back stack.
 */
package activities.utilities.entry

import activities.ActivityEntry
import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.textfield.TextInputLayout
import database.LogEntry
import dialogs.editors.DialogFormEditor
import dialogs.editors.DialogLocationEditor
import dialogs.editors.DialogTagEditor
import dialogs.misc.entry.DialogDraw
import dialogs.misc.entry.DialogPhotoSelector
import dialogs.misc.settings.misc.DialogWritingReminder
import interfaces.listeners.location_listeners.LocationPickedListener
import io.realm.Realm
import journald.com.techproductstrategy.www.R as JournaldR
import mirovan.tpsllc.peiggs.mirovan.R
import kiosk.dialogs.DialogPhotoBooth
import utilities.app.BaseApp
import utilities.misc.CommonMethods
import utilities.misc.PermissionRequest

@Suppress("DEPRECATION")
class EntryDialogPresenter {
    companion object {

        /**
         * Deletes the LogEntry whose id equals savedEntryID from the default Realm. An empty id
         * does nothing, and every path closes the Realm instance opened here.
         */
        internal fun discardSavedEntry(activity: ActivityEntry) {
            if (activity.savedEntryID.isNotEmpty()) {

                val realm = Realm.getDefaultInstance()

                val existingEntry: LogEntry? = realm.where(LogEntry::class.java)
                    .equalTo("id", activity.savedEntryID)
                    .findFirst()

                // An entry that is missing or no longer valid is not deleted; the Realm is only
                // closed.
                if (existingEntry != null && existingEntry.isValid) {
                    try {
                        realm.beginTransaction()
                        existingEntry.deleteFromRealm()
                        realm.commitTransaction()
                        realm.close()
                    } catch (e: Exception) {
                        // A failure partway through leaves an open transaction, which must be
                        // cancelled before closing so the Realm is not left mid-write.
                        if (realm.isInTransaction) realm.cancelTransaction()
                        if (!realm.isClosed) realm.close()
                        e.printStackTrace()
                    }
                } else {
                    realm.close()
                }
            }
        }

        /**
         * Attaches click handlers to the prompt's two buttons. This must run after
         * getPromptDialog, which sets only their labels; the `!!` throws if the view lacks either
         * button.
         */
        private fun setDialogActions(
            view: View,
            clickPositive: View.OnClickListener,
            clickNegative: View.OnClickListener
        ) {
            view.findViewById<View>(JournaldR.id.btn_prompt_positive)!!.setOnClickListener(clickPositive)
            view.findViewById<View>(JournaldR.id.btn_prompt_negative)!!.setOnClickListener(clickNegative)
        }

        private fun showDiscardDialog(activity: ActivityEntry) {
            val promptView = activity.layoutInflater
                .inflate(R.layout.dialog_prompt_choice, null)
            var alertDialog: AlertDialog? = null
            // A new entry gets the plain discard wording; an edited entry or edited segment gets
            // the "discard edits" wording. Both use the same button labels.
            if (!activity.isEdited && !activity.isSegmentEdit) {
                alertDialog = getPromptDialog(
                    activity,
                    promptView,
                    R.string.discard,
                    R.string.discard_entry_message_survey,
                    R.string.discard,
                    R.string.cancel
                )
            } else {
                alertDialog = getPromptDialog(
                    activity,
                    promptView,
                    R.string.discard_edits,
                    R.string.discard_entry_edit_message_survey,
                    R.string.discard,
                    R.string.cancel
                )
            }
            if (alertDialog != null) {
                val positiveButton: View.OnClickListener = object :
                    View.OnClickListener {
                    override fun onClick(v: View) {
                        // The saved entry is deleted before the activity finishes, so leaving
                        // through this button never keeps a stored copy.
                        discardSavedEntry(activity.activityEntry)
                        activity.finish()
                        alertDialog.dismiss()
                    }
                }

                val dialog = alertDialog
                val negativeButton = View.OnClickListener { dialog.dismiss() }

                setDialogActions(promptView, positiveButton, negativeButton)
            }
        }

        /**
         * Sums the hash codes of the texts in all text-like fields, as a cheap fingerprint for
         * detecting later changes. Int addition wraps on overflow. For example, fields holding "a"
         * and "b" give 97 + 98 = 195.
         */
        fun getEntryWrittenChecksum(activity: ActivityEntry): Int {
            // -1 marks the cases where no fingerprint is kept: kiosk mode, or an entry that is not
            // an edit. An empty field list returns 0.
            if (BaseApp.isKiosk || (!activity.isEdited && !activity.isSegmentEdit)) return -1
            var checksum = 0
            try {
                if (activity.entryFieldList.size > 0) {
                    for (i in activity.entryFieldList.indices) {
                        val field = activity.entryFieldList[i]
                        // Only these field types are read, and each is expected to hold a
                        // TextInputLayout with id form_text.
                        if (field.type == "TextView"
                            || field.type == "LongTextView"
                            || field.type == "CommentView"
                            || field.type == "PhoneView"
                            || field.type == "NumberView"
                            || field.type == "EmailView"
                            || field.type == "TimeEntry"
                            || field.type == "NearbyPlacesView"
                            || field.type == "DictView"
                            || field.type == "DictMultiView"
                        ) {
                            // If the field's view is null or lacks form_text, the cast throws. The
                            // catch then returns whatever sum was built so far.
                            val textBox = activity.entryFieldList[i].view
                                ?.findViewById<View>(R.id.form_text) as TextInputLayout
                            textBox.editText?.let {
                                checksum += it.text.toString().hashCode()
                            }

                        }

                    }
                } else return 0
            } catch (e: Exception) {
                e.printStackTrace()

            }
            return checksum
        }

        /**
         * Builds the dialog from a custom view that must contain lbl_prompt and both prompt
         * buttons. It fills in the title, the message and the button labels, then shows the
         * dialog. Click handlers are left to the caller.
         */
        fun getPromptDialog(
            context: Context,
            view: View,
            title: Int,
            message: Int,
            positiveText: Int,
            negativeText: Int
        ): AlertDialog? {

            val alertD = AlertDialog.Builder(context, R.style.dialog_theme)
            alertD.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(title)))


            // A cancelable dialog can be dismissed with back or an outside tap, which runs neither
            // button's action.
            alertD.setCancelable(true)
            alertD.setView(view)

            val output = view.findViewById<TextView>(JournaldR.id.lbl_prompt)
            output.text = context.getString(message)

            val positive = view.findViewById<Button>(JournaldR.id.btn_prompt_positive)
            positive!!.text = context.getString(positiveText)
            CommonMethods.legacyButton(positive, context)

            val negative = view.findViewById<Button>(JournaldR.id.btn_prompt_negative)
            negative!!.text = context.getString(negativeText)


            // show() both displays the dialog and returns it, so callers get a dialog that is
            // already on screen.
            return alertD.show()
        }

        /**
         * Shows the text to export in a single-button dialog; the cancel button stays in the
         * layout but is hidden.
         */
        fun getUploadPromptDialog(
            context: Context,
            view: View,
            message: String
        ): AlertDialog? {
            val alertD = AlertDialog.Builder(context, R.style.dialog_theme)
            alertD.setCustomTitle(CommonMethods.createDialogTitle(context, context.getString(R.string.export)))

            alertD.setCancelable(true)
            alertD.setView(view)

            val output = view.findViewById<View>(JournaldR.id.lbl_prompt) as TextView
            output.text = message
            output.requestFocus()
            // Tapping the message copies the full text to the clipboard as plain text and confirms
            // this with a toast.
            output.setOnClickListener {
                val clipboard: ClipboardManager =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip: ClipData = ClipData.newPlainText(context.getString(R.string.form), message)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(
                    context, context.getString(R.string.copied),
                    Toast.LENGTH_SHORT
                ).show()
            }


            val positive = view.findViewById<Button>(JournaldR.id.btn_prompt_positive)
            positive!!.text = context.getString(R.string.got_it)
            CommonMethods.legacyButton(positive, context)

            val negative = view.findViewById<Button>(JournaldR.id.btn_prompt_negative)
            negative!!.visibility = View.GONE
            negative.text = context.getString(R.string.cancel)


            return alertD.show()
        }


        /**
         * Reports whether the entry holds enough typed text to warrant a discard prompt. Kiosk
         * mode always returns false.
         */
        fun isEntryWrittenInto(activity: ActivityEntry): Boolean {
            if (BaseApp.isKiosk) return false
            var entryHasText = false
            // A new entry is always scanned. An edit is scanned only when its current checksum
            // differs from editChecksum, so an unchanged edit returns false.
            if (!(activity.isEdited || activity.isSegmentEdit)
                || (activity.editChecksum != getEntryWrittenChecksum(activity))
            ) {
                try {
                    if (activity.entryFieldList.size > 0) {
                        for (i in activity.entryFieldList.indices) {
                            val field = activity.entryFieldList[i]
                            if (field.type == "TextView"
                                || field.type == "LongTextView"
                                || field.type == "CommentView"
                                || field.type == "PhoneView"
                                || field.type == "NumberView"
                                || field.type == "EmailView"
                                || field.type == "TimeEntry"
                                || field.type == "NearbyPlacesView"
                                || field.type == "DictView"
                                || field.type == "DictMultiView"
                            ) {
                                val textBox = activity.entryFieldList[i].view
                                    ?.findViewById<View>(R.id.form_text) as TextInputLayout
                                textBox.editText?.let {
                                    // A field counts as written only with more than 3 characters:
                                    // "abcd" counts, "abc" does not. Each text field overwrites
                                    // the flag, but the loop stops once it is true.
                                    entryHasText = it.text.toString().length > 3
                                }

                            }
                            // The scan stops at the first written field, and in any case after
                            // index 11, so at most 12 fields are checked.
                            if (entryHasText || i > 10) break
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return entryHasText
        }


        /**
         * Decides between prompting and leaving at once. In kiosk mode, isEntryWrittenInto is
         * always false, so a kiosk entry on pagination number 0 finishes without a prompt.
         */
        fun showDiscardWarning(activity: ActivityEntry) {
            if (BaseApp.isKiosk && activity.activityEntry.paginationNumber > 0) {
                showDiscardDialog(activity)
            } else {
                if (isEntryWrittenInto(activity.activityEntry)) {
                    showDiscardDialog(activity)
                } else {
                    activity.finish()
                }
            }
        }

        fun showDrawingDialog(activity: ActivityEntry) {
            val fragmentDrawing = DialogDraw()
            val ft = activity.supportFragmentManager.beginTransaction()
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            // commitAllowingStateLoss lets the drawing fragment be added even after the activity
            // has saved its state, where plain commit would throw.
            ft.add(android.R.id.content, fragmentDrawing)
                .addToBackStack(activity.resources.getString(R.string.drawing)).commitAllowingStateLoss()

        }

        /**
         * Ask if user wants to edit the form
         */
        fun showEditDialog(activity: ActivityEntry) {
            val promptView: View = activity.layoutInflater.inflate(R.layout.dialog_prompt_choice, null)

            val alertDialog: AlertDialog? = getPromptDialog(
                activity,
                promptView,
                R.string.edit,
                R.string.edit_form_message,
                R.string.edit,
                R.string.cancel
            )


            if (alertDialog != null) {
                val positiveButton: View.OnClickListener =
                    View.OnClickListener {
                        // This static flag is set before the saved entry is deleted and the form
                        // editor opens.
                        ActivityEntry.isSaveIgnored = true
                        discardSavedEntry(activity)
                        DialogFormEditor.editForm(activity, activity.form, true)
                        alertDialog.dismiss()
                    }

                val dialog = alertDialog

                //cancel

                setDialogActions(
                    promptView, positiveButton,
                    View.OnClickListener { dialog.dismiss() })

            }
        }

        fun showGalleryDialog(activity: ActivityEntry) {
            val dialog = DialogPhotoSelector()
            val trans = activity.supportFragmentManager.beginTransaction()
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            trans.add(android.R.id.content, dialog)
                .addToBackStack(activity.resources.getString(R.string.object_photos)).commitAllowingStateLoss()
        }

        /**
         * Opens the location editor in selection mode, reporting the picked location back to the
         * activity. The activity must implement LocationPickedListener or the cast throws.
         */
        fun showLocationDialog(activity: ActivityEntry) {
            val addLocation = DialogLocationEditor()
            addLocation.isSelectScreen = true
            addLocation.setLocationPickerClass(activity as LocationPickedListener)
            val fragmentTransaction: FragmentTransaction = activity.supportFragmentManager.beginTransaction()
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            fragmentTransaction.add(android.R.id.content, addLocation)
                .addToBackStack(activity.getString(R.string.locations)).commit()
        }

        fun showPhotoBoothDialog(activity: ActivityEntry) {
            val fragment = DialogPhotoBooth()

            val trans = activity.supportFragmentManager.beginTransaction()
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            // A null back-stack name still lets back pop this fragment.
            trans.add(android.R.id.content, fragment).addToBackStack(null).commit()
        }

        /**
         * Kiosk mode opens the camera-based photo booth, which needs the camera permission. Other
         * modes open the gallery selector.
         */
        fun showPhotoDialog(activity: ActivityEntry) {
            if (BaseApp.isKiosk) {
                // When the call returns false, the photo booth is not opened here.
                if (PermissionRequest.requestPermission(
                        activity,
                        Manifest.permission.CAMERA, PermissionRequest.CAMERA_PERMISSION, null
                    )
                ) {
                    showPhotoBoothDialog(activity)
                }
            } else {
                showGalleryDialog(activity)
            }
        }

        /**
         * Configures the reminder picker for this entry's form. Its back-stack entry is named from
         * the picker's own titleID.
         */
        fun showReminderDialog(activity: ActivityEntry) {
            val reminderPicker = DialogWritingReminder()
            reminderPicker.isForEntry = true
            reminderPicker.form = activity.form
            reminderPicker.formID = activity.formID
            val fragmentTransaction: FragmentTransaction = activity.supportFragmentManager.beginTransaction()
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            fragmentTransaction.add(android.R.id.content, reminderPicker)
                .addToBackStack(activity.getString(reminderPicker.titleID)).commit()
        }

        /**
         * The tag editor starts from the entry's current tags and keeps a reference to the
         * activity.
         */
        fun showTagPicker(activity: ActivityEntry) {

            val tagPicker = DialogTagEditor()

            tagPicker.setSavedTags(activity.entryTagList)
            tagPicker.activityEntry = activity
            val fragmentTransaction: FragmentTransaction = activity.supportFragmentManager.beginTransaction()
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            fragmentTransaction.add(android.R.id.content, tagPicker)
                .addToBackStack(activity.getString(R.string.tags_title)).commit()
        }
    }

}
