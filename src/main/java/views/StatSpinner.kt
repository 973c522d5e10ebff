/*
 * A spinner that notifies its listener again when position 6 is chosen while it is already
 * selected.
 */
package views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

class StatSpinner(context: Context?, attrs: AttributeSet?) : AppCompatSpinner(context!!, attrs) {

	// Re-selecting item 6 still notifies the listener
	override fun setSelection(position:Int){
		if(position == selectedItemPosition && position == 6){
			// Unlike a normal selection, the current selected view is passed, with a null parent
			// and id 0.
			onItemSelectedListener?.onItemSelected(null, selectedView, position,0)
		}
		else super.setSelection(position)
	}
}
