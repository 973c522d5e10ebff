/*
 * Shows a grid of icons from the app assets for DialogFormSetup, keeping the selection in the
 * dialog's fields rather than in the adapter, and loading each image with Glide.
 */
package adapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import dialogs.misc.form_builder.DialogFormSetup
import mirovan.tpsllc.peiggs.mirovan.R

class AdapterGrid(
		val context: FragmentActivity,
		private val list: ArrayList<String>,
		private val dialog: DialogFormSetup
) : RecyclerView.Adapter<AdapterGrid.ListItem>() {

	private val inflater: LayoutInflater = LayoutInflater.from(this.context)

	override fun getItemCount(): Int {
		return list.size
	}

	override fun onBindViewHolder(holder: ListItem, position: Int) {
		val image = holder.image
		val metrics = context.resources.displayMetrics
		val icon = list[position]
		// Picks the asset folder by screen density: 160 dpi or less uses mdpi, up to 320 uses
		// xhdpi, above that xxhdpi; a 240 dpi screen therefore loads drawable-xhdpi/icon.png.
		if (metrics.densityDpi <= 160) Glide.with(context).load(Uri.parse("file:///android_asset/icons/$icon/icon/drawable-mdpi/icon.png")).into(image)
		else if (metrics.densityDpi <= 320) Glide.with(context).load(Uri.parse("file:///android_asset/icons/$icon/icon/drawable-xhdpi/icon.png")).into(image)
		else Glide.with(context).load(Uri.parse("file:///android_asset/icons/$icon/icon/drawable-xxhdpi/icon.png")).into(image)
		// The bound view of the selected position becomes lastIcon, so lastIcon follows the
		// selected row as it is rebound.
		if (position == dialog.iconSelected) {
			image.isSelected = true
			dialog.lastIcon = image
		} else image.isSelected = false
		holder.layout.setOnClickListener {
			holder.layout.findViewById<View>(R.id.ll_grid).performClick()
			if (dialog.lastIcon != null) {
				dialog.lastIcon!!.isSelected = false
				// The full rebind runs after this handler has set iconSelected below, so it marks
				// the new position and clears all the others.
				notifyDataSetChanged()
			}
			image.isSelected = true
			dialog.selectedIconFile = icon
			dialog.lastIcon = image
			dialog.iconSelected = position
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItem {
		val view = inflater.inflate(R.layout.grid_item_icon, parent, false)
		return ListItem(view)
	}

	class ListItem(item: View) : RecyclerView.ViewHolder(item) {
		val image: ImageView = item.findViewById(R.id.grid_journal_icon)
		val layout: View = item
	}
}
