/*
 * Fills a postcard layout with a log entry's text, place, rating and up to two photos, then turns
 * it into a shareable image. Call setupPostcard first to fill the view. sharePostcard then draws
 * the ll_postcard view into a bitmap and scales it so its longer side is 800 pixels. It writes
 * that bitmap as a JPEG into the cache directory and passes it to either the Facebook share dialog
 * or a system app chooser. When the Facebook dialog cannot show, the saved file goes to the
 * chooser instead, and a checkbox decides whether the same file is also uploaded to Firebase
 * storage.
 */
package utilities.misc

import activities.abstracts.AbstractActivity
import activities.utilities.entry.EntryTextFormatter

import adapters.AdapterPhotos

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog

import database.LogEntry

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import mirovan.tpsllc.peiggs.mirovan.R

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.jsoup.Jsoup
import org.jsoup.safety.Whitelist

import utilities.io.FirebaseStorageUtils

object SharePostCard {
    private fun getBitmapFromView(view: View): Bitmap {
        // The view must already be laid out, because its current width and height set the bitmap
        // size.
        val returnedBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)

        //Draw the view inside the Bitmap
        val canvas = Canvas(returnedBitmap)

        // Get the view's background
        val bgDrawable = view.background
        // The background is drawn first so that the view's own content is painted over it.
        bgDrawable.draw(canvas)
        // draw the view on the canvas
        view.draw(canvas)

        // return the bitmap
        return reduceBitmapSize(returnedBitmap)
    }

    private fun postToFacebook(context: FragmentActivity, bitmap: Bitmap, file: File) {
        val shareDialog = ShareDialog(context)
        // The dialog is used only when it reports that it can display photo content.
        if (ShareDialog.canShow(SharePhotoContent::class.java)) {
            val sharePhoto = SharePhoto.Builder()
                    .setBitmap(bitmap)
                    .build()
            val sharePhotoContent = SharePhotoContent.Builder()
                    .addPhoto(sharePhoto)
                    .build()

            shareDialog.show(sharePhotoContent)
        } else {
            // The fallback shares the JPEG file rather than the bitmap, because the chooser passes
            // the image by content URI.
            shareToApps(context, file)
            AnalyticsTracker.sendStat(context.application, "postcard", "Facebook failed to load")
        }
    }

    /**
     * Keeps the aspect ratio while setting the longer side to 800, so smaller images are enlarged.
     * For example, 1600x1200 gives a ratio of 1.333 and becomes 800x600. A square or portrait
     * image is fitted by height, so 600x900 (ratio 0.667) becomes 533x800.
     */
    private fun reduceBitmapSize(image: Bitmap): Bitmap {
        val maxSize = 800
        val width = image.width
        val height = image.height

        val bitmapRatio = width.toFloat() / height.toFloat()

        val width2: Int
        val height2: Int

        if (bitmapRatio > 1) {
            width2 = maxSize
            height2 = (width2 / bitmapRatio).toInt()
        } else {
            height2 = maxSize
            width2 = (height2 * bitmapRatio).toInt()
        }
        return Bitmap.createScaledBitmap(image, width2, height2, true)
    }


    /**
     * createTempFile appends a unique suffix to the name, so two saves in the same second get
     * different files.
     */
    private fun saveBitmapToFile(activity: FragmentActivity, bitmap: Bitmap): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"

        val storageDir = File(CommonMethods.getCacheDir(activity))

        val tmpFileLocation = File.createTempFile(imageFileName, ".jpg", storageDir)
        FileOutputStream(tmpFileLocation).use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
        }

        // The file is only marked for deletion when the JVM exits, so it stays available to the
        // share target until then.
        tmpFileLocation.deleteOnExit()

        return tmpFileLocation
    }


    /**
     * A null path list leaves the photo area untouched, while an empty string hides it. If the
     * JSON is malformed or the array is empty, getString throws, and the catch only prints the
     * error. At most the first two paths are shown, and the second image view is made visible only
     * when a second path exists.
     */
    private fun setPostcardPhotos(context: Context, view: View, entry: LogEntry) {
        try {
            val jsonPhotoPaths = entry.jsonPhotoPaths
            if (jsonPhotoPaths != null) {
                if (jsonPhotoPaths.isNotEmpty()) {
                    val photoArea = view.findViewById<LinearLayout>(R.id.ll_photos)
                    photoArea.visibility = View.VISIBLE

                    val jsonPhotos = JSONArray(jsonPhotoPaths)
                    val photo1Path = jsonPhotos.getString(0)
                    Glide.with(context).load(AdapterPhotos.getPhotoPath(context, photo1Path)).centerCrop().dontAnimate()
                            .priority(Priority.IMMEDIATE).into(view.findViewById<ImageView>(R.id.img_postcard_1))

                    if (jsonPhotos.length() > 1) {
                        val photo2Path = jsonPhotos.getString(1)
                        Glide.with(context).load(AdapterPhotos.getPhotoPath(context, photo2Path)).centerCrop().dontAnimate()
                                .priority(Priority.IMMEDIATE).into(view.findViewById<ImageView>(R.id.img_postcard_2))
                        view.findViewById<View>(R.id.img_postcard_2).visibility = View.VISIBLE
                    }
                } else {
                    val photoArea = view.findViewById<LinearLayout>(R.id.ll_photos)
                    photoArea.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun shareToApps(context: FragmentActivity, file: File) {
        // The work runs in a GlobalScope coroutine, so this method returns before the chooser
        // starts. Any failure there is only printed and never reaches the caller.
        GlobalScope.launch {
            try {
                // The authority string has to match a FileProvider declared for the app, and the
                // file has to sit in a directory that provider exposes.
                val bmpUri = FileProvider.getUriForFile(context, "journald.com.techproductstrategy.www.fileprovider", file)
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    // Without the read grant, the receiving app could not open the content URI.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    type = "image/*"
                    putExtra(Intent.EXTRA_STREAM, bmpUri)
                    putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.someone_shared))
                }

                context.startActivityForResult(Intent.createChooser(
                        shareIntent, context.getString(R.string.sharing_client)), 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * With one share item, the header is the entry type and the body is the formatted item. With
     * two or more, the first item becomes the header after Jsoup strips all HTML with an empty
     * whitelist, and the second becomes the body. With none, only the header is set. A null entry
     * throws at the first !! it reaches, and the catch prints it, so the fields after that point
     * stay unset.
     */
    fun setupPostcard(context: FragmentActivity, entry: LogEntry?, view: View, shareList: ArrayList<String>) {
        try {
            if (shareList.isNotEmpty()) {
                if (shareList.size == 1) {
                    view.findViewById<TextView>(R.id.lbl_postcard_header).text = entry!!.type
                    view.findViewById<TextView>(R.id.lbl_postcard_body).text = EntryTextFormatter.formatOutput(shareList[0])
                } else {
                    view.findViewById<TextView>(R.id.lbl_postcard_header).text = Jsoup.clean(shareList[0], Whitelist.none())
                    view.findViewById<TextView>(R.id.lbl_postcard_body).text = EntryTextFormatter.formatOutput(shareList[1])
                }
            } else {
                view.findViewById<TextView>(R.id.lbl_postcard_header).text = entry!!.type
            }

            // The place is shown only when it is non-empty and the coordinates are not both
            // exactly zero.
            if (entry != null && entry.place?.isNotEmpty() == true && (entry.latitude != 0.0 || entry.longitude != 0.0)) {
                view.findViewById<TextView>(R.id.lbl_place).text = entry.place
                view.findViewById<View>(R.id.ll_place).visibility = View.VISIBLE
            }

            // A themeBackground of 0 gives the card a fixed color instead of its layout
            // background.
            if (AbstractActivity.themeBackground == 0)
                view.findViewById<LinearLayout>(R.id.ll_postcard).setBackgroundColor(ContextCompat.getColor(context, R.color.old_1))

            setPostcardPhotos(context, view, entry!!)
            // The rating bar appears only for a positive star level.
            if (entry.starLevel > 0) {
                view.findViewById<RatingBar>(R.id.ratings_bar_detail).rating = entry.starLevel.toFloat()
                view.findViewById<RatingBar>(R.id.ratings_bar_detail).visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sharePostcard(context: FragmentActivity, viewPostcard: View, isToFB: Boolean) {
        val shareView = viewPostcard.findViewById<View>(journald.com.techproductstrategy.www.R.id.ll_postcard)

        // The bitmap and file are created before either share path, so both paths and the upload
        // use the same image.
        val recordBitmap = getBitmapFromView(shareView)
        val file = saveBitmapToFile(context, recordBitmap)

        if (isToFB) {
            AnalyticsTracker.sendStat(context.application, "postcard", "Postcard shared to Facebook")
            postToFacebook(context, recordBitmap, file)
        } else {
            AnalyticsTracker.sendStat(context.application, "postcard", "Postcard shared to apps")
            shareToApps(context, file)
        }

        // Upload postcard
        val shareToJournald = viewPostcard.findViewById<CheckBox>(R.id.cb_share_postcard_with_us)
        // The upload happens whether or not the share succeeded.
        if (shareToJournald.isChecked) {
            FirebaseStorageUtils.uploadFileToFirebase(context, file, "public/postcard/", true)
        }
        // This flag is written on every call, no matter which target was chosen or how the share
        // turned out.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("postcard_shared", true).apply()
    }
}
