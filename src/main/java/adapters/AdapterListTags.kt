package adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import dialogs.editors.DialogTagEditor
import mirovan.tpsllc.peiggs.mirovan.R
import utilities.misc.CommonMethods

/**
 * Lists tag titles for DialogTagEditor. Checking a row edits the editor's checkedTags in place;
 * the editor writes them to the entry when it closes.
 */
class AdapterListTags(
	private val activity: FragmentActivity,
	private val tags: ArrayList<String>,
	private val editor: DialogTagEditor
) : RecyclerView.Adapter<AdapterListTags.ListItem>() {

	private val inflater: LayoutInflater = LayoutInflater.from(activity)

	override fun getItemCount(): Int {
		return tags.size
	}

	override fun onBindViewHolder(holder: ListItem, position: Int) {
		val title = tags[position]
		holder.checkBox.text = title
		holder.checkBox.isChecked = editor.checkedTags.contains(title)
		// Skips the check animation when a recycled box takes its new state.
		holder.checkBox.jumpDrawablesToCurrentState()

		// Replaced on every bind so the captured title always matches the row shown.
		holder.checkBox.setOnClickListener {
			if (holder.checkBox.isChecked) {
				if (!editor.checkedTags.contains(title)) editor.checkedTags.add(title)
			} else {
				editor.checkedTags.remove(title)
			}
		}

		// Colours are "#RRGGBB" strings; a tag without a readable one keeps the icon untinted.
		// mutate() keeps the tint from reaching other rows that share the drawable.
		val drawable = DrawableCompat.wrap(holder.color.drawable.mutate())
		try {
			DrawableCompat.setTint(drawable, Color.parseColor(editor.tagColors[title]))
		} catch (e: Exception) {
			DrawableCompat.setTintList(drawable, null)
		}
		holder.color.setImageDrawable(drawable)

		// Edit and delete in the editor's menu act on selectedTag, so it is set first.
		holder.edit.setOnClickListener { view ->
			editor.selectedTag = title
			editor.showMenu(view)
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItem {
		val view = inflater.inflate(R.layout.list_item_tag, parent, false)
		val holder = ListItem(view)
		holder.checkBox.typeface = CommonMethods.getTypeface(activity, R.attr.typeface_normal)
		return holder
	}

	class ListItem(item: View) : RecyclerView.ViewHolder(item) {
		val checkBox: CheckBox = item.findViewById(R.id.cb_tag)
		val color: ImageView = item.findViewById(R.id.iv_tag)
		val edit: View = item.findViewById(R.id.edit_item)
	}
}
