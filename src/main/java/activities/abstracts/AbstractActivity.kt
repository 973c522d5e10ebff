/*
 * Base activity that styles each subclass from user preferences and gates it behind a PIN prompt.
 * attachBaseContext runs first and wraps the context in the saved language. onCreate then calls
 * setActivityTheme before super.onCreate, so the styles are in place before the activity builds
 * its window or inflates layouts. setActivityTheme picks a whole theme from the mode, layers font,
 * base and accent styles over it, and publishes the result on BaseApp and in the recents-screen
 * task description. On each resume, lockApp may show DialogPinLock, using BaseApp.isAuthorized and
 * DialogPinLock.isLocked as app-wide flags.
 */
package activities.abstracts

import activities.ActivityMain

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import dialogs.misc.security.DialogPinLock

import java.util.Locale

import mirovan.tpsllc.peiggs.mirovan.R

import utilities.app.BaseApp
import utilities.app.LanguageWrapper

abstract class AbstractActivity : AppCompatActivity() {
    /**
     * Holds the unwrapped context given to attachBaseContext, before any language wrapping.
     */
    var firstContext: Context? = null

    companion object {
        var isRtl = false
        /**
         * Holds the mode preference last applied by setActivityTheme. It is shared by all
         * activities, so it reflects whichever activity styled itself most recently.
         */
        @JvmField
        var themeBackground = 0
        @JvmField
        var locale: Locale = Locale.getDefault()
        /**
         * Only the mode values 1, 4 and 5 count as dark here.
         */
        val isDarkTheme: Boolean get() {
            // Before any activity has run setActivityTheme this reads 0, which gives false.
            return themeBackground == 5 || themeBackground == 4 || themeBackground == 1
        }
    }

    /**
     * Calling setActivityTheme after super.onCreate would be too late for the window that is set
     * up there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setActivityTheme()
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        // The check runs on every resume, not only on first launch, so a prompt can appear again
        // whenever BaseApp.isAuthorized is false.
        lockApp()
        super.onResume()
    }

    private fun lockApp() {
        if (!BaseApp.isAuthorized && !DialogPinLock.isLocked) {
            // The flag is set before the preference is read, so the check runs once per
            // authorization even when no PIN is required.
            BaseApp.isAuthorized = true
            val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            when {
                // A missing or false pin_required shows nothing. ActivityMain passes itself as the
                // second argument, and other activities pass null.
                defaultSharedPreferences.getBoolean("pin_required", false) -> {
                    if (this is ActivityMain) {
                        DialogPinLock.showDialog(this, this)
                    } else {
                        DialogPinLock.showDialog(this, null)
                    }
                }
            }
        }
    }

    /**
     * Maps accent indices 0 to 24 to Accent styles. Applying with force set overrides attributes
     * already set by the mode theme. Out-of-range values such as -1 or 25 fall back to
     * DefaultAccent.
     */
    private fun setAccentColor(accentColor: Int) {
        when (accentColor) {
            0 -> {
                theme.applyStyle(R.style.DefaultAccent, true)
            }
            1 -> {
                theme.applyStyle(R.style.Accent1, true)
            }
            2 -> {
                theme.applyStyle(R.style.Accent2, true)
            }
            3 -> {
                theme.applyStyle(R.style.Accent3, true)
            }
            4 -> {
                theme.applyStyle(R.style.Accent4, true)
            }
            5 -> {
                theme.applyStyle(R.style.Accent5, true)
            }
            6 -> {
                theme.applyStyle(R.style.Accent6, true)
            }
            7 -> {
                theme.applyStyle(R.style.Accent7, true)
            }
            8 -> {
                theme.applyStyle(R.style.Accent8, true)
            }
            9 -> {
                theme.applyStyle(R.style.Accent9, true)
            }
            10 -> {
                theme.applyStyle(R.style.Accent10, true)
            }
            11 -> {
                theme.applyStyle(R.style.Accent11, true)
            }
            12 -> {
                theme.applyStyle(R.style.Accent12, true)
            }
            13 -> {
                theme.applyStyle(R.style.Accent13, true)
            }
            14 -> {
                theme.applyStyle(R.style.Accent14, true)
            }
            15 -> {
                theme.applyStyle(R.style.Accent15, true)
            }
            16 -> {
                theme.applyStyle(R.style.Accent16, true)
            }
            17 -> {
                theme.applyStyle(R.style.Accent17, true)
            }
            18 -> {
                theme.applyStyle(R.style.Accent18, true)
            }
            19 -> {
                theme.applyStyle(R.style.Accent19, true)
            }
            20 -> {
                theme.applyStyle(R.style.Accent20, true)
            }
            21 -> {
                theme.applyStyle(R.style.Accent21, true)
            }
            22 -> {
                theme.applyStyle(R.style.Accent22, true)
            }
            23 -> {
                theme.applyStyle(R.style.Accent23, true)
            }
            24 -> {
                theme.applyStyle(R.style.Accent24, true)
            }
            else -> {
                theme.applyStyle(R.style.DefaultAccent, true)
            }
        }
    }

    private fun setActionBarTheme() {
        // Below Lollipop the task description is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val typedValue = TypedValue()
            // Reads colorPrimary from the finished theme, so this must run after all styles are
            // applied.
            theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true)
            // API 28 and later accept the icon resource id, while older versions need a decoded
            // Bitmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setTaskDescription(ActivityManager.TaskDescription(getString(R.string.app_name), R.mipmap.logo, typedValue.data))
            } else {
                setTaskDescription(ActivityManager.TaskDescription(getString(R.string.app_name), BitmapFactory.decodeResource(resources, R.mipmap.logo), typedValue.data))
            }
        }
    }

    /**
     * Follows the accent pattern: indices 0 to 30 select Base styles, and any other value gives
     * DefaultBase.
     */
    private fun setBaseColor(baseColor: Int) {
        when (baseColor) {
            0 -> {
                theme.applyStyle(R.style.DefaultBase, true)
            }
            1 -> {
                theme.applyStyle(R.style.Base1, true)
            }
            2 -> {
                theme.applyStyle(R.style.Base2, true)
            }
            3 -> {
                theme.applyStyle(R.style.Base3, true)
            }
            4 -> {
                theme.applyStyle(R.style.Base4, true)
            }
            5 -> {
                theme.applyStyle(R.style.Base5, true)
            }
            6 -> {
                theme.applyStyle(R.style.Base6, true)
            }
            7 -> {
                theme.applyStyle(R.style.Base7, true)
            }
            8 -> {
                theme.applyStyle(R.style.Base8, true)
            }
            9 -> {
                theme.applyStyle(R.style.Base9, true)
            }
            10 -> {
                theme.applyStyle(R.style.Base10, true)
            }
            11 -> {
                theme.applyStyle(R.style.Base11, true)
            }
            12 -> {
                theme.applyStyle(R.style.Base12, true)
            }
            13 -> {
                theme.applyStyle(R.style.Base13, true)
            }
            14 -> {
                theme.applyStyle(R.style.Base14, true)
            }
            15 -> {
                theme.applyStyle(R.style.Base15, true)
            }
            16 -> {
                theme.applyStyle(R.style.Base16, true)
            }
            17 -> {
                theme.applyStyle(R.style.Base17, true)
            }
            18 -> {
                theme.applyStyle(R.style.Base18, true)
            }
            19 -> {
                theme.applyStyle(R.style.Base19, true)
            }
            20 -> {
                theme.applyStyle(R.style.Base20, true)
            }
            21 -> {
                theme.applyStyle(R.style.Base21, true)
            }
            22 -> {
                theme.applyStyle(R.style.Base22, true)
            }
            23 -> {
                theme.applyStyle(R.style.Base23, true)
            }
            24 -> {
                theme.applyStyle(R.style.Base24, true)
            }
            25 -> {
                theme.applyStyle(R.style.Base25, true)
            }
            26 -> {
                theme.applyStyle(R.style.Base26, true)
            }
            27 -> {
                theme.applyStyle(R.style.Base27, true)
            }
            28 -> {
                theme.applyStyle(R.style.Base28, true)
            }
            29 -> {
                theme.applyStyle(R.style.Base29, true)
            }
            30 -> {
                theme.applyStyle(R.style.Base30, true)
            }
            else -> {
                theme.applyStyle(R.style.DefaultBase, true)
            }
        }
    }

    /**
     * Unlike the other setters this calls setTheme, which replaces the theme, so it has to run
     * before the applyStyle layers. Values 0 to 6 map to styles, and any other value gives
     * LightMode.
     */
    private fun setMode(mode: Int) {
        when (mode) {
            0 -> {
                setTheme(R.style.LightMode)
            }
            1 -> {
                setTheme(R.style.DarkMode)
            }
            2 -> {
                setTheme(R.style.LightBlueMode)
            }
            3 -> {
                setTheme(R.style.PinkMode)
            }
            4 -> {
                setTheme(R.style.DarkBlueMode)
            }
            5 -> {
                setTheme(R.style.NightMode)
            }
            6 -> {
                setTheme(R.style.OldMode)
            }
            else -> {
                setTheme(R.style.LightMode)
            }
        }
    }

    /**
     * Font indices run from 0 to 14, and out-of-range values fall back to DefaultFont.
     */
    private fun setTypeface(typeface: Int) {
        when (typeface) {
            0 -> {
                theme.applyStyle(R.style.DefaultFont, true)
            }
            1 -> {
                theme.applyStyle(R.style.Font1, true)
            }
            2 -> {
                theme.applyStyle(R.style.Font2, true)
            }
            3 -> {
                theme.applyStyle(R.style.Font3, true)
            }
            4 -> {
                theme.applyStyle(R.style.Font4, true)
            }
            5 -> {
                theme.applyStyle(R.style.Font5, true)
            }
            6 -> {
                theme.applyStyle(R.style.Font6, true)
            }
            7 -> {
                theme.applyStyle(R.style.Font7, true)
            }
            8 -> {
                theme.applyStyle(R.style.Font8, true)
            }
            9 -> {
                theme.applyStyle(R.style.Font9, true)
            }
            10 -> {
                theme.applyStyle(R.style.Font10, true)
            }
            11 -> {
                theme.applyStyle(R.style.Font11, true)
            }
            12 -> {
                theme.applyStyle(R.style.Font12, true)
            }
            13 -> {
                theme.applyStyle(R.style.Font13, true)
            }
            14 -> {
                theme.applyStyle(R.style.Font14, true)
            }
            else -> {
                theme.applyStyle(R.style.DefaultFont, true)
            }
        }
    }

    /**
     * Runs before onCreate, so the chosen language is in force before any resources are loaded. An
     * empty language preference means the device language is used, and any other value is passed
     * to LanguageWrapper.wrap.
     */
    override fun attachBaseContext(context: Context?) {
        firstContext = context
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val language = sharedPreferences.getString("language", "")
        if (language!!.isEmpty()) {
            super.attachBaseContext(context)
            // The companion locale is refreshed only on this path. The wrapped branch below leaves
            // it at whatever value it held before.
            locale = Locale.getDefault()
        } else {
            super.attachBaseContext(LanguageWrapper.wrap(context!!, language))
        }
    }

    protected fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Using the root view's window token hides the keyboard whichever view has focus. The flag
        // value 0 adds no extra conditions.
        imm.hideSoftInputFromWindow(window.decorView.rootView.windowToken, 0)
    }

    /**
     * Order matters here. The mode comes first because setTheme replaces the theme, then font,
     * base and accent are layered over it, and finally the task description reads the finished
     * colors. With no saved preferences every value reads 0, which gives LightMode with the
     * default font, base and accent.
     */
    fun setActivityTheme() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        val theBaseColor = preferences.getInt("base_color", 0)
        val theColor = preferences.getInt("accent_color", 0)
        val theMode = preferences.getInt("mode", 0)
        val typeFace = preferences.getInt("typeface_id", 0)
        // The mode is recorded before it is applied, so isDarkTheme reflects it even if theming
        // fails further down.
        themeBackground = theMode

        setMode(theMode)
        setTypeface(typeFace)
        setBaseColor(theBaseColor)
        setAccentColor(theColor)

        // Publishes the final theme on the application so other code can resolve attributes from
        // it. The cast throws if the application class is not a BaseApp.
        val app = this@AbstractActivity.application as BaseApp
        app.userTheme = theme

        setActionBarTheme()
    }
}
