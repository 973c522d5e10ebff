/*
 * Checks and requests Android runtime permissions, with an optional explanation dialog shown
 * before the system prompt. requestPermission is the entry point: on API 23 and up, if the
 * permission is missing, it either shows a dialog from explainPermission or calls getPermission
 * directly. The dialog's button also ends in getPermission. getPermission sends the request
 * through the fragment when one is attached, otherwise through the activity. The integer codes
 * below are passed as the request code, so the result comes back in that component's
 * onRequestPermissionsResult with the same code.
 */
package utilities.misc

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import mirovan.tpsllc.peiggs.mirovan.R

object  PermissionRequest {
    /**
     * Each code is passed as the requestCode, so codes must stay distinct to tell results apart;
     * explainPermission also uses them to pick the dialog text.
     */
    private const val STORAGE_PERMISSION: Int = 3
    const val STORAGE_DB_PERMISSION: Int = 4
    const val STORAGE_DR_PERMISSION: Int = 5
    private const val STORAGE_GB_PERMISSION = 6
    private const val STORAGE_GR_PERMISSION = 7
    const val ENTRY_LOCATION_PERMISSION = 8
    const val ENTRY_STORAGE_PERMISSION = 9
    const val CAMERA_PERMISSION = 10
    const val KIOSK_STORAGE_PERMISSION = 12
    const val DOWNLOAD_STORAGE_PERMISSION = 15
    const val IMAGE_STORAGE_PERMISSION = 18
    const val STORAGE_DOWNLOAD_TEMPLATE = 19
    const val LOCATION_PERMISSION = 2

    /**
     * Before API 23 (M) permissions are granted at install, so no runtime check or request is
     * made.
     */
    private fun askForPermissions(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    private fun explainPermission(
        activity: Activity,
        permission: String,
        callback: Int,
        fragment: Fragment?
    ) {
        val title: String
        val msg: String

        // Codes with no branch here, such as 11, show no dialog and make no request, yet
        // requestPermission still returns false for them.
        when (callback) {
            LOCATION_PERMISSION -> {
                title = activity.getString(R.string.location_perm_title)
                msg = activity.getString(R.string.location_perm_msg)
                return explainDialog(activity, permission, callback, fragment, title, msg)

            }

            KIOSK_STORAGE_PERMISSION -> {
                title = activity.getString(R.string.storage_kiosk_title)
                msg = activity.getString(R.string.storage_kiosk_msg)
                return explainDialog(activity, permission, callback, fragment, title, msg)
            }

            // Both download codes share the same dialog text; STORAGE_DOWNLOAD_TEMPLATE always
            // reaches this branch from requestPermission.
            DOWNLOAD_STORAGE_PERMISSION, STORAGE_DOWNLOAD_TEMPLATE -> {
                title = activity.getString(R.string.download)
                msg = activity.getString(R.string.download_storage_perm_msg)
                return explainDialog(activity, permission, callback, fragment, title, msg)
            }

            IMAGE_STORAGE_PERMISSION -> {
                title = activity.getString(R.string.storage_image_title)
                msg = activity.getString(R.string.entry_image_perm_msg)
                return explainDialog(activity, permission, callback, fragment, title, msg)
            }

            ENTRY_LOCATION_PERMISSION -> {
                title = activity.getString(R.string.include_your_location)
                msg = activity.getString(R.string.entry_location_perm_msg)
                return explainDialog(activity, permission, callback, fragment, title, msg)
            }

            ENTRY_STORAGE_PERMISSION -> {
                title = activity.getString(R.string.entry_storage_perm_title)
                msg = activity.getString(R.string.entry_storage_perm_msg)
                return explainDialog(activity, permission, callback, fragment, title, msg)
            }

            CAMERA_PERMISSION -> {
                title = activity.getString(R.string.cam_perm_title)
                msg = activity.getString(R.string.cam_perm_msg)
                return explainDialog(activity, permission, callback, fragment, title, msg)
            }

            // All five storage codes share one generic storage title and message.
            STORAGE_PERMISSION, STORAGE_DR_PERMISSION, STORAGE_DB_PERMISSION, STORAGE_GB_PERMISSION, STORAGE_GR_PERMISSION -> {
                title = activity.getString(R.string.storage_perm_title)
                msg = activity.getString(R.string.storage_perm_msg)
                return explainDialog(activity, permission, callback, fragment, title, msg)
            }
        }
    }

    private fun explainDialog(
        activity: Activity,
        permission: String,
        callback: Int,
        fragment: Fragment?,
        title: String,
        msg: String
    ) {
        val alertDialogBuilder = AlertDialog.Builder(activity, R.style.dialog_theme)

        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(msg)
        // The dialog is cancelable, so dismissing it by tapping outside or pressing back makes no
        // permission request; only the positive button leads on to getPermission.
        alertDialogBuilder.setCancelable(true).setPositiveButton(
            R.string.got_it
        ) { _, _ ->
            getPermission(activity, permission, callback, fragment)
        }
        alertDialogBuilder.show()
    }

    internal fun getPermission(
        activity: Activity,
        permission: String,
        callback: Int,
        fragment: Fragment?
    ) {
        // A null or detached fragment falls back to the activity, so the result is delivered to
        // the activity instead of the fragment.
        if (fragment != null && !fragment.isDetached) {
            fragment.requestPermissions(arrayOf(permission), callback)
        } else {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(permission),
                callback
            )
        }
    }

    /**
     * Exposed as a static method so Java callers can call it without the INSTANCE reference.
     */
    @JvmStatic
    fun requestPermission(
        activity: Activity?,
        permission: String,
        callback: Int,
        fragment: Fragment?
    ): Boolean {
        try {
            // With a null activity or below API 23 the check is skipped and the method returns
            // true.
            if (askForPermissions() && activity != null) {
                if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // STORAGE_DOWNLOAD_TEMPLATE forces the explanation dialog even on the first
                    // request, when the system gives no rationale.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            permission
                        ) || callback == STORAGE_DOWNLOAD_TEMPLATE
                    ) {
                        explainPermission(activity, permission, callback, fragment)
                    } else {
                        getPermission(activity, permission, callback, fragment)
                    }
                    // False means the permission is not held yet; the caller must wait for the
                    // result callback carrying the same code.
                    return false
                }
            }
        } catch (e: Exception) {
            // Any exception, for example from building the dialog, is printed and reported as not
            // granted.
            e.printStackTrace()
            return false
        }
        return true
    }
}
