/*
 * Renders log entries into a PDF through the Android print framework, either one prepared view as
 * it stands or many entries drawn one after another into a shared layout. The three public entry
 * points reset the shared companion state, choose a root view and hand a ViewPrintAdapter to the
 * PrintManager. For many entries, onWrite first preloads icons and photos with Glide, then runs a
 * chain of delayed callbacks on the main thread: fill the layout with one entry, draw it to one or
 * more PDF pages, and move on. The last entry sets isFinished, and the next callback then writes
 * the document and reports the pages. Because the state lives in the companion, a print started
 * before another ends resets that one's counters.
 */
package utilities.io

import activities.ActivityEntryDetails
import activities.abstracts.AbstractActivity
import adapters.AdapterPhotos
import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import database.LogEntry
import io.realm.Realm
import io.realm.RealmResults
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Calendar
import mirovan.tpsllc.peiggs.mirovan.R
import org.json.JSONArray
import utilities.misc.AdPresenter
import utilities.misc.CommonMethods

class ExportPDF {

    /**
     * Shared by the public functions and every adapter instance, so each print resets it through
     * initPrint before creating an adapter.
     */
    companion object Export {
        /**
         * Must be assigned before a multi-entry print's onWrite runs, since preloadIcons and
         * loadEntry read it directly.
         */
        lateinit var entries: RealmResults<LogEntry>
        /**
         * Number of entries in the job; viewToPDF compares the current index against entryCount -
         * 1 to detect the last entry.
         */
        private var entryCount = 1
        /**
         * Next page index passed to startPage; it is reset to 1 in onLayout and incremented once
         * per drawn page.
         */
        var pageCount = 1
        var isFinished = false
        var isSinglePDF = false
        /**
         * Weak, so holding the settings layout here does not keep it alive; printManyPDFS hides it
         * and onFinish shows it again.
         */
        var exportImportLayout: WeakReference<View>? = null

        private fun initPrint() {
            entryCount = 1
            pageCount = 1
            isFinished = false
            isSinglePDF = false
        }

        /**
         * The null-safe calls let this run on layouts that contain no map.
         */
        private fun hideMap(view: View) {
            val map = view.findViewById<View>(R.id.map)
            val cvMap = view.findViewById<View>(R.id.cv_map)
            cvMap?.visibility = View.GONE
            map?.visibility = View.GONE
        }

        /**
         * Restores the map only when the "hide_map" preference is false, so a user who hid the map
         * still sees it hidden after printing.
         */
        private fun showMap(context: Context, view: View) {
            val map = view.findViewById<View>(R.id.map)
            val cvMap = view.findViewById<View>(R.id.cv_map)
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val hideMap = prefs.getBoolean("hide_map", false)
            if (!hideMap) {
                cvMap?.visibility = View.VISIBLE
                map?.visibility = View.VISIBLE
            }
        }

        fun printManyPDFS(
            context: FragmentActivity,
            parentView: View,
            entries: RealmResults<LogEntry>
        ) {
            initPrint()
            entryCount = 1
            pageCount = 1
            isFinished = false
            isSinglePDF = false
            this.entries = entries
            // With 3 entries, entryCount becomes 3, so the entry at index 2 is treated as the last
            // one.
            entryCount = this.entries.size

            val llExportImportSettings = parentView.findViewById<LinearLayout>(R.id.ll_export_settings)
            exportImportLayout = WeakReference(llExportImportSettings)
            exportImportLayout!!.get()?.visibility = View.GONE
            val printManager =
                (context as AbstractActivity).firstContext!!.getSystemService(Context.PRINT_SERVICE) as PrintManager
            val jobName = "print_entries_pdf"
            // The adapter draws into ll_test; entries are loaded into it one at a time, and it is
            // not the visible parent itself.
            val printAdapter = ViewPrintAdapter(context, parentView.findViewById(R.id.ll_test) as LinearLayout)

            printManager.print(jobName, printAdapter, null)
        }

        /**
         * Prints the given view as a single PDF page set, with no entry loading or delay chain.
         */
        fun printPDFFromView(context: FragmentActivity, view: View) {
            initPrint()
            try {
                // Set after initPrint, which clears it, so onWrite takes the synchronous
                // single-view branch.
                isSinglePDF = true
                entryCount = 1
                val printManager = (context as AbstractActivity).firstContext
                    ?.getSystemService(Context.PRINT_SERVICE) as PrintManager
                val jobName = "print_entry_pdf"
                val printAdapter = ViewPrintAdapter(context, view)
                try {
                    printManager.print(jobName, printAdapter, null)
                } catch (ex: ActivityNotFoundException) {
                    ex.printStackTrace()
                    Toast.makeText(
                        context,
                        context.getString(R.string.general_error),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (ex: IllegalStateException) {
                ex.printStackTrace()
                Toast.makeText(
                    context,
                    context.getString(R.string.general_error),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        /**
         * Same multi-entry flow as printManyPDFS, but the layout is looked up in the activity
         * itself, and no settings layout is hidden here.
         */
        fun printSelectedPDFS(context: FragmentActivity, entries: RealmResults<LogEntry>) {
            initPrint()
            isSinglePDF = false
            this.entries = entries
            entryCount = this.entries.size

            val printManager =
                (context as AbstractActivity).firstContext!!.getSystemService(Context.PRINT_SERVICE) as PrintManager
            val jobName = "print_entries_pdf"
            val printAdapter = ViewPrintAdapter(context, context.findViewById(R.id.ll_pdf_layout) as LinearLayout)

            printManager.print(jobName, printAdapter, null)
        }

        /**
         * Holds the PDF document between onLayout and onWrite; the delayed callbacks write through
         * the callback and destination saved in onWrite.
         */
        class ViewPrintAdapter(private val context: FragmentActivity, private val view: View) :
            PrintDocumentAdapter() {
            /**
             * Created anew in each onLayout and set to null after finishPDF closes it, so pages
             * may only be added in between.
             */
            private var document: PrintedPdfDocument? = null
            private lateinit var callback: WriteResultCallback
            private lateinit var destination: ParcelFileDescriptor
            /**
             * Set by the layout cancel listener and by onFinish, it stops pending addPage
             * callbacks from drawing or writing.
             */
            private var isCanceled = false
            /**
             * Opened lazily on the first loadEntry and reused for all entries until onFinish
             * closes it.
             */
            private var printRealm: Realm? = null

            override fun onLayout(
                oldAttributes: PrintAttributes,
                newAttributes: PrintAttributes,
                cancellationSignal: CancellationSignal,
                callback: LayoutResultCallback,
                extras: Bundle
            ) {
                // Page size and margins follow the attributes chosen in the print dialog, and
                // pageCount restarts for the new document.
                document = PrintedPdfDocument(context, newAttributes)
                pageCount = 1
                if (cancellationSignal.isCanceled) {
                    callback.onLayoutCancelled()
                } else {
                    cancellationSignal.setOnCancelListener { isCanceled = true }
                    val dateFormat = DateFormat.getDateInstance(
                        DateFormat.SHORT,
                        AbstractActivity.locale
                    )
                    val date = dateFormat.format(Calendar.getInstance().time)
                    // Titles the document with today's date in the short style of
                    // AbstractActivity.locale.
                    val info = PrintDocumentInfo.Builder(context.getString(R.string.pdf_file_date, date))
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build()
                    // Passing true reports that the content changed, so the framework asks for a
                    // new write.
                    callback.onLayoutFinished(info, true)
                }
            }

            override fun onWrite(
                pages: Array<PageRange>,
                destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal,
                callback: WriteResultCallback
            ) {
                this.callback = callback
                this.destination = destination
                // Only reports the cancellation; the multi-entry chain checks the signal itself
                // before each step.
                cancellationSignal.setOnCancelListener { callback.onWriteCancelled() }
                // Single mode draws, writes and restores the map in one synchronous pass.
                if (isSinglePDF) {
                    hideMap(view)
                    viewToPDF(view, 0)
                    finishPDF(callback, destination)
                    showMap(context, view)
                } else {
                    // Gives Glide time to fetch images before the first entry is drawn; the wait
                    // grows with the number of distinct images.
                    val waitTime = preloadIcons()
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!cancellationSignal.isCanceled) {
                            loadEntry(0, view)
                            // Entry 0 is already loaded, so this first step waits 200 ms for the
                            // layout and then draws page 0.
                            addPage(0, 200L, view, cancellationSignal)
                        }
                    }, waitTime)
                }
            }

            /**
             * Each call draws the entry loaded before it, then either finishes or loads the next
             * entry and schedules itself again. With 3 entries it runs for indexes 0, 1 and 2 and
             * writes the PDF after drawing index 2.
             */
            private fun addPage(pageNumber: Int, waitTime: Long, view: View, cancellationSignal: CancellationSignal) {
                view.postDelayed({
                    if (!isCanceled && !cancellationSignal.isCanceled) {
                        viewToPDF(view, pageNumber)
                        // viewToPDF has just set isFinished if pageNumber was the last index.
                        if (isFinished) {
                            if (!isCanceled)
                                finishPDF(callback, destination)
                            isFinished = false
                        } else {
                            if (!isCanceled)
                                // A longer wait of 600 ms when the next entry has photo paths,
                                // otherwise 200 ms.
                                if (loadEntry(pageNumber + 1, view))
                                    addPage(pageNumber + 1, 600L, this.view, cancellationSignal) //wait for photo loading
                                else
                                    addPage(pageNumber + 1, 200L, this.view, cancellationSignal)
                        }
                    }
                }, waitTime)
            }

            /**
             * Queues preloads for each distinct icon and each entry's first photo, and returns how
             * long to wait before drawing. Deduplication uses the imageURIs list, so 3 entries of
             * the same type with no photos yield 1 URI and a 2000 ms wait.
             */
            private fun preloadIcons(): Long {
                val imageURIs = ArrayList<String>()
                for (entry in entries) {
                    val iconPath =
                        "file:///android_asset/icons/" + entry.file + "/icon/drawable-xxhdpi/icon.png"
                    if (!imageURIs.contains(iconPath)) {
                        Glide
                            .with(context)
                            .load(Uri.parse(iconPath))
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .priority(Priority.IMMEDIATE)
                            .preload()
                        imageURIs.add(iconPath)
                    }

                    try {
                        // get photos
                        val jsonPaths = entry.getJSONPhotoPaths()
                        // Only the first photo path is preloaded; a malformed JSON value is caught
                        // below and skips just that entry's photo.
                        if (jsonPaths != null && jsonPaths.isNotEmpty()) {
                            val paths = JSONArray(jsonPaths)
                            val firstPath = paths.getString(0)
                            val filePath = AdapterPhotos.getPhotoPath(context, firstPath)
                            if (!imageURIs.contains(filePath)) {
                                Glide
                                    .with(context)
                                    .load(filePath)
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .priority(Priority.IMMEDIATE)
                                    .preload()
                                imageURIs.add(filePath)
                            }
                        }
                    } catch (e: Exception) {e.printStackTrace()}
                }
                // Thresholds are strict, so exactly 10 URIs gives 2000 ms and 11 gives 5000 ms.
                return when {
                    imageURIs.size > 200 -> 10000L //10 seconds
                    imageURIs.size > 100 -> 8000L //8 seconds
                    imageURIs.size > 10 -> 5000L //5 seconds
                    else -> 2000L //2 seconds
                }
            }

            /**
             * Fills the shared layout with the entry at index pageNumber and returns whether it
             * has photo paths, which addPage uses to pick its delay.
             */
            private fun loadEntry(pageNumber: Int, view: View): Boolean {
                var photosExist = false
                if (!isCanceled && !entries.isEmpty()) {
                    val entry = entries[pageNumber]
                    val llDetails = view.findViewById<LinearLayout>(R.id.ll_details)
                    val llSegmentFields =
                        view.findViewById<LinearLayout>(R.id.ll_segments)
                    val rlPictures = view.findViewById<View>(R.id.rl_pictures)
                    // Clearing the old rows first keeps fields from the previous entry out of the
                    // next page.
                    rlPictures.visibility = View.GONE
                    llDetails.removeAllViews()
                    llSegmentFields.removeAllViews()
                    val editTexts = ArrayList<View>()
                    ActivityEntryDetails.readJSONData(
                        context,
                        view,
                        entry,
                        entry.getType(),
                        editTexts,
                        null,
                        entry.getJSONData(),
                        false,
                        null,
                        0,
                        null,
                        pageNumber
                    )
                    if (printRealm == null)
                        printRealm = Realm.getDefaultInstance()
                    val realm = printRealm!!
                    ActivityEntryDetails.loadExtras(context, entry, view, realm, editTexts)
                    // Any non-null photo path value counts, even one that holds no photos.
                    if (entry.getJSONPhotoPaths() != null)
                        photosExist = true
                }
                return photosExist
            }

            /**
             * Renders the view's current content into pageCount-numbered PDF pages, splitting tall
             * views. The page count uses integer division, so a height of 3000 gives 1 page scaled
             * down whole, while 4000 gives 2 pages of 2000 px each.
             */
            private fun viewToPDF(view: View, pageNumber: Int) {
                // crop the view into the pdf
                val freeSpace = 1896
                val pages = maxOf(1, view.height / freeSpace)
                for (i in 1..pages) {
                    val page = document!!.startPage(pageCount)
                    // The full view is drawn into a bitmap on every loop pass, and each pass keeps
                    // only its slice.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    val canvasView = Canvas(bitmap)
                    view.draw(canvasView)
                    var croppedBitmap: Bitmap? = null
                    val canvas = page.canvas
                    val maxX: Int
                    val rootViewBounds: Rect
                    //if view height is greater than page height, split into pages
                    if (pages > 1) {
                        // Slice i starts at (i - 1) / pages of the height, so with a height of
                        // 4000 and 2 pages, slice 2 covers rows 2000 to 3999.
                        croppedBitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            (bitmap.height * ((i - 1.toDouble()) * (1.toDouble() / pages))).toInt(),
                            bitmap.width,
                            (bitmap.height * (1.toDouble() / pages)).toInt()
                        )
                        maxX = croppedBitmap.width
                        val maxY = croppedBitmap.height
                        rootViewBounds = Rect(0, 0, maxX, maxY)
                    } else {
                        maxX = view.width
                        val maxY = view.height
                        rootViewBounds = Rect(0, 0, maxX, maxY)
                    }
                    val canvasWidth = canvas.width.toFloat()
                    val canvasHeight = canvas.height.toFloat()
                    val widthRatio = canvasWidth / rootViewBounds.width()
                    val heightRatio = canvasHeight / rootViewBounds.height()
                    // The smaller ratio fits the slice inside the page and keeps its aspect. For a
                    // canvas of 600x800 and a 1080x2000 slice, the ratios are 0.556 and 0.4, so
                    // 0.4 gives a 432x800 image centered with a left edge of 84.
                    val ratio = Math.min(widthRatio, heightRatio)
                    val displayBounds = RectF(
                        canvasWidth / 2 - rootViewBounds.width() * ratio / 2,
                        canvasHeight / 2 - rootViewBounds.height() * ratio / 2,
                        canvasWidth / 2 + rootViewBounds.width() * ratio / 2,
                        canvasHeight / 2 + rootViewBounds.height() * ratio / 2
                    )

                    // Fills the margins around the centered image with the theme background color.
                    canvas.drawColor(CommonMethods.getColor(context, R.attr.background_1))
                    if (pages > 1)
                        canvas.drawBitmap(croppedBitmap!!, rootViewBounds, displayBounds, null)
                    else
                        canvas.drawBitmap(bitmap, rootViewBounds, displayBounds, null)
                    document!!.finishPage(page)
                    // Only the full bitmap is recycled here; the cropped one is left to garbage
                    // collection.
                    bitmap.recycle()
                    pageCount++
                }
                // Index 2 of 3 entries satisfies 2 >= 2 and marks the job finished.
                if (pageNumber >= entryCount - 1)
                    isFinished = true
            }

            /**
             * Writes the pages into the framework's file descriptor and reports the result,
             * failure included.
             */
            private fun finishPDF(
                callback: WriteResultCallback,
                destination: ParcelFileDescriptor
            ) {
                try {
                    document!!.writeTo(FileOutputStream(destination.fileDescriptor))
                } catch (e: IOException) {
                    callback.onWriteFailed(e.toString())
                    return
                } finally {
                    // The document is closed and cleared in all cases, so it cannot be written
                    // twice.
                    document!!.close()
                    document = null
                }
                // Reports the pages from 0 to pageCount - 2 as written, since pageCount starts at 1.
                callback.onWriteFinished(arrayOf(PageRange(0, pageCount - 2)))
            }

            /**
             * Called when the print job ends, whether it completed or was cancelled.
             */
            override fun onFinish() {
                // Any addPage callback still queued sees this flag and does nothing.
                isCanceled = true
                printRealm?.close()
                printRealm = null
                // Only multi-entry prints hide the settings layout, so only they restore it here.
                if (!isSinglePDF && exportImportLayout != null)
                    exportImportLayout!!.get()?.visibility = View.VISIBLE
                // Requests an interstitial ad after every print, single prints included.
                AdPresenter.loadInterstitialAd(context)
                super.onFinish()
            }
        }
    }
}
