/*
 * Runs a full-screen drawing dialog around a SignaturePad. The user picks pen colors from a color
 * bar, can load a background image into the pad, and on finish the pad's bitmap is saved and
 * appended to ActivityMain's photo list. onCreateView stores the inflated root in layout, and
 * saveBitmap and setBackgroundImage dereference it with !!, so they must only run after the view
 * exists. Background images arrive in one of two ways: on Q and up, through the storage access
 * picker whose result reaches onActivityResult; below Q, through the Picker library once storage
 * permission is granted. The companion's color-bar helpers hold no state of their own. The caller
 * passes in the selection maps and a desc key, and every entry is read and written under that key.
 */
package dialogs.misc.entry

import activities.ActivityMain

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.material.snackbar.Snackbar
import com.pavelsikun.vintagechroma.OnColorSelectedListener

import dialogs.FullScreenDialog
import dialogs.misc.form_builder.fields.DialogFieldEditor
import dialogs.misc.security.DialogPinLock

import interfaces.listeners.item_listeners.ItemClickListener

import java.io.FileOutputStream
import java.io.IOException

import kiosk.dialogs.kiosk_settings.DialogGradient

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import mirovan.tpsllc.peiggs.mirovan.R

import net.yazeed44.imagepicker.model.ImageEntry
import net.yazeed44.imagepicker.util.Picker

import utilities.app.BaseApp
import utilities.io.GoogleDriveRESTApi
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods
import utilities.misc.PermissionRequest

class DialogDraw : FullScreenDialog() {

  /**
   * Maps each desc to the indicator child of the currently selected preset swatch. A null value
   * means a color from the chroma picker is active, so no preset indicator needs deselecting.
   */
  private val lastColorMap = HashMap<String, View?>()
  /**
   * Remembers the last color chosen in the chroma picker for each desc, so the picker reopens on
   * that color instead of the default.
   */
  private val lastCustomColorMap = HashMap<String, Int>()
  /**
   * Set in onCreateView and read with !! elsewhere; calling saveBitmap or setBackgroundImage
   * before inflation throws.
   */
  private var layout: View? = null

  override fun getMenuID(): Int =
    R.menu.menu_draw

  override fun getTitleID(): Int =
    R.string.drawing

  /**
   * Both branches end in setBackgroundImage. On Q and up the result comes back through
   * onActivityResult. Below Q, the ItemClickListener wrapped in ImageListener receives the picked
   * path.
   */
  private fun getImage() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      DialogPhotoSelector.pickSAFImages(this, false)
    }
    else {
      val listener = object : ItemClickListener {
        override fun itemClicked(item: String) {
          setBackgroundImage(item)
        }
      }
      val mSelected = ArrayList<ImageEntry>()
      val pickListener = DialogFieldEditor.ImageListener(nonNullActivity, listener)
      pickListener.onPickedSuccessfully(mSelected)
      DialogPinLock.ignoreNextLock = true
      Picker.Builder(nonNullActivity, pickListener, R.style.photo_album_theme)
          .setPickMode(Picker.PickMode.SINGLE_IMAGE)
          .disableCaptureImageFromCamera()
          .setBackBtnInMainActivity(true)
          .setVideosEnabled(false)
          .build()
          .startActivity()
    }
  }

  /**
   * An empty pad saves nothing and shows no snackbar. The file write and list append run in a
   * GlobalScope coroutine, so the snackbar appears without waiting for the save to finish.
   */
  private fun saveBitmap() {
    val pad = layout!!.findViewById<View>(R.id.signature_pad) as SignaturePad
    if (!pad.isEmpty) {
      GlobalScope.launch {
        val savedPhoto = CommonMethods.saveBitmap(nonNullActivity, pad.getTransparentSignatureBitmap(true))
        ActivityMain.getPhotoList().add(savedPhoto)
      }
      CommonMethods.applyFontToSnackbar(
          nonNullActivity,
          Snackbar.make(
              nonNullActivity.findViewById(android.R.id.content),
              getString(
                  R.string.notify_saved,
                  getString(R.string.drawing)
              ),
              Snackbar.LENGTH_SHORT
          )
      )
    }
  }

  /**
   * The toast is shown immediately, before Glide has loaded anything. The pad's bitmap is replaced
   * only later, when onResourceReady delivers the decoded image.
   */
  private fun setBackgroundImage(filePath: String?) {
    val pad = layout!!.findViewById<SignaturePad>(R.id.signature_pad)
    Toast.makeText(nonNullActivity, R.string.background_set, Toast.LENGTH_SHORT)
        .show()
    Glide.with(nonNullActivity)
        .load(filePath)
        .asBitmap()
        .into(object : SimpleTarget<Bitmap>() {
          override fun onResourceReady(
            resource: Bitmap,
            glideAnimation: GlideAnimation<in Bitmap>
          ) {
            pad.signatureBitmap = resource
          }
        })
  }

  /**
   * Acts only on request code 102 with RESULT_OK. It copies the returned content URI's stream into
   * a newly created image file, then passes that file's path to setBackgroundImage, so Glide loads
   * a local file rather than the URI.
   */
  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    if (requestCode == 102) {
      if (resultCode == Activity.RESULT_OK) {
        try {
          data?.also { returnData ->
            val imgPath = returnData.data

            val imageFile = DialogPhotoSelector.createImageFile(nonNullActivity, true)
            val imageStream = activity!!.contentResolver.openInputStream(imgPath!!)
            val imageOStream = FileOutputStream(imageFile)
            imageStream?.let { instream ->
              GoogleDriveRESTApi.copyFile(instream, imageOStream)
            }

            setBackgroundImage(imageFile.path)
          }
        } catch (ex: IOException) {
          // An IOException from opening, creating or copying the file ends here with a generic
          // error toast, and the background is left unchanged.
          Toast.makeText(nonNullActivity, getString(R.string.general_error), Toast.LENGTH_SHORT).show()
          ex.printStackTrace()
        }
      }
    }
  }

  /**
   * This is the second half of the below-Q background flow: when the storage request made in
   * onOptionsItemSelected is granted, the image picker opens here. Denial, or an empty result
   * array, does nothing.
   */
  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == PermissionRequest.IMAGE_STORAGE_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      getImage()
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Must be assigned before setupColorBar, which looks up the pad and swatches inside this view.
    layout = inflater.inflate(R.layout.dialog_drawing, container, false)

    hideKeyboard(nonNullActivity)

    // In kiosk mode setupColorBar returns at once, so the color bar is never made visible and no
    // color listeners are attached.
    setupColorBar(nonNullActivity, layout, lastColorMap, lastCustomColorMap, "")

    AnalyticsTracker.sendStat(nonNullActivity.application, "drawing", "Dialog opened")

    return layout
  }

  /**
   * Both handled items return true. Any other item falls through to the superclass.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.action_finish -> {
        saveBitmap()
        AnalyticsTracker.sendStat(nonNullActivity.application, "drawing", "Drawing saved")
        // finish runs right after the save is launched and does not wait for the coroutine to
        // write the file.
        finish()
        return true
      }
      R.id.action_background -> {
        AnalyticsTracker.sendStat(nonNullActivity.application, "drawing", "Background set")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          getImage()
        }
        else {
          // Below Q, the picker needs storage permission first. If it is not granted yet, getImage
          // is not called from here. Request code IMAGE_STORAGE_PERMISSION is passed along with
          // this fragment.
          if (PermissionRequest.requestPermission(
                  nonNullActivity,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionRequest.IMAGE_STORAGE_PERMISSION,
                  this
              )
          ) {
            getImage()
          }
        }
        return true
      }
      else -> {
        return super.onOptionsItemSelected(item)
      }
    }
  }

  override fun onResume() {
    super.onResume()

    // make sure the keyboard doesn't appear
    hideKeyboard(nonNullActivity)
  }

  companion object {

    /**
     * The view must be a RelativeLayout whose first child is the selection indicator. For example,
     * tapping red and then blue clears isSelected on red's indicator, sets it on blue's, and
     * stores blue's indicator under desc. The previous indicator is only deselected, not hidden.
     */
    internal fun selectColor(
      view: View?,
      lastColorMap: HashMap<String, View?>,
      desc: String
    ) {
      val root = view as RelativeLayout
      root.getChildAt(0)
          .visibility = View.VISIBLE
      lastColorMap[desc]
          ?.also { lastView ->
            if (lastView != root.getChildAt(0)) {
              lastView.isSelected = false
            }
          }
      root.getChildAt(0)
          .isSelected = true
      lastColorMap[desc] = root.getChildAt(0)
    }

    /**
     * Opens the chroma picker from the draw_color_pick view. The chosen color sets the pen, tints
     * the picker icon, and switches the bar into custom-color mode for this desc.
     */
    private fun setColorPicker(
      context: FragmentActivity,
      view: View,
      signaturePad: SignaturePad,
      lastColorMap: HashMap<String, View?>,
      lastCustomColorMap: HashMap<String, Int>,
      desc: String
    ) {
      val colorPick = view.findViewById<View>(R.id.draw_color_pick)
      colorPick.setOnClickListener { v ->
        val lastColor: Int
        lastColor = if (lastCustomColorMap[desc] != null) {
          lastCustomColorMap[desc]!!
        }
        else {
          -0x1000000
        }
        DialogGradient.showChromaPicker(context, lastColor, object : OnColorSelectedListener {
          override fun onColorSelected(color: Int) {
            signaturePad.setPenColor(color)

            // If the entry is already null because a custom color was active, the safe call does
            // nothing.
            if (lastColorMap.containsKey(desc)) {
              lastColorMap[desc]
                  ?.isSelected = false
            }
            // setTint needs Lollipop. Older versions fall back to a SRC_IN color filter with the same
            // color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              (v as ImageView).drawable
                  .setTint(color)
            }
            else {
              (v as ImageView).drawable
                  .setColorFilter(
                      color,
                      PorterDuff.Mode.SRC_IN
                  )
            }
            // Storing null means the next preset tap in selectColor finds no previous indicator to
            // deselect. The picker icon keeps its custom tint.
            lastCustomColorMap[desc] = color
            lastColorMap[desc] = null
          }
        })
      }
    }

    /**
     * The color argument is a color resource id, not a color value. It tints the swatch background
     * once at setup and is resolved again on every click to set the pen color.
     */
    private fun setDrawingColor(
      activity: Activity,
      view: View,
      lastColorMap: HashMap<String, View?>,
      signaturePad: SignaturePad,
      color: Int,
      desc: String
    ) {
      DrawableCompat.setTint(
          DrawableCompat.wrap(
              view.background
          ),
          ContextCompat.getColor(
              activity,
              color
          )
      )

      view.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          signaturePad.setPenColor(ContextCompat.getColor(activity, color))
          selectColor(view, lastColorMap, desc)
        }
      })
    }

    /**
     * Simulate a color bar for selecting paint colors
     *
     * @param context The activity that calls this method
     * @param view    The layout root
     */
    fun setupColorBar(
      context: FragmentActivity,
      view: View?,
      lastColorMap: HashMap<String, View?>,
      lastCustomColorMap: HashMap<String, Int>,
      desc: String
    ) {
      // Kiosk mode leaves the bar in its inflated state, with no listeners and no initial
      // selection recorded.
      if (BaseApp.isKiosk) {
        return
      }

      // view must not be null here; the !! throws otherwise.
      val ll_color_bar = view!!.findViewById<View>(R.id.ll_color_bar)
      ll_color_bar.visibility = View.VISIBLE

      val signaturePad = view.findViewById<SignaturePad>(R.id.signature_pad)

      /* Regular color */
      view.findViewById<View>(R.id.draw_color_1)
          .setOnClickListener {
            // The first swatch uses the theme's primary_text_color attribute instead of a fixed
            // resource, so the pen color follows the current theme.
            signaturePad.setPenColor(CommonMethods.getColor(context, R.attr.primary_text_color))

            val colorView = view.findViewById<View>(R.id.draw_color_1)
            selectColor(colorView, lastColorMap, desc)
          }
      // Records the first swatch's indicator as the initial selection, so the first preset tap
      // deselects it. Its isSelected flag is not set here.
      lastColorMap[desc] = (view.findViewById<View>(R.id.draw_color_1) as RelativeLayout).getChildAt(0)

      /* Delete the drawing */
      view.findViewById<View>(R.id.iv_clear_drawing)
          .setOnClickListener { signaturePad.clear() }

      // Below Lollipop, the first swatch's background is tinted with the theme's icon_tint
      // attribute through DrawableCompat.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        val colorView = view.findViewById<View>(R.id.draw_color_1)
        DrawableCompat.setTint(
            DrawableCompat.wrap(colorView.background),
            CommonMethods.getColor(context, R.attr.icon_tint)
        )
      }

      // Each preset call tints its swatch and wires a click that sets the pen color and moves the
      // selection. All six share the same maps and desc.
      setDrawingColor(
          context,
          view.findViewById(R.id.draw_color_2),
          lastColorMap,
          signaturePad,
          R.color.red_800,
          desc
      )

      setDrawingColor(
          context,
          view.findViewById(R.id.draw_color_3),
          lastColorMap,
          signaturePad,
          R.color.purple_800,
          desc
      )

      setDrawingColor(
          context,
          view.findViewById(R.id.draw_color_4),
          lastColorMap,
          signaturePad,
          R.color.blue_800,
          desc
      )

      setDrawingColor(
          context,
          view.findViewById(R.id.draw_color_5),
          lastColorMap,
          signaturePad,
          R.color.green_800,
          desc
      )

      setDrawingColor(
          context,
          view.findViewById(R.id.draw_color_6),
          lastColorMap,
          signaturePad,
          R.color.yellow_800,
          desc
      )

      setDrawingColor(
          context,
          view.findViewById(R.id.draw_color_7),
          lastColorMap,
          signaturePad,
          R.color.pink_500,
          desc
      )

      // The custom picker is wired last and reads the same maps, so choosing a color there clears
      // whichever preset is selected.
      setColorPicker(context, view, signaturePad, lastColorMap, lastCustomColorMap, desc)
    }
  }
}
