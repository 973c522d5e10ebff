/*
 * Switches the app's locale to a requested language code and hands back a context whose resources
 * use it. The static `wrap` is the entry point: it reads the current locale from the context's
 * configuration and, if it differs, sets the JVM default, the configuration and
 * `AbstractActivity.locale`. It then builds the returned context and stores the right-to-left flag
 * in `AbstractActivity.isRtl`. The private getters and setters choose between the current and the
 * deprecated `Configuration` locale APIs by API level.
 */
package utilities.app

import activities.abstracts.AbstractActivity

import android.annotation.TargetApi
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import android.view.View

import java.util.Locale

class LanguageWrapper(base: Context?) : ContextWrapper(base) {
    companion object {
        /**
         * Returns true for right-to-left. On API 17+ it reads the layout direction of the given
         * context's configuration. Older devices have no layout direction, so it falls back to the
         * Unicode directionality of the first character of the shared locale's display name.
         * Either strong right-to-left class counts.
         */
        private fun getLayoutDirection(context: Context): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                val resources = context.resources
                val config = resources.configuration
                config.layoutDirection == View.LAYOUT_DIRECTION_RTL
            } else {
                // Throws if the display name is empty, because index 0 does not exist.
                val firstChar = AbstractActivity.locale.displayName[0]
                val directionality = Character.getDirectionality(firstChar)
                directionality.toInt() == Character.DIRECTIONALITY_RIGHT_TO_LEFT.toInt() ||
                        directionality.toInt() == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC.toInt()

            }

        @Suppress("DEPRECATION")
        private fun getSystemLocaleLegacy(config: Configuration): Locale {
            return config.locale
        }

        @Suppress("DEPRECATION")
        private fun setSystemLocaleLegacy(config: Configuration, locale: Locale) {
            config.locale = locale
        }

        @TargetApi(Build.VERSION_CODES.N)
        fun getSystemLocale(config: Configuration): Locale {
            return config.locales.get(0)
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        fun setSystemLocale(config: Configuration, locale: Locale?) {
            config.setLocale(locale)
        }

        fun wrap(context: Context, language: String): Context {
            val resources = context.resources
            val configuration = resources.configuration
            // Above API 24 the first entry of the configuration's locale list is taken; otherwise
            // the single deprecated `locale` field.
            val sysLocale = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                getSystemLocale(configuration)
            } else {
                getSystemLocaleLegacy(configuration)
            }
            // An empty language leaves the locale untouched, but a context is still returned and
            // the RTL flag is still refreshed. `Locale.language` is a bare code such as "zh", so
            // "zh-rTW" never equals it and is always applied.
            if (language != "" && sysLocale.language != language) {
                var locale: Locale? = Locale(language)
                // These two resource-style tags are mapped to their JDK constants. Any other
                // string goes straight into `Locale(language)`, so "fr" becomes `Locale("fr")`.
                if (language == "zh-rTW") locale = Locale.TRADITIONAL_CHINESE
                if (language == "en-rGB") locale = Locale.UK
                Locale.setDefault(locale)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    configuration.setLayoutDirection(locale)
                }
                AbstractActivity.locale = locale!!
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setSystemLocale(configuration, locale)
                } else {
                    setSystemLocaleLegacy(configuration, locale)
                }
            }
            // API 17+ gets a new configuration context. Older devices update the existing
            // resources in place and return the same context.
            val configurationContext: Context = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                context.createConfigurationContext(configuration)
            } else {
                context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
                context
            }
            // Passed the incoming context, not `configurationContext`.
            AbstractActivity.isRtl = getLayoutDirection(context)
            return configurationContext
        }
    }
}
