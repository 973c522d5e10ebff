/*
 * Shows a full-screen subscription screen and runs the weekly trial prompt. onCreateView inflates
 * the layout into the shared layout field, wires click listeners in setup and asks the billing
 * helper for prices, which its callback writes into the matching price labels. A tap is mapped to
 * a product id and sent to the billing helper as a purchase request. The companion object decides
 * from shared preferences whether seven days have passed since the last prompt, shows a bottom
 * sheet whose theme and title rotate through three cycles, and records the new time and cycle.
 */
package subscriptions

import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.google.android.material.bottomsheet.BottomSheetDialog
import dialogs.FullScreenDialog
import dialogs.misc.settings.DialogSettings
import interfaces.listeners.OnCompleteListener
import java.util.concurrent.TimeUnit
import mirovan.tpsllc.peiggs.mirovan.R
import utilities.app.BaseApp
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods

class DialogSubscribe : FullScreenDialog(), View.OnClickListener {

    /**
     * Holds the inflated view; set in onCreateView and read with !! by setup, setPrices, legacy
     * and the price callback, so those only work after inflation.
     */
    private var layout: View? = null

    override fun getTitleID(): Int {
        return R.string.no_title
    }

    /**
     * Each tap is mapped to one product id per mode; in kiosk mode every option is a "subs"
     * purchase, otherwise the unlimited option is bought as "inapp".
     */
    override fun onClick(v: View) {
        if (BaseApp.isKiosk) {
            when (v.id) {
                R.id.price_1_month, R.id.lbl_1, R.id.sub_1_month, R.id.btn_subscribe ->
                    purchaseSubscription("pro_edition_1_month", "subs")
                R.id.price_3_months, R.id.sub_3_month ->
                    purchaseSubscription("pro_edition_3_months", "subs")
                R.id.price_6_months, R.id.lbl_6, R.id.sub_6_month ->
                    purchaseSubscription("pro_edition_6_months", "subs")
            }
        } else {
            when (v.id) {
                R.id.sub_1_month, R.id.lbl_1, R.id.price_1_month, R.id.btn_subscribe ->
                    purchaseSubscription("basic_plan_1_month", "subs")
                R.id.sub_6_month, R.id.save_6, R.id.price_6_months, R.id.lbl_6 ->
                    purchaseSubscription("basic_plan_6_months", "subs")
                R.id.sub_infinite_month, R.id.lbl_infinite_months, R.id.iv_infinite_months, R.id.price_infinite_months ->
                    purchaseSubscription("basic_plan_infinite", "inapp")
            }
        }
    }

    /**
     * Order matters: setup and setPrices both read layout, which must be assigned first.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        layout = inflater.inflate(R.layout.dialog_subscriptions, container, false)
        setup()
        setPrices()
        return layout
    }

    /**
     * Below Lollipop the subscribe button's background is wrapped and tinted with the theme's
     * primary color.
     */
    private fun legacy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val subscribeButton = layout!!.findViewById<View>(R.id.btn_subscribe)
            val wrapDrawable = DrawableCompat.wrap(subscribeButton.background)
            DrawableCompat.setTint(wrapDrawable, CommonMethods.getColor(activity, com.facebook.share.R.attr.colorPrimary))
        }
    }

    /**
     * Wraps the single product id in a one-element list and passes true as the last argument,
     * unlike setPrices which passes false; the listener ignores both outcomes.
     */
    private fun purchaseSubscription(sku: String,
                                     skuType: String) {
        val onCompleteListener: OnCompleteListener = object : OnCompleteListener {
            override fun onCompleted() {}
            override fun onFailed() {}
        }

        val ids = ArrayList<String?>()
        ids.add(sku)
        (activity!!.application as BaseApp).getBillingUtilities(activity).getSkuDetails(skuType, ids, onCompleteListener, true)
    }

    /**
     * Builds the id lists for the current mode, then makes two detail requests, one for SUBS and
     * one for INAPP, sharing a single callback that fills the price labels.
     */
    private fun setPrices() {
        val IDS_SUBSCRIPTIONS = ArrayList<String?>()
        if (BaseApp.isKiosk) {
            IDS_SUBSCRIPTIONS.add("pro_edition_1_month")
            IDS_SUBSCRIPTIONS.add("pro_edition_3_months")
            IDS_SUBSCRIPTIONS.add("pro_edition_6_months")
        } else {
            IDS_SUBSCRIPTIONS.add("basic_plan_1_month")
            IDS_SUBSCRIPTIONS.add("basic_plan_6_months")
        }

        // The same unlimited product id is requested in both modes.
        val IDS_PRODUCTS = ArrayList<String?>()
        if (BaseApp.isKiosk) {
            IDS_PRODUCTS.add("basic_plan_infinite")
        } else {
            IDS_PRODUCTS.add("basic_plan_infinite")
        }
        val onCompleteListener: OnCompleteListener = object : OnCompleteListener {
            // Merges the cached in-app and subscription detail lists, skipping either one if it is
            // null, then writes each item's price into the label for its id.
            override fun onCompleted() {
                try {
                    val skuDetailsAll = ArrayList<SkuDetails>()

                    val skuDetailsProducts = BillingUtilities.skuDetailsListPricesInApp
                    val skuDetailsPlans = BillingUtilities.skuDetailsListPricesSubs
                    if (skuDetailsProducts != null) {
                        for (sku in skuDetailsProducts) {
                            skuDetailsAll.add(sku)
                        }
                    }
                    if (skuDetailsPlans != null) {
                        for (sku in skuDetailsPlans) {
                            skuDetailsAll.add(sku)
                        }
                    }
                    // Ids with no matching branch are ignored; the 1- and 6-month ids of both
                    // modes share the same labels, so a price shows only for the ids the layout
                    // expects.
                    for (skuDetail in skuDetailsAll) {
                        val price = skuDetail.price
                        val sku = skuDetail.sku
                        when (sku) {
                            "basic_plan_1_month" ->
                                (layout!!.findViewById<View>(R.id.price_1_month) as TextView).text = price
                            "basic_plan_6_months" ->
                                (layout!!.findViewById<View>(R.id.price_6_months) as TextView).text = price
                            "pro_edition_1_month" ->
                                (layout!!.findViewById<View>(R.id.price_1_month) as TextView).text = price
                            "pro_edition_3_months" ->
                                (layout!!.findViewById<View>(R.id.price_3_months) as TextView).text = price
                            "pro_edition_6_months" ->
                                (layout!!.findViewById<View>(R.id.price_6_months) as TextView).text = price
                            "basic_plan_infinite" ->
                                (layout!!.findViewById<View>(R.id.price_infinite_months) as TextView).text = price
                            }
                    }
                } catch (ex: IllegalStateException) {
                    // Only IllegalStateException is caught and printed; any other exception from
                    // the view lookups propagates.
                    ex.printStackTrace()
                }
            }
            override fun onFailed() {}
        }
        (activity!!.application as BaseApp).getBillingUtilities(activity).getSkuDetails(BillingClient.SkuType.SUBS, IDS_SUBSCRIPTIONS, onCompleteListener, false)
        (activity!!.application as BaseApp).getBillingUtilities(activity).getSkuDetails(BillingClient.SkuType.INAPP, IDS_PRODUCTS, onCompleteListener, false)
    }

    /**
     * Attaches this dialog as click listener; price and label views are wired only outside kiosk
     * mode, so in kiosk mode only btn_subscribe and the three sub_ rows react to taps.
     */
    private fun setup() {
        layout!!.findViewById<View>(R.id.btn_subscribe).setOnClickListener(this)
        layout!!.findViewById<View>(R.id.sub_1_month).setOnClickListener(this)
        layout!!.findViewById<View>(R.id.sub_6_month).setOnClickListener(this)
        if (BaseApp.isKiosk) {
            layout!!.findViewById<View>(R.id.sub_3_month).setOnClickListener(this)
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Hide the PDF feature entry before KitKat
                val findViewById = layout!!.findViewById<View>(R.id.sub_pdf_feature)
                findViewById.visibility = View.GONE
            }
            layout!!.findViewById<View>(R.id.sub_infinite_month).setOnClickListener(this)
            layout!!.findViewById<View>(R.id.price_1_month).setOnClickListener(this)
            layout!!.findViewById<View>(R.id.lbl_1).setOnClickListener(this)
            layout!!.findViewById<View>(R.id.price_6_months).setOnClickListener(this)
            layout!!.findViewById<View>(R.id.lbl_6).setOnClickListener(this)
            layout!!.findViewById<View>(R.id.save_6).setOnClickListener(this)
            layout!!.findViewById<View>(R.id.price_infinite_months).setOnClickListener(this)
            layout!!.findViewById<View>(R.id.iv_infinite_months).setOnClickListener(this)
            layout!!.findViewById<View>(R.id.lbl_infinite_months).setOnClickListener(this)
        }

        // Once the trial_used flag is set, the subscribe button's container is hidden, so the
        // screen shows prices without that entry.
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val trialUsedAlready = prefs.getBoolean("trial_used", false)
        if (trialUsedAlready) {
            val layoutSubscribeButton = layout!!.findViewById<View>(R.id.sub_ll_subscribe)
            layoutSubscribeButton.visibility = View.GONE
        }

        legacy()
    }
    companion object {
        const val BILLING_RESPONSE_RESULT_OK = 0
        /**
         * Returns true only when the prompt was actually shown on this call; writes are batched in
         * one editor and applied at the end.
         */
        fun promptUserToSubscribe(activity: FragmentActivity, prefs: SharedPreferences): Boolean {
            var promptedUserToSubscribe = false
            val trialUsedAlready = prefs.getBoolean("trial_used", false)
            val editor = prefs.edit()
            // Nothing is read or changed beyond the flag once the trial was used, and apply then
            // commits an empty edit.
            if (!trialUsedAlready) {
                // Prompt user for trial
                val timeUserSeen = System.currentTimeMillis()
                // A stored value of 0 means no prompt time has been recorded yet.
                val lastTimeSubscriptionPromptShown = prefs.getLong("last_time_subscribe_prompt", 0)
                if (lastTimeSubscriptionPromptShown > 0) {
                    val timeDiffSinceLastSeen = System.currentTimeMillis() - lastTimeSubscriptionPromptShown
                    // toDays truncates, so 6.9 days gives 6 and no prompt; a clock set back gives
                    // a negative difference and also no prompt.
                    val daysSinceLastSeen = TimeUnit.MILLISECONDS.toDays(timeDiffSinceLastSeen)
                    // Example: last prompt at day 0 and now day 8 gives 8 >= 7, so the time is
                    // reset to now and the prompt is shown.
                    if (daysSinceLastSeen >= 7) {
                        editor.putLong("last_time_subscribe_prompt", timeUserSeen)
                        val subscribePromptCycle = prefs.getInt("subscribe_prompt_cycle", 0)
                        showTrialPrompt(activity, subscribePromptCycle)
                        // The cycle runs 0, 1, 2, then back to 0, so the three titles take turns
                        // across successive weekly prompts.
                        if (subscribePromptCycle >= 2) {
                            editor.putInt("subscribe_prompt_cycle", 0)
                        } else {
                            editor.putInt("subscribe_prompt_cycle", subscribePromptCycle + 1)
                        }
                        promptedUserToSubscribe = true
                    }
                } else if (lastTimeSubscriptionPromptShown == 0.toLong()) {
                    // First run: start the prompt timer
                    editor.putLong("last_time_subscribe_prompt", timeUserSeen)
                }
            }
            // Applied asynchronously; the new time and cycle are saved only here, after the prompt
            // was shown.
            editor.apply()
            return promptedUserToSubscribe
        }
        /**
         * Cycle 0 inflates the sheet under the NightMode style, so that variant is drawn in the
         * dark theme it advertises.
         */
        private fun showTrialPrompt(context: FragmentActivity,subscribePromptCycle: Int) {
            val inflater = if (subscribePromptCycle == 0) {
                LayoutInflater.from(ContextThemeWrapper(context, R.style.NightMode))
            } else {
                LayoutInflater.from(context)
            }
            val dialog = BottomSheetDialog(context)
            // The shown stat is sent before any view is inflated or wired, so it is recorded even
            // if inflation fails.
            AnalyticsTracker.sendStat(context.application, "trial_prompt_shown", "Trial prompt shown")
            val dialogView = inflater.inflate(R.layout.dialog_bottom_sheet_trial, null)
            dialogView.findViewById<View>(journald.com.techproductstrategy.www.R.id.btn_prompt_negative).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    AnalyticsTracker.sendStat(context.application, "trial_prompt_no", "")
                    dialog.dismiss()
                }
            })
            dialogView.findViewById<View>(journald.com.techproductstrategy.www.R.id.btn_prompt_positive).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Opens the subscribe dialog before logging the acceptance and closing the
                    // sheet.
                    DialogSettings.showSubscribeDialog(context)
                    AnalyticsTracker.sendStat(context.application, "trial_prompt_yes", "")
                    dialog.dismiss()
                }
            })
            // Picks the headline for the cycle; any other value keeps the layout's default title.
            when (subscribePromptCycle) {
                0 -> (dialogView.findViewById<View>(R.id.tv_bottom_sheet_title) as TextView).text = context.getString(R.string.switch_to_dark_mode)
                1 -> (dialogView.findViewById<View>(R.id.tv_bottom_sheet_title) as TextView).text = context.getString(R.string.remove_ads)
                2 -> (dialogView.findViewById<View>(R.id.tv_bottom_sheet_title) as TextView).text = context.getString(R.string.use_the_pin)
            }
            dialog.setContentView(dialogView)
            // Marked not cancelable, so the sheet is normally closed through its two buttons.
            dialog.setCancelable(false)
            // A cancel records the same stat as the negative button.
            dialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(dialog: DialogInterface) {
                    AnalyticsTracker.sendStat(context.application, "trial_prompt_no", "")
                }
            })
            dialog.show()
        }
    }
}
