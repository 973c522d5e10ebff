/*
 * Hosts the journal's entry list screen, fills the Realm database with starter data on first
 * launch, and routes back and up navigation. onCreate calls setupLayout, which records usage, sets
 * up ads and crash reporting, and then calls loadList and, when the "firstTime" preference is
 * unset, loadForms. loadForms seeds Realm only while the "journalTransfer" preference is unset. It
 * adds saved lists, then form categories and forms read from bundled asset JSON, then tags, and
 * also a starter note. Back presses and the up button both go through back(), which works on the
 * fragment back stack, the list fragment held in listFragment, and the action bar title.
 */
package activities;

import activities.abstracts.AbstractActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;
import com.splunk.mint.Mint;

import database.CustomJournal;
import database.JournalCategory;
import database.JournalTag;
import database.LogEntry;
import database.SavedDictionary;

import dialogs.misc.security.DialogPinLock;

import fragments.FragmentEntryList;

import io.realm.Realm;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import kiosk.dialogs.kiosk_settings.DialogKioskWizard;

import mirovan.tpsllc.peiggs.mirovan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.app.BaseApp;
import utilities.misc.AdPresenter;
import utilities.misc.InstallReferrerUtils;

public class ActivityMain extends AbstractActivity {
    /**
     * Set in onCreate from whether a saved state bundle arrived; while true, loadList adds no new
     * list fragment, so the one restored by the fragment manager is not replaced by a duplicate.
     */
    private boolean isRestoredFromInstanceState = false;

    /**
     * Static, so one list and one cache are shared by every instance and reached through the
     * static getters below.
     */
    public final static List<String> photoList = new ArrayList<>();
    public final static HashMap<String, String> photoCache = new HashMap<>();
    /**
     * Receives forwarded activity results and is read by back() and setBackTitle; stays null until
     * loadList or setListFragment assigns it.
     */
    private FragmentEntryList listFragment;

    /**
     * Guards loadMap so the map fragment is attached and its async callback requested at most once
     * per activity instance.
     */
    private boolean isMapLoaded;

    public static HashMap<String, String> getPhotoCache() {
        return photoCache;
    }

    public static List<String> getPhotoList() {
        return photoList;
    }

    /**
     * Reads a directory JSON whose "Categories" value is an array of arrays. Each inner item is
     * either {"Category": name}, which saves a category and makes its id current, or {"File":
     * path}, which loads that form and saves it under the current category. Example:
     * [[{"Category":"Travel"},{"File":"trip"}]] creates category Travel and the form in trip.json
     * filed under Travel. A File item that comes before any Category item gets a null category.
     */
    private void addFormsToRealm(){
        // get titles of custom created forms
        ArrayList<String> customJournals = new ArrayList<>();

        // Existing custom journal titles are gathered first so createForm skips any bundled form
        // whose title is already stored.
        Realm realm = Realm.getDefaultInstance();

        try {
            for (CustomJournal c : realm.where(CustomJournal.class).findAll()){
                customJournals.add(c.getTitle());
            }

            // This instance is closed before the loop below, because saveCategory and createForm
            // each open and close their own Realm instance.
            realm.close();

        } catch (Exception e){
            e.printStackTrace();
            if (!realm.isClosed())
                realm.close();
        }

        // add default forms
        try {

            String directoryPath;

            if (BaseApp.isKiosk){
                directoryPath = "kiosk_forms/directory.json";

            } else {
                directoryPath = getString(R.string.directory_path);
            }

            InputStream is = getAssets().open(directoryPath);

            // The buffer is sized from available() and filled by a single read, so the whole asset
            // is expected in one pass.
            int size = is.available();
            byte[] buffer = new byte[size];

            //noinspection ResultOfMethodCallIgnored
            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");
            JSONObject obj = new JSONObject(json);
            JSONArray categories = obj.getJSONArray("Categories");

            for (int i = 0; i < categories.length(); i++){
                JSONArray category = categories.getJSONArray(i);
                String category_id = null;

                for (int v = 0; v < category.length(); v++){
                    JSONObject item = category.getJSONObject(v);
                    if (item.has("Category")) {
                        category_id = saveCategory(item.getString("Category"));

                    } else if (item.has("File")){
                        String filePath = item.getString("File");
                        String formContent = loadFormFile(filePath);
                        createForm(formContent, category_id, customJournals);
                    }
                }
            }

        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so journalTransfer becomes true even when reading or parsing fails;
            // later launches then never retry the seeding.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("journalTransfer", true);
            editor.apply();
        }
    }

    /**
     * Pairs listFiles[i] with listNames[i] by index. Example: files ["birds.json"] and names
     * ["Birds"] store one SavedDictionary keyed "birds.json", titled Birds, holding the text of
     * that file's "data" array. A names array shorter than the files array throws, the catch stops
     * the loop, and later lists are not added.
     */
    private void addListsToRealm(){
        try {
            String[] listFiles = getResources().getStringArray(R.array.list_files);
            String[] listNames = getResources().getStringArray(R.array.list_names);

            for (int i = 0; i < listFiles.length; i++){
                String file = listFiles[i];
                String listTitle = listNames[i];

                InputStream is = getAssets().open(getString(R.string.dict_path) + file);

                int size = is.available();
                byte[] buffer = new byte[size];
                //noinspection ResultOfMethodCallIgnored
                is.read(buffer);
                is.close();

                String json = new String(buffer, "UTF-8");
                JSONObject obj = new JSONObject(json);
                JSONArray listArray = obj.getJSONArray("data");

                // The asset file name is passed as the primary key of the stored dictionary.
                createList(listArray.toString(), listTitle, file);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void addStarterEntry(){
        // Added only outside kiosk builds and only when the show_motd resource is the exact text
        // "true".
        if (!BaseApp.isKiosk && getString(R.string.show_motd).equals("true")){
            String title = getString(R.string.quick_note);
            // Builds a one-item form JSON that uses the quick note title for both Title and Type,
            // with the notes label as the item text and the starter key-value text as its answer.
            String json = "{\"Title\":\"" + title + "\",\"Type\":\"" +
                    title + "\",\"File\":\"note\",\"Items\":[{\"Type\":" +
                    "\"TextView\",\"Desc\":\"" + getString(R.string.notes) +
                    "\",\"Answer\":\"" + getString(R.string.starter_entry_kvp) +
                    "\",\"StyleID\":\"\"}]}";

            Realm realm = Realm.getDefaultInstance();

            try {
                realm.beginTransaction();

                // Each starter entry gets a fresh random UUID as its primary key, so a second call
                // would add a second note rather than fail.
                LogEntry logEntry = realm.createObject(LogEntry.class, UUID.randomUUID().toString());
                logEntry.setType("Quick Note");
                logEntry.setComment(getString(R.string.starter_entry_comment));
                logEntry.setKvp(getString(R.string.starter_entry_kvp));
                logEntry.setFile("note");
                logEntry.setJSONData(json);
                logEntry.setDate(Calendar.getInstance().getTime());

                realm.commitTransaction();
                realm.close();

            } catch (Exception e) {
                e.printStackTrace();
                realm.cancelTransaction();
                if (!realm.isClosed())
                    realm.close();
            }
        }
    }

    /**
     * Tag titles and colors are paired by index, so both arrays must stay the same length. All
     * eight tags are written in one transaction, so any failure cancels every tag.
     */
    private void addStarterTags(){
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.beginTransaction();

            int[] tagStringIDs = {R.string.tag1, R.string.tag2, R.string.tag3, R.string.tag4,
                    R.string.tag5, R.string.tag6, R.string.tag7, R.string.tag8};

            int[] colorStringIDs = {R.string.tag_color_1, R.string.tag_color_2, R.string.tag_color_3,
                    R.string.tag_color_4, R.string.tag_color_5, R.string.tag_color_6, R.string.tag_color_7,
                    R.string.tag_color_8};

            for (int i = 0; i < tagStringIDs.length; i++){
                JournalTag tag = realm.createObject(JournalTag.class, UUID.randomUUID().toString());
                tag.setTitle(getString(tagStringIDs[i]));
                tag.setColor(getString(colorStringIDs[i]));
            }

            realm.commitTransaction();
            realm.close();

        } catch (Exception e){
            e.printStackTrace();

            if (realm.isInTransaction())
                realm.cancelTransaction();

            if (!realm.isClosed())
                realm.close();
        }
    }

    private void back(){
        // Back handling checks conditions in priority order: pin lock, an open FAB sheet, an empty
        // back stack, and finally popping the top entry and resetting the action bar.
        if (DialogPinLock.isPinlockLocked(this)){
            // Clears the static lock flag before leaving, so the lock is not reported as still
            // held after this finish.
            DialogPinLock.isLocked = false;
            finish();

        } else if (listFragment != null && listFragment.materialSheetFab != null &&
                listFragment.materialSheetFab.isSheetVisible()){
            listFragment.materialSheetFab.hideSheet();

        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();

            if (fragmentManager.getBackStackEntryCount() == 0){
                if (listFragment != null){
                    // At the root, back exits only when the list shows its default heading; any
                    // other heading switches the bottom navigation back to the list tab instead.
                    if (listFragment.listHeading.equals(getResources().getString(R.string.list))){
                        finish();

                    } else {
                        listFragment.handleNavClicks(R.id.btm_nav_list);

                    }
                } else {
                    finish();
                }
            } else {
                int tagCount = fragmentManager.getBackStackEntryCount();
                String tag = fragmentManager.getBackStackEntryAt(tagCount - 1).getName();
                tag = (tag != null ? tag : "");

                // True when popping would return to the root list, so the action bar is reset to
                // its root state below.
                boolean lastEntry = fragmentManager.getBackStackEntryCount() <= 1;
                // A lone authenticate entry is not popped. The action bar reset below still runs
                // for it.
                boolean authBack = lastEntry && tag.equals(getString(R.string.authenticate));

                if (!authBack){
                    try {
                        // In kiosk builds the wizard handles back first. A false result means it
                        // used the press for its own step, so the method returns before popping or
                        // changing the action bar.
                        if (BaseApp.isKiosk && tag.equals(getString(R.string.kiosk_wizard_dialog_title))){
                            DialogKioskWizard wizard = (DialogKioskWizard)
                                    getSupportFragmentManager().findFragmentByTag(getString(R.string.kiosk_wizard_dialog_title));

                            if (wizard != null){
                                // the wizard handles the back step itself
                                if (!wizard.handleButtonClickBack()){
                                    return;
                                }
                                fragmentManager.popBackStack();
                            }

                        } else {
                            fragmentManager.popBackStack();
                        }
                    } catch (IllegalStateException e){
                        e.printStackTrace();
                    }
                }

                if (lastEntry){
                    try {
                        hideKeyboard();

                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null){
                            actionBar.setSubtitle(null);
                            actionBar.setHomeAsUpIndicator(null);

                            if (listFragment != null) {
                                actionBar.setTitle(listFragment.listHeading);
                            } else {
                                actionBar.setTitle(getString(R.string.list));
                            }

                            actionBar.setDisplayHomeAsUpEnabled(false);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // The entry below the top names the screen being returned to. Example:
                        // with stack [LogEntries, Settings, Detail], popping Detail sets the title
                        // to Settings. With stack [LogEntries, Detail], the name is LogEntries, so
                        // setBackTitle restores the list heading.
                        String backTitle = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2).getName();

                        if (backTitle != null && !backTitle.equals("LogEntries")){
                            hideKeyboard();

                            ActionBar actionBar = getSupportActionBar();
                            if (actionBar != null){
                                actionBar.setSubtitle(null);
                                actionBar.setTitle(backTitle);
                            }

                        } else {
                            setBackTitle();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void checkAuthorization(){
        // Runs from onRestart. When a kiosk build returns while kiosk mode is active,
        // authorization is revoked and kiosk mode cleared before the activity is relaunched.
        if (BaseApp.isKiosk && ((BaseApp)getApplication()).isInKioskMode){
            ((BaseApp)getApplication()).setAuthorized(false);
            ((BaseApp)getApplication()).isInKioskMode = false;

            Intent intent = getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // finish comes before startActivity on the same intent, and each
            // overridePendingTransition(0, 0) suppresses the exit or enter animation. The screen
            // is rebuilt through onCreate without a visible transition.
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Expects {"Journal": ["<journal json>"]}, where the first element is itself a JSON string
     * parsed by Gson. A null formString, which loadFormFile returns on failure, is skipped without
     * opening Realm. A title already in customList is skipped too.
     */
    private static void createForm(String formString, String category_id, ArrayList<String> customList){
        if (formString != null){
            Realm realm = Realm.getDefaultInstance();

            try {
                JSONObject obj = new JSONObject(formString);
                String journal = obj.getJSONArray("Journal").getString(0);
                CustomJournal cJournal = new Gson().fromJson(journal, CustomJournal.class);

                if (!customList.contains(cJournal.getTitle())){
                    realm.beginTransaction();

                    CustomJournal customJournal = realm.createObject(CustomJournal.class, UUID.randomUUID().toString());
                    customJournal.setTitle(cJournal.getTitle());
                    customJournal.setJson(cJournal.getJson());
                    customJournal.setCategory(category_id);
                    customJournal.setRatingIncluded(cJournal.isRatingIncluded());
                    customJournal.setLocationOnByDefault(cJournal.isLocationOnByDefault());

                    // Kiosk builds store every seeded form with photos disabled.
                    if (BaseApp.isKiosk){
                        customJournal.setPhotosDisabled(true);
                    }

                    realm.commitTransaction();
                }
                // Reached whether or not a form was written, so the instance is closed on both
                // paths.
                realm.close();
            } catch (JSONException e) {
                if (realm.isInTransaction())
                    realm.cancelTransaction();
                if (!realm.isClosed())
                    realm.close();

                e.printStackTrace();
            }
        }
    }

    /**
     * Uses listFile as the primary key. Realm's createObject throws on a key that already exists,
     * which lands in the catch and cancels the transaction.
     */
    private void createList(String jArrayString, String listTitle, String listFile){
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.beginTransaction();

            SavedDictionary dictionary = realm.createObject(SavedDictionary.class, listFile);
            dictionary.setTitle(listTitle);
            dictionary.setDictionary(jArrayString);

            realm.commitTransaction();
            realm.close();

        } catch (Exception e){
            realm.cancelTransaction();
            if (!realm.isClosed())
                realm.close();
        }
    }

    /**
     * Kiosk builds read from a fixed kiosk_forms folder, others from the dir_forms resource, with
     * ".json" appended. Any failure returns null, which createForm ignores.
     */
    private String loadFormFile(String filePath){
        try {
            InputStream is;

            if (BaseApp.isKiosk){
                is = getAssets().open("kiosk_forms/" + filePath + ".json");

            } else {
                is = getAssets().open(getString(R.string.dir_forms) + filePath + ".json");
            }

            int size = is.available();
            byte[] buffer = new byte[size];

            //noinspection ResultOfMethodCallIgnored
            is.read(buffer);
            is.close();

            return new String(buffer, "UTF-8");

        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    private void loadForms(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is set in addFormsToRealm's finally block, so seeding runs only on launches
        // before the first attempt finishes.
        boolean firstTime = preferences.getBoolean("journalTransfer", false);

        if (!firstTime){
            // The handler is bound to the calling thread's looper, so the three asset steps run
            // later on the main thread after onCreate returns. addStarterEntry runs at once,
            // before them.
            Handler handler = new Handler();

            handler.post(() -> {
                addListsToRealm();
                addFormsToRealm();
                addStarterTags();
            });

            addStarterEntry();
        }
    }

    private void loadList(boolean pinEnabled){
        if (!isRestoredFromInstanceState){
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            FragmentEntryList fragmentEntryList = new FragmentEntryList();
            // pinEnabled maps directly onto the fragment's pop-up flag.
            fragmentEntryList.isPopUpsEnabled = pinEnabled;

            fragmentTransaction.replace(R.id.log_entries_fragment, fragmentEntryList, "entry_list");
            fragmentTransaction.commit();

            setListFragment(fragmentEntryList);
        }
    }

    private String saveCategory(String categoryName){
        Realm realm = Realm.getDefaultInstance();

        // The id is created before the transaction and returned even if saving fails, so forms can
        // then point at a category row that does not exist.
        String category_id = UUID.randomUUID().toString();

        try {
            realm.beginTransaction();

            JournalCategory category = realm.createObject(JournalCategory.class, category_id);
            category.setCategory(categoryName);

            realm.commitTransaction();
            realm.close();

        } catch (Exception e){
            realm.cancelTransaction();
            if (!realm.isClosed())
                realm.close();

            e.printStackTrace();
        }

        return category_id;
    }

    /**
     * Reads a flat form JSON: Title is required, while RatingBar and Location are optional and
     * default to false. Example: {"Title":"Trip","Location":true} stores Trip with rating off,
     * location on, and the whole string as its json. A title already in customList writes nothing.
     */
    public static void saveForm(String formString, String category_id, ArrayList<String> customList){
        Realm realm = Realm.getDefaultInstance();

        try {
            JSONObject obj = new JSONObject(formString);
            String title = obj.getString("Title");

            boolean ratingBar = false;
            boolean location = false;

            if (obj.has("RatingBar"))
                ratingBar = obj.getBoolean("RatingBar");

            if (obj.has("Location"))
                location = obj.getBoolean("Location");

            if (!customList.contains(title)){
                realm.beginTransaction();

                CustomJournal customJournal = realm.createObject(CustomJournal.class, UUID.randomUUID().toString());
                customJournal.setTitle(title);
                customJournal.setJson(formString);
                customJournal.setCategory(category_id);
                customJournal.setRatingIncluded(ratingBar);
                customJournal.setLocationOnByDefault(location);

                if (BaseApp.isKiosk){
                    customJournal.setPhotosDisabled(true);
                }

                realm.commitTransaction();
            }
            realm.close();
        } catch (Exception e){
            e.printStackTrace();

            if (realm.isInTransaction())
                realm.cancelTransaction();

            if (!realm.isClosed())
                realm.close();
        }
    }

    /**
     * Resets the action bar to its root state with the list fragment's heading; it is called when
     * the screen being returned to is the LogEntries entry.
     */
    private void setBackTitle(){
        hideKeyboard();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setSubtitle(null);
            actionBar.setTitle(listFragment.listHeading);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Always records the current time as last use. first_notification_sent is only ever set to
     * true here and is never cleared.
     */
    public static void setLastUseTime(Context context, boolean firstTimeNotificationSent){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("last_use_time", System.currentTimeMillis());

        if (firstTimeNotificationSent)
            editor.putBoolean("first_notification_sent", true);

        editor.apply();
    }

    private void setupLayout(){
        // Steps run in a fixed order: crash session, ads, last use time, install check, then list
        // loading.
        Mint.initAndStartSession(getApplication(), "YOUR_MINT_API_KEY");

        AdPresenter.Companion.initializeAds(this);

        setLastUseTime(this, false);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //  check if app was newly updated or re-installed
        InstallReferrerUtils.Companion.checkIfInstallOrUpdate(this, !preferences.getBoolean("firstTime", false));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayShowHomeEnabled(true);

        boolean firstTime = preferences.getBoolean("firstTime", false);

        // When firstTime is unset (it defaults to false), seeding runs and pop-ups are enabled.
        // Otherwise an unauthorized session disables pop-ups whenever pin_required is true.
        if (!firstTime){
            loadForms();
            loadList(true);

        } else {
            if (!((BaseApp)getApplication()).isAuthorized()){
                loadList(!preferences.getBoolean("pin_required", false));

            } else {
                loadList(true);
            }
        }
    }

    public FragmentEntryList getListFragment() {
        return listFragment;
    }

    /**
     * The list fragment passed in receives the map-ready callback from getMapAsync.
     */
    public void loadMap(FragmentManager fragmentManager, FragmentEntryList fragment){
        if (!isMapLoaded){
            isMapLoaded = true;

            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.map, mapFragment, "MapFragment");
            transaction.commit();

            mapFragment.getMapAsync(fragment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded so the list fragment can handle requests it started through the
        // activity.
        if (getListFragment() != null)
            getListFragment().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Must be set before setupLayout, because loadList reads it to decide whether to add a new
        // fragment.
        isRestoredFromInstanceState = (savedInstanceState != null);

        FirebaseABTestingUtil.Companion.getParameter(this, "a");

        setupLayout();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Each return from the stopped state rechecks kiosk authorization.
        checkAuthorization();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up button follows the same path as a hardware back press; returning false means the
        // system does no navigation of its own.
        back();
        return false;
    }

    public void setListFragment(FragmentEntryList listFragment) {
        this.listFragment = listFragment;
    }
}
