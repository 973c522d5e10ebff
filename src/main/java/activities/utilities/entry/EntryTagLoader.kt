package activities.utilities.entry

import activities.ActivityEntry
import activities.abstracts.AbstractActivity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.google.android.material.chip.ChipGroup
import database.JournalTag
import database.LogEntry
import io.realm.Realm
import io.realm.RealmList
import mirovan.tpsllc.peiggs.mirovan.R
import utilities.misc.CommonMethods

class EntryTagLoader {

    companion object {

        /**
         * setTags shows at most this many chips, and removeTag scans only this many list entries.
         * Extra tags stay in entryTagList but get no chip.
         */
        const val tagLimit = 16

        fun loadTags(activity: ActivityEntry) {
            val button = activity.findViewById<FrameLayout>(R.id.tag_add)
            button.setOnClickListener(activity)
            loadDarkTag(activity, button)

            preloadTags(activity)
        }

        private fun loadDarkTag(activity: ActivityEntry, tag: FrameLayout){
            // The dark theme tints text and icon with background_1. Backgrounds 2, 3 and 6 use
            // primary_text_color. Any other theme keeps the layout's colours.
            if(AbstractActivity.isDarkTheme) {
                // Dark Mode style
                val text = tag.getChildAt(0) as TextView
                text.setTextColor(CommonMethods.getColor(activity, R.attr.background_1))
                setDrawableColor(activity, tag, R.attr.background_1)
            }
            else if(AbstractActivity.themeBackground == 2 || AbstractActivity.themeBackground == 3 || AbstractActivity.themeBackground == 6) {
                // Light and color style mode
                val text = tag.getChildAt(0) as TextView
                text.setTextColor(CommonMethods.getColor(activity, R.attr.primary_text_color))
                setDrawableColor(activity, tag, R.attr.primary_text_color)
            }
        }

        // Alters the TextView's compound drawable color to match the text color
        // colorID is a "R.attr." value
        private fun setDrawableColor(activity: ActivityEntry, tag: FrameLayout, colorID: Int){
            val text = tag.getChildAt(0) as TextView
            TextViewCompat.setCompoundDrawableTintList(text,
                    ColorStateList.valueOf(CommonMethods.getColor(activity, colorID)))
        }

        private fun setDrawableColorRGB(tag: TextView, color: Int){
            TextViewCompat.setCompoundDrawableTintList(tag, ColorStateList.valueOf(color))
        }

        // Preloads any previously added tags
        private fun preloadTags(activity: ActivityEntry){
            // Don't load tags multiple times
            if(!activity.isRestored) {
                if (activity.isEdited) { // Edited Entry
                    val editEntry = activity.loadedEntry
                    // Throws if isEdited is set while loadedEntry is null.
                    val realmTags = editEntry!!.tags
                    val list = RealmList<JournalTag>()

                    // An entry with no tags never reaches setTags, so existing chips are left
                    // alone.
                    if (realmTags.size > 0) {
                        val realm = Realm.getDefaultInstance()
                        try {
                            for (tag in realmTags) {
                                val tagID = tag.id
                                val dbTag = realm.where(JournalTag::class.java).equalTo("id", tagID).findFirst()
                                list.add(dbTag)
                            }
                            realm.close()
                        } catch (e: Exception) {
                            if (!realm.isClosed) {
                                realm.close()
                            }
                        }
                        setTags(activity, list, false)
                    }
                } else if (activity.isSegmentEdit) {
                    // A null list keeps entryTagList as EntrySegmentLoader filled it and only
                    // rebuilds the chips.
                    setTags(activity, null, false)
                }
            }
        }

        // Sets the tags already added to the log entry
        fun setTags(activity: ActivityEntry, tags: RealmList<JournalTag>?, setTitle: Boolean) {
            if (tags != null) {
                // Replace the entry's tag list with the given tags
                activity.entryTagList.clear()
                activity.entryTagList.addAll(tags)
            }

            val chipGroup = activity.findViewById<ChipGroup>(R.id.cg_tags)
            try {
                val childCount = chipGroup.childCount
                val listSize = activity.entryTagList.size

                val tagViews = ArrayList<FrameLayout>()
                // View List excluding "add tag" button
                for (i in 1 until childCount) {
                    tagViews.add(chipGroup.getChildAt(i) as FrameLayout)
                }

                // Iterate through the entry's tags up to the tag limit
                for (i in 0 until tagLimit) {
                    if (i < listSize) {
                        val editTag = activity.entryTagList[i]
                        // Existing chips are reused in order before new ones are inflated. For
                        // example, 3 chips and 5 tags reuse 3 chips and create 2, while 5 chips
                        // and 2 tags reuse 2 and remove 3 below.
                        if (tagViews.size > 0) {
                            // Reuse tag chip
                            setTag(activity, tagViews[0], editTag)
                            tagViews.removeAt(0)
                        } else {
                            // Create new tag chip
                            createTag(activity, chipGroup, editTag)
                        }
                    }
                }

                // Remove any tag views that are no longer needed
                for (i in tagViews.indices) {
                    chipGroup.removeView(tagViews[i])
                }

                // Refreshes the Action Bar title
                if (setTitle && activity.actionBar != null) {
                    activity.actionBar!!.title = activity.title
                }

            } catch (e: Exception) {
                // Remove every tag chip except the "add tag" button
                chipGroup.removeViews(1, chipGroup.childCount - 1)
                e.printStackTrace()
            }
        }

        // Sets a previously used tag with new JournalTag data
        private fun setTag(context: ActivityEntry, tag: FrameLayout, tagData: JournalTag) {
            val text = tag.getChildAt(0) as TextView
            text.text = tagData.title

            if (tagData.color != null) {
                val drawable = tag.background as GradientDrawable
                // A malformed colour string throws here, and the caller's catch clears all chips.
                val colorVal = Color.parseColor(tagData.color)
                drawable.setColor(colorVal)

                // Backgrounds 4 and 5 keep the layout's text colour. Other themes get a colour
                // that contrasts with the tag.
                if (AbstractActivity.themeBackground != 5 && AbstractActivity.themeBackground != 4) {
                    val contrast = getContrastColor(context, colorVal)
                    text.setTextColor(contrast)

                    setDrawableColorRGB(text, contrast)
                }
            }

            tag.visibility = View.VISIBLE
            // The title, not the id, is passed, so removal matches tags by title.
            tag.setOnClickListener { v -> tagClicked(context, v, tagData.title) }
            // This runs after the contrast colour, so the dark theme and backgrounds 2, 3 and 6
            // override it.
            loadDarkTag(context, tag)
        }

        // Creates a new tag and adds this new tag to the tag group - this tag will be removed if clicked upon
        private fun createTag(context: ActivityEntry, cg: ChipGroup?, tagData: JournalTag) {
            // With a null parent, the root's layout_ attributes are ignored, and addView gives the
            // chip default layout params.
            val chipView = LayoutInflater.from(context).inflate(R.layout.entry_tag, null, false) as FrameLayout

            val text = chipView.findViewById<TextView>(R.id.tag_text_1)
            text.text = tagData.title

            if (tagData.color != null) {
                val drawable = chipView.background as GradientDrawable
                val colorVal = Color.parseColor(tagData.color)
                drawable.setColor(colorVal)

                if (AbstractActivity.themeBackground != 5 && AbstractActivity.themeBackground != 4) {
                    val contrast = getContrastColor(context, colorVal)
                    text.setTextColor(contrast)

                    setDrawableColorRGB(text, contrast)
                }
            }

            chipView.setOnClickListener { v -> tagClicked(context, v, tagData.title) }
            loadDarkTag(context, chipView)

            // Throws if the chip group is null.
            cg!!.addView(chipView)
        }

        // When a tag is tapped, its chip is removed and the tag is removed from the entry
        internal fun tagClicked(context: ActivityEntry, view: View, tagID: String) {
            val layout = context.findViewById<ChipGroup>(R.id.cg_tags)
            layout.removeView(view)

            removeTag(context, tagID)
        }

        // Removes the tags with the given title from the entry's tag list
        private fun removeTag(activity: ActivityEntry, tagID: String) {
            val realm = Realm.getDefaultInstance()
            try {

                // The list change happens inside a write transaction on the default realm. On
                // failure the transaction is cancelled and nothing is committed.
                realm.beginTransaction()
                for (i in tagLimit - 1 downTo 0) {
                    if (i < activity.entryTagList.size) {
                        // Get individual tag
                        val tagData = activity.entryTagList[i]
                        if (tagData.title == tagID) {
                            // The tag is found and is removed from the entry
                            activity.entryTagList.remove(tagData)
                        }
                    }
                }
                realm.commitTransaction()
                realm.close()
            } catch (e: Exception) {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                if (!realm.isClosed) {
                    realm.close()
                }
                e.printStackTrace()
            }
        }

        // Returns color based on passed color luminance - returns light if background color is close to black and vice versa
        fun getContrastColor(context: Context, color: Int): Int {
            // This is luminance with weights 0.299, 0.587 and 0.114, scaled to 0..1. Pure white
            // gives y = 1.0 and takes primary_text_color. Red (255,0,0) gives y = 0.299, so 1 - y
            // = 0.701 and it takes white.
            val y = (0.299 * Color.red(color) + 0.587
                    * Color.green(color) + 0.114 * Color.blue(color)) / 255.toDouble()
            return if (1 - y < .5) CommonMethods.getColor(context, R.attr.primary_text_color) else Color.WHITE
        }

        // Builds a text of the activity's tag titles, each prefixed with "#"
        fun tagsToText(activity: ActivityEntry): String {
            val tagText = StringBuilder()

            // Invalid Realm objects are skipped. The result ends with a trailing space, as in
            // "#Work #Home ", and is empty when there are no tags.
            if(activity.entryTagList.isValid) {
                for (tagData in activity.entryTagList) {
                    if (tagData.isValid) {
                        tagText.append("#").append(tagData.title).append(" ")
                    }
                }
            }
            return tagText.toString()
        }

        // Builds a text of the entry's tag titles, each prefixed with "#"
        fun tagsToText(entry: LogEntry): String {
            val tagText = StringBuilder()

            if(entry.isValid) {
                for(tagEntry in entry.tags) {
                    if(tagEntry.isValid) {
                        tagText.append("#").append(tagEntry.title).append(" ")
                    }
                }
            }
            return tagText.toString()
        }
    }
}
