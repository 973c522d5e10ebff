/*
 * A ViewPager placed inside a ViewPager2 that claims every touch for itself. It turns off the
 * outer pager's swiping when a finger goes down and turns it back on at release or cancel. A tap
 * detector fed from both touch callbacks opens the current page's photo. In right-to-left layouts
 * each added page is mirrored.
 */
package views

import activities.abstracts.AbstractActivity
import adapters.AdapterPhotos
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2

class SwipePager : ViewPager {

    /**
     * Must be set before the first touch, because both touch methods dereference it with !! and
     * throw if it is null.
     */
    var outerViewPager: ViewPager2? = null

    private var tapGestureDetector: GestureDetectorCompat

    init {
        val listener = TapGestureListener()
        tapGestureDetector = GestureDetectorCompat(context,listener)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

	// Block the outer pager while a touch starts inside this one
	override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
		outerViewPager!!.isUserInputEnabled = event.action !=  MotionEvent.ACTION_DOWN
		tapGestureDetector.onTouchEvent(event)
		// Returning true takes each gesture away from the page's child views, so taps reach the
		// pages only through the tap detector.
		return true
	}

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if(ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL){
            // Releasing the finger or a cancelled touch always gives paging back to the outer pager.
            outerViewPager!!.isUserInputEnabled = true
        }
        tapGestureDetector.onTouchEvent(ev)
        // The superclass still performs the actual page dragging.
        return super.onTouchEvent(ev)
    }

    override fun onViewAdded(child: View?) {
        // The flag is read when each child is added, so pages added earlier keep their rotation.
        if(AbstractActivity.isRtl && child != null) {
            child.rotationY = 180F
        }
        super.onViewAdded(child)
    }

	inner class TapGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // A null adapter skips the photo; an adapter of another type makes this cast throw.
            val adapter = adapter as AdapterPhotos?
            if(adapter != null) {
                // currentItem indexes photoPaths, so a tap anywhere opens the photo of the page
                // being shown.
                AdapterPhotos.viewPhoto(context, adapter.photoPaths[currentItem])
            }
            return true
        }
    }
}
