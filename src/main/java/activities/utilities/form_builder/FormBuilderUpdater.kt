package activities.utilities.form_builder

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

import androidx.preference.PreferenceManager

import database.CustomJournal
import database.LogEntry

import io.realm.Realm

import services.reminder.EntryReminder

import utilities.app.BaseApp

/**
 * Handles updating preferences and existing log entries when a form's
 * name or file location changes during an edit.
 */
object FormBuilderUpdater {

    /**
     * Updates all preference references to a form after a rename.
     * Covers blacklisting, reminder settings, and kiosk mode references.
     *
     * @param context Activity context for accessing shared preferences.
     * @param oldName The form's previous title.
     * @param newName The form's newly saved title.
     */
    private fun updatePreferences(context: Context, oldName: String, newName: String?) {

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // One editor is shared with updateReminderPreferences, so every rename change is written
        // in a single apply at the end.
        val preferenceEditor = preferences.edit()


        // Update blacklist preference if it contains the old option

        val blackListSet = preferences.getStringSet("BlackList", null)?.let { HashSet<String?>(it) }
        // The set returned by getStringSet must not be modified, hence the copy above. A missing
        // key leaves the set null, so nothing is written.
        if (blackListSet?.contains(oldName) == true) {
            blackListSet.remove(oldName)
            blackListSet.add(newName)
            preferenceEditor.putStringSet("BlackList", blackListSet)
        }


        // Update reminder form references

        updateReminderPreferences(context, preferences, preferenceEditor, oldName, newName)


        // Update kiosk mode form references if the app is being used in kiosk mode

        if (BaseApp.isKiosk) {
            // Each of the three kiosk slots is checked on its own, so a form assigned to several
            // slots is renamed in all of them.
            val kioskForm1 = preferences.getString("kiosk_form", "")
            val kioskForm2 = preferences.getString("kiosk_form_2", "")
            val kioskForm3 = preferences.getString("kiosk_form_3", "")
            if (kioskForm1 == oldName) preferenceEditor.putString("kiosk_form", newName)
            if (kioskForm2 == oldName) preferenceEditor.putString("kiosk_form_2", newName)
            if (kioskForm3 == oldName) preferenceEditor.putString("kiosk_form_3", newName)
        }

        // Commit any changes to shared preferences

        preferenceEditor.apply()
    }

    /**
     * Replaces reminder preference keys to match a form that was renamed.
     *
     * @param context App context used for service updates.
     * @param preferences Shared preferences object.
     * @param preferenceEditor Editor for updating preference values.
     * @param oldName Previous form title used in existing preference keys.
     * @param newName New form title that replaces the old key naming.
     */
    private fun updateReminderPreferences(context: Context, preferences: SharedPreferences,
                                          preferenceEditor: SharedPreferences.Editor,
                                          oldName: String, newName: String?) {

        // Recreate reminder preference keys using the new form name

        val reminders: MutableSet<String> = preferences.getStringSet("reminder_forms", setOf<String>())!!
        // Because getStringSet returns the non-null default when the key is absent, the !! above
        // does not throw for a missing key.
        val reminderForms = ArrayList<String?>(reminders)

        if (reminderForms.size > 0 && reminderForms.contains(oldName)) {
            // The four settings move to keys built from the new name, for example
            // "Sleep_reminder_time" becomes "Diet_reminder_time". Reads come from stored values,
            // which pending edits do not change.
            preferenceEditor.putBoolean(
                newName + "_reminder_show",
                preferences.getBoolean(oldName + "_reminder_show", false)
            )
            preferenceEditor.putBoolean(
                newName + "_reminder_silence",
                preferences.getBoolean(oldName + "_reminder_silence", false)
            )
            preferenceEditor.putString(
                newName + "_reminder_time",
                preferences.getString(oldName + "_reminder_time", "")
            )
            preferenceEditor.putStringSet(
                newName + "_reminder_days",
                preferences.getStringSet(oldName + "_reminder_days", setOf<String>())
            )


            // Update the list of reminder forms

            reminderForms.add(newName)
            // The new name is added before the old one is removed. Converting to a HashSet
            // collapses a duplicate if the new name was already listed.
            reminderForms.remove(oldName)

            val newPrefsSet = HashSet(reminderForms)
            preferenceEditor.putStringSet("reminder_forms", newPrefsSet)


            // Remove old reminder keys to avoid stale preference data

            preferenceEditor.remove(oldName + "_reminder_show")
            preferenceEditor.remove(oldName + "_reminder_silence")
            preferenceEditor.remove(oldName + "_reminder_time")
            preferenceEditor.remove(oldName + "_reminder_days")

            // Update alarm

            val realm = Realm.getDefaultInstance()
            try {
                // The journal is still found by its old title, so this must run before that record
                // is renamed. If no match exists, the !! throws, the catch handles it, and the
                // alarm is not rescheduled.
                val journal = realm.where(CustomJournal::class.java)
                    .equalTo("title", oldName).findFirst()
                val journalId = journal!!.id

                val handler = Handler(Looper.getMainLooper())
                // The reminder is rescheduled under the new name on the main thread, after this
                // method returns.
                handler.post(EntryReminder(context, newName, journalId, false))

                realm.close()
            } catch (e: Exception) {
                if (!realm.isClosed)
                    realm.close()
                e.printStackTrace()
            }
        }
    }

    /**
     * Updates existing log entries associated with a form when its name or file link changes.
     * Applies only to specific fields that were changed during form editing.
     *
     * @param context Current context for updating preferences.
     * @param realm Active Realm instance used for database operations.
     * @param preEditName Original form name.
     * @param postEditName Updated form name saved after editing.
     * @param preEditFile Original file identifier assigned to the form.
     * @param postEditFile Updated file identifier after editing.
     */
    fun updateEntries(context: Context, realm: Realm, preEditName: String?, postEditName: String?,
                      preEditFile: String?, postEditFile: String?) {

        // Determine what changed during the edit

        val nameChanged = preEditName != null && preEditName != postEditName
        // A null original name or file means there was no earlier value, so it is not counted as a
        // change.
        val fileChanged = preEditFile != null && preEditFile != postEditFile


        // Exit early if nothing relevant changed or the original name is missing

        if ((!nameChanged && !fileChanged) || preEditName == null) return


        // Apply contextual updates when the journal name changed

        if (nameChanged) updatePreferences(context, preEditName, postEditName)


        // Update all matching entries to use the new form name and file reference

        try {
            // Setting fields on managed entries requires a write transaction already open on
            // realm. The file reference is updated only for entries of this form.
            val entries = realm.where(LogEntry::class.java)
                .equalTo("type", preEditName)
                .findAll()

            for (entry in entries) {
                // A null new value leaves that field as it was.
                if (nameChanged && postEditName != null) entry.type = postEditName
                if (fileChanged && postEditFile != null) entry.file = postEditFile
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
