package activities

import android.widget.RatingBar

// Keeps the rating from going below one star.
internal object EntryRatingListener : RatingBar.OnRatingBarChangeListener {
    override fun onRatingChanged(bar: RatingBar, rating: Float, fromUser: Boolean) {
        // Also clamps programmatic changes; setting 1.0f re-fires this listener, which then stops.
        if (rating < 1.0f) {
            bar.rating = 1.0f
        }
    }
}
