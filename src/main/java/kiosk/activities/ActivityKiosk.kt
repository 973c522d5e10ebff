/*
 * Runs a full-screen kiosk screen whose title, description, backgrounds, logo, gradient and up to
 * three buttons come from the default SharedPreferences. Each button reads a form title from
 * preferences, looks up a CustomJournal with that title in Realm, and starts ActivityEntry with
 * kiosk extras. onCreate either starts the entry activity straight away (kiosk_no_waiting_screen)
 * or builds the waiting screen. When go_to_exit_screen is set, it shows an exit screen first and,
 * six seconds later, either fades back to the entry content or starts the entry activity again.
 * The fields locked, wasPinScreened and pinlockOpen come from intent extras and back presses, are
 * passed on to ActivityEntry, and decide whether back leaves kiosk mode, shows the pin dialog or
 * asks the user to unpin.
 */
package kiosk.activities

import activities.ActivityEntry
import activities.abstracts.AbstractActivity

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager

import com.bumptech.glide.DrawableRequestBuilder
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar

import database.CustomJournal

import dialogs.misc.security.DialogPinLock

import interfaces.listeners.UnlockListener

import io.realm.Realm

import mirovan.tpsllc.peiggs.mirovan.R

import utilities.app.BaseApp
import utilities.misc.AnalyticsTracker
import utilities.misc.CommonMethods

/**
 * Acts as the click listener for the three buttons. It is also the UnlockListener that showPinLock
 * registers on DialogPinLock, so a successful unlock ends in onUnlocked.
 */
class ActivityKiosk : AbstractActivity(), View.OnClickListener, UnlockListener {

    /**
     * Guards writeEntry against repeated taps. writeEntry sets it to true and a delayed post on
     * the main looper clears it 2000 ms later.
     */
    private var entryInProgress = false
    /**
     * True while the pin dialog added from back() is meant to be on screen, so the next back press
     * pops it instead of adding another one.
     */
    private var pinlockOpen = false
    /**
     * True when this instance started lock-task pinning, or when the incoming intent says an
     * earlier instance did (kiosk_was_pinned). It is sent to ActivityEntry as kiosk_pin and
     * decides whether leaving kiosk mode calls stopLockTask.
     */
    private var wasPinScreened = false
    /**
     * Starts as true and changes only when the intent carries a kiosk_lock extra. While true, back
     * asks for the pin; when false, back leaves kiosk mode without a pin.
     */
    private var locked = true

    /**
     * Hides system bars such as the notification bar and bottom nav bar
     */
    private fun hideSystemUI(activity: Activity) {
        // onCreate and onResume both call this, so the flags are applied again each time the
        // activity returns to the foreground.
        val decorView = activity.window.decorView
        // From KitKat on, immersive sticky mode hides both bars, and a swipe only shows them for a
        // short time. Older versions get only the hide-navigation flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        } else {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    /**
     * Hides the action bar
     */
    private fun hideActionBar() {
        // supportActionBar is null when the theme has no action bar. In that case only the
        // decor-view flag updates below run.
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.hide()
            if (Build.VERSION.SDK_INT >= 19) {
                // Makes the status bar translucent on API 19 and up, and only when an action bar
                // was present to hide.
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
        // Each assignment adds to the flags already set, so the flags set by hideSystemUI in
        // onCreate and onResume stay in place.
        val decorView = window.decorView
        // Hide the status bar.
        decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LOW_PROFILE
        decorView.systemUiVisibility = decorView.systemUiVisibility or View.GONE
        // Remember that you should never show the action bar if the
        // status bar is hidden, so hide that too if necessary.
        if (Build.VERSION.SDK_INT >= 16) {
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    /**
     * Tints the add button on previous versions
     */
    private fun legacy() {
        // tint
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Runs only below Lollipop. It wraps the first button's background with DrawableCompat
            // and tints the wrapper with the theme's colorPrimary.
            val button = findViewById<View>(R.id.btn_kiosk_add)
            val primary = CommonMethods.getColor(this, R.attr.colorPrimary)
            val wrappedDrawable =
                DrawableCompat.wrap(button.background)
            DrawableCompat.setTint(wrappedDrawable, primary)
        }
    }

    /**
     * Sets a button's background color
     *
     * @param button  The button to set the color of
     * @param tintHex String representation (hex) of the background color
     */
    private fun setButtonColor(button: View, tintHex: String?) {

        try {
            // A null or empty tint leaves the button as it is. Color.parseColor throws for strings
            // it cannot read, such as "FF0000" without a leading '#'. The catch below absorbs
            // that, so the button keeps its layout background.
            if (!tintHex.isNullOrEmpty()) {
                val buttonBackground = button.background
                val backgroundTint = Color.parseColor(tintHex)
                val wrappedDrawable =
                    DrawableCompat.wrap(buttonBackground)
                DrawableCompat.setTint(wrappedDrawable, backgroundTint)
            }
        } catch (e: Exception) {
            e.toString()
        }
    }


    /**
     * Sets text and background image of the kiosk screen
     */
    private fun setContent(preferences: SharedPreferences, transition: Boolean) {
        // title
        val title = preferences.getString("kiosk_title", "")
        // An empty or missing title or description leaves the text from the layout unchanged.
        val desc = preferences.getString("kiosk_desc", "")
        if (!title.isNullOrEmpty()) {
            val lblTitle = findViewById<TextView>(R.id.lbl_kiosk_title)
            lblTitle.text = title
        }
        // desc
        if (!desc.isNullOrEmpty()) {
            val lblDescription = findViewById<TextView>(R.id.lbl_kiosk_desc)
            lblDescription.text = desc
        }
        // background
        val background = preferences.getString("kiosk_background", "")
        val backgroundEntry = findViewById<ImageView>(R.id.iv_kiosk_entry)
        val backgroundExit = findViewById<ImageView>(R.id.iv_kiosk_exit)
        // Only the first call (transition false) loads kiosk_background here. In the exit flow,
        // onCreate has already loaded that image into the hidden iv_kiosk_entry, so the transition
        // call only switches visibility and animates.
        if (!transition) {
            if (!background.isNullOrEmpty()) {
                Glide.with(this).load(background).into(backgroundEntry)
            }
        }
        // cta buttons
        if (transition) {
            // The first button is always revealed. The second and third are revealed only when
            // their label preferences are non-empty, which matches the rules onCreate uses when it
            // sets their labels and listeners.
            val btnAdd = findViewById<Button>(R.id.btn_kiosk_add)
            btnAdd.visibility = View.VISIBLE
            btnAdd.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_grow))
            // optional 2nd cta
            val action2 = preferences.getString("kiosk_action_2", "")
            if (!action2.isNullOrEmpty()) {
                val btnAdd2: Button = findViewById(R.id.btn_kiosk_add_2)
                btnAdd2.visibility = View.VISIBLE
                btnAdd2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_grow))
            }
            // optional 3rd cta
            val action3 = preferences.getString("kiosk_action_3", "")
            if (!action3.isNullOrEmpty()) {
                val btnAdd3 = findViewById<Button>(R.id.btn_kiosk_add_3)
                btnAdd3.visibility = View.VISIBLE
                btnAdd3.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_grow))
            }
            // The entry image becomes visible and fades in while the exit image fades out. Both
            // animations start in the same frame, which gives a cross-fade.
            backgroundEntry.visibility = View.VISIBLE
            backgroundExit.visibility = View.INVISIBLE
            backgroundEntry.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_fade_in))
            backgroundExit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_fade_out))
        }
    }

    /**
     * Changes default black text of labels to white if option is selected
     */
    private fun setTextColor(preferences: SharedPreferences) {
        // The default of false keeps the layout's text colours. When true, the colours are read
        // from the DarkMode style's primary and secondary text attributes.
        if (preferences.getBoolean("kiosk_text_color_white", false)) {
            val lblTitle = findViewById<TextView>(R.id.lbl_kiosk_title)
            val lblDesc = findViewById<TextView>(R.id.lbl_kiosk_desc)
            val primaryTextColor: Int = CommonMethods.getThemeColor(
                this,
                R.style.DarkMode,
                R.attr.primary_text_color
            )
            val secondaryTextColor: Int = CommonMethods.getThemeColor(
                this,
                R.style.DarkMode,
                R.attr.secondary_text_color
            )
            lblTitle.setTextColor(primaryTextColor)
            lblDesc.setTextColor(secondaryTextColor)
        }
    }

    /**
     * Show unlock screen on main view
     */
    private fun showPinLock() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // When pin_required is false, no dialog is added.
        if (preferences.getBoolean("pin_required", false)) {
            val fragment = DialogPinLock()
            fragment.context = null
            fragment.dialogPinLockSettings = null
            // A successful unlock calls back into onUnlocked on this activity, which ends kiosk
            // mode.
            fragment.unlockListener = this
            val transaction =
                supportFragmentManager.beginTransaction()
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            // The dialog is added over android.R.id.content and pushed onto the back stack, so
            // back() can remove it with popBackStack while pinlockOpen is true.
            transaction.add(android.R.id.content, fragment)
                .addToBackStack(getString(R.string.login)).commit()
        }
    }

    /**
     * Starts up the entry activity based on the given journal title
     *
     * @param title The title of the journal the user wants to write to
     */
    private fun writeEntry(title: String?) {
        // lockout to prevent multiple entries when waiting for db
        if (!entryInProgress) {
            // Set before the database lookup, so a second tap during the lookup or during the
            // two-second window that follows is ignored.
            entryInProgress = true
            // Each call opens its own Realm instance and closes it after the lookup, whether or
            // not a journal was found.
            val defaultRealm = Realm.getDefaultInstance()
            // Matches on the button's configured form title. With no match, only an error snackbar
            // is shown and nothing is started.
            val customJournal =
                defaultRealm.where(CustomJournal::class.java).equalTo("title", title)
                    .findFirst()
            if (customJournal != null) {
                // applicationContext is used to start the activity.
                val entry = Intent(applicationContext, ActivityEntry::class.java)
                entry.putExtra("journalFile", "custom_journal")
                entry.putExtra("journalType", title)
                entry.putExtra("customIndex", 7)
                entry.putExtra("edit", false)
                entry.putExtra("kiosk", true)
                // These two extras carry this screen's pin and lock state into ActivityEntry along
                // with the form title.
                entry.putExtra("kiosk_pin", wasPinScreened)
                entry.putExtra("kiosk_lock", locked)
                AnalyticsTracker.sendStat(
                    application,
                    "kiosk_mode",
                    "Kiosk mode button pressed"
                )
                startActivity(entry)
            } else {
                val snackbar = Snackbar.make(
                    findViewById(android.R.id.content),
                    R.string.form_button_error,
                    Snackbar.LENGTH_LONG
                )
                CommonMethods.applyFontToSnackbar(this, snackbar)
            }
            // The reset below runs 2000 ms later in every case. For example, a tap at t=0 that
            // found no journal still blocks taps until t=2000.
            defaultRealm.close()
            // reset to allow another entry after some time
            Handler(Looper.getMainLooper()).postDelayed({ entryInProgress = false }, 2000)
        }
    }

    /**
     * Method to intercept system back button
     */
    override fun onBackPressed() {
        // super.onBackPressed is never called, so the system back button cannot finish this screen
        // on its own; back() decides.
        back()
    }

    override fun onClick(v: View) {
        val id = v.id
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        when (id) {
            // Each button passes its own form-title preference. A missing preference gives "",
            // which goes into the Realm query unchanged.
            R.id.btn_kiosk_add -> writeEntry(preferences.getString("kiosk_form", ""))
            R.id.btn_kiosk_add_2 -> writeEntry(preferences.getString("kiosk_form_2", ""))
            R.id.btn_kiosk_add_3 -> writeEntry(preferences.getString("kiosk_form_3", ""))
        }
    }

    /**
     * Initializes variables, UI, and starts entry activity if specified in preferences
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // The app-wide kiosk flag is set before any branch, so it is already true when the
        // no-waiting-screen path sends the user straight to the entry activity.
        super.onCreate(savedInstanceState)
        (application as BaseApp).isInKioskMode = true
        // get kiosk information from preferences and begin loading user entry activity
        var goToExitScreen = false
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // hide system ui in kiosk mode
        hideSystemUI(this)
        // Read before the extras, because both this and go_to_exit_screen choose the branch at the
        // end of onCreate.
        val noWaitingScreen = preferences.getBoolean("kiosk_no_waiting_screen", false)
        hideActionBar()
        val extras = intent.extras
        if (extras != null) {
            // locked changes only when the key is present. An intent without it keeps the default
            // of true.
            if (extras.containsKey("kiosk_lock")) {
                locked = extras.getBoolean("kiosk_lock")
            }
            // lock screen if specified in preferences
            if (extras.getBoolean("kiosk_pin", false)) {
                // Pinning is attempted only on Lollipop and up, so wasPinScreened stays false on
                // older versions. startLockTask is tried twice, and a toast appears only if the
                // second attempt also throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        startLockTask()
                    } catch (e: Exception) {
                        try {
                            startLockTask()
                        } catch (err: Exception) {
                            Toast.makeText(this, getString(R.string.pin_screen_failed), Toast.LENGTH_SHORT)
                                .show()
                            err.printStackTrace()
                        }
                    }
                    // set boolean extra to false so back button works as normal when returning from entry activity
                    intent.putExtra("kiosk_pin", false)
                    // Rewriting this activity's own intent means that if the activity is recreated
                    // with the same intent, it does not pin again. Instead it takes wasPinScreened
                    // from kiosk_was_pinned in the else branch.
                    intent.putExtra("kiosk_was_pinned", true)
                    wasPinScreened = true
                }
            } else {
                // Carries over pinning that an earlier kiosk instance performed, so back() and
                // onUnlocked still know to stop lock-task mode.
                wasPinScreened = extras.getBoolean("kiosk_was_pinned", false)
            }
            // used when coming back from entry activity to show the exit screen instead of going immediately back into it
            goToExitScreen =
                if (extras.containsKey("go_to_exit_screen")) extras.getBoolean(
                    "go_to_exit_screen",
                    false
                ) else false
            // The stat is sent only when the intent has extras.
            AnalyticsTracker.sendStat(
                application,
                "kiosk_mode",
                "Kiosk mode entered"
            )
        }
        val journal = preferences.getString("kiosk_form", "")
        // There are three outcomes. noWaitingScreen true with no exit flag starts the entry
        // activity without ever calling setContentView. noWaitingScreen false builds the normal
        // screen. noWaitingScreen true with go_to_exit_screen true builds the exit screen and
        // starts the entry activity again after 6000 ms.
        if (noWaitingScreen && !goToExitScreen) {
            writeEntry(journal)
        } else {
            setContentView(R.layout.k_activity_kiosk)

            // set gradient background
            if (preferences.getBoolean("gradient_enabled", false)) {
                val gradientView = findViewById<ImageView>(R.id.iv_gradient)
                gradientView.visibility = View.VISIBLE
                // Passing false makes setGradient read start_gradient, end_gradient and
                // gradient_mode rather than their _entry variants.
                setGradient(this, gradientView, preferences, false)
            }

            val btnKioskAdd = findViewById<Button>(R.id.btn_kiosk_add)
            val btnKioskAdd2 = findViewById<Button>(R.id.btn_kiosk_add_2)
            val btnKioskAdd3 = findViewById<Button>(R.id.btn_kiosk_add_3)
            var glide: DrawableRequestBuilder<String>
            // This is the exit screen. It shows the exit text and background, hides all buttons,
            // and preloads the entry background so the delayed transition can reveal it.
            if (goToExitScreen) {
                val exitTitle = preferences.getString("kiosk_exit_title", "")
                val exitDesc = preferences.getString("kiosk_exit_desc", "")
                if (!exitTitle.isNullOrEmpty()) {
                    val lblTitle = findViewById<TextView>(R.id.lbl_kiosk_title)
                    lblTitle.text = exitTitle
                }
                if (!exitDesc.isNullOrEmpty()) {
                    val lblDesc = findViewById<TextView>(R.id.lbl_kiosk_desc)
                    lblDesc.text = exitDesc
                }
                // hide buttons initially
                btnKioskAdd.visibility = View.GONE
                btnKioskAdd2.visibility = View.GONE
                btnKioskAdd3.visibility = View.GONE
                // set exit screen background
                val background = preferences.getString("kiosk_exit_background", "")
                if (!background.isNullOrEmpty()) {
                    glide = Glide.with(this).load(background)
                    val backgroundExit = findViewById<ImageView>(R.id.iv_kiosk_exit)
                    glide.into(backgroundExit)
                }
                // set entry screen background
                val backgroundEntryV2 = preferences.getString("kiosk_background", "")
                val backgroundEntry = findViewById<ImageView>(R.id.iv_kiosk_entry)
                // The entry image is kept invisible here. setContent(preferences, true) makes it
                // visible and fades it in when the delay ends.
                backgroundEntry.visibility = View.INVISIBLE
                if (!backgroundEntryV2.isNullOrEmpty()) {
                    Glide.with(this).load(backgroundEntryV2).into(backgroundEntry)
                }
                // animate with a 6 second delay
                val mainHandler = Handler(Looper.getMainLooper())
                val finalGoToExitScreen = goToExitScreen
                val finalNoWaitingScreen = noWaitingScreen
                // When the 6000 ms delay ends, the entry activity starts again if the
                // no-waiting-screen preference is set. Otherwise the buttons and the entry
                // background animate in.
                mainHandler.postDelayed({
                    if (finalGoToExitScreen && finalNoWaitingScreen) {
                        writeEntry(journal)
                    } else {
                        setContent(preferences, true)
                    }
                }, 6000)
            } else {
                // This is the normal waiting screen. It sets the texts and entry background
                // without any animation.
                setContent(preferences, false)
            }
            val action = preferences.getString("kiosk_action", "")
            if (!action.isNullOrEmpty()) {
                btnKioskAdd.text = action
            }
            // The first button gets its listener and label in both flows. In the exit flow it
            // stays GONE until setContent(preferences, true) reveals it.
            btnKioskAdd.setOnClickListener(this)
            val tint = preferences.getString("kiosk_cta_color", "")
            // The same kiosk_cta_color tint is applied to all visible buttons.
            setButtonColor(btnKioskAdd, tint)
            // optional 2nd cta
            val action2 = preferences.getString("kiosk_action_2", "")
            if (!action2.isNullOrEmpty()) {
                btnKioskAdd2.text = action2
                // In the exit flow the second button keeps its GONE state until the delayed
                // transition shows it. The third button follows the same rule.
                if (!goToExitScreen) btnKioskAdd2.visibility = View.VISIBLE
                btnKioskAdd2.setOnClickListener(this)
                setButtonColor(btnKioskAdd2, tint)
            }
            // optional 3rd cta
            val action3 = preferences.getString("kiosk_action_3", "")
            if (!action3.isNullOrEmpty()) {
                btnKioskAdd3.text = action3
                if (!goToExitScreen) btnKioskAdd3.visibility = View.VISIBLE
                btnKioskAdd3.setOnClickListener(this)
                setButtonColor(btnKioskAdd3, tint)
            }
            // set whether buttons should be aligned horizontally or vertically
            val alignment = preferences.getString("kiosk_button_alignment", "vertical")
            // Any value other than "horizontal", including the default "vertical", leaves the
            // layout's own orientation in place.
            if (alignment == "horizontal") {
                val ll = findViewById<LinearLayout>(R.id.ll_kiosk_buttons)
                ll.orientation = LinearLayout.HORIZONTAL
            }
            val logo = preferences.getString("kiosk_image", "")
            if (!logo.isNullOrEmpty()) {
                // crossFade on Glide's DrawableRequestBuilder fades the logo in once it has
                // loaded.
                glide = Glide.with(this).load(logo).crossFade()
                val logoView = findViewById<ImageView>(R.id.iv_kiosk_logo)
                glide.into(logoView)
            }
            setTextColor(preferences)
            // Runs after the views are set up, because legacy() tints the first button's
            // background drawable from the layout.
            legacy()
        }
    }

    override fun onResume() {
        super.onResume()
        // Applies the immersive flags and action-bar hiding again every time the activity resumes,
        // including when it returns from ActivityEntry.
        hideSystemUI(this)
        hideActionBar()
    }

    /**
     * Handles back navigation: leaves kiosk mode or asks for the unlock pin
     */
    private fun back() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // With the no-waiting-screen preference set, back does nothing at all, whether or not the
        // screen is locked.
        val noWaitingScreen = preferences.getBoolean("kiosk_no_waiting_screen", false)
        if (!noWaitingScreen) {
            if (!locked) { // if not locked
                if (wasPinScreened) { // if previously screened
                    // If the screen was pinned earlier but is no longer in lock task, kiosk mode
                    // ends. If it is still in lock task, the user is asked to unpin: the system
                    // escape message on API 23 and up, or a toast on older versions.
                    if (!isInLockTask(this)) { // if not currently screened
                        // unpin
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                // stopLockTask may throw when the task is not locked. The
                                // exception is printed, and kiosk mode is still cleared and the
                                // activity finished.
                                stopLockTask()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // set kiosk mode to false
                        (application as BaseApp).isInKioskMode = false
                        finish()
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showLockTaskEscapeMessage()
                    } else {
                        Toast.makeText(this, getString(R.string.unpin_message), Toast.LENGTH_SHORT)
                            .show()
                    }
                } else { // if not previously screened
                    // set kiosk mode to false
                    (application as BaseApp).isInKioskMode = false
                    finish()
                }
            } else if (pinlockOpen) {
                // The pin dialog is open, so this back press closes it, restores the kiosk title
                // and clears pinlockOpen. The next press shows the dialog again.
                try {
                    // close the fragment
                    val fragmentManager =
                        supportFragmentManager
                    fragmentManager.popBackStack()
                    // set title
                    val ab =
                        supportActionBar
                    if (ab != null) ab.title = getString(R.string.kiosk_title)
                    pinlockOpen = false
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // The screen is locked and no dialog is open. The pin dialog is shown only when
                // the task is not in lock-task mode; otherwise the user gets the same unpin prompt
                // as above.
                if (!isInLockTask(this)) {
                    showPinLock()
                    pinlockOpen = true
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showLockTaskEscapeMessage()
                } else {
                    Toast.makeText(this, getString(R.string.unpin_message), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    /**
     * Handle up navigation within the app
     */
    override fun onSupportNavigateUp(): Boolean {
        // Navigating up goes through the same logic as back. Returning false tells the framework
        // the navigation was not handled as an up action.
        back()
        return false
    }

    /**
     * Ending kiosk mode after the pin is entered stops lock-task pinning only when this screen
     * pinned it, and only on Lollipop and up. It then clears the app-wide flag and finishes.
     */
    override fun onUnlocked(passed: Boolean) {
        if (wasPinScreened) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stopLockTask()
            }
        }
        // set kiosk mode to false
        (application as BaseApp).isInKioskMode = false
        finish()
    }

    companion object {
        /**
         * On API 23 and up, only LOCK_TASK_MODE_LOCKED counts. A task that the user pinned reports
         * LOCK_TASK_MODE_PINNED, so it gives false here. On API 21–22, isInLockTaskMode is used.
         * Below Lollipop the result is always false.
         */
        fun isInLockTask(activity: Activity): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val am =
                    activity.getSystemService(ACTIVITY_SERVICE) as ActivityManager
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED
                } else {
                    am.isInLockTaskMode
                }
            }
            return false
        }

        /**
         * Fills the given ImageView with a two-colour GradientDrawable. With entry true, the
         * _entry preference keys are read instead of the plain ones.
         */
        fun setGradient(
            context: Context,
            gradient: ImageView,
            preferences: SharedPreferences,
            entry: Boolean
        ) {
            val defaultColor = "FF0077FF"
            var startGradient = preferences.getString("start_gradient", "FF006CFF")
            var endGradient = preferences.getString("end_gradient", "FF002659")
            var gradientMode = preferences.getInt("gradient_mode", 0)
            if (entry) {
                startGradient = preferences.getString("start_gradient_entry", "FF006CFF")
                endGradient = preferences.getString("end_gradient_entry", "FF002659")
                gradientMode = preferences.getInt("gradient_mode_entry", 0)
            }
            // An empty stored colour falls back to defaultColor. A colour that was never stored
            // uses the getString defaults above instead.
            if (startGradient == "") {
                startGradient = defaultColor
            }
            if (endGradient == "") {
                endGradient = defaultColor
            }
            // fix for old converted gradients that had a "#" symbol
            if (startGradient!!.isNotEmpty() && startGradient[0] == '#') {
                startGradient = startGradient.substring(1)
            }
            // The leading '#' is stripped because toLong(16) cannot parse it.
            if (endGradient!!.isNotEmpty() && endGradient[0] == '#') {
                endGradient = endGradient.substring(1)
            }
            // Each string is read as hex into a Long and then truncated to an ARGB Int. For
            // example, "#FF0000FF" becomes "FF0000FF", which is 4278190335 as a Long and -16776961
            // as an Int. A non-hex string throws NumberFormatException, which is not caught here.
            val colors = intArrayOf(
                startGradient.toLong(16).toInt(),
                endGradient.toLong(16).toInt()
            )
            val drawable =
                GradientDrawable(CommonMethods.getGradientMode(gradientMode), colors)
            // Only mode 8 adds a radial gradient, using the integer resource gradient_kiosk_radius
            // as its radius. Every other mode keeps the orientation returned by
            // CommonMethods.getGradientMode.
            if (gradientMode == 8) {
                val radius =
                    context.resources.getInteger(R.integer.gradient_kiosk_radius)
                drawable.gradientRadius = radius.toFloat()
                drawable.gradientType = GradientDrawable.RADIAL_GRADIENT
            }
            // A corner radius of 0 gives the drawable square edges before it is set on the view.
            drawable.cornerRadius = 0f
            gradient.setImageDrawable(drawable)
        }
    }
}
