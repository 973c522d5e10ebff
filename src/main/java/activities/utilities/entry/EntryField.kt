/*
 * Holds one form field's type, view, settings and required flag, with sanitized details text.
 */
package activities.utilities.entry

import android.view.View

class EntryField(val type: String, val view: View?, details: String, val style: String, val isRequired: Boolean, val extra: String) {
    var isListAppended = false
    /**
     * Double quotes become two single quotes and backslashes are removed, so a\"b becomes a''b.
     */
    val details: String = details.replace("\"", "''").replace("\\", "")

}
