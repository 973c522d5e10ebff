package views

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.LineBackgroundSpan

class DotCalendar(
	private val radius: Float = 4F,
	private val colors: List<Int>,
	private val count: Int
) : LineBackgroundSpan {

	override fun drawBackground(
		canvas: Canvas,
		paint: Paint,
		left: Int,
		right: Int,
		top: Int,
		baseline: Int,
		bottom: Int,
		charSequence: CharSequence,
		start: Int,
		end: Int,
		lineNum: Int
	) {
		val middle = (right + left) / 2
		// With count 3 and radius 4, the first dot sits 10px left of middle and each next one 10px
		// further right.
		var startPoint = middle - (count - 1) * (radius + 1)
		for (i in 1..count) {
			val oldColor = paint.color
			val color = colors[(i - 1) % colors.size]
			if (color != 0) {
				paint.color = color
			}
			canvas.drawCircle(startPoint, bottom.toFloat() + radius, radius, paint)
			// Restore the paint colour so later drawing with this paint is unaffected.
			paint.color = oldColor
			startPoint += radius * 2 + 2
		}
	}
}
