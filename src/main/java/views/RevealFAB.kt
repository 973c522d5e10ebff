/*
 * Makes a material button usable as an AnimatedFab by switching its visibility instead of
 * animating.
 */
package views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.gordonwong.materialsheetfab.AnimatedFab

class RevealFAB(context: Context?, attributeSet: AttributeSet?) : MaterialButton(context!!, attributeSet), AnimatedFab {
	override fun hide() {
		// Only a VISIBLE button is hidden; an INVISIBLE one is left unchanged.
		if(visibility == VISIBLE) visibility = GONE
	}

	override fun show() {
		if(visibility == GONE) visibility = VISIBLE
	}

	/**
	 * Both translations are ignored.
	 */
	override fun show(translationX: Float, translationY: Float) {
		show()
	}
}
