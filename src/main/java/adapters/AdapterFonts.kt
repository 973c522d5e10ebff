/*
 * Lists the fonts of a DialogFontSelector, showing each name and sample in that font's own
 * typefaces, which are built on a background coroutine and applied on the main thread. Selecting
 * and the locked or unlocked look are handed back to the dialog. lockFonts and unlockFonts flip
 * the lock state and rebind every row.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import dialogs.misc.settings.appearance.DialogFontSelector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mirovan.tpsllc.peiggs.mirovan.R
import subscriptions.DialogSubscribe
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods

class AdapterFonts(
	internal val context: FragmentActivity,
	internal val fontList: ArrayList<DialogFontSelector.FontModel>,
	private val dialogFontSelector: DialogFontSelector,
	private val selectedFont: Int
) : RecyclerView.Adapter<AdapterFonts.ListItem>() {

	private val inflater: LayoutInflater = LayoutInflater.from(this.context)
	private var isLocked = false
	var changeIconsBack = false

	override fun getItemCount(): Int {
		return fontList.size
	}

	fun lockFonts() {
		isLocked = true
		this.notifyDataSetChanged()
	}

	override fun onBindViewHolder(holder: ListItem, position: Int) {
		holder.title.text = fontList[position].fontName
		holder.sample.text = fontList[position].fontSample
		// A recycled holder may still have a job for its earlier position; cancelling it keeps
		// that job from applying stale typefaces once it reaches withContext.
		holder.typefaceJob?.cancel()
		// GlobalScope.launch runs on Dispatchers.Default, so getTypeface is called off the main
		// thread.
		holder.typefaceJob = GlobalScope.launch {
			val normal = CommonMethods.getTypeface(context, R.attr.typeface_normal, fontList[position].fontTheme)
			val semibold = CommonMethods.getTypeface(context, R.attr.typeface_semibold, fontList[position].fontTheme)

			withContext(Dispatchers.Main) {
				holder.title.typeface = normal
				holder.sample.typeface = semibold
			}
		}

		// Non-selected rows hide the selection marker, which a recycled holder may still show from
		// a previous bind.
		if (position == selectedFont) dialogFontSelector.selectTypeface(position, holder.layout)
		else holder.selectedLayout.visibility = View.INVISIBLE

		// While locked, only positions 0 and 1 stay usable; from position 2 on, a tap opens
		// DialogSubscribe over the content view, on the back stack, and logs an analytics event
		// instead of selecting the font.
		if (isLocked && position > 1) {
			dialogFontSelector.lockTypeface(holder.layout)
			holder.layout.setOnClickListener {
				val subscribe = DialogSubscribe()
				val transaction = context.supportFragmentManager.beginTransaction()
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				transaction
					.add(android.R.id.content, subscribe)
					.addToBackStack(context.getString(R.string.subscription_title))
					.commit()
				AnalyticsTracker.sendStat(context.application, "font", "Subscription dialog opened")
			}
		} else {
			// changeIconsBack is never reset here, so after an unlock every later bind restores
			// the unlocked look, passing whether the row is the selected one.
			if (changeIconsBack) dialogFontSelector.unlockTypeface(holder.layout, position == selectedFont)
			holder.layout.setOnClickListener { dialogFontSelector.selectTypeface(position, holder.layout) }
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItem {
		val view = inflater.inflate(R.layout.list_item_font, parent, false)
		return ListItem(view)
	}

	fun unlockFonts() {
		isLocked = false
		changeIconsBack = true
		this.notifyDataSetChanged()
	}


	class ListItem(item: View) : RecyclerView.ViewHolder(item) {
		val layout: View = item.findViewById(R.id.btn_font_1)
		val selectedLayout: RelativeLayout = item.findViewById(R.id.rl_font_selected)
		val title: TextView = item.findViewById(R.id.lbl_font_title)
		val sample: TextView = item.findViewById(R.id.lbl_font_sample)
		var typefaceJob: Job? = null
	}
}
