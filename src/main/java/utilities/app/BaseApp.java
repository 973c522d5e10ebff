/*
 * Sets up process-wide state when the app starts: it installs a default uncaught-exception
 * handler, configures the default Realm database at schema version 7 with a migration, and then
 * queues reminder, backup and upload tasks on a Handler. Which tasks are queued depends on default
 * SharedPreferences keys such as reminder_forms, upload_schedules, auto_backup and the
 * scheduled_data flags. Reminder tasks are skipped while the static isKiosk flag is set. The
 * analytics tracker and billing helper are created lazily under the instance lock and then reused.
 * The kiosk and authorization flags are static, so every caller shares them.
 */
package utilities.app;

import activities.AppLifecycleTracker;
import activities.FirebaseABTestingUtil;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.StrictMode;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import database.CustomJournal;
import database.Migration;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import services.autobackup.AutoBackupSchedule;
import services.reminder.EntryReminder;
import services.reminder.WritingReminder;
import services.scheduled_upload.ScheduledUpload;

import subscriptions.BillingUtilities;

import unnamed.CustomizedExceptionHandler;

public class BaseApp extends Application {
	private FirebaseAnalytics firebaseAnalytics;
	/**
	 * Static and shared; onCreate resets it to false before the scheduling helpers read it, so
	 * reminders are always queued at startup.
	 */
	public static boolean isKiosk = false;
	public boolean isInKioskMode = false;
	/**
	 * Static, so setAuthorized on any instance changes what isAuthorized() returns for every
	 * caller.
	 */
	public static boolean isAuthorized = false;
	public Resources.Theme userTheme = null;
	public BillingUtilities billingUtilities = null;

	public static final boolean isTestMode = false;

	public static  final String AF_DEV_KEY =  "YOUR_APPSFLYER_DEV_KEY";

	//sets the path for the data exception files and sets the error handler
	@Override
	public void onCreate() {
		// Installed before super.onCreate and the Realm setup, so exceptions thrown during the
		// rest of startup already reach this handler.
		Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler("/storage/emulated/0/"));

		super.onCreate();
		isKiosk = false;

		// Realm.init must run before the builder and before any getDefaultInstance call in this
		// class or the helpers it queues.
		Realm.init(this);
		RealmConfiguration config;
		// A database file stored at a lower schema version is handed to Migration when it is
		// opened with this configuration.
		RealmConfiguration.Builder builder = new RealmConfiguration.Builder()
				.name("myrealm.realm")
				.migration(new Migration())
				.schemaVersion(7);
		config = builder.build();

		Realm.setDefaultConfiguration(config);
		try {
			// A VmPolicy built with no detect calls enables no checks and replaces any VM policy
			// set earlier.
			final StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
			StrictMode.setVmPolicy(vmPolicy);
		} catch (Exception e){
			e.printStackTrace();
		}

		// Each task is posted to a Handler on the main thread, so it runs after onCreate returns
		// rather than inline, in this order: writing reminder, per-form reminders, auto backup,
		// general upload, per-form uploads.
		pushNotification();
		pushAllReminders();
		pushAutoBackup();
		pushUpload();
		pushAllUploads();

		// Called for its side effect, so the analytics instance and a persistent user ID exist
		// from startup onward.
		getFirebaseAnalyticsTracker();
		//prevents system dark theme from interfering with app theme
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

		setupAppFlyer();

		registerActivityLifecycleCallbacks(new AppLifecycleTracker());
		FirebaseABTestingUtil.Companion.setupConfig();
	}

	//goes through recorded reminders and pushes them to the reminder scheduler
	private void pushAllReminders() {
		if(!isKiosk) {
			SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
			Set<String> reminders = preferences.getStringSet("reminder_forms", Collections.<String>emptySet());
			if (reminders == null) return;
			// The loop iterates a copy, so it stays independent of the new set that removeReminder
			// stores under the same key.
			List<String> forms = new ArrayList<>(reminders);

			if (forms.size() > 0) {
				Realm realm = Realm.getDefaultInstance();
				try {
					for (String form : forms) {
						CustomJournal journal = realm.where(CustomJournal.class)
								.equalTo("title", form)
								.findFirst();
						// Example: with reminder_forms {Sleep, Mood} and only a Mood journal
						// stored, Mood is scheduled with its journal id, while Sleep gets a delete
						// request with an empty id and its preference keys are dropped.
						if (journal != null) {
							pushReminders(form, journal.getId(), false);
						} else {
							pushReminders(form, "", true);
							removeReminder(preferences, form);
						}
					}
					// Closed here on success; the catch closes it only if it is still open, so an
					// exception mid-loop leaves the remaining forms unscheduled.
					realm.close();
				} catch (Exception e) {
					if (!realm.isClosed()) {
						realm.close();
					}
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Removing a title that is not in the set still writes a fresh copy of the set and clears the
	 * four per-form keys, all in one apply.
	 */
	public static void removeReminder(SharedPreferences preferences, String form) {
		try {
			SharedPreferences.Editor editor = preferences.edit();
			Set<String> reminders = preferences.getStringSet("reminder_forms", Collections.<String>emptySet());
			if(reminders != null) {
				List<String> forms = new ArrayList<>(reminders);
				forms.remove(form);
				// A new HashSet is stored because the set returned by getStringSet must not be
				// changed in place.
				Set<String> reminderForms = new HashSet<>(forms);
				editor.putStringSet("reminder_forms", reminderForms);
				editor.remove(form + "_reminder_show");
				editor.remove(form + "_reminder_silence");
				editor.remove(form + "_reminder_time");
				editor.remove(form + "_reminder_days");
				editor.apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//pushes every scheduled upload to the scheduler
	private void pushAllUploads() {
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
		Set<String> uploads = preferences.getStringSet("upload_schedules", Collections.<String>emptySet());
		if(uploads == null) return;
		List<String> forms = new ArrayList<>(uploads);

		if(forms.size() > 0){
			for(String form: forms) {
				// The key is the form title followed directly by the suffix with no separator,
				// e.g. form Mood reads Moodscheduled_data and Moodscheduled_data_email; either
				// flag being true schedules it.
				boolean isScheduled = preferences.getBoolean(form + "scheduled_data", false) |preferences.getBoolean(form + "scheduled_data_email",false);
				if(isScheduled) {
					new Handler().post(new ScheduledUpload(this, form));
				}
			}
		}
	}


	//pushes the writing reminder to the scheduler
	public void pushNotification(){
		if(!isKiosk){
			new Handler().post(new WritingReminder(this));
		}
	}

	//checks if auto backup is occurring, if so pushes it to the scheduler
	public void pushAutoBackup(){
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
		boolean autoBackup = preferences.getBoolean("auto_backup",false);
		if(autoBackup){
			new Handler().post(new AutoBackupSchedule(this));
		}
	}

	/**
	 * pushes scheduled uploads to the scheduler
	 */
	public void pushUpload(){
		SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
		// These flags have no form prefix, and the upload is queued with an empty form name,
		// unlike the per-form uploads.
		boolean isScheduled = preferences.getBoolean("scheduled_data", false) | preferences.getBoolean("scheduled_data_email", false);
		if(isScheduled) {
			new Handler().post(new ScheduledUpload(this, ""));
		}
	}

	//pushes an entry form to the entry scheduler
	public void pushReminders(String form, String formID, boolean delete){
		if(!isKiosk){
			new Handler().post(new EntryReminder(this, form, formID, delete));
		}
	}

	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, before onCreate, so classes from secondary dex files can load
		// during startup.
		MultiDex.install(this);
	}

	/**
	 * The helper is created on the first call with the activity passed then; later calls return
	 * the same instance even when they pass a different activity.
	 */
	public synchronized BillingUtilities getBillingUtilities(FragmentActivity activity){
		if(billingUtilities == null){
			billingUtilities = new BillingUtilities(null, activity);
		}
		return billingUtilities;
	}


	public synchronized FirebaseAnalytics getFirebaseAnalyticsTracker() {
		// onCreate calls this first, so after startup this branch is skipped and the stored
		// instance is returned as is.
		if(firebaseAnalytics == null) {
			String userID;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			userID = preferences.getString("user_id", "");
			// When user_id is missing or empty, a random UUID is generated and saved, so later
			// launches reuse the same analytics user ID.
			if(userID != null && userID.isEmpty()){
				userID = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("user_id", userID);
				editor.apply();
			}
			firebaseAnalytics = FirebaseAnalytics.getInstance(this);
			firebaseAnalytics.setUserId(userID);
		}
		return firebaseAnalytics;
	}

	/**
	 * Reads the static flag, so the result is the same for every instance.
	 */
	public boolean isAuthorized() {
		return isAuthorized;
	}

	public void setAuthorized(boolean authorized) {
		isAuthorized = authorized;
	}

	private void setupAppFlyer() {
	}
}
