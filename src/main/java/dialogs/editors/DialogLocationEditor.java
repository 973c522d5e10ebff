/*
 * Shows the saved locations from Realm as a list sorted by name, ignoring case, and lets the user
 * add, edit, delete or pick one. getLocations reads detached copies from Realm, and
 * sortAlphabetically puts them in order and rebuilds the titles list from them, so the locations
 * and titles lists stay index-aligned with the adapter's rows. Adding and editing go through
 * DialogLocationForge, which receives this dialog and reports back through listAdded or
 * listEdited. A picked entry goes to the picker listener, or to the set listener if no picker was
 * given. The static animation flag is shared by fadeAnimate and updateListVisibility across all
 * instances.
 */
package dialogs.editors;

import adapters.AdapterListLocations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import database.SavedLocation;

import dialogs.FullScreenDialog;
import dialogs.forges.DialogLocationForge;

import interfaces.listeners.location_listeners.LocationPickedListener;
import interfaces.listeners.location_listeners.LocationSetListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.AdPresenter;
import utilities.misc.CommonMethods;

import views.ViewBuilder;

public class DialogLocationEditor extends FullScreenDialog implements PopupMenu.OnMenuItemClickListener {

    /**
     * Names shown by the adapter, kept at the same index as the matching entry in locations.
     */
    public final ArrayList<String> titles = new ArrayList<>();
    public final ArrayList<SavedLocation> locations = new ArrayList<>();
    public boolean isSelectScreen = false;
    /**
     * Entry targeted by the next edit or delete; listEdited and deleteData both read it.
     */
    public SavedLocation selLocation = null;
    /**
     * Set while an add is being opened, then cleared by a delayed handler, so repeated taps open
     * only one editor.
     */
    private boolean isActionInProgress = false;
    private AdapterListLocations adapter;
    private RecyclerView list;
    private RelativeLayout emptyMessage;
    private LocationPickedListener locationPickerClass;
    private LocationSetListener locationSetListener;
    /**
     * True while a slow fade is running; cleared when the outgoing view's fade ends, or forced off
     * when updateListVisibility interrupts the fade.
     */
    static boolean isAnimInProgress;

    private void deleteData() {

        Realm realm = Realm.getDefaultInstance();

        try {

            locations.remove(selLocation);

            // The index is looked up before the title is removed, because after removal indexOf
            // would return -1.
            adapter.notifyItemRemoved(titles.indexOf(selLocation.getName()));
            titles.remove(selLocation.getName());

            realm.beginTransaction();
            // Matches on name, longitude and latitude together, because the entries in memory are
            // detached copies and cannot be deleted directly.
            SavedLocation result = realm.where(SavedLocation.class)
                    .equalTo("name", selLocation.getName())
                    .equalTo("longitude", selLocation.getLongitude())
                    .equalTo("latitude", selLocation.getLatitude()).findFirst();
            result.deleteFromRealm();

            realm.commitTransaction();

            realm.close();

            //Update empty message if empty.
            updateListVisibility(
                    getNonNullActivity(), list, emptyMessage, locations.size() == 0, titles.size() > 0);

            notify(R.string.notify_deleted);

        } catch(Exception e) {

            e.printStackTrace();
            // On failure the open transaction is rolled back before closing, because a Realm
            // instance cannot be closed cleanly in the middle of a transaction.
            if(realm.isInTransaction()) realm.cancelTransaction();
            if(!realm.isClosed()) realm.close();
        }

        // This runs after the try/catch, so the picker is told about the deletion whatever the
        // outcome of the database work.
        if(locationPickerClass != null) locationPickerClass.locationDeleted(selLocation);
    }

    private void editData(boolean isAdd) {

        // For an edit the forge is given the selected entry; for an add it starts empty. In both
        // cases it holds this dialog so it can call listAdded or listEdited.
        DialogLocationForge locationDialog = new DialogLocationForge();
        locationDialog.isAdd = isAdd;

        if(!isAdd) locationDialog.setSelLocation(selLocation);

        locationDialog.setDialogLocationEditor(this);

        // The forge is added over the activity's content with a fade and placed on the back stack,
        // so pressing back returns to this list.
        getNonNullFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(android.R.id.content, locationDialog)
                .addToBackStack(getNonNullActivity().getString(R.string.edit))
                .commit();
    }

    public static void fadeAnimate(final Context context,
                                   final View viewIn,
                                   final View viewOut,
                                   boolean isFast) {

        //Retrieve and cache the system's default "short" animation time.
        int shortAnimationDuration = context.getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        if(isFast) {

            // The fast path swaps visibility and alpha at once and leaves isAnimInProgress alone.
            viewIn.setVisibility(View.VISIBLE);
            viewIn.setAlpha(1f);
            viewOut.setVisibility(View.GONE);
            viewOut.setAlpha(0f);

        } else {

            // Only the outgoing view's listener clears this flag, since both fades share the same
            // duration.
            isAnimInProgress = true;

            // Set the content view to 0% opacity but visible, so that it is visible
            // (but fully transparent) during the animation.
            viewIn.setAlpha(0f);
            viewIn.setVisibility(View.VISIBLE);

            // Animate the content view to 100% opacity, and clear any animation
            // listener set on the view.
            viewIn.animate()
                    .alpha(1f)
                    .setDuration(shortAnimationDuration)
                    .setListener(null);

            // Animate the loading view to 0% opacity. After the animation ends,
            // set its visibility to GONE as an optimization step (it won't
            // participate in layout passes, etc.)
            viewOut.animate()
                    .alpha(0f)
                    .setDuration(shortAnimationDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewOut.setVisibility(View.GONE);
                            isAnimInProgress = false;
                        }
                    });
        }
    }

    private int getDataTitle() {

        // A nonzero resource id, which notify relies on to pass its check and which is used as the
        // format argument in the messages.
        return R.string.object_location;
    }

    private AdapterListLocations getListAdapter() {

        // getLocations has already rebuilt titles during its sort, so the fresh locations line up
        // with the titles the adapter reads.
        locations.clear();
        locations.addAll(getLocations());

        adapter = new AdapterListLocations(getNonNullActivity(), titles, this);
        return adapter;
    }

    private ArrayList<SavedLocation> getLocations() {

        Realm realm = Realm.getDefaultInstance();

        try {

            RealmResults<SavedLocation> locationResults =
                    realm.where(SavedLocation.class).findAll();

            ArrayList<SavedLocation> locations = new ArrayList<>();

            for(SavedLocation location : locationResults)
                if(location.getName() != null)
                    locations.add(realm.copyFromRealm(location));

            sortAlphabetically(locations);

            realm.close();

            return locations;

        } catch(Exception e) {

            e.printStackTrace();

            if(!realm.isClosed()) realm.close();

            // On a read error the list simply shows as empty.
            return new ArrayList<>();
        }
    }

    /**
     * prefix is a format string resource that takes the object title as its single argument, for
     * example the deleted or edited message.
     */
    private void notify(int prefix) {

        if(getDataTitle() > 0) {

            String title = getString(getDataTitle());
            String message = getResources().getString(prefix, title);

            Snackbar editSnackbar = Snackbar.make(
                    getNonNullActivity().findViewById(android.R.id.content),
                    message, Snackbar.LENGTH_SHORT);

            //Apply font to Snackbar.
            CommonMethods.applyFontToSnackbar(getNonNullActivity(), editSnackbar);
        }
    }

    private void setupList() {

        list.setAdapter(getListAdapter());
        list.setLayoutManager(new LinearLayoutManager(getNonNullActivity()));

        //Setup divider.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                list.getContext(),
                DividerItemDecoration.VERTICAL);

        //Setup drawable.
        Drawable dividerDrawable = ContextCompat.getDrawable(getNonNullActivity(),
                ViewBuilder.getDividerDrawable());

        if(dividerDrawable != null) {
            dividerItemDecoration.setDrawable(dividerDrawable);
        }

        list.addItemDecoration(dividerItemDecoration);

        updateListVisibility(
                getNonNullActivity(),
                list, emptyMessage, false,
                titles.size() > 0);

        // Only a swipe toward START is enabled; drag flags are 0, so onMove is never used to
        // reorder items.
        ItemTouchHelper.Callback mCallback = new ItemTouchHelper.Callback() {

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                        @NonNull RecyclerView.ViewHolder viewHolder) {

                int dragFlags = 0;
                int swipeFlags = ItemTouchHelper.START;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder viewHolder,
                                  @NonNull RecyclerView.ViewHolder target) {

                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

                // The adapter position indexes locations directly, which depends on locations and
                // titles staying aligned.
                final int position = viewHolder.getBindingAdapterPosition();
                selLocation = locations.get(position);
                deleteData();
            }
        };

        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(mCallback);
        mItemTouchHelper.attachToRecyclerView(list);
    }

    /**
     * Selection sort: each pass finds the smallest remaining name and moves it to the temp list,
     * O(n²) in all. Ties keep the first one found because the comparison is strict. For example,
     * [beta, Alpha, alpha] gives Alpha, then alpha, then beta.
     */
    private void sortAlphabetically(ArrayList<SavedLocation> locations) {

        ArrayList<SavedLocation> tempSavedLocations = new ArrayList<>();

        SavedLocation tempLocation;

        //Repeatedly move the smallest remaining entry into the temp list.
        int size = locations.size();

        for(int j = 0; j < size; j++) {

            tempLocation = null;

            for(int x = 0; x < locations.size(); x++) {

                // Seeds the minimum with the first remaining entry on each pass.
                if(tempLocation == null) tempLocation = locations.get(x);

                if(locations.get(x).getName().compareToIgnoreCase(tempLocation.getName()) < 0)
                    tempLocation = locations.get(x);
            }

            tempSavedLocations.add(tempLocation);
            locations.remove(tempLocation);
        }

        locations.clear();
        locations.addAll(tempSavedLocations);

        // titles is rebuilt from scratch, which overwrites any title appended earlier by listAdded
        // or listEdited.
        titles.clear();

        for(SavedLocation location : locations)
            if(location.getName() != null)
                titles.add(location.getName());
    }

    //Either loading view or list view will be visible.
    public static void updateListVisibility(Context context,
                                      View list,
                                      View listText,
                                      boolean isAnimated,
                                      boolean showList) {

        // When animated, a fade starts only if the target state differs from the current one, so
        // repeated calls do not restart it. If a fade is still running, its listeners are cleared
        // and the views are snapped to their final state instead.
        if(showList) {

            if(!isAnimated)
                fadeAnimate(context, list, listText, true);
            else {

                //Start showing animation only if the list is currently hidden.
                if(list.getVisibility() == View.GONE || list.getVisibility() == View.INVISIBLE) {
                    if (isAnimInProgress) {
                        // Clearing the listener stops the earlier fade's end callback from later
                        // hiding the view just shown.
                        list.animate().setListener(null);
                        listText.animate().setListener(null);
                        fadeAnimate(context, list, listText, true);
                        isAnimInProgress = false;
                    } else fadeAnimate(context, list, listText, false);
                }
            }
        } else {

            if(!isAnimated)
                fadeAnimate(context, listText, list, true);
            else if(list.getVisibility() == View.VISIBLE) {
                if (isAnimInProgress) {
                    list.animate().setListener(null);
                    // When hiding, the running fades are also cancelled, so the list's alpha
                    // cannot keep rising after it is hidden.
                    list.animate().cancel();
                    listText.animate().setListener(null);
                    listText.animate().cancel();
                    fadeAnimate(context, listText, list, true);
                    isAnimInProgress = false;
                } else fadeAnimate(context, listText, list, false);
            }
        }
    }

    @Override
    public int getMenuID() {
        return R.menu.menu_data_editor;
    }

    @Override
    public int getTitleID() {
        return R.string.set_location;
    }

    public void itemClicked(int pos) {

        // Reads a fresh sorted copy from Realm and indexes it by the clicked row. If neither
        // listener is set, nothing is sent and the dialog stays open.
        SavedLocation location = getLocations().get(pos);

        if(locationPickerClass != null) {

            locationPickerClass.receiveLocation(location);
            finish();

        } else if(locationSetListener != null) {

            locationSetListener.receiveLocation(location);
            finish();
        }
    }

    public void listAdded(SavedLocation savedLocation) {

        // The new entry is appended and then put in place by the sort, so a full
        // notifyDataSetChanged is needed rather than an insert at one position.
        locations.add(savedLocation);
        titles.add(savedLocation.getName());
        sortAlphabetically(locations);
        adapter.notifyDataSetChanged();

        //Update empty message if empty.
        updateListVisibility(getNonNullActivity(), list, emptyMessage, false, titles.size() > 0);

        //Notify user, using Snackbar. Will notify after ad ends.
        String title = getString(getDataTitle());
        String message = getResources().getString(R.string.notify_added, title);

        Snackbar addedSnackbar = Snackbar.make(
                getNonNullActivity().findViewById(android.R.id.content),
                message, Snackbar.LENGTH_SHORT);

        //Wait until ad has been closed until notifying user.
        AdPresenter.Companion.setAdClosedNotifyListener(getNonNullActivity(), addedSnackbar);

        //Interstitial ad reminder.
        AdPresenter.Companion.loadInterstitialAd(getNonNullActivity());
    }

    public void listEdited(SavedLocation savedLocation) {

        // Removes the old entry, which was given to the forge in editData. This relies on
        // selLocation not having changed since then.
        locations.remove(selLocation);
        titles.remove(selLocation.getName());

        locations.add(savedLocation);
        titles.add(savedLocation.getName());
        sortAlphabetically(locations);

        adapter.notifyDataSetChanged();
        notify(R.string.notify_edited);

        if(locationPickerClass != null)
            locationPickerClass.locationEdited(selLocation, savedLocation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {

        // On recreation the dialog asks to finish instead of restoring its state. A view is still
        // built because the method must return one.
        if(savedInstanceState != null) finish();

        //Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.dialog_location_editor, container, false);

        list = view.findViewById(R.id.data_list);
        emptyMessage = view.findViewById(R.id.empty_message);
        setupList();

        hideKeyboard(getNonNullActivity());

        return view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        int itemId = menuItem.getItemId();

        //Dialog calls.
        if(itemId == R.id.po_action_edit) {

            // Both popup actions act on selLocation, which must already point at the row whose
            // menu was opened.
            editData(false);

            return true;
        }

        if(itemId == R.id.po_action_delete) {

            deleteData();

            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.action_add) {

            //Limit rapid firing of actions.
            if(!isActionInProgress) {

                isActionInProgress = true;

                editData(true);
            }

            // Each tap posts its own reset. For example, taps at 0 s and 1 s clear the flag at 4 s
            // and again at 5 s, so a tap at 4.5 s opens another editor.
            Handler actionDelayHandler = new Handler();
            actionDelayHandler.postDelayed(
                    () -> isActionInProgress = false, 4000);
        }

        return super.onOptionsItemSelected(item);
    }

    public void setLocationPickerClass(LocationPickedListener locationPickerClass) {
        this.locationPickerClass = locationPickerClass;
    }

    public void setLocationSetListener(LocationSetListener locationSetListener) {
        this.locationSetListener = locationSetListener;
    }

    //A context menu for editing/deleting entries.
    public void showMenu(View view) {

        PopupMenu popupMenu = new PopupMenu(getNonNullActivity(), view);

        // Menu clicks come back to onMenuItemClick in this dialog.
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.popup_menu_edit_opts);
        popupMenu.show();
    }
}
