/*
 * A spinner with four settable fields that also reports a selection to its listener when the
 * chosen position is already selected.
 */
package views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

class DateSpinner(context: Context?, attrs: AttributeSet?) : AppCompatSpinner(context!!, attrs) {
	var maskCalendar: Boolean = false
	var hasShortcuts: Boolean = true
	var displayText: String = ""
	var dateFormat = ""

	// Re-selecting the current item still notifies the listener
	override fun setSelection(position:Int){
		if(position == selectedItemPosition){
			// The listener gets null parent, null view and id 0 here.
			onItemSelectedListener?.onItemSelected(null, null, position,0)
		}
		else super.setSelection(position)
	}
}
