/*
 * Loads the title of every JournalTag in the default Realm into the inherited titles list,
 * skipping null titles, and then calls the base sortAlphabetically. When the user confirms,
 * selectData passes the checked titles to the DialogEntryFilter. That filter must be set through
 * setDialogJournalFilter before selectData runs, because selectData dereferences it with !!.
 */
package dialogs.pickers

import androidx.annotation.StringRes
import database.JournalTag
import dialogs.misc.filters.DialogEntryFilter
import io.realm.Realm
import mirovan.tpsllc.peiggs.mirovan.R

class DialogPickerTags : DialogDataPicker() {

	@StringRes
	override fun getDataTitle(): Int =
		R.string.object_tags

	@StringRes
	override fun getTitleID(): Int =
		R.string.sel_tags

	private var dialogJournalFilter: DialogEntryFilter? = null

	override fun loadData() {
		val realm1 = Realm.getDefaultInstance()

		titles.clear()
		try {
			val tags =
					realm1.where(JournalTag::class.java).findAll()

			for (tag in tags) {
				val name = tag.title
				if (name != null) {
					titles.add(name)
				}
			}

			// The Realm is closed before sorting. On an exception it is closed only if it is still
			// open, so it is never closed twice.
			realm1.close()
			super.sortAlphabetically()

		} catch (e: Exception) {
			e.printStackTrace()
			if (!realm1.isClosed) {
				realm1.close()
			}
		}
	}

	override fun selectData() {
		dialogJournalFilter!!.setFilteredTags(checkedTitles,true)
	}

	fun setDialogJournalFilter(dialogJournalFilter: DialogEntryFilter?) {
		this.dialogJournalFilter = dialogJournalFilter
	}
}
