package activities

import activities.abstracts.AbstractActivity
import activities.utilities.details.DetailsDialogPresenter
import activities.utilities.details.DetailsMapLoader
import activities.utilities.details.DetailsSegmentReader
import activities.utilities.entry.EntryTagLoader

import adapters.AdapterDetailsEntryPage
import adapters.AdapterPhotos

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.DrawableRequestBuilder
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.google.android.flexbox.FlexboxLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.snackbar.Snackbar

import database.CustomJournal
import database.JournalTag
import database.LogEntry

import dialogs.misc.security.DialogPinLock
import dialogs.misc.settings.DialogSettings

import fragments.FragmentEntryList

import interfaces.listeners.OnCompleteListener

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmList
import io.realm.RealmResults
import io.realm.Sort

import java.io.File
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kiosk.activities.utilities.entry.EntryKioskMode

import kotlin.math.roundToLong

import mirovan.tpsllc.peiggs.mirovan.R

import org.json.JSONArray
import org.json.JSONObject

import subscriptions.BillingUtilities

import utilities.app.BaseApp
import utilities.io.ExportPDF
import utilities.io.ExportReadable
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods
import utilities.misc.ReviewUtilities

import views.ShowcaseView
import views.SwipePager
import views.ViewBuilder

class ActivityEntryDetails : AbstractActivity(), OnMapReadyCallback, PopupMenu.OnMenuItemClickListener {
    var realm: Realm? = null
    private var form: CustomJournal? = null
    var loadedPage: View? = null
    private var id: String? = null
    private var type: String? = null
    var isMapLoaded = false
    var latitude = 0.0
    var longitude = 0.0
    private var entryPager: ViewPager2? = null
    private var initialIndex = -1
    var segmentSelectedIndex: Int = 0
    val shareList = ArrayList<String>()
    val entryTitlesList = ArrayList<View>()
    var map: GoogleMap? = null
    var entry: LogEntry? = null
    val hashMapSegmentIndexList = HashMap<Int, ArrayList<Int>>()

    private fun getShareText(selectedEntry: LogEntry, drawingFilePaths: ArrayList<String>): String {
        val builder = StringBuilder()
        val entryContent = ExportReadable.getEntryText(this, selectedEntry, drawingFilePaths)

        var segContent = ""
        try {
            val obj = JSONObject(selectedEntry.JSONData)
            val segmentsArray = obj.getJSONArray("Segments")
            if (segmentsArray.length() > 0) {
                segContent = ExportReadable.getSegmentExportText(this, segmentsArray, drawingFilePaths)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        builder.append(entryContent).append(segContent)
        return builder.toString()
    }

    val pageIndex: Int get() {
        return entryPager!!.currentItem
    }

    val pageEntry: LogEntry? get() {
        return if (realmEntries!!.size > pageIndex) {
            realmEntries!![pageIndex]
        } else {
            null
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val itemId = menuItem.itemId

        when (itemId) {
            R.id.action_add_segment -> DetailsDialogPresenter.showSegmentDialog(this)
            R.id.action_edit_entry -> editEntry()
            R.id.action_share -> shareEntry()
            R.id.action_delete_entry -> DetailsDialogPresenter.showDeleteEntryWarning(this)
            R.id.action_duplicate -> DetailsDialogPresenter.showDuplicateEntryWarning(this)
            R.id.action_preferences -> {
                val view = findViewById<View>(R.id.ll_details_view)
                if (view != null) {
                    DetailsDialogPresenter.showPreferenceDialog(this, view)
                }
            }
            R.id.action_pdf -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val priKey = "single_pdf_enabled"
                if (PreferenceManager.getDefaultSharedPreferences(this).getString(priKey, "") == "true") {
                    AnalyticsTracker.sendStat(application, "details", "PDF exported")
                    val targetView = findViewById<View>(R.id.ll_details_view)
                    ExportPDF.printPDFFromView(this, targetView)
                } else {
                    val listener = object : OnCompleteListener {
                        override fun onCompleted() {
                            AnalyticsTracker.sendStat(application, "details", "PDF exported")
                            val targetView = findViewById<View>(R.id.ll_details_view)
                            ExportPDF.printPDFFromView(this@ActivityEntryDetails, targetView)
                        }

                        override fun onFailed() {
                            DialogSettings.showSubscriptionDialog(this@ActivityEntryDetails)
                        }
                    }
                    BillingUtilities.doIfSubscribed(this, null, listener)
                }
            }
            R.id.action_statistics -> DetailsDialogPresenter.showStatisticsDialog(this)
            R.id.action_share_image -> DetailsDialogPresenter.showPostcardDialog(this)
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onBackPressed() {
        back()
    }

    override fun onMapReady(map: GoogleMap) {
        DetailsMapLoader.readyMap(this, map)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_entry_details)

        realm = Realm.getDefaultInstance()
        setupPager(savedInstanceState != null)

        showAskToRate()
    }

    override fun onDestroy() {
        if (realm != null && !realm!!.isClosed) {
            realm!!.close()
        }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_entry_details, menu)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            val menuItem = menu.findItem(R.id.action_pdf)
            menuItem.isVisible = false
        }
        if (BaseApp.isKiosk) {
            val menuItem = menu.findItem(R.id.action_share_image)
            menuItem.isVisible = false
        }
        showcaseMenu()
        return true
    }

    override fun onResume() {
        super.onResume()

        if (realm != null) {
            if (realm!!.isClosed) {
                realm = Realm.getDefaultInstance()
                loadInitialEntry()
            }
        }
    }

    public override fun onSupportNavigateUp(): Boolean {
        back()
        return false
    }

    private fun back() {
        if (DialogPinLock.isPinlockLocked(this)) {
            return
        }

        val fragmentManager = supportFragmentManager
        if (fragmentManager.backStackEntryCount == 0) {
            finish()
        } else {
            val actionBar = supportActionBar
            if (fragmentManager.backStackEntryCount > 1) {
                if (actionBar != null) {
                    val currentTitle = fragmentManager.getBackStackEntryAt(fragmentManager.backStackEntryCount - 2).name
                    actionBar.setTitle(currentTitle)
                }
            } else if (actionBar != null) {
                actionBar.setTitle(R.string.no_title)
            }

            fragmentManager.popBackStack()
        }
    }

    private fun loadInitialEntry() {
        if (id == null) {
            val bundle = intent.extras
            if (bundle != null) {
                val chars = bundle.getCharSequence("id")
                if (chars != null) {
                    id = chars.toString()
                }
            }
        }

        realmEntries = FragmentEntryList.getEntries()
        if (realmEntries == null) {
            realmEntries = realm!!.where(LogEntry::class.java).findAllSorted("date", Sort.DESCENDING)
        }
        if (!realmEntries!!.isValid) {
            realmEntries = realm!!.where(LogEntry::class.java).findAllSorted("date", Sort.DESCENDING)
        }

        entry = realm!!.where(LogEntry::class.java).equalTo("id", id).findFirst()
        initialIndex = realmEntries!!.indexOf(entry)
    }

    private fun setupImages(layout: View) {
        val picturesList = getPhotosPaths(entry)

        if (picturesList.size > 0) {
            val rl_pictures = layout.findViewById<View>(R.id.rl_pictures)
            rl_pictures.visibility = View.VISIBLE

            val view_pgrImages = rl_pictures.findViewById<SwipePager>(R.id.gallery)
            view_pgrImages.outerViewPager = entryPager
            if (AbstractActivity.isRtl) {
                view_pgrImages.rotationY = 180f
            }

            val adapter = AdapterPhotos(this, picturesList, rl_pictures)
            val maxSize = adapter.count
            if (maxSize >= 1) {
                // Add a margin between the picture and the edges of the screen
                val contentCard = layout.findViewById<View>(R.id.ll_details_content)
                val margin = resources.getDimensionPixelOffset(R.dimen.standard_margin_details)
                contentCard.setPadding(margin, resources.getDimensionPixelOffset(R.dimen.space_x4), margin, 0)

                // Merge the card with the picture
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                val topMargin = resources.getDimensionPixelOffset(R.dimen.negative_8_margin)
                params.setMargins(0, topMargin, 0, 0)
                val contentCard2 = layout.findViewById<View>(R.id.cv_details_content)
                contentCard2.layoutParams = params
            }

            val pictureIndex = layout.findViewById<TextView>(R.id.lbl_pic_index)
            pictureIndex.text = getString(R.string.picture_index, 1, maxSize)

            if (maxSize <= 1) {
                pictureIndex.visibility = View.INVISIBLE
            }
            view_pgrImages.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {
                    val index = position + 1
                    val pictureIndexText = layout.findViewById<TextView>(R.id.lbl_pic_index)
                    pictureIndexText.text = getString(R.string.picture_index, index, maxSize)
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })

            view_pgrImages.adapter = adapter
        }
    }

    private fun setupPager(isSavedInstance: Boolean) {
        if (initialIndex == -1 || isSavedInstance) {
            loadInitialEntry()
        }

        entryPager = findViewById(R.id.view_pager_details)
        val adapter = AdapterDetailsEntryPage(this)
        AdapterDetailsEntryPage.activityEntryDetails = WeakReference(this)
        adapter.maxSize = realmEntries!!.size
        entryPager!!.adapter = adapter
        entryPager!!.setCurrentItem(initialIndex, false)

        if (BaseApp.isKiosk && !BillingUtilities.isSubscribed()) {
            entryPager!!.isUserInputEnabled = false
        }
    }

    fun setupLayout(layout: View, pageIndex: Int) {
        try {
            if (entry != null) {
                val entry = entry!!
                val featureListener = object : OnCompleteListener {
                    override fun onCompleted() {
                        DetailsDialogPresenter.showPostcardDialog(this@ActivityEntryDetails)
                        AnalyticsTracker.sendStat(application, "new_feature", "Postcard tried")
                    }

                    override fun onFailed() {
                        AnalyticsTracker.sendStat(application, "new_feature", "Postcard ignored")
                    }
                }
                DetailsDialogPresenter.showNewFeatureDialog(this, "feature_1", R.string.new_feature_1, R.string.share_entries, featureListener)
                shareList.clear()
                isMapLoaded = false

                if (entryTitlesList.size >= 40) {
                    entryTitlesList.clear()
                }

                val iconId = entry.file
                val formIcon = layout.findViewById<ImageView>(R.id.banner_icon)
                setFormIcon(this, iconId, formIcon)

                if (entry.tags.size > 0) {
                    val contentView = layout.findViewById<View>(R.id.ll_details_content)
                    loadTags(this, contentView, entry.tags)
                }
                val count = readJSONData(this, layout, entry, type, entryTitlesList, this, entry.JSONData, false, null, 0, null, pageIndex)
                val segSize = DetailsSegmentReader.readSegments(this, this, realm!!, layout, type, entry.JSONData, entryTitlesList, pageIndex)

                /* Load the images. */
                setupImages(layout)

                /* Keep the entry's location for the map. */
                latitude = entry.latitude
                longitude = entry.longitude

                if (segSize > 0) {
                    val segmentsView = layout.findViewById<View>(R.id.ll_segments)
                    segmentsView.visibility = View.VISIBLE
                } else {
                    val segmentsView = layout.findViewById<View>(R.id.ll_segments)
                    segmentsView.visibility = View.GONE
                }

                if (supportActionBar != null) {
                    supportActionBar!!.setDisplayShowHomeEnabled(true)
                }

                if (count + segSize == 0) {
                    val mapView = layout.findViewById<View>(R.id.ll_map)
                    mapView.setPadding(mapView.paddingLeft, 0, mapView.paddingRight, mapView.paddingBottom)
                }

                loadPreferences(this, false, entryTitlesList)
                legacy(this, layout)
            } else {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.general_error), Snackbar.LENGTH_LONG).apply {
                    CommonMethods.applyFontToSnackbar(this@ActivityEntryDetails, this)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun editEntry() {
        if (realmEntries!!.size > entryPager!!.currentItem) {
            val entry = realmEntries!![entryPager!!.currentItem]
            if (entry != null) {
                try {
                    if (realm!!.where(CustomJournal::class.java).equalTo("title", entry.type).findFirst() != null) {
                        AnalyticsTracker.sendStat(application, "details", "Entry edited")

                        val addEntry = Intent(applicationContext, ActivityEntry::class.java)
                        addEntry.putExtra("edit", true)

                        id = entry.id
                        type = entry.type
                        addEntry.putExtra("journalType", type)
                        addEntry.putExtra("formID", id)
                        startActivity(addEntry)
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.entry_no_form), Snackbar.LENGTH_LONG).apply {
                            CommonMethods.applyFontToSnackbar(this@ActivityEntryDetails, this)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.entry_no_form), Snackbar.LENGTH_LONG).apply {
                    CommonMethods.applyFontToSnackbar(this@ActivityEntryDetails, this)
                }
            }
        } else {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.entry_no_form), Snackbar.LENGTH_LONG).apply {
                CommonMethods.applyFontToSnackbar(this@ActivityEntryDetails, this)
            }
        }
    }

    private fun shareEntry() {
        try {
            val index = entryPager!!.currentItem
            entry = realmEntries!![index]
            if (entry != null) {
                var shareIntent: Intent? = null

                val fileList = getPhotosPaths(entry)
                val imageList = ArrayList<String>()

                val entryDetails = entry!!
                val shareText = "\n" +
                        getShareText(entryDetails, imageList) +
                        resources.getString(R.string.shared_via) +
                        "\n"

                val shareContent = shareText.trim()

                if (fileList.size > 0 || imageList.size > 0) {
                    try {
                        shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                        shareIntent.type = "image/*"
                        val imageUris = ArrayList<Uri>()
                        if (fileList.size > 0) {
                            for (image in fileList) {
                                val picturePath: String
                                // Paths starting with the "$$$" marker are already absolute
                                if (image.startsWith("\$\$\$")) {
                                    picturePath = image.substring(3)
                                } else {
                                    val json = CommonMethods.getLegacyDir(this, false)
                                    picturePath = json + image
                                }

                                imageUris.add(Uri.fromFile(File(picturePath)))
                            }
                        }
                        if (imageList.size > 0) {
                            for (image in imageList) {
                                imageUris.add(Uri.fromFile(File(image)))
                            }
                        }
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                }
                if (shareIntent != null) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.someone_shared))
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent)
                }
                try {
                    startActivityForResult(Intent.createChooser(shareIntent, resources.getString(R.string.sharing_client)), 1)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(this, resources.getString(R.string.share_no),
                            Toast.LENGTH_LONG).show()
                }

                AnalyticsTracker.sendStat(application, "details", "Entry shared")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun showAskToRate() {
        val isTimeToReview = ReviewUtilities.isTimeToReview(this)
        if (isTimeToReview) {
            ReviewUtilities.askToReviewApp(this)
        }
    }

    internal fun showMenu(v: View) {
        val popup = PopupMenu(this, v)
        popup.setOnMenuItemClickListener(this)
        popup.inflate(R.menu.popup_menu_edit_opts)
        if (DetailsMapLoader.showSegmentMarker(this, segmentSelectedIndex, true)) {
            val menu = popup.menu
            val menuItem = menu.findItem(R.id.po_action_find)
            menuItem.isVisible = true
        }

        popup.show()
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        val itemId = menuItem.itemId

        when (itemId) {
            R.id.po_action_delete -> {
                DetailsDialogPresenter.showDeleteSegmentWarning(this, segmentSelectedIndex)
                return true
            }
            R.id.po_action_edit -> {
                DetailsSegmentReader.editSegment(this, segmentSelectedIndex)
                return true
            }
            R.id.po_action_find -> {
                DetailsMapLoader.showSegmentMarker(this, segmentSelectedIndex, false)
                return true
            }
        }
        return false
    }

    private fun showcaseMenu() {
        val prefPriKey = "jd_tip"
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val showcaseShown = prefs.getBoolean(prefPriKey, false)

        if (!showcaseShown) {
            val editor = prefs.edit()
            editor.putBoolean(prefPriKey, true)
            editor.apply()
        } else {
            if (!BaseApp.isKiosk) {
                val showcaseTutShownForSegment = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("segment_added", false)
                if (!showcaseTutShownForSegment) {
                    ShowcaseView.showcaseCircle(this, R.id.action_add_segment, getString(R.string.showcase_details_msg_2), getString(R.string.showcase_details_id_2), false, 0, null, true)
                }
            }
        }
    }

    fun deleteEntry() {
        try {
            realm!!.beginTransaction()
            val entry = realmEntries!![entryPager!!.currentItem]
            entry!!.deleteFromRealm()
            realm!!.commitTransaction()
            val deletedMsg = getString(R.string.notify_deleted, getString(R.string.object_entry))
            Toast.makeText(this, deletedMsg, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
            if (realm!!.isInTransaction) {
                realm!!.cancelTransaction()
            }
        }

        finish()
    }

    fun duplicateEntry() {
        val entry = realmEntries!![entryPager!!.currentItem]

        try {
            val entryCopy = realm!!.copyFromRealm(entry)
            entryCopy.tags = entry!!.tags

            /* Generate a new id. */
            entryCopy.id = UUID.randomUUID().toString()

            realm!!.beginTransaction()
            realm!!.copyToRealm(entryCopy)
            realm!!.commitTransaction()
            Toast.makeText(this, getString(R.string.entry_duplicated), Toast.LENGTH_SHORT).show()

            if (BaseApp.isKiosk) {
                EntryKioskMode.updateLatestEntriesCount(this, entryCopy)
            }

            finish()
        } catch (e: Exception) {
            e.printStackTrace()
            if (realm!!.isInTransaction) {
                realm!!.cancelTransaction()
            }
        }
    }

    fun loadEntry(position: Int, view: View) {
        try {
            this.entry = realmEntries!![position]
            type = this.entry!!.type

            realm!!.where(CustomJournal::class.java).equalTo("title", this.entry!!.type).findFirstAsync()
                    .addChangeListener(object : RealmChangeListener<CustomJournal> {
                        override fun onChange(newForm: CustomJournal) {
                            this@ActivityEntryDetails.form = newForm
                            loadRatingBar(view, this@ActivityEntryDetails.form, this@ActivityEntryDetails.entry)
                            newForm.removeChangeListeners()
                        }
                    })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        var realmEntries: RealmResults<LogEntry>? = null

        private fun createTag(context: Context, tagLayout: FlexboxLayout?, journalTag: JournalTag) {
            val inflater = LayoutInflater.from(context)
            val tagView = inflater.inflate(R.layout.details_tag, null, false) as FrameLayout

            val childTextView = tagView.getChildAt(0) as TextView
            childTextView.visibility = View.VISIBLE
            childTextView.text = journalTag.title
            loadTagTheme(context, childTextView)
            if (journalTag.color != null) {
                val parsedColor = Color.parseColor(journalTag.color)
                val shape = childTextView.background.mutate() as GradientDrawable
                shape.setColor(parsedColor)

                if (themeBackground != 5 && themeBackground != 4) {
                    val contrastColor = EntryTagLoader.getContrastColor(context, parsedColor)
                    childTextView.setTextColor(contrastColor)
                }
            }
            if (tagLayout != null) {
                tagLayout.addView(tagView)
            }
        }

        fun getDateText(entry: LogEntry?, dateString: String?): String {
            var message = ""
            try {
                var isSegmentDate = false
                val selectedDate: Date?
                if (dateString == null) {
                    selectedDate = entry?.date
                } else {
                    val df = SimpleDateFormat("yyyy-MM-dd EEEE h:mm a", Locale.US)
                    selectedDate = df.parse(dateString)
                    isSegmentDate = true
                }
                if (selectedDate != null) {
                    val dateFormat: java.text.DateFormat
                    if (isSegmentDate) {
                        dateFormat = DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, AbstractActivity.locale)
                    } else {
                        dateFormat = DateFormat.getDateInstance(java.text.DateFormat.LONG, AbstractActivity.locale)
                    }
                    message = dateFormat.format(selectedDate)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return message
        }

        private fun getPhotosPaths(entry: LogEntry?): ArrayList<String> {
            val picturesList = ArrayList<String>()
            try {
                val pictures = entry!!.JSONPhotoPaths
                if (pictures != null) {
                    val picturesSize = pictures.length
                    if (picturesSize > 0) {
                        val pictureObject = JSONArray(pictures)
                        val pictureArray = pictureObject.length()
                        for (i in 0 until pictureArray) {
                            picturesList.add(pictureObject.getString(i))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return picturesList
        }

        private fun getTimeText(entry: LogEntry?, dateString: String?): String {
            var message = ""
            try {
                val selectedDate: Date?
                if (dateString == null) {
                    selectedDate = entry?.date
                } else {
                    val df = SimpleDateFormat("yyyy-MM-dd EEEE h:mm a", Locale.US)
                    selectedDate = df.parse(dateString)
                }
                if (selectedDate != null) {
                    val df = DateFormat.getTimeInstance(java.text.DateFormat.SHORT, AbstractActivity.locale)
                    message = df.format(selectedDate)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return message
        }

        private fun legacy(context: Context, layout: View) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val ratingBar = layout.findViewById<RatingBar>(R.id.ratings_bar_detail)
                val stars = ratingBar.progressDrawable as LayerDrawable
                DrawableCompat.setTint(DrawableCompat.wrap(stars.getDrawable(2)), CommonMethods.getColor(context, R.attr.colorAccent))
                DrawableCompat.setTint(DrawableCompat.wrap(stars.getDrawable(1)), CommonMethods.getColor(context, R.attr.colorAccent))
                DrawableCompat.setTint(DrawableCompat.wrap(stars.getDrawable(0)), CommonMethods.getColor(context, R.attr.background_2))
            }
        }

        private fun loadMockPhoto(context: Context, layout: View, entry: LogEntry) {
            try {
                val picturesList = entry.JSONPhotoPaths
                val rl_pictures = layout.findViewById<View>(R.id.rl_pictures)
                if (picturesList != null) {
                    if (picturesList.length > 0) {
                        val picturePathJSON = JSONArray(picturesList)
                        val picturePath = picturePathJSON.getString(0)
                        rl_pictures.visibility = View.VISIBLE
                        val path = AdapterPhotos.getPhotoPath(context, picturePath)
                        val img = File(path)
                        if (img.exists()) {
                            val options: DrawableRequestBuilder<File> = Glide.with(context).load(img).centerCrop().dontAnimate().priority(Priority.IMMEDIATE)
                            val mockPhoto = layout.findViewById<ImageView>(R.id.iv_mock_photo)
                            options.into(mockPhoto)
                        } else {
                            rl_pictures.visibility = View.GONE
                        }
                    } else {
                        rl_pictures.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun loadRatingBar(layout: View, form: CustomJournal?, entry: LogEntry?) {
            val ratingBar = layout.findViewById<RatingBar>(R.id.ratings_bar_detail)
            ratingBar.visibility = View.GONE
            if (form != null) {
                if (form.isValid && form.isRatingIncluded) {
                    if (entry!!.starLevel > 0) {
                        ratingBar.visibility = View.VISIBLE
                    }
                }
            } else {
                if (entry!!.starLevel > 0) {
                    ratingBar.visibility = View.VISIBLE
                }
            }
            val rating = entry!!.starLevel.roundToLong()
            ratingBar.rating = rating.toFloat()
        }

        private fun loadTagTheme(context: Context, tagView: TextView) {
            if (isDarkTheme || themeBackground == 2 || themeBackground == 3) {
                tagView.setTextColor(CommonMethods.getColor(context, R.attr.background_1))
            }
        }

        private fun loadTags(context: Context, detailsView: View?, tags: RealmList<JournalTag>?) {
            if (tags != null && tags.size > 0) {
                val tagLayout = detailsView!!.findViewById<FlexboxLayout>(R.id.fb_keywords)
                tagLayout.visibility = View.VISIBLE
                val total = tags.size
                var i = 0
                while (i < total) {
                    createTag(context, tagLayout, tags[i])
                    i++
                }
            }
        }

        private fun setFormIcon(activity: Activity, formIcon: String, imageIcon: ImageView) {
            try {
                val activityResources = activity.resources
                val metrics = activityResources.displayMetrics
                if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
                    Glide.with(activity).load(Uri.parse("file:///android_asset/icons/" + formIcon + "/icon/drawable-mdpi/icon.png"))
                            .into(imageIcon)
                } else if (metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
                    Glide.with(activity).load(Uri.parse("file:///android_asset/icons/" + formIcon + "/icon/drawable-xhdpi/icon.png"))
                            .into(imageIcon)
                } else {
                    Glide.with(activity).load(Uri.parse("file:///android_asset/icons/" + formIcon + "/icon/drawable-xxhdpi/icon.png"))
                            .into(imageIcon)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        private fun setFormIconPreloaded(activity: Activity, formIcon: String, imageIcon: ImageView) {
            try {
                val activityResources = activity.resources
                val metrics = activityResources.displayMetrics
                if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
                    Glide.with(activity).load(Uri.parse("file:///android_asset/icons/" + formIcon + "/icon/drawable-mdpi/icon.png"))
                            .priority(Priority.IMMEDIATE).dontAnimate().into(imageIcon)
                } else if (metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
                    Glide.with(activity).load(Uri.parse("file:///android_asset/icons/" + formIcon + "/icon/drawable-xhdpi/icon.png"))
                            .priority(Priority.IMMEDIATE).dontAnimate().into(imageIcon)
                } else {
                    Glide.with(activity).load(Uri.parse("file:///android_asset/icons/" + formIcon + "/icon/drawable-xxhdpi/icon.png"))
                            .priority(Priority.IMMEDIATE).dontAnimate().into(imageIcon)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        fun loadExtras(activity: FragmentActivity, entry: LogEntry, view: View, realm: Realm?, entryTitlesList: ArrayList<View>) {
            val iconId = entry.file
            val formIcon = view.findViewById<ImageView>(R.id.banner_icon)
            setFormIconPreloaded(activity, iconId, formIcon)
            val segSize = DetailsSegmentReader.readSegments(activity, null, realm!!, view, entry.type, entry.JSONData, entryTitlesList, 0)

            loadMockPhoto(activity, view, entry)
            loadRatingBar(view, null, entry)

            if (segSize > 0) {
                val segmentsView = view.findViewById<View>(R.id.ll_segments)
                segmentsView.visibility = View.VISIBLE
            } else {
                val segmentsView = view.findViewById<View>(R.id.ll_segments)
                segmentsView.visibility = View.GONE
            }
            if (entry.tags.size > 0) {
                val contentView = view.findViewById<View>(R.id.ll_details_content)
                loadTags(activity, contentView, entry.tags)
            } else {
                val tagsMissing = view.findViewById<View>(R.id.fb_keywords)
                tagsMissing.visibility = View.GONE
            }

            loadPreferences(activity, false, entryTitlesList)
            legacy(activity, view)
        }

        fun loadPreferences(context: Context, isDisabled: Boolean, entryTitlesList: ArrayList<View>) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            var priKey = "display_bold"
            val isBold = prefs.getBoolean(priKey, false)

            priKey = "display_color"
            val isAccent = prefs.getBoolean(priKey, false)

            priKey = "large_text"
            val isLarger = prefs.getBoolean(priKey, false)

            if (isBold || isAccent || isLarger || isDisabled) {
                for (view in entryTitlesList) {
                    val question = view.findViewById<TextView>(R.id.text_field_question)
                    val answer = view.findViewById<TextView>(R.id.text_field_answer)
                    if (question != null) {
                        if (isBold) {
                            question.typeface = CommonMethods.getTypeface(context, R.attr.typeface_bold)
                        } else if (isDisabled) {
                            question.typeface = CommonMethods.getTypeface(context, R.attr.typeface_semibold)
                        }
                        if (isAccent) {
                            question.setTextColor(CommonMethods.getColor(context, R.attr.colorAccent))
                        } else if (isDisabled) {
                            question.setTextColor(CommonMethods.getColor(context, R.attr.secondary_text_color))
                        }
                        if (isLarger) {
                            question.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.title_text_details_large))
                            answer?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.body_text_details_large))
                        } else {
                            question.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.body_text_2))
                            answer?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.body_text_details))
                        }
                    } else {
                        if (isLarger) {
                            answer?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.body_text_details_large))
                        } else {
                            answer?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.body_text_details))
                        }
                    }
                }
            }
        }

        @Synchronized
        fun readJSONData(context: Activity, contentView: View, entry: LogEntry?, form: String?, entryTitlesList: ArrayList<View>, activityEntryDetails: ActivityEntryDetails?, jsonData: String?, isSegment: Boolean, date: String?, index: Int, tags: RealmList<JournalTag>?, pageIndex: Int): Int {
            var count = 0
            val viewHelper = ViewBuilder(context)
            try {
                val collectionLayout: LinearLayout
                val collection = contentView.findViewById<LinearLayout>(R.id.ll_details)
                val segmentLayout = contentView.findViewById<LinearLayout>(R.id.ll_segments)
                var segCollection: View? = null

                val jsonArray: JSONArray
                if (!isSegment) {
                    val entryData = JSONObject(jsonData!!)
                    jsonArray = entryData.getJSONArray("Items")
                    if (form != null) {
                        val formType = contentView.findViewById<TextView>(R.id.lbl_form_title)
                        formType.text = form
                    }

                    val segCollectionDateText = contentView.findViewById<TextView>(R.id.lbl_date)
                    segCollectionDateText.text = getDateText(entry, null)

                    val segCollectionTimeText = contentView.findViewById<TextView>(R.id.lbl_time)
                    segCollectionTimeText.text = getTimeText(entry, null)
                } else {
                    segCollection = viewHelper.createSegmentHeaderView()
                    segCollection.visibility = View.GONE
                    if (date != null) {
                        val dateLayout = segCollection.findViewById<RelativeLayout>(R.id.rl_segment_date)
                        val segCollectionDateText = dateLayout.findViewById<TextView>(R.id.lbl_segment_date)
                        segCollectionDateText.text = getDateText(entry, date)

                        val segCollectionTimeText = dateLayout.findViewById<TextView>(R.id.lbl_segment_time)
                        segCollectionTimeText.text = getTimeText(entry, date)

                        segCollection.visibility = View.VISIBLE
                    }
                    segmentLayout.addView(segCollection)

                    if (tags != null && tags.size > 0) {
                        loadTags(context, segCollection, tags)
                    }

                    jsonArray = JSONArray(jsonData)
                    if (activityEntryDetails != null) {
                        val map = activityEntryDetails.hashMapSegmentIndexList
                        if (map[pageIndex] == null) {
                            map[pageIndex] = ArrayList()
                        }
                        val segList = map[pageIndex]
                        segList!!.add(index)
                        map[pageIndex] = segList
                        val segmentMenu = segCollection!!.findViewById<View>(R.id.iv_segment_options)
                        segmentMenu.setOnClickListener { view ->
                            activityEntryDetails.segmentSelectedIndex = index
                            activityEntryDetails.showMenu(view)
                        }
                    }
                }

                collectionLayout = collection
                val length = jsonArray.length()
                for (i in 0 until length) {
                    val fieldData = jsonArray.getJSONObject(i)
                    val field = fieldData.getString("Type")
                    when (field) {
                        "Hint" -> {
                            var hintSize = ""
                            if (fieldData.has("TextSize")) {
                                hintSize = fieldData.getString("TextSize")
                            }
                            val layoutForHint: LinearLayout
                            if (isSegment) {
                                val segBodyView = segCollection!!.findViewById<View>(R.id.ll_segment_body)
                                segCollection.visibility = View.VISIBLE
                                layoutForHint = segBodyView as LinearLayout
                            } else {
                                layoutForHint = collectionLayout
                            }
                            layoutForHint.addView(viewHelper.createDetailsHintView(fieldData.getString("Desc"), hintSize))
                            count++
                        }
                        "ImageView" -> {
                            var pictureUri = ""
                            var pictureSize = ""
                            if (fieldData.has("ImagePath")) {
                                pictureUri = fieldData.getString("ImagePath")
                            }

                            if (fieldData.has("ImageSize")) {
                                pictureSize = fieldData.getString("ImageSize")
                            }
                            if (pictureUri.length > 0) {
                                val layoutForPicture: LinearLayout
                                if (isSegment) {
                                    val segBodyView = segCollection!!.findViewById<View>(R.id.ll_segment_body)
                                    segCollection.visibility = View.VISIBLE
                                    layoutForPicture = segBodyView as LinearLayout
                                } else {
                                    layoutForPicture = collectionLayout
                                }
                                val pictureView = viewHelper.createImageView(fieldData.getString("Desc"), pictureUri, pictureSize, activityEntryDetails == null, false)
                                layoutForPicture.addView(pictureView)

                                entryTitlesList.add(pictureView)
                                count++
                            }
                        }
                        "TextView", "DropdownView", "DateView", "SingleChoice", "SingleChoiceCheck", "DictView", "DictMultiView", "RatingView", "CommentView", "RankingView", "SliderView", "NearbyPlacesView", "SignatureView", "JoinedBy", "TimeEntry" -> {
                            var fieldContent = fieldData.getString("Answer")
                            if (activityEntryDetails != null) {
                                activityEntryDetails.shareList.add(fieldContent)
                            }
                            var splitString: Array<String>? = null
                            var drawableId = 0
                            if (fieldContent.length > 0) {
                                when (field) {
                                    "TextView", "SliderView" -> if (fieldData.has("UnitText")) {
                                        val fieldUnit = fieldData.getString("UnitText")
                                        fieldContent += fieldUnit
                                    }
                                    "RatingView" -> if (fieldData.has("RatingType") && fieldData.getString("RatingType") == "mood") {
                                        when (fieldContent) {
                                            "1" -> {
                                                fieldContent = context.getString(R.string.sad)
                                                drawableId = R.drawable.round_mood_bad_16
                                            }
                                            "2" -> {
                                                fieldContent = context.getString(R.string.gloomy)
                                                drawableId = R.drawable.round_unhappy_16
                                            }
                                            "3" -> {
                                                fieldContent = context.getString(R.string.indifferent)
                                                drawableId = R.drawable.round_happy_16
                                            }
                                            "4" -> {
                                                fieldContent = context.getString(R.string.happy)
                                                drawableId = R.drawable.round_mood_good_16
                                            }
                                            "5" -> {
                                                fieldContent = context.getString(R.string.joyful)
                                                drawableId = R.drawable.round_excited_16
                                            }
                                        }
                                    }
                                    "SingleChoiceCheck", "SingleChoice", "RankingView" -> {
                                        if (fieldContent.length >= 2) {
                                            val addedLine = fieldContent.endsWith("\n")
                                            if (addedLine) {
                                                val newLineRegEx = "\n"
                                                fieldContent = fieldContent.substring(0, fieldContent.length - newLineRegEx.length)
                                            }
                                        }
                                        splitString = stringToArray(fieldContent)
                                        val resultSize = splitString.size
                                        if (resultSize <= 1 && fieldContent.length >= 2) {
                                            val addedLine = fieldContent.endsWith("\n")
                                            if (addedLine) {
                                                val newLineRegEx = "\n"
                                                fieldContent = newLineRegEx.toRegex().replaceFirst(fieldContent, "")
                                            }
                                        }
                                    }
                                    "DateView" -> drawableId = R.drawable.round_calendar_today_16
                                }

                                val layoutForText: LinearLayout
                                if (!isSegment) {
                                    layoutForText = collectionLayout
                                } else {
                                    val segBodyView = segCollection!!.findViewById<View>(R.id.ll_segment_body)
                                    segCollection.visibility = View.VISIBLE
                                    layoutForText = segBodyView as LinearLayout
                                }

                                when (field) {
                                    "SignatureView" -> {
                                        var sizeBounds = ""
                                        if (fieldData.has("FieldSize")) {
                                            sizeBounds = fieldData.getString("FieldSize")
                                        }
                                        val imageView = viewHelper.createImageView(fieldData.getString("Desc"), fieldContent, sizeBounds, activityEntryDetails == null, true)
                                        layoutForText.addView(imageView)

                                        entryTitlesList.add(imageView)
                                    }
                                    "SliderView", "TextView", "CommentView", "NearbyPlacesView", "JoinedBy", "DictView", "DictMultiView", "TimeEntry" -> {
                                        val questionOnly: View
                                        questionOnly = viewHelper.createDetailsTextView(fieldData.getString("Desc"), fieldContent)
                                        layoutForText.addView(questionOnly)

                                        entryTitlesList.add(questionOnly)
                                    }
                                    "RankingView" -> if (splitString!!.size > 0) {
                                        val newRankingLayout = viewHelper.createRankingTextView(fieldData.getString("Desc"), splitString, entryTitlesList)
                                        layoutForText.addView(newRankingLayout)

                                        entryTitlesList.add(newRankingLayout)
                                    }
                                    "RatingView" -> {
                                        val styledTextView: View
                                        var rateDrawable = R.drawable.baseline_star_black_18

                                        if (fieldData.has("RatingType")) {
                                            val ratingType = fieldData.getString("RatingType")
                                            if (ratingType == "mood") {
                                                styledTextView = viewHelper.createDetailsIconTextView(fieldData.getString("Desc"), fieldContent, drawableId)
                                            } else {
                                                if (fieldContent.length > 0) {
                                                    when (fieldContent) {
                                                        "1" -> rateDrawable = R.drawable.baseline_star_border_16
                                                        "2" -> rateDrawable = R.drawable.baseline_star_half_16
                                                        "3" -> rateDrawable = R.drawable.baseline_star_half_16
                                                        "4" -> rateDrawable = R.drawable.baseline_star_16
                                                        "5" -> rateDrawable = R.drawable.baseline_star_16
                                                    }
                                                }
                                                styledTextView = viewHelper.createDetailsIconTextView(fieldData.getString("Desc"), fieldContent, rateDrawable)
                                            }
                                        } else {
                                            styledTextView = viewHelper.createDetailsIconTextView(fieldData.getString("Desc"), fieldContent, rateDrawable)
                                        }
                                        layoutForText.addView(styledTextView)

                                        entryTitlesList.add(styledTextView)
                                    }
                                    "SingleChoiceCheck", "SingleChoice" -> {
                                        val resultSize = splitString!!.size
                                        if (resultSize <= 1 && field != "SingleChoiceCheck") {
                                            val question1 = viewHelper.createDetailsTextView(fieldData.getString("Desc"), fieldContent)
                                            layoutForText.addView(question1)

                                            entryTitlesList.add(question1)
                                        } else {
                                            val question1 = viewHelper.createDetailsCheckListView(fieldData.getString("Desc"), splitString, entryTitlesList)
                                            layoutForText.addView(question1)

                                            entryTitlesList.add(question1)
                                        }
                                    }
                                    "DateView" -> {
                                        val question1 = viewHelper.createDetailsIconTextView(fieldData.getString("Desc"), fieldContent, drawableId)
                                        layoutForText.addView(question1)

                                        entryTitlesList.add(question1)
                                    }
                                    "DropdownView" -> {
                                        val questionOnly = viewHelper.createDetailsTextView(fieldData.getString("Desc"), fieldContent)
                                        layoutForText.addView(questionOnly)

                                        entryTitlesList.add(questionOnly)
                                    }
                                }
                                count++
                            }
                        }
                    }
                }
                if (isSegment && count == 0) {
                    segCollection!!.findViewById<View>(R.id.ll_segment_body).visibility = View.GONE
                }
            } catch (e: Exception) {
                e.printStackTrace()
                count = 0
            }

            return count
        }

        fun stringToArray(answer: String): Array<String> {
            val newLineRegEx = "\\r\\n|\\n|\\r"
            return newLineRegEx.toRegex().split(answer, 0).toTypedArray()
        }
    }
}
