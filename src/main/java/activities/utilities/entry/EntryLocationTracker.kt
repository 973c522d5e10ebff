/*
 * Obtains the device position through SmartLocation and keeps it in the static latitude, longitude
 * and accuracy fields of AbstractActivityEntry, then reverse geocodes coordinates into a place
 * name shown in the lbl_location label and stored in activity.locationName. findLocation copies
 * the last known fix and then asks for one fresh fix, which overwrites those shared fields when it
 * arrives. setLocationStatus later picks coordinates from the loaded entry, the segment or the
 * shared fields and passes them to the geocoder. A saved place chosen by the user skips geocoding
 * through receiveLocation, and stopLocationFinder cancels pending location and geocoding work. In
 * every branch a latitude and longitude of exactly 0.0 mean "no location".
 */
package activities.utilities.entry

import activities.ActivityEntry
import activities.abstracts.AbstractActivityEntry

import android.Manifest
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.google.android.material.snackbar.Snackbar

import database.SavedLocation

import io.nlopez.smartlocation.OnReverseGeocodingListener
import io.nlopez.smartlocation.SmartLocation

import mirovan.tpsllc.peiggs.mirovan.R

import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods
import utilities.misc.PermissionRequest

/**
 * Finds, shows and stores the location of an entry
 */
class EntryLocationTracker {
    companion object {
        /**
         * Copies the cached fix into the shared fields so a later status update has coordinates
         * before a fresh fix arrives. Accuracy is not copied, so it keeps whatever value it held
         * before. Without permission, or with no cached fix, nothing changes.
         */
        private fun findLastKnownLocation(activity: AbstractActivityEntry) {
            if (hasLocationPermission(activity)) {
                val ctrl = SmartLocation.with(activity).location()
                val lastKnown = ctrl.lastLocation

                if (lastKnown != null) {
                    AbstractActivityEntry.longitude = lastKnown.longitude
                    AbstractActivityEntry.latitude = lastKnown.latitude
                }
            }
        }

        /**
         * Below API 23 (M) permissions are granted at install time, so the runtime check result is
         * ignored there and the method returns true.
         */
        private fun hasLocationPermission(activity: FragmentActivity): Boolean {
            return ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        }

        /**
         * Runs asynchronously: the label and locationName change only when the listener later
         * fires with at least one address. An exception thrown while starting the request is
         * printed, and the label keeps its old text.
         */
        private fun setLocationText(
            activity: ActivityEntry,
            locationView: TextView,
            latitude: Double,
            longitude: Double,
            accuracy: Float
        ) {
            try {
                val loc = Location("")
                loc.latitude = latitude
                loc.longitude = longitude
                loc.accuracy = accuracy
                SmartLocation.with(activity)
                    .geocoding()
                    .reverse(loc, OnReverseGeocodingListener { _, results ->
                        if (results != null && results.size > 0) {
                            val separator = activity.getString(R.string.comma)
                            val result = results[0]
                            // Falls back to locality when there is no street name or both parts
                            // render as empty. For example, "" + ", " + "" is no longer than the
                            // separator.
                            val addressText =
                                if (result.thoroughfare != null) result.thoroughfare + separator + result.locality else ""

                            var location: String? =
                                if (addressText.length > separator.length) addressText else result.locality

                            // When locality is null too, the chain tries the administrative area,
                            // then the country name, and finally the set_location prompt. So
                            // location is never null once this block ends. For example, an address
                            // with no thoroughfare, no locality and adminArea "Ontario" shows
                            // "Ontario".
                            if (location == null) {
                                location =
                                    if (result.adminArea != null)
                                        result.adminArea
                                    else if (result.countryName != null)
                                        result.countryName
                                    else
                                        activity.resources.getString(R.string.set_location)
                            }

                            activity.locationName = location
                            locationView.text = location
                        }
                    })

            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }

        /**
         * Resets the location display. When editing with nonzero shared coordinates it still
         * geocodes them; otherwise it shows the set_location prompt. The switch is set to
         * isSwitchOn and locationName is cleared. A geocoding callback started here fires later
         * and can set locationName again after this clearing.
         */
        private fun setLocationUnknown(
            activity: ActivityEntry,
            isSwitchOn: Boolean,
            isEdit: Boolean
        ) {
            val locationView = activity.findViewById<TextView>(R.id.lbl_location)

            // Both coordinates must be nonzero. A point such as (0.0, 12.5) is therefore also
            // shown as the prompt.
            if (isEdit && AbstractActivityEntry.latitude != 0.0 && AbstractActivityEntry.longitude != 0.0) {
                setLocationText(
                    activity, locationView, AbstractActivityEntry.latitude,
                    AbstractActivityEntry.longitude, AbstractActivityEntry.accuracy
                )
            } else {
                locationView.setText(R.string.set_location)
            }

            val locationSwitch = activity.findViewById<SwitchCompat>(R.id.switch_location_inc)
            locationSwitch.isChecked = isSwitchOn
            activity.locationName = null
        }

        /**
         * Does nothing without permission. The last known fix is copied synchronously, and the
         * single fresh fix is applied later in the callback, where it overwrites accuracy,
         * coordinates and entryLocation. The catch covers only exceptions thrown while starting
         * the request, not ones thrown inside the callback. It zeroes everything, which the other
         * methods read as an unknown location.
         */
        fun findLocation(activity: AbstractActivityEntry) {
            if (hasLocationPermission(activity)) {
                try {
                    findLastKnownLocation(activity)

                    SmartLocation.with(activity)
                        .location()
                        .oneFix()
                        .start {
                            AbstractActivityEntry.accuracy = it!!.accuracy
                            AbstractActivityEntry.longitude = it.longitude
                            AbstractActivityEntry.latitude = it.latitude
                            activity.entryLocation = it
                        }
                } catch (ex: Exception) {
                    activity.entryLocation = null
                    AbstractActivityEntry.accuracy = 0f
                    AbstractActivityEntry.longitude = 0.0
                    AbstractActivityEntry.latitude = 0.0
                    ex.printStackTrace()
                }
            }
        }

        /**
         * Sets up the include-location switch, then shows the current status with both flags
         * false. The segment check runs after the status update, so for a segment without a
         * location the switch ends up off even if setLocationStatus turned it on.
         */
        fun loadEntryLocation(activity: ActivityEntry) {
            val locView = activity.findViewById<TextView>(R.id.lbl_location)
            val locationSwitch = activity.findViewById<SwitchCompat>(R.id.switch_location_inc)
            locationSwitch.typeface =
                CommonMethods.getTypeface(activity, R.attr.typeface_normal)

            // Only turning the switch on reacts here, and only when no saved location was picked.
            // Turning it off does nothing.
            locationSwitch.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked && !activity.isCustomLocation) {
                    PermissionRequest.requestPermission(
                        activity,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        PermissionRequest.ENTRY_LOCATION_PERMISSION,
                        null
                    )
                }
            }

            setLocationStatus(activity, locView, false, false)

            if (activity.isSegmentEdit && !activity.isSegmentLocation) {
                locationSwitch.isChecked = false
            }
        }

        /**
         * Applies a saved place directly: its coordinates go into the custom fields and its name
         * goes straight to the label, with no geocoding.
         */
        fun receiveLocation(activity: ActivityEntry, location: SavedLocation) {
            activity.customLatitude = location.latitude
            activity.customLongitude = location.longitude

            // This must be set before the switch is checked below. Otherwise the listener
            // installed by loadEntryLocation would react to the change and ask for fine-location
            // permission.
            activity.isCustomLocation = true

            val locationSwitch = activity.findViewById<SwitchCompat>(R.id.switch_location_inc)
            locationSwitch.isChecked = true

            activity.locationName = location.name
            val loc = activity.findViewById<TextView>(R.id.lbl_location)
            loc.text = activity.locationName

            CommonMethods.applyFontToSnackbar(
                activity, Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    activity.getString(R.string.notify_set, activity.getString(R.string.object_location)),
                    Snackbar.LENGTH_SHORT
                )
            )

            AnalyticsTracker.sendStat(activity.application, "entry", "Location set")
        }

        /**
         * Does nothing for a restored activity. An edited entry uses the loaded entry's
         * coordinates and stored place. A segment edit uses segLatitude and segLongitude with
         * accuracy 0. Any other case uses the shared fields filled by findLocation.
         */
        fun setLocationStatus(
            activity: ActivityEntry,
            locationText: TextView,
            isSwitchChange: Boolean,
            isPermissionRequest: Boolean
        ) {
            if (!activity.isRestored) {
                //If editing reset the label
                if (activity.isEdited || activity.isSegmentEdit) {
                    if (activity.isEdited) {
                        if (activity.loadedEntry != null) {
                            val lat = activity.loadedEntry!!.latitude
                            val lon = activity.loadedEntry!!.longitude
                            val acc = activity.loadedEntry!!.accuracy.toFloat()

                            // A stored place name takes priority; the coordinates are geocoded
                            // only when that name is null.
                            activity.locationName = activity.loadedEntry!!.place

                            if (lat == 0.0 && lon == 0.0)
                                setLocationUnknown(activity, isSwitchChange, true)
                            else {
                                if (activity.locationName == null) {
                                    setLocationText(activity, locationText, lat, lon, acc)
                                } else {
                                    locationText.text = activity.locationName
                                }
                            }
                        }
                    } else {
                        //if editing segments, and latitude/longitude are 0, user has not asked to add segment location
                        //in which case, just reset the label and the location name
                        if (activity.segLatitude == 0.0 && activity.segLongitude == 0.0)
                            setLocationUnknown(activity, isSwitchChange, true)
                        else
                            setLocationText(activity, locationText, activity.segLatitude, activity.segLongitude, 0f)
                    }
                } else {
                    //reset the label if the location is unknown
                    if (AbstractActivityEntry.longitude == 0.0 && AbstractActivityEntry.latitude == 0.0) {
                        // The switch state passed here is isSwitchChange && isPermissionRequest. A
                        // granted permission calls with (true, true) and keeps the switch on; a
                        // denial calls with (false, true) and turns it off.
                        setLocationUnknown(activity, isSwitchChange && isPermissionRequest, false)
                    }

                    setLocationText(
                        activity, locationText, AbstractActivityEntry.latitude, AbstractActivityEntry.longitude,
                        AbstractActivityEntry.accuracy
                    )
                    //set the ui switch to off, unless the form has location on, or this is a permission request
                    if (!activity.formData.isLocationOn && !isPermissionRequest)
                        activity.findViewById<SwitchCompat>(R.id.switch_location_inc).isChecked = false
                }
            }
        }

        /**
         * Stops the location request and the geocoding request. When Geocoder.isPresent() returns
         * false, neither is stopped.
         */
        fun stopLocationFinder(activity: AbstractActivityEntry) {
            // Make sure the Geocoder is present
            if (Geocoder.isPresent()) {
                SmartLocation.with(activity)
                    .location()
                    .stop()

                SmartLocation.with(activity)
                    .geocoding()
                    .stop()
            }
        }
    }
}
