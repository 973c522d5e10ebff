/*
 * Edits the kiosk call-to-action text and button color, both kept in the default SharedPreferences
 * under "kiosk_action" and "kiosk_cta_color". onCreateView inflates the layout, obtains prefs and
 * then calls load, so prefs must be set before load runs. load fills the text field and tints the
 * color preview. The color is written to prefs straight away on load, on reset and on every picker
 * choice, but the text is written only by save when the finish menu item is chosen. The add menu
 * item stacks a buttons dialog on top, and reset clears the text and falls back to the theme
 * primary color.
 */
package kiosk.dialogs.kiosk_settings;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.pavelsikun.vintagechroma.ChromaUtil;

import dialogs.FullScreenDialog;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;

public class DialogCTAScreen extends FullScreenDialog {
	
	/**
	 * Color string with a leading '#', shared by load, reset and the picker callback; its initial
	 * value is what load uses when no color is stored.
	 */
	private String buttonColor = "#000000";
	/**
	 * Set by the caller and may be null; when present, save asks it to rebuild its layout so the
	 * new text shows there.
	 */
	public DialogKioskSettings dialogKioskSettings;
	private SharedPreferences prefs;
	private View view;
	
	private void load() {
		
		TextInputLayout til = view.findViewById(R.id.tl_cta_text);
		EditText et = til.getEditText();
		
		til.setTypeface(CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_semibold));
		
		String ctaText = prefs.getString("kiosk_action", "");
		buttonColor = prefs.getString("kiosk_cta_color", buttonColor);
		
		setGradientColor(view.findViewById(R.id.iv_start_color), buttonColor);
		// Writing the color back at once means the key exists after the first opening, even if the
		// user never picks a color.
		prefs.edit().putString("kiosk_cta_color", buttonColor).apply();
		
		if(et != null) {
			
			// Hint animation is off while the stored text is set, so the hint moves above the
			// filled text without animating.
			til.setHintAnimationEnabled(false);
			et.setText(ctaText);
			til.setHintAnimationEnabled(true);
			
		}
		
	}
	
	private void openMoreActions() {
		
		DialogMoreCTAScreen dcts = new DialogMoreCTAScreen();
		// Adds the buttons dialog over the activity content with a fade and names the back-stack
		// entry after R.string.buttons, so Back removes it and returns to this dialog.
		getNonNullFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(android.R.id.content, dcts).addToBackStack(getNonNullActivity().getString(R.string.buttons)).commit();
		
	}
	
	private void reset() {
		
		Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), getString(R.string.reset), Snackbar.LENGTH_SHORT);
		CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
		
		TextInputLayout til = view.findViewById(R.id.tl_cta_text);
		EditText et = til.getEditText();
		
		if(et != null) {
			
			// Clearing here changes only the field; "kiosk_action" keeps its old value until save
			// runs.
			et.setText(null);
			
		}
		
		// The theme's colorPrimary is formatted as a '#' string including alpha and stored at
		// once, so the reset color stays even if the dialog is closed without saving.
		buttonColor = ChromaUtil.getFormattedColorString(CommonMethods.getColor(getNonNullActivity(), R.attr.colorPrimary), true);
		
		setGradientColor(view.findViewById(R.id.iv_start_color), buttonColor);
		prefs.edit().putString("kiosk_cta_color", buttonColor).apply();
		
	}
	
	private void save() {
		
		//Loads the EditText.
		TextInputLayout til = view.findViewById(R.id.tl_cta_text);
		EditText et = til.getEditText();
		
		//Saves the entered text.
		if(et != null) {
			
			// An empty field is stored as "", which load later shows as an empty field.
			String cta = et.getText().toString();
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString("kiosk_action", cta);
			editor.apply();
			
			if(dialogKioskSettings != null) {
				
				dialogKioskSettings.setLayout();
				
			}

			//Sends an analytics stat.
			AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "kiosk_settings", "Call to action saved");
			
			//Shows saved snackbar.
			Snackbar snackbar = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), 
					getString(R.string.notify_saved, getString(R.string.call_to_action)), 
					Snackbar.LENGTH_SHORT);
			CommonMethods.applyFontToSnackbar(getNonNullActivity(), snackbar);
			
			//Closes the dialog.
			finish();
			
		}
		
	}
	
	private void setGradientColor(View view, String color) {
		
		// On Lollipop and later the ImageView's own drawable is mutated before tinting so other
		// users of the same drawable resource keep their color; older versions instead get a fresh
		// background_circle, tinted and set on the view. Color.parseColor throws
		// IllegalArgumentException for a string it cannot parse, so color must be a '#' color
		// string.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			ImageView iv = (ImageView) view;
			Drawable wrappedDrawable = DrawableCompat.wrap(iv.getDrawable().mutate());
			DrawableCompat.setTint(wrappedDrawable, Color.parseColor(color));

		} else {
			
			Drawable shape = ContextCompat.getDrawable(getNonNullActivity(), R.drawable.background_circle);

			if(shape != null) {

				Drawable wrappedDrawable = DrawableCompat.wrap(shape);
				ImageView iv = (ImageView) view;
				DrawableCompat.setTint(wrappedDrawable, Color.parseColor(color));
				iv.setImageDrawable(shape);

			}
			
		}
		
	}

	@Override
	public int getTitleID() {

		return R.string.call_to_action;

	}

	@Override
	public int getMenuID() {

		return R.menu.menu_finish_with_reset_and_add_action;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.dialog_call_to_action, container, false);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
		
		load();

		//Sends an analytics stat.
		AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "kiosk_settings", "CTA dialog opened");
		
		// Runs after load, so the preview shows the stored color. buttonColor, and with it the
		// picker's start color, stays the stored color; the theme primary is used only if none is stored.
		buttonColor = prefs.getString("kiosk_cta_color", ChromaUtil.getFormattedColorString(CommonMethods.getColor(getNonNullActivity(), R.attr.colorPrimary), true));
		
		view.findViewById(R.id.ll_button_color).setOnClickListener(v -> {

			// The picker parses hex with Long.parseLong, which rejects '#', so it is stripped
			// first: "#FF006CFF" becomes "FF006CFF".
			String currentColor = buttonColor.length() > 0 && buttonColor.charAt(0) == '#' ? buttonColor.substring(1) : buttonColor;

			DialogGradient.showChromaPicker(getNonNullActivity(), currentColor, color -> {

				// The picked color is shown and stored at once, without waiting for save.
				buttonColor = ChromaUtil.getFormattedColorString(color, true);
				setGradientColor(view.findViewById(R.id.iv_start_color), buttonColor);
				prefs.edit().putString("kiosk_cta_color", buttonColor).apply();

			});

		});
		
		return view;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int ID = item.getItemId();
		
		if(ID == R.id.action_finish_2) {
			
			save();
			
		} else if(ID == R.id.action_add_2) {
			
			openMoreActions();
			
		} else if(ID == R.id.action_reset) {
			
			reset();
			
		}
		
		// Each handled item still falls through to the superclass handler, whose result is
		// returned.
		return super.onOptionsItemSelected(item);
		
	}

}
