/*
 * Full-screen settings dialog that lets the user give a screen a background, either a gradient or
 * one image, and shows a preview of it. Tapping the add area opens an options dialog, and its
 * choice leads to a gradient fragment, the system document picker on Android Q and later, or a
 * gallery picker behind a storage permission check. Results come back through gradientSet,
 * onActivityResult or MyPickListener and are stored in dataGradient or imagePath. loadInBackground
 * swaps the empty placeholder and the preview container with fades. load, save and reset are empty
 * hooks: onCreateView calls load after layout and prefs are set, and the finish and reset menu
 * items call save and reset.
 */
package kiosk.dialogs.kiosk_settings

import activities.abstracts.AbstractActivity
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import dialogs.FullScreenDialog
import dialogs.misc.entry.DialogPhotoSelector
import dialogs.misc.security.DialogPinLock
import dialogs.misc.settings.misc.DialogSettingsOptions
import interfaces.listeners.GradientListener
import interfaces.listeners.OptionsListener
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import kiosk.data.DataGradient
import mirovan.tpsllc.peiggs.mirovan.R
import net.yazeed44.imagepicker.model.ImageEntry
import net.yazeed44.imagepicker.util.Picker
import utilities.io.GoogleDriveRESTApi
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods
import utilities.misc.PermissionRequest

open class DialogKioskScreen : FullScreenDialog(), View.OnClickListener,
		OptionsListener, GradientListener {

	override fun getTitleID(): Int {
		return R.string.greeting_screen
	}

	override fun getMenuID(): Int {
		return R.menu.menu_finish_with_reset
	}

	/**
	 * Set while a removal is running, so deleteBackground ignores further calls for 500 ms.
	 */
	private var isInTransition: Boolean = false
	@JvmField var layout: View? = null
	@JvmField var prefs: SharedPreferences? = null

	/**
	 * The preview methods keep at most one background: setGradientPreview clears imagePath and
	 * setImagePreview clears dataGradient. An empty path or null gradient means none.
	 */
	@JvmField var imagePath = ""
	@JvmField var dataGradient: DataGradient? = null

	/**
	 * Subclass hook. By the time it runs, layout and prefs are already assigned, so overrides may
	 * read them and restore a preview with isLoading set to true.
	 */
	open fun load() {

	}

	open fun save() {

	}

	open fun reset() {

	}

	/**
	 * This dialog is the options listener, so the user's choice comes back through optionClicked.
	 */
	private fun addBackground() {
		val dialogSettingsOptions = DialogSettingsOptions()
		dialogSettingsOptions.optionsListener = this
		dialogSettingsOptions.context = nonNullActivity
		dialogSettingsOptions.initialize(10)
		dialogSettingsOptions.show(nonNullFragmentManager, getString(R.string.background))
	}

	/**
	 * Launches a single-image gallery picker with no camera and no videos. The selected path
	 * reaches addImage through MyPickListener. ignoreNextLock is set before the picker activity
	 * starts.
	 */
	private fun pickImages(context: Context) {
		val mPaths = ArrayList<ImageEntry>()
		val listener = MyPickListener()
		listener.onPickedSuccessfully(mPaths)
		DialogPinLock.ignoreNextLock = true

		Picker.Builder(context, listener, R.style.photo_album_theme)
				.setPickMode(Picker.PickMode.SINGLE_IMAGE)
				.disableCaptureImageFromCamera()
				.setBackBtnInMainActivity(true)
				.setVideosEnabled(false)
				.setLimit(1)
				.build()
				.startActivity()
	}

	/**
	 * The gradient fragment is added over android.R.id.content and placed on the back stack, so
	 * Back closes it. It reports its result through gradientSet.
	 */
	private fun pickGradient() {
		val gradient = DialogGradient()
		gradient.isForBanner = false
		gradient.gradientListener = this

		val trans = nonNullActivity.supportFragmentManager
				.beginTransaction()
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)

		trans.add(android.R.id.content, gradient)
				.addToBackStack(getString(R.string.gradient_title))
				.commit()
	}

	/**
	 * Requires dataGradient and layout to be non-null. Empty colours fall back to FF0077FF, and a
	 * leading '#' is removed before parsing.
	 */
	fun setGradientPreview(isLoading: Boolean) {

		imagePath = ""

		var startColor = dataGradient!!.startColor
		var endColor = dataGradient!!.endColor
		val mode = dataGradient!!.gradientMode

		val header = layout!!.findViewById<ImageView>(R.id.iv_background)

		if (startColor == "") {
			startColor = "FF0077FF"
		}
		if (endColor == "") {
			endColor = "FF0077FF"
		}

		if (startColor.isNotEmpty() && startColor[0] == '#') {
			startColor = startColor.substring(1)
		}
		if (endColor.isNotEmpty() && endColor[0] == '#') {
			endColor = endColor.substring(1)
		}

		val gradientMode = CommonMethods.getGradientMode(mode)
		// Colours are parsed with toLong(16).toInt() because an 8-digit ARGB value overflows
		// toInt(16). For example, FF0077FF gives 4278220799, which wraps to the Int -16746497.
		val gd = GradientDrawable(gradientMode,
				intArrayOf(startColor.toLong(16).toInt(), endColor.toLong(16).toInt()))

		// Mode 8 is drawn as a radial gradient
		if (mode == 8) {
			gd.gradientRadius = 1000f
			gd.gradientType = GradientDrawable.RADIAL_GRADIENT
		}

		gd.cornerRadius = 0f

		header.setImageDrawable(gd)

		// isLoading true suppresses the "set" snackbar and the fade animations, for example when
		// restoring a saved state.
		loadInBackground(false, isLoading)
	}

	/**
	 * The imagePath parameter shadows the field and does not change it, so callers assign the
	 * field themselves. Glide loads the image centre-cropped with a cross-fade.
	 */
	fun setImagePreview(imageView: ImageView, imagePath: String, isLoading: Boolean) {

		dataGradient = null

		loadInBackground(false, isLoading)

		Glide.with(nonNullActivity)
				.load(imagePath)
				.crossFade()
				.centerCrop()
				.into(imageView)
	}

	/**
	 * Clears both background sources, shows the placeholder again, and optionally shows a
	 * "removed" snackbar. loadInBackground(true, false) then reverses the swap with animations.
	 */
	fun deleteBackground(showMessage: Boolean) {

		if (!isInTransition) {
			isInTransition = true
			imagePath = ""
			dataGradient = null

			val iv = layout!!.findViewById<ImageView>(R.id.iv_background)
			val rl = layout!!.findViewById<RelativeLayout>(R.id.rl_background)
			rl.visibility = View.GONE
			val ll = layout!!.findViewById<View>(R.id.ll_add_background)
			ll.visibility = View.VISIBLE

			iv.setImageDrawable(null)

			if (showMessage) {
				notifyRemoved(getString(R.string.background))
			}

			loadInBackground(true, false)

			// A Handler created without a looper uses the current thread's looper. Taps that
			// arrive within the 500 ms before the flag resets are ignored.
			val handler = Handler()
			val runnable = Runnable {
				isInTransition = false
			}

			handler.postDelayed(runnable, 500)
		}
	}

	/**
	 * With isReversed set, the placeholder fades in and the preview hides. Otherwise the preview
	 * fades in and a "set" snackbar appears unless isLoading is true. Visibility changes either
	 * way; only the animations depend on isLoading.
	 */
	private fun loadInBackground(
			isReversed: Boolean,
			isLoading: Boolean) {


		val viewIn: View
		val viewOut: View

		if (isReversed) {
			viewIn = layout!!.findViewById(R.id.ll_add_background)
			viewOut = layout!!.findViewById(R.id.rl_background)
		} else {
			viewIn = layout!!.findViewById(R.id.rl_background)
			viewOut = layout!!.findViewById(R.id.ll_add_background)
			if (!isLoading) {
				notifySet(getString(R.string.background))
			}
		}

		viewIn.visibility = View.VISIBLE
		viewOut.visibility = View.GONE

		if (!isLoading) {
			viewIn.startAnimation(
					AnimationUtils.loadAnimation(nonNullActivity, R.anim.anim_fade_in))
			viewOut.startAnimation(
					AnimationUtils.loadAnimation(nonNullActivity, R.anim.anim_fade_out))
		}
	}

	private fun notifySet(string: String) {
		CommonMethods.applyFontToSnackbar(nonNullActivity, Snackbar.make(
				nonNullActivity.findViewById(android.R.id.content),
				getString(R.string.notify_set, string),
				Snackbar.LENGTH_SHORT))
	}

	private fun notifyRemoved(string: String) {
		CommonMethods.applyFontToSnackbar(nonNullActivity, Snackbar.make(
				nonNullActivity.findViewById(android.R.id.content),
				getString(R.string.notify_removed, string),
				Snackbar.LENGTH_SHORT))
	}

	override fun onRequestPermissionsResult(requestCode: Int,
											permissions: Array<String>,
											grantResults: IntArray) {

		// Only one permission is requested, so only the first grant result is checked.
		if (requestCode == PermissionRequest.KIOSK_STORAGE_PERMISSION) {
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickImages(nonNullActivity)
			} else {
				CommonMethods.applyFontToSnackbar(nonNullActivity, Snackbar.make(
						nonNullActivity.findViewById(android.R.id.content),
						R.string.storage_permission_req, Snackbar.LENGTH_SHORT))
			}
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

		// Only request code 102 with RESULT_OK is handled. The chosen content is copied into a new
		// file from createImageFile, so both the preview and imagePath use a local file path
		// rather than the content URI. An IOException shows a general error toast.
		if (requestCode == 102 && resultCode == Activity.RESULT_OK) {

			try {
				data?.let {

					val uri = data.data

					val file = DialogPhotoSelector.createImageFile(nonNullActivity, false)
					val inputStream = nonNullActivity.contentResolver.openInputStream(uri!!)
					val outputStream = FileOutputStream(file)

					if (inputStream != null) {
						GoogleDriveRESTApi.copyFile(inputStream, outputStream)
					}

					val path = file.path
					setImagePreview(layout!!.findViewById(R.id.iv_background), path, false)
					imagePath = path
				}
			} catch (ex: IOException) {
				Toast.makeText(nonNullActivity, getString(R.string.general_error), Toast.LENGTH_SHORT).show()
				ex.printStackTrace()
			}
		}
	}

	/**
	 * Adding a background also sends an analytics event. The delete button shows a "removed"
	 * message.
	 */
	override fun onClick(view: View) {
		val viewID = view.id
		if (viewID == R.id.ll_add_background) {
			addBackground()
			AnalyticsTracker.sendStat(nonNullActivity.application, "kiosk_settings", "Background set")
		} else if (viewID == R.id.ib_delete_background) {
			deleteBackground(true)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
							  savedInstanceState: Bundle?): View? {

		layout = inflater.inflate(R.layout.k_dialog_greeting_screen, container, false)

		layout!!.findViewById<View>(R.id.ll_add_background).setOnClickListener(this)
		layout!!.findViewById<View>(R.id.ib_delete_background).setOnClickListener(this)

		prefs = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)

		load()
		return layout
	}

	/**
	 * The superclass handler still runs after save or reset.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		val itemID = item.itemId
		if (itemID == R.id.action_finish_2) {
			save()
		} else if (itemID == R.id.action_reset) {
			reset()
		}

		return super.onOptionsItemSelected(item)
	}

	/**
	 * On Q and later the document picker is used without a storage permission request. Before
	 * that, pickImages runs at once if requestPermission returns true or the device predates
	 * runtime permissions (below M). Otherwise the flow continues in onRequestPermissionsResult.
	 */
	override fun optionClicked(id: Int) {
		if (id == R.id.s_set_gradient) {
			pickGradient()
		} else if (id == R.id.s_set_image) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				DialogPhotoSelector.pickSAFImages(this, true)
			} else {

				if (PermissionRequest.requestPermission(nonNullActivity,
								Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionRequest.KIOSK_STORAGE_PERMISSION, this)
						|| Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

					pickImages(nonNullActivity)
				}
			}
		}
	}

	/**
	 * Stores the gradient first, because setGradientPreview reads dataGradient.
	 */
	override fun gradientSet(dataGradient: DataGradient) {
		this.dataGradient = dataGradient
		setGradientPreview(false)
	}

	/**
	 * Each picked path goes to addImage, so with several images the last one wins; the picker
	 * limit is 1. After a pick or a cancel, the host's theme is reapplied, which requires the
	 * activity to be an AbstractActivity. Failures there are caught.
	 */
	inner class MyPickListener : Picker.PickListener {

		override fun onPickedSuccessfully(images: ArrayList<ImageEntry>) {
			try {
				for (image in images) {
					val path = image.path
					addImage(path)
				}

				(nonNullActivity as AbstractActivity).setActivityTheme()

			} catch (e: Exception) {
				e.printStackTrace()
				CommonMethods.applyFontToSnackbar(nonNullActivity, Snackbar.make(
						nonNullActivity.findViewById(android.R.id.content),
						R.string.error_background_set, Snackbar.LENGTH_LONG))
			}
		}

		override fun onCancel() {
			try {
				(nonNullActivity as AbstractActivity).setActivityTheme()
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}

		/**
		 * Sets the field before the preview so the stored path matches the image shown.
		 */
		private fun addImage(path: String) {
			imagePath = path
			setImagePreview(layout!!.findViewById(R.id.iv_background), path, false)
		}
	}
}
