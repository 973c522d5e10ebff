/*
 * Moves journal data between the Realm database and text. Export gathers log entries, drops hidden
 * entries in kiosk mode and then blacklisted types, and returns them as a JSON array string.
 * Import rewrites each entry's date into one format, lets Gson rebuild the entry, and inserts only
 * unseen ids, all inside one Realm transaction. Plain text is split into words and saved as a new
 * dictionary. A form picker sends the chosen forms either to the fragment's export or to a JSON
 * file in the cache directory that is then uploaded.
 */
package utilities.io;

import adapters.realm_adapters.AdapterEntries;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import database.CustomJournal;
import database.LogEntry;
import database.SavedDictionary;

import dialogs.pickers.DialogPickerForms;

import fragments.FragmentEntryList;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import mirovan.tpsllc.peiggs.mirovan.R;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.app.BaseApp;
import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;

public class ExportImportUtils {

    /**
     * Uses filteredResults when given, otherwise every LogEntry. Returns "[]" when nothing
     * survives the filters and null on any exception.
     */
    public static String convertEntriesToJSON(Context context, Realm realm, final RealmResults<LogEntry> filteredResults) {
        try {
            JSONArray journalArray = new JSONArray("[]");
            RealmResults<LogEntry> entryResults = (filteredResults == null) ? realm.where(LogEntry.class).findAll() : filteredResults;
            // Each filter narrows the result of the step before it, so hidden entries go first and
            // the blacklist is applied to what remains.
            RealmResults<LogEntry> filterResults = removeHiddenEntries(context, entryResults);
            filterResults = filterBlackList(context, filterResults);
            if (filterResults.size() > 0) {
                Gson gson = new Gson();
                for (int i = 0; i < filterResults.size(); i++) {
                    // Each entry is detached with copyFromRealm before Gson serializes it. The
                    // Gson string is then parsed again into a JSONObject so it can be appended to
                    // the array.
                    LogEntry entry = realm.copyFromRealm(filterResults.get(i));
                    String json = gson.toJson(entry);
                    JSONObject object = new JSONObject(json);
                    journalArray.put(object);
                }
            }

            return journalArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts a Json array to entries in the entries database
     */
    public static boolean convertJSONToEntries(Activity activity, JSONArray array, final Realm realm, final AdapterEntries logEntryAdapter, FragmentEntryList logEntriesFragment) {
        try {
            Gson gson = new Gson();
            // A single transaction covers the whole array. If any element throws, the catch
            // cancels it, so no entry from that array is kept.
            realm.beginTransaction();
            for(int q = 0; q < array.length(); q++) {
                JSONObject object = array.getJSONObject(q);
                String entryJSON = object.toString();
                JSONObject entryObject = new JSONObject(entryJSON);
                // Newer Android writes Gson's default date with a comma after the year.
                String dateString = entryObject.getString("date").replaceFirst("(\\d{4}),", "$1");
                Date date;
                try {
                    // A string such as "Jan 5, 2020 3:04:05 PM" matches this first pattern. The
                    // fallback pattern takes a time with no AM/PM marker.
                    date = new SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.US).parse(dateString);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        date = new SimpleDateFormat("MMM d, yyyy hh:mm:ss", Locale.US).parse(dateString);
                    } catch (Exception e2) {
                        // If neither pattern matches, the entry is stamped with the current time
                        // instead of being skipped.
                        date = Calendar.getInstance().getTime();
                        e2.printStackTrace();
                    }
                }

                if (date != null) {
                    // Every entry reaches Gson with its date in the first pattern, whichever
                    // pattern matched it.
                    dateString = new SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.US).format(date);
                }
                entryObject.remove("date");
                entryObject.put("date", dateString);

                LogEntry entry = gson.fromJson(entryObject.toString(), LogEntry.class);
                // Ids that already exist are skipped, so an import never overwrites stored entries
                // even though copyToRealmOrUpdate is used. If an id repeats within the array, the
                // query inside the open transaction finds the first copy, so later ones are
                // skipped.
                boolean entryExists = realm.where(LogEntry.class).equalTo("id", entry.getId()).findFirst() != null;
                if (!entryExists) {
                    realm.copyToRealmOrUpdate(entry);
                }
            }
            realm.commitTransaction();
            // The adapter and the fragment are refreshed only after a successful commit.
            logEntryAdapter.notifyDataSetChanged();
            logEntriesFragment.updateEntryList(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Rolls back the entries that this call had already inserted.
            if (realm.isInTransaction()) realm.cancelTransaction();
            if (activity != null) {
                Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), R.string.import_fail, Snackbar.LENGTH_LONG);
                CommonMethods.applyFontToSnackbar(activity, snackbar);
            }
        }

        return false;
    }

    public static void convertTextToList(Activity activity, String original, String suggestedListName) {
        String regex = "\\r\\n|\\n|\\r|,";  // New line or a comma signifies a break
        // Line breaks and commas both separate words. For example "a, b\nc" gives "a", " b", "c",
        // which the loop trims to "a", "b", "c". Inner empty pieces such as the one in "a,,b" are
        // kept, while split drops trailing empty pieces.
        String[] tempList = original.split(regex);  // Splits the strings into an array of strings based on regex
        ArrayList<String> importedDictionary = new ArrayList<>(Arrays.asList(tempList));

        // Creates the JSON array of strings to put into the realm
        Realm realm = Realm.getDefaultInstance();
        try {
            JSONArray dictionary = new JSONArray();
            for (int i = 0; i < importedDictionary.size(); i++) {
                String word = importedDictionary.get(i).trim();
                dictionary.put(word);
            }
            realm.beginTransaction();
            // The new dictionary gets a random UUID as its key, and its title is set only after
            // the name check.
            SavedDictionary savedDictionary = realm.createObject(
                    SavedDictionary.class, UUID.randomUUID().toString());
            SavedDictionary listWithSameName = realm.where(SavedDictionary.class).equalTo("title", suggestedListName).findFirst();
            if (listWithSameName != null) {
                // A title already used by another dictionary is passed through
                // ImportFormConfig.rename before it is stored.
                suggestedListName = ImportFormConfig.rename(realm, suggestedListName, false);
            }
            savedDictionary.setTitle(suggestedListName);
            savedDictionary.setDictionary(dictionary.toString());
            realm.commitTransaction();
            realm.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (!realm.isClosed()) realm.close();
            if (activity != null) {
                Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), R.string.import_fail, Snackbar.LENGTH_SHORT);
                CommonMethods.applyFontToSnackbar(activity, snackbar);
            }
        }
    }

    /**
     * Every string in the "BlackList" preference set adds a notEqualTo condition on type, and
     * these conditions must all hold. With {"A", "B"}, only entries whose type is neither A nor B
     * remain. An empty or null set returns the entries unchanged.
     */
    private static RealmResults<LogEntry> filterBlackList(Context context, RealmResults<LogEntry> entries) {
        SharedPreferences defaultPreference = PreferenceManager.getDefaultSharedPreferences(context);
        Set set = defaultPreference.getStringSet("BlackList", new HashSet<String>());
        if (set != null) {
            ArrayList<String> list = new ArrayList<>(set);
            int size = list.size();
            if (size > 0) {
                RealmQuery<LogEntry> query = RealmQuery.createQueryFromResult(entries);
                for (int i = 0; i < size; i++) {
                    String title = list.get(i);
                    query.notEqualTo("type", title);
                }
                entries = query.findAll();
            }
        }
        return entries;
    }

    /**
     * Reads the "latest_entries_list" preference as a JSON array of strings. A missing key, an
     * empty string and malformed JSON all give an empty list.
     */
    static ArrayList<String> getHiddenList(Context context) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String keyName = "latest_entries_list";
            String json = preferences.getString(keyName, "");

            ArrayList<String> list = new ArrayList<>();

            if (json != null && json.length() > 0) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            }

            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    private static RealmResults<LogEntry> removeHiddenEntries(Context context, RealmResults<LogEntry> entries) {
        // Runs only in kiosk mode. ExportSpreadsheet.filterHiddenEntries adds its conditions to a
        // query built from the given results.
        if (BaseApp.isKiosk) {
            RealmQuery<LogEntry> query = RealmQuery.createQueryFromResult(entries);
            ExportSpreadsheet.filterHiddenEntries(context, query);
            entries = query.findAll();
        }
        return entries;
    }

    /**
     * Exports or uploads the forms the user picks. The callback copies the picked titles into an
     * array and loads the matching CustomJournal rows with an "in" query on title. isToFirebase
     * then chooses between uploading and the fragment's export. An empty selection takes the
     * cant_export_forms branch instead.
     */
    public static void showFormPickerDialog(final FragmentActivity context, final FragmentEntryList fragment,
                                            final Realm realm, final boolean isToFirebase) {
        final DialogPickerForms dialogFragment = new DialogPickerForms();
        dialogFragment.isExportTitle = true;
        dialogFragment.setDialogJournalFilter((selectedForms, which) -> {

            int filterFormsCount = selectedForms.size();

            String[] titles = new String[filterFormsCount];
            for (int i = 0; i < filterFormsCount; i++) {
                titles[i] = selectedForms.get(i);
            }
            if (filterFormsCount > 0) {
                RealmResults<CustomJournal> selectedJournals = realm.where(CustomJournal.class).in("title", titles).findAll();
                if (isToFirebase) {
                    uploadFormToFirebase(context, selectedJournals);
                } else {
                    fragment.exportChosenForms(selectedJournals);
                }

            } else {
                Snackbar snackbar = Snackbar.make(context.findViewById(android.R.id.content), R.string.cant_export_forms, Snackbar.LENGTH_SHORT);
                CommonMethods.applyFontToSnackbar(context, snackbar);
            }

        });

        if (context.getFragmentManager() != null) {
            // The dialog is added over android.R.id.content and placed on the back stack under the
            // form_title string, so Back removes it.
            context.getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .add(android.R.id.content, dialogFragment)
                    .addToBackStack(context.getString(R.string.form_title))
                    .commit();
        }
    }

    public static void uploadFormToFirebase(FragmentActivity context, RealmResults<CustomJournal> selectedJournals) {
        // ExportFormConfig turns the selected journals into the text that is uploaded.
        String text = new ExportFormConfig().addCustomJournal(selectedJournals);

        try {
            // The file is named from the lowercased form string, an underscore and a random
            // number, for example "form_123.json".
            String formName = context.getString(R.string.form).toLowerCase() + "_" + FirebaseStorageUtils.INSTANCE.getRandomFileNumber();
            File fileToUpload = new File(new File(CommonMethods.getCacheDir(context)), formName + ".json");
            // The try-with-resources block closes the writer before the upload reads the file.
            try (FileWriter writer = new FileWriter(fileToUpload)) {
                writer.write(text);
            }
            // The upload targets the "public/forms/" folder, and the analytics stat is sent only
            // if nothing before it threw. Any failure is only printed.
            FirebaseStorageUtils.INSTANCE.uploadFileToFirebase(context, fileToUpload, "public/forms/", false);
            AnalyticsTracker.sendStat(context.getApplication(), "download", "Form upload");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
