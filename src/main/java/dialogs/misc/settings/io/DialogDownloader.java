/*
 * Fetches form or kiosk configuration JSON over HTTP and hands the text to the form or kiosk
 * importers. The dialog's preset buttons pick a URL from one of two fixed sets, depending on
 * whether the build is a kiosk. The text field takes either a web URL or, for any other text, a
 * Firebase storage file name. Both download methods follow the same path: check storage permission
 * (kiosk builds only), enqueue an OkHttp request for LocalServer.url(url), then parse the body and
 * pick the kiosk or form import. When a permission prompt interrupts a download, the URL and flag
 * are kept in fields so that onRequestPermissionsResult can start the download again.
 */
package dialogs.misc.settings.io;

import activities.ActivityFormSelector;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import database.CustomJournal;

import dialogs.FullScreenDialog;

import interfaces.listeners.OnCompleteListener;
import interfaces.listeners.UpdateDataListener;
import interfaces.listeners.item_listeners.ItemClickListener;

import io.realm.Realm;

import java.io.IOException;

import kiosk.utilities.io.ImportKioskConfig;

import mirovan.tpsllc.peiggs.mirovan.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import utilities.app.BaseApp;
import utilities.io.FirebaseStorageUtils;
import utilities.io.ImportFormConfig;
import utilities.io.LocalServer;
import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;
import utilities.misc.PermissionRequest;

public class DialogDownloader extends FullScreenDialog implements View.OnClickListener {
    /**
     * Holds the isNotKioskConfiguration flag of the latest instance download, so that a download
     * retried after the permission prompt is routed the same way.
     */
    private boolean isTemp;
    /**
     * URL of the latest instance download, kept for the retry in onRequestPermissionsResult.
     */
    private String temporaryString;
    private View view;
    /**
     * Re-entry guard for the instance downloadFormFromURL. It is cleared on every return,
     * including right after the request is enqueued, so it covers only the synchronous part of a
     * call and not the network round trip.
     */
    private boolean isInAction;
    /**
     * When set, getDownloadCompleteListener uses it to reload the form list two seconds after a
     * non-silent form import completes.
     */
    public ActivityFormSelector activityFormSelector;
    /**
     * Receives the raw kiosk configuration text after a kiosk import started from kiosk settings,
     * on the main thread.
     */
    public ItemClickListener itemClickListener;
    /**
     * When true, the dialog finishes itself after a download is queued or imported, and the kiosk
     * configuration is passed to itemClickListener.
     */
    public boolean isFromKioskSettings = false;

    /**
     * Storage permission is requested only in kiosk builds; other builds proceed at once. Request
     * code DOWNLOAD_STORAGE_PERMISSION must match onRequestPermissionsResult.
     */
    private static boolean askPermission(Activity activity, Fragment fragment) {
        if (BaseApp.isKiosk) {
            // A false result stops the download here; a granted prompt later reaches
            // onRequestPermissionsResult.
            return PermissionRequest.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    PermissionRequest.DOWNLOAD_STORAGE_PERMISSION, fragment);
        }
        return true;
    }

    /**
     * Variant for callers without a dialog instance. Its snackbars look up R.id.snackbar_view in
     * the given activity, so that activity's layout needs that view. It keeps no URL, so nothing
     * in this class replays it after a permission prompt. isNotKioskConfiguration set to true
     * forces a form import even when the JSON carries a kiosk key.
     */
    public static void downloadFormFromURL(final Activity activity,
                                           final Fragment fragment,
                                           String downloadURL,
                                           final boolean isNotKioskConfiguration,
                                           final boolean isNoNotification,
                                           final UpdateDataListener updateDataListener,
                                           final OnCompleteListener onCompleteListener) {
        // A null URL returns silently; an empty string is not checked here and reaches
        // Request.Builder.
        if (downloadURL == null) return;
        if (askPermission(activity, fragment)) {
            OkHttpClient client = new OkHttpClient();
            // Request.Builder.url throws IllegalArgumentException for a malformed URL, which is
            // only logged here, with no message to the user.
            try {
                Request request = new Request.Builder()
                        .url(LocalServer.url(downloadURL))
                        .build();
                // enqueue returns at once, and OkHttp runs these callbacks on its own background
                // thread, not on the UI thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        CommonMethods.applyFontToSnackbar(activity,
                                Snackbar.make(activity.findViewById(R.id.snackbar_view),
                                        R.string.download_failed, Snackbar.LENGTH_LONG));
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // A response that is not 2xx is closed to release its connection before
                        // the failure message is shown.
                        if (!response.isSuccessful()) {
                            response.close();
                            CommonMethods.applyFontToSnackbar(activity,
                                    Snackbar.make(activity.findViewById(R.id.snackbar_view),
                                            R.string.download_failed, Snackbar.LENGTH_LONG));
                        } else {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                // string() reads the whole body into memory and closes it, so the
                                // body cannot be read a second time.
                                String configurationString = responseBody.string();
                                try {
                                    JSONObject jsonObject = new JSONObject(configurationString);
                                    // The kiosk branch is taken only when the key is present and
                                    // the caller has not forced form handling. For example,
                                    // {"kioskConfiguration":…,"form":"u","kiosk_form":"T"} with no
                                    // journal titled "T" first queues a download of "u" and then
                                    // imports the configuration.
                                    if (jsonObject.has("kioskConfiguration") && !isNotKioskConfiguration) {
                                        /*If this is kiosk configuration, and this is run on kiosk mode*/
                                        /*Download his form first if available*/
                                        if (jsonObject.has("form") && jsonObject.has("kiosk_form")) {
                                            if (!formExists(jsonObject.getString("kiosk_form"))) {
                                                String formURL = jsonObject.getString("form");
                                                // The nested call passes true for
                                                // isNotKioskConfiguration, so its response always
                                                // goes to the form branch and the recursion stops at
                                                // one level. It runs on its own, and the
                                                // configuration import below does not wait for it.
                                                downloadFormFromURL(activity, fragment, formURL, true, true, null, null);
                                            }
                                        }
                                        /*Download the configuration*/
                                        ImportKioskConfig.downloadKioskConfiguration(activity, configurationString, false, updateDataListener);
                                    } else {
                                        // isNoNotification picks the third ImportFormConfig
                                        // argument: true here gives false there, and false gives
                                        // true.
                                        if (isNoNotification) new ImportFormConfig(configurationString,
                                                activity,
                                                false,
                                                onCompleteListener,
                                                true);
                                        else new ImportFormConfig(configurationString,
                                                activity,
                                                true,
                                                onCompleteListener,
                                                true);
                                    }
                                } catch (Exception e) {
                                    // Invalid JSON, a failing getString or any exception thrown by
                                    // an importer all end in the same download-failed snackbar.
                                    CommonMethods.applyFontToSnackbar(activity,
                                            Snackbar.make(activity.findViewById(R.id.snackbar_view),
                                                    R.string.download_failed, Snackbar.LENGTH_LONG));
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false for an empty URL, a call already in progress or a malformed URL. It returns
     * true once the request is queued, and also when the permission check stops the download.
     * isKioskSurvey makes a form import silent and skips the list-reload listener.
     */
    private boolean downloadFormFromURL(String downloadURL, final boolean isNotKioskConfiguration, final boolean isKioskSurvey) {
        if (downloadURL.isEmpty()) return false;
        if (isInAction) return false;
        isInAction = true;
        // The statistic is sent before the permission check, so a download that is then held back
        // by the prompt still counts.
        AnalyticsTracker.sendStat(getNonNullActivity().getApplication(),
                "download",
                "Form downloaded: " + downloadURL);
        // Saved before asking for permission, because onRequestPermissionsResult arrives later and
        // needs both values to retry.
        temporaryString = downloadURL;
        isTemp = isNotKioskConfiguration;
        if (askPermission(getNonNullActivity(), this)) {
            OkHttpClient client = new OkHttpClient();
            try {
                Request request = new Request.Builder()
                        .url(LocalServer.url(downloadURL))
                        .build();
                // The activity is captured now, so the background callbacks do not need
                // getNonNullActivity later, when the fragment may already be detached.
                final Activity context = getNonNullActivity();
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        CommonMethods.applyFontToSnackbar(context,
                                Snackbar.make(context.findViewById(android.R.id.content),
                                        R.string.download_failed, Snackbar.LENGTH_LONG));
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            CommonMethods.applyFontToSnackbar(context,
                                    Snackbar.make(context.findViewById(android.R.id.content),
                                            R.string.download_failed, Snackbar.LENGTH_LONG));
                        } else {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                String configurationString = responseBody.string();
                                try {
                                    JSONObject jsonObject = new JSONObject(configurationString);
                                    // Same routing rule as the static variant: the kiosk key is
                                    // honoured only when the caller allows kiosk configurations.
                                    if (jsonObject.has("kioskConfiguration") && !isNotKioskConfiguration) {
                                        /*If this is kiosk configuration, and this is run on kiosk mode*/
                                        /*Download his form first if available*/
                                        if (jsonObject.has("form") && jsonObject.has("kiosk_form")) {
                                            if (!formExists(jsonObject.getString("kiosk_form"))) {
                                                String formURL = jsonObject.getString("form");
                                                // This nested call goes through the instance method,
                                                // so it passes the isInAction guard, which was
                                                // already cleared once the outer request was queued.
                                                // It also overwrites temporaryString and isTemp with
                                                // the form URL.
                                                downloadFormFromURL(formURL, true, true);
                                            }
                                        }
                                        /*Download the configuration*/
                                        ImportKioskConfig.downloadKioskConfiguration(context, configurationString, true, null);
                                        // finish() and the listener touch the UI, so they are
                                        // posted to the main looper instead of running on the
                                        // OkHttp thread.
                                        if (isFromKioskSettings) {
                                            Looper looper = context.getMainLooper();
                                            Handler handler = new Handler(looper);
                                            handler.post(() -> {
                                                if (itemClickListener != null)
                                                    itemClickListener.itemClicked(configurationString);
                                                DialogDownloader.this.finish();
                                            });
                                        }
                                    } else {
                                        // Kiosk-survey forms are imported with false as the third
                                        // argument and no completion listener, so the list is not
                                        // reloaded for them.
                                        if (isKioskSurvey) new ImportFormConfig(configurationString, context, false, null, true);
                                        else
                                            new ImportFormConfig(configurationString,
                                                    context,
                                                    true,
                                                    getDownloadCompleteListener(activityFormSelector),
                                                    true);
                                        // Closing the dialog is posted to the main thread for the
                                        // same reason as in the kiosk branch.
                                        if (isFromKioskSettings) new Handler(context.getMainLooper()).post(DialogDownloader.this::finish);
                                    }
                                } catch (Exception e) {
                                    CommonMethods.applyFontToSnackbar(context,
                                            Snackbar.make(context.findViewById(android.R.id.content),
                                                    R.string.download_failed, Snackbar.LENGTH_LONG));
                                    // The error is set on the main thread. The null check covers a
                                    // dialog whose view is already gone by the time the response
                                    // arrives.
                                    new Handler(context.getMainLooper()).post(() -> {
                                        if (view != null)
                                            ((TextInputLayout) view.findViewById(R.id.tl_download_form))
                                                    .setError(getString(R.string.invalid_url));
                                    });
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };
                // The outcome arrives later through the callback; this method reports only that
                // the request was queued.
                client.newCall(request).enqueue(callback);
                isInAction = false;
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // A malformed URL is reported inline at once, since this part runs on the caller's
                // thread.
                if (view != null)
                    ((TextInputLayout) view.findViewById(R.id.tl_download_form))
                            .setError(getString(R.string.invalid_url));
                isInAction = false;
                return false;
            }
        }
        // Reached only when the permission check stops the download. True is returned even so, and
        // the real attempt is made in onRequestPermissionsResult.
        isInAction = false;
        return true;
    }

    /**
     * Looks up a CustomJournal whose title matches exactly in the default Realm. Any exception
     * gives false, which makes the callers download the linked form.
     */
    public static boolean formExists(String title) {
        Realm realm = Realm.getDefaultInstance();
        try {
            boolean status = realm.where(CustomJournal.class)
                    .equalTo("title", title)
                    .findFirst() != null;
            realm.close();
            return status;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The listener reloads the selector's form list two seconds after an import completes; a null
     * selector makes it a no-op. onFailed does nothing.
     */
    public static OnCompleteListener getDownloadCompleteListener(final ActivityFormSelector activityFormSelector) {
        return new OnCompleteListener() {
            @Override
            public void onCompleted() {
                if (activityFormSelector != null) {
                    // The no-argument Handler binds to the current thread's looper. Hopping to the
                    // UI thread first gives it the main looper, even when onCompleted is called
                    // from a background thread.
                    activityFormSelector.runOnUiThread(() -> new Handler()
                            .postDelayed(activityFormSelector::loadList, 2000));
                }
            }

            @Override
            public void onFailed() {

            }
        };
    }

    @Override
    public int getTitleID() {
        return R.string.download_form_title;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_download_1) {
            if (BaseApp.isKiosk) {
                downloadFormFromURL("https://www.survey-templates.example/360_feedback_config.json", false, false);
            } else {
                downloadFormFromURL("https://form-library.example/bird watching.json", true, false);
            }
        } else if (id == R.id.iv_download_2) {
            if (BaseApp.isKiosk) {
                downloadFormFromURL("https://www.survey-templates.example/conference_attendee_config.json", false, false);
            } else {

                downloadFormFromURL("https://form-library.example/biking.json", true, false);
            }
        } else if (id == R.id.iv_download_3) {
            if (BaseApp.isKiosk) {
                downloadFormFromURL("https://www.survey-templates.example/course_evaluation_config.json", false, false);
            } else {

                downloadFormFromURL("https://form-library.example/collectibles.json", true, false);
            }
        } else if (id == R.id.iv_download_4) {
            if (BaseApp.isKiosk) {
                downloadFormFromURL("https://www.survey-templates.example/customer_satisfaction_config.json", false, false);
            } else {
                downloadFormFromURL("https://form-library.example/golf.json", true, false);
            }
        } else if (id == R.id.iv_download_5) {
            if (BaseApp.isKiosk) {
                downloadFormFromURL("https://www.survey-templates.example/dentist_config.json", false, false);
            } else {
                downloadFormFromURL("https://form-library.example/dream_log.json", true, false);
            }
        } else if (id == R.id.iv_download_6) {
            if (BaseApp.isKiosk) {
                downloadFormFromURL("https://www.survey-templates.example/mailing_list_config.json", false, false);
            } else {
                downloadFormFromURL("https://form-library.example/habit_tracker.json", true, false);
            }
        } else if (id == R.id.iv_download_7) {
            if (BaseApp.isKiosk) {
                downloadFormFromURL("https://www.survey-templates.example/political_campaign_config.json", false, false);
            } else {
                downloadFormFromURL("https://form-library.example/headache_log.json", true, false);
            }
        } else if (id == R.id.iv_download_8) {
            if (BaseApp.isKiosk) {
                downloadFormFromURL("https://www.survey-templates.example/restaurant_config.json", false, false);
            } else {
                downloadFormFromURL("https://form-library.example/workout.json", true, false);
            }
        } else if (id == R.id.iv_download_9) {
            if (BaseApp.isKiosk) {
                downloadFormFromURL("https://www.survey-templates.example/medical_survey_config.json", false, false);
            } else {
                downloadFormFromURL("https://form-library.example/workout.json", true, false);
            }
        } else if (id == R.id.btn_download) {
            // getDownloadURL may already have started a Firebase download as a side effect, which
            // it signals by returning "firebase". null means there is no input field.
            String downloadURL = getDownloadURL();
            if (downloadURL != null && !downloadURL.equals("firebase")) {
                // An empty string gets past the check above and returns false at isEmpty, so the
                // field is cleared after getDownloadURL has flagged it. The field is cleared on
                // both outcomes, but the dialog closes only after a successful start from kiosk
                // settings.
                if (downloadFormFromURL(downloadURL, true, false)) {
                    if (getView() != null) {
                        EditText editText = ((TextInputLayout) getView().findViewById(R.id.tl_download_form)).getEditText();
                        if (editText != null) editText.setText(null);
                    }
                    if (isFromKioskSettings) finish();
                } else {
                    if (getView() != null) {
                        EditText editText = ((TextInputLayout) getView().findViewById(R.id.tl_download_form)).getEditText();
                        if (editText != null) editText.setText(null);
                    }
                }
            }
        } else if (id == R.id.iv_upload) {
            // Uploading is handed to DialogImportExportSettings and needs no download state.
            DialogImportExportSettings.uploadForm(getNonNullActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A dialog restored from saved state is finished instead of rebuilt, because its download
        // fields are not restored.
        if (savedInstanceState != null) finish();
        // All eleven controls share this fragment as their click listener, and onClick tells them
        // apart by id.
        View view = inflater.inflate(R.layout.dialog_download, container, false);
        view.findViewById(R.id.iv_download_1).setOnClickListener(this);
        view.findViewById(R.id.iv_download_2).setOnClickListener(this);
        view.findViewById(R.id.iv_download_3).setOnClickListener(this);
        view.findViewById(R.id.iv_download_4).setOnClickListener(this);
        view.findViewById(R.id.iv_download_5).setOnClickListener(this);
        view.findViewById(R.id.iv_download_6).setOnClickListener(this);
        view.findViewById(R.id.iv_download_7).setOnClickListener(this);
        view.findViewById(R.id.iv_download_8).setOnClickListener(this);
        view.findViewById(R.id.iv_download_9).setOnClickListener(this);
        view.findViewById(R.id.iv_upload).setOnClickListener(this);
        view.findViewById(R.id.btn_download).setOnClickListener(this);
        // Outside kiosk builds, these two rows and their divider lines are hidden.
        if (!BaseApp.isKiosk) {
            view.findViewById(R.id.rl_ff_1).setVisibility(View.GONE);
            view.findViewById(R.id.rl_ff_2).setVisibility(View.GONE);
            view.findViewById(R.id.v_ff_line_1).setVisibility(View.GONE);
            view.findViewById(R.id.v_ff_line_2).setVisibility(View.GONE);
        }
        AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "download", "Dialog opened");
        // Stored before legacy(), which reads this field, and used later by the background
        // callbacks to show input errors.
        this.view = view;
        legacy();
        return view;
    }

    /**
     * Returns the entered URL, "firebase" when the input is treated as a Firebase storage file name,
     * an empty string when the input is empty, or null when there is no input field.
     */
    private String getDownloadURL() {
        if (getView() != null) {
            TextInputLayout layout = getView().findViewById(R.id.tl_download_form);
            EditText editText = layout.getEditText();
            if (editText != null) {
                String downloadURL = editText.getText().toString();
                if (downloadURL.length() > 0) {
                    // Only text matching Patterns.WEB_URL is returned as a URL. Any other
                    // non-empty text is treated as a Firebase storage file name and downloaded at
                    // once, with the same list-reload listener.
                    if (Patterns.WEB_URL.matcher(downloadURL).matches()) {
                        return downloadURL;
                    } else {
                        OnCompleteListener listener = getDownloadCompleteListener(activityFormSelector);
                        FirebaseStorageUtils.INSTANCE.downloadFormFileFromFirebase(getNonNullActivity(),
                                editText.getText().toString(),
                                listener);
                        return "firebase";
                    }
                } else {
                    // Empty input shows the invalid-URL error on the field and returns "", which
                    // onClick still passes on.
                    layout.setError(getString(R.string.invalid_url));
                    return "";
                }
            }
        }
        return null;
    }

    /**
     * Tints the download button with the primary color on devices older than API 21.
     */
    private void legacy() {
        // Newer API levels are left alone. DrawableCompat.wrap gives a drawable that setTint can
        // act on at these older levels.
        if (Build.VERSION.SDK_INT < 21) {
            Drawable background = view.findViewById(R.id.btn_download).getBackground();
            background = DrawableCompat.wrap(background);
            DrawableCompat.setTint(background, CommonMethods.getColor(getNonNullActivity(), R.attr.colorPrimary));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the download request code is handled here, so other permission results pass
        // through.
        if (requestCode == PermissionRequest.DOWNLOAD_STORAGE_PERMISSION) {
            // grantResults can be empty when the prompt is cancelled, which counts as a denial
            // here. A grant replays the saved URL and flag, always with isKioskSurvey false.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadFormFromURL(temporaryString, isTemp, false);
            } else {
                // A denial shows a short snackbar, and the saved URL stays in place until the next
                // download overwrites it.
                CommonMethods.applyFontToSnackbar(getNonNullActivity(),
                        Snackbar.make(getNonNullActivity().findViewById(android.R.id.content),
                                R.string.storage_permission_req, Snackbar.LENGTH_SHORT));
            }
        }
    }
}
