package subscriptions

import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import dialogs.misc.settings.DialogSettings
import interfaces.listeners.OnCompleteListener
import utilities.app.BaseApp

/**
 * Asks Google Play billing for the app's products and the user's purchases. Only a purchase that
 * billing reports makes the app paid; when billing can't be reached the last answer stands, which
 * is unpaid until a purchase was seen in this process. BaseApp keeps one instance.
 *
 * @param purchaseListener told when a purchase flow ends: completed when something was bought
 * @param activity the activity that purchase flows are launched from
 */
class BillingUtilities(private val purchaseListener: OnCompleteListener?, private val activity: FragmentActivity) :
    PurchasesUpdatedListener {

    private val billingClient: BillingClient = BillingClient.newBuilder(activity.applicationContext)
        .setListener(this).enablePendingPurchases().build()

    /** Jobs waiting for the connection: (run when connected, run when billing is unavailable). */
    private val pending = ArrayList<Pair<() -> Unit, () -> Unit>>()

    private fun connect(task: () -> Unit, unavailable: () -> Unit) {
        if (billingClient.isReady) return task()
        pending.add(Pair(task, unavailable))
        // A connection is already under way; its result runs this job too.
        if (pending.size > 1) return
        val finish = { connected: Boolean ->
            val jobs = ArrayList(pending)
            pending.clear()
            for ((onConnected, onUnavailable) in jobs) if (connected) onConnected() else onUnavailable()
        }
        try {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) =
                    finish(result.responseCode == BillingClient.BillingResponseCode.OK)

                // The next request connects again.
                override fun onBillingServiceDisconnected() {}
            })
        } catch (e: Exception) {
            e.printStackTrace()
            finish(false)
        }
    }

    /**
     * Looks up the SKUs of one type. With launchPurchase the purchase flow of the first SKU starts;
     * otherwise the details are kept as that type's price list. The listener hears whether the
     * look-up worked.
     */
    fun getSkuDetails(skuType: String, skuIds: ArrayList<String?>, listener: OnCompleteListener, launchPurchase: Boolean) {
        val params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skuIds.filterNotNull()).build()
        connect({
            billingClient.querySkuDetailsAsync(params) { result, details ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK || details.isNullOrEmpty()) {
                    listener.onFailed()
                } else {
                    if (launchPurchase) {
                        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details[0]).build())
                    } else if (skuType == BillingClient.SkuType.SUBS) {
                        skuDetailsListPricesSubs = details
                    } else {
                        skuDetailsListPricesInApp = details
                    }
                    listener.onCompleted()
                }
            }
        }, listener::onFailed)
    }

    /** Reloads the purchases (subscriptions and one-time products) from billing, then runs done. */
    private fun refreshPurchases(done: () -> Unit) {
        connect({
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { subsResult, subs ->
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { inAppResult, inApp ->
                    if (subsResult.responseCode == BillingClient.BillingResponseCode.OK &&
                        inAppResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        paidProducts.clear()
                        record(subs + inApp)
                    }
                    done()
                }
            }
        }, done)
    }

    /** Keeps the products of completed purchases and acknowledges them, as Play requires. */
    private fun record(purchases: List<Purchase>) {
        for (purchase in purchases) {
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            paidProducts.addAll(purchase.products)
            if (!purchase.isAcknowledged) {
                billingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) {}
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            record(purchases)
            purchaseListener?.onCompleted()
        } else {
            purchaseListener?.onFailed()
        }
    }

    companion object {
        var skuDetailsListPricesSubs: List<SkuDetails>? = null
            private set
        var skuDetailsListPricesInApp: List<SkuDetails>? = null
            private set

        /** Products of the purchases that billing reported as completed. Empty means unpaid. */
        private val paidProducts = HashSet<String>()

        fun isSubscribed(): Boolean = paidProducts.isNotEmpty()

        /**
         * Rechecks the purchases with billing, then calls onCompleted when subscribed and onFailed
         * when not. Without an activity the last known answer is given.
         *
         * @param settings the settings screen asking, if any; the answer does not depend on it
         */
        fun doIfSubscribed(activity: FragmentActivity?, settings: DialogSettings?, listener: OnCompleteListener) {
            val answer = { if (isSubscribed()) listener.onCompleted() else listener.onFailed() }
            val app = activity?.application as? BaseApp
            if (app == null) answer() else app.getBillingUtilities(activity).refreshPurchases(answer)
        }
    }
}
