/*
 * Base activity for the log-entry screen. onCreate records whether the activity is being
 * recreated, inflates the entry layout, then hands the activity to EntryFormLoader and
 * EntryLocationTracker. The back button and the up arrow both go through back(), which ignores the
 * press while the PIN lock is engaged, defers to EntryKioskMode in kiosk builds, and otherwise
 * pops the fragment back stack and resets the action bar. Permission results are forwarded to
 * EntryPermissionHandler along with activityEntry. Location lookups are stopped in onStop and
 * onDestroy, and the companion holds coordinates shared by every instance.
 */
package activities.abstracts

import activities.ActivityEntry
import activities.utilities.entry.EntryDialogPresenter
import activities.utilities.entry.EntryFormLoader
import activities.utilities.entry.EntryLocationTracker
import activities.utilities.entry.EntryPermissionHandler

import android.location.Location
import android.os.Bundle
import android.view.Menu

import androidx.preference.PreferenceManager

import dialogs.misc.security.DialogPinLock

import interfaces.listeners.UnlockListener
import io.nlopez.smartlocation.SmartLocation

import kiosk.activities.utilities.entry.EntryKioskMode

import mirovan.tpsllc.peiggs.mirovan.R

import utilities.app.BaseApp
import utilities.misc.PermissionRequest

/**
 * Base entry activity
 */
abstract class AbstractActivityEntry : AbstractActivity(), UnlockListener {

    /**
     * Read by backNavigation and onRequestPermissionsResult, so it must be assigned before either
     * runs; reading an unassigned lateinit property throws.
     */
    lateinit var activityEntry: ActivityEntry

    var formID = ""

    /**
     * All five flags start false; this class reads only isPhotoDisabled, which hides the add-photo
     * menu item.
     */
    var formData = EntryFormLoader.FormData(false, false, false, false, false)

    var editChecksum = -1

    var isEdited = false

    /**
     * Set before EntryFormLoader.loadEntryActivity is called, so the flag is already current
     * during that call.
     */
    var isRestoringFromSavedState = false

    var isForWidget = false

    var entryLocation: Location? = null

    private fun back() {
        // While the PIN lock is engaged, back and up presses are dropped entirely.
        if (DialogPinLock.isPinlockLocked(this)) {
            return
        }

        if (BaseApp.isKiosk) {
            EntryKioskMode.backNavigation(this)
        } else {
            backNavigation()
        }
    }

    fun backNavigation() {
        val fragmentManager = supportFragmentManager

        // With no fragments stacked, pressing back does not leave the screen; it shows the discard
        // warning and clears the title.
        if (fragmentManager.backStackEntryCount == 0) {
            EntryDialogPresenter.showDiscardWarning(activityEntry)

            val actionBar = supportActionBar
            actionBar?.setTitle(R.string.no_title)

            return
        }

        hideKeyboard()

        val actionBar = supportActionBar
        val backList = fragmentManager.backStackEntryCount

        // popBackStack runs later, so the count still includes the top entry. With 3 entries, the
        // title comes from index 1, which becomes the new top; with 1 entry, the title falls back
        // to no_title.
        if (backList > 1) {
            val title = fragmentManager.getBackStackEntryAt(backList - 2).name
            actionBar?.title = title
        } else {
            actionBar?.setTitle(R.string.no_title)
        }

        // A kiosk-locked screen hides the up arrow, so only back() can navigate.
        if (EntryKioskMode.isKioskLocked(this)) {
            actionBar?.setHomeAsUpIndicator(null)
            actionBar?.setDisplayHomeAsUpEnabled(false)
        } else {
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)
        }

        fragmentManager.popBackStack()
    }

    override fun onBackPressed() {
        back()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isRestoringFromSavedState = savedInstanceState != null
        setContentView(R.layout.activity_entry)

        EntryFormLoader.loadEntryActivity(this)
        EntryLocationTracker.findLocation(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (BaseApp.isKiosk) {
            EntryKioskMode.setKioskMenuOptions(this, menu)
        } else {
            menuInflater.inflate(R.menu.menu_log_entry, menu)

            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                this
            )
            // The preference defaults to true, so the item offers "hide editor" until the user
            // turns the editor off.
            val isShowEditor = sharedPreferences.getBoolean("show_editor", true)

            if (isShowEditor) {
                val mnuShowEditor = menu.findItem(R.id.action_show_editor)
                mnuShowEditor.title = getString(R.string.hide_editor)
            } else {
                val mnuShowEditor = menu.findItem(R.id.action_show_editor)
                mnuShowEditor.title = getString(R.string.show_editor)
            }
        }

        // This runs in both kiosk and normal mode.
        if (formData.isPhotoDisabled) {
            val mnuAddPhoto = menu.findItem(R.id.action_add_photo)
            mnuAddPhoto.isVisible = false
        }

        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Request codes not listed here are ignored.
            PermissionRequest.ENTRY_LOCATION_PERMISSION -> EntryPermissionHandler.handleLocationPermission(activityEntry, grantResults)
            PermissionRequest.ENTRY_STORAGE_PERMISSION -> EntryPermissionHandler.handleStoragePermission(activityEntry, grantResults)
            PermissionRequest.CAMERA_PERMISSION -> EntryPermissionHandler.handleCameraPermission(activityEntry, grantResults)
        }
    }

    override fun onStop() {
        super.onStop()
        EntryLocationTracker.stopLocationFinder(this)
    }

    // Without a Geocoder, onStop leaves location updates running, so they stop here.
    override fun onDestroy() {
        super.onDestroy()
        SmartLocation.with(this).location().stop()
    }

    override fun onSupportNavigateUp(): Boolean {
        back()
        return false
    }

    override fun onUnlocked(passed: Boolean) {
        // A failed unlock, or any unlock outside kiosk mode, leaves the lock task as it is.
        if (passed && BaseApp.isKiosk) {
            EntryKioskMode.endLockTask(this)
        }
    }

    companion object {
        @JvmStatic
        var latitude = 0.0

        @JvmStatic
        var longitude = 0.0

        var accuracy = 0f
    }
}
