package activities

import android.app.Activity
import android.view.WindowManager

// Makes the window resize for the soft keyboard instead of showing it over the content.
internal class PreventKeyboardShowingRunnable(private val activity: Activity) : Runnable {
    override fun run() {
        // Overwrites the whole soft-input mode, dropping any state flags set earlier.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}
