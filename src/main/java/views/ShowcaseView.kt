/*
 * Both methods post a task to the main thread after delay ms. The task looks up a view by id and,
 * if it is found, shows a MaterialIntroView highlight with the given text, usage id and listener.
 * If the view is not there yet, the method calls itself with 150 ms more delay, and each retry
 * posts a new task. The circle variant always uses the negative padding and is idempotent. The
 * square variant picks its padding from pad and is not idempotent. Exceptions are caught and
 * printed.
 */
package views

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import co.mobiwise.materialintro.animation.MaterialIntroListener
import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.shape.ShapeType
import co.mobiwise.materialintro.view.MaterialIntroView
import mirovan.tpsllc.peiggs.mirovan.R
import utilities.misc.CommonMethods

/**
 * Shows on screen showcases around views.
 *
 * Options include circular and square showcase with the ability to pad the border around it or not.
 */
object ShowcaseView {
	/**
	 * The text, id and listener may be null; they are passed straight to the builder.
	 */
	@JvmStatic
	fun showcaseCircle(activity: FragmentActivity,
	                   viewID: Int,
	                   text: String?,
	                   id: String?,
	                   isDotAnimation: Boolean,
	                   delay: Int,
	                   listener: MaterialIntroListener?,
	                   isClickable: Boolean
	){
		Handler(Looper.getMainLooper()).postDelayed({
			try {
				// getDimension returns pixels as a float; toInt truncates them.
				val showcasePadding = activity.resources.getDimension(R.dimen.showcase_padding_negative).toInt()
				// Returns null while the view is not yet in the activity's hierarchy, which drives
				// the retry below.
				val target = activity.findViewById<View>(viewID)
				if(target != null) {
					MaterialIntroView.Builder(activity)
						.enableDotAnimation(isDotAnimation)
						.enableIcon(false)
						.setFocusGravity(FocusGravity.CENTER)
						.setFocusType(Focus.MINIMUM)
						.setIdempotent(true)
						.setDelayMillis(0)
						.enableFadeAnimation(true)
						.dismissOnTouch(true)
						.performClick(isClickable)
						.setInfoText(text)
						.setShape(ShapeType.CIRCLE)
						.setTarget(target)
						.setTargetPadding(showcasePadding)
						.setTextColor(
							CommonMethods.getThemeColor(
								activity,
								R.style.LightMode,
								R.attr.primary_text_color
							)
						)
						.setUsageId(id)
						.setListener(listener)
						.show()
				}
				// View not laid out yet: retry a little later, up to 3 seconds
				else if(delay < 3000) {
					// The 3000 cap applies to each post's own delay, not to the total time.
					// Starting from 0, tries are posted after 0, 150, …, 3000 ms, 21 in all, which
					// adds up to 31.5 s. If the view is still missing after that, nothing is shown
					// and the listener is never called.
					showcaseCircle(activity, viewID, text, id, isDotAnimation, delay + 150, listener, isClickable)
				}
			}
			catch (e: Exception){
				// Any failure, such as a resource lookup or the builder, ends the attempt without
				// a retry and without notifying the listener.
				e.printStackTrace()
			}
		}, delay.toLong())
	}

	@JvmStatic
	fun showcaseSquare(activity: FragmentActivity,
	                   viewID: Int,
	                   text: String?,
	                   id: String?,
	                   isDotAnimation: Boolean,
	                   delay: Int,
	                   listener: MaterialIntroListener?,
	                   isClickable: Boolean,
	                   pad: Boolean
	){
		// Below Jelly Bean nothing is posted, so no showcase appears and the listener is never
		// called.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			Handler(Looper.getMainLooper()).postDelayed({
				try {
					// pad selects the negative padding dimension; otherwise the positive one is
					// used.
					val showcasePadding = if(pad)
						activity.resources.getDimension(R.dimen.showcase_padding_negative).toInt()
					else activity.resources.getDimension(R.dimen.showcase_padding_positive).toInt()
					val target = activity.findViewById<View>(viewID)
					if(target != null) {
						MaterialIntroView.Builder(activity)
							.enableDotAnimation(isDotAnimation)
							.enableIcon(false)
							.setFocusGravity(FocusGravity.CENTER)
							.setFocusType(Focus.MINIMUM)
							.setIdempotent(false)
							.setDelayMillis(0)
							.enableFadeAnimation(true)
							.dismissOnTouch(true)
							.performClick(isClickable)
							.setInfoText(text)
							.setShape(ShapeType.RECTANGLE)
							.setTarget(target)
							.setTextColor(
								CommonMethods.getThemeColor(
									activity,
									R.style.LightMode,
									R.attr.primary_text_color
								)
							)
							.setUsageId(id)
							.setListener(listener)
							.setTargetPadding(showcasePadding)
							.show()
					}
					// View not laid out yet: retry a little later, up to 3 seconds
					else if(delay < 3000) {
						showcaseSquare(activity, viewID, text, id, isDotAnimation, delay + 150, listener, isClickable, pad)
					}
				}
				catch (e: Exception){
					e.printStackTrace()
				}
			}, delay.toLong())
		}
	}
}
