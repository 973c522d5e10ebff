/*
 * Restores one segment of a log entry into the entry screen for editing, and reorders a segment
 * array by each segment's date. loadSegment first flags the activity as editing that segment. It
 * then parses the entry's jsonData and picks element index of "Segments". From that segment it
 * fills in the date, location and tags. Last, it hands the "Items" array to the activity as a JSON
 * string. Tag lookups open the default Realm instance and close it again within the same call.
 * Both date paths use the same US-locale pattern: full date, weekday name and 12-hour time with an
 * AM/PM marker.
 */
package activities.utilities.entry

import activities.ActivityEntry
import database.JournalTag
import database.LogEntry
import io.realm.Realm
import io.realm.RealmList
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EntrySegmentLoader {

    companion object {

        /* Loads a log entry segment into the entry activity.
                            All of this segment-specific information is contained in the JSON data added to the log entry. */
        fun loadSegment(activity: ActivityEntry, index: Int, loadedLog: LogEntry) {

            // These fields are set before any parsing, so they stay set even when the JSON is
            // missing or malformed and the outer catch swallows the error.
            activity.isSegmentEdit = true
            activity.loadedEntry = loadedLog
            activity.segmentIndex = index
            activity.loadedRating = loadedLog.starLevel

            ActivityEntry.preventKeyboardShowing(activity)

            try {
                // Retrieve JSON data object from the log entry
                val entryJSON = JSONObject(loadedLog.jsonData)
                // An entry without "Segments" leaves the activity with only the flags above. An
                // index past the array's end throws a JSONException, which is caught below.
                if (entryJSON.has("Segments")) {

                    // Retrieve only the desired segment data
                    val jsonObject: JSONObject = entryJSON.getJSONArray("Segments").getJSONObject(index)
                    val itemList = jsonObject.getJSONArray("Items")

                    activity.segmentDate = jsonObject.getString("Date")

                    // Convert saved String into a Date value
                    try {
                        val format = SimpleDateFormat("yyyy-MM-dd EEEE h:mm a", Locale.US)
                        // segmentDate keeps the raw stored string, and customDate gets the parsed
                        // value.
                        activity.customDate = format.parse(activity.segmentDate!!)
                    } catch (e: ParseException) {
                        // If the date string does not match the pattern, customDate falls back to
                        // the current time.
                        val calendar = Calendar.getInstance()
                        activity.customDate = calendar.time
                        e.printStackTrace()
                    }

                    // A missing location or a location of 0,0 means the segment has no location
                    if (jsonObject.has("Location")) {
                        activity.segLatitude = jsonObject.getJSONObject("Location").getDouble("Latitude")
                        activity.segLongitude = jsonObject.getJSONObject("Location").getDouble("Longitude")

                        // Only an exact 0,0 pair clears the flag. A point with just one zero
                        // coordinate leaves isSegmentLocation at its previous value, since nothing
                        // here sets it true.
                        if (activity.segLongitude.toDouble() == 0.0 && activity.segLatitude.toDouble() == 0.0) {
                            activity.isSegmentLocation = false
                        }
                    } else {
                        activity.isSegmentLocation = false
                    }

                    // Tags are applied before the items are loaded.
                    loadSegmentTags(activity, jsonObject)
                    // Load the segment items into the activity
                    val jsonString = itemList.toString()
                    activity.getEditedEntryData(jsonString, true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Sets and loads any JournalTag objects saved with the segment
        private fun loadSegmentTags(activity: ActivityEntry, segmentJSON: JSONObject){
            val list = RealmList<JournalTag>()
            if (segmentJSON.has("Tags")) {
                val tagIDs = segmentJSON.getJSONArray("Tags")
                if (tagIDs.length() > 0) {
                    // Realm is opened only when at least one tag ID is present, so an empty "Tags"
                    // array leaves entryTagList as it was.
                    val realm = Realm.getDefaultInstance()
                    try {
                        for (j in 0 until tagIDs.length()) {
                            val tagID = tagIDs.getString(j)
                            val tag = realm.where(JournalTag::class.java).equalTo("id", tagID).findFirst()
                            list.add(tag)
                        }
                        // The activity's tag list is replaced only after every lookup has run. If
                        // a lookup throws, the previous tags stay.
                        activity.entryTagList.clear()
                        activity.entryTagList.addAll(list)
                        realm.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        if (!realm.isClosed) {
                            realm.close()
                        }
                    }
                }
            }
        }

        // Helper function for sorting the JSONObject for Segments using "Date" parameters within each segment of the JSONObject
        fun sortSegmentsByDate(segments: JSONArray): JSONArray {

            val values = ArrayList<JSONObject>()
            try {
                // An element that is not a JSON object ends the copy there. Elements copied before
                // it are kept and sorted.
                for (i in 0 until segments.length()) {
                    values.add(segments.getJSONObject(i))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // The comparator returns 0 when either segment lacks "Date" or fails to parse. For
            // example, segments at 9:00 AM and 8:30 AM on the same day swap so that 8:30 comes
            // first.
            values.sortWith(Comparator { a, b ->
                var dateA: Date? = null
                var dateB: Date? = null

                if (a.has("Date") && b.has("Date")) {
                    try {
                        dateA = SimpleDateFormat("yyyy-MM-dd EEEE h:mm a", Locale.US).parse(a.getString("Date"))

                        dateB = SimpleDateFormat("yyyy-MM-dd EEEE h:mm a", Locale.US).parse(b.getString("Date"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    var comparison = 0

                    if (dateA != null && dateB != null) {
                        comparison = dateA.compareTo(dateB)
                    }

                    comparison
                } else {
                    0
                }
            })

            // The result is a new JSONArray, so the input array keeps its original order.
            val sortedSegments = JSONArray()
            for (i in values.indices) {
                sortedSegments.put(values[i])
            }

            return sortedSegments
        }
    }
}
