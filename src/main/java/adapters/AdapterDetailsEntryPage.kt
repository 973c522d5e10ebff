/*
 * Supplies a ViewPager2 with one EntryPage fragment per position, each filled by calling back into
 * the hosting ActivityEntryDetails through a weak reference. onCreateView loads the entry and asks
 * DetailsMapLoader whether a map is shown, and only then does onViewCreated attach a
 * SupportMapFragment. Position, map container id and the map flag are saved and restored across
 * recreation.
 */
package adapters

import activities.ActivityEntryDetails
import activities.utilities.details.DetailsMapLoader
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.gms.maps.SupportMapFragment
import java.lang.ref.WeakReference
import java.util.Random
import mirovan.tpsllc.peiggs.mirovan.R

class AdapterDetailsEntryPage(var details: ActivityEntryDetails) : FragmentStateAdapter(details) {
	/**
	 * Page count reported to ViewPager2; it stays 0, showing no pages, until a caller sets it.
	 */
	var maxSize = 0

	override fun createFragment(position: Int): Fragment {
		val page = EntryPage()
		page.details = WeakReference(details)
		// Also stored in the companion: a page rebuilt from saved state does not pass through
		// createFragment and reads its activity from there instead.
		activityEntryDetails = WeakReference(details)
		page.position = position
		return page
	}

	override fun getItemCount(): Int {
		return maxSize
	}

	class EntryPage : Fragment() {
		var position = 0
		var details: WeakReference<ActivityEntryDetails>? = null
		private var mapID = 0
		private var isMapLoaded = false

		override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
		): View? {
			val page =
				inflater.inflate(R.layout.activity_entry_details_page, container, false)
			if (savedInstanceState != null) {
				position = savedInstanceState.getInt("position")
				mapID = savedInstanceState.getInt("mapID")
				isMapLoaded = savedInstanceState.getBoolean("isMapLoaded")
				details = activityEntryDetails
			}


			// If the activity reference has been cleared, the page stays an empty inflated layout
			// and no map is attempted.
			if (details?.get() != null) {
				details!!.get()?.loadEntry(position, page)
				details!!.get()?.setupLayout(page, position)
				isMapLoaded =
					DetailsMapLoader.showMap(details!!.get()!!, page.findViewById(R.id.ll_map))
			}

			return page
		}

		override fun onSaveInstanceState(outState: Bundle) {
			super.onSaveInstanceState(outState)
			outState.putInt("position", position)
			outState.putInt("mapID", mapID)
			outState.putBoolean("isMapLoaded", isMapLoaded)
		}

		override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
			super.onViewCreated(view, savedInstanceState)
			details?.get()?.loadedPage = view
			if (isMapLoaded) {
				try {
					// Give the map container a random id so each page hosts its own map fragment
					if (savedInstanceState == null) {
						val random = Random()
						// nextInt(5000) gives 0..4999, so ids run from 1,000,000 (for 0) to
						// 5,999,000 (for 4999); a restored page skips this and reuses its saved
						// id.
						mapID = (random.nextInt(5000) + 1000) * 1000
					}
					val map = view.findViewById<View>(R.id.map)
					map.id = mapID
					// The map fragment goes into the activity's fragment manager, and the activity
					// itself receives the map through getMapAsync.
					val transaction = details!!.get()?.supportFragmentManager?.beginTransaction()
					if (transaction != null) {
						val fragment = SupportMapFragment.newInstance()
						transaction.replace(mapID, fragment)
						fragment.getMapAsync(details!!.get()!!)
						transaction.commit()
					}
				} catch (ex: Exception) {
					// Any failure is only logged, and the page stays without a map.
					ex.printStackTrace()
				}
			}
		}
	}

	companion object {
		lateinit var activityEntryDetails: WeakReference<ActivityEntryDetails>
	}
}
