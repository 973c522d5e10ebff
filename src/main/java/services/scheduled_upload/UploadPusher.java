/*
 * Exports recent journal entries on a schedule. An alarm broadcast reaches onReceive, which reads
 * that schedule's preferences and, on an allowed weekday, calls pushUploads with the export
 * options. pushUploads opens a Realm instance that getEntries, exportFiles and sendEmail share
 * through the realm field. If Drive upload is on, it signs in first and exports CSV, JSON and text
 * files from the sign-in callback. Email reports are built from the same query, encoded on the
 * calling thread, then posted as JSON to a mail-send endpoint from a background thread, once per
 * recipient.
 */
package services.scheduled_upload;

import activities.abstracts.AbstractActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Patterns;

import androidx.preference.PreferenceManager;

import database.LogEntry;

import interfaces.listeners.OnCompleteListener;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import mirovan.tpsllc.peiggs.mirovan.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import utilities.app.BaseApp;
import utilities.io.ExportImportUtils;
import utilities.io.ExportReadable;
import utilities.io.ExportSpreadsheet;
import utilities.io.GoogleDriveRESTApi;
import utilities.misc.AnalyticsTracker;

/**
 * Holds per-run state in fields, so pushUploads must set them before exportFiles, getEntries or
 * sendEmail read them.
 */
public class UploadPusher extends BroadcastReceiver {

    /**
     * emailAddress may hold several comma-separated recipients; file is the optional export name,
     * and an empty string means default titles.
     */
    private String emailAddress, file;
    /**
     * Export flags copied from the schedule's preferences; each one independently adds a file or
     * attachment.
     */
    private boolean exportCSV, exportText, exportJSON, sendEmail, uploadToDrive;
    private Context context;
    /**
     * Prefix for this schedule's preference keys, where an empty id selects the unprefixed keys.
     */
    private String id;
    /**
     * Opened in pushUploads and closed by whichever path finishes the run: exportFiles, onFailed,
     * the email-only branch, or getEntries on error.
     */
    private Realm realm;

    /**
     * Size of the export window in days, counted back from now.
     */
    private int days = 1;

    private void exportFiles(GoogleDriveRESTApi googleDriveRESTApi) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, AbstractActivity.locale);
        String formattedDateString = dateFormat.format(Calendar.getInstance().getTime());

        // Six flags, all true, passed as the column selection to getCSVText; sendEmail builds the
        // same array so Drive and email CSVs match.
        boolean[] columns = {
                true, true, true, true, true, true
        };

        RealmResults<LogEntry> results = getEntries();
        String fileName = "", timeString = "";

        // In kiosk mode titles carry the time as well, so several runs on one day give distinct
        // names; the base name is the device_name preference, else Build.MODEL, unless a schedule
        // file name is set.
        if (BaseApp.isKiosk) {
            // Pattern k gives hours 1–24, so 00:05 formats as "24:05".
            DateFormat timeFormat = new SimpleDateFormat("k:mm", AbstractActivity.locale);
            timeString = timeFormat.format(Calendar.getInstance().getTime());

            fileName = PreferenceManager.getDefaultSharedPreferences(context).getString("device_name", Build.MODEL);
            if (file.length() > 0) {
                fileName = file;
            }
        }

        // getEntries returns null after an exception, which skips every Drive upload.
        if (results != null) {
            // CSV and JSON are only uploaded when entries exist, but the text export below sits
            // outside this check and is uploaded even when the results are empty.
            if (results.size() > 0) {
                if (exportCSV) {
                    String title;
                    if (BaseApp.isKiosk) {
                        if (file.length() > 0) {
                            fileName = file;
                        }
                        title = context.getString(R.string.file_csv_date_time, fileName, formattedDateString + " - " + timeString);
                    } else {
                        if (file.length() > 0) {
                            // Outside kiosk mode a custom name is first combined with the date,
                            // then wrapped in the format-specific title, so no time appears.
                            String kioskTitle = context.getString(R.string.kiosk_title_and_date, file, formattedDateString);
                            title = context.getResources().getString(R.string.csv_export_file,
                                    kioskTitle);
                        } else {
                            title = context.getString(R.string.file_csv_date, formattedDateString);
                        }
                    }
                    uploadFile(googleDriveRESTApi, title, ExportSpreadsheet.getCSVText(context, results, columns), "text/csv");
                }
                if (exportJSON) {
                    String title;
                    if (BaseApp.isKiosk) {
                        if (file.length() > 0) {
                            fileName = file;
                        }
                        title = context.getString(R.string.file_json_date_time, fileName, formattedDateString + " - " + timeString);
                    } else {
                        if (file.length() > 0) {
                            String kioskTitle = context.getString(R.string.kiosk_title_and_date, file, formattedDateString);
                            title = context.getResources().getString(R.string.json_export_file,
                                    kioskTitle);
                        } else {
                            title = context.getString(R.string.file_json_date, formattedDateString);
                        }
                    }
                    uploadFile(googleDriveRESTApi, title,ExportImportUtils.convertEntriesToJSON(context, realm, results), "application/json");
                }
            }
            if (exportText) {
                String title;
                if (BaseApp.isKiosk) {
                    if (file.length() > 0) {
                        fileName = file;
                    }
                    title = context.getString(R.string.file_txt_date_time, fileName, formattedDateString + " - " + timeString);
                } else {
                    if (file.length() > 0) {
                        String kioskTitle = context.getString(R.string.kiosk_title_and_date, file, formattedDateString);
                        title = context.getResources().getString(R.string.readable_export_file,
                                kioskTitle);
                    } else {
                        title = context.getString(R.string.file_txt_date, formattedDateString);
                    }
                }
                uploadFile(googleDriveRESTApi, title, ExportReadable.getEntriesText(context, results), "text/plain");
            }
        }

        // Runs after the uploads and before the Realm closes, because sendEmail reads the results
        // synchronously before starting its thread.
        if (sendEmail) {
            sendEmail(results, formattedDateString);
        }

        // This method runs from the Drive sign-in callback and owns closing the instance opened in
        // pushUploads.
        if (!realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * Queries entries dated from days ago up to now, excludes blacklisted types, applies
     * ExportSpreadsheet.filterHiddenEntries, and sorts newest first. For example, days = 1 at
     * 14:30:45 gives a window from yesterday 14:30:00 to today 14:30:00, with milliseconds left as
     * they are.
     */
    private RealmResults<LogEntry> getEntries() {
        try {
            java.util.Calendar now = java.util.Calendar.getInstance();
            // Zero out the seconds
            now.set(Calendar.SECOND, 0);

            Calendar cal1 = Calendar.getInstance();
            cal1.set(Calendar.SECOND, 0);
            cal1.add(Calendar.DATE, -days);

            RealmQuery<LogEntry> query = realm.where(LogEntry.class);
            query.between("date", cal1.getTime(), now.getTime());

            // Every type in the BlackList preference adds a notEqualTo condition, and Realm joins
            // successive conditions with AND.
            Set<String> blacklist = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("BlackList", new HashSet<>());
            if (blacklist != null) {
                ArrayList<String> temp = new ArrayList<>(blacklist);
                for (int i = 0; i < temp.size(); i++) {
                    query.notEqualTo("type", temp.get(i));
                }
            }

            ExportSpreadsheet.filterHiddenEntries(context, query);

            RealmResults<LogEntry> results = query.findAllSorted("date", Sort.DESCENDING);

            DateFormat df = new SimpleDateFormat("MM/dd/yy", AbstractActivity.locale);
            String date = df.format(Calendar.getInstance().getTime());

            // Stat label
            String test = "Scheduled export";
// Event name
            String eventName = "data_collection";
// Send the stat
            AnalyticsTracker.sendStatFromService(context, eventName, test, date, emailAddress, results.size(), false);

            return results;
        } catch (Exception ex) {
            // On failure the shared instance is closed here and null is returned, so callers must
            // handle a null result.
            if (!realm.isClosed()) {
                realm.close();
            }
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Static check that opens its own Realm instance; it uses the same window logic as getEntries
     * but skips the blacklist and hidden-entry filters. A value of 8 is widened to 30 days, just
     * as in pushUploads.
     */
    public static boolean isThereEntriesForToday(int days) {
        if (days == 8) {
            days = 30;
        }
        Realm realm = Realm.getDefaultInstance();
        try {
            java.util.Calendar now = java.util.Calendar.getInstance();
            // Zero out the seconds
            now.set(Calendar.SECOND, 0);

            Calendar cal1 = Calendar.getInstance();
            cal1.set(Calendar.SECOND, 0);
            cal1.add(Calendar.DATE, -days);

            RealmQuery<LogEntry> query = realm.where(LogEntry.class);
            query.between("date", cal1.getTime(), now.getTime());
            RealmResults<LogEntry> results = query.findAll();
            boolean hasEntries = results.size() > 0;
            // Closed before returning, because the instance is local and nothing else would close
            // it.
            realm.close();
            return hasEntries;
        } catch (Exception ex) {
            if (!realm.isClosed()) {
                realm.close();
            }
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Returns false when today's DAY_OF_WEEK number (Sunday = 1 … Saturday = 7) is in the
     * schedule_days set, so those days are skipped; with an empty set every day uploads.
     */
    private boolean isUploadDay() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        java.util.Calendar cal = java.util.Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // Needs context and id set first, which onReceive does before calling this.
        Set<String> scheduledDays = prefs.getStringSet(id + "schedule_days", new HashSet<>());
        Set<String> skippingDays = scheduledDays;
        if (skippingDays == null) {
            return true;
        } else {
            return !skippingDays.contains(String.valueOf(day));
        }
    }

    /**
     * Encodes each selected export to Base64 here, on the thread that owns the Realm results, so
     * the network thread only gets plain strings.
     */
    private void sendEmail(RealmResults<LogEntry> results, String formattedDateString) {
        String txt = "";
        String csv = "";
        String json = "";

        if (exportCSV) {
            // Base64.DEFAULT wraps lines every 76 characters; removing the newlines keeps each
            // attachment as one unbroken string in the JSON body.
            csv = Base64.encodeToString(ExportSpreadsheet.getCSVText(context, results, new boolean[]{
                    true, true, true, true, true, true
            }).getBytes(), Base64.DEFAULT).replace("\n", "").trim();
        }
        if (exportText) {
            txt = Base64.encodeToString(ExportReadable.getEntriesText(context, results).getBytes(), Base64.DEFAULT).replace("\n", "").trim();
        }
        if (exportJSON) {
            String jsonString = ExportImportUtils.convertEntriesToJSON(context, realm, results);
            if (jsonString != null) {
                json = Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT).replace("\n", "").trim();
            }
        }

        // Read before the thread starts, because Realm results cannot be used on another thread.
        boolean containsEntriesForToday = results.size() > 0;
        final String finalTxt = txt, finalCsv = csv, finalJson = json, finalFormattedDateString = formattedDateString;
        // submitEmail makes a blocking HTTP call, and onReceive runs on the main thread, where
        // Android forbids network access.
        new Thread(() -> {
            try {
                if (emailAddress.contains(",")) {
                    String splitter = "\\s*,\\s*";
                    String[] emails = emailAddress.split(splitter);

                    if (emails.length > 0) {
                        for (String email : emails) {
                            submitEmail(finalTxt, finalCsv, finalJson, finalFormattedDateString, containsEntriesForToday, email);
                        }
                    }
                } else {
                    submitEmail(finalTxt, finalCsv, finalJson, finalFormattedDateString, containsEntriesForToday, emailAddress);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).start();
    }

    /**
     * Builds one mail-send JSON request for a single recipient and posts it synchronously. Invalid
     * addresses are silently skipped, and any exception is only printed.
     */
    private void submitEmail(String finalTxt, String finalCsv, String finalJson, String finalFormattedDateString, boolean containsEntriesForToday, String emailAddress) {
        try {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            String url = context.getString(R.string.sendgrid_url);
            String apiKey = "YOUR_SENDGRID_API_KEY";
            String authorization = "Bearer " + apiKey;
            String fromEmail = context.getString(R.string.contact_email);
            String fromName = context.getString(R.string.assistant_email_handle);
            String subject = context.getString(R.string.journal_report_email_subject) + " " + finalFormattedDateString;
            String emailBody = context.getString(R.string.journal_report_email_content);

            // Each address is checked with Android's email pattern, so a bad entry in a list does
            // not stop the others from being sent.
            if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                OkHttpClient client = new OkHttpClient();
                RequestBody body = null;
                String attachments = "";
                if (exportCSV) {
                    String title;
                    // The custom CSV title is used only when the CSV content is also non-empty;
                    // the text and JSON titles depend on the file name alone.
                    if (file.length() > 0 && finalCsv.length() > 0) {
                        title = context.getString(R.string.csv_export_file, context.getString(R.string.kiosk_title_and_date, file, finalFormattedDateString));
                    } else {
                        title = context.getString(R.string.file_csv_date, finalFormattedDateString);
                    }
                    JSONObject temp = new JSONObject();
                    temp.put("filename", title);
                    temp.put("content", finalCsv);
                    temp.put("type", "text/csv");
                    // Each attachment object is followed by a comma, so three attachments give
                    // "{…},{…},{…}," before the comma is trimmed below.
                    attachments += temp.toString() + ",";
                }
                if (exportText) {
                    String title;
                    if (file.length() > 0) {
                        title = context.getString(R.string.readable_export_file, context.getString(R.string.kiosk_title_and_date, file, finalFormattedDateString));
                    } else {
                        title = context.getString(R.string.file_txt_date, finalFormattedDateString);
                    }
                    JSONObject temp = new JSONObject();
                    temp.put("filename", title);
                    temp.put("content", finalTxt);
                    temp.put("type", "text/plain");
                    attachments += temp.toString() + ",";
                }
                if (exportJSON) {
                    String title;
                    if (file.length() > 0) {
                        title = context.getString(R.string.json_export_file, context.getString(R.string.kiosk_title_and_date, file, finalFormattedDateString));
                    } else {
                        title = context.getString(R.string.file_json_date, finalFormattedDateString);
                    }
                    JSONObject temp = new JSONObject();
                    temp.put("filename", title);
                    temp.put("content", finalJson);
                    temp.put("type", "application/json");
                    attachments += temp.toString() + ",";
                }

                // Drop the trailing comma after the last attachment
                if (attachments.length() > 0 && attachments.charAt(attachments.length() - 1) == ',') {
                    attachments = attachments.substring(0, attachments.length() - 1);
                }
                // With no entries, the mail uses the no-entries text and carries no attachments,
                // even when export flags are set.
                if (containsEntriesForToday) {
                    attachments = "\"attachments\":[" + attachments + "]";
                    // The body is assembled by string concatenation, so the address, subject and
                    // email text are inserted into the JSON without escaping.
                    body = RequestBody.create(JSON, "{\"personalizations\":[{\"to\":[{\"email\":\"" + emailAddress + "\"}],\"subject\":\"" + subject + "\"}]," +
                            "\"from\":{\"email\":\"" + fromEmail + "\",\"name\":\"" + fromName + "\"}," +
                            "\"content\":[{\"type\":\"text/html\",\"value\":\"" + emailBody + "\"}], " + attachments + "}");
                } else {
                    body = RequestBody.create(JSON, "{\"personalizations\":[{\"to\":[{\"email\":\"" + emailAddress + "\"}],\"subject\":\"" + subject + "\"}]," +
                            "\"from\":{\"email\":\"" + fromEmail + "\",\"name\":\"" + fromName + "\"}," +
                            "\"content\":[{\"type\":\"text/html\",\"value\":\"" + context.getString(R.string.journal_report_email_no_entries_content) + "\"}]}");
                }
                Request request = new Request.Builder()
                        .url(utilities.io.LocalServer.url(url))
                        .addHeader("authorization", authorization)
                        .addHeader("content-type", "application/json")
                        .post(body)
                        .build();
                // Closing the response releases the connection; the response status is not
                // checked.
                client.newCall(request).execute().close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null content is uploaded as an empty file, so a file is still created under the title.
     */
    private void uploadFile(GoogleDriveRESTApi googleDriveRESTApi, String title, final String fileContents, String mimeType) {
        if (fileContents != null) {
            googleDriveRESTApi.createFile(context, title, fileContents, mimeType);
        } else {
            googleDriveRESTApi.createFile(context, title, "", mimeType);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The schedule_id extra picks which schedule's preferences are read; without it the
        // unprefixed keys are used.
        if (intent.hasExtra("schedule_id")) {
            id = intent.getStringExtra("schedule_id");
        } else {
            id = "";
        }

        // Only call pushUploads if the user has enabled automatic export
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The run goes ahead if either Drive upload or email is enabled for this schedule.
        boolean value = prefs.getBoolean(id + "scheduled_data", false) || prefs.getBoolean(id + "scheduled_data_email", false);
        // CSV defaults to on, while text and JSON default to off.
        boolean csv = prefs.getBoolean(id + "scheduled_data_csv", true);
        boolean text = prefs.getBoolean(id + "scheduled_data_text", false);
        boolean json = prefs.getBoolean(id + "scheduled_data_json", false);
        sendEmail = prefs.getBoolean(id + "scheduled_data_email", false);
        uploadToDrive = prefs.getBoolean(id + "scheduled_data", false);
        emailAddress = prefs.getString(id + "scheduled_email", "");
        String file = prefs.getString(id + "scheduled_file_name", "");
        // The stored time frame is zero-based, so 0 gives 1 day and 7 gives 8, which pushUploads
        // then widens to 30 days.
        int daysToExport = prefs.getInt(id + "schedules_time_frame", 0) + 1;
        // Set before isUploadDay, which reads preferences through this field.
        this.context = context;
        if (value) {
            if (isUploadDay()) {
                pushUploads(context, file, emailAddress, csv, text, json, sendEmail, uploadToDrive, daysToExport);
            }
        }
    }

    /**
     * Public entry point that stores the options in fields, opens the shared Realm, and branches
     * three ways: Drive sign-in then export, email only, or nothing when both flags are false. In
     * the last case the opened instance is left open.
     */
    public void pushUploads(final Context context, String file, String emailAddress, boolean exportCSV, boolean exportText, boolean exportJSON, final boolean sendEmail, boolean uploadToDrive, int days) {
        this.context = context;
        this.file = file;
        this.exportCSV = exportCSV;
        this.exportText = exportText;
        this.exportJSON = exportJSON;
        realm = Realm.getDefaultInstance();
        this.days = days;
        this.sendEmail = sendEmail;
        this.uploadToDrive = uploadToDrive;
        this.emailAddress = emailAddress;

        // Example: days = 8 becomes a 30-day window, while any other value is used as given.
        if (days == 8) {
            this.days = 30;
        }

        if (uploadToDrive) {
            // Sign into Google Drive first
            GoogleDriveRESTApi googleDriveRESTApi = new GoogleDriveRESTApi();
            // Exporting waits for sign-in; exportFiles runs only from onCompleted, and it also
            // handles the email.
            googleDriveRESTApi.signInFromService(context, new OnCompleteListener() {
                @Override
                public void onCompleted() {
                    exportFiles(googleDriveRESTApi);
                }

                @Override
                public void onFailed() {
                    // Records the failed sign-in in failed_scheduled_upload so it can be read
                    // elsewhere, then still sends the email if one is enabled.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("failed_scheduled_upload", true);
                    editor.apply();
                    if (sendEmail) {
                        // The subject date here uses MM/dd/yy, unlike the locale short format used
                        // on the other paths.
                        DateFormat df = new SimpleDateFormat("MM/dd/yy", AbstractActivity.locale);
                        String date = df.format(Calendar.getInstance().getTime());
                        UploadPusher.this.sendEmail(getEntries(), date);
                    }

                    if (!realm.isClosed()) {
                        realm.close();
                    }
                }
            }, 0);
        } else if (sendEmail) {
            // Email-only path: the query and encoding run right here, before the instance is
            // closed below.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, AbstractActivity.locale);
            String formattedDateString = dateFormat.format(Calendar.getInstance().getTime());
            sendEmail(getEntries(), formattedDateString);
            if (!realm.isClosed()) {
                realm.close();
            }
        }
    }
}
