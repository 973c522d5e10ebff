/*
 * Shows the user's log entries from Realm in three tabs that the bottom navigation switches
 * between: a list, a map and a calendar handled by EntryCalendar. It also adds search, filters,
 * sorting, multi-select with bulk delete and undo, and import, export and backup through
 * GoogleDriveRESTApi. onActivityCreated runs createList, then a synchronous first query in
 * loadListFirst, then updateEntryList. updateEntryList builds an async query from either the
 * search text or the filters and attaches a change listener; updateRealmListener then pushes the
 * loaded results to the adapter, the calendar and the map. The static realmEntries and
 * realmSearchedEntries, together with lastNavigationId, decide which result set selection, delete
 * and click handling read. For exports, CONNECTION_MODE and tempRealmResults are set before a save
 * is started, and onActivityResult passes them to writeFile once the user picks a destination.
 */
package fragments;

import activities.ActivityEntry;
import activities.ActivityEntryDetails;
import activities.ActivityFormBuilder;
import activities.ActivityFormSelector;
import activities.ActivityMain;
import activities.abstracts.AbstractActivity;
import activities.utilities.details.DetailsMapLoader;

import adapters.realm_adapters.AdapterEntries;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.gordonwong.materialsheetfab.AnimatedFab;
import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.gordonwong.materialsheetfab.MaterialSheetFabEventListener;

import data.DataFilter;

import database.CustomJournal;
import database.JournalCategory;
import database.LogEntry;
import database.SavedLocation;

import dialogs.FullScreenDialog;
import dialogs.editors.DialogFormEditor;
import dialogs.editors.DialogLocationEditor;
import dialogs.misc.entry_list.DialogCalendarSelector;
import dialogs.misc.entry_list.DialogListMode;
import dialogs.misc.filters.DialogEntryFilter;
import dialogs.misc.filters.DialogSort;
import dialogs.misc.settings.DialogSettings;
import dialogs.misc.settings.misc.DialogCalendarView;
import dialogs.misc.settings.misc.DialogFactory;

import interfaces.callbacks.MultiSelectCallback;
import interfaces.listeners.ActivityResultListener;
import interfaces.listeners.location_listeners.LocationSetListener;

import io.nlopez.smartlocation.SmartLocation;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.exceptions.RealmFileException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kiosk.dialogs.kiosk_settings.DialogKioskSettings;
import kiosk.utilities.KioskFABHelper;

import mirovan.tpsllc.peiggs.mirovan.R;

import subscriptions.DialogSubscribe;

import utilities.app.BaseApp;
import utilities.io.BackupRestoreUtils;
import utilities.io.ExportImportUtils;
import utilities.io.ExportReadable;
import utilities.io.GoogleDriveRESTApi;
import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;
import utilities.misc.EventPresenter;
import utilities.misc.PermissionRequest;

import views.RevealFAB;
import views.ShowcaseView;

import static android.app.Activity.RESULT_OK;

public class FragmentEntryList extends Fragment implements View.OnClickListener, GoogleMap.OnMarkerClickListener, LocationListener, OnMapReadyCallback, LocationSetListener {
    /**
     * Request codes kept in CONNECTION_MODE. The 1xx values are imports, 2xx are exports and 3xx
     * are Drive operations. Each flow sets one of them before it calls GoogleDriveRESTApi, and
     * onActivityResult passes the same value back to handleSignInResult, readFile or writeFile so
     * the result is handled for that operation.
     */
    public static final int IMPORT_ENTRY_CODE = 101;
    public static final int IMPORT_FORM_CODE = 102;
    public static final int IMPORT_ATTACHMENT_CODE = 104;
    public static final int IMPORT_LIST_CODE = 105;

    public static final int EXPORT_ENTRY_CODE = 201;
    public static final int EXPORT_FORM_CODE = 202;
    public static final int EXPORT_BACKUP_CODE = 203;
    public static final int EXPORT_ATTACHMENT_CODE = 204;

    public static final int DRIVE_EXPORT_CODE = 301;
    public static final int DRIVE_IMPORT_CODE = 302;
    public static final int DRIVE_EXPORT_CSV_CODE = 303;
    public static final int DRIVE_EXPORT_TXT_CODE = 304;

    /**
     * Written by showFAB and hideFAB. It is public and static, so it reflects the last call from
     * any instance.
     */
    public static boolean isFabShowing = true;
    /**
     * This is static and private. onStop sets it back to true, so location updates are
     * registered again after the fragment restarts.
     */
    private static boolean isLocationRequested = true;

    /**
     * Entries picked during multi-select. onListItemClick, longClickEntry and selectAll add to it;
     * bulkDelete, pinEntryToTop and getSelectionResults read it. The list object is final, so
     * every reset goes through clear() and any holder of a reference sees the change.
     */
    public final ArrayList<LogEntry> realmSelectedEntries = new ArrayList<>();
    /**
     * Replaced by loadListFirst, updateEntryList and setSort. After an async query it may be
     * unloaded until its change listener fires. It is static so that getEntries can return it
     * without an instance.
     */
    public static RealmResults<LogEntry> realmEntries; //list of entries from DB
    /**
     * Set by the Realm-wide listener registered in createList after any commit. onResume
     * re-queries the list when it is set and then clears it.
     */
    public static boolean isRealmChanged = false;
    /**
     * Assigned only in updateRealmListener when the search listener delivers loaded results. It is
     * read only while both isSearchUp and isInSearch are true.
     */
    private static RealmResults<LogEntry> realmSearchedEntries; //entries that we searched for
    // Holds the async search results until its listener has run.
    private RealmResults<LogEntry> searchResults;
    /**
     * Replaced in setListMode when the layout switches to or from grid, so other code must not
     * keep an old reference.
     */
    public AdapterEntries adapter = null;
    public GoogleDriveRESTApi googleDriveRESTApi = null;
    /**
     * Six export column switches. onActivityResult passes them unchanged to writeFile.
     */
    public boolean[] csvOptions = {true, true, true, true, true, true};
    /**
     * Stays 0 until one of the save or import methods sets it. reconnectToGoogleDrive also signs
     * in with mode 0.
     */
    public int CONNECTION_MODE = 0;
    /**
     * Gates the event pop-ups in initializeEvents, showEvent and unlockSecurityCode, and the
     * showcase hints in onCreateOptionsMenu. unlockSecurityCode sets it back to true.
     */
    public boolean isPopUpsEnabled = true;
    /**
     * When true and entries are selected, showFileCreator and saveFile export only the selection,
     * not the whole list.
     */
    public boolean isMultiSelectExport = false;
    /**
     * Set by bulkDelete when a single entry is deleted. deselectList then passes false to
     * deselectAll once and resets the flag.
     */
    public boolean isBulkDelete = false;
    /**
     * Non-null while the multi-select action mode is open. The add FAB, opt_entry and
     * handleNavClicks show a blocked snackbar instead of acting, and list taps toggle selection
     * instead of opening details.
     */
    public MultiSelectCallback multiSelectCallback = null;
    /**
     * Title string of the visible tab. onCreateOptionsMenu and onLocationChanged compare it with
     * resource strings to tell which tab is showing, so it must match R.string.list, map, calendar
     * or settings_title exactly.
     */
    public String listHeading;
    /**
     * True when the fragment was recreated from saved state. onResume uses it once to reset the
     * action bar and then clears it.
     */
    private boolean isRestoring;
    private Realm realm;
    private EntryCalendar calendar;
    private FrameLayout listFrame;
    private FrameLayout mapFrame;
    private FrameLayout calendarFrame;
    /**
     * Frame of the visible tab. handleNavClicks fades it out through transitionBottomNavigation
     * before pointing it at the new frame.
     */
    private FrameLayout currentFrame;
    /**
     * Bottom-nav item id of the visible tab. bulkDelete, getEntryPicked, selectAll and
     * pinEntryToTop use it to choose between the calendar results, the search results and
     * realmEntries.
     */
    private int lastNavigationId = R.id.btm_nav_list;
    /**
     * Created only in the kiosk flavor by setUpKioskFlavor and null otherwise. The opt_ click
     * handlers that hide the sheet are registered only there.
     */
    public MaterialSheetFab<RevealFAB> materialSheetFab;

    private GoogleMap map;
    /**
     * Maps each entry marker to its entry id so onMarkerClick can open the details screen. It is
     * cleared whenever updateMap redraws entry markers.
     */
    private HashMap<Marker, String> markerEntryIds;
    /**
     * Marker for the user's own or custom location. updateMap removes it and adds it again on each
     * call.
     */
    private Marker mapMarker = null;
    /**
     * Set when location permission is granted. The next onLocationChanged on the map tab passes it
     * as the camera-move flag and then clears it.
     */
    private boolean isLocationPermUpdate = false;
    /**
     * True after receiveLocation picks a saved location. Device fixes then stop refreshing the
     * map. The my-location action and a repeat tap on the map tab clear it.
     */
    private boolean isCustomLocation = false;
    /**
     * Search runs only while both flags are true. isSearchUp is set when the search view opens and
     * isInSearch when text changes; closing the search view clears both.
     */
    private boolean isInSearch = false;
    private boolean isSearchUp = false;
    /**
     * False until the first onResume. That first resume only sets it and skips the isRealmChanged
     * reload, because onActivityCreated has just queried the list.
     */
    private boolean isFirstRenew = false;
    /**
     * Stops a second EventPresenter from opening while one is showing. eventFinished clears it.
     */
    private boolean isEventShowing = false;
    /**
     * True during a tab crossfade. handleNavClicks ignores taps until the fade-out listener clears
     * it.
     */
    private boolean isAnimInProgress = false;
    private MenuItem menuSearch;
    private SearchView searchView;
    private MenuItem menuLocation;
    private MenuItem menuChangeDate;
    private MenuItem menuCalendarView;
    private MenuItem menuMultiSelect;
    private MenuItem menuListMode;
    private boolean isActionInProgress = false;
    /**
     * Last text from the search view's change listener. updateEntryList uses it for the search
     * query and for highlighting.
     */
    private String searchText;
    private KioskFABHelper kioskFABHelper;

    private AnimatedFab addEntryFab;

    private LocationManager locationManager;

    /**
     * Device coordinates. Code throughout treats latitude and longitude both 0 as no fix yet.
     */
    private double latitude;  //user's current latitude and longitude
    private double longitude;
    private double customLatitude;  //user's custom latitude and longitude
    private double customLongitude;
    private boolean isLocationFound = false;
    private MenuItem menuFilter;
    /**
     * Only showFileCreator ensures it is non-null.
     */
    private HashMap<String, String> filterMap = new HashMap<>();
    /**
     * Current filter settings. setFilterData replaces it, loadFilters restores it from
     * preferences, and the filter bar's clear button resets it to a new DataFilter.
     */
    private DataFilter filterData = new DataFilter();
    /**
     * Derived from whether the "sortUp" preference key exists, and changed by setSort.
     */
    private Sort sort = Sort.DESCENDING;

    /**
     * The three listeners differ only in their flags. The first refreshes the list only, the
     * second also redraws map markers, and the third stores search results and redraws the map.
     */
    private final RealmChangeListener<RealmResults<LogEntry>> realmChangeListener = newEntries -> updateRealmListener(newEntries, false, false);

    private final RealmChangeListener<RealmResults<LogEntry>> realmChangeListenerMap = newEntries -> updateRealmListener(newEntries, false, true);

    private final RealmChangeListener<RealmResults<LogEntry>> realmChangeListenerSearch = newEntries -> updateRealmListener(newEntries, true, true);

    /**
     * Data waiting to be exported. It is set before GoogleDriveRESTApi.saveFile and read by
     * writeFile in onActivityResult after the user picks where to write.
     */
    private RealmResults<LogEntry> tempRealmResults = null;
    private RealmResults<CustomJournal> tempFormRealmResults = null;
    private MenuItem menuFindLocation;
    private ActivityResultListener activityResultListener;

    /**
     * Looked up on the activity on each call instead of cached, so it follows the current layout.
     */
    private RecyclerView getListView() {
        return getNonNullActivity().findViewById(R.id.entry_list);
    }

    // blocks repeated taps on actions for a second
    private void actionClicked() {
        // Callers check isActionInProgress before acting. The Handler posts to the thread that
        // created it, and the flag is cleared there 1000 ms later.
        isActionInProgress = true;
        new Handler().postDelayed(() -> {
            try {
                isActionInProgress = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, 1000);
    }

    /**
     * Not added in the kiosk flavor. A swipe opens ActivityEntry for the swiped entry's form, with
     * "edit" true for a START swipe and false for an END swipe.
     */
    private void addSwipeToList() {
        if (!BaseApp.isKiosk) {
            ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Drag flags are 0 and swipe flags cover both horizontal directions, so rows
                    // can be swiped but not reordered by dragging.
                    return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
                    return true;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                    int position = viewHolder.getBindingAdapterPosition();
                    Intent intent = new Intent(getNonNullActivity(), ActivityEntry.class);
                    // The adapter position indexes the search results while search is active and
                    // realmSearchedEntries is set, and the full list otherwise. Both must be in
                    // the same order as the adapter's rows.
                    LogEntry log = (isSearchUp && isInSearch && realmSearchedEntries != null ? realmSearchedEntries : getEntries()).get(position);
                    intent.putExtra("journalType", log.getType());
                    intent.putExtra("formID", log.getId());
                    if (i == ItemTouchHelper.START) {
                        intent.putExtra("edit", true); // true means Edit Entry
                    } else if (i == ItemTouchHelper.END) {
                        intent.putExtra("edit", false); // false means Make Entry
                    }
                    startActivity(intent);
                    // Rebinding the row brings the swiped view back into place after the new
                    // screen is started.
                    adapter.notifyItemChanged(position);
                }
            };

            ItemTouchHelper helper = new ItemTouchHelper(callback);
            helper.attachToRecyclerView(getListView());
        }
    }

    /**
     * Does nothing unless multi-select is active. It deletes the selected entries in one
     * transaction, keeps detached copies for an undo snackbar, and then ends multi-select on
     * success or failure.
     */
    private void bulkDelete() {
        if (multiSelectCallback != null) {
            try {
                RealmResults<LogEntry> results;
                // Uses the same result set as getEntryPicked, so positions below match the rows
                // the user saw.
                if (lastNavigationId == R.id.btm_nav_calendar) {
                    results = calendar.getResults();
                } else if (isSearchUp && isInSearch) {
                    results = realmSearchedEntries;
                } else {
                    results = realmEntries;
                }

                realm.beginTransaction();
                // Works on a copy so that changes to realmSelectedEntries during the loop cannot
                // affect the iteration.
                ArrayList<LogEntry> toDelete = new ArrayList<>(realmSelectedEntries);
                ArrayList<LogEntry> deletedCopies = new ArrayList<>();
                // A single delete is animated with notifyItemRemoved. Several deletes fall back to
                // one notifyDataSetChanged after the commit.
                final boolean isSingle = toDelete.size() == 1;
                RealmRecyclerViewAdapter<LogEntry, RecyclerView.ViewHolder> adapterList = multiSelectCallback.getAdapter();
                int position = 0;
                for (LogEntry entry : toDelete) {
                    // Entries that are no longer valid, for example already deleted elsewhere, are
                    // skipped and get no undo copy.
                    if (entry.isValid()) {
                        // The copy must be made before deleteFromRealm, because a deleted managed
                        // object can no longer be read.
                        deletedCopies.add(realm.copyFromRealm(entry)); // kept for undo
                        if (isSingle) {
                            isBulkDelete = true;
                            // The index is read before deletion because indexOf cannot find the
                            // entry afterwards. For several deletes, position stays 0.
                            position = results.indexOf(entry);
                            adapterList.notifyItemRemoved(position);
                            adapterList.notifyItemRangeChanged(position, adapterList.getItemCount());
                        }
                        entry.deleteFromRealm();
                    }
                }
                realm.commitTransaction();
                toDelete.clear();

                if (!isSingle) {
                    adapterList.notifyDataSetChanged();
                }

                // The adapter's results already lack the deleted entries. realmSelectedEntries
                // still holds them until the end of this method, so the message count below uses
                // the count from before deletion.
                if (adapterList.getItemCount() <= 0) {
                    if (lastNavigationId == R.id.btm_nav_calendar) {
                        DialogLocationEditor.updateListVisibility(getNonNullActivity(), calendar.getList(),
                                getNonNullActivity().findViewById(R.id.empty_results_calendar), true, false);
                    } else {
                        DialogLocationEditor.updateListVisibility(getNonNullActivity(), getListView(),
                                getNonNullActivity().findViewById(R.id.empty_results_list), true, false);
                    }
                }
                // With six rows or fewer left, the FAB is shown again.
                if (adapterList.getItemCount() <= 6) {
                    showFAB();
                }

                // The plural text is used when more than one entry was selected. The selection is
                // not cleared until the end of the method.
                String message = realmSelectedEntries.size() > 1
                        ? getString(R.string.notify_deleted, getString(R.string.object_entries))
                        : getString(R.string.notify_deleted, getString(R.string.object_entry));
                // A final copy of the position for the undo lambda. It is 0 when several entries
                // were deleted.
                final int removedPosition = position;
                CommonMethods.applyFontToSnackbarAddAction(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                        message, Snackbar.LENGTH_LONG), view -> {
                    // Undo writes the saved copies back in a new transaction and then notifies
                    // both the main adapter and the calendar adapter, since either list may show
                    // them.
                    realm.beginTransaction();
                    for (LogEntry entry : deletedCopies) {
                        // The copies' tags were not deleted, so they are updated, not inserted again.
                        realm.copyToRealmOrUpdate(entry);
                    }
                    realm.commitTransaction();

                    if (isSingle) {
                        adapter.notifyItemInserted(removedPosition);
                        adapter.notifyItemRangeChanged(removedPosition, adapter.getItemCount());
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    if (calendar.adapter != null) {
                        if (isSingle) {
                            calendar.adapter.notifyItemInserted(removedPosition);
                            calendar.adapter.notifyItemRangeChanged(removedPosition, calendar.adapter.getItemCount());
                        } else {
                            calendar.adapter.notifyDataSetChanged();
                        }
                    }

                    if (lastNavigationId == R.id.btm_nav_calendar) {
                        DialogLocationEditor.updateListVisibility(getNonNullActivity(), calendar.getList(),
                                getNonNullActivity().findViewById(R.id.empty_results_calendar), true, true);
                    } else {
                        DialogLocationEditor.updateListVisibility(getNonNullActivity(), getListView(),
                                getNonNullActivity().findViewById(R.id.empty_results_list), true, true);
                    }
                    CommonMethods.applyFontToSnackbar(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                            getResources().getString(R.string.action_undone), Snackbar.LENGTH_SHORT));
                }, true);

                // Redraws all entry markers from results, a live Realm result that no longer
                // contains the deleted entries.
                updateMap(false, results);
                AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "entry_list", "Deleted bulk entries");
            } catch (Exception ex) {
                // If the failure happened inside the write, the open transaction is cancelled so
                // that the Realm is not left in write mode.
                ex.printStackTrace();
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
            }

            // Runs on both success and failure. It closes action mode, empties the selection and
            // drops the callback, so the next long press starts a fresh selection.
            if (multiSelectCallback != null) {
                multiSelectCallback.finish();
            }
            realmSelectedEntries.clear();
            multiSelectCallback = null;
        }
    }

    /**
     * Acts only when there is no device fix and no custom location. With GPS on it only reports
     * that no location was found; with GPS off the snackbar action opens the system location
     * settings.
     */
    private void checkLocationStatus() {
        if (latitude == 0 && longitude == 0 && !isCustomLocation) {
            if (isGPSEnabled(getNonNullActivity())) {
                CommonMethods.applyFontToSnackbar(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                        R.string.location_not_found, Snackbar.LENGTH_SHORT));
            } else {
                CommonMethods.applyFontToSnackbarAddAction(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                        R.string.location_service_disabled, Snackbar.LENGTH_LONG), v -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getNonNullActivity().startActivity(intent);
                }, false);
            }
        }
    }

    /**
     * The order of steps matters here. The Realm is opened before anything queries it, and the
     * calendar exists before setupBottomNav calls calendar.initializeList. The adapter exists
     * before setUpKioskFlavor may refresh it. The calendar and adapter first get whatever
     * realmEntries holds now, and loadListFirst replaces it right after.
     */
    private void createList(Bundle savedInstanceState) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        // Only the key's presence counts, not its value. setSort removes the key for descending
        // order.
        if (settings.contains("sortUp")) {
            sort = Sort.ASCENDING;
        } else {
            sort = Sort.DESCENDING;
        }
        listHeading = getNonNullActivity().getResources().getString(R.string.list);
        locationManager = (LocationManager) getNonNullActivity().getSystemService(Context.LOCATION_SERVICE);
        setHasOptionsMenu(true);

        try {
            realm = Realm.getDefaultInstance();
            realm.setAutoRefresh(true);
            // This listener is on the whole Realm, so any commit, from this screen or another,
            // marks the list for reload in onResume.
            realm.addChangeListener(element -> isRealmChanged = true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // On the first run the firstTime flag is stored and the event pop-ups are shown. On later
        // runs, failed background Drive jobs are retried instead.
        if (!PreferenceManager.getDefaultSharedPreferences(getNonNullActivity()).getBoolean("firstTime", false)) {
            setFirstTime();
        } else {
            reconnectToGoogleDrive();
        }

        calendar = new EntryCalendar(this, realmEntries, sort, savedInstanceState);
        adapter = new AdapterEntries(getNonNullActivity(), this, realmEntries, false);
        // A list_mode of 2 means a two-column grid; any other value uses a linear list.
        int listMode = settings.getInt("list_mode", 0);
        adapter.setListMode(listMode);
        addSwipeToList();
        getListView().setAdapter(adapter);
        if (listMode == 2) {
            getListView().setLayoutManager(new GridLayoutManager(getNonNullActivity(), 2));
        } else {
            getListView().setLayoutManager(new LinearLayoutManager(getNonNullActivity()));
        }

        listFrame = getNonNullActivity().findViewById(R.id.log_entries_fragment);
        mapFrame = getNonNullActivity().findViewById(R.id.map_frame);
        calendarFrame = getNonNullActivity().findViewById(R.id.calendar_fragment);
        currentFrame = listFrame;
        markerEntryIds = new HashMap<>();

        // In the kiosk flavor the view is a RevealFAB and otherwise a FloatingActionButton; both
        // send clicks to onClick.
        addEntryFab = (AnimatedFab) getNonNullActivity().findViewById(androidx.appcompat.R.id.add);
        EntryCalendar.setListScrollListener(getListView(), addEntryFab);
        if (addEntryFab != null) {
            if (BaseApp.isKiosk) {
                ((RevealFAB) addEntryFab).setOnClickListener(this);
            } else {
                ((FloatingActionButton) addEntryFab).setOnClickListener(this);
            }
        }

        setUpKioskFlavor();
        setupBottomNav();

        Intent intent = getNonNullActivity().getIntent();
        // Set by the activity that started this screen after a restore. The snackbar's undo action
        // calls restoreUndo on a new BackupRestoreUtils.
        if (intent.hasExtra("restored") && intent.getExtras() != null && intent.getExtras().getBoolean("restored")) {
            CommonMethods.applyFontToSnackbarAddAction(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                    R.string.restore_worked, Snackbar.LENGTH_LONG), view -> new BackupRestoreUtils(getNonNullActivity(), realm).restoreUndo(), true);
        }
        if (intent.hasExtra("restored_undo") && intent.getExtras() != null && intent.getExtras().getBoolean("restored_undo")) {
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                    R.string.restore_undo, Snackbar.LENGTH_LONG));
        }
    }

    /**
     * Applies only with a dark theme and a non-null drawable. mutate() gives this drawable its own
     * state, so the tint does not spread to other users of the same resource.
     */
    public static void darkModeFab(Context context, Drawable fabDrawable) {
        if (AbstractActivity.Companion.isDarkTheme() && fabDrawable != null) {
            DrawableCompat.setTint(DrawableCompat.wrap(fabDrawable.mutate()), CommonMethods.getColor(context, R.attr.background_1));
        }
    }

    /**
     * The selection must be turned into results before finishCABSelection, because that call
     * clears realmSelectedEntries.
     */
    private void getCABSelectionResults() {
        tempRealmResults = getSelectionResults();
        finishCABSelection();
    }

    /**
     * The result has one id per matching category, not one per name. Names with no match are
     * dropped, and no match at all gives an empty array.
     */
    private String[] getCategoryIDs(String[] categoryNames) {
        RealmResults<JournalCategory> categories = realm.where(JournalCategory.class).in("category", categoryNames).findAll();
        String[] ids = new String[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            ids[i] = categories.get(i).getId();
        }
        return ids;
    }

    public static RealmResults<LogEntry> getEntries() {
        return realmEntries;
    }

    /**
     * Picks the result set by the same rules as bulkDelete. It returns null with an error toast
     * when the position is out of range; for example, with 3 entries, position 3 gives the toast.
     * It returns null without a toast when the results are null or invalid.
     */
    private LogEntry getEntryPicked(int position) {
        RealmResults<LogEntry> entries;
        if (lastNavigationId == R.id.btm_nav_calendar) {
            entries = calendar.getResults();
        } else if (isSearchUp && isInSearch) {
            entries = realmSearchedEntries;
        } else {
            entries = realmEntries;
        }

        if (entries != null && entries.isValid()) {
            if (entries.size() > position && position >= 0) {
                return entries.get(position);
            }
            Toast.makeText(getNonNullActivity(), R.string.general_error, Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * isFabShowing is set either way. In kiosk mode the FAB stays visible while the sheet is open.
     */
    private void hideFAB() {
        isFabShowing = false;
        if (BaseApp.isKiosk) {
            if (materialSheetFab != null && !materialSheetFab.isSheetVisible()) {
                addEntryFab.hide();
            }
        } else {
            addEntryFab.hide();
        }
    }

    /**
     * Stores now under last_time and last_rate_time with a synchronous commit before the first
     * EventPresenter is created.
     */
    private void initializeEvents() {
        if (isPopUpsEnabled) {
            long now = System.currentTimeMillis();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity()).edit();
            editor.putLong("last_time", now);
            editor.putLong("last_rate_time", now);
            editor.commit();

            isEventShowing = true;
            new EventPresenter(getNonNullActivity(), this);
        }
    }

    /**
     * Returns false when no LocationManager service is available.
     */
    private boolean isGPSEnabled(final Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The adapter gets the new results even when the fragment is detached. List and empty-view
     * visibility are updated only while the fragment is added.
     */
    private void listRenew(final RealmResults<LogEntry> newItems) {
        adapter.updateList(newItems);
        if (isAdded()) {
            if (!newItems.isEmpty() && adapter != null) {
                if (BaseApp.isKiosk) {
                    getNonNullActivity().findViewById(R.id.empty_results_list_button).setVisibility(View.GONE);
                }
                DialogLocationEditor.updateListVisibility(getNonNullActivity(), getListView(),
                        getNonNullActivity().findViewById(R.id.empty_results_list), isSearchUp && isInSearch, true);
            } else {
                DialogLocationEditor.updateListVisibility(getNonNullActivity(), getListView(),
                        getNonNullActivity().findViewById(R.id.empty_results_list), false, false);
            }
        }

        if (getNonNullActivity() == null) {
            updateEntryList(true);
        }
    }

    /**
     * Restores the filter JSON that setFilterData saved. isLoadedLocally is true, so nothing is
     * saved again and no query runs here; onActivityCreated calls updateEntryList right after.
     */
    private void loadFilters() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        if (settings.contains("filters")) {
            try {
                filterData = new Gson().fromJson(settings.getString("filters", ""), DataFilter.class);
                setFilterData(filterData, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The first, synchronous load. It applies only the type blacklist, not the saved filters, then
     * updates the map, the list and the calendar. RealmFileException is reported as a lack of
     * space; if the Realm is still null, a general error toast is shown.
     */
    private void loadListFirst() {
        if (realm == null) {
            try {
                Realm.init(getNonNullActivity());
                realm = Realm.getDefaultInstance();
            } catch (RealmFileException ex) {
                Toast.makeText(getNonNullActivity(), R.string.no_space, Toast.LENGTH_LONG).show();
            }
        }

        if (realm != null) {
            RealmQuery<LogEntry> query = realm.where(LogEntry.class);
            // BlackList holds form types whose entries are excluded. The set is copied to an array
            // for Realm's in().
            Set<String> blackSet = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity()).getStringSet("BlackList", new HashSet<>());
            if (blackSet != null) {
                ArrayList<String> blackArray = new ArrayList<>(blackSet);
                int size = blackArray.size();
                if (size > 0) {
                    String[] retArr = new String[size];
                    for (int i = 0; i < size; i++) {
                        retArr[i] = blackArray.get(i);
                    }
                    query.not().in("type", retArr);
                }
            }

            // A synchronous query, so the results are loaded at once, unlike the async queries in
            // updateEntryList and setSort.
            realmEntries = query.findAllSorted("date", sort);
            updateMap(true, realmEntries);
            listRenew(realmEntries);
            calendar.setRealmQuery(realmEntries, sort);
        } else {
            Toast.makeText(getNonNullActivity(), R.string.general_error, Toast.LENGTH_LONG).show();
        }
    }

    // retries uploads or backups that failed while the app was in the background
    private void reconnectToGoogleDrive() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        boolean isUploadFailed = settings.getBoolean("failed_scheduled_upload", false);
        boolean isBackupFailed = settings.getBoolean("failed_auto_backup", false);
        // Both failure flags are cleared as soon as the retry starts. Each failed job is then
        // pushed again through BaseApp.
        if (isUploadFailed || isBackupFailed) {
            googleDriveRESTApi = new GoogleDriveRESTApi();
            googleDriveRESTApi.signIn(getNonNullActivity(), false, 0);

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("failed_auto_backup", false);
            editor.putBoolean("failed_scheduled_upload", false);
            editor.apply();

            BaseApp app = (BaseApp) getNonNullActivity().getApplication();
            if (isBackupFailed) {
                app.pushAutoBackup();
            }
            if (isUploadFailed) {
                app.pushUpload();
            }
        }
    }

    /**
     * Runs only with location permission (or below Android M), a LocationManager and the
     * isLocationRequested flag set. With Wi-Fi, the network provider is preferred and GPS is the
     * fallback; without Wi-Fi only GPS is used. Updates come at most every 300000 ms (5 minutes)
     * and after 100 m of movement.
     */
    private void requestLocationUpdate() {
        if ((ContextCompat.checkSelfPermission(getNonNullActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && locationManager != null && isLocationRequested) {
            // The flag is cleared before registering. Later calls, including the one from
            // onProviderEnabled, do nothing until onStop.
            isLocationRequested = false;
            // Once a fix has been found no new registration happens, but the flag above has
            // already been cleared.
            if (!isLocationFound) {
                if (CommonMethods.isWifiAvailable(getNonNullActivity())) {
                    if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000, 100, this);
                    } else if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300000, 100, this);
                    }
                } else if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300000, 100, this);
                }
            }
        }
    }

    /**
     * Called only on the first run, as decided in createList.
     */
    private void setFirstTime() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity()).edit();
        editor.putBoolean("firstTime", true);
        editor.apply();
        initializeEvents();
    }

    /**
     * Kiosk flavor only. The helper is created once per fragment instance, and the list is redrawn
     * when the helper reports premium. A sheet opened during multi-select first finishes the
     * action mode.
     */
    private void setUpKioskFlavor() {
        if (BaseApp.isKiosk) {
            View sheetView = getNonNullActivity().findViewById(R.id.fab_sheet);
            View overlay = getNonNullActivity().findViewById(R.id.overlay);
            int sheetColor = CommonMethods.getColor(getNonNullActivity(), R.attr.background_1);
            int fabColor = CommonMethods.getColor(getNonNullActivity(), com.facebook.share.R.attr.colorAccent);
            RevealFAB revealFab = (RevealFAB) addEntryFab;

            if (kioskFABHelper == null) {
                kioskFABHelper = new KioskFABHelper(getNonNullActivity());
                kioskFABHelper.fragmentEntryList = this;
                if (kioskFABHelper.isPremium()) {
                    adapter.notifyDataSetChanged();
                }
            }

            materialSheetFab = new MaterialSheetFab<>(revealFab, sheetView, overlay, sheetColor, fabColor);
            materialSheetFab.setEventListener(new MaterialSheetFabEventListener() {
                @Override
                public void onShowSheet() {
                    if (multiSelectCallback == null) {
                        super.onShowSheet();
                        AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "kiosk_menu", "Kiosk menu opened");
                    } else {
                        multiSelectCallback.finish();
                        super.onShowSheet();
                    }
                }
            });

            View optEditKiosk = sheetView.findViewById(R.id.opt_edit_kiosk);
            View optKioskMode = sheetView.findViewById(R.id.opt_kiosk_mode);
            optEditKiosk.setOnClickListener(this);
            sheetView.findViewById(R.id.opt_entry).setOnClickListener(this);
            sheetView.findViewById(R.id.opt_make_form).setOnClickListener(this);

            // The trial and help buttons are looked up through the fragment's own view, while the
            // sheet options are looked up on the activity.
            if (getView() != null) {
                AppCompatButton btnStartTrial = getView().findViewById(R.id.btn_start_trial);
                TextView btnBeginTrial = getView().findViewById(R.id.btn_begin_trial);
                btnStartTrial.setOnClickListener(this);
                btnBeginTrial.setOnClickListener(this);
                getView().findViewById(R.id.ll_get_help).setOnClickListener(this);
                CommonMethods.legacyButton(btnStartTrial, getNonNullActivity());
            }
            optKioskMode.setOnClickListener(this);

            // A non-empty kiosk_form changes the trial button's label to start kiosk mode.
            String kioskForm = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity()).getString("kiosk_form", "");
            if (kioskForm != null && kioskForm.length() > 0) {
                ((Button) getNonNullActivity().findViewById(R.id.btn_start_trial)).setText(R.string.start_kiosk_mode);
            }
        }
    }

    /**
     * Restores the tab saved in last_navigation (0 list, 1 map, 2 calendar) by showing its frame
     * directly, without animation. The item listener is attached only after that, so the restore
     * does not run through handleNavClicks.
     */
    private void setupBottomNav() {
        BottomNavigationView bottomNavigationView = getNonNullActivity().findViewById(R.id.bottom_navigation);
        if (bottomNavigationView == null) {
            return;
        }

        int lastNavigation = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity()).getInt("last_navigation", 0);
        if (lastNavigation == 1) {
            bottomNavigationView.setSelectedItemId(R.id.btm_nav_map);
        } else if (lastNavigation == 2) {
            bottomNavigationView.setSelectedItemId(R.id.btm_nav_calendar);
        }

        if (bottomNavigationView.getSelectedItemId() == R.id.btm_nav_calendar) {
            calendar.initializeList();
            listFrame.setVisibility(View.GONE);
            mapFrame.setVisibility(View.GONE);
            calendarFrame.setVisibility(View.VISIBLE);
            currentFrame = calendarFrame;
            lastNavigationId = R.id.btm_nav_calendar;
            listHeading = getNonNullActivity().getResources().getString(R.string.calendar);
        } else if (bottomNavigationView.getSelectedItemId() == R.id.btm_nav_map) {
            requestLocationUpdate();
            ((ActivityMain) getNonNullActivity()).loadMap(getNonNullFragmentManager(), this);
            listFrame.setVisibility(View.GONE);
            calendarFrame.setVisibility(View.GONE);
            mapFrame.setVisibility(View.VISIBLE);
            currentFrame = mapFrame;
            lastNavigationId = R.id.btm_nav_map;
            listHeading = getNonNullActivity().getResources().getString(R.string.map);
        } else if (bottomNavigationView.getSelectedItemId() == R.id.btm_nav_list) {
            calendarFrame.setVisibility(View.GONE);
            mapFrame.setVisibility(View.GONE);
            listFrame.setVisibility(View.VISIBLE);
            currentFrame = listFrame;
            lastNavigationId = R.id.btm_nav_list;
        }

        try {
            // The title is set only when the back stack is empty, so a dialog fragment added with
            // addToBackStack keeps its own title.
            if (getNonNullFragmentManager().getBackStackEntryCount() == 0) {
                ActionBar actionBar = ((AppCompatActivity) getNonNullActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(listHeading);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        bottomNavigationView.setOnNavigationItemSelectedListener(item -> handleNavClicks(item.getItemId()));
    }

    /**
     * Typing stores the text and marks search as in progress, but queries run only while the
     * search view is open. Closing it restores the menu items of the current tab and clears the
     * search highlight in both adapters.
     */
    private void setupSearchView(final Menu menu) {
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        ((TextView) searchView.findViewById(com.facebook.share.R.id.search_src_text))
                .setTypeface(CommonMethods.getTypeface(getNonNullActivity(), R.attr.typeface_normal));
        // Lets the expanded search view take the full width of the action bar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                searchText = newText;
                isInSearch = true;
                if (isSearchUp) {
                    updateEntryList(false);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                FullScreenDialog.hideKeyboard(getNonNullActivity());
                return true;
            }
        });

        searchView.setOnCloseListener(() -> {
            getNonNullActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            menuFilter.setVisible(true);
            menuCalendarView.setVisible(true);
            if (lastNavigationId == R.id.btm_nav_map) {
                menuLocation.setVisible(true);
                menuFindLocation.setVisible(true);
            } else if (lastNavigationId == R.id.btm_nav_calendar) {
                menuChangeDate.setVisible(true);
                menuCalendarView.setVisible(true);
            }
            isSearchUp = false;
            isInSearch = false;
            adapter.setSearchText("");
            calendar.setSearchKeyword("");
            // Returning false lets SearchView perform its default close behavior after this
            // cleanup.
            return false;
        });
        // Opening the search view calls onClick, whose action_search branch hides the other menu
        // items.
        searchView.setOnSearchClickListener(this);

        SearchManager searchManager = (SearchManager) getNonNullActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getNonNullActivity().getComponentName()));
        } else {
            searchView.setQueryHint(getNonNullActivity().getResources().getString(R.string.search_entries));
        }
    }

    /**
     * Seeds last_time on the first call. A subscription prompt takes priority; EventPresenter is
     * shown only when promptUserToSubscribe returns false.
     */
    private void showEvent() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        SharedPreferences.Editor editor = settings.edit();
        if (settings.getLong("last_time", 0) <= 0) {
            editor.putLong("last_time", System.currentTimeMillis());
            editor.apply();
        }

        if (!isEventShowing && settings.getBoolean("firstTime", false) && isPopUpsEnabled) {
            isEventShowing = true;
            if (!DialogSubscribe.Companion.promptUserToSubscribe(getNonNullActivity(), settings)) {
                new EventPresenter(getNonNullActivity(), this);
            }
        }
    }

    private void showFAB() {
        isFabShowing = true;
        if (BaseApp.isKiosk) {
            if (materialSheetFab != null && !materialSheetFab.isSheetVisible()) {
                addEntryFab.show();
            }
        } else {
            addEntryFab.show();
        }
    }

    /**
     * Chooses what is exported. A multi-select export sends the selection. With filters active,
     * entries get a choice between all and filtered, and forms get the form picker. Without
     * filters, all of realmEntries are exported, or a snackbar says there is nothing to export.
     */
    private void showFileCreator(boolean isEntries) {
        if (filterMap == null) {
            filterMap = new HashMap<>();
        }

        if (isMultiSelectExport && realmSelectedEntries.size() > 0) {
            getCABSelectionResults();
            googleDriveRESTApi = new GoogleDriveRESTApi();
            googleDriveRESTApi.saveFile(getNonNullActivity(), CONNECTION_MODE);
        } else if (filterData.isFiltered) {
            if (isEntries) {
                showFilterExportDialog();
            } else {
                ExportImportUtils.showFormPickerDialog(getNonNullActivity(), this, realm, false);
            }
        } else if (isEntries) {
            tempRealmResults = realmEntries;
            if (tempRealmResults.size() > 0) {
                googleDriveRESTApi = new GoogleDriveRESTApi();
                googleDriveRESTApi.saveFile(getNonNullActivity(), CONNECTION_MODE);
            } else {
                CommonMethods.applyFontToSnackbar(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(android.R.id.content),
                        R.string.cant_export, Snackbar.LENGTH_SHORT));
            }
        } else {
            ExportImportUtils.showFormPickerDialog(getNonNullActivity(), this, realm, false);
        }
    }

    /**
     * export_all takes the entries from ExportReadable.getEntries, while export_filtered takes the
     * current realmEntries. Either way the dialog closes after the save starts.
     */
    private void showFilterExportDialog() {
        View dialogView = getNonNullActivity().getLayoutInflater().inflate(R.layout.dialog_filter_exports_options, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getNonNullActivity(), R.style.dialog_theme);
        builder.setView(dialogView);
        builder.setCustomTitle(CommonMethods.createDialogTitle(getNonNullActivity(), getNonNullActivity().getString(R.string.export)));
        AlertDialog dialog = builder.show();

        dialogView.findViewById(journald.com.techproductstrategy.www.R.id.export_all).setOnClickListener(v -> {
            tempRealmResults = ExportReadable.getEntries(getNonNullActivity());
            googleDriveRESTApi = new GoogleDriveRESTApi();
            googleDriveRESTApi.saveFile(getNonNullActivity(), CONNECTION_MODE);
            dialog.dismiss();
        });
        dialogView.findViewById(journald.com.techproductstrategy.www.R.id.export_filtered).setOnClickListener(v -> {
            tempRealmResults = realmEntries;
            googleDriveRESTApi = new GoogleDriveRESTApi();
            googleDriveRESTApi.saveFile(getNonNullActivity(), CONNECTION_MODE);
            dialog.dismiss();
        });
    }

    /**
     * Added over the whole content view and to the back stack, so Back removes it.
     */
    private void showSettingsDialog() {
        DialogSettings dialogSettings = new DialogSettings();
        dialogSettings.initialize(this);
        FragmentTransaction transaction = getNonNullActivity().getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.add(android.R.id.content, dialogSettings)
                .addToBackStack(getNonNullActivity().getResources().getString(R.string.settings_title)).commit();
    }

    /**
     * Does nothing while a selection is already active. The callback gets the list whose adapter
     * it works on and a link back to this fragment.
     */
    private void startMultiSelect(RecyclerView list) {
        if (multiSelectCallback == null) {
            multiSelectCallback = new MultiSelectCallback();
            multiSelectCallback.list = list;
            multiSelectCallback.fragmentEntryList = this;
            ((ActivityMain) getNonNullActivity()).startSupportActionMode(multiSelectCallback);
        }
    }

    /**
     * Crossfades two frames over the platform's short animation time. The incoming frame starts
     * fully transparent. setListener(null) drops any listener left from an earlier fade-out of the
     * same view, which would otherwise hide it when this fade-in ends.
     */
    private void transitionBottomNavigation(final View in, final View out) {
        isAnimInProgress = true;
        int duration = getNonNullActivity().getResources().getInteger(android.R.integer.config_shortAnimTime);

        in.setAlpha(0f);
        in.setVisibility(View.VISIBLE);
        ViewPropertyAnimator animator = in.animate().alpha(1f).setListener(null);
        animator.setDuration(duration);

        // Only the outgoing fade clears isAnimInProgress, after the frame is set to GONE.
        out.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                out.setVisibility(View.GONE);
                isAnimInProgress = false;
            }
        });
    }

    // returns true when the entry list or the map was refreshed with a new location
    private boolean updateLocationOnResume() {
        // New location updates are requested only after the map is ready.
        if (ContextCompat.checkSelfPermission(getNonNullActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (locationManager == null) {
                locationManager = (LocationManager) getNonNullActivity().getSystemService(Context.LOCATION_SERVICE);
            }
            if (map != null) {
                requestLocationUpdate();
            }
        }

        // The distance filter counts only when filtering is on and the distance is above 0.
        // Without it, a new location only moves the user's marker.
        boolean isDistanceFiltered = filterData.distance > 0 && filterData.isFiltered;

        if (CommonMethods.checkGPS(getNonNullActivity())) {
            try {
                if (locationManager == null || (ContextCompat.checkSelfPermission(getNonNullActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                    return false;
                }

                // With no fix yet, the last known GPS location is used as a starting value.
                if (longitude == 0 && latitude == 0) {
                    Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (lastKnownLocation != null) {
                        latitude = lastKnownLocation.getLatitude();
                        longitude = lastKnownLocation.getLongitude();
                    }
                }

                // The fix arrives later through the callback, so the checks below use the
                // coordinates set before it, and the callback only updates the fields.
                SmartLocation.with(getNonNullActivity()).location().oneFix().start(location -> {
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();
                });

                // No fix, or a custom location in use: nothing is refreshed and false is returned.
                if ((longitude == 0 && latitude == 0) || isCustomLocation) {
                    return false;
                }
                // Without a distance filter only the user's marker is redrawn, without moving the
                // camera. With one, the list is re-queried and true tells onResume not to reload
                // again.
                if (!isDistanceFiltered) {
                    updateMap(false, null);
                    return false;
                }
                updateEntryList(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } else {
            // With GPS off the device coordinates are reset to 0, unless a custom location is in
            // use.
            if (isCustomLocation) {
                return false;
            }
            latitude = 0;
            longitude = 0;
            if (!isDistanceFiltered) {
                // With both coordinates at 0 and no custom location, updateMap centers on 0,0 at
                // zoom 0, a whole-world view.
                updateMap(true, null);
                return false;
            }
            updateEntryList(true);
        }
        return true;
    }

    // redraws the user's marker; when entries are given, all entry markers are redrawn too
    private void updateMap(boolean updatePosition, RealmResults<LogEntry> mItems) {
        try {
            // Does nothing before onMapReady has set map. Any exception is printed and ignored.
            if (markerEntryIds != null && map != null) {
                LayoutInflater inflater = (LayoutInflater) getNonNullActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    // map.clear() also removes the user's marker, so mapMarker is nulled to avoid
                    // removing a marker that no longer exists.
                    if (mItems != null) {
                        markerEntryIds.clear();
                        map.clear();
                        mapMarker = null;
                    }
                    if (mapMarker != null) {
                        mapMarker.remove();
                    }

                    LatLng position;
                    if (isCustomLocation) {
                        position = new LatLng(customLatitude, customLongitude);
                    } else {
                        position = new LatLng(latitude, longitude);
                    }

                    Bitmap myLocationBitmap = CommonMethods.getMarkerBitmap(null, getNonNullActivity(),
                            inflater.inflate(R.layout.map_marker_my_location, null));
                    // The user's marker needs both device coordinates non-zero, or a custom
                    // location.
                    if ((latitude != 0 && longitude != 0) || isCustomLocation) {
                        mapMarker = map.addMarker(new MarkerOptions().position(position));
                        // A negative z-index keeps entry markers drawn above the user's marker.
                        mapMarker.setZIndex(-1);
                        mapMarker.setIcon(BitmapDescriptorFactory.fromBitmap(myLocationBitmap));
                        mapMarker.setTitle(getNonNullActivity().getResources().getString(R.string.my_location));
                    }

                    if (updatePosition) {
                        // The camera moves only when asked. It goes to zoom 0 with no location, or
                        // to zoom 15 around the user or the custom location.
                        if (latitude == 0 && longitude == 0 && !isCustomLocation) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 0));
                        } else {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
                        }
                    }

                    if (mItems != null) {
                        int size = mItems.size();
                        // One marker layout is inflated and reused to render every entry's bitmap.
                        View markerView = inflater.inflate(R.layout.map_marker, null);
                        for (int i = 0; i < size; i++) {
                            LogEntry entry = mItems.get(i);
                            // Invalid entries and entries that AdapterEntries reports as hidden
                            // get no marker.
                            if (entry.isValid() && !AdapterEntries.Companion.isHidden(getNonNullActivity(), entry.getId())) {
                                double entryLatitude = entry.getLatitude();
                                double entryLongitude = entry.getLongitude();
                                // An entry at exactly 0,0 is treated as having no location.
                                if (entryLatitude != 0 || entryLongitude != 0) {
                                    Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(entryLatitude, entryLongitude)));
                                    // Earlier results get a higher z-index and are drawn on top.
                                    // With 3 entries, index 0 gets 3 and index 2 gets 1.
                                    marker.setZIndex(size - i);
                                    try {
                                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(
                                                CommonMethods.getMarkerBitmap(entry.getFile(), getNonNullActivity(), markerView)));
                                        marker.setTitle(entry.getType());
                                        // Only markers whose icon and title were set are
                                        // registered for clicks.
                                        markerEntryIds.put(marker, entry.getId());
                                    } catch (NullPointerException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles an async query result and ignores it until the result is loaded. Search results are
     * also stored in realmSearchedEntries. Listeners are then removed, so each query delivers
     * once, and later database changes reach the list through isRealmChanged and onResume instead.
     */
    private void updateRealmListener(RealmResults<LogEntry> newItems, boolean isForSearch, boolean isUpdateMap) {
        if (newItems.isLoaded()) {
            PreferenceManager.getDefaultSharedPreferences(getNonNullActivity()).getString("pinned_entries", "");
            listRenew(newItems);
            if (isForSearch) {
                realmSearchedEntries = newItems;
                newItems.removeChangeListeners();
            } else {
                realmEntries.removeChangeListeners();
            }
            newItems.removeChangeListeners();
            calendar.setRealmQuery(newItems, sort);
            if (isUpdateMap) {
                updateMap(false, newItems);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isRestoring = (savedInstanceState != null);
        createList(savedInstanceState);
        loadListFirst();
        loadFilters();
        updateEntryList(false); //load from the top
    }

    /**
     * Request codes: REQUEST_CODE_SIGN_IN success completes Drive sign-in, and a failure goes to
     * the registered listener. REQUEST_CODE_READ_FILE reads the chosen file. REQUEST_CODE_WRITE_FILE
     * writes the pending export to the chosen location.
     * 1217 and 7121 go to the listener. Errors are swallowed.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        try {
            FullScreenDialog.hideKeyboard(getNonNullActivity());

            // Sign-in failures, and the 1217 and 7121 codes, go to the listener registered by
            // setActivityResultListener. Codes not handled here go to the superclass.
            switch (requestCode) {
                case GoogleDriveRESTApi.REQUEST_CODE_SIGN_IN:
                    if (resultCode == RESULT_OK && resultData != null) {
                        if (googleDriveRESTApi != null) {
                            googleDriveRESTApi.handleSignInResult(getNonNullActivity(), resultData, CONNECTION_MODE);
                        }
                    } else {
                        if (activityResultListener != null) {
                            activityResultListener.onActivityResult(requestCode, resultCode, resultData);
                        }
                    }
                    break;
                case GoogleDriveRESTApi.REQUEST_CODE_READ_FILE: {
                    if (resultCode == RESULT_OK && resultData != null) {
                        if (googleDriveRESTApi != null) {
                            googleDriveRESTApi.readFile(resultData, getNonNullActivity(), adapter, this, CONNECTION_MODE);
                        }
                    }
                    break;
                }
                case GoogleDriveRESTApi.REQUEST_CODE_WRITE_FILE: {
                    if (resultCode == RESULT_OK && resultData != null && googleDriveRESTApi != null) {
                        Uri uri = resultData.getData();
                        if (uri != null) {
                            googleDriveRESTApi.writeFile(getNonNullActivity(),
                                    uri, CONNECTION_MODE, tempRealmResults, tempFormRealmResults, csvOptions);
                        }
                    }
                    break;
                }
                case 1217:
                case 7121: {
                    if (activityResultListener != null) {
                        activityResultListener.onActivityResult(requestCode, resultCode, resultData);
                    }
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, resultData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == androidx.appcompat.R.id.add) {
            if (multiSelectCallback == null) {
                startActivity(new Intent(getNonNullActivity(), ActivityFormSelector.class));
            } else {
                CommonMethods.applyFontToSnackbar(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                        getNonNullActivity().getResources().getString(R.string.blocked_during_block_action_mode), Snackbar.LENGTH_SHORT));
            }
        } else if (id == R.id.action_search) {
            // Pan mode while searching keeps the layout from resizing under the keyboard. The
            // close listener restores resize mode.
            getNonNullActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            // isSearchUp is set before the query is cleared, so typing from here on runs
            // updateEntryList.
            isSearchUp = true;
            menuFilter.setVisible(false);
            menuFindLocation.setVisible(false);
            menuChangeDate.setVisible(false);
            menuCalendarView.setVisible(false);
            menuLocation.setVisible(false);
            searchView.setQuery("", true);
            searchView.setFocusable(true);
            searchView.requestFocusFromTouch();

            AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "entry_list", "Searched entries");
        } else if (id == R.id.opt_entry) {
            // Opens the form editor with no form data or selector. The sheet is hidden whether or
            // not the editor opened.
            if (!isActionInProgress) {
                actionClicked();
                if (multiSelectCallback == null) {
                    DialogFormEditor dialogFormEditor = new DialogFormEditor();
                    dialogFormEditor.entryList = this;
                    dialogFormEditor.setFormData(null);
                    dialogFormEditor.setFormSelector(null);
                    FragmentManager fragmentManager = getNonNullActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.add(android.R.id.content, dialogFormEditor).addToBackStack(getString(R.string.disable_journals)).commit();

                    AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "edit_survey", "Edit survey dialog opened");
                } else {
                    CommonMethods.applyFontToSnackbar(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                            getNonNullActivity().getResources().getString(R.string.blocked_during_block_action_mode), Snackbar.LENGTH_SHORT));
                }

                materialSheetFab.hideSheet();
            }
        } else if (id == R.id.opt_edit_kiosk) {
            if (kioskFABHelper != null) {
                DialogKioskSettings dialogKioskSettings = new DialogKioskSettings();
                FragmentManager fragmentManager = getNonNullActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.add(android.R.id.content, dialogKioskSettings).addToBackStack(getString(R.string.kiosk_options)).commit();

                AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "kiosk_menu", "Kiosk settings dialog opened");
            }

            materialSheetFab.hideSheet();
        } else if (id == R.id.opt_make_form) {
            // In kiosk mode this opens the form builder. Outside kiosk mode, with a helper, it
            // enters kiosk mode.
            if (!isActionInProgress) {
                actionClicked();
                if (BaseApp.isKiosk) {
                    AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "kiosk_menu", "Add new survey");
                    Intent intent = new Intent(getNonNullActivity().getApplicationContext(), ActivityFormBuilder.class);
                    startActivity(intent);
                } else if (kioskFABHelper != null) {
                    AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "entry_list", "Set up kiosk button pressed");
                    DialogSettings.Companion.enterKioskMode(getNonNullActivity(), this, false);
                }
            }
        } else if (id == R.id.btn_start_trial) {
            if (!isActionInProgress) {
                actionClicked();
                if (kioskFABHelper != null) {
                    AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "entry_list", "Set up kiosk button pressed");
                    DialogSettings.Companion.enterKioskMode(getNonNullActivity(), this, false);
                }
            }
        } else if (id == R.id.btn_begin_trial) {
            if (!isActionInProgress) {
                actionClicked();
                if (kioskFABHelper != null) {
                    AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "entry_list", "Trial button pressed");
                    DialogSettings.showSubscribeDialog(getNonNullActivity());
                }
            }
        } else if (id == R.id.ll_get_help) {
            AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "entry_list", "Help link pressed");
            DialogSettings.Companion.goToURL(getNonNullActivity(), getNonNullActivity().getResources().getString(R.string.help_url));
        } else if (id == R.id.opt_kiosk_mode) {
            if (!isActionInProgress) {
                actionClicked();
                if (kioskFABHelper != null) {
                    DialogSettings.Companion.enterKioskMode(getNonNullActivity(), this, false);
                }
                materialSheetFab.hideSheet();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_actionbar, menu);

        menuFilter = menu.findItem(R.id.action_filter);
        menuSearch = menu.findItem(R.id.action_search);
        menuLocation = menu.findItem(R.id.action_edit_location);
        menuChangeDate = menu.findItem(R.id.action_date_change);
        menuCalendarView = menu.findItem(R.id.action_calendar_view);
        menuFindLocation = menu.findItem(R.id.action_my_location);
        menuMultiSelect = menu.findItem(R.id.action_multi_select);
        menuListMode = menu.findItem(R.id.action_list_mode);

        setupSearchView(menu);

        //update visibility accordingly, based on what fragment we're in
        if (listHeading.equals(getNonNullActivity().getResources().getString(R.string.list))) {
            menuFilter.setVisible(true);
            menuSearch.setVisible(true);
            menuFindLocation.setVisible(false);
            menuChangeDate.setVisible(false);
            menuCalendarView.setVisible(true);
            menuLocation.setVisible(false);
            menuMultiSelect.setVisible(true);
            menuListMode.setVisible(true);
        } else if (listHeading.equals(getNonNullActivity().getResources().getString(R.string.map))) {
            menuFilter.setVisible(true);
            menuSearch.setVisible(true);
            menuFindLocation.setVisible(true);
            menuChangeDate.setVisible(false);
            menuCalendarView.setVisible(true);
            menuLocation.setVisible(true);
            menuLocation.setVisible(true);
            menuMultiSelect.setVisible(false);
            menuListMode.setVisible(false);
        } else if (listHeading.equals(getNonNullActivity().getResources().getString(R.string.settings_title))) {
            menuFilter.setVisible(false);
            menuSearch.setVisible(false);
            menuFindLocation.setVisible(false);
            menuChangeDate.setVisible(false);
            menuCalendarView.setVisible(false);
            menuLocation.setVisible(false);
            menuMultiSelect.setVisible(false);
            menuListMode.setVisible(false);
        } else if (listHeading.equals(getNonNullActivity().getResources().getString(R.string.calendar))) {
            menuFilter.setVisible(true);
            menuSearch.setVisible(true);
            menuFindLocation.setVisible(false);
            menuChangeDate.setVisible(true);
            menuCalendarView.setVisible(true);
            menuLocation.setVisible(false);
            menuMultiSelect.setVisible(true);
            menuListMode.setVisible(false);
        }

        if (BaseApp.isKiosk) {
            menuSearch.setVisible(false);
        }

        if (realmEntries.isValid()) {
            // With no entries, the showcase points at the add button. With at least six rows, it
            // points at an entry row instead.
            if (realmEntries.size() == 0) {
                //SHOWCASE: Add entry
                if (isPopUpsEnabled && !BaseApp.isKiosk) {
                    ShowcaseView.showcaseCircle(getNonNullActivity(),
                            androidx.appcompat.R.id.add,
                            getNonNullActivity().getString(R.string.showcase_main_msg_1),
                            getNonNullActivity().getString(R.string.showcase_main_id_1),
                            false,
                            0, null, true);
                }
            } else {
                if (adapter.getItemCount() >= 6) {
                    //SHOWCASE: Show your first entry
                    try {
                        ShowcaseView.showcaseSquare(getNonNullActivity(),
                                R.id.ll_entry,
                                getNonNullActivity().getString(R.string.showcase_main_msg_2),
                                getNonNullActivity().getString(R.string.showcase_main_id_2),
                                false,
                                0, null, true, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ((ActivityMain) getNonNullActivity()).setListFragment(this);
        return inflater.inflate(R.layout.fragment_log_entry, container, false);
    }

    @Override
    public void onDestroy() {
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }

        if (BaseApp.isKiosk && kioskFABHelper != null && kioskFABHelper.billingConnection != null) {
            getNonNullActivity().unbindService(kioskFABHelper.billingConnection);
        }
        super.onDestroy();
    }

    /**
     * With multi-select open, a tap toggles the entry's selection, and a count of 0 ends the
     * action mode. Otherwise it opens the details screen for the tapped entry. Hidden entries open
     * the subscribe dialog instead when a kiosk helper exists.
     */
    public void onListItemClick(final int mPosition, AdapterEntries.Holder holder, boolean isCalendar) {
        LogEntry log = getEntryPicked(mPosition);

        if (log != null) {
            if (multiSelectCallback != null) {
                boolean isSelect = !adapter.isEntrySelected(log);
                adapter.selectHolder(holder, isSelect, log.getId());

                if (isSelect) {
                    if (!realmSelectedEntries.contains(log)) {
                        realmSelectedEntries.add(log);
                    }
                } else {
                    // Re-resolves the position, which gives the same entry as log.
                    realmSelectedEntries.remove(getEntryPicked(mPosition));
                }

                int count = realmSelectedEntries.size();
                multiSelectCallback.setCount(count);

                if (count == 0) {
                    multiSelectCallback.finish();
                    realmSelectedEntries.clear();
                    multiSelectCallback = null;
                }
            } else {
                adapter.selectHolder(holder, false, log.getId());
                if (!isActionInProgress) {
                    actionClicked();
                    Intent intent = new Intent(getNonNullActivity(), ActivityEntryDetails.class);
                    Bundle bundle = new Bundle();

                    // Calendar taps take the id from the calendar adapter's entries; other taps
                    // index the search results or the full list.
                    RealmResults<LogEntry> entries = isSearchUp && isInSearch && realmSearchedEntries != null ? realmSearchedEntries : realmEntries;
                    if (entries.isValid() && mPosition <= entries.size() && !entries.isEmpty()) {
                        String id;
                        if (isCalendar) {
                            RealmResults<LogEntry> calendarEntries = calendar.adapter.getEntries();
                            if (calendarEntries != null) {
                                id = calendarEntries.get(mPosition).getId();
                            } else {
                                id = "";
                            }
                        } else {
                            id = entries.get(mPosition).getId();
                        }

                        // For a calendar list with null entries the id is empty, and it is checked
                        // with isHidden like any other id.
                        if (!AdapterEntries.Companion.isHidden(getNonNullActivity(), id)) {
                            bundle.putCharSequence("id", id);
                            intent.putExtras(bundle);
                            startActivity(intent); //go to details
                        } else {
                            if (kioskFABHelper != null) {
                                DialogSettings.showSubscribeDialog(getNonNullActivity());
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        double oldLat = latitude;
        double oldLong = longitude;
        latitude = 0;
        longitude = 0;

        if (CommonMethods.checkGPS(getNonNullActivity())) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        boolean isDistanceFiltered = false;
        if (filterData.isFiltered && filterData.distance > 0) {
            isDistanceFiltered = true;
        }

        if ((latitude != 0 || longitude != 0) && !isCustomLocation) {
            isLocationFound = true;

            if (!(oldLat == 0 && oldLong == 0)) {
                if (listHeading.equals(getNonNullActivity().getResources().getString(R.string.map))) {
                    if (isDistanceFiltered) {
                        updateEntryList(isLocationPermUpdate);
                    } else {
                        updateMap(isLocationPermUpdate, null);
                    }
                    if (isLocationPermUpdate) {
                        isLocationPermUpdate = false;
                    }
                } else {
                    if (isDistanceFiltered) {
                        updateEntryList(true);
                    } else {
                        updateMap(true, null);
                    }
                }
            } else if (isDistanceFiltered) {
                updateEntryList(true);
            } else {
                updateMap(true, null);
            }
        }

        // With GPS off, no fix and no custom location, views are refreshed with the zeroed
        // coordinates.
        if (latitude == 0 && longitude == 0 && !isCustomLocation) {
            if (isDistanceFiltered) {
                updateEntryList(true);
            } else {
                updateMap(true, null);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        DetailsMapLoader.INSTANCE.setMapTheme(getNonNullActivity(), map);

        View rl_map_box = getNonNullActivity().findViewById(R.id.map_box);
        rl_map_box.startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_map_load));
        rl_map_box.setVisibility(View.VISIBLE);

        map.setOnMarkerClickListener(this);
        updateMap(true, adapter.getEntries());
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        if (marker.getTitle().equals(getNonNullActivity().getResources().getString(R.string.location_current))) {
            return false;
        }
        String id = markerEntryIds.get(marker);
        if (id != null) {
            Intent intent = new Intent(getNonNullActivity(), ActivityEntryDetails.class);
            intent.putExtra("id", id);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItem = item.getItemId();

        if (menuItem == R.id.action_filter) {
            DialogEntryFilter dialogFilters = new DialogEntryFilter();
            dialogFilters.setFilterData(filterData.copy());
            dialogFilters.setLogEntriesFragment(this);
            FragmentManager fragmentManager1 = getNonNullActivity().getSupportFragmentManager();
            FragmentTransaction transaction1 = fragmentManager1.beginTransaction();
            transaction1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction1.add(android.R.id.content, dialogFilters).addToBackStack(getResources().getString(R.string.filter_entries)).commit();
        } else if (menuItem == R.id.action_edit_location) {
            DialogLocationEditor dialogLocationEditor = new DialogLocationEditor();
            dialogLocationEditor.isSelectScreen = true;
            dialogLocationEditor.setLocationSetListener(this);
            getNonNullFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .add(android.R.id.content, dialogLocationEditor).addToBackStack(getString(dialogLocationEditor.getTitleID())).commit();
        } else if (menuItem == R.id.action_my_location) {
            // Switches back to device coordinates, recenters the map and reports whether a fix
            // exists.
            isCustomLocation = false;
            updateMap(true, null);
            if (latitude == 0 && longitude == 0) {
                CommonMethods.applyFontToSnackbar(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                        R.string.location_not_found, Snackbar.LENGTH_SHORT));
            } else {
                CommonMethods.applyFontToSnackbar(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                        R.string.set_map_to_your_location, Snackbar.LENGTH_SHORT));
            }
        } else if (menuItem == R.id.action_sort) {
            try {
                DialogSort dialogSort = new DialogSort();
                dialogSort.initialize(sort, this);

                dialogSort.show(getNonNullFragmentManager(), "Sort");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (menuItem == R.id.action_date_change) {
            DialogCalendarSelector dialogCalendarSelector = new DialogCalendarSelector();
            dialogCalendarSelector.setCalenderView(calendar);
            dialogCalendarSelector.preloadDate(calendar.getMonth(), calendar.getYear());
            dialogCalendarSelector.show(getNonNullFragmentManager(), "CalendarSelector");
        } else if (menuItem == R.id.action_edit_forms) {
            showSettingsDialog();
        } else if (menuItem == R.id.action_wizard) {
            DialogFactory.Factory.showKioskWizardDialog(getNonNullActivity(), this);
        } else if (menuItem == R.id.action_multi_select) {
            // On the calendar tab, multi-select works on the calendar's list instead of the main
            // list.
            RecyclerView list = getListView();
            if (lastNavigationId == R.id.btm_nav_calendar) {
                list = calendar.getList();
            }

            if (list != null) {
                startMultiSelect(list);
            }
        } else if (menuItem == R.id.action_help) {
            DialogSettings.Companion.goToURL(getNonNullActivity(), getNonNullActivity().getResources().getString(R.string.help_url));
        } else if (menuItem == R.id.action_list_mode) {
            DialogListMode dialogListMode = new DialogListMode();
            dialogListMode.initialize(this);
            dialogListMode.show(getNonNullFragmentManager(), getString(R.string.list_mode));
        } else if (menuItem == R.id.action_calendar_view) {
            DialogCalendarView.Companion.showDialog(getNonNullActivity(), false);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProviderDisabled(String provider) {
        latitude = 0;
        longitude = 0;

        if (filterData.isFiltered && filterData.distance > 0) {
            updateEntryList(true);
        } else {
            updateMap(true, null);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if ((ContextCompat.checkSelfPermission(getNonNullActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                locationManager = (LocationManager) getNonNullActivity().getSystemService(Context.LOCATION_SERVICE);
                requestLocationUpdate();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // LOCATION_PERMISSION matches the permission request made when switching to the map tab.
        if (requestCode == PermissionRequest.LOCATION_PERMISSION) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                isLocationPermUpdate = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isRestoring) {
            ActionBar actionBar = ((AppCompatActivity) getNonNullActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(listHeading);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            }
            isRestoring = false;
        }

        if (!BaseApp.isKiosk && addEntryFab != null) {
            darkModeFab(getNonNullActivity(), ((FloatingActionButton) addEntryFab).getDrawable());
        }

        showEvent();
        boolean found = updateLocationOnResume();
        if (!isFirstRenew || found) {
            isFirstRenew = true;
        } else {
            if (isRealmChanged) {
                updateEntryList(false);
                isRealmChanged = false;
            }
        }

        try {
            FullScreenDialog.hideKeyboardAfterDelay(getNonNullActivity());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putInt("cal_month", calendar.getMonth());
            outState.putInt("cal_year", calendar.getYear());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (realm != null && !realm.isClosed()) {
            return;
        }
        try {
            realm = Realm.getDefaultInstance();
            realm.setAutoRefresh(true);
        } catch (java.lang.IllegalStateException ex) {
            ex.printStackTrace();
            Realm.init(getNonNullActivity().getApplicationContext());
            realm = Realm.getDefaultInstance();
            realm.setAutoRefresh(true);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onStop() {
        if ((ContextCompat.checkSelfPermission(getNonNullActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        } else {
            locationManager.removeUpdates(this);
        }
        isLocationRequested = true;
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerForContextMenu(getListView());

        if (savedInstanceState != null) { // returning from killed App
            ActionBar actionBar = ((AppCompatActivity) getNonNullActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(listHeading);
                actionBar.setHomeAsUpIndicator(null);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }
    }

    /**
     * Only notifies the adapter that each selected row moved to position 0; no entry field is
     * written here. Indexes come from the current tab's result set, and each move is applied in
     * selection order.
     */
    public void pinEntryToTop() {
        ArrayList<LogEntry> pinnedEntries = new ArrayList<>(realmSelectedEntries);
        RealmResults<LogEntry> entries = lastNavigationId == R.id.btm_nav_calendar ? calendar.getResults()
                : isSearchUp && isInSearch ? realmSearchedEntries : realmEntries;
        for (LogEntry entry : pinnedEntries) {
            int index = entries.indexOf(entry);
            adapter.notifyItemMoved(index, 0);
        }
        CommonMethods.applyFontToSnackbar(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                R.string.entry_pinned, Snackbar.LENGTH_SHORT));
    }

    @Override
    public void receiveLocation(SavedLocation location) {
        customLatitude = location.getLatitude();
        customLongitude = location.getLongitude();
        isCustomLocation = true;
        updateMap(true, null);
        CommonMethods.applyFontToSnackbar(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                R.string.loc_changed, Snackbar.LENGTH_SHORT));
    }

    public void clearCheckedEntries() {
        realmSelectedEntries.clear();
    }

    /**
     * Posts bulkDelete to this thread's looper, so the delete runs after the current callback
     * returns.
     */
    public void deleteSelected() {
        try {
            final FragmentEntryList entryList = this;
            Handler handler = new Handler();
            handler.post(() -> entryList.bulkDelete());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the selection and the adapter's highlights. The callback is dropped only when it has
     * a list.
     */
    public void deselectList() {
        if (multiSelectCallback != null) {
            try {
                if (multiSelectCallback.list != null) {
                    RealmRecyclerViewAdapter<LogEntry, RecyclerView.ViewHolder> adapterList = multiSelectCallback.getAdapter();
                    realmSelectedEntries.clear();
                    if (adapterList != null) {
                        adapter.deselectAll(adapterList, !isBulkDelete);
                        if (isBulkDelete) {
                            isBulkDelete = false;
                        }
                    }
                    multiSelectCallback = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void eventFinished() {
        isEventShowing = false;
    }

    /**
     * CONNECTION_MODE is set to the form export code before saving, and forms may be null.
     */
    public void exportChosenForms(@Nullable RealmResults<CustomJournal> forms) {
        CONNECTION_MODE = EXPORT_FORM_CODE;
        tempFormRealmResults = forms;
        googleDriveRESTApi = new GoogleDriveRESTApi();
        googleDriveRESTApi.saveFile(getNonNullActivity(), CONNECTION_MODE);
    }

    /**
     * Needs an active multiSelectCallback. The selection is cleared before finish, and
     * deselectList then resets the highlights.
     */
    public void finishCABSelection() {
        realmSelectedEntries.clear();
        multiSelectCallback.finish();
        deselectList();
    }

    public DataFilter getFilterData() {
        return filterData;
    }

    /**
     * Returns getActivity() as is, which is null while the fragment is not attached.
     */
    public FragmentActivity getNonNullActivity() {
        return getActivity();
    }

    public FragmentManager getNonNullFragmentManager() {
        return getFragmentManager();
    }

    /**
     * Re-queries the selected entries by id to get Realm results for export. The results come back
     * unsorted, not in selection order.
     */
    public RealmResults<LogEntry> getSelectionResults() {
        String[] ids = new String[realmSelectedEntries.size()];
        for (int i = 0; i < realmSelectedEntries.size(); i++) {
            ids[i] = realmSelectedEntries.get(i).getId();
        }
        return realm.where(LogEntry.class).in("id", ids).findAll();
    }

    /**
     * Returns true only when the tab actually changed, which lets BottomNavigationView mark the
     * item. A repeat tap scrolls the list or calendar to the top, or recenters the map. Every tap
     * is blocked with a snackbar while multi-select is open.
     */
    public boolean handleNavClicks(int id) {
        if (multiSelectCallback == null) {
            if (!isAnimInProgress && id != lastNavigationId) {
                BottomNavigationView bottomNavigationView = getNonNullActivity().findViewById(R.id.bottom_navigation);
                Menu menuBottom = bottomNavigationView.getMenu();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
                SharedPreferences.Editor editor = settings.edit();

                if (id == R.id.btm_nav_list) {
                    lastNavigationId = R.id.btm_nav_list;
                    transitionBottomNavigation(listFrame, currentFrame);
                    currentFrame = listFrame;

                    showFAB();
                    if (menuFilter != null) {
                        menuFilter.setVisible(true);
                    }
                    if (menuSearch != null) {
                        menuSearch.setVisible(true);
                    }
                    if (menuLocation != null) {
                        menuLocation.setVisible(false);
                    }
                    if (menuFindLocation != null) {
                        menuFindLocation.setVisible(false);
                    }
                    if (menuListMode != null) {
                        menuListMode.setVisible(true);
                    }
                    if (menuChangeDate != null) {
                        menuChangeDate.setVisible(false);
                    }
                    if (menuCalendarView != null) {
                        menuCalendarView.setVisible(true);
                    }
                    if (menuMultiSelect != null) {
                        menuMultiSelect.setVisible(true);
                    }

                    ActionBar actionBar = ((AppCompatActivity) getNonNullActivity()).getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setTitle(R.string.list);
                    }

                    listHeading = getNonNullActivity().getResources().getString(R.string.list);
                    AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "entry_list", "Navigated to list");

                    menuBottom.findItem(id).setChecked(true);
                    // The stored index is what setupBottomNav restores on the next start.
                    editor.putInt("last_navigation", 0);
                    editor.apply();

                    adapter.notifyDataSetChanged();
                    if (adapter.getItemCount() == 0) {
                        getListView().setVisibility(View.GONE);
                        getNonNullActivity().findViewById(R.id.empty_results_list).setVisibility(View.VISIBLE);
                    } else {
                        getListView().setVisibility(View.VISIBLE);
                        getNonNullActivity().findViewById(R.id.empty_results_list).setVisibility(View.GONE);
                    }

                    return true;
                } else if (id == R.id.btm_nav_map) {
                    // Registers for location, loads the map fragment and asks for fine location
                    // permission; the grant is handled in onRequestPermissionsResult.
                    requestLocationUpdate();
                    ((ActivityMain) getNonNullActivity()).loadMap(getNonNullFragmentManager(), this);

                    lastNavigationId = R.id.btm_nav_map;

                    // LOCATION_PERMISSION is handled in onRequestPermissionsResult.
                    PermissionRequest.requestPermission(getNonNullActivity(), Manifest.permission.ACCESS_FINE_LOCATION,
                            PermissionRequest.LOCATION_PERMISSION, this);

                    transitionBottomNavigation(mapFrame, currentFrame);
                    currentFrame = mapFrame;

                    hideFAB();
                    if (menuFilter != null) {
                        menuFilter.setVisible(true);
                    }
                    if (menuSearch != null) {
                        menuSearch.setVisible(true);
                    }
                    if (menuChangeDate != null) {
                        menuChangeDate.setVisible(false);
                    }
                    if (menuCalendarView != null) {
                        menuCalendarView.setVisible(true);
                    }
                    if (menuMultiSelect != null) {
                        menuMultiSelect.setVisible(false);
                    }
                    if (menuListMode != null) {
                        menuListMode.setVisible(false);
                    }
                    // Location items stay hidden while search is open, matching the search view's
                    // close handler.
                    if (!isSearchUp) {
                        if (menuLocation != null) {
                            menuLocation.setVisible(true);
                        }
                        if (menuFindLocation != null) {
                            menuFindLocation.setVisible(true);
                        }
                    }

                    ActionBar actionBar = ((AppCompatActivity) getNonNullActivity()).getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setTitle(R.string.map);
                    }

                    listHeading = getNonNullActivity().getResources().getString(R.string.map);
                    AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "entry_list", "Navigated to map");

                    checkLocationStatus();

                    menuBottom.findItem(id).setChecked(true);
                    editor.putInt("last_navigation", 1);
                    editor.apply();

                    return true;
                } else if (id == R.id.btm_nav_calendar) {
                    calendar.initializeList();
                    lastNavigationId = R.id.btm_nav_calendar;
                    transitionBottomNavigation(calendarFrame, currentFrame);
                    showFAB();
                    currentFrame = calendarFrame;

                    if (menuFilter != null) {
                        menuFilter.setVisible(true);
                    }
                    if (menuSearch != null) {
                        menuSearch.setVisible(true);
                    }
                    if (menuLocation != null) {
                        menuLocation.setVisible(false);
                    }
                    if (menuFindLocation != null) {
                        menuFindLocation.setVisible(false);
                    }
                    if (menuMultiSelect != null) {
                        menuMultiSelect.setVisible(true);
                    }
                    if (menuListMode != null) {
                        menuListMode.setVisible(false);
                    }
                    if (!isSearchUp) {
                        if (menuChangeDate != null) {
                            menuChangeDate.setVisible(true);
                        }
                        if (menuCalendarView != null) {
                            menuCalendarView.setVisible(true);
                        }
                    }

                    listHeading = getNonNullActivity().getResources().getString(R.string.calendar);

                    ActionBar actionBar = ((AppCompatActivity) getNonNullActivity()).getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setTitle(listHeading);
                    }
                    AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "entry_list", "Navigated to calendar");

                    calendarFrame.setVisibility(View.VISIBLE);

                    menuBottom.findItem(id).setChecked(true);
                    editor.putInt("last_navigation", 2);
                    editor.apply();

                    // Refreshes the calendar's data before its empty view is chosen.
                    calendar.updateListData();

                    if (calendar.adapter != null) {
                        if (calendar.adapter.getItemCount() == 0) {
                            getNonNullActivity().findViewById(R.id.empty_results_calendar).setVisibility(View.VISIBLE);
                            calendar.getList().setVisibility(View.GONE);
                        } else {
                            getNonNullActivity().findViewById(R.id.empty_results_calendar).setVisibility(View.GONE);
                            calendar.getList().setVisibility(View.VISIBLE);
                        }
                    }
                    return true;
                }
            } else {
                if (lastNavigationId == R.id.btm_nav_list && id == R.id.btm_nav_list) {
                    if (isAdded()) {
                        getListView().smoothScrollToPosition(0);
                    }
                } else if (lastNavigationId == R.id.btm_nav_calendar && id == R.id.btm_nav_calendar) {
                    if (isAdded()) {
                        ((RecyclerView) getNonNullActivity().findViewById(R.id.calendar_list)).smoothScrollToPosition(0);
                    }
                } else if (lastNavigationId == R.id.btm_nav_map && id == R.id.btm_nav_map) {
                    if (isAdded()) {
                        isCustomLocation = false;
                        updateMap(true, null);
                    }
                }
            }
        } else {
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                    getNonNullActivity().getResources().getString(R.string.blocked_during_block_action_mode), Snackbar.LENGTH_SHORT));
        }
        return false;
    }

    /**
     * Starts multi-select on the current tab's list if needed. Without entries, the tapped entry
     * comes from getEntryPicked and updates realmSelectedEntries. With entries, position 3 picks
     * entries.get(2), a position above the size picks the first entry, and 0 gives null. In that
     * case only the holder's highlight changes and realmSelectedEntries is not touched.
     */
    public void longClickEntry(int position, @Nullable RealmResults<LogEntry> entries, AdapterEntries.Holder holder) {
        RecyclerView listView = getListView();
        RecyclerView list = lastNavigationId == R.id.btm_nav_calendar ? calendar.getList() : listView;
        startMultiSelect(list);

        if (multiSelectCallback != null) {
            LogEntry log;

            if (entries == null) {
                log = getEntryPicked(position);
            } else if (entries.size() < position) {
                log = entries.get(0);
            } else if (position > 0) {
                log = entries.get((position - 1));
            } else {
                log = null;
            }

            boolean isSelect = !adapter.isEntrySelected(log);
            if (isSelect) {
                if (entries == null && !realmSelectedEntries.contains(log)) {
                    realmSelectedEntries.add(log);
                }
            } else {
                if (entries == null) {
                    realmSelectedEntries.remove(log);
                }
            }

            if (log != null) {
                adapter.selectHolder(holder, isSelect, log.getId());
            }

            int count = realmSelectedEntries.size();
            multiSelectCallback.setCount(count);

            if (count == 0) {
                multiSelectCallback.finish();
                realmSelectedEntries.clear();
                multiSelectCallback = null;
            }
        }
    }

    /**
     * Routes each combination. A form export goes to showFileCreator and a form import opens a
     * JSON picker. For entries, isBackup false exports through showFileCreator or imports JSON.
     * For entries with isBackup true, Drive sign-in starts with the backup export or import code.
     * A form request with isBackup true only creates a new GoogleDriveRESTApi.
     */
    public void saveFile(boolean isExport, boolean isBackup, boolean isEntryFile) {
        googleDriveRESTApi = new GoogleDriveRESTApi();

        if (!isEntryFile) {
            if (isExport && !isBackup) {
                CONNECTION_MODE = EXPORT_FORM_CODE;
                showFileCreator(false);
            } else if (!isExport && !isBackup) {
                CONNECTION_MODE = IMPORT_FORM_CODE;
                googleDriveRESTApi.importFile(getNonNullActivity(), "application/json");
            }
        } else {
            if (isExport && !isBackup) {
                CONNECTION_MODE = EXPORT_ENTRY_CODE;
                showFileCreator(true);
            } else if (!isExport && !isBackup) {
                CONNECTION_MODE = IMPORT_ENTRY_CODE;
                googleDriveRESTApi.importFile(getNonNullActivity(), "application/json");
            } else if (isExport) {
                CONNECTION_MODE = DRIVE_EXPORT_CODE;
                googleDriveRESTApi.signIn(getNonNullActivity(), false, CONNECTION_MODE);
            } else {
                CONNECTION_MODE = DRIVE_IMPORT_CODE;
                googleDriveRESTApi.signIn(getNonNullActivity(), false, CONNECTION_MODE);
            }
        }
    }

    /**
     * A null argument means the selection (when multi-select export is on and entries are
     * selected) or otherwise every entry from ExportReadable. The mode is CSV or plain text.
     */
    public void saveFile(boolean isSpreadsheet, RealmResults<LogEntry> filteredEntries) {
        if (filteredEntries == null) {
            if (isMultiSelectExport && realmSelectedEntries.size() > 0) {
                getCABSelectionResults();
                filteredEntries = tempRealmResults;
            } else {
                filteredEntries = ExportReadable.getEntries(getNonNullActivity());
            }
        }
        tempRealmResults = filteredEntries;

        if (isSpreadsheet) {
            CONNECTION_MODE = DRIVE_EXPORT_CSV_CODE;
        } else {
            CONNECTION_MODE = DRIVE_EXPORT_TXT_CODE;
        }

        googleDriveRESTApi = new GoogleDriveRESTApi();
        googleDriveRESTApi.saveFile(getNonNullActivity(), CONNECTION_MODE);
    }

    /**
     * Needs an active multiSelectCallback. Selecting fills the selection with every entry of the
     * current tab's results and points the callback at that tab's list; deselecting empties it and
     * clears the highlights.
     */
    public void selectAll(boolean isSelect) {
        if (isSelect) {
            RealmResults<LogEntry> entries;
            if (lastNavigationId == R.id.btm_nav_calendar) {
                entries = calendar.getResults();
                multiSelectCallback.list = calendar.getList();
            } else {
                multiSelectCallback.list = getListView();
                entries = (isSearchUp && isInSearch) ? realmSearchedEntries : realmEntries;
            }

            ArrayList<String> ids = new ArrayList<>();
            realmSelectedEntries.clear();
            if (entries != null) {
                for (int i = 0; i < entries.size(); i++) {
                    LogEntry log = entries.get(i);
                    realmSelectedEntries.add(log);
                    ids.add(log.getId());
                }
                if (multiSelectCallback != null) {
                    adapter.selectAll(ids, multiSelectCallback.getAdapter());
                }
                if (multiSelectCallback != null) {
                    multiSelectCallback.setCount(realmSelectedEntries.size());
                }
            }
        } else {
            realmSelectedEntries.clear();
            RealmRecyclerViewAdapter<LogEntry, RecyclerView.ViewHolder> adapterList = multiSelectCallback.getAdapter();
            if (adapterList != null) {
                adapter.deselectAll(adapterList, true);
            }
            multiSelectCallback.setCount(realmSelectedEntries.size());
        }
    }

    public void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    /**
     * Applies filters and shows or hides the filter bar. The ViewStub is inflated on first use and
     * replaced by its layout, so later calls find the bar by rl_filter_bar. Filters set from the
     * dialog are saved as JSON and re-queried; locally loaded ones only get the bar text.
     */
    public void setFilterData(DataFilter mFilterData, boolean isLoadedLocally) {
        filterData = mFilterData;

        // With no filter location, keyword highlighting is reset in both adapters.
        if (filterData.filterLocation == null) {
            adapter.setFilterTextList(null);
            calendar.setFilterKeywords(null);
        }

        View filterBar;
        ViewStub viewStub = getNonNullActivity().findViewById(R.id.filter_bar);
        if (viewStub != null) {
            filterBar = viewStub.inflate();
        } else {
            filterBar = getNonNullActivity().findViewById(R.id.rl_filter_bar);
        }

        if (filterData.isFiltered) {
            filterBar.setVisibility(View.VISIBLE);

            final View rl_filter_bar = filterBar;
            // Clearing resets filters and highlighting, re-queries, hides the bar and removes the
            // saved JSON.
            filterBar.findViewById(R.id.iv_clear_filter).setOnClickListener(view -> {
                filterData = new DataFilter();
                adapter.setFilterTextList(null);
                if (calendar != null && calendar.adapter != null) {
                    calendar.adapter.setFilterTextList(null);
                }
                updateEntryList(true);
                CommonMethods.applyFontToSnackbar(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                        R.string.reset_all_filters, Snackbar.LENGTH_SHORT));
                rl_filter_bar.startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_fade_out_fast));
                rl_filter_bar.setVisibility(View.GONE);

                SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
                SharedPreferences.Editor editor2 = settings2.edit();
                editor2.remove("filters");
                editor2.apply();
            });

            if (!isLoadedLocally) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("filters", new Gson().toJson(filterData));
                editor.apply();
            } else {
                DialogEntryFilter.setFilterBarText(getNonNullActivity(), filterData, filterBar);
            }
        } else if (filterBar.getVisibility() == View.VISIBLE) {
            filterBar.startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_fade_out_fast));
            filterBar.setVisibility(View.GONE);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("filters");
            editor.apply();
        }

        if (!isLoadedLocally) {
            updateEntryList(true);
        }
    }

    /**
     * Saves the mode and sets a grid or linear layout. When either the old or the new mode is 2, a
     * new adapter is built with the old entries, search text, filter text and selection; for
     * example, 1→2 rebuilds it and 0→1 reuses it.
     */
    public void setListMode(int listMode) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        SharedPreferences.Editor editor = settings.edit();
        int lastMode = settings.getInt("list_mode", 0);
        editor.putInt("list_mode", listMode);
        editor.apply();
        if (listMode == 2) {
            getListView().setLayoutManager(new GridLayoutManager(getNonNullActivity(), 2));
        } else {
            getListView().setLayoutManager(new LinearLayoutManager(getNonNullActivity()));
        }

        if (lastMode == 2 || listMode == 2) {
            AdapterEntries newAdapter = new AdapterEntries(getNonNullActivity(), this, adapter.getEntries(), false);
            newAdapter.setSearchText(adapter.getSearchText());
            newAdapter.setFilterTextList(adapter.getFilterTextList());
            newAdapter.setSelectedEntryList(adapter.getSelectedEntryList());
            adapter = newAdapter;
            getListView().setAdapter(adapter);
        }

        adapter.setListMode(listMode);
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the direction, then re-sorts the current results asynchronously.
     * createQueryFromResult keeps their filter and search conditions, and the list-only listener
     * means map markers are not redrawn.
     */
    public void setSort(Sort mSort) {
        sort = mSort;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        SharedPreferences.Editor editor = settings.edit();
        if (sort == Sort.DESCENDING) {
            editor.remove("sortUp");
        } else {
            editor.putBoolean("sortUp", true);
        }
        editor.apply();

        realmEntries = RealmQuery.createQueryFromResult(realmEntries).findAllSortedAsync("date", sort);
        realmEntries.addChangeListener(realmChangeListener);
    }

    /**
     * Plural when more than one entry is selected.
     */
    public void showDeleteDialog() {
        boolean isPlural = (realmSelectedEntries.size() > 1);

        DialogFactory.Factory.showBulkDeleteWarning(getNonNullActivity(), this, isPlural);
    }

    public void showNotification(int id) {
        CommonMethods.applyFontToSnackbar(getNonNullActivity(), Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view),
                id, Snackbar.LENGTH_SHORT));
    }

    /**
     * Opens a plain-text file picker under the list import code.
     */
    public void toDriveLists() {
        CONNECTION_MODE = IMPORT_LIST_CODE;
        googleDriveRESTApi = new GoogleDriveRESTApi();
        googleDriveRESTApi.importFile(getNonNullActivity(), "text/plain");
    }

    /**
     * Re-enables pop-ups, and shows the event presenter if the first run is done and none is
     * showing.
     */
    public void unlockSecurityCode() {
        isPopUpsEnabled = true;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        boolean isFirst = settings.getBoolean("firstTime", false);
        if (!isEventShowing && isFirst) {
            isEventShowing = true;
            new EventPresenter(getNonNullActivity(), this);
        }
    }

    /**
     * With search open, it narrows the current realmEntries, so active filters still apply, to
     * entries whose kvp, type or place contains the text, ignoring case. Otherwise it builds a
     * fresh query from the blacklist and every filter, joined with AND. Results are async, and
     * updateMap chooses the listener; the search path always updates the map.
     */
    public void updateEntryList(boolean updateMap) {
        try {
            RealmQuery<LogEntry> query = realm.where(LogEntry.class);

            if (isSearchUp && isInSearch) { //user is using search right now
                if (realmEntries != null) {
                    query = RealmQuery.createQueryFromResult(realmEntries);
                    adapter.setSearchText(searchText);
                    calendar.setSearchKeyword(searchText);

                    searchResults = query.contains("kvp", searchText, Case.INSENSITIVE)
                            .or().contains("type", searchText, Case.INSENSITIVE)
                            .or().contains("place", searchText, Case.INSENSITIVE)
                            .findAllSortedAsync("date", sort);
                    searchResults.addChangeListener(realmChangeListenerSearch);
                }
            } else {
                SharedPreferences prefsSettings = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
                Set<String> blackSet = prefsSettings.getStringSet("BlackList", new HashSet<>());
                if (blackSet != null) {
                    ArrayList<String> blackArray = new ArrayList<>(blackSet);
                    int size = blackArray.size();
                    if (size > 0) {
                        String[] retArr = new String[size];
                        for (int i = 0; i < size; i++) {
                            retArr[i] = blackArray.get(i);
                        }
                        query.not().in("type", retArr);
                    }
                }

                // Keeps only entries whose type is one of the chosen form names.
                if (filterData.filteredForms != null) {
                    String[] forms = new String[filterData.filteredForms.size()];
                    for (int i = 0; i < filterData.filteredForms.size(); i++) {
                        forms[i] = filterData.filteredForms.get(i);
                    }
                    query.in("type", forms);
                }

                if (filterData.filteredCategories != null) {
                    String[] categories = new String[filterData.filteredCategories.size()];
                    for (int i = 0; i < filterData.filteredCategories.size(); i++) {
                        categories[i] = filterData.filteredCategories.get(i);
                    }

                    // Category names become category ids, ids become journals, and journal titles
                    // are then matched against entry type.
                    RealmResults<CustomJournal> journals = realm.where(CustomJournal.class).in("category", getCategoryIDs(categories)).findAll();
                    String[] titles = new String[journals.size()];
                    for (int i = 0; i < journals.size(); i++) {
                        titles[i] = journals.get(i).getTitle();
                    }

                    // With no matching journal title, one fixed value replaces the empty array.
                    if (titles.length <= 0) {
                        titles = new String[]{"123456789abcdefg"};
                    }
                    query.in("type", titles);
                }

                if (filterData.filteredRating != null) {
                    query.in("starLevel", filterData.filteredRating);
                }

                if (filterData.fromDate != null && filterData.toDate != null) {
                    // Used only when both ends are set; Realm's between includes both ends.
                    query.between("date", filterData.fromDate, filterData.toDate);
                }

                if (filterData.filteredTags != null) {
                    String[] filteredTags = new String[filterData.filteredTags.size()];
                    for (int i = 0; i < filterData.filteredTags.size(); i++) {
                        filteredTags[i] = filterData.filteredTags.get(i);
                    }
                    // A link query: an entry matches if any of its tags has one of the titles.
                    query.in("tags.title", filteredTags);
                }

                // Distance cannot be expressed in the query. Entries matching the filters so far
                // are loaded synchronously, measured one by one, and the query is narrowed to the
                // ids in range.
                if (filterData.distance > 0) {
                    RealmResults<LogEntry> entries = query.findAll();
                    ArrayList<String> ids = new ArrayList<>();
                    float[] results = new float[1];

                    for (int i = 0; i < entries.size(); i++) {
                        LogEntry entry = entries.get(i);
                        double entryLatitude = entry.getLatitude();
                        double entryLongitude = entry.getLongitude();
                        // Entries that are not measured keep this value, so they pass only when
                        // the filter distance is at least 100000.
                        double feet = 100000;
                        // An entry with a non-zero location is always measured. An entry at 0,0 is
                        // measured only with a custom location set and non-zero device
                        // coordinates. A filter location, when set, replaces the device position
                        // as the reference.
                        if (!((latitude == 0 && longitude == 0) || !isCustomLocation) || !(entryLatitude == 0 && entryLongitude == 0)) {
                            if (filterData.filterLocation != null) {
                                Location.distanceBetween(entryLatitude, entryLongitude,
                                        filterData.filterLocation.getLatitude(),
                                        filterData.filterLocation.getLongitude(),
                                        results);
                            } else {
                                Location.distanceBetween(entryLatitude, entryLongitude, latitude, longitude, results);
                            }

                            double meters = results[0];
                            // distanceBetween gives meters, and the filter distance is in feet.
                            // For example, 1000 m is 3280.84 ft, which passes a distance of 5000.
                            feet = meters * 3.28084;
                        }

                        int maxDistance = filterData.distance;

                        if (feet <= maxDistance) {
                            ids.add(entry.getId());
                        }
                    }

                    String[] retArr = new String[ids.size()];
                    if (retArr.length > 0) {
                        for (int i = 0; i < retArr.length; i++) {
                            retArr[i] = ids.get(i);
                        }
                        query.in("id", retArr);
                    } else {
                        // With no entry in range, the query is narrowed to an id equal to a fixed
                        // string.
                        query.equalTo("id", "NONE");
                    }
                }

                // Keywords are ORed inside one group, and the group is ANDed with the other
                // filters; the same keywords are also highlighted in both adapters.
                if (filterData.filteredKeywords != null) {
                    query.beginGroup();
                    boolean isFirstKeyword = true;
                    for (String key : filterData.filteredKeywords) {
                        if (!isFirstKeyword) {
                            query.or();
                        }
                        query.contains("kvp", key, Case.INSENSITIVE);
                        isFirstKeyword = false;
                    }
                    adapter.setFilterTextList(filterData.filteredKeywords);
                    calendar.setFilterKeywords(filterData.filteredKeywords);
                    query.endGroup();
                }
                // realmEntries is replaced right away by unloaded async results. The listener
                // delivers them to the views once they are loaded.
                realmEntries = query.findAllSortedAsync("date", sort);

                if (updateMap) {
                    realmEntries.addChangeListener(realmChangeListenerMap);
                } else {
                    realmEntries.addChangeListener(realmChangeListener);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
