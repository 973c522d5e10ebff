/*
 * Shows a grid of font choices, keeps the picked id in typeface, and on the finish action saves it
 * to default shared preferences under "typeface_id", clears the app's cached userTheme and
 * recreates the activity. onCreateView builds the FontModel list and passes it to AdapterFonts
 * along with this dialog and the id from checkTypeface. selectTypeface, lockTypeface and
 * unlockTypeface each take a card view and reach into it by fixed child positions. onResume checks
 * the subscription through BillingUtilities and locks or unlocks fonts in the adapter.
 * dialogSettings should be set before the view is created, because onCreateView calls finish()
 * when it is null.
 */
package dialogs.misc.settings.appearance

import adapters.AdapterFonts
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dialogs.FullScreenDialog
import dialogs.misc.security.DialogPinLock
import dialogs.misc.settings.DialogSettings
import interfaces.listeners.OnCompleteListener
import mirovan.tpsllc.peiggs.mirovan.R
import subscriptions.BillingUtilities
import utilities.app.BaseApp
import utilities.misc.AdPresenter
import utilities.misc.AnalyticsTracker

/**
 * The dialog for selecting various app font themes.
 */
class DialogFontSelector : FullScreenDialog() {

    var dialogSettings: DialogSettings? = null

    private var layout: View? = null
    private var adapterFonts: AdapterFonts? = null
    /**
     * -1 means nothing was picked in this session; setTypeface ignores negative ids, so finishing
     * without a pick leaves the stored value alone.
     */
    private var typeface = -1
    /**
     * Tracks whether the adapter's fonts are currently locked, so the billing callbacks only act
     * when the state actually changes.
     */
    private var isLocked = false
    /**
     * The sample view of the most recently selected card, used so the previous one can be hidden
     * when another is picked.
     */
    private var lastTypeface: View? = null

    override fun getMenuID() = R.menu.menu_finish
    override fun getTitleID(): Int = R.string.font

    /**
     * Get required number of spans for the grid layout.
     */
    fun getGridSpan(context: Context): Int {
        val resources: Resources = context.resources
        val metrics = resources.displayMetrics
        val deviceDensity = metrics.density
        // Width converted to dp: a 1080 px screen at density 2.625 gives about 411.
        val deviceWidth = metrics.widthPixels / deviceDensity
        val itemWidth =
        context.resources.getDimension(R.dimen.font_container_width) / deviceDensity
        // Truncates, so only whole columns count: with 411 dp of width and 120 dp items, 3.43
        // becomes 3 spans.
        return (deviceWidth / itemWidth).toInt()
    }

    /**
     * Get the saved typeface, falling back to the default one when a premium
     * typeface is saved without an active subscription.
     */
    private fun checkTypeface(): Int {

        var savedTypeface = 0

        // Preferences are read only while no card has been selected; otherwise the method returns
        // 0.
        if (lastTypeface == null) {

            val context = activity as Context?
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            savedTypeface = preferences.getInt("typeface_id", 0)

            // Saved ids above 2 need a subscription: a saved 5 with no subscription becomes 0, and
            // typeface is set to 0 too, so finishing writes the default back.
            if (!BillingUtilities.isSubscribed() && savedTypeface > 2) {
                savedTypeface = 0
                typeface = savedTypeface
            }

        }

        return savedTypeface

    }

    /**
     * Save the user selected typeface.
     */
    private fun setTypeface(id: Int) {

        if (id >= 0) {
            val context = activity
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            // commit = true writes synchronously, so the value is stored before the finish action
            // recreates the activity.
            preferences.edit(commit = true) {
                putInt("typeface_id", id)
            }
        }

    }

    /**
     * Show a lock icon on the typeface option.
     */
    fun lockTypeface(v: View) {
        // Expects each card to be a LinearLayout whose second child is a RelativeLayout, whose
        // first child is the icon container holding an ImageView at index 0. A different card
        // layout makes these casts throw.
        val sampleIconContainer = (((v as LinearLayout)
                .getChildAt(1) as RelativeLayout)
                .getChildAt(0) as RelativeLayout)
        val sampleIcon = sampleIconContainer.getChildAt(0) as ImageView
        sampleIconContainer.visibility = View.VISIBLE
        sampleIcon.setImageDrawable(
            ContextCompat.getDrawable(nonNullActivity, R.drawable.round_lock_black_16))
    }

    /**
     * Unlock the typeface option from its locked state.
     */
    fun unlockTypeface(v: View, isSelected: Boolean) {
        val sampleIconContainer = (((v as LinearLayout)
                .getChildAt(1) as RelativeLayout)
                .getChildAt(0) as RelativeLayout)
        val sampleIcon = sampleIconContainer.getChildAt(0) as ImageView

        // A selected card keeps its icon container visible and only swaps the lock for a check
        // mark; unselected cards hide it.
        if (!isSelected)
            sampleIconContainer.visibility = View.GONE

        sampleIcon.setImageDrawable(
            ContextCompat.getDrawable(nonNullActivity, R.drawable.round_check_bold_16))
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        // finish() does not return from this method, so inflation and setup still run afterwards.
        if (dialogSettings == null) finish()

        layout = inflater.inflate(R.layout.dialog_fonts, container, false)

        hideKeyboard(activity)

        val recyclerViewFonts: RecyclerView? = layout?.findViewById(R.id.rv_language_list)
        val fontModelList: ArrayList<FontModel> = ArrayList()

        // Each entry pairs a display name, a short sample string and the style resource the
        // adapter gets for that font.
        fontModelList.add(FontModel(getString(R.string.roboto), getString(R.string.rr),
            R.style.DefaultFont))
        fontModelList.add(FontModel(getString(R.string.open_sans), getString(R.string.oo),
            R.style.Font1))
        fontModelList.add(FontModel(getString(R.string.ubuntu), getString(R.string.uu),
            R.style.Font2))
        fontModelList.add(FontModel(getString(R.string.spectral), getString(R.string.ss),
            R.style.Font3))
        fontModelList.add(FontModel(getString(R.string.cabin), getString(R.string.cc),
            R.style.Font4))
        fontModelList.add(FontModel(getString(R.string.source_sans_pro), getString(R.string.ss),
            R.style.Font5))
        fontModelList.add(FontModel(getString(R.string.laila), getString(R.string.ll),
            R.style.Font6))
        fontModelList.add(FontModel(getString(R.string.quicksand), getString(R.string.qq),
            R.style.Font7))
        fontModelList.add(FontModel(getString(R.string.maven_pro), getString(R.string.mm),
            R.style.Font8))
        fontModelList.add(FontModel(getString(R.string.kanit), getString(R.string.kk),
            R.style.Font9))
        fontModelList.add(FontModel(getString(R.string.work_sans), getString(R.string.ww),
            R.style.Font10))
        fontModelList.add(FontModel(getString(R.string.raleway), getString(R.string.rr),
            R.style.Font11))
        fontModelList.add(FontModel(getString(R.string.averia_libre), getString(R.string.aa),
            R.style.Font12))
        fontModelList.add(FontModel(getString(R.string.manrope), getString(R.string.mm),
            R.style.Font13))
        fontModelList.add(FontModel(getString(R.string.chakra_petch), getString(R.string.cc),
            R.style.Font14))

        recyclerViewFonts?.isNestedScrollingEnabled = false
        recyclerViewFonts?.setHasFixedSize(false)

        // The id from checkTypeface goes to the adapter as the starting choice, already reset to 0
        // if a premium font is saved without a subscription.
        adapterFonts = AdapterFonts(nonNullActivity, fontModelList, this, checkTypeface())
        recyclerViewFonts?.adapter = adapterFonts
        recyclerViewFonts?.layoutManager = GridLayoutManager(nonNullActivity,
        getGridSpan(nonNullActivity))

        return layout

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                R.id.action_finish -> {
                    // The order matters. First the pick is saved, which does nothing while
                    // typeface is still -1. Then the cached userTheme is cleared and
                    // ignoreNextLock is set, both before recreate() rebuilds the activity.
                    setTypeface(typeface)
                    AnalyticsTracker.sendStat(nonNullActivity.application, "font", "Typeface: $typeface")
                    finish()
                    (nonNullActivity.application as BaseApp).userTheme = null
                    DialogPinLock.ignoreNextLock = true
                    nonNullActivity.recreate()
                    val toast = Toast.makeText(activity,
                        getString(R.string.notify_changed, getString(R.string.font)),
                        Toast.LENGTH_SHORT)
                    // The toast is handed to AdPresenter rather than shown here, and the
                    // interstitial load follows.
                    AdPresenter.setAdClosedNotifyListener(toast)
                    AdPresenter.loadInterstitialAd(nonNullActivity)
                    (activity as AppCompatActivity).supportActionBar?.title =
                            getString(R.string.settings_title)
                    true
                }

                else -> super.onOptionsItemSelected(item)
            }

    override fun onResume() {

        super.onResume()

        dialogSettings?.let { settings ->

            val listener = object : OnCompleteListener {
                override fun onCompleted() {
                    // Unlocks only when a lock is currently in place. changeIconsBack is set on
                    // the adapter before unlockFonts is called.
                    if (isLocked) {
                        isLocked = false
                        adapterFonts?.changeIconsBack = true
                        adapterFonts?.unlockFonts()
                    }
                }

                override fun onFailed() {
                    // Locks only once; repeated failures on later resumes leave the adapter
                    // untouched.
                    if (!isLocked) {
                        isLocked = true
                        adapterFonts?.lockFonts()
                    }
                }
            }

            // Runs on every resume, so the lock state follows changes in the subscription after
            // returning from another screen.
            BillingUtilities.doIfSubscribed(activity, settings, listener)

        }

    }


    /**
     * The model for the font list array.
     */
    data class FontModel(var fontName: String, var fontSample: String, var fontTheme: Int)

    /**
     * Select a specific typeface option.
     */
    fun selectTypeface(typeface: Int, v: View) {

        /**
         * Only recorded here; nothing is written until the finish action calls setTypeface.
         */
        this.typeface = typeface

        /**
         * Fades out and hides the previous card's sample view, so at most one card shows its
         * marker.
         */
        if (lastTypeface != null) {
            lastTypeface!!.startAnimation(
                    AnimationUtils.loadAnimation(nonNullActivity, R.anim.anim_fade_out_fast))
            lastTypeface!!.visibility = View.GONE
        }

        val sampleContainer = ((v as LinearLayout)
                .getChildAt(1) as RelativeLayout)

        /**
         * The first child of the card's RelativeLayout is the same icon container that
         * lockTypeface shows; it becomes the new lastTypeface.
         */
        lastTypeface = sampleContainer.getChildAt(0)
        lastTypeface?.visibility = View.VISIBLE

        lastTypeface!!.startAnimation(AnimationUtils
                .loadAnimation(nonNullActivity, R.anim.anim_fade_in_fast))

        /**
         * Same container again, this time to fade in its ImageView together with the container.
         */
        val sampleIconContainer = ((v
                .getChildAt(1) as RelativeLayout)
                .getChildAt(0) as RelativeLayout)

        val sampleIcon = sampleIconContainer.getChildAt(0) as ImageView
        sampleIcon.startAnimation(AnimationUtils
                .loadAnimation(nonNullActivity, R.anim.anim_fade_in_fast))

    }

}
