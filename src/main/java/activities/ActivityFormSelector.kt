/*
 * Shows the user's journal forms in an expandable list and opens a new entry for the tapped form.
 * loadList clears three shared collections, binds a fresh AdapterForms to the header list and
 * child map, and then fills them: loadRecentForms adds a recents group first, and
 * loadFormsAndCategories adds one group per ordered category before handing its leftover query to
 * addNewForms for forms outside every category. formEditorDataList is filled during the same pass
 * and handed to the form editor. Editor dialogs are stacked as fragments over
 * android.R.id.content, each back-stack entry named after its title, and back() pops them while
 * restoring the action bar title. Dialogs given this activity can call updateData to rebuild the
 * list.
 */
package activities

import activities.abstracts.AbstractActivity
import activities.utilities.details.DetailsDialogPresenter

import adapters.AdapterForms

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ExpandableListView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager

import co.mobiwise.materialintro.animation.MaterialIntroListener

import data.DataFormItem

import database.CustomJournal
import database.JournalCategory

import dialogs.editors.DialogCategoryEditor
import dialogs.editors.DialogFormEditor
import dialogs.editors.DialogListEditor
import dialogs.misc.security.DialogPinLock
import dialogs.misc.settings.io.DialogDownloader

import interfaces.listeners.OnCompleteListener
import interfaces.listeners.UpdateDataListener

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmQuery
import io.realm.Sort

import java.util.Collections

import kotlin.jvm.JvmStatic

import mirovan.tpsllc.peiggs.mirovan.R

import org.json.JSONArray

import utilities.app.BaseApp
import utilities.misc.AdPresenter
import utilities.misc.AnalyticsTracker

import views.ShowcaseView

/**
 * Implements UpdateDataListener through updateData, which rebuilds the list, and
 * MaterialIntroListener through onUserClicked, which chains the next showcase step.
 */
class ActivityFormSelector : AbstractActivity(),
        UpdateDataListener,
        MaterialIntroListener {

    /**
     * Set when a child tap starts ActivityEntry and cleared in onResume, so repeated taps cannot
     * launch a second entry before the user returns.
     */
    private var isActionInProgress = false
    /**
     * True only for an activity recreated from saved state; onResume uses it once to reset the
     * action bar title.
     */
    private var isRestoringFromSavedState = false
    private var list: ExpandableListView? = null
    /**
     * Group headers in display order; a group position from the list is used as an index into this
     * list.
     */
    private val categoryHeaderList: MutableList<String> = mutableListOf()
    /**
     * Maps header text to that group's child titles; two headers with the same text share one key,
     * so the later list replaces the earlier one.
     */
    private val formChildList: HashMap<String, List<String>> = hashMapOf()
    /**
     * Every titled form with a flag that is true unless the title is blacklisted; handed to
     * DialogFormEditor.
     */
    private val formEditorDataList: ArrayList<DataFormItem> = ArrayList()

    /**
     * Adds the forms that have no category; those that are not
     * blacklisted are listed under my journals.
     *
     * @param formsList forms that have no category
     */
    private fun addNewForms(formsList: RealmQuery<CustomJournal>, hiddenFormsList: ArrayList<String>): Int {
        val listTemp: MutableList<String> = mutableListOf()
        // By now the query carries one notEqualTo filter per category, so only forms matching none
        // of the listed category ids are returned.
        val uncategorizedForms = formsList.findAll()
        val defaultPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val blackListedForms = defaultPref.getStringSet("BlackList", hashSetOf<String>())
        for (form in uncategorizedForms) {
            if (form.title != null) {
                val journalTitle = form.title
                val catID = form.category

                // The !! relies on the empty-set default given to getStringSet just above.
                if (!blackListedForms!!.contains(journalTitle)) {
                    // Both branches append to hiddenFormsList, the caller's running title list,
                    // but only non-blacklisted titles reach the visible group.
                    hiddenFormsList.add(journalTitle)
                    listTemp.add(journalTitle)
                    formEditorDataList.add(DataFormItem(journalTitle, catID, true))
                } else {
                    hiddenFormsList.add(journalTitle)
                    formEditorDataList.add(DataFormItem(journalTitle, catID, false))
                }
            }
        }
        // The my journals header is added only when at least one form is visible, and the returned
        // count adds to the caller's total.
        if (listTemp.size > 0) {
            categoryHeaderList.add(resources.getString(R.string.my_journals))
            listTemp.sort()
            formChildList[resources.getString(R.string.my_journals)] = listTemp
        }

        return listTemp.size
    }


    private fun back() {
        // While the PIN lock is active, back and up navigation are ignored.
        if (DialogPinLock.isPinlockLocked(this)) return

        val fm = supportFragmentManager

        // With no editor fragment stacked, back leaves the activity.
        if (fm.backStackEntryCount == 0) {
            finish()
        } else {
            hideKeyboard()
            // With two or more entries, the entry at count-2 is the one shown after the pop, so
            // its name (the title passed to addToBackStack) becomes the title. With one entry, the
            // list itself reappears, so form_title is used.
            if (fm.backStackEntryCount > 1)
                supportActionBar?.setTitle(fm.getBackStackEntryAt(
                        fm.backStackEntryCount - 2).name)
            else if (supportActionBar != null)
                supportActionBar?.setTitle(R.string.form_title)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            // The title is set before the pop, using entry names read from the stack in its
            // current state.
            supportFragmentManager.popBackStack()
        }

    }

    /**
     * Retrieve the forms and categories to setup the
     * Adapter used in the main list view.
     */
    private fun loadFormsAndCategories(): Int {
        var totalForms = 0
        val listTemp: MutableList<String> = mutableListOf()
        // The Realm opened here is closed on both the normal and the exception path.
        val realm: Realm = Realm.getDefaultInstance()
        try {
            // Built once and narrowed in every category pass, so that after the loop it selects
            // only uncategorized forms for addNewForms.
            val formsList = realm.where(CustomJournal::class.java)
            for (cat in sortCategories(this, realm)) {
                // Cycle through each journal and add to list
                val formsCat = realm.where(CustomJournal::class.java)
                        .equalTo("category", cat.id)
                        .findAll()
                formsList.notEqualTo("category", cat.id)

                val childList = mutableListOf<String>()
                if (formsCat.size > 0) {
                    for (form in formsCat) {
                        if (form.title != null) {
                            val formTit = form.title
                            val catTemp = cat.category
                            val defaultPref = PreferenceManager.getDefaultSharedPreferences(
                                    applicationContext)

                            // Add journals not blacklisted
                            val blacklistedJournals = defaultPref.getStringSet("BlackList",
                                    hashSetOf()) as MutableSet<String>
                            // Blacklisted titles still go into listTemp but are neither counted
                            // nor shown.
                            if (!blacklistedJournals.contains(formTit)) {
                                listTemp.add(formTit)
                                // totalForms counts only visible categorized forms; recents are
                                // never counted.
                                totalForms++
                                childList.add(formTit)
                            } else listTemp.add(formTit)

                            val blacklistedEditorJournals = defaultPref.getStringSet("BlackList",
                                    hashSetOf()) as MutableSet<String>
                            // Reads the same BlackList set again to decide the editor visibility
                            // flag.
                            if (!blacklistedEditorJournals.contains(formTit)) {
                                formEditorDataList.add(DataFormItem(formTit, catTemp, true))
                            } else formEditorDataList.add(DataFormItem(formTit, catTemp, false))
                        }
                    }
                    // A category whose forms are all blacklisted gets no header, just like an
                    // empty category.
                    if (childList.size > 0) {
                        childList.sort()
                        categoryHeaderList.add(cat.category)
                        // A null category name throws here; the catch below prints it and returns
                        // the count reached so far.
                        formChildList[cat.category!!] = childList
                    }
                }
            }

            // Visible uncategorized forms are added to the total. For example, 3 visible
            // categorized and 2 visible uncategorized forms give 5.
            totalForms += addNewForms(formsList, listTemp as ArrayList<String>)
            realm.close()
        } catch (e: Exception) {
            e.printStackTrace()
            if (!realm.isClosed)
                realm.close()
        }

        return totalForms
    }

    /**
     * Loads journals that have been recently used into
     * the main list view through the use of an adapter.
     *
     * @param prefs shared preferences to load list from
     */
    private fun loadRecentForms(prefs: SharedPreferences): Boolean {
        val realm: Realm = Realm.getDefaultInstance()
        try {
            // Stored as a JSON array of objects, each with a "Recent" title. An empty string skips
            // the parse and yields no recents group.
            val recentJson = prefs.getString("Recent Journals", "")
            val listTemp: MutableList<String> = mutableListOf()

            if (recentJson?.isNotEmpty()!!) {
                try {
                    val jsonRecent = JSONArray(recentJson)
                    val formsList = mutableListOf<String?>()
                    // Titles of forms that exist now, so recents naming a deleted form are
                    // skipped.
                    for (form: CustomJournal in realm.where(CustomJournal::class.java).findAll()) {
                        formsList.add(form.title)
                    }

                    // Walks the array from its last element, so ["A","B","C"] is listed as C, B,
                    // A.
                    for (i in jsonRecent.length() - 1 downTo 0) {
                        val formTit = jsonRecent.getJSONObject(i).getString("Recent")
                        val blJournals = prefs.getStringSet("BlackList",
                                hashSetOf()) as MutableSet<String>
                        if (!blJournals.contains(formTit)
                                && formsList.contains(formTit)) {
                            listTemp.add(formTit)
                        }
                    }
                    // The recents header is added before any category header, so when present it
                    // is group 0.
                    if (listTemp.size > 0) {
                        categoryHeaderList.add(resources.getString(R.string.rcnt_journals))
                        formChildList[resources.getString(R.string.rcnt_journals)] = listTemp
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            realm.close()
            return listTemp.size > 0
        } catch (e: Exception) {
            e.printStackTrace()
            if (!realm.isClosed)
                realm.close()
        }

        return false
    }

    /**
     * Sets up the action bar, the main list view
     * and the showcases.
     */
    private fun setupLayout() {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setTitle(R.string.form_title)
        }

        list = findViewById(R.id.exlist_form_selector)
        // The dark theme swaps the group divider for a transparent drawable.
        if (AbstractActivity.isDarkTheme)
            list?.setDivider(ContextCompat.getDrawable(this,
                    R.drawable.transparent))

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
            list?.setSelector(R.drawable.selector_list)
        // Needs list assigned above, because loadList dereferences it with !!.
        loadList()

        // Check showcases
        try {
            val defaultPref = PreferenceManager.getDefaultSharedPreferences(this)
            val editor = defaultPref.edit()
            // The flag is written after the first loadList, so on a first launch group 0 is
            // expanded only from the next loadList call.
            editor.putBoolean("fs_form_showcase", true).apply()

            // Shown only when there is at least one group. This activity is the listener, so
            // dismissing it leads to onUserClicked.
            if (categoryHeaderList.size > 0) {
                ShowcaseView.showcaseSquare(this, R.id.ll_group_header,
                        getString(R.string.showcase_typesel_msg_1),
                        getString(R.string.showcase_typesel_id_1), false, 100,
                        this, true, true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        showEditShowcase()

        // Returning true marks the child click as handled whether or not an entry was started.
        list?.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
            if (!isActionInProgress) {
                writeEntryFromForm(groupPosition, childPosition)
            }
            true
        }

        // Choosing to try the feature opens the downloader; both outcomes are reported to
        // analytics.
        DetailsDialogPresenter.showNewFeatureDialog(this, "feature_3", R.string.new_feature_2, R.string.share_forms,
                object : OnCompleteListener {
                    override fun onCompleted() {
                        showDownloadDialog()
                        AnalyticsTracker.sendStat(application, "feature_showcase", "Download tried")
                    }

                    override fun onFailed() {
                        AnalyticsTracker.sendStat(application, "feature_showcase", "Download ignored")
                    }

                })
    }

    /**
     * Show a dialog for editing categories
     */
    private fun showCategoryDialog() {
        val categoryEditor = DialogCategoryEditor()
        // Gives the editor this activity as its UpdateDataListener, so category changes can
        // rebuild the list through updateData.
        categoryEditor.setUpdateData(this)
        supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(android.R.id.content, categoryEditor)
                .addToBackStack(getString(R.string.object_categories)).commit()
    }

    /**
     * Shows the downloader dialog for the
     * form selector activity.
     */
    private fun showDownloadDialog() {
        val dialogDownloader = DialogDownloader()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        // The downloader keeps a reference to this activity; its title resource also names the
        // back-stack entry used by back().
        dialogDownloader.activityFormSelector = this
        fragmentTransaction.add(android.R.id.content, dialogDownloader)
                .addToBackStack(getString(dialogDownloader.getTitleID())).commit()
    }

    /**
     * Shows showcase to edit the user's forms
     */
    private fun showEditShowcase() {
        val defaultPref = PreferenceManager.getDefaultSharedPreferences(this)
        if (!defaultPref.getBoolean("forms_edited", false)) {
            // Until forms_edited is true, each call raises a counter from 0 until it reaches 5,
            // and every call after that shows the edit showcase. For example, calls one to five
            // move the counter from 0 to 5, and the sixth call shows it.
            if (defaultPref.getInt("fs_edit_showcase", 0) == 5)
                ShowcaseView.showcaseCircle(this, R.id.action_edit_forms,
                        getString(R.string.showcase_typesel_msg_4),
                        getString(R.string.showcase_typesel_id_4), false,
                        0, null, true)
            else {
                val editor = defaultPref.edit()
                editor.putInt("fs_edit_showcase", defaultPref
                        .getInt("fs_edit_showcase", 0) + 1).apply()
            }
        }
    }

    /**
     * Create a form and start the builder activity
     */
    private fun showFormBuilder() {
        val formBuilder = Intent(
                applicationContext, ActivityFormBuilder::class.java)
        // Flags the builder as started from this selector.
        formBuilder.putExtra("back_to_selector", true)
        startActivity(formBuilder)
    }

    private fun showFormEditor() {
        val fragment = DialogFormEditor()
        // Passes the list built by the last loadList, so it holds every titled form with its
        // visibility flag.
        fragment.setFormData(formEditorDataList)
        fragment.setFormSelector(this)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        fragmentTransaction.add(android.R.id.content, fragment)
                .addToBackStack(getString(R.string.form_editor)).commit()
    }

    /**
     * Show a chooser dialog for creating/editing lists
     */
    private fun showListDialog() {
        val editor = DialogListEditor()
        supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(android.R.id.content, editor)
                .addToBackStack(getString(R.string.object_lists)).commit()
    }

    /**
     * Opens a new entry for the selected form.
     *
     * @param groupPosition group position of the selected form
     * @param childPosition child position of the selected form
     */
    private fun writeEntryFromForm(groupPosition: Int, childPosition: Int) {
        // Set before the lookup. If the group has no list, it stays set until onResume runs.
        isActionInProgress = true
        val intent = Intent(applicationContext, ActivityEntry::class.java)
        // The group and child positions index the same collections given to the adapter, so both
        // depend on the order loadList built.
        val journalList = formChildList[categoryHeaderList[groupPosition]]
        if (journalList != null) {
            intent.putExtra("journalType", journalList[childPosition])
            intent.putExtra("edit", false)
            startActivity(intent)
        }
    }

    fun loadList() {
        try {
            // Every loader appends, so all three collections must be emptied first or a rebuild
            // would duplicate groups.
            categoryHeaderList.clear()
            formChildList.clear()
            formEditorDataList.clear()
            val activity = ActivityFormSelector@ this
            val defaultPref = PreferenceManager.getDefaultSharedPreferences(
                    applicationContext)
            // Set main adapter with list of journals
            list!!.setAdapter(AdapterForms(activity, categoryHeaderList, formChildList))
            // Recents load first so their header precedes the category headers.
            val loadRecents = loadRecentForms(defaultPref)

            val forms = loadFormsAndCategories()
            // Zero means no visible categorized or uncategorized form. In that case the
            // missing-journals message replaces the list, even when recents exist.
            if (forms == 0) {
                val noJournalsLayout = findViewById<View>(R.id.ll_missing_message)
                noJournalsLayout.setVisibility(View.VISIBLE)
                list!!.setVisibility(View.GONE)
            } else {
                val noJournalsLayout = findViewById<View>(R.id.ll_missing_message)
                noJournalsLayout.setVisibility(View.GONE)
                list!!.setVisibility(View.VISIBLE)
            }
            // The first group is expanded only after the form showcase flag has been written.
            if ((loadRecents || categoryHeaderList.size > 0)) {
                if (defaultPref.getBoolean("fs_form_showcase", false)) {
                    list!!.expandGroup(0)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        back()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a recreated activity has a non-null bundle.
        isRestoringFromSavedState = savedInstanceState != null
        setContentView(R.layout.activity_form_selector)
        setupLayout()

        val extras = intent.extras
        // Loads an interstitial when the launching intent asks for one; the extra is then removed
        // from that intent.
        if (extras != null && extras.containsKey("show_ad") && extras.getBoolean("show_ad")) {
            AdPresenter.loadInterstitialAd(this)
            // Clears the flag on the intent itself.
            intent.removeExtra("show_ad")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_form_selector, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Items other than lists and forms fall through to the superclass after their dialog
            // or activity is started.
            R.id.action_add_form -> showFormBuilder()
            R.id.action_cateogories -> showCategoryDialog()
            R.id.action_edit_lists -> {
                showListDialog()
                return true
            }
            R.id.action_edit_forms -> {
                showFormEditor()
                return true
            }
            R.id.action_download -> showDownloadDialog()
        }

        return super.onOptionsItemSelected(item)
    }


    override fun onResume() {
        super.onResume()
        // Returning from ActivityEntry or a builder re-enables child taps.
        isActionInProgress = false
        if (isRestoringFromSavedState) {
            supportActionBar?.setTitle(R.string.form_title)
            isRestoringFromSavedState = false
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        back()
        // Returns false after delegating to back(), the same handling as the system back button.
        return false
    }

    override fun onUserClicked(item: String) {
        try {
            // Reacts only to the form showcase started in setupLayout.
            if (item == getString(R.string.showcase_typesel_id_1)) {
                if (categoryHeaderList.size > 0 && formChildList.size > 0)
                    // Clicks flat position 0, the first group header, when any group exists.
                    list!!.performItemClick(null, 0, 0)
                // In kiosk mode the next showcase points at the edit-forms action instead of the
                // add-form action.
                if (!BaseApp.isKiosk)
                    ShowcaseView.showcaseCircle(this, R.id.action_add_form,
                            getString(R.string.showcase_typesel_msg_3),
                            getString(R.string.showcase_typesel_id_3),
                            false, 0, null, true)
                else ShowcaseView.showcaseCircle(this, R.id.action_edit_forms,
                        getString(R.string.showcase_typesel_msg_3),
                        getString(R.string.showcase_typesel_id_3),
                        false, 0, null, true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun updateData() {
        // Called by editor dialogs after they change data, and rebuilds all groups.
        loadList()
    }

    companion object {

        /**
         * Retrieve categories and sort based on user preference.
         *
         * @param realm Default Realm instance.
         * @return List of sorted categories
         */
        @JvmStatic
        fun sortCategories(context: Context?, realm: Realm): RealmList<JournalCategory> {
            // Starts with every category sorted alphabetically by name.
            val list = RealmList<JournalCategory>()
            list.addAll(realm.where(JournalCategory::class.java)
                    .findAll().sort("category", Sort.ASCENDING))

            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            val catListTemp = mutableListOf<String>()
            try {
                val jsonString = pref.getString("categoryList", "")
                // With no saved order, the alphabetical order is returned unchanged; a parse
                // failure also leaves it that way.
                if (jsonString?.isNotEmpty()!!) {
                    val jsonCategory = JSONArray(jsonString)
                    for (i in 0 until jsonCategory.length()) {
                        catListTemp.add(jsonCategory.getString(i))
                    }
                    // After reversal, a saved name's position is its reversed index plus one, and
                    // names not in the saved list get 0. The comparator sorts larger positions
                    // first. For a saved ["Work","Home"], Home gets 1 and Work gets 2, so Work
                    // comes before Home as saved, and unsaved categories follow in their
                    // alphabetical order because Collections.sort is stable.
                    catListTemp.reverse()
                    Collections.sort(list) { cat1, cat2 ->
                        val cat1Pos = catListTemp.indexOf(cat1.category) + 1
                        val cat2Pos = catListTemp.indexOf(cat2.category) + 1

                        cat2Pos - cat1Pos
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return list
        }
    }
}
