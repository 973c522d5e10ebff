package utilities.misc

import android.content.Context
import android.view.View
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.google.android.material.snackbar.Snackbar

import interfaces.listeners.OnCompleteListener

import java.lang.ref.WeakReference

import subscriptions.BillingUtilities

import utilities.app.BaseApp

class AdPresenter {
    companion object {
        /**
         * Held weakly so the stored form object can still be garbage collected.
         */
        var form: WeakReference<Any>? = null
        var IS_TEST_EU: Boolean = false
        /**
         * Only one pending listener is held, so a second call before the first runs replaces it.
         */
        private var onAdClosedListener: OnCompleteListener? = null
        private const val AD_ID: String = "ca-app-pub-0000000000000000/0000000000"
        private const val AD_ID_INTER: String = "ca-app-pub-0000000000000000/0000000001"

        fun showInterstitialAd(context: Context) {
            // Stand-in for the ad service, which isn't rebuilt here: no ad is shown and the
            // interstitial counts as closed at once, so the pending notice runs.
            onAdClosedListener?.onCompleted()
        }

        private fun retrieveInterstitialAd(context: Context) {
        }

        fun initializeAds(activity: FragmentActivity) {
        }

        private fun showNativeAd(activity: FragmentActivity) {
        }

        fun showGDPRRequest(activity: FragmentActivity, showErrorForm: Boolean) {
        }

        fun showConsentForm(activity: FragmentActivity) {
        }

        // Without a subscription the snackbar is styled only after the ad has been closed
        fun setAdClosedNotifyListener(context: Context, snackBar: Snackbar) {
            // In kiosk mode no ad is waited for, so the snackbar is styled straight away.
            if (BaseApp.isKiosk) {
                CommonMethods.applyFontToSnackbar(context, snackBar)
                return
            }
            if (!BillingUtilities.isSubscribed()) {
                onAdClosedListener = object : OnCompleteListener {
                    override fun onCompleted() {
                        CommonMethods.applyFontToSnackbar(context, snackBar)
                        // Clearing the slot makes the listener run once and releases the captured
                        // context and snackbar.
                        onAdClosedListener = null
                    }

                    override fun onFailed() {
                    }
                }
            } else {
                CommonMethods.applyFontToSnackbar(context, snackBar)
            }
        }

        // Without a subscription the toast is shown only after the ad has been closed
        fun setAdClosedNotifyListener(toast: Toast) {
            if (BaseApp.isKiosk) {
                toast.show()
                return
            }
            if (!BillingUtilities.isSubscribed()) {
                onAdClosedListener = object : OnCompleteListener {
                    override fun onCompleted() {
                        toast.show()
                        // Clearing the slot makes the listener run once and releases the captured
                        // toast.
                        onAdClosedListener = null
                    }

                    override fun onFailed() {
                    }
                }
            } else {
                toast.show()
            }
        }

        fun destroyAd() {
        }

        fun showAd(context: FragmentActivity, ad: View) {
            // Kiosk mode returns before any billing or consent check is made.
            if (BaseApp.isKiosk) {
                return
            }
            // The ad is only shown when the user is not subscribed
            val onCompleteListener = object : OnCompleteListener {
                override fun onCompleted() {
                }

                // Billing reports not subscribed through onFailed, so this is where the ad path
                // starts.
                override fun onFailed() {
                    ad.visibility = View.VISIBLE
                    // The native ad is only requested from the consent check's callback.
                    checkAdConsent(context) { showNativeAd(context) }
                }
            }
            BillingUtilities.doIfSubscribed(context, null, onCompleteListener)
        }

        private fun setTestDevices(context: Context) {
        }

        fun checkAdConsent(activity: FragmentActivity, consentRequestCode: () -> Unit) {
            // Stand-in for the consent service: consent counts as answered.
            consentRequestCode()
        }

        fun loadInterstitialAd(context: FragmentActivity) {
            if (BaseApp.isKiosk) {
                return
            }
            // The interstitial is only shown when the user is not subscribed
            val onCompleteListener = object : OnCompleteListener {
                override fun onCompleted() {
                }

                override fun onFailed() {
                    // The interstitial is only requested from the consent check's callback.
                    checkAdConsent(context) { showInterstitialAd(context) }
                }
            }
            BillingUtilities.doIfSubscribed(context, null, onCompleteListener)
        }
    }
}
