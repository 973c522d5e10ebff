/*
 * Shows the photos attached to the current entry in a grid and lets the user add, remove and
 * choose storage for them. The shared list ActivityMain.photoList is copied into pathList when the
 * view is built, and every later add or remove updates both lists in the same order so that grid
 * positions match. New photos arrive by one of three paths: the camera, the in-app Picker with
 * MyPickListener, or the system content picker, whose result is copied into a cache file. Each
 * path then refreshes the adapter, shows the grid once the first item exists, and queues a
 * snackbar through AdPresenter. A separate storage dialog stores the chosen volume index under the
 * "external_storage" preference.
 */
package dialogs.misc.entry

import activities.ActivityEntry
import activities.ActivityMain
import activities.abstracts.AbstractActivity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar

import dialogs.FullScreenDialog
import dialogs.editors.DialogLocationEditor
import dialogs.misc.security.DialogPinLock

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import mirovan.tpsllc.peiggs.mirovan.R

import net.yazeed44.imagepicker.model.ImageEntry
import net.yazeed44.imagepicker.util.Picker

import utilities.io.GoogleDriveRESTApi
import utilities.misc.AdPresenter
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods
import utilities.misc.PermissionRequest

class DialogPhotoSelector : FullScreenDialog() {

    /**
     * File path and content Uri of the pending camera shot. They are set just before the camera
     * starts and read back in takePhotoResult.
     */
    private var currentPhotoPath: String? = null
    private var currentPhotoUri: Uri? = null
    /**
     * Mirror of ActivityMain.photoList that backs the grid adapter. Its index order must match the
     * shared list, because deleting an item removes the same index from both.
     */
    val pathList = ArrayList<String>()
    /**
     * Null until loadImages runs, so any method that calls notifyDataSetChanged needs onCreateView
     * to have finished first.
     */
    private var gridAdapter: ArrayAdapter<String>? = null
    private var pickListener: MyPickListener? = null
    private var layout: View? = null
    private lateinit var imageGrid: GridView

    /**
     * Builds a small chooser with two rows, pick existing photos or take a new one. Each row
     * starts its flow and then closes the chooser.
     */
    @SuppressLint("InflateParams")
    private fun addPhotoDialog() {
        val builder = AlertDialog.Builder(nonNullActivity, R.style.dialog_theme)
        val inflater = nonNullActivity.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_photo_options, null)
        builder.setView(dialogLayout)
        builder.setCustomTitle(CommonMethods.createDialogTitle(nonNullActivity, nonNullActivity.getString(R.string.add_photo)))
        val dialog = builder.create()

        val pickPhotos: View = dialogLayout.findViewById(R.id.lbl_pick_photos)
        pickPhotos.setOnClickListener {
            getImages()
            dialog.dismiss()
        }
        val takePhoto: View = dialogLayout.findViewById(R.id.lbl_add_photo)
        takePhoto.setOnClickListener {
            takePhoto()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Unchecks every button except the one at the selected index and leaves that one as it was.
     * The caller checks it afterwards.
     */
    fun checkRadioButtons(radioButtons: ArrayList<RadioButton>, selected: Int) {
        for (i in radioButtons.indices) {
            if (i != selected) {
                radioButtons[i].isChecked = false
            }
        }
    }

    /**
     * The dialog is shown before setupStorageDialog runs, and the rows are then filled in on the
     * dialog's own inflated layout.
     */
    @SuppressLint("InflateParams")
    private fun chooseStorage() {
        val builder = AlertDialog.Builder(nonNullActivity, R.style.dialog_theme)
        val inflater = nonNullActivity.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_storage, null)
        builder.setView(dialogLayout)
        builder.setCustomTitle(CommonMethods.createDialogTitle(nonNullActivity,
                nonNullActivity.resources.getString(R.string.storage)))
        val alertDialog = builder.create()
        alertDialog.show()
        setupStorageDialog(alertDialog, dialogLayout)
    }

    /**
     * A file that cannot be created shows a toast and the camera is not launched. Path, Uri and
     * the two flags are set only when the launch is about to happen.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Create the File where the photo should go
        var photoFile: File? = null
        try {
            photoFile = createImageFile(nonNullActivity, false)
        } catch (ex: IOException) {
            Toast.makeText(nonNullActivity, getString(R.string.general_error), Toast.LENGTH_SHORT).show()
            ex.printStackTrace()
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            try {
                // The authority is the app package name plus ".fileprovider", so it must match the
                // provider declared for this app. The camera writes into the content Uri, not into
                // the raw path.
                val photoURI = FileProvider.getUriForFile(nonNullActivity, nonNullActivity.applicationContext.packageName + ".fileprovider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // These flags in ActivityEntry and DialogPinLock are raised before leaving for the
                // camera. The same pair is raised before the in-app picker, and pickSAFImages
                // raises only the lock flag.
                ActivityEntry.isSaveIgnored = true
                DialogPinLock.ignoreNextLock = true
                currentPhotoPath = photoFile.path
                currentPhotoUri = photoURI
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            } catch (ex: Exception) {
                Toast.makeText(nonNullActivity, getString(R.string.general_error), Toast.LENGTH_SHORT).show()
                ex.printStackTrace()
            }
        }
    }

    private fun getImages() {
        // From Android Q the system picker returns content URIs with no storage permission;
        // earlier versions use the in-app picker, which needs WRITE_EXTERNAL_STORAGE
        // on API 23 and up.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            pickSAFImages(this, true)
        } else {
            // If requestPermission returns false on API 23 or later, nothing is picked now. The
            // result comes back through onRequestPermissionsResult, which calls this method again.
            if (PermissionRequest.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            PermissionRequest.ENTRY_STORAGE_PERMISSION, this) || Build.VERSION.SDK_INT < 23) {
                pickImages(nonNullActivity)
            }
        }

    }

    override fun getMenuID(): Int {
        return R.menu.menu_photo_selector
    }

    override fun getTitleID(): Int {
        return R.string.object_photos
    }

    /**
     * Request code 1 means the camera and 102 means pickSAFImages; any other code or a cancelled
     * result is ignored. If an IOException happens partway through a multi-select copy, the images
     * already saved stay in the lists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            takePhotoResult()
        } else if (requestCode == 102 && resultCode == Activity.RESULT_OK && data != null) {
            try {
                photoSelectedResult(data)
            } catch (ex: IOException) {
                Toast.makeText(nonNullActivity, getString(R.string.general_error), Toast.LENGTH_SHORT).show()
                ex.printStackTrace()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout must be inflated before MyPickListener is built, because that class's init
        // block reads layout.
        layout = inflater.inflate(R.layout.dialog_photo_selector, container, false)
        pickListener = MyPickListener()
        imageGrid = layout!!.findViewById(R.id.picture_grid)
        AnalyticsTracker.sendStat(nonNullActivity.application, "photos", "Photo dialog opened")
        // A non-null bundle means the dialog is being recreated, so the activity theme is applied
        // again.
        if (savedInstanceState != null) {
            (nonNullActivity as AbstractActivity).setActivityTheme()
        }

        loadImages()

        return layout
    }

    /**
     * Only the add item returns true directly. Delete and storage run their action and then fall
     * through to the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add_photos -> {
                addPhotoDialog()
                return true
            }
            R.id.action_delete_photos -> removeAllImages()
            R.id.action_choose_storage -> chooseStorage()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Camera and storage grants each resume the flow that asked for them. A denial, or an empty
     * result array from a cancelled request, shows an explanatory snackbar instead.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PermissionRequest.CAMERA_PERMISSION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // This is the camera permission asked for in takePhoto.
                    dispatchTakePictureIntent()
                } else {
                    CommonMethods.applyFontToSnackbar(nonNullActivity, Snackbar.make(
                            nonNullActivity.findViewById(android.R.id.content),
                            R.string.cam_perm_req, Snackbar.LENGTH_SHORT))
                }
            }
            PermissionRequest.ENTRY_STORAGE_PERMISSION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission now granted, so this retries the picking that the storage request
                    // held back.
                    getImages()
                } else {
                    CommonMethods.applyFontToSnackbar(nonNullActivity, Snackbar.make(
                            nonNullActivity.findViewById(android.R.id.content),
                            R.string.storage_permission_req, Snackbar.LENGTH_SHORT))
                }
            }
        }
    }

    /**
     * Calls the hide-keyboard helper each time the dialog returns to the foreground, for example
     * after the camera or a picker closes.
     */
    override fun onResume() {
        super.onResume()
        FullScreenDialog.hideKeyboardAfterDelay(nonNullActivity)
    }

    /**
     * Copies the shared list into pathList and binds the grid. Any exception during setup is only
     * printed, which leaves the grid without an adapter.
     */
    @Suppress("DEPRECATION")
    private fun loadImages() {
        try {
            pathList.addAll(ActivityMain.photoList)

            DialogLocationEditor.updateListVisibility(nonNullActivity, imageGrid,
                    layout!!.findViewById(R.id.photos_missing), false, pathList.isNotEmpty())
            // This flag chooses between two layouts: three centered columns on tablets, and
            // alternating gravity on phones.
            val tabletSize = resources.getBoolean(R.bool.tablet_width)

            gridAdapter = object : ArrayAdapter<String>(nonNullActivity, 0, pathList) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    var convertViewLoc = convertView

                    // A recycled cell is reused as it is, so the gravity, click listener and image
                    // below are all reset for each new position.
                    if (convertViewLoc == null) {
                        val inflater = nonNullActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        convertViewLoc = inflater.inflate(R.layout.thumbnail_image, null)
                    }

                    val thumbnailView = convertViewLoc as RelativeLayout?
                    if (thumbnailView != null) {
                        if (!tabletSize) {
                            // On phones the gravity alternates by position. Position 0 gives
                            // (0+1)%2=1 and gravity END, position 1 gives 0 and gravity START, so
                            // items in neighbouring cells lean toward each other.
                            if ((position + 1) % 2 == 0) {
                                thumbnailView.gravity = Gravity.START
                            } else {
                                thumbnailView.gravity = Gravity.END
                            }
                        } else {
                            thumbnailView.gravity = Gravity.CENTER
                        }
                    }
                    val imageView: ImageView = thumbnailView!!.findViewById(R.id.thumbnail_image)
                    val imagePath: String? = pathList[position]
                    if (imagePath != null) {
                        val imgFile = File(imagePath)
                        val imageDelete = convertViewLoc!!.findViewById<ImageButton>(R.id.thumbnail_delete)
                        // The listener keeps the position from when the cell was bound. Each list
                        // is checked separately, so an index that one list no longer has is
                        // skipped there instead of throwing.
                        imageDelete.setOnClickListener {
                            if (position < ActivityMain.photoList.size) {
                                ActivityMain.photoList.removeAt(position)
                            }
                            if (position < pathList.size) {
                                pathList.removeAt(position)
                            }

                            gridAdapter!!.notifyDataSetChanged()

                            // When the last photo is removed, the grid is switched back to the
                            // empty-state view.
                            if (pathList.size == 0) {
                                DialogLocationEditor.updateListVisibility(nonNullActivity, imageGrid,
                                        layout!!.findViewById(R.id.photos_missing), true, false)
                            }
                            val snackbar = Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                                    getString(R.string.notify_removed, getString(R.string.object_photo)), Snackbar.LENGTH_SHORT)
                            CommonMethods.applyFontToSnackbar(nonNullActivity, snackbar)
                        }
                        // Clearing the drawable first keeps a recycled cell from briefly showing
                        // its previous photo while Glide loads the new one.
                        imageView.setImageDrawable(null)
                        // Glide first shows a thumbnail at 40% of the full size, then the
                        // centre-cropped image.
                        Glide.with(nonNullActivity).load(imgFile.path).thumbnail(.4f).centerCrop()
                                .into(imageView)
                    }

                    return convertViewLoc!!
                }

            }
            if (tabletSize) {
                imageGrid.numColumns = 3
                imageGrid.stretchMode = GridView.STRETCH_SPACING_UNIFORM
            }
            imageGrid.adapter = gridAdapter

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills one row of the storage dialog for the volume at filePosition. A null entry in the
     * array throws a NullPointerException from the !! operator, which setupStorageDialog catches
     * and then skips that row.
     */
    private fun loadStorage(
            externalStorageVolumes: Array<File?>, filePosition: Int, selectedStorage: Int,
            labelID: Int, layoutID: Int, dividerID: Int, radioButtons: ArrayList<RadioButton>,
            alertDialog: AlertDialog, dialogLayout: View) {
        var volume: File? = externalStorageVolumes[filePosition]!!
        // Walks two directory levels up from the app's directory on the volume. If fewer than two
        // parents exist, volume becomes null and the row stays hidden.
        volume = if (volume?.parentFile != null) volume.parentFile else null
        volume = if (volume?.parentFile != null) volume.parentFile else null
        if (volume != null) {
            val storagePath = volume.path
            val label = dialogLayout.findViewById<TextView>(labelID)
            label.text = storagePath
            val layout = dialogLayout.findViewById<View>(layoutID)
            layout.visibility = View.VISIBLE
            // A dividerID of -1 means the row has no divider above it; setupStorageDialog passes
            // -1 for the first volume.
            if (dividerID != -1) {
                val divider = dialogLayout.findViewById<View>(dividerID)
                divider.visibility = View.VISIBLE
            }
            selectStorage(dialogLayout.findViewById(layoutID), radioButtons, filePosition, alertDialog)
            if (filePosition == selectedStorage) {
                radioButtons[filePosition].isChecked = true
            }
        }
    }

    /**
     * Several selected images arrive as clip data. The snackbar is plural only when the clip holds
     * more than one item, so a clip with one item still says "photo".
     */
    private fun photoSelectedResult(data: Intent) {
        // Several selected images arrive as clip data, a single one as the intent data
        if (data.clipData != null) {
            for (i in 0 until data.clipData!!.itemCount) {
                val imageUri = data.clipData!!.getItemAt(i).uri
                savePhotoFromUri(imageUri)
            }
            if (data.clipData!!.itemCount > 1) {
                AdPresenter.setAdClosedNotifyListener(nonNullActivity, Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                        getString(R.string.notify_added, getString(R.string.object_photos)), Snackbar.LENGTH_SHORT))
            } else {
                AdPresenter.setAdClosedNotifyListener(nonNullActivity, Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                        getString(R.string.notify_added, getString(R.string.object_photo)), Snackbar.LENGTH_SHORT))
            }
        } else {
            AdPresenter.setAdClosedNotifyListener(nonNullActivity, Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                    getString(R.string.notify_added, getString(R.string.object_photo)), Snackbar.LENGTH_SHORT))

            savePhotoFromUri(data.data)
        }
        AdPresenter.loadInterstitialAd(nonNullActivity)
    }

    /**
     * Calls onPickedSuccessfully with an empty list first. That adds no images and sets no
     * snackbar; it only applies the activity theme again before the picker opens.
     */
    private fun pickImages(activity: Context) {
        val mSelected = ArrayList<ImageEntry>()

        pickListener!!.onPickedSuccessfully(mSelected)

        val numPics = ActivityMain.photoList.size
        // The picker limit is whatever remains of 1000. With 300 photos the limit is 700, with
        // 1000 it is 0, and above 1000 it goes back to 1000.
        val limit = if (numPics <= 1000) 1000 - numPics else 1000

        // The light album theme is used only when the dark theme is off and themeBackground is not
        // 1. In every other case the night theme is used.
        val theme = if (!AbstractActivity.isDarkTheme && AbstractActivity.themeBackground != 1)
            R.style.photo_album_theme
        else
            R.style.photo_album_theme_night
        ActivityEntry.isSaveIgnored = true
        DialogPinLock.ignoreNextLock = true
        Picker.Builder(activity, pickListener!!, theme)
                .setPickMode(Picker.PickMode.MULTIPLE_IMAGES)
                .disableCaptureImageFromCamera()
                .setBackBtnInMainActivity(true)
                .setVideosEnabled(false)
                .setLimit(limit)
                .build()
                .startActivity()
    }

    /**
     * Clears the shared list and the local list together. Whether there were photos before is
     * passed on for the visibility change, and the grid is then hidden outright.
     */
    private fun removeAllImages() {
        ActivityMain.photoList.clear()
        val hadPics = pathList.size > 0
        pathList.clear()
        gridAdapter!!.notifyDataSetChanged()
        DialogLocationEditor.updateListVisibility(nonNullActivity, imageGrid,
                layout!!.findViewById(R.id.photos_missing), hadPics, false)
        imageGrid.visibility = View.GONE
        val snackbar = Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                getString(R.string.notify_removed, getString(R.string.object_photos)), Snackbar.LENGTH_SHORT)
        CommonMethods.applyFontToSnackbar(nonNullActivity, snackbar)
    }

    /**
     * Copies the content behind a picked Uri into a new file in the cache folder. The file path
     * goes into both lists, and the original Uri is stored in CommonMethods.photoListUris under
     * that path.
     */
    @Throws(IOException::class)
    private fun savePhotoFromUri(data: Uri?) {
        val file = createImageFile(nonNullActivity, true)
        val input = nonNullActivity.contentResolver.openInputStream(data!!)
        val output = FileOutputStream(file)
        if (input != null) {
            GoogleDriveRESTApi.copyFile(input, output)
        }
        output.flush()
        output.close()
        pathList.add(file.path)
        ActivityMain.photoList.add(file.path)
        CommonMethods.photoListUris[file.path] = data

        gridAdapter!!.notifyDataSetChanged()

        // A size of 1 means the list has just gone from empty to non-empty. Only then does the
        // grid replace the empty-state view.
        if (pathList.size == 1) {
            DialogLocationEditor.updateListVisibility(nonNullActivity, imageGrid,
                    layout!!.findViewById(R.id.photos_missing), pathList.size == 1, pathList.size > 0)
        }
    }

    /**
     * Each click updates the radio buttons at once. After 400 ms it stores the index under
     * "external_storage", closes the dialog and confirms with a snackbar.
     */
    private fun selectStorage(v: View, radioButtons: ArrayList<RadioButton>, storage: Int, alertDialog: AlertDialog) {
        v.setOnClickListener {
            checkRadioButtons(radioButtons, storage)
            radioButtons[storage].isChecked = true
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                val editor = PreferenceManager.getDefaultSharedPreferences(nonNullActivity).edit()
                editor.putInt("external_storage", storage)
                editor.apply()
                alertDialog.dismiss()
                val snackbar = Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                        getString(R.string.notify_changed, getString(R.string.storage)), Snackbar.LENGTH_SHORT)
                CommonMethods.applyFontToSnackbar(nonNullActivity, snackbar)
            }, 400)
        }

    }

    /**
     * Connects five radio rows. Rows 1 to 4 follow the volumes returned by getExternalFilesDirs in
     * order, and row 5 (index 4) is wired every time regardless of how many volumes exist.
     */
    private fun setupStorageDialog(alertDialog: AlertDialog, dialogLayout: View) {
        val externalStorageVolumes: Array<File?> = ContextCompat.getExternalFilesDirs(nonNullActivity.applicationContext, null)
        val radioButtons = ArrayList<RadioButton>()
        radioButtons.add(dialogLayout.findViewById(R.id.rb_storage_1))
        radioButtons.add(dialogLayout.findViewById(R.id.rb_storage_2))
        radioButtons.add(dialogLayout.findViewById(R.id.rb_storage_3))
        radioButtons.add(dialogLayout.findViewById(R.id.rb_storage_4))
        radioButtons.add(dialogLayout.findViewById(R.id.rb_storage_5))
        val prefs = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
        // With nothing stored yet, the default index is 0, which is the first volume.
        val selectedStorage = prefs.getInt("external_storage", 0)

        selectStorage(dialogLayout.findViewById(R.id.rl_storage_5), radioButtons,
                4, alertDialog)
        if (4 == selectedStorage) {
            radioButtons[4].isChecked = true
        }
        for (i in externalStorageVolumes.indices) {
            try {
                when (i) {
                    0 -> loadStorage(externalStorageVolumes, i, selectedStorage, R.id.lbl_storage_1, R.id.rl_storage_1, -1,
                            radioButtons, alertDialog, dialogLayout)
                    1 -> loadStorage(externalStorageVolumes, i, selectedStorage, R.id.lbl_storage_2, R.id.rl_storage_2, R.id.v_storage_1_divider,
                            radioButtons, alertDialog, dialogLayout)
                    2 -> loadStorage(externalStorageVolumes, i, selectedStorage, R.id.lbl_storage_3, R.id.rl_storage_3, R.id.v_storage_2_divider,
                            radioButtons, alertDialog, dialogLayout)
                    3 -> loadStorage(externalStorageVolumes, i, selectedStorage, R.id.lbl_storage_4, R.id.rl_storage_4, R.id.v_storage_3_divider,
                            radioButtons, alertDialog, dialogLayout)
                }

                // The saved index is checked again here. This also covers a row whose volume had
                // too few parent directories to show it.
                if (i == selectedStorage) {
                    radioButtons[i].isChecked = true
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * If permission is already available the camera starts at once. Otherwise
     * onRequestPermissionsResult starts it after the permission is granted.
     */
    private fun takePhoto() {
        if (PermissionRequest.requestPermission(nonNullActivity, Manifest.permission.CAMERA, PermissionRequest.CAMERA_PERMISSION, this)) {
            dispatchTakePictureIntent()
        }
    }

    private fun takePhotoResult() {
        // A missing or empty path shows the empty-message snackbar instead of adding anything. In
        // both cases an interstitial ad is loaded afterwards.
        if (currentPhotoPath != null && currentPhotoPath!!.isNotEmpty()) {
            pathList.add(currentPhotoPath!!)
            ActivityMain.photoList.add(currentPhotoPath!!)
            CommonMethods.photoListUris[currentPhotoPath!!] = currentPhotoUri

            gridAdapter!!.notifyDataSetChanged()

            if (pathList.size == 1) {
                DialogLocationEditor.updateListVisibility(nonNullActivity, imageGrid,
                        layout!!.findViewById(R.id.photos_missing), pathList.size == 1, pathList.size > 0)
            }

            AdPresenter.setAdClosedNotifyListener(nonNullActivity, Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                    getString(R.string.notify_added, getString(R.string.object_photo)), Snackbar.LENGTH_SHORT))
        } else {
            AdPresenter.setAdClosedNotifyListener(nonNullActivity, Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                    getString(R.string.empty_message, getString(R.string.object_photo).lowercase()), Snackbar.LENGTH_SHORT))
        }
        AdPresenter.loadInterstitialAd(nonNullActivity)
    }

    /**
     * This inner class receives results from the in-app Picker and works directly on the enclosing
     * dialog's lists and views. It must be created after layout is inflated, because its init
     * block reads layout.
     */
    inner class MyPickListener : Picker.PickListener {

        init {
            imageGrid = layout!!.findViewById(R.id.picture_grid)
        }

        /**
         * When picking is cancelled, the activity theme is applied again. Any failure while doing
         * so is only printed.
         */
        override fun onCancel() {
            try {
                (nonNullActivity as AbstractActivity).setActivityTheme()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Adds the images one by one. If one throws, the images added before it stay, and the
         * error snackbar replaces the added message and the ad load.
         */
        override fun onPickedSuccessfully(images: ArrayList<ImageEntry>) {
            try {
                for (i in images.indices) {
                    val imagePath = images[i].path
                    addImage(imagePath)
                }
                AnalyticsTracker.sendStat(nonNullActivity.application, "entry",
                        "Photos added")

                // More than one image gives the plural message, exactly one gives the singular,
                // and an empty list gives neither and loads no ad.
                if (images.size > 1) {
                    AdPresenter.setAdClosedNotifyListener(nonNullActivity, Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                            getString(R.string.notify_added, getString(R.string.object_photos)), Snackbar.LENGTH_SHORT))
                    AdPresenter.loadInterstitialAd(nonNullActivity)
                } else if (images.size != 0) {
                    AdPresenter.setAdClosedNotifyListener(nonNullActivity, Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                            getString(R.string.notify_added, getString(R.string.object_photo)), Snackbar.LENGTH_SHORT))
                    AdPresenter.loadInterstitialAd(nonNullActivity)
                }
                (nonNullActivity as AbstractActivity).setActivityTheme()
            } catch (e: Exception) {
                e.printStackTrace()
                CommonMethods.applyFontToSnackbar(nonNullActivity, Snackbar.make(nonNullActivity.findViewById(android.R.id.content),
                        R.string.image_error, Snackbar.LENGTH_LONG))
            }

        }

        /**
         * Adds the path to the shared list first and then to pathList, so both stay in the same
         * order. No Uri is recorded for picker paths, unlike the camera and content-picker flows.
         */
        private fun addImage(path: String?) {
            ActivityMain.photoList.add(path!!)
            pathList.add(path)
            gridAdapter!!.notifyDataSetChanged()
            val numPics = pathList.size
            if (numPics == 1) {
                DialogLocationEditor.updateListVisibility(
                        nonNullActivity, imageGrid, layout!!
                        .findViewById(R.id.photos_missing), pathList.size == 1, pathList.size > 0)
            }
        }
    }

    companion object {

        /**
         * Request code for the camera flow, matched in onActivityResult.
         */
        private const val REQUEST_TAKE_PHOTO = 1

        @Throws(IOException::class)
        fun createImageFile(activity: FragmentActivity, isCache: Boolean): File {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val imageFileName = "JPEG_" + timeStamp + "_"
            // Content-picker copies go to the cache folder, while camera shots go to the photo
            // folder. Both folders come from CommonMethods.
            val storageDir: File = if (isCache) {
                File(CommonMethods.getCacheDir(activity))
            } else {
                File(CommonMethods.getPhotoDir(activity))
            }

            val image = File.createTempFile(
                    imageFileName, /* prefix */
                    ".jpg", /* suffix */
                    storageDir      /* directory */
            )
            // The file is only marked for deletion when the VM exits. It stays on disk while the
            // app is running.
            image.deleteOnExit()
            return image
        }

        /**
         * This overload starts the picker from the dialog itself, so result 102 comes back to this
         * dialog's onActivityResult.
         */
        fun pickSAFImages(context: FullScreenDialog, isMultiSelect: Boolean) {
            DialogPinLock.ignoreNextLock = true
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // EXTRA_ALLOW_MULTIPLE exists from API 18 (JELLY_BEAN_MR2). On earlier versions the
            // picker allows only one image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (isMultiSelect) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            }
            intent.type = "image/*"
            context.startActivityForResult(intent, 102)
        }

        /**
         * Same intent as the overload above, but started from an activity, so the 102 result goes
         * to that activity's onActivityResult instead of this dialog's.
         */
        fun pickSAFImages(context: FragmentActivity, isMultiSelect: Boolean) {
            DialogPinLock.ignoreNextLock = true
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (isMultiSelect) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            }
            intent.type = "image/*"
            context.startActivityForResult(intent, 102)
        }
    }
}
