/*
 * Reads Firebase Remote Config values and writes them to the debug log through two stateless
 * companion functions. setupConfig applies default settings and starts a fetch-and-activate
 * without waiting for it. getParameter runs its own fetch-and-activate, then looks up the key and
 * logs which of two known values it holds. Both use the shared FirebaseRemoteConfig singleton, so
 * values activated by either call are visible to the other.
 */
package activities

import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class FirebaseABTestingUtil {

    companion object {
        fun getParameter(context: FragmentActivity, key: String) {
            val mFirebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            // The listener is bound to the activity, so it is dropped if that activity stops
            // before the fetch completes.
            mFirebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(context) { task ->
                        if (task.isSuccessful) {
                            // Use Remote Parameter for A/B testing.
                            when (val value = mFirebaseRemoteConfig.getString(key)) {
                                "test1" -> {
                                    Log.d("ABC", "A")
                                }
                                "test2" -> {
                                    Log.d("ABC", "B")
                                }
                                else -> {
                                    // Any value other than the two known ones is logged verbatim
                                    // under the same tag.
                                    Log.d("ABC", value)
                                }
                            }
                        } else {
                            // On a failed fetch only the exception is logged, and the key is never
                            // read.
                            Log.d("ABC", task.exception.toString())

                        }
                    }
        }

        fun setupConfig() {
            val mFirebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                    .build()
            // The settings call is asynchronous and is not awaited before the fetch on the next
            // line.
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
            mFirebaseRemoteConfig.fetchAndActivate()
        }

    }
}
