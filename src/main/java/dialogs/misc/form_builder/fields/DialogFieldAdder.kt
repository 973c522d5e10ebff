/*
 * Full-screen dialog that lists field types as buttons and opens a DialogFieldEditor for the one
 * tapped. onCreateView first resolves the form builder activity, either from setActivity or from
 * ActivityFormBuilder.formBuilder. It then inflates the layout and hands it to loadFields, which
 * wires every button to one shared listener. A tap reads that button's label and icon and passes
 * them to showFieldEditor, which stacks the editor over this dialog. The editor also gets the
 * activity and a reference back to this dialog.
 */
package dialogs.misc.form_builder.fields

import activities.ActivityFormBuilder
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import dialogs.FullScreenDialog
import java.lang.ref.WeakReference
import mirovan.tpsllc.peiggs.mirovan.R
import utilities.app.BaseApp
import views.ShowcaseView

class DialogFieldAdder : FullScreenDialog() {

    /**
     * Inflated root, kept so getView returns it. It stays null if onCreateView finds no form
     * builder.
     */
    private var layout: View? = null
    /**
     * A weak reference, so this dialog does not keep the activity from being garbage collected.
     */
    private var formBuilder: WeakReference<ActivityFormBuilder>? = null

    /**
     * Must run only after layout is inflated, since every lookup asserts it non-null.
     */
    private fun loadFields() {
        // btn_field_18 joins this list only in kiosk mode, below.
        val buttons = ArrayList<View>()

        buttons.add(layout!!.findViewById(R.id.btn_field_1))
        buttons.add(layout!!.findViewById(R.id.btn_field_2))
        buttons.add(layout!!.findViewById(R.id.btn_field_3))
        buttons.add(layout!!.findViewById(R.id.btn_field_4))
        buttons.add(layout!!.findViewById(R.id.btn_field_5))
        buttons.add(layout!!.findViewById(R.id.btn_field_6))
        buttons.add(layout!!.findViewById(R.id.btn_field_7))
        buttons.add(layout!!.findViewById(R.id.btn_field_8))
        buttons.add(layout!!.findViewById(R.id.btn_field_9))
        buttons.add(layout!!.findViewById(R.id.btn_field_10))
        buttons.add(layout!!.findViewById(R.id.btn_field_11))
        buttons.add(layout!!.findViewById(R.id.btn_field_12))
        buttons.add(layout!!.findViewById(R.id.btn_field_13))
        buttons.add(layout!!.findViewById(R.id.btn_field_14))
        buttons.add(layout!!.findViewById(R.id.btn_field_15))
        buttons.add(layout!!.findViewById(R.id.btn_field_16))
        buttons.add(layout!!.findViewById(R.id.btn_field_17))
        buttons.add(layout!!.findViewById(R.id.btn_field_20))
        buttons.add(layout!!.findViewById(R.id.btn_field_21))

        // Kiosk mode offers an extra field and its row; otherwise the email/phone row is hidden
        if (BaseApp.isKiosk) {
            buttons.add(layout!!.findViewById(R.id.btn_field_18))
            val rlRowFour = layout!!.findViewById<View>(R.id.rl_field_row)
            rlRowFour.visibility = View.VISIBLE
        } else {
            val rlEmailPhone: View = layout!!.findViewById(R.id.rl_email_phone)
            rlEmailPhone.visibility = View.GONE
            (layout!!.findViewById<View>(R.id.rl_time_date).layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = 0
        }

        // Assumes each button is a LinearLayout with an ImageView at child 0 and a TextView at
        // child 1. Any other structure throws a ClassCastException. The label text becomes the
        // field type handed to the editor.
        val onClickListener = View.OnClickListener { v ->
            val objectField = v as LinearLayout
            val tvType = objectField.getChildAt(1) as TextView
            val field: String = tvType.text.toString()
            val img = objectField.getChildAt(0) as ImageView
            val drawable: Drawable = img.drawable
            showFieldEditor(field, drawable)
        }
        for (button in buttons) {
            // Throws if an id above is missing from the inflated layout.
            button!!.setOnClickListener(onClickListener)
        }

        // Shows a showcase message anchored on the first field button.
        ShowcaseView.showcaseSquare(
            this.nonNullActivity,
            R.id.btn_field_1,
            activity!!.getString(R.string.showcase_field_creator_msg),
            activity!!.getString(R.string.showcase_field_creator_id),
            false, 0, null, true, true
        )
    }

    /**
     * Each call builds a new editor and adds it over android.R.id.content. The transaction goes on
     * the back stack, so pressing back returns to this list. formBuilder?.get() may give null once
     * the activity is collected.
     */
    private fun showFieldEditor(field: String, drawable: Drawable) {
        val dialogFieldEditor = DialogFieldEditor()
        dialogFieldEditor.formBuilderActivity = formBuilder?.get()
        dialogFieldEditor.setDrawable(drawable)
        dialogFieldEditor.field = field
        dialogFieldEditor.dialogFieldAdder = this
        val ft = activity!!.supportFragmentManager.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        ft.add(android.R.id.content, dialogFieldEditor)
            .addToBackStack(this.nonNullActivity.resources.getString(R.string.object_field)).commit()
    }

    override fun getTitleID(): Int =
        R.string.add_field_title

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A reference set through setActivity before creation takes precedence over the static
        // fallback.
        if (formBuilder == null)
            formBuilder = ActivityFormBuilder.formBuilder
        if (formBuilder != null) {
            layout = inflater.inflate(
                R.layout.dialog_field_adder,
                container, false
            )

            loadFields()
        } else {
            // With no activity to attach fields to, the dialog closes and onCreateView returns
            // null.
            this.finish()
        }

        return layout
    }

    fun setActivity(activity: ActivityFormBuilder) {
        formBuilder = WeakReference(activity)
    }

    override fun getView(): View? {
        return layout
    }
}
