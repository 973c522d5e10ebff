/*
 * Edits the title, message and background of the kiosk goodbye screen, building on the
 * kiosk-screen base class whose layout, prefs, imagePath and dataGradient it reads and writes.
 * onCreateView inflates the greeting-screen layout, routes both background controls to this dialog
 * as click listener, obtains prefs and then calls load, so prefs must be set first. load prefers a
 * stored image path and only otherwise rebuilds a DataGradient from the shared gradient keys; save
 * reverses that order and lets a gradient win over an image. The texts are stored only when save
 * runs, together with the background keys in one apply.
 */
package kiosk.dialogs.kiosk_settings;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import interfaces.listeners.OptionsListener;

import kiosk.data.DataGradient;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;

public class DialogGoodbyeScreen extends DialogKioskScreen implements View.OnClickListener, OptionsListener {
	
	@Override
	public int getTitleID() {

		return R.string.goodbye_screen;

	}

	@Override
	public int getMenuID() {

		return R.menu.menu_finish_with_reset;

	}

	/**
	 * Set by the caller and may be null; when present, save asks it to rebuild its layout after
	 * storing.
	 */
	public DialogKioskSettings dialogKioskSettings;
	
	@Override
	public void load() {
		
		TextInputLayout greetingTitle = layout.findViewById(R.id.tl_gs_title);
		TextInputLayout greetingDesc = layout.findViewById(R.id.tl_gs_message);
		
		EditText title = greetingTitle.getEditText();
		EditText description = greetingDesc.getEditText();
		CheckBox enabled = layout.findViewById(R.id.cb_turn_on);
		
		// The enable checkbox of the shared layout is hidden, so this screen offers no on/off
		// switch.
		enabled.setVisibility(View.GONE);

		//Loads typefaces.
		Typeface tf = CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_semibold);

		greetingTitle.setTypeface(tf);
		greetingDesc.setTypeface(tf);
		
		String kioskTitle = prefs.getString("kiosk_exit_title", "");
		String kioskDesc = prefs.getString("kiosk_exit_desc", "");
		
		if(title != null && description != null) {
			
			// Both hint animations are off while the stored texts are set, so the hints move aside
			// without animating; if either EditText is missing, neither field is filled.
			greetingTitle.setHintAnimationEnabled(false);
			greetingDesc.setHintAnimationEnabled(false);
			
			title.setText(kioskTitle);
			description.setText(kioskDesc);
			
			greetingTitle.setHintAnimationEnabled(true);
			greetingDesc.setHintAnimationEnabled(true);
			
		}
		
		String kioskImagePath = prefs.getString("kiosk_exit_background", "");
		
		boolean gradientEnabled = prefs.getBoolean("gradient_enabled", false);
		
		if(kioskImagePath == null) {
			
			return;
			
		}
		
		// A stored image path takes precedence; the gradient keys are read only when no path is
		// stored and "gradient_enabled" is true.
		if(kioskImagePath.length() > 0) {
			
			imagePath = kioskImagePath;

			ImageView imagePreview = layout.findViewById(R.id.iv_background);
			
			setImagePreview(imagePreview, imagePath, true);
			
		} else if(gradientEnabled) {
			
			// These keys are shared with the gradient picker's preload; missing colors become ""
			// and a missing mode becomes 0.
			String startColor = prefs.getString("start_gradient", "");
			String endColor = prefs.getString("end_gradient", "");
			int gradientMode = prefs.getInt("gradient_mode", 0);
			
			dataGradient = new DataGradient(startColor, endColor, gradientMode);
			
			setGradientPreview(true);
			
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		layout = inflater.inflate(R.layout.k_dialog_greeting_screen, container, false);
		layout.findViewById(R.id.ll_add_background).setOnClickListener(this);
		layout.findViewById(R.id.ib_delete_background).setOnClickListener(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
		
		load();

		//Sends an analytics stat.
		AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "kiosk_settings", "Goodbye screen dialog opened");
		
		return layout;

	}

	@Override
	public void reset() {
		
		TextInputLayout greetingTitle = layout.findViewById(R.id.tl_gs_title);
		TextInputLayout greetingDesc = layout.findViewById(R.id.tl_gs_message);
		
		EditText title = greetingTitle.getEditText();
		EditText description = greetingDesc.getEditText();
		
		if(title != null) {
			
			title.setText(null);
			
		}
		
		if(description != null) {
			
			description.setText(null);
			
		}
		
		// deleteBackground runs only when an image path or a gradient is present; imagePath must
		// be non-null here.
		if(imagePath.length() > 0 || dataGradient != null) {
			
			deleteBackground(false);
			
		}

		Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), getString(R.string.reset), Snackbar.LENGTH_SHORT);
		CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
		
	}

	@Override
	public void save() {
		
		TextInputLayout greetingTitle = layout.findViewById(R.id.tl_gs_title);
		TextInputLayout greetingDesc = layout.findViewById(R.id.tl_gs_message);
		
		EditText title = greetingTitle.getEditText();
		EditText description = greetingDesc.getEditText();
		
		// Saving needs both EditTexts; if either is missing nothing is written and an error
		// snackbar is built instead.
		if(title != null && description != null) {
			
			String kioskTitle = title.getText().toString();
			String kioskDesc = description.getText().toString();
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString("kiosk_exit_title", kioskTitle);
			editor.putString("kiosk_exit_desc", kioskDesc);
			
			// A chosen gradient wins over an image path: with both set, the gradient keys are
			// stored and both "kiosk_exit_background" and "kiosk_background" are blanked.
			if(dataGradient != null) {
				
				editor.putString("start_gradient", dataGradient.startColor);
				editor.putString("end_gradient", dataGradient.endColor);
				editor.putInt("gradient_mode", dataGradient.gradientMode);
				editor.putBoolean("gradient_enabled", true);
				
				editor.putString("kiosk_exit_background", "");
				editor.putString("kiosk_background", "");
				
			} else if(imagePath.length() > 0) {
			
				// With only an image, the path is stored and gradient_enabled cleared; the old
				// gradient colors stay in prefs but load ignores them while a path exists.
				editor.putString("kiosk_exit_background", imagePath);
				editor.putBoolean("gradient_enabled", false);
				
			} else {
				
				// With neither, the background is cleared so load shows no preview next time.
				editor.putString("kiosk_exit_background", "");
				editor.putBoolean("gradient_enabled", false);
				
			}
			
			// All keys go out in one apply, so the texts and background change together.
			editor.apply();
			
			//Refreshes the Kiosk settings layout.
			if(dialogKioskSettings != null) {
				
				dialogKioskSettings.setLayout();
				
			}

			//Sends an analytics stat.
			AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "kiosk_settings", "Goodbye screen saved");
			
			//Shows saved snackbar.
			Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content),
					getString(R.string.notify_saved, getString(R.string.goodbye_screen)), 
					Snackbar.LENGTH_SHORT);
			CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
			
			//The dialog is no longer needed, so finish it.
			finish();
			
		} else {
			
			//Shows save error snackbar.
			Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), 
					R.string.general_error, 
					Snackbar.LENGTH_LONG);
			CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
			
		}
		
	}

}
