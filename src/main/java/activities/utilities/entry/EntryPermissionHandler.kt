/*
 * Routes runtime permission results for the entry screen. A granted camera, location or storage
 * permission continues to its action: the photo booth dialog, the location lookup or the gallery
 * dialog. A denial shows a snackbar explaining why the permission is needed. Only the first
 * element of grantResults is checked, and an empty array counts as denied. Location and storage
 * outcomes are also sent to AnalyticsTracker; camera outcomes are not.
 */
package activities.utilities.entry

import activities.ActivityEntry

import android.content.pm.PackageManager
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar

import mirovan.tpsllc.peiggs.mirovan.R

import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods

class EntryPermissionHandler {
    companion object {
        fun handleCameraPermission(activity: ActivityEntry, grantResults: IntArray) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                EntryDialogPresenter.showPhotoBoothDialog(activity)
            else
                CommonMethods.applyFontToSnackbar(
                    activity,
                    Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        R.string.cam_perm_req,
                        Snackbar.LENGTH_SHORT
                    )
                )
        }

        /**
         * On a grant, findLocation must run first, so the last known fix is already in the shared
         * fields when setLocationStatus reads them. The fresh fix arrives later, so the label is
         * first built from the cached position, or from zeros if there is none. On a denial, the
         * status update turns the switch off only when no coordinates are known. Because the
         * permission-request flag is true, the form-based switch reset is skipped.
         */
        fun handleLocationPermission(activity: ActivityEntry, grantResults: IntArray) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EntryLocationTracker.findLocation(activity)
                EntryLocationTracker.setLocationStatus(activity, activity.findViewById<TextView>(R.id.lbl_location), true, true)
                AnalyticsTracker.sendStat(activity.application, "entry", "Location permission granted")
            } else {
                //unchecked the switch, with permission request check set to true
                EntryLocationTracker.setLocationStatus(activity, activity.findViewById<TextView>(R.id.lbl_location), false, true)
                CommonMethods.applyFontToSnackbar(
                    activity, Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        R.string.location_permission_req,
                        Snackbar.LENGTH_SHORT
                    )
                )
                AnalyticsTracker.sendStat(activity.application, "entry", "Location permission denied")
            }
        }

        fun handleStoragePermission(activity: ActivityEntry, grantResults: IntArray) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EntryDialogPresenter.showGalleryDialog(activity)
                AnalyticsTracker.sendStat(activity.application, "entry", "Storage permission granted")
            } else {
                CommonMethods.applyFontToSnackbar(
                    activity,
                    Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        R.string.storage_permission_req,
                        Snackbar.LENGTH_SHORT
                    )
                )
                AnalyticsTracker.sendStat(activity.application, "entry", "Storage permission denied")
            }
        }
    }
}
