/*
 * Lets the user choose one of nine gradient shapes and a start and end color, then hands them back
 * as a DataGradient. onCreateView wires the nine shape buttons and the two color rows to onClick,
 * calls preload to read "start_gradient", "end_gradient" and "gradient_mode" (with fixed defaults)
 * and mark the stored shape, and then setupGradients to draw the sample previews. Choices live
 * only in the fields until the finish item is chosen. Then complete writes the banner keys when
 * isForBanner is set, the dialog closes and gradientListener receives the result. The two static
 * showChromaPicker methods open the color picker and are also used by the call-to-action dialog.
 */
package kiosk.dialogs.kiosk_settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.PreferenceManager;

import com.google.android.flexbox.FlexboxLayout;
import com.pavelsikun.vintagechroma.ChromaDialog;
import com.pavelsikun.vintagechroma.ChromaUtil;
import com.pavelsikun.vintagechroma.IndicatorMode;
import com.pavelsikun.vintagechroma.OnColorSelectedListener;
import com.pavelsikun.vintagechroma.colormode.ColorMode;

import dialogs.FullScreenDialog;

import interfaces.listeners.GradientListener;

import kiosk.data.DataGradient;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;

public class DialogGradient extends FullScreenDialog implements View.OnClickListener {
	
	/**
	 * Root of the inflated layout; preload and setupGradients look up their views through it.
	 */
	private View view;
	/**
	 * Set by the caller; only when true does complete write the entry-banner keys.
	 */
	public boolean isForBanner;
	/**
	 * Index 0 to 8 of the chosen shape, matching btn_gradient_1 to btn_gradient_9 and the child
	 * order in fl_gradient_modes.
	 */
	private int gradientMode = 0;
	/**
	 * Optional receiver of the final DataGradient; when null the result is kept only in prefs, and
	 * only for banners.
	 */
	public GradientListener gradientListener;

	/**
	 * Color strings with a leading '#', set by preload and by the picker callbacks.
	 */
	private String startColor = "";
	private String endColor = "";

	@Override
	public int getTitleID() {

		return R.string.gradient_title;

	}

	@Override
	public int getMenuID() {

		return R.menu.menu_finish;

	}

	/**
	 * Selection overlay now shown; pickGradient hides it when another shape is chosen.
	 */
	private View lastGradientShade;
	
	private void clearGradientColor(View view) {
		
		view.setVisibility(View.GONE);
		
	}
	
	private void complete() {
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity()).edit();
		
		// When isForBanner is false the editor is applied with no changes, so nothing is persisted
		// and the result reaches the caller only through gradientListener.
		if(isForBanner) {
			
			editor.putString("start_gradient_entry", startColor);
			editor.putString("end_gradient_entry", endColor);
			editor.putInt("gradient_mode_entry", gradientMode);
			editor.putString("entry_banner_mode", "gradient");
			
		}
		
		editor.apply();
		
	}
	
	private void pickGradient(View view) {
		
		// Each shape button sits in a RelativeLayout whose child at index 1 is the selection
		// overlay, so the layout must keep that order.
		RelativeLayout rl = (RelativeLayout) view.getParent();
		ImageView gradientShade = (ImageView) rl.getChildAt(1);
		
		// Choosing the already-selected shape changes nothing; otherwise the new overlay is shown
		// and the previous one hidden.
		if(!gradientShade.equals(lastGradientShade)) {
			
			gradientShade.setVisibility(View.VISIBLE);
			
			if(lastGradientShade != null) {
				
				if(!view.equals(lastGradientShade)) {
					
					clearGradientColor(lastGradientShade);
					
				}
				
			}
			
			lastGradientShade = gradientShade;
			
		}
		
	}
	
	private void preload() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
		
		// These are the same keys the goodbye screen saves; preload reads them even when
		// isForBanner is set, falling back to the fixed defaults.
		String loadedStartColor = prefs.getString("start_gradient", "#FF006CFF");
		String loadedEndColor = prefs.getString("end_gradient", "#FF002659");
		
		gradientMode = prefs.getInt("gradient_mode", 0);
		
		FlexboxLayout fbl = view.findViewById(R.id.fl_gradient_modes);
		// The stored mode picks the matching child of fl_gradient_modes, whose first child is the
		// shape button; a mode at or past the child count makes getChildAt return null and the
		// next line throws NullPointerException.
		RelativeLayout rl = (RelativeLayout) fbl.getChildAt(gradientMode);
		View modeButton = rl.getChildAt(0);
		
		pickGradient(modeButton);
		
		startColor = loadedStartColor;
		endColor = loadedEndColor;
		
		setGradientColor(view.findViewById(R.id.iv_start_color), startColor);
		setGradientColor(view.findViewById(R.id.iv_end_color), endColor);
		
	}
	
	private void setGradientBorder(View view) {
		
		// The background is mutated first so tinting with icon_tint changes only this view and not
		// others sharing the drawable.
		Drawable shape = view.getBackground().mutate();
		Drawable wrappedDrawable = DrawableCompat.wrap(shape);
		int tint = CommonMethods.getColor(getNonNullActivity(), R.attr.icon_tint);
		DrawableCompat.setTint(wrappedDrawable, tint);
		
	}
	
	private void setGradientColor(View view, String color) {
		
		// Newer versions tint the view's own mutated drawable, older ones get a tinted fresh
		// background_circle; Color.parseColor throws IllegalArgumentException on a string it
		// cannot parse.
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
	
	private void setupGradients() {
		
		ImageView gradient1 = view.findViewById(R.id.btn_gradient_1);
		ImageView gradient2 = view.findViewById(R.id.btn_gradient_2);
		ImageView gradient3 = view.findViewById(R.id.btn_gradient_3);
		ImageView gradient4 = view.findViewById(R.id.btn_gradient_4);
		ImageView gradient5 = view.findViewById(R.id.btn_gradient_5);
		ImageView gradient6 = view.findViewById(R.id.btn_gradient_6);
		ImageView gradient7 = view.findViewById(R.id.btn_gradient_7);
		ImageView gradient8 = view.findViewById(R.id.btn_gradient_8);
		ImageView gradient9 = view.findViewById(R.id.btn_gradient_9);
		
		setGradientBorder(gradient1);
		setGradientBorder(gradient2);
		setGradientBorder(gradient3);
		setGradientBorder(gradient4);
		setGradientBorder(gradient5);
		setGradientBorder(gradient6);
		setGradientBorder(gradient7);
		setGradientBorder(gradient8);
		setGradientBorder(gradient9);
		
		// The hex values exceed Integer.MAX_VALUE, so they are parsed as long and cast to int,
		// keeping the low 32 bits as an ARGB color: 0xFF006CFF is 4278217983, which becomes
		// -16749313.
		long startColor = Long.parseLong("FF006CFF", 16);
		long endColor = Long.parseLong("FF002659", 16);
		
		// The previews use the same defaults as preload, not the stored colors, so they show shape
		// only; their order here fixes which mode index means which orientation.
		GradientDrawable gd1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
				new int[] {(int) startColor,(int) endColor});
		gradient1.setImageDrawable(gd1);
		
		GradientDrawable gd2 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
				new int[] {(int) startColor,(int) endColor});
		gradient2.setImageDrawable(gd2);
		
		GradientDrawable gd3 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, 
				new int[] {(int) startColor,(int) endColor});
		gradient3.setImageDrawable(gd3);
		
		GradientDrawable gd4 = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, 
				new int[] {(int) startColor,(int) endColor});
		gradient4.setImageDrawable(gd4);
		
		GradientDrawable gd5 = new GradientDrawable(GradientDrawable.Orientation.TL_BR, 
				new int[] {(int) startColor,(int) endColor});
		gradient5.setImageDrawable(gd5);
		
		GradientDrawable gd6 = new GradientDrawable(GradientDrawable.Orientation.TR_BL, 
				new int[] {(int) startColor,(int) endColor});
		gradient6.setImageDrawable(gd6);
		
		GradientDrawable gd7 = new GradientDrawable(GradientDrawable.Orientation.BL_TR, 
				new int[] {(int) startColor,(int) endColor});
		gradient7.setImageDrawable(gd7);
		
		GradientDrawable gd8 = new GradientDrawable(GradientDrawable.Orientation.BR_TL, 
				new int[] {(int) startColor,(int) endColor});
		// The last two previews have square corners, and the ninth is a radial gradient of radius
		// 90 pixels instead of a linear one.
		gd8.setCornerRadius(0f);
		gradient8.setImageDrawable(gd8);
		
		GradientDrawable gd9 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
				new int[] {(int) startColor,(int) endColor});
		gd9.setCornerRadius(0f);
		gd9.setGradientRadius(90f);
		gd9.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		gradient9.setImageDrawable(gd9);
		
	}
	
	public static void showChromaPicker(Activity activity, int initial, OnColorSelectedListener listener) {
		
		ChromaDialog chromaDialog = new ChromaDialog.Builder()
				.initialColor(initial)
				.colorMode(ColorMode.RGB)
				.indicatorMode(IndicatorMode.HEX)
				.onColorSelected(listener)
				.create();

		// The activity must be an AppCompatActivity, or the cast throws ClassCastException.
		chromaDialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "");
		
	}
	
	public static void showChromaPicker(Activity activity, String initial, OnColorSelectedListener listener) {
		
		ChromaDialog chromaDialog = new ChromaDialog.Builder()
				.initialColor((int) Long.parseLong(initial, 16))
				.colorMode(ColorMode.RGB)
				.indicatorMode(IndicatorMode.HEX)
				.onColorSelected(listener)
				.create();

		chromaDialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "");
		
	}
	
	@Override
	public void onClick(final View view) {
		
		int ID = view.getId();
		
		// Each shape button selects its overlay and stores its index; the two color rows open the
		// picker instead.
		if(ID == R.id.btn_gradient_1) {
			
			pickGradient(view);
			gradientMode = 0;
			
		}
		
		else if(ID == R.id.btn_gradient_2) {
			
			pickGradient(view);
			gradientMode = 1;
			
		}
		
		else if(ID == R.id.btn_gradient_3) {
			
			pickGradient(view);
			gradientMode = 2;
			
		}
		
		else if(ID == R.id.btn_gradient_4) {
			
			pickGradient(view);
			gradientMode = 3;
			
		}
		
		else if(ID == R.id.btn_gradient_5) {
			
			pickGradient(view);
			gradientMode = 4;
			
		}
		
		else if(ID == R.id.btn_gradient_6) {
			
			pickGradient(view);
			gradientMode = 5;
			
		}
		
		else if(ID == R.id.btn_gradient_7) {
			
			pickGradient(view);
			gradientMode = 6;
			
		}
		
		else if(ID == R.id.btn_gradient_8) {
			
			pickGradient(view);
			gradientMode = 7;
			
		}
		
		else if(ID == R.id.btn_gradient_9) {
			
			pickGradient(view);
			gradientMode = 8;
			
		}
		
		else if(ID == R.id.ll_start_gradient) {
			
			String start = startColor;

			if(start.length() > 0 && start.charAt(0) == '#') {

				start = start.substring(1);

			}
			
			showChromaPicker(getNonNullActivity(), start, newColor -> {
				
				// The picker's int is stored as a '#' string with alpha and kept only in the field
				// until finish.
				startColor = ChromaUtil.getFormattedColorString(newColor, true);
				
				// Here view is the clicked row, not the field, so iv_start_color is searched for
				// inside ll_start_gradient and must be its descendant.
				setGradientColor(view.findViewById(R.id.iv_start_color), startColor);
				
			});
			
		}
		
		else if(ID == R.id.ll_end_gradient) {
			
			String end = endColor;

			if(end.length() > 0 && end.charAt(0) == '#') {

				end = end.substring(1);

			}
			
			showChromaPicker(getNonNullActivity(), end, newColor -> {
				
				endColor = ChromaUtil.getFormattedColorString(newColor, true);
				
				// Likewise iv_end_color must sit inside ll_end_gradient.
				setGradientColor(view.findViewById(R.id.iv_end_color), endColor);
				
			});
			
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.dialog_gradient, container, false);
		
		view.findViewById(R.id.btn_gradient_1).setOnClickListener(this);
		view.findViewById(R.id.btn_gradient_2).setOnClickListener(this);
		view.findViewById(R.id.btn_gradient_3).setOnClickListener(this);
		view.findViewById(R.id.btn_gradient_4).setOnClickListener(this);
		view.findViewById(R.id.btn_gradient_5).setOnClickListener(this);
		view.findViewById(R.id.btn_gradient_6).setOnClickListener(this);
		view.findViewById(R.id.btn_gradient_7).setOnClickListener(this);
		view.findViewById(R.id.btn_gradient_8).setOnClickListener(this);
		view.findViewById(R.id.btn_gradient_9).setOnClickListener(this);
		view.findViewById(R.id.ll_start_gradient).setOnClickListener(this);
		view.findViewById(R.id.ll_end_gradient).setOnClickListener(this);
		
		preload();
		
		setupGradients();

		//Sends an analytics stat.
		AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "gradient", "Gradient dialog opened");
		
		return view;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int ID = item.getItemId();
		
		if(ID == R.id.action_finish) {
			
			// complete runs before finish, and the listener gets a DataGradient built from the
			// fields, so it receives the current choice whether or not isForBanner is set.
			complete();
			finish();
			
			if(gradientListener != null) {
				
				gradientListener.gradientSet(new DataGradient(startColor, endColor, gradientMode));
				
			}
			
		}
		
		// false is returned for every item, including finish, and the superclass handler is not
		// called.
		return false;
		
	}

}
