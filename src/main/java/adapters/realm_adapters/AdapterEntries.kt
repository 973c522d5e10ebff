/*
 * Shows journal log entries from a Realm result set in a RecyclerView, as a list or a grid, with
 * per-entry selection, search highlighting and kiosk-mode locking. The adapter keeps its own
 * entries reference; getItemCount, getItem and getItemViewType read it, and updateList replaces it
 * and refreshes every row. onBindViewHolder drives each row: it applies the line limits for
 * listMode, routes taps back to FragmentEntryList, then fills the row through the companion
 * helpers (highlight, date, footer, icon) or swaps in the hidden-entry placeholder. The companion
 * helpers take the context and holder as arguments, so they can be called without an adapter
 * instance. Selection is stored as entry ids in selectedEntryList, so it survives rebinding and
 * view recycling.
 */
package adapters.realm_adapters

import activities.ActivityMain
import activities.abstracts.AbstractActivity

import adapters.AdapterPhotos

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.Spannable
import android.text.format.DateFormat
import android.text.style.BackgroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import mirovan.tpsllc.peiggs.mirovan.R

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import database.JournalTag
import database.LogEntry

import fragments.FragmentEntryList

import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONArray

import utilities.app.BaseApp
import utilities.misc.CommonMethods

/**
 * The constructor hands entries and autoUpdate to the Realm base adapter, and also keeps entries
 * in the property below, which this class's own overrides read.
 */
class AdapterEntries(private val activity: FragmentActivity,
                     private val entryList: FragmentEntryList,
                     entries: RealmResults<LogEntry>?,
                     autoUpdate: Boolean
) : RealmRecyclerViewAdapter<LogEntry, RecyclerView.ViewHolder>(
    activity, entries, autoUpdate) {

    /**
     * This property hides the constructor parameter of the same name and starts null, so the init
     * block must copy the parameter in. getItemCount, getItem and getItemViewType read only this
     * field, so a change made through updateList reaches them.
     */
    var entries : RealmResults<LogEntry>? = null
    /**
     * Read by loadListMode (0, 1 and 3 set the comment line limits) and by onCreateViewHolder (2
     * picks the grid layout). Any other value leaves the TextView's line limits as they were.
     */
    var listMode = 0
    /**
     * A non-empty value takes precedence over filterTextList when highlightText colours the
     * comment.
     */
    var searchText = ""
    /**
     * Keywords that are highlighted only while searchText is empty; null turns keyword
     * highlighting off.
     */
    var filterTextList: List<String>? = null
    /**
     * Holds entry ids, not positions, so a selection stays with its entry when rows move or are
     * rebound.
     */
    var selectedEntryList = ArrayList<String>()

    init {
        this.entries = entries
    }

    /**
     * Because holders are recycled, the limits must be set again on every bind, or a row would
     * keep the limits of the mode it was first bound in. For example, mode 1 gives a comment of 2
     * to 3 lines.
     */
    private fun loadListMode(holder: AdapterEntries.Holder) {
        if(listMode == 1) {
            holder.comment.minLines = 2
            holder.comment.maxLines = 3
        } else if(listMode == 0) {
            holder.comment.minLines = 1
            holder.comment.maxLines = 1
        } else if(listMode == 3) {
            holder.comment.minLines = 1
            holder.comment.maxLines = 8
        }
    }

    /**
     * Realm results become invalid once their Realm is closed; reporting 0 then stops the
     * RecyclerView from reading the dead collection.
     */
    override fun getItemCount(): Int = if (entries != null && entries!!.isValid) {
        entries!!.size
    } else {
        0
    }

    /**
     * Clears the selection. The redraw is optional so a caller can batch it with other changes,
     * and it goes to the adapter passed in rather than necessarily this one.
     */
    fun deselectAll(adapter: RealmRecyclerViewAdapter<LogEntry, ViewHolder>, isNotify : Boolean) {
        selectedEntryList.clear()
        if(isNotify)
            adapter.notifyDataSetChanged()
    }

    /**
     * Never returns null. A missing result set, or any exception while indexing, yields
     * getPlaceholderEntry instead. For example, with 5 entries, position 5 passes the check, the
     * indexing throws, and the catch returns the placeholder.
     */
    override fun getItem(position: Int): LogEntry {
        var item : LogEntry
        val currentEntries = entries

        item = if (currentEntries != null) {
            try {
                if (position <= currentEntries.size) {
                    currentEntries[position]
                } else {
                    currentEntries[0]
                }
            } catch (e: Exception) {
                e.printStackTrace()
                getPlaceholderEntry()
            }
        } else {
            getPlaceholderEntry()
        }

        return item
    }

    /**
     * The position is used as the stable id, so ids follow positions rather than entries when the
     * list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Type 1 marks positions beyond the valid results. onCreateViewHolder ignores the view type
     * and chooses the layout by listMode alone.
     */
    override fun getItemViewType(position: Int): Int {
        return if (entries != null && entries!!.isValid && position < entries!!.size) {
            0
        } else {
            1
        }
    }

    /**
     * A null entry counts as unselected; otherwise its id is looked up in selectedEntryList.
     */
    fun isEntrySelected(entry : LogEntry?) : Boolean {
        return if (entry == null) {
            false
        } else {
            selectedEntryList.contains(entry!!.id)
        }
    }

    /**
     * Every field that differs between entries is set again on each bind, because a recycled
     * holder still shows whatever the previous entry left in it.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        val entryHolder = holder as Holder

        loadListMode(entryHolder)

        // The click and the long click both read bindingAdapterPosition when tapped.
        holder.itemView.setOnClickListener {
            // Reading bindingAdapterPosition at tap time, rather than capturing position here,
            // gives the row's current position even after earlier inserts or removals.
            entryList.onListItemClick(holder.bindingAdapterPosition, holder, false)
        }

        holder.itemView.setOnLongClickListener {
            entryList.longClickEntry(holder.bindingAdapterPosition, null, holder)
            // Returning true consumes the long press, so a plain click is not also fired.
            true
        }

        // An invalid Realm object (deleted, or its Realm closed) leaves the holder untouched.
        if (item.isValid) {
            // Selection highlight comes from the id list, so a recycled holder does not carry over
            // its previous row's state.
            entryHolder.entryLayout.isSelected = selectedEntryList.contains(item.id)

            // isHidden can return true only in kiosk mode, so outside kiosk mode every valid entry
            // takes this branch.
            if (!isHidden(activity, item.id)) {
                highlightText(activity, entryHolder, item, searchText, filterTextList)
                entryHolder.form.text = item.type
                if (entryHolder.date != null) {
                    entryHolder.date!!.text = getDateText(item)
                }

                loadEntryFooter(activity, item, entryHolder)

                loadFile(activity, entryHolder, item!!)
                if (BaseApp.isKiosk) {
                    val cardLayout = holder.itemView.findViewById<View>(R.id.card_view)
                    // Resets the card colour, because lockEntry may have set a different
                    // background on this recycled view for a hidden entry.
                    cardLayout?.setBackgroundColor(CommonMethods.getColor(activity, R.attr.background_1))
                }
            } else {
                // A hidden entry's text and footer are replaced, and its form icon is swapped for
                // a lock.
                lockEntry(activity, entryHolder, holder.itemView)
                entryHolder.icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_lock_black_16))
            }
        }
    }

    /**
     * viewType is not consulted; listMode alone picks between the grid and list layouts, so
     * changing listMode affects only holders created afterwards.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Create a new view
        val v: View = if(listMode == 2) { //listmode is grid
            inflater.inflate(R.layout.list_item_logentry_grid, parent, false)
        } else {
            inflater.inflate(R.layout.list_item_logentry, parent, false)
        }
        return Holder(activity, v)
    }

    /**
     * Adds only ids not already present, so calling it again with the same list does not duplicate
     * entries, then redraws through the adapter passed in.
     */
    fun selectAll(list : ArrayList<String>, adapter: RealmRecyclerViewAdapter<LogEntry, ViewHolder>) {
        for (id in list) {
            if (!selectedEntryList.contains(id)) {
                selectedEntryList.add(id)
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Updates the row's look at once without a notify. Removing an id drops one occurrence of it
     * from the list.
     */
    fun selectHolder(holder: Holder, isSelected : Boolean, id : String) {
        holder.entryLayout.isSelected = isSelected

        if(isSelected) {
            selectedEntryList.add(id)
        }
        else {
            selectedEntryList.remove(id)
        }
    }

    /**
     * Replaces the results this adapter reads and redraws every row, because no change set is
     * computed.
     */
    fun updateList(updatedRealmResults : RealmResults<LogEntry>?) {
        entries = updatedRealmResults
        notifyDataSetChanged()
    }

    // The entry view holder
    open class Holder (activity : Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each view is looked up once when the holder is created, so later binds only set values
         * on them.
         */
        var entryLayout: View = itemView.findViewById(R.id.ll_entry)
        var form: TextView = itemView.findViewById<View>(R.id.lbl_form_heading) as TextView
        /**
         * Declared nullable, so a layout without dateView gives null here; every use checks it
         * first.
         */
        var date = itemView.findViewById<View>(R.id.dateView) as TextView?
        var comment: TextView = itemView.findViewById<View>(R.id.lbl_log_comment) as TextView
        var icon: ImageView = itemView.findViewById<View>(R.id.iv_form_icon) as ImageView

        var thumbnail : View = itemView.findViewById<View>(R.id.cv_thumbnail)
        var thumbnailImage : ImageView = itemView.findViewById<View>(R.id.iv_img) as ImageView
        var ratingBox : LinearLayout = itemView.findViewById<View>(R.id.ll_log_rating) as LinearLayout
        var tagBox : LinearLayout = itemView.findViewById<View>(R.id.ll_log_tag) as LinearLayout
        var locationBox : LinearLayout = itemView.findViewById<View>(R.id.ll_log_location) as LinearLayout
        var photoBox : LinearLayout = itemView.findViewById<View>(R.id.ll_log_photo) as LinearLayout
        var rating : TextView = itemView.findViewById<View>(R.id.lbl_log_rating) as TextView
        var tag : TextView = itemView.findViewById<View>(R.id.lbl_log_tag) as TextView
        var location : TextView = itemView.findViewById<View>(R.id.lbl_log_location) as TextView
        var photo : TextView = itemView.findViewById<View>(R.id.lbl_log_photo) as TextView
        /**
         * Compared against the entry's file in loadFile; loadFile loads the icon only when the two
         * differ.
         */
        var file = ""

        /**
         * mutate() gives this view its own copy of the background drawable, so the tint or alpha
         * does not spread to other views that share the same resource.
         */
        init {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DrawableCompat.setTint(DrawableCompat.wrap(itemView.findViewById<View>(R.id.ll_entry).background.mutate()), CommonMethods.getColor(activity, R.attr.colorAccent))
            } else {
                itemView.findViewById<View>(R.id.ll_entry).background.mutate().alpha = 35
            }

            // Kiosk uses its own card background
            if (BaseApp.isKiosk) {
                val cardLayout = itemView.findViewById<View>(R.id.card_view)
                cardLayout?.setBackgroundColor(CommonMethods.getColor(activity, R.attr.background_1))
            }
        }
    }

    companion object {
        /**
         * Picks a shorter label for nearer dates: the day name for the same week of the same month
         * and year, month and day for an earlier week or month of the current year, and the
         * locale's short date for any other year. Week of month follows the default Calendar's
         * first day of the week. Any exception, such as a null entry, gives an empty string.
         */
        private fun getDateText(entry: LogEntry?): String {
            return try {
                val calendar = Calendar.getInstance()
                val currentTime: Date = calendar.time
                val currentMonth = DateFormat.format("M", currentTime).toString().toInt()
                val currentYear = DateFormat.format("yyyy", currentTime).toString().toInt()
                val entryMonth = DateFormat.format("M", entry!!.date).toString().toInt()
                if (DateFormat.format("yyyy", entry.date).toString().toInt() == currentYear) {
                    if (currentMonth == entryMonth) {
                        val entryCalendar = Calendar.getInstance()
                        entryCalendar.time = entry.date
                        val entryWeek = entryCalendar.get(Calendar.WEEK_OF_MONTH)
                        calendar.time = currentTime
                        if (entryWeek == calendar.get(Calendar.WEEK_OF_MONTH)) {
                            // Same week: show the day name only
                            SimpleDateFormat("E", AbstractActivity.locale).format(entry.date)
                        } else {
                            SimpleDateFormat("MMM d", AbstractActivity.locale).format(entry.date)
                        }
                    } else {
                        SimpleDateFormat("MMM d", AbstractActivity.locale).format(entry.date)
                    }
                } else {
                    java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, AbstractActivity.locale).format(entry.date)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }

        /**
         * Uses the in-memory path map only when photo caching is on and the path is a key;
         * otherwise asks AdapterPhotos to resolve the path, which may return null.
         */
        fun getCachedPhoto(context: Context?, path : String) : String? {
            return if(CommonMethods.isPhotoCached && ActivityMain.photoCache.containsKey(path)) {
                ActivityMain.photoCache[path]
            } else {
                AdapterPhotos.getPhotoPath(context, path)
            }
        }

        /**
         * Returned by getItem when no real entry is available, so binding always has an object to
         * read.
         */
        fun getPlaceholderEntry(): LogEntry {
            val entry = LogEntry()
            entry.type = ""
            entry.comment = ""
            entry.file = "triangle"
            return entry
        }

        /**
         * Sets the comment text for a row in one of three ways. A non-empty search text highlights
         * its first match, case-insensitively. Otherwise each matching keyword in filterTextList
         * gets its own span on the same Spannable, so several keywords can be coloured at once.
         * Otherwise the plain comment is shown. A null item leaves the recycled holder's comment
         * unchanged.
         */
        fun highlightText(activity: Context, holder: Holder, item: LogEntry?, newSearchText: String, filterTextList : List<String>?) {

            if(newSearchText.isNotEmpty() && item != null) {
                val comment = item.comment
                val spanText: Spannable = Spannable.Factory.getInstance().newSpannable(comment)

                // Search for input and highlight
                if (comment.lowercase(Locale.ROOT).contains(newSearchText.lowercase(Locale.ROOT))) {
                    highlightText(activity, spanText, comment, newSearchText)
                    holder.comment.text = spanText
                } else {
                    holder.comment.text = comment
                }
            } else if(filterTextList != null && item != null) {
                val comment = item.comment
                val spanText: Spannable = Spannable.Factory.getInstance().newSpannable(comment)

                //Check if any of the search keywords match, if so highlight it
                for(keyword in filterTextList) {
                    if(comment.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))) {
                        highlightText(activity, spanText, comment, keyword)
                    }
                }
                holder.comment.text = spanText
            } else {
                if(item != null) {
                    holder.comment.text = item.comment
                }
            }
        }

        /**
         * Only the first occurrence is highlighted. For the text "Went running" and keyword "RUN",
         * start=5 and end=8. Lowercasing can change length, so the bounds check keeps the span inside
         * the text.
         */
        fun highlightText(context: Context, spanText: Spannable, searchText: String, keyword: String) {
            val start = searchText.lowercase(Locale.ROOT).indexOf(keyword.lowercase(Locale.ROOT))
            val end = start + keyword.length
            if (start >= 0 && end <= searchText.length) {
                // The highlight colour follows the app's theme flag, not the system night mode.
                if (AbstractActivity.isDarkTheme)
                    spanText.setSpan(BackgroundColorSpan(ContextCompat.getColor(context, R.color.shadow_start_color_inverse)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                else
                    spanText.setSpan(BackgroundColorSpan(ContextCompat.getColor(context, R.color.shadow_start_color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        /**
         * Returns true when an entry must be locked. Outside kiosk mode, or with the
         * has_kiosk_premium preference set, nothing is hidden. Otherwise only ids in the JSON
         * array stored under latest_entries_list are shown, and an empty stored string hides every
         * entry. If reading or parsing throws, isValidEntry keeps its starting value of true and
         * the entry is shown.
         */
        fun isHidden(context: Context, id : String?) : Boolean {
            var isValidEntry = true
            if (BaseApp.isKiosk) {
                try {
                    // Access shared preferences
                    val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

                    // Without kiosk premium only the stored latest entries are shown
                    if (!sharedPreferences.getBoolean("has_kiosk_premium", false)) {
                        val latestEntriesJSONArrayIDS = sharedPreferences.getString("latest_entries_list", "")
                        val latestEntriesArrayIDS = ArrayList<String>()
                        if (latestEntriesJSONArrayIDS?.isNotEmpty()!!) {
                            val jsonArray = JSONArray(latestEntriesJSONArrayIDS)
                            val length = jsonArray.length()
                            for (i in 0 until length)
                                latestEntriesArrayIDS.add(jsonArray.getString(i))

                            // Check if this entry is on the list
                            isValidEntry = latestEntriesArrayIDS.contains(id)
                        } else {
                            isValidEntry = false
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return !isValidEntry
        }

        /**
         * Each helper sets its box to visible or gone in both branches, so a recycled holder never
         * keeps the previous entry's footer.
         */
        fun loadEntryFooter(context: Context, entry : LogEntry?, holder: Holder) {
            if (entry != null) {
                loadLocation(holder, entry)
                loadRating(holder, entry)
                loadTag(holder, entry)
                loadThumbnail(context, holder, entry)
            }
        }

        /**
         * Hides every footer box and uses placeholder strings. The card colour set here is reset
         * in onBindViewHolder when the holder is later bound to a visible entry in kiosk mode.
         */
        private fun lockEntry(activity: FragmentActivity, holder: Holder, listView : View?) {
            holder.form.setText(R.string.hidden_entry_title)
            holder.comment.setText(R.string.hidden_entry_comment)
            if (holder.date != null) {
                holder.date!!.setText(R.string.question_mark)
            }
            holder.ratingBox.visibility = View.GONE
            holder.tagBox.visibility = View.GONE
            holder.locationBox.visibility = View.GONE
            holder.photoBox.visibility = View.GONE

            listView?.findViewById<View>(R.id.card_view)?.setBackgroundColor(CommonMethods.getColor(activity, R.attr.background_5))
        }

        /**
         * A position of exactly 0.0, 0.0 is treated as having no location; any other pair shows
         * the box, with an empty label when place is null.
         */
        private fun loadLocation(holder: Holder, entry : LogEntry) {
            // If location exists, show's its location
            if (entry.longitude == 0.0 && entry.latitude == 0.0) {
                holder.locationBox.visibility = View.GONE
            } else {
                holder.locationBox.visibility = View.VISIBLE
                if(entry.place != null) {
                    holder.location.text = entry.place
                } else {
                    holder.location.text = ""
                }
            }
        }

        /**
         * Only a positive level shows the box, with the value converted by toInt, so a fractional
         * level such as 4.7 would show as 4.
         */
        private fun loadRating(holder: Holder, entry : LogEntry) {
            // Show current rating if it exists
            if (entry.starLevel > 0) {
                holder.ratingBox.visibility = View.VISIBLE
                holder.rating.text = entry.starLevel.toInt().toString()
            } else {
                holder.ratingBox.visibility = View.GONE
            }
        }

        /**
         * The thumbnail is hidden and cleared first, so a recycled holder never shows the previous
         * entry's photo while the new one loads. The photo count is the length of the JSON array,
         * and only the first path is loaded. A null resolved path fails the non-null assertion and
         * lands in the catch, which hides photoBox.
         */
        private fun loadThumbnail(context : Context, holder: Holder, entry : LogEntry) {
            // Show photo if exist
            holder.thumbnail.visibility = View.GONE
            holder.thumbnailImage.setImageDrawable(null)
            if(entry.jsonPhotoPaths != null) {
                try {
                    val jsonArray = entry.jsonPhotoPaths?.let { JSONArray(it) }
                    if (jsonArray != null && jsonArray.length() > 0) {
                        holder.thumbnail.visibility = View.VISIBLE
                        holder.photoBox.visibility = View.VISIBLE
                        holder.photo.text = jsonArray.length().toString()

                        // Load the image
                        val photoPath = jsonArray.getString(0)
                        val cachedPhoto = getCachedPhoto(context, photoPath)
                        if(cachedPhoto!!.isNotEmpty()) {
                            Glide.with(context)
                                .load(cachedPhoto)
                                .thumbnail(0.5f)
                                .centerCrop()
                                .into(holder.thumbnailImage)
                        } else {  //If image is not found
                            holder.photoBox.visibility = View.GONE
                        }
                    } else {
                        holder.photoBox.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    holder.photoBox.visibility = View.GONE
                }
            } else {
                holder.photoBox.visibility = View.GONE
            }
        }

        /**
         * The label shows how many tags there are; the icon's tint comes from the first tag's
         * colour string, which Color.parseColor must be able to read. The drawable is mutated
         * before tinting so other tag icons keep their own colour.
         */
        private fun loadTag(holder: Holder, entry : LogEntry?) {
            // Show tag if exist
            if (entry?.tags != null) {
                if (entry.tags!!.size > 0) {
                    holder.tagBox.visibility = View.VISIBLE
                    holder.tag.text = entry.tags!!.size.toString()

                    val currentTag = entry.tags!![0] as JournalTag?

                    // set color accordingly using drawable tint
                    val tagIcon = holder.tagBox.findViewById<View>(R.id.iv_tag) as ImageView
                    var drawable: Drawable = tagIcon.drawable.mutate()
                    drawable = DrawableCompat.wrap(drawable)
                    DrawableCompat.setTint(drawable, Color.parseColor(currentTag?.color))
                } else {
                    holder.tagBox.visibility = View.GONE
                }
            } else {
                holder.tagBox.visibility = View.GONE
            }
        }

        /**
         * Chooses the icon asset folder by screen density: up to 160 dpi uses the mdpi icon, and
         * anything higher, for example 240 or 480 dpi, uses the xhdpi icon. A null file leaves the
         * current icon in place, and load failures are only printed.
         */
        fun loadFile(activity : Context, holder: Holder, item : LogEntry) {
            // Sets the list item's form icon based on the file resource
            val file = item.file
            if (file != null) {
                if (file != holder.file) {
                    try {
                        val displayMetrics = activity.resources.displayMetrics
                        if (displayMetrics.densityDpi <= 160)
                        //mdpi, ldpi = 160, 120
                            Glide.with(activity)
                                .load(Uri.parse("file:///android_asset/icons/" + file + "/icon/drawable-mdpi/icon.png"))
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(holder.icon)
                        else if (displayMetrics.densityDpi <= 320)
                        //xhdpi, hdpi = 320, 240
                            Glide.with(activity)
                                .load(Uri.parse("file:///android_asset/icons/" + file + "/icon/drawable-xhdpi/icon.png"))
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(holder.icon)
                        else
                        //xxhdpi and above
                            Glide.with(activity)
                                .load(Uri.parse("file:///android_asset/icons/" + file + "/icon/drawable-xhdpi/icon.png"))
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(holder.icon)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
