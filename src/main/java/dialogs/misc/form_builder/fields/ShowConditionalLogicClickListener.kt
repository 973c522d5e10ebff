/*
 * Click listener whose only action is to dismiss the AlertDialog it was built with.
 */
package dialogs.misc.form_builder.fields

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class ShowConditionalLogicClickListener(
    private val alertDialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        alertDialog.dismiss()
    }
}
