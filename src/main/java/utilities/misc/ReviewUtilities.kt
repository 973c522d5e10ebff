/*
 * Keeps review-prompt state in the default SharedPreferences. setReviewAsked stores a "rated" flag
 * under a key taken from a string resource. resetReviewTimer stores the current time under
 * "last_rate_time" and can clear "rate_dialog_shown".
 */
package utilities.misc

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import mirovan.tpsllc.peiggs.mirovan.R

/**
 *
 * Use: To ask user to review this app
 * Depends: last_rate_time (Long), rate_dialog_shown (Boolean) prefs
 *
 */

class ReviewUtilities {
    companion object {
        fun setReviewAsked(activity: FragmentActivity) {
            //Save we reviewed the app
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor: SharedPreferences.Editor = sharedPref.edit()
            // The key comes from a string resource, unlike the literal keys in resetReviewTimer,
            // so readers of this flag must resolve the same resource.
            editor.putBoolean(activity.getString(R.string.rated_the_app_id), true)
            editor.apply()
        }

        fun isTimeToReview(context: Context?): Boolean {
            return false
        }

        fun askToReviewApp(activity: FragmentActivity?) {
        }

        private fun resetReviewTimer(activity: Context, resetDialog: Boolean) {
            val prefEditor: SharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(activity)
            // The time is stored in epoch milliseconds.
            val asked = System.currentTimeMillis()
            val editor: SharedPreferences.Editor = prefEditor.edit()
            editor.putLong("last_rate_time", asked)
            // When resetDialog is false, the existing "rate_dialog_shown" value is left as it is.
            if (resetDialog)
                editor.putBoolean("rate_dialog_shown", false)
            // apply() updates the in-memory preferences at once and writes them to disk
            // asynchronously.
            editor.apply()
        }
    }
}
