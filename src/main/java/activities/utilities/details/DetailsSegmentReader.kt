/*
 * Manages the segments of a journal entry shown in ActivityEntryDetails. Adding and editing hand
 * off to ActivityEntry through intent extras, deleting rewrites the entry's stored JSON, and
 * readSegments renders every stored segment. Segments live in a "Segments" array inside
 * LogEntry.jsonData, and each element holds an "Items" array plus an optional "Date" and "Tags". A
 * per-page list in activity.hashMapSegmentIndexList maps a position the caller passes to a
 * position in that array: getSegmentIndex reads it and deleteSegmentIndex prunes it. Add and edit
 * go ahead only when a CustomJournal whose title equals the entry's type exists.
 */
package activities.utilities.details

import activities.ActivityEntry
import activities.ActivityEntryDetails

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout

import androidx.fragment.app.FragmentActivity

import com.google.android.material.snackbar.Snackbar

import database.CustomJournal
import database.JournalTag
import database.LogEntry

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel

import mirovan.tpsllc.peiggs.mirovan.R

import org.json.JSONArray
import org.json.JSONObject

import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods

object DetailsSegmentReader {

    /**
     * Removes a value from the page's index list, first creating an empty list for the page if
     * none exists. Nothing happens when the value is absent.
     */
    private fun deleteSegmentIndex(activity: ActivityEntryDetails, segmentSelectedIndex:Int, page:Int){
        if(activity.hashMapSegmentIndexList[page] == null){
            activity.hashMapSegmentIndexList[page] = ArrayList()
        }
        val indexList = activity.hashMapSegmentIndexList[page]
        if(indexList!!.contains(segmentSelectedIndex)) {
            // Boxing matters here: remove(Integer) removes the matching element, while remove(Int)
            // would remove by position.
            indexList.remove(Integer.valueOf(segmentSelectedIndex))
        }
    }

    /**
     * Opens ActivityEntry in segment mode for the current page entry, passing its type and id. If
     * no form matches the type, a snackbar appears instead, and any exception is only printed.
     */
    fun addSegment(activity: ActivityEntryDetails) {
        try {
            val entry:LogEntry = activity.pageEntry!!

            // Check that the entry's journal form exists
            val customJournal = activity.realm!!.where(CustomJournal::class.java).equalTo("title", entry.type).findFirst()

            if (customJournal != null) {
                AnalyticsTracker.sendStat(activity.application, "details", "Segment added")
                val intent = Intent(activity.applicationContext, ActivityEntry::class.java)
                intent.putExtra("segment", true)
                intent.putExtra("journalType", entry.type)
                intent.putExtra("formID", entry.id)
                activity.startActivity(intent)
            } else {
                CommonMethods.applyFontToSnackbar(activity, Snackbar.make(activity.findViewById<View>(android.R.id.content), activity.getString(R.string.entry_no_form), Snackbar.LENGTH_LONG))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Removes one segment from the page entry's JSON, hides its row, and redraws the map. The
     * selected segment is resolved through getSegmentIndex. For example, with stored segments [A,
     * B, C] and a resolved index of 1, the rewritten array is [A, C].
     */
    fun deleteSegment(activity: ActivityEntryDetails, initialIndex: Int) {
        val jArray = JSONArray()
        val segmentSelectedIndex = getSegmentIndex(activity, initialIndex, activity.pageIndex)
        var openedRealm: Realm? = null

        try {
            // A separate default Realm instance is opened. Each exit path closes it: the success
            // path, the inner catch and the outer catch.
            val realm = Realm.getDefaultInstance()
            openedRealm = realm

            // The segments to keep are read from the stored copy of the entry found by id, but
            // they are written into activity.pageEntry.
            val realmResults = realm.where(LogEntry::class.java).equalTo("id", activity.pageEntry!!.id).findFirst() as LogEntry?
            val jBase = JSONObject(realmResults!!.jsonData!!)

            val jsonArray = jBase.getJSONArray("Segments")

            // If the index is out of range, no element matches and every segment is kept.
            for (i in 0 until jsonArray.length()) {
                if (i != segmentSelectedIndex) {
                    jArray.put(jsonArray.getJSONObject(i))
                }
            }

            try {
                val entry:LogEntry? = activity.pageEntry
                // The jsonData change has to happen inside a transaction on this Realm.
                realm.beginTransaction()
                val json = JSONObject(entry!!.jsonData!!)
                json.remove("Segments")
                json.put("Segments", jArray)
                entry.jsonData = json.toString()
                realm.commitTransaction()

                // The index list is pruned with the unmapped initialIndex, and the same raw
                // position selects the child row to hide.
                deleteSegmentIndex(activity, initialIndex, activity.pageIndex)
                val view = activity.findViewById<LinearLayout>(R.id.ll_segments).getChildAt(initialIndex)
                view.visibility = View.GONE

                if(activity.map != null) { activity.map!!.clear() }
                // Markers are rebuilt from the updated data after the old ones are cleared.
                DetailsMapLoader.loadMapMarkers(activity)
                DetailsMapLoader.showMap(activity, activity.loadedPage!!)

                CommonMethods.applyFontToSnackbar(activity, Snackbar.make(activity.findViewById<View>(android.R.id.content), activity.getString(R.string.notify_deleted, activity.getString(R.string.object_segment)), Snackbar.LENGTH_SHORT))
                realm.close()
            } catch (e1: Exception) {
                e1.printStackTrace()
                // A failure after beginTransaction leaves the transaction open, so it is cancelled
                // before the Realm is closed.
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                if (!realm.isClosed) {
                    realm.close()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            openedRealm?.let { if (!it.isClosed) it.close() }
        }
    }

    /**
     * Like addSegment, but it also marks edit mode and passes the resolved segment index as
     * "segIndex".
     */
    fun editSegment(activity: ActivityEntryDetails, initialIndex: Int) {
        val segmentSelectedIndex = getSegmentIndex(activity, initialIndex, activity.pageIndex)
        val entry:LogEntry = activity.pageEntry!!
        val customJournal = activity.realm!!.where(CustomJournal::class.java).equalTo("title", entry.type).findFirst()

        if (customJournal != null) {
            AnalyticsTracker.sendStat(activity.application, "details", "Segment edited")
            val segment = Intent(activity, ActivityEntry::class.java)
            segment.putExtra("segmentEdit", true)
            segment.putExtra("segIndex", segmentSelectedIndex)
            segment.putExtra("segment", true)
            segment.putExtra("journalType", entry.type)
            segment.putExtra("formID", entry.id)
            activity.startActivity(segment)
        } else {
            CommonMethods.applyFontToSnackbar(activity, Snackbar.make(activity.findViewById<View>(android.R.id.content), activity.getString(R.string.entry_no_form), Snackbar.LENGTH_LONG))
        }
    }

    /**
     * If the value is stored in the page's list, its position in that list is returned; otherwise
     * the value comes back unchanged. For example, with the list [3, 5], 5 returns 1 and 2 returns
     * 2. A missing list is created empty first.
     */
    fun getSegmentIndex(activity: ActivityEntryDetails, segmentSelectedIndex:Int, page:Int) : Int {
        if(activity.hashMapSegmentIndexList[page] == null){
            activity.hashMapSegmentIndexList[page] = ArrayList()
        }
        val indexList = activity.hashMapSegmentIndexList[page]
        if(indexList!!.contains(segmentSelectedIndex)) {
            return indexList.indexOf(segmentSelectedIndex)
        }
        return segmentSelectedIndex
    }

    /**
     * Renders every segment found in Json and returns the number of items opened. It returns 0
     * when there is no "Segments" key or when any exception occurs, even after some segments were
     * already rendered.
     */
    fun readSegments(context: FragmentActivity, activity: ActivityEntryDetails?, realm: Realm, layout: View?, form: String?, Json: String, titlesList: ArrayList<View>?, pageIndex: Int): Int {
        var openedItems = 0
        try {
            var json = JSONObject(Json)

            if(json.has("Segments")) {
                val segments = json.getJSONArray("Segments")
                // Iterate through array
                (0 until segments.length()).forEach { i ->
                    json = segments.getJSONObject(i)
                    // "Items" is required. If it is missing, getJSONArray throws and the method
                    // returns 0.
                    val jsonItems = json.getJSONArray("Items")

                    // Check for segment date
                    var jDate: String? = null
                    if(json.has("Date")) {
                        jDate = json.getString("Date")
                    }

                    // Parse segment tags
                    val jTags = RealmList<JournalTag>()
                    if (json.has("Tags")) {
                        val jsonTags = json.getJSONArray("Tags")
                        if (jsonTags.length() > 0) {
                            (0 until jsonTags.length()).forEach { tag ->
                                realm.where(JournalTag::class.java).equalTo("id", jsonTags.getString(tag)).findFirst()?.let { jTags.add(it) }
                            }
                        }
                    }

                    // If segment has a date
                    if(jDate != null) {
                        // A dated segment counts one extra opened item on top of what readJSONData
                        // reports.
                        openedItems++
                    }

                    // Create segment
                    openedItems += ActivityEntryDetails.Companion.readJSONData(context as Activity, layout!!, null, form, titlesList!!, activity, jsonItems.toString(), true, jDate, i, jTags, pageIndex)
                }
                return openedItems
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return 0
    }
}
