/*
 * Shows every stored JournalTag in a full-screen list where the user can add, rename, recolor and
 * delete tags, and writes the checked set back onto an ActivityEntry. On creation, titles and
 * colors are read from Realm into the tags list and the tagColors map, and an adapter is built
 * over that same list, so later changes mutate the list and then notify the adapter. checkedTags
 * holds the titles the entry should carry; setSavedTags fills it before display and
 * updateEntryTags turns it into a Realm query. Additions and edits open a DialogTagForge that is
 * handed this dialog, while a popup menu or a swipe sets selectedTag before editTag or deleteTag
 * read it.
 */
package dialogs.editors

import activities.ActivityEntry
import activities.utilities.entry.EntryTagLoader

import adapters.AdapterListTags

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import database.JournalTag

import dialogs.FullScreenDialog
import dialogs.forges.DialogTagForge

import io.realm.Realm
import io.realm.RealmList

import mirovan.tpsllc.peiggs.mirovan.R

import utilities.misc.CommonMethods

import views.ViewBuilder

class DialogTagEditor : FullScreenDialog(), PopupMenu.OnMenuItemClickListener {

    /**
     * Sorted titles, and the same instance the adapter displays, so every change here needs a
     * matching notify call to show up.
     */
    private val tags = ArrayList<String>()
    val tagColors = HashMap<String, String>()
    /**
     * Titles the entry should carry. setSavedTags seeds it, changeTag renames in it, and deleteTag
     * removes from it.
     */
    val checkedTags = ArrayList<String>()
    /**
     * The title the popup menu or a swipe acts on. editTag and deleteTag read it instead of taking
     * a parameter.
     */
    var selectedTag: String? = null
    private lateinit var bookProfileTagList: RecyclerView
    private lateinit var adapter: AdapterListTags
    private lateinit var missingTagsMessage: View
    var activityEntry: ActivityEntry? = null

    /**
     * Deletes the selected tag from Realm, then from the local collections, then pushes the
     * reduced checked set to the entry. If no stored tag matches, the `!!` throws and the catch
     * cancels the transaction and closes the realm, leaving the list untouched.
     */
    private fun deleteTag() {
        val realm = Realm.getDefaultInstance()
        try {
            realm.beginTransaction()
            realm.where(JournalTag::class.java).equalTo("title", this.selectedTag).findFirst()!!.deleteFromRealm()
            realm.commitTransaction()
            realm.close()
            // The row index must be read before the title leaves tags; afterwards indexOf would
            // give -1.
            adapter.notifyItemRemoved(tags.indexOf(this.selectedTag))
            checkedTags.remove(this.selectedTag)
            tags.remove(this.selectedTag)
            tagColors.remove(this.selectedTag)
            // The third argument is true only when this deletion left the list empty.
            DialogLocationEditor.updateListVisibility(activity!!, bookProfileTagList, missingTagsMessage, tags.size == 0, tags.size > 0)
            CommonMethods.applyFontToSnackbar(activity!!, Snackbar
                    .make(
                            activity!!.findViewById(android.R.id.content),
                            getString(R.string.notify_deleted, getString(R.string.object_tag)),
                            Snackbar.LENGTH_SHORT
                    )
            )
            // Rewrites the entry's tags so it drops the deleted one, whose title was already taken
            // out of checkedTags above.
            updateEntryTags()
        } catch (e: Exception) {
            e.printStackTrace()
            if (realm.isInTransaction) realm.cancelTransaction()
            if (!realm.isClosed) realm.close()
        }
    }

    /**
     * Opens the forge in edit mode for selectedTag and passes this dialog to it as its
     * dialogTagEditor.
     */
    private fun editTag() {
        val newFragment = DialogTagForge()
        newFragment.loadedTagTitle = this.selectedTag
        newFragment.isEditMode = true
        newFragment.dialogTagEditor = this
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        transaction
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .add(android.R.id.content, newFragment)
            .addToBackStack(getString(R.string.edit))
            .commit()
    }

    /**
     * Rebuilds tags from all stored JournalTag rows. tagColors is not cleared here, so keys from
     * earlier loads stay.
     */
    private fun loadTags() {
        val realm = Realm.getDefaultInstance()
        tags.clear()
        try {
            for (tag in realm.where(JournalTag::class.java).findAll()) {
                val title = tag.title
                val color = tag.color
                if (title != null) tags.add(title)
                if (color != null) tagColors[title!!] = color
            }
            realm.close()
            // String's natural order is used, so uppercase titles sort before lowercase ones.
            tags.sort()
        } catch (e: Exception) {
            e.printStackTrace()
            if (!realm.isClosed) realm.close()
        }
    }

    /**
     * Opens the forge without a loaded title or edit flag and passes this dialog to it as its
     * dialogTagEditor.
     */
    private fun showTagForgeDialog() {
        val dialogFragment = DialogTagForge()
        dialogFragment.dialogTagEditor = this
        val transaction = activity!!.supportFragmentManager.beginTransaction()

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .add(android.R.id.content, dialogFragment)
            .addToBackStack(getString(R.string.add_tag_title))
            .commit()
    }

    /**
     * Looks up the JournalTag objects whose titles are in checkedTags and hands them to
     * EntryTagLoader.setTags. For example, with checkedTags ["home", "work"] the query matches
     * those two tags; with no checked titles, an empty list is passed.
     */
    private fun updateEntryTags() {
        val realm = Realm.getDefaultInstance()
        try {
            val tagSize = checkedTags.size
            val newTags = RealmList<JournalTag>()
            if (tagSize > 0) {
                // Realm's `in` filter takes an array, so the list is copied element by element.
                val checkedTagsArray = Array(tagSize) { i -> checkedTags[i] }
                newTags.addAll(realm.where(JournalTag::class.java).`in`("title", checkedTagsArray).findAll())
            }
            if (activityEntry != null) {
                EntryTagLoader.setTags(activityEntry!!, newTags, true)
            }

            realm.close()
        } catch (e: Exception) {
            if (!realm.isClosed) realm.close()
            e.printStackTrace()
        }

    }

    private fun updateList() {
        loadTags()
        // The third argument is false here. deleteTag and addTag set it to true only when the
        // count has just reached zero or one.
        DialogLocationEditor.updateListVisibility(activity!!, bookProfileTagList, missingTagsMessage, false, tags.size > 0)
        adapter = AdapterListTags(activity!!, this.tags, this)
        bookProfileTagList.adapter = adapter
        bookProfileTagList.layoutManager = LinearLayoutManager(activity!!)
        val dividerItemDecoration = DividerItemDecoration(bookProfileTagList.context, DividerItemDecoration.VERTICAL)
        val listDivider = ContextCompat.getDrawable(activity!!, ViewBuilder.getDividerDrawable())
        if (listDivider != null) dividerItemDecoration.setDrawable(listDivider)
        bookProfileTagList.addItemDecoration(dividerItemDecoration)
        // Swiping a row deletes its tag
        val simpleSwipeCallback = object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int {
                // Only start-direction swipes are enabled, with no drag directions, so onMove is
                // never reached through a drag.
                return makeMovementFlags(0, ItemTouchHelper.START)
            }

            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, t: RecyclerView.ViewHolder): Boolean {
                return true
            }

            override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) {
                // The position indexes straight into tags because the adapter is built on that
                // list.
                val position = vh.bindingAdapterPosition
                selectedTag = tags[position]
                deleteTag()
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleSwipeCallback)
        itemTouchHelper.attachToRecyclerView(bookProfileTagList)
    }

    /**
     * Inserts a tag and resorts, so any row may move, which is why the whole list is refreshed.
     * The third visibility argument is true only when the new tag is the first one, for example
     * when tags goes from [] to ["home"].
     */
    fun addTag(tag: String, color: String, isNotifyEnabled: Boolean) {
        tags.add(tag)
        tags.sort()
        tagColors[tag] = color
        adapter.notifyDataSetChanged()
        DialogLocationEditor.updateListVisibility(activity!!, bookProfileTagList, missingTagsMessage, tags.size == 1, tags.size > 0)
        if (isNotifyEnabled) {
            CommonMethods.applyFontToSnackbar(
                activity!!, Snackbar
                    .make(
                        activity!!.findViewById(android.R.id.content),
                        getString(R.string.notify_added, getString(R.string.object_tag)),
                        Snackbar.LENGTH_SHORT
                    )
            )
        }
    }

    /**
     * Replaces oldName with newName. A checked title moves to the end of checkedTags, while tags
     * is resorted. The entry is then updated so it points at the renamed tag.
     */
    fun changeTag(oldName: String, newName: String, color: String, isNotifyEnabled: Boolean) {
        if (checkedTags.contains(oldName)) {
            checkedTags.remove(oldName)
            checkedTags.add(newName)
        }
        // When oldName is not listed, the color map is left unchanged.
        if (tags.contains(oldName)) {
            tags.remove(oldName)
            tags.add(newName)
            tagColors.remove(oldName)
            tagColors[newName] = color
            tags.sort()
        }
        adapter.notifyDataSetChanged()
        updateEntryTags()
        if (isNotifyEnabled) {
            CommonMethods.applyFontToSnackbar(
                activity!!, Snackbar
                    .make(
                        activity!!.findViewById(android.R.id.content),
                        getString(R.string.notify_edited, getString(R.string.object_tag)),
                        Snackbar.LENGTH_SHORT
                    )
            )
        }
    }

    override fun getMenuID(): Int {
        return R.menu.menu_tags
    }

    override fun getTitleID(): Int {
        return R.string.tags_title
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // finish() is called, but the view is still inflated and returned below.
        if (activityEntry == null) {
            finish()
        }
        val v = inflater.inflate(R.layout.dialog_tag_editor, container, false)

        bookProfileTagList = v.findViewById(R.id.form_list)
        missingTagsMessage = v.findViewById(R.id.empty_message)
        updateList()
        return v
    }

    /**
     * Both actions work on selectedTag, which must be set before the popup opens.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_menu_edit -> {
                editTag()
                true
            }
            R.id.action_menu_delete -> {
                deleteTag()
                true
            }
            else -> {
                false
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Saves the checked tags to the entry before the dialog closes, then returns the
            // superclass result.
            R.id.action_select_tags -> {
                updateEntryTags()
                finish()
                super.onOptionsItemSelected(item)
            }
            R.id.action_add_tag -> {
                showTagForgeDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        FullScreenDialog.hideKeyboardAfterDelay(activity!!)
    }

    /**
     * Appends the titles of the entry's stored tags to checkedTags, so a second call adds
     * duplicates. If reading the live list throws, it retries on an unmanaged copy taken through a
     * fresh default realm. An invalid list adds nothing.
     */
    fun setSavedTags(entryTagsList: RealmList<JournalTag>) {
        try {
            if (entryTagsList.isValid) {
                for (tag in entryTagsList) {
                    checkedTags.add(tag.title)
                }
            }

        } catch (e: Exception) {
            val realm = Realm.getDefaultInstance()
            try {
                if (entryTagsList.isValid) {
                    for (tag in realm.copyFromRealm(entryTagsList)) {
                        checkedTags.add(tag.title)
                    }
                }
                realm.close()
            } catch (e1: Exception) {
                if (!realm.isClosed) realm.close()
                e1.printStackTrace()
            }
        }
    }

    /**
     * The `!!` throws when no anchor view is given. Clicks on the popup's items go to
     * onMenuItemClick.
     */
    fun showMenu(v: View?) {
        val popupMenu = PopupMenu(activity!!, v!!)
        popupMenu.setOnMenuItemClickListener(this)
        popupMenu.inflate(R.menu.popup_menu_edit_delete)
        popupMenu.show()
    }
}
