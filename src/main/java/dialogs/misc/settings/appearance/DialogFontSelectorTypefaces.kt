/*
 * Pairs each font card with the typeface at the same index, applying it to the card's name
 * TextView and its nested sample TextView. typefaceListNormal needs at least as many entries as
 * fontList.
 */
package dialogs.misc.settings.appearance

import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import java.util.ArrayList

/**
 * Apply typefaces to the font selection dialog
 */
fun applyTypefaces(fontList: ArrayList<*>, typefaceListNormal: ArrayList<*>) {
    val iterator = fontList.iterator()
    var counter = 0
    while (iterator.hasNext()) {
        val fontCard = iterator.next() as LinearLayout
        val nameView = fontCard.getChildAt(0) as TextView
        val sampleContainer = ((fontCard.getChildAt(1) as RelativeLayout)
                .getChildAt(1) as RelativeLayout)
                .getChildAt(0) as TextView
        nameView.typeface = typefaceListNormal[counter] as Typeface
        sampleContainer.typeface = typefaceListNormal[counter] as Typeface
        counter++
    }
}
