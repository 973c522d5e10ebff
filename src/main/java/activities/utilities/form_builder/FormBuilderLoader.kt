package activities.utilities.form_builder

import activities.ActivityFormBuilder

import adapters.AdapterFields

import android.net.Uri
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import database.CustomJournal

import mirovan.tpsllc.peiggs.mirovan.R

/**
 * Puts a form's name, icon, category and fields into ActivityFormBuilder, and copies the built
 * form into a CustomJournal when it is saved.
 */
object FormBuilderLoader {

    /**
     * Set by AdapterFields only around an undo's reinsertion. Adds made while it is on are
     * animated; other adds, such as the fields of a loaded form, appear at once.
     */
    var animateAdd = false

    /**
     * The builder's own layout, the first child of the content view. Fragments added over the
     * content (such as the setup dialog) reuse some of its ids, so lookups start here.
     */
    private fun builderView(activity: ActivityFormBuilder): View {
        return activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    }

    /**
     * Creates the field adapter over activity.fieldList, which must already be set, and wires the
     * add-field button to the activity.
     */
    fun initializeList(activity: ActivityFormBuilder) {
        val adapter = AdapterFields(activity, activity.fieldList!!)
        activity.adapterFields = adapter

        val root = builderView(activity)
        val list = root.findViewById<RecyclerView>(R.id.form_list)

        val animator = object : DefaultItemAnimator() {
            val flaggedPositions = HashSet<Int>()

            override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
                if (flaggedPositions.remove(holder.layoutPosition)) return super.animateAdd(holder)
                dispatchAddFinished(holder)
                return false
            }
        }

        // The flag is on only while notifyItemInserted runs, before the layout that animates, so
        // the inserted positions are noted here.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                if (animateAdd) {
                    for (i in positionStart until positionStart + itemCount) animator.flaggedPositions.add(i)
                }
            }
        })

        list.itemAnimator = animator
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter

        root.findViewById<View>(R.id.add_field).setOnClickListener(activity)
    }

    /**
     * A null category shows "no category" in the header.
     */
    fun loadCategory(activity: ActivityFormBuilder, category: String?) {
        activity.category = category

        val categoryLayout = builderView(activity).findViewById<View>(R.id.ll_form_category)
        val label = categoryLayout.findViewById<TextView>(R.id.lbl_category_title)
        val icon = categoryLayout.findViewById<ImageView>(R.id.iv_category)

        if (category != null) {
            label.text = category
            icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_folder_18))
        } else {
            label.setText(R.string.no_category)
            icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_folder_open_18))
        }
    }

    /**
     * Writes the form's title, JSON, icon file and the five option flags. It must run inside a
     * write transaction when the form is managed.
     */
    fun loadFormData(activity: ActivityFormBuilder, form: CustomJournal, title: String, json: String, file: String) {
        form.title = title
        form.json = json
        form.file = file

        activity.formData.let {
            form.isRatingIncluded = it.isRatingIncluded
            form.isLocationOnByDefault = it.isLocationOn
            form.isLocationDisabled = it.isLocationDisabled
            form.isPhotosDisabled = it.isPhotoDisabled
            form.isTagsDisabled = it.isTagsDisabled
        }
    }

    /**
     * Shows the icon from assets icons/<file>, in the density bucket nearest the screen's.
     */
    fun loadFormFile(activity: ActivityFormBuilder, file: String) {
        activity.formFile = file

        val density = activity.resources.displayMetrics.densityDpi
        val bucket = when {
            density <= DisplayMetrics.DENSITY_MEDIUM -> "mdpi"
            density <= DisplayMetrics.DENSITY_XHIGH -> "xhdpi"
            else -> "xxhdpi"
        }

        val icon = builderView(activity).findViewById<ImageView>(R.id.iv_form_icon)
        Glide.with(activity).load(Uri.parse("file:///android_asset/icons/$file/icon/drawable-$bucket/icon.png")).into(icon)
    }

    fun loadFormName(activity: ActivityFormBuilder, name: String?) {
        activity.formName = name
        builderView(activity).findViewById<TextView>(R.id.lbl_form_title).text = name
    }
}
