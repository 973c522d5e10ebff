package adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import mirovan.tpsllc.peiggs.mirovan.R
import utilities.misc.CommonMethods
import java.io.File

/**
 * One page per photo of an entry. Stored paths are resolved to files when the adapter is built,
 * and photos whose file is gone are left out, so count can be lower than the stored list. With
 * none left, the pictures box is hidden.
 */
class AdapterPhotos(
	private val activity: Activity,
	storedPaths: ArrayList<String>,
	picturesBox: View
) : PagerAdapter() {

	/**
	 * Resolved file paths, indexed by page.
	 */
	val photoPaths: List<String> = storedPaths.map { getPhotoPath(activity, it) }.filter { it.isNotEmpty() }

	init {
		if (photoPaths.isEmpty()) picturesBox.visibility = View.GONE
	}

	override fun getCount(): Int {
		return photoPaths.size
	}

	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		val image = ImageView(activity)
		image.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		image.scaleType = ImageView.ScaleType.CENTER_CROP
		Glide.with(activity).load(File(photoPaths[position])).centerCrop().into(image)
		container.addView(image)
		return image
	}

	override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
		container.removeView(item as View)
	}

	override fun isViewFromObject(view: View, item: Any): Boolean {
		return view === item
	}

	companion object {
		/**
		 * A stored path starting with "$$$" is absolute; any other is relative to the legacy
		 * directory. Gives "" when the file does not exist.
		 */
		fun getPhotoPath(context: Context?, storedPath: String): String {
			val path = if (storedPath.startsWith("\$\$\$")) {
				storedPath.substring(3)
			} else {
				if (context == null) return ""
				CommonMethods.getLegacyDir(context, false) + storedPath
			}
			return if (File(path).exists()) path else ""
		}

		/**
		 * Opens the photo file in a viewer app, through the app's FileProvider.
		 */
		fun viewPhoto(context: Context, path: String) {
			try {
				val uri = FileProvider.getUriForFile(context, "journald.com.techproductstrategy.www.fileprovider", File(path))
				val intent = Intent(Intent.ACTION_VIEW)
				intent.setDataAndType(uri, "image/*")
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				context.startActivity(intent)
			} catch (e: Exception) {
				// No viewer app, or a file outside the provider's paths.
				e.printStackTrace()
				Toast.makeText(context, R.string.general_error, Toast.LENGTH_SHORT).show()
			}
		}
	}
}
