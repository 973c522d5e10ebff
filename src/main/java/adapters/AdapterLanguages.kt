package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import dialogs.misc.settings.appearance.DialogLanguageSelector
import mirovan.tpsllc.peiggs.mirovan.R

/**
 * Lists language tags for DialogLanguageSelector, which fills each row and wires its click. The
 * first row has the empty tag: the device language, stored as "" like no choice at all.
 */
class AdapterLanguages(
	context: FragmentActivity,
	tags: List<String>,
	private val languageSelector: DialogLanguageSelector,
	private val selectedLanguage: String
) : RecyclerView.Adapter<AdapterLanguages.ListItem>() {

	private val inflater: LayoutInflater = LayoutInflater.from(context)
	private val tags: List<String> = listOf("") + tags

	override fun getItemCount(): Int {
		return tags.size
	}

	override fun onBindViewHolder(holder: ListItem, position: Int) {
		val tag = tags[position]
		// Holders are recycled, so every row sets its check state again. The selector unchecks
		// rbSelectedLanguage when another row is tapped.
		holder.radioButton.isChecked = tag == selectedLanguage
		if (holder.radioButton.isChecked) languageSelector.rbSelectedLanguage = holder.radioButton

		// The device row has no description; a recycled row must not keep an old one.
		holder.desc.text = ""
		holder.desc.visibility = if (tag.isEmpty()) View.GONE else View.VISIBLE
		languageSelector.chooseLanguage(holder.radioButton, holder.itemView, holder.title, holder.desc, tag)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItem {
		val view = inflater.inflate(R.layout.list_item_language, parent, false)
		return ListItem(view)
	}

	class ListItem(item: View) : RecyclerView.ViewHolder(item) {
		val radioButton: RadioButton = item.findViewById(R.id.rb_language)
		val title: TextView = item.findViewById(R.id.lbl_language_title)
		val desc: TextView = item.findViewById(R.id.lbl_language_desc)
	}
}
