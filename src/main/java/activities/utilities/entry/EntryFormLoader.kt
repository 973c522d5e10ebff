/*
 * Sets up an entry activity from its launch extras. loadEntryActivity reads the journal title and
 * hands off to loadFormData. loadFormData gets the matching CustomJournal through loadForm, parses
 * its JSON and applies kiosk data. It then loads an existing entry or segment, if asked. Every
 * Realm lookup opens the default instance and closes it before returning. Entries are detached
 * with copyFromRealm, and journal fields are read before the close.
 */
package activities.utilities.entry

import activities.abstracts.AbstractActivityEntry
import android.os.Bundle
import android.widget.Toast
import database.CustomJournal
import database.LogEntry
import io.realm.Realm
import java.util.Random
import kiosk.activities.utilities.entry.EntryKioskMode
import mirovan.tpsllc.peiggs.mirovan.R
import org.json.JSONObject
import utilities.misc.AnalyticsTracker

class EntryFormLoader {

    /**
     * Snapshot of journal settings, kept on the activity so they stay readable after the Realm
     * instance is closed.
     */
    data class FormData(
            var isRatingIncluded: Boolean,
            var isLocationOn: Boolean,
            var isLocationDisabled: Boolean,
            var isPhotoDisabled: Boolean,
            var isTagsDisabled: Boolean)

    companion object {

       /**
        * Looks up the LogEntry whose id equals the "formID" extra and loads a detached copy into
        * activityEntry with the flag true. The finally block closes the Realm only when the try
        * path did not already do so.
        */
       private fun editEntry(activity: AbstractActivityEntry, inputExtras: Bundle) {

           var realm = Realm.getDefaultInstance()
           try {
               val entry = realm
                       .where(LogEntry::class.java)
                       .equalTo("id", inputExtras.getString("formID"))
                       .findFirst()

               activity.activityEntry.loadEntry(true, realm.copyFromRealm(entry))

               realm.close()
           } catch (ex: Exception) {
               ex.printStackTrace()
           } finally {
               if (!realm.isClosed) {
                   realm.close()
               }
           }

       }

       /**
        * Marks the entry as a segment and loads it with the flag false. When "segmentEdit" is set,
        * the segment at "segIndex" is read from the same copy after the Realm is closed. That
        * works because the copy is detached.
        */
       private fun editOrAddSegment(activity: AbstractActivityEntry, inputExtras: Bundle) {
           var realm = Realm.getDefaultInstance()

           try {
               val entry = realm.copyFromRealm(realm
                       .where(LogEntry::class.java)
                       .equalTo("id", inputExtras.getString("formID"))
                       .findFirst())

               activity.activityEntry.isSegment = true
               activity.activityEntry.loadEntry(false, entry)

               realm.close()

               if (inputExtras.getBoolean("segmentEdit")) {
                   EntrySegmentLoader.loadSegment(activity.activityEntry, inputExtras.getInt("segIndex"), entry)
               }
           } catch (ex: Exception) {
               if (!realm.isClosed) {
                   realm.close()
               }
               ex.printStackTrace()
           }

       }

       /**
        * Matches on exact title first. Without a match, a random journal is picked when more than
        * one exists, for example nextInt(3) picks index 0 to 2. Otherwise the first journal is
        * used. Returns "" if anything throws.
        */
       private fun loadForm(activity: AbstractActivityEntry, form: String): String {
           var realm = Realm.getDefaultInstance()
           var formJSON = ""

           try {
               var dbForm = realm.where(CustomJournal::class.java).equalTo("title", form).findFirst()
               if (dbForm == null) {
                   var journals = realm.where(CustomJournal::class.java).findAll()
                   if (journals.size > 1) {
                       val generator = Random(System.nanoTime())
                       dbForm = journals[generator.nextInt(journals.size)]
                   } else {
                       dbForm = realm.where(CustomJournal::class.java).findFirst()
                   }
               }
               formJSON = dbForm!!.json
               activity.formID = dbForm.id

               activity.formData = FormData(dbForm.isRatingIncluded,
                       dbForm.isLocationOnByDefault,
                       dbForm.isLocationDisabled,
                       dbForm.isPhotosDisabled,
                       dbForm.isTagsDisabled)

               realm.close()
           } catch (ex: Exception) {
               ex.printStackTrace()
               if (!realm.isClosed) {
                   realm.close()
               }
           }
           return formJSON
       }

       /**
        * A null form leaves the activity untouched.
        */
       private fun loadFormData(activity: AbstractActivityEntry, form: String?, intent: Bundle) {
           if (form == null) {
               return
           }

           try {
               val data = loadForm(activity, form)
               // An empty result shows the toast, but parsing "" then throws. The kiosk, edit and
               // form steps below are then skipped, and the exception is caught at the end.
               if (data.isEmpty()) {
                   Toast.makeText(activity, R.string.general_error, Toast.LENGTH_LONG).show()
               }
               val dataJSON = JSONObject(data)
               //set up any kiosk data if we have it
               EntryKioskMode.loadKioskData(activity, intent)

               // Edit takes precedence: a segment is loaded only when "edit" is false.
               if (intent.getBoolean("edit")) {
                   editEntry(activity, intent)
               } else if (intent.getBoolean("segment")) {
                   editOrAddSegment(activity, intent)
               }
               // Only the presence of the "widget" key matters, not its value.
               if (intent.containsKey("widget")) {
                   activity.isForWidget = true
               }

               activity.activityEntry.formJSON = dataJSON
               activity.activityEntry.form = form
           } catch (ex: Exception) {
               ex.printStackTrace()
           }
       }


        /**
         * Without extras, only the action bar is configured. A missing "journalType" shows a toast
         * but leaves form as "". loadFormData still runs, and loadForm then falls back to another
         * journal unless one has an empty title.
         */
        fun loadEntryActivity(activity: AbstractActivityEntry) {
            val inputExtras = activity.intent.extras

            if (activity.supportActionBar != null) {
                activity.supportActionBar!!.setDisplayShowHomeEnabled(true)
            }

            if (inputExtras != null) {
                var form = ""
                if (inputExtras.containsKey("journalType")) {
                    form = inputExtras.getString("journalType", "")
                } else {
                    Toast.makeText(activity, R.string.general_error, Toast.LENGTH_LONG).show()
                }

                // Analytics are sent only when the flag is true and a source is present.
                if (inputExtras.containsKey("fromNotification")
                        && inputExtras.getBoolean("fromNotification")
                        && inputExtras.containsKey("notificationSource")) {
                    //send for analytics
                    AnalyticsTracker.sendStat(activity.application, "entry",
                            "Entry from reminder: " + inputExtras.getString("notificationSource"))
                }

                loadFormData(activity, form, inputExtras)
            }

        }
    }
}
