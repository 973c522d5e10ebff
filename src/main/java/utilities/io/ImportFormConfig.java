/*
 * Imports a JSON payload of form and dictionary definitions into the default Realm database, doing
 * all of the work in the constructor. A "Journal" array is parsed one entry at a time into form
 * records inside one transaction. A "File" key instead passes the raw text and the existing form
 * titles to ActivityMain.saveForm. A "Dictionaries" array is added one entry per transaction.
 * Entries whose id is already stored are skipped, and entries whose title clashes are renamed with
 * a " (n)" suffix by rename.
 */
package utilities.io;

import activities.ActivityMain;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import database.CustomJournal;
import database.SavedDictionary;

import interfaces.listeners.OnCompleteListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import mirovan.tpsllc.peiggs.mirovan.R;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.app.BaseApp;
import utilities.misc.AdPresenter;
import utilities.misc.CommonMethods;

public class ImportFormConfig {

    /**
     * Opened in the constructor and closed before it returns, so the helper methods work only
     * during construction.
     */
    private final Realm realm;

    public ImportFormConfig(String data, Activity activity, boolean notify, OnCompleteListener listener, boolean download) {
        realm = Realm.getDefaultInstance();
        boolean hasForms = false;
        try {
            JSONObject jObject = new JSONObject(data);
            if (jObject.has("Journal")) {
                JSONArray formArray = jObject.getJSONArray("Journal");
                // A single-entry array leaves hasForms false, so the message uses the singular
                // form string; two or more entries use the plural object string.
                if (formArray.length() > 1)
                    hasForms = true;
                readFormConfiguration(formArray);
            } else if (jObject.has("File")) {
                saveConfigFileForm(data);
            }
            if (jObject.has("Dictionaries")) {
                JSONArray dictionaryArray = jObject.getJSONArray("Dictionaries");
                readDictionaries(dictionaryArray);
            }
            // Closed before any UI work; the failure path below closes it too.
            if (!realm.isClosed())
                realm.close();

            if (notify) {
                if (hasForms) {
                    // A download shows a long snackbar through applyFontToSnackbar, while other
                    // imports give a short snackbar to AdPresenter's listener.
                    if (download) {
                        CommonMethods.applyFontToSnackbar(activity,
                                Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.notify_imported, activity.getString(R.string.object_forms)), Snackbar.LENGTH_LONG));
                    } else {
                        AdPresenter.Companion.setAdClosedNotifyListener(activity,
                                Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.notify_imported, activity.getString(R.string.object_forms)), Snackbar.LENGTH_SHORT));
                    }
                } else {
                    if (download) {
                        CommonMethods.applyFontToSnackbar(activity,
                                Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.notify_imported, activity.getString(R.string.form)), Snackbar.LENGTH_LONG));
                    } else {
                        AdPresenter.Companion.setAdClosedNotifyListener(activity,
                                Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.notify_imported, activity.getString(R.string.form)), Snackbar.LENGTH_SHORT));
                    }
                }
            }
            if (listener != null)
                listener.onCompleted();
        } catch (Exception e) {
            // Helpers rethrow as RuntimeException, so any parse or database failure ends here and
            // the listener gets onFailed instead of onCompleted.
            e.printStackTrace();
            if (!realm.isClosed())
                realm.close();
            if (notify)
                AdPresenter.Companion.setAdClosedNotifyListener(activity,
                        Snackbar.make(activity.findViewById(android.R.id.content), R.string.failed_to_read, Snackbar.LENGTH_LONG));
            if (listener != null)
                listener.onFailed();
        }
    }

    private void readDictionaries(JSONArray json) {
        try {
            for (int i = 0; i < json.length(); i++) {
                String str = json.getString(i);
                // Strings of length 0 or 1 are skipped without touching the database.
                if (str.length() > 1) {
                    Gson gson = new Gson();
                    // One transaction per dictionary, so dictionaries committed before a later
                    // failure stay saved.
                    realm.beginTransaction();
                    SavedDictionary dictionary = gson.fromJson(str, SavedDictionary.class);

                    SavedDictionary sameId = realm.where(SavedDictionary.class).equalTo("id", dictionary.getId()).findFirst();
                    SavedDictionary sameTitle = realm.where(SavedDictionary.class).equalTo("title", dictionary.getTitle()).findFirst();
                    boolean nameExists = sameTitle != null;
                    boolean idExists = sameId != null;

                    // Only a new id with a clashing title is renamed; a matching id means the
                    // entry is already stored and it is dropped.
                    if (nameExists && !idExists) {
                        String newName = rename(realm, dictionary.getTitle(), false);
                        if (newName != null) {
                            dictionary.setTitle(newName);
                            nameExists = false;
                        }
                    }
                    // If rename found no free title, nameExists is still true and the entry is
                    // cancelled.
                    if (!idExists && !nameExists) {
                        realm.copyToRealm(dictionary);
                        realm.commitTransaction();
                    } else
                        realm.cancelTransaction();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Cancelling first leaves the Realm free to be closed by the constructor's catch
            // block.
            if (realm.isInTransaction())
                realm.cancelTransaction();
            throw new RuntimeException(e);
        }
    }

    private void readFormConfiguration(JSONArray json) {
        try {
            // One transaction for all forms, so a single bad entry rolls back every form in the
            // array.
            realm.beginTransaction();
            for (int i = 0; i < json.length(); i++)
                saveForm(json.getString(i));
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            if (realm.isInTransaction())
                realm.cancelTransaction();
            throw new RuntimeException(e);
        }
    }

    // Finds a free title by appending " (n)" to the base name
    public static String rename(Realm realm, String newName, boolean forForm) {
        // Suffixes start at 2; for example, "Notes" tries "Notes (2)", then "Notes (3)", and so on
        // up to 4999, returning null if all are taken or a query throws.
        int push = 2;
        while (push < 5000) {
            try {
                String type = "(" + push + ")";
                if (newName.endsWith(")")) {
                    // The greedy pattern removes everything from the first "(" to the last ")", so
                    // "Notes (2)" becomes "Notes " before a new suffix is added.
                    newName = newName.replaceAll("\\(.*\\)", "");
                    // Drops the space left in front of the removed parenthesis.
                    if (newName.length() > 1)
                        newName = newName.substring(0, newName.length() - 1);
                }
                String test = newName.concat(" " + type);
                if (forForm) {
                    CustomJournal sameName = realm.where(CustomJournal.class).equalTo("title", test).findFirst();
                    if (sameName == null)
                        return test;
                } else {
                    SavedDictionary sameName = realm.where(SavedDictionary.class).equalTo("title", test).findFirst();
                    if (sameName == null)
                        return test;
                }
                push++;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return null;
    }

    private void saveConfigFileForm(String data) {
        ArrayList<String> forms = new ArrayList<>();

        try {
            // Gathers every stored form title to pass along with the raw data.
            RealmResults<CustomJournal> journals = realm.where(CustomJournal.class).findAll();

            for (CustomJournal journal : journals)
                forms.add(journal.getTitle());

            ActivityMain.saveForm(data, "", forms);

        } catch (Exception e) {
            e.printStackTrace();
            // Closing here makes the constructor's isClosed checks skip their own close.
            if (!realm.isClosed())
                realm.close();
        }
    }

    private void saveForm(String str) {
        Gson gson = new Gson();
        // Runs inside the transaction opened by readFormConfiguration, which copyToRealm requires.
        CustomJournal journal = gson.fromJson(str, CustomJournal.class);
        // In kiosk mode, photos are turned off on every imported form.
        if (BaseApp.isKiosk)
            journal.setPhotosDisabled(true);
        CustomJournal sameId = realm.where(CustomJournal.class).equalTo("id", journal.getId()).findFirst();
        CustomJournal sameName = realm.where(CustomJournal.class).equalTo("title", journal.getTitle()).findFirst();
        boolean nameExists = sameName != null;
        boolean idExists = sameId != null;

        // The category is cleared on each imported form before it is stored.
        journal.setCategory("");
        // A form with a known id is silently skipped; a new id with a taken title is stored under
        // the name rename returns.
        if (!idExists && !nameExists)
            realm.copyToRealm(journal);
        else if (!idExists) {
            journal.setTitle(rename(realm, journal.getTitle(), true));
            realm.copyToRealm(journal);
        }
    }

}
