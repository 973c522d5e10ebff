/*
 * Makes a material floating action button usable as an AnimatedFab so the sheet-fab library can
 * drive it.
 */
package views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.gordonwong.materialsheetfab.AnimatedFab

class NormalFAB(context: Context?, attributeSet: AttributeSet?) : FloatingActionButton(context!!, attributeSet), AnimatedFab {
	override fun show(translationX: Float, translationY: Float) {
		// Both translations are ignored.
		show()
	}
}
