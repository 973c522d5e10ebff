/*
 * Fills the map section of the entry details screen. readyMap is the map-ready entry point: it
 * stores the map on the activity, styles it, freezes gestures, reveals the map container and then
 * calls loadMapMarkers. That method places the entry's own marker and then one numbered marker for
 * each segment in the entry JSON that has a location. Throughout, a coordinate pair of exactly
 * (0.0, 0.0) counts as having no location. activity.isMapLoaded is shared state: whichever marker
 * is placed first moves the camera, and later markers leave it alone. showMap and isSegmentOnMap
 * decide whether the section is shown at all, and showSegmentMarker recentres the map on a chosen
 * segment.
 */
package activities.utilities.details

import activities.ActivityEntryDetails
import activities.abstracts.AbstractActivity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions

import mirovan.tpsllc.peiggs.mirovan.R

import org.json.JSONObject

import utilities.misc.CommonMethods

/**
 * Map loading utility for ActivityEntryDetails
 */
object DetailsMapLoader {

    /**
     * Only NullPointerException is caught here. An NPE before the last call also skips every
     * segment marker, while other exceptions propagate to the caller.
     */
    fun loadMapMarkers(activity: ActivityEntryDetails) {
        try {
            var isLatLng = true

            // Only when both values are exactly 0.0 is there no location; (0.0, 12.5) still gets a
            // marker.
            if (activity.latitude == 0.0 && activity.longitude == 0.0) {
                isLatLng = false
            }

            if (isLatLng) {
                val latLng = LatLng(activity.latitude, activity.longitude)

                if (activity.entry!!.isValid) {
                    var marker = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    var inflatedView = marker.inflate(R.layout.map_marker_details, null)
                    var markerImage = CommonMethods.getMarkerBitmap(null, activity, inflatedView)
                    // zIndex 0 keeps the entry marker beneath the segment markers, which use 1 to
                    // n.
                    activity.map!!.addMarker(MarkerOptions().zIndex(0.0f).position(latLng))
                        .setIcon(BitmapDescriptorFactory.fromBitmap(markerImage))
                    activity.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f))
                    activity.isMapLoaded = true
                }
            }

            loadSegmentMapMarkers(activity)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    fun readyMap(activity: ActivityEntryDetails, googleMap: GoogleMap) {
        // This must be assigned first, because loadMapMarkers and showSegmentMarker read
        // activity.map with !!.
        activity.map = googleMap
        setMapTheme(activity, googleMap)

        var uiSettings = googleMap.uiSettings
        // With rotate, scroll and zoom gestures disabled, the map is static and only code moves
        // its camera.
        uiSettings.isRotateGesturesEnabled = false
        uiSettings.isScrollGesturesEnabled = false
        uiSettings.isZoomGesturesEnabled = false

        var mapView = activity.loadedPage?.findViewById<View>(R.id.ll_map)
        mapView?.visibility = View.VISIBLE
        // The map container is cast to LinearLayout, and its second child (index 1) is treated as
        // the map frame that gets animated in.
        var mapViewFrame = (mapView as LinearLayout).getChildAt(1)
        mapViewFrame.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_map_load))
        mapViewFrame.visibility = View.VISIBLE

        if (activity.entry!!.isValid) {
            loadMapText(activity, mapView)
        }

        // Markers go on last, after styling and layout, so the camera move they make is not
        // overridden.
        loadMapMarkers(activity)
    }

    /**
     * This can run before the map is ready because it only reads JSON and preferences. With
     * hide_map unset, an entry at (0, 0) whose segment sits at (10, 20) still returns true and
     * shows ll_map.
     */
    fun showMap(activity: ActivityEntryDetails, detailsView: View): Boolean {
        var sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
        var isMapVisible = false

        if (!sharedPrefs.getBoolean("hide_map", false)) {
            if (activity.latitude == 0.0 && activity.longitude == 0.0) {
                if (isSegmentOnMap(activity)) {
                    detailsView.findViewById<View>(R.id.ll_map).visibility = View.VISIBLE
                    isMapVisible = true
                } else {
                    detailsView.findViewById<View>(R.id.ll_map).visibility = View.GONE
                }
            } else {
                detailsView.findViewById<View>(R.id.ll_map).visibility = View.VISIBLE
                isMapVisible = true
            }
        }

        return isMapVisible
    }

    /**
     * The selected index is translated through DetailsSegmentReader.getSegmentIndex, and the data
     * is read from pageEntry rather than entry. When isMapMarkerTest is true, the camera is not
     * moved and the call only reports whether the segment has a location. A missing key, a bad
     * index or a null map all end up in the catch and return false.
     */
    fun showSegmentMarker(
        activity: ActivityEntryDetails,
        segmentSelectedIndex: Int,
        isMapMarkerTest: Boolean
    ): Boolean {
        var isSegmentFound = false

        try {
            var segmentIndex = DetailsSegmentReader.getSegmentIndex(activity, segmentSelectedIndex, activity.pageIndex)
            var segmentJSON = JSONObject(activity.pageEntry!!.jsonData)
            var jsonArray = segmentJSON.getJSONArray("Segments")
            var json = jsonArray[segmentIndex] as JSONObject
            var location = json.getJSONObject("Location")
            var latitude = location.getDouble("Latitude")
            var longitude = location.getDouble("Longitude")

            if ((latitude != 0.0) || (longitude != 0.0)) {
                if (!isMapMarkerTest) {
                    var latLng = LatLng(latitude, longitude)
                    activity.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f))
                }
                isSegmentFound = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return isSegmentFound
    }

    private fun loadMapText(activity: ActivityEntryDetails, mapView: View) {
        // A null or empty place leaves ll_place as the layout defines it.
        if (activity.entry!!.place?.isNotEmpty() == true) {
            val place = activity.entry!!.place
            mapView.findViewById<TextView>(R.id.lbl_place).apply {
                text = place
            }
            mapView.findViewById<View>(R.id.ll_place).visibility = View.VISIBLE
        }
    }

    private fun loadSegmentMapMarkers(activity: ActivityEntryDetails) {
        // The try wraps the whole loop, so one malformed segment stops markers for every segment
        // after it.
        try {
            var logEntryJSON = JSONObject(activity.entry!!.jsonData)

            if (logEntryJSON.has("Segments")) {
                var jsonArray = logEntryJSON.getJSONArray("Segments")
                var segmentCount = jsonArray.length()

                for (i in 0 until segmentCount) {
                    var json = jsonArray.getJSONObject(i)

                    if (json.has("Location")) {
                        var location = json.getJSONObject("Location")
                        val latitude = location.getDouble("Latitude")
                        val longitude = location.getDouble("Longitude")

                        if (latitude != 0.0 || longitude != 0.0) {
                            var latLng = LatLng(latitude, longitude)
                            var marker = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                            var inflatedView = marker.inflate(R.layout.map_marker_details_segment, null)
                            // The marker bitmap carries the 1-based number i + 1, and zIndex i + 1
                            // draws later segments above earlier ones, all above the entry marker.
                            var markerImage = CommonMethods.getMarkerBitmap(activity, inflatedView, i + 1)

                            activity.map!!.addMarker(MarkerOptions().zIndex(i.toFloat() + 1).position(latLng))
                                .setIcon(BitmapDescriptorFactory.fromBitmap(markerImage))

                            // The camera centres on the first located segment only if no entry
                            // marker already did. For example, with the entry at (0, 0), segment 0
                            // unlocated and segment 1 located, the camera zooms to segment 1.
                            if (!activity.isMapLoaded) {
                                activity.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f))
                                activity.isMapLoaded = true
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the same walk and (0.0, 0.0) rule as loadSegmentMapMarkers but stops at the first
     * located segment. Unparseable JSON yields false.
     */
    fun isSegmentOnMap(activity: ActivityEntryDetails): Boolean {
        var isSegmentMapped = false

        try {
            val logEntryJSON = JSONObject(activity.entry!!.jsonData)

            if (logEntryJSON.has("Segments")) {
                val jsonArray = logEntryJSON.getJSONArray("Segments")
                val segmentCount = jsonArray.length()

                for (i in 0 until segmentCount) {
                    val json = jsonArray.getJSONObject(i)

                    if (json.has("Location")) {
                        val location = json.getJSONObject("Location")
                        val latitude = location.getDouble("Latitude")
                        val longitude = location.getDouble("Longitude")

                        if (latitude != 0.0 || longitude != 0.0) {
                            isSegmentMapped = true
                            break
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return isSegmentMapped
    }

    fun setMapTheme(activity: FragmentActivity, googleMap: GoogleMap) {
        // Values 1 and 5 load map_dark, 2 loads map_blue, 3 and 6 both load map_classic, and 4
        // loads map_night. Any other value leaves the map's default style.
        when {
            AbstractActivity.themeBackground == 1 || AbstractActivity.themeBackground == 5 -> googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_dark))
            AbstractActivity.themeBackground == 2 -> googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_blue))
            AbstractActivity.themeBackground == 3 -> googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_classic))
            AbstractActivity.themeBackground == 4 -> googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_night))
            AbstractActivity.themeBackground == 6 -> googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_classic))
        }
    }
}
