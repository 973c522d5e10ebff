package dialogs.misc.settings.appearance

import android.view.View
import androidx.fragment.app.FragmentTransaction
import mirovan.tpsllc.peiggs.mirovan.R
import subscriptions.DialogSubscribe
import utilities.misc.AnalyticsTracker

/**
 * Lock listener for the fragment to open subscription dialog.
 *
 * @property selector The font selector dialog class associated with this listener.
 *
 * @constructor Construct a listener for the font selector class.
 */
internal class DialogFontSelectorLockListener(private val selector: DialogFontSelector)
    : View.OnClickListener {

    override fun onClick(v: View) {
        val dialog = DialogSubscribe()
        // Throws if the selector is no longer attached to an activity.
        val transaction = selector.activity!!.supportFragmentManager
                .beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)

        dialog.apply {
            // Added over the whole content area and put on the back stack, so Back closes only the
            // subscribe dialog.
            transaction.add(android.R.id.content, this)
                    .addToBackStack(selector.getString(R.string.storage_permission_req))
                    .commit()
        }

        AnalyticsTracker.sendStat(selector.activity!!.application, "font", "Subscription dialog opened")
    }

}
