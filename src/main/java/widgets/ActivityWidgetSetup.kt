package widgets

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

/**
 * Home-screen widget setup. Only the step that the pickers call in widget mode is here: keeping
 * the chosen title for the widget.
 */
class ActivityWidgetSetup : AppCompatActivity() {

	companion object {
		/**
		 * Stores the title picked for widgetId under "widget_<widgetId>", replacing an earlier one.
		 */
		fun saveWidgetData(activity: Activity, widgetId: Int, title: String) {
			PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("widget_$widgetId", title)
				.apply()
		}
	}
}
