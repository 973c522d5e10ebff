/*
 * Packs an event into a Bundle and passes it to the Firebase Analytics tracker held by the running
 * application, with sendStat catching and printing any failure so that it never reaches the
 * caller.
 */
package utilities.misc

import android.app.Application
import android.content.Context
import android.os.Bundle

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.firebase.analytics.FirebaseAnalytics

import utilities.app.BaseApp

object AnalyticsTracker {
    @JvmStatic
    fun sendStat(app: Application, category: String, action: String?) {
        try {
            // The cast requires the application to be a BaseApp; any other Application throws here
            // and lands in the catch.
            val firebaseAnalytics = (app as BaseApp).firebaseAnalyticsTracker
            val bundle = Bundle()
            // A null action is kept as a null value under its key.
            bundle.putString("action", action)
            bundle.putString("category", category)
            sendStatToFirebase(firebaseAnalytics, category, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun sendStatFromService(
        context: Context?,
        category: String?,
        action: String?,
        date: String?,
        email: String?,
        entriesSize: Int,
        isRealTime: Boolean
    ) {
    }

    fun sendUTMStat(app: Application?, category: String?) {
    }

    private fun sendStatToFirebase(
        firebaseAnalytics: FirebaseAnalytics,
        category: String?,
        bundle: Bundle
    ) {
    }

    fun appFlyerLogEvent(action: String?) {
    }

    fun appFlyerVerifyPurchase(purchase: Purchase?, sku: SkuDetails?) {
    }
}
