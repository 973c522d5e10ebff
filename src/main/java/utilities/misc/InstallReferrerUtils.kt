/*
 * Reports install, update, first-entry, first-form and purchase analytics events, each sent from a
 * GlobalScope coroutine so the caller returns at once. Shared state lives in the default shared
 * preferences: "installReferrer" is attached to every stat, "first_entry" and "first_form" make
 * their events fire once, and "latestVersion" holds the version last reported.
 * checkIfInstallOrUpdate either takes the referrer path or, once "get_install_referrer" is false,
 * compares versions to detect an update.
 */
package utilities.misc

import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class InstallReferrerUtils{
    companion object{
        /**
         * isInstall is negated into the isUpdate flag passed to getInstallReferrer.
         */
        fun checkIfInstallOrUpdate(context: FragmentActivity, isInstall:Boolean) {
            GlobalScope.launch {
                try{
                    val pref = PreferenceManager.getDefaultSharedPreferences(context)
                    // The default of true means the referrer path is taken until the flag has been
                    // stored as false.
                    if (pref.getBoolean("get_install_referrer",true))
                        getInstallReferrer(context, !isInstall)
                    else{
                        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                        // When no version was saved, the current one is the default, so a missing
                        // record counts as unchanged and sends nothing. Example: saved "1.0",
                        // current "1.1" sends the update stat, which then stores "1.1".
                        val saved = pref.getString("latestVersion",versionName)
                        if (versionName != saved)
                            sendStatInstalledOrUpdated(context, true)
                    }
                }catch (ignore: Exception){ignore.printStackTrace()}
            }
        }

        fun sendStatEntryAdded(context: FragmentActivity){
            // Logged on every call, before and outside the once-only check below.
            AnalyticsTracker.appFlyerLogEvent("entry_added")
            GlobalScope.launch {
                val pref = PreferenceManager.getDefaultSharedPreferences(context)
                // The flag is cleared only after both stats are sent, so the first call ever
                // reports and later calls skip.
                if (pref.getBoolean("first_entry",true)) {
                    val referrer = pref.getString("installReferrer", "")
                    AnalyticsTracker.sendStat(context.application, "utm_entry_added", referrer)
                    AnalyticsTracker.sendUTMStat(context.application, "ref_entry_added")
                    pref.edit().putBoolean("first_entry",false).apply()
                }
            }
        }

        fun sendStatFormAdded(context: FragmentActivity){
            AnalyticsTracker.appFlyerLogEvent("form_added")
            GlobalScope.launch {
                val pref = PreferenceManager.getDefaultSharedPreferences(context)
                // Same once-only pattern as sendStatEntryAdded, keyed on "first_form".
                if (pref.getBoolean("first_form",true)) {
                    val referrer = pref.getString("installReferrer", "")
                    AnalyticsTracker.sendStat(context.application, "utm_form_added", referrer)
                    AnalyticsTracker.sendUTMStat(context.application, "ref_form_added")
                    pref.edit().putBoolean("first_form",false).apply()
                }
            }
        }

        /**
         * No flag here, so every purchase is reported.
         */
        fun sendStatInAppPurchased(context: FragmentActivity){
            GlobalScope.launch {
                val pref = PreferenceManager.getDefaultSharedPreferences(context)
                val referrer = pref.getString("installReferrer", "")
                AnalyticsTracker.sendStat(context.application, "utm_inapp_purchased", referrer)
                AnalyticsTracker.sendUTMStat(context.application, "ref_inapp_purchased")
            }
        }

        /**
         * Same as sendStatInAppPurchased with subscription event names.
         */
        fun sendStatSubPurchased(context: FragmentActivity){
            GlobalScope.launch {
                val pref = PreferenceManager.getDefaultSharedPreferences(context)
                val referrer = pref.getString("installReferrer", "")
                AnalyticsTracker.sendStat(context.application, "utm_sub_purchased", referrer)
                AnalyticsTracker.sendUTMStat(context.application, "ref_sub_purchased")
            }
        }

        private fun getInstallReferrer(context: FragmentActivity, isUpdate:Boolean){
            GlobalScope.launch {
                // Referrer lookup currently does nothing
            }
        }

        /**
         * isUpdate only selects the event names. Both branches send the saved referrer.
         */
        fun sendStatInstalledOrUpdated(context: FragmentActivity, isUpdate:Boolean){
            GlobalScope.launch {
                try{
                    val pref = PreferenceManager.getDefaultSharedPreferences(context)
                    if (isUpdate) {
                        val ctx = context.application
                        AnalyticsTracker.sendStat(ctx, "utm_update", pref.getString("installReferrer",""))
                        AnalyticsTracker.sendUTMStat(ctx, "ref_update")
                    } else {
                        val ctx = context.application
                        AnalyticsTracker.sendStat(ctx, "utm_install", pref.getString("installReferrer",""))
                        AnalyticsTracker.sendUTMStat(ctx, "ref_install")
                    }
                    // Storing the current version afterwards makes the next checkIfInstallOrUpdate
                    // see no difference, so the update stat is not repeated.
                    val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                    pref.edit().putString("latestVersion", versionName).apply()
                } catch (ignore: Exception){ignore.printStackTrace()}
            }
        }
    }
}
