package dialogs.misc.security

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

import dialogs.FullScreenDialog
import dialogs.misc.settings.DialogSettings

import interfaces.listeners.UpdateDataListener

import journald.com.techproductstrategy.www.R

import utilities.app.BaseApp
import utilities.misc.CommonMethods

/**
 * Edits the PIN, recovery email and relock flags in the default SharedPreferences. When the fields
 * are valid and the stored "pin_required" flag is already on, saving waits until pinEntered() is
 * called.
 */
class DialogPinLockSettings : FullScreenDialog() {
	private var layout: View? = null
	var updateDataListener: UpdateDataListener? = null
	//True if the kiosk warning dialog should be shown after saving.
	var isForSetup = false

	//On pressing the finish action, validate the data.
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			// validate() returns false only when the input passed and the settings were already
			// saved. It returns true both on a field error and when the PIN lock was opened for
			// testing, so neither case closes this dialog.
			R.id.action_finish -> {
				//Only finish if the data is valid. Data is valid if we validate AND the pin lock is not showing.
				if (!validate()) {
					updateDataListener?.also { it.updateData() }
					finish()
				}
			}
		}
		return super.onOptionsItemSelected(item)
	}

	//Load the menu options.
	override fun getMenuID(): Int {
		return R.menu.menu_finish
	}

	//Load the title of the dialog.
	override fun getTitleID(): Int {
		return R.string.pin_lock_title
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		//If the fragment is being restored from a saved state, close it.
		if (savedInstanceState != null) {
			// finish() does not stop this method. The view is still inflated and returned.
			finish()
		}
		layout = inflater.inflate(R.layout.dialog_pin_lock_settings, container, false)
		//Load in all the data from previous settings.
		preload()
		return layout
	}

	//Load up the user's previous data into the fragment.
	private fun preload() {
		//Get references to the views.
		val editEmail: TextInputLayout = layout!!.findViewById(R.id.tl_email)
		val editPin: TextInputLayout = layout!!.findViewById(R.id.tl_pin)
		val cbRequirePin: CheckBox = layout!!.findViewById(R.id.cb_require_pin)
		val cbRelock: CheckBox = layout!!.findViewById(R.id.cb_relock)
		//Get the default shared preferences to check for data.
		val pref = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
		//Disable the hint animation while the text is set.
		editEmail.isHintAnimationEnabled = false
		editPin.isHintAnimationEnabled = false
		//Pre-load previous settings. If the email isn't saved in the pin email, fall back to the scheduled email.
		val previousEmail = pref.getString("pin_email", "")!!
		if (previousEmail.isNotEmpty()) {
			editEmail.editText!!.setText(previousEmail)
		} else {
			editEmail.editText!!.setText(pref.getString("scheduled_email", ""))
		}
		editPin.editText!!.setText(pref.getString("pin", ""))
		//Re-enable the hint animations.
		editEmail.isHintAnimationEnabled = true
		editPin.isHintAnimationEnabled = true
		//Load the true/false values.
		var requirePin = pref.getBoolean("pin_required", false)
		cbRequirePin.isChecked = requirePin
		val pinLockAgain = pref.getBoolean("pin_lock_again", false)
		cbRelock.isChecked = pinLockAgain //For requiring the pin lock after exiting the app.
		//If being accessed from the kiosk mode, we require you to check the box.
		if (isForSetup) {
			// This runs before the listener is attached, so forcing the box on fires no callback.
			// The local flag is updated so the fields below stay enabled.
			cbRequirePin.isChecked = true
			requirePin = true
		}
		//Set the checkboxes to the default state.
		cbRequirePin.jumpDrawablesToCurrentState()
		//If the checkbox is false, than the Pin Lock isn't enabled. Disable the TextInputLayout's.
		if (!requirePin) {
			editEmail.isEnabled = false
			editPin.isEnabled = false
			cbRelock.isEnabled = false
			cbRelock.setTextColor(CommonMethods.getColor(nonNullActivity, R.attr.disabled_text_color))
		}
		//Add the checkbox listener to enable the TextInputLayout's.
		cbRequirePin.setOnCheckedChangeListener { _, b ->
			//Enable / disable the TextInputLayout's.
			if (!b) {
				editEmail.isEnabled = false
				editPin.isEnabled = false
				cbRelock.isEnabled = false
				cbRelock.setTextColor(CommonMethods.getColor(nonNullActivity, R.attr.disabled_text_color))
			} else {
				editEmail.isEnabled = true
				editPin.isEnabled = true
				cbRelock.isEnabled = true
				cbRelock.setTextColor(CommonMethods.getColor(nonNullActivity, R.attr.primary_text_color))
			}
		}
		//Set up the typeface.
		val typefaceNormal = CommonMethods.getTypeface(nonNullActivity, R.attr.typeface_normal)
		val typefaceSemiBold = CommonMethods.getTypeface(nonNullActivity, R.attr.typeface_semibold)
		//Set the typeface of the checkbox, pin text, and email text.
		cbRequirePin.typeface = typefaceNormal
		cbRelock.typeface = typefaceNormal
		editPin.typeface = typefaceSemiBold
		editEmail.typeface = typefaceSemiBold
	}

	//Perform the necessary checks.
	private fun validate(): Boolean {
		//Get references to the views.
		val editEmail: TextInputLayout = layout!!.findViewById(R.id.tl_email)
		val editPin: TextInputLayout = layout!!.findViewById(R.id.tl_pin)
		val cbRequirePin: CheckBox = layout!!.findViewById(R.id.cb_require_pin)
		//Get the values.
		val pin = editPin.editText!!.text.toString()
		val email = editEmail.editText!!.text.toString()
		val requirePin = cbRequirePin.isChecked
		//If any of the data didn't validate successfully, hasError will be true.
		var hasError = false
		//Check to see if the email is valid.
		if (requirePin) {
			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				editEmail.error = getString(R.string.invalid_email)
				hasError = true
			} else {
				editEmail.error = null
			}
			//Check to see if the PIN is 4 numbers in length.
			if (pin.length != 4) {
				editPin.error = getString(R.string.four_numbers_required)
				hasError = true
			} else {
				editPin.error = null
			}
		}
		//If there are no errors, save the data.
		val pref = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
		// With the checkbox cleared, no field is checked, so any email and PIN text, even blank,
		// passes and is saved.
		if (!hasError) {
			//If there is a set PIN to unlock the app, display the pin lock to test it out.
			if (pref.getBoolean("pin_required", false)) {
				showPinLock()
				//Return true so that the dialog isn't closed without testing.
				return true
			} else {
				savePinSettings(pref)
				if (isForSetup) {
					//Show the kiosk mode warning dialog.
					DialogSettings.showKioskWarningDialog(nonNullActivity, false)
				}
			}
		}
		return hasError
	}

	private fun savePinSettings(pref: SharedPreferences) {
		//Get results from preference manager.
		val editor = pref.edit()
		val editEmail: TextInputLayout = layout!!.findViewById(R.id.tl_email)
		val editPin: TextInputLayout = layout!!.findViewById(R.id.tl_pin)
		val cbRequirePin: CheckBox = layout!!.findViewById(R.id.cb_require_pin)
		val cbRelock: CheckBox = layout!!.findViewById(R.id.cb_relock)
		//Save all the data to preference manager.
		editor.putString("pin", editPin.editText!!.text.toString())
		editor.putString("pin_email", editEmail.editText!!.text.toString())
		editor.putBoolean("pin_required", cbRequirePin.isChecked)
		//Save whether we should re-lock the pin lock each time it re-opens.
		editor.putBoolean("pin_lock_again", cbRelock.isChecked)
		if (cbRequirePin.isChecked) {
			//Display a snackbar to notify that the PIN is set.
			CommonMethods.applyFontToSnackbar(nonNullActivity, Snackbar.make(nonNullActivity!!.findViewById(android.R.id.content), getString(R.string.notify_set, getString(R.string.pin)), Snackbar.LENGTH_SHORT))
		}
		// apply() writes to memory now and to disk in the background, so later reads in this
		// process see the new values.
		editor.apply()
		//Log in so we don't get prompted. This must happen after saving what was entered.
		if (cbRequirePin.isChecked) {
			//Mark the app as successfully unlocked.
			try {
				BaseApp.isAuthorized = true
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	//Once the PIN has been entered, save the data.
	fun pinEntered() {
		val pref = PreferenceManager.getDefaultSharedPreferences(nonNullActivity)
		//Save the settings.
		savePinSettings(pref)
		if (isForSetup) {
			//Show the kiosk mode warning dialog.
			DialogSettings.showKioskWarningDialog(nonNullActivity, false)
		}
		updateDataListener?.also { it.updateData() }
	}

	//Shows the pin lock on top of this dialog.
	private fun showPinLock() {
		//Show the pin login screen.
		val dialog = DialogPinLock()
		dialog.isSettings = true
		// The lock receives a reference back to this dialog, so it can call pinEntered() after a
		// correct PIN.
		dialog.context = null
		dialog.dialogPinLockSettings = this
		//Show the fragment.
		val fragmentManager = (nonNullActivity!!.supportFragmentManager).beginTransaction()
		//Fade the dialog in
		fragmentManager.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
		// The transaction is put on the back stack, so pressing back removes the lock and leaves
		// this dialog open and unsaved.
		fragmentManager.add(android.R.id.content, dialog).addToBackStack(getString(R.string.login)).commit()
	}
}
