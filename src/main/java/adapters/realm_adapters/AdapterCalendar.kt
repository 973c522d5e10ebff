package adapters.realm_adapters

import activities.abstracts.AbstractActivity

import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import mirovan.tpsllc.peiggs.mirovan.R

import database.LogEntry

import fragments.FragmentEntryList

import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

import java.text.SimpleDateFormat

/**
 * Lists the entries of the month shown by EntryCalendar, with the same rows as AdapterEntries.
 * Selection lives in the entry list's AdapterEntries, which FragmentEntryList updates for taps on
 * either list.
 */
class AdapterCalendar(private val activity: FragmentActivity,
                      entries: RealmResults<LogEntry>?,
                      private val entryList: FragmentEntryList,
                      val list: RecyclerView,
                      autoUpdate: Boolean
) : RealmRecyclerViewAdapter<LogEntry, RecyclerView.ViewHolder>(
    activity, entries, autoUpdate) {

    /**
     * Replaced by updateList with each month's query result; getItemCount and binding read it.
     */
    var entries: RealmResults<LogEntry>? = entries
    var searchText = ""
    var filterTextList: List<String>? = null

    override fun getItemCount(): Int = if (entries != null && entries!!.isValid) {
        entries!!.size
    } else {
        0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentEntries = entries
        if (currentEntries == null || !currentEntries.isValid || position >= currentEntries.size) return
        val item = currentEntries[position]
        val entryHolder = holder as AdapterEntries.Holder

        // Positions are read when tapped. FragmentEntryList picks the entry from this adapter's
        // results while the calendar tab is shown.
        holder.itemView.setOnClickListener {
            entryList.onListItemClick(holder.bindingAdapterPosition, entryHolder, true)
        }

        holder.itemView.setOnLongClickListener {
            entryList.longClickEntry(holder.bindingAdapterPosition, null, entryHolder)
            true
        }

        entryHolder.entryLayout.isSelected = entryList.adapter?.isEntrySelected(item) == true

        if (!AdapterEntries.isHidden(activity, item.id)) {
            AdapterEntries.highlightText(activity, entryHolder, item, searchText, filterTextList)
            entryHolder.form.text = item.type
            // The month is in the calendar's heading, so a row shows its weekday and day.
            entryHolder.date?.text = SimpleDateFormat("E d", AbstractActivity.locale).format(item.date)
            AdapterEntries.loadEntryFooter(activity, item, entryHolder)
            AdapterEntries.loadFile(activity, entryHolder, item)
        } else {
            entryHolder.form.setText(R.string.hidden_entry_title)
            entryHolder.comment.setText(R.string.hidden_entry_comment)
            entryHolder.date?.setText(R.string.question_mark)
            for (box in listOf(entryHolder.ratingBox, entryHolder.tagBox, entryHolder.locationBox, entryHolder.photoBox)) {
                box.visibility = View.GONE
            }
            entryHolder.icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_lock_black_16))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v: View = inflater.inflate(R.layout.list_item_logentry, parent, false)
        return AdapterEntries.Holder(activity, v)
    }

    /**
     * A null result shows an empty list, because getItemCount returns 0.
     */
    fun updateList(updatedRealmResults: RealmResults<LogEntry>?) {
        entries = updatedRealmResults
        notifyDataSetChanged()
    }
}
