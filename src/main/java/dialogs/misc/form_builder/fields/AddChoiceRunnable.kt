/*
 * Runnable that scrolls the ScrollView to its bottom, then moves input focus into the given
 * field's edit box.
 */
package dialogs.misc.form_builder.fields

import android.view.View
import android.widget.ScrollView
import com.google.android.material.textfield.TextInputLayout

internal class AddChoiceRunnable(
    private val scrollView: ScrollView,
    private val choice: TextInputLayout
) : Runnable {
    override fun run() {
        // Scroll to last item
        this.scrollView.fullScroll(View.FOCUS_DOWN)
        // Throws if the layout holds no EditText.
        choice.editText!!.requestFocus()
    }
}
