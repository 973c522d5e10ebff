/*
 * Parses a JSON kiosk configuration string and copies its values into the default
 * SharedPreferences. Each image URL field starts a background thread that downloads and decodes
 * the image, saves it through CommonMethods.saveBitmap and stores the returned path under a kiosk
 * preference key. All other fields are written on the calling thread after resetKioskPreferences
 * has run. Only keys present in the JSON are written. A snackbar built for the success or failure
 * message goes to CommonMethods.applyFontToSnackbar, and the listener runs only on success.
 */
package kiosk.utilities.io;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import interfaces.listeners.UpdateDataListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import kiosk.dialogs.kiosk_settings.DialogKioskSettings;

import mirovan.tpsllc.peiggs.mirovan.R;

import org.json.JSONObject;

import utilities.misc.CommonMethods;

public class ImportKioskConfig
{
	/**
	 * The file argument is the JSON text itself, not a path. Any parse or type error stops the
	 * remaining writes and produces the failed_to_read snackbar, and preferences already written
	 * keep their new values.
	 */
	public static void downloadKioskConfiguration(Activity context, String file, boolean showNotifications, UpdateDataListener updateDataListener)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(file);
			// JSON names map to different preference keys, for example entryImageURL to
			// kiosk_background. Each download finishes asynchronously, so this method returns
			// before the image paths are stored.
			if (jsonObject.has("entryImageURL"))
			{
				loadImage(context, "kiosk_background", jsonObject.getString("entryImageURL"));
			}
			if (jsonObject.has("exitImageURL"))
			{
				loadImage(context, "kiosk_exit_background", jsonObject.getString("exitImageURL"));
			}
			if (jsonObject.has("logoImageURL"))
			{
				loadImage(context, "kiosk_image", jsonObject.getString("logoImageURL"));
			}
			if (jsonObject.has("formHeaderImageURL"))
			{
				loadImage(context, "kiosk_banner_photo", jsonObject.getString("formHeaderImageURL"));
			}
			// These keys use the same name in the JSON and in preferences. Android's
			// JSONObject.getString coerces non-string values, so a JSON number 3 is stored as the
			// string "3".
			ArrayList<String> stringPreferences = new ArrayList<>();
			stringPreferences.add("kiosk_exit_title");
			stringPreferences.add("kiosk_exit_desc");
			stringPreferences.add("kiosk_action");
			stringPreferences.add("kiosk_action_2");
			stringPreferences.add("kiosk_action_3");
			stringPreferences.add("kiosk_button_alignment");
			stringPreferences.add("kiosk_title");
			stringPreferences.add("kiosk_desc");
			stringPreferences.add("kiosk_form");
			stringPreferences.add("kiosk_form_2");
			stringPreferences.add("kiosk_form_3");
			stringPreferences.add("start_gradient");
			stringPreferences.add("end_gradient");
			stringPreferences.add("start_gradient_entry");
			stringPreferences.add("end_gradient_entry");
			stringPreferences.add("kiosk_banner_title");
			stringPreferences.add("entry_banner_mode");
			stringPreferences.add("kiosk_banner_title");
			// Runs before the copy loops, so the values from this package overwrite the reset
			// state. Any key missing from the JSON keeps whatever resetKioskPreferences leaves.
			DialogKioskSettings.resetKioskPreferences(PreferenceManager.getDefaultSharedPreferences(context));
			for (String string: stringPreferences)
			{
				if (jsonObject.has(string)) { setPreference(context, string, jsonObject.getString(string)); }
			}
			// The gradient modes are read back with getInt.
			for (String string: new String[]{"gradient_mode", "gradient_mode_entry"})
			{
				// getInt throws for a value that is not numeric, which jumps to the failure
				// snackbar.
				if (jsonObject.has(string)) { PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(string, jsonObject.getInt(string)).apply(); }
			}
			ArrayList<String> booleanPreferences = new ArrayList<>();
			booleanPreferences.add("kiosk_no_waiting_screen");
			booleanPreferences.add("gradient_enabled");
			booleanPreferences.add("kiosk_text_color_white");
			for (String string: booleanPreferences)
			{
				// getBoolean accepts a JSON boolean or the strings "true" and "false". Any other
				// value throws and is handled by the catch block.
				if (jsonObject.has(string)) { setBooleanPreference(context, string, jsonObject.getBoolean(string)); }
			}
			// showNotifications only selects the anchor view: the activity's content root, or
			// R.id.snackbar_view from the current layout.
			if (showNotifications) { CommonMethods.applyFontToSnackbar(context, Snackbar.make(context.findViewById(android.R.id.content), R.string.installed_kiosk_package, Snackbar.LENGTH_LONG)); }
			else { CommonMethods.applyFontToSnackbar(context, Snackbar.make(context.findViewById(R.id.snackbar_view), R.string.installed_kiosk_package, Snackbar.LENGTH_LONG)); }
			// Runs after all synchronous writes, but possibly before the image threads have stored
			// their paths.
			if (updateDataListener != null) { updateDataListener.updateData(); }
		}
		catch (Exception e)
		{
			if (showNotifications) { CommonMethods.applyFontToSnackbar(context, Snackbar.make(context.findViewById(android.R.id.content), R.string.failed_to_read, Snackbar.LENGTH_LONG)); }
			else { CommonMethods.applyFontToSnackbar(context, Snackbar.make(context.findViewById(R.id.snackbar_view), R.string.failed_to_read, Snackbar.LENGTH_LONG)); }
			e.printStackTrace();
		}
	}

	/**
	 * Each call creates its own thread. The preference key destName is written only when download,
	 * decode and save all complete without an exception. Otherwise the trace is printed and the
	 * key is left unchanged.
	 */
	private static void loadImage(final Activity context, final String destName, final String url)
	{
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		new Thread(() ->
		{
			try
			{
				URL urlNet = new URL(url);
				URLConnection connection = urlNet.openConnection();
				Bitmap bitmap;
				try (InputStream inputStream = connection.getInputStream())
				{
					bitmap = BitmapFactory.decodeStream(inputStream);
				}
				finally
				{
					// HttpsURLConnection is a subclass, so HTTPS connections are also disconnected
					// here. Disconnecting in finally closes the connection even when decoding
					// throws.
					if (connection instanceof HttpURLConnection) { ((HttpURLConnection) connection).disconnect(); }
				}
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// The SharedPreferences instance captured before the thread started is used here.
				// apply() updates it in memory at once and writes to disk later.
				String path = CommonMethods.saveBitmap(context, bitmap);
				editor.putString(destName, path);
				editor.apply();
			}
			catch (Exception e) { e.printStackTrace(); }
		}).start();
	}

	/**
	 * Each call opens and applies its own editor, so every key is committed separately.
	 */
	private static void setBooleanPreference(Activity context, String key, boolean checked)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(key, checked);
		editor.apply();
	}

	private static void setPreference(Activity context, String key, String val)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(key, val);
		editor.apply();
	}
}
