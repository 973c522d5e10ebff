/*
 * Builds an entry filter in a full-screen dialog from keywords, forms, tags, categories, star
 * ratings, a saved location with a distance, and a date range, and gathers it into one DataFilter
 * handed to a FragmentEntryList. The caller supplies the list and can supply an existing
 * DataFilter. onCreateView then wires the click listeners, highlights the unlimited distance
 * button, and runs load() to push filterData back into the widgets. The pickers, the location
 * editor and the unit dialog report back through the listener methods this class implements, and
 * those methods write into filterData and the labels. Applying runs saveFilterData, which reads
 * the keyword chips, star boxes and date spinners into filterData and derives isFiltered, then
 * gives the result to the list and redraws its filter bar with the static setFilterBarText.
 */
package dialogs.misc.filters;

import activities.abstracts.AbstractActivity;
import activities.utilities.entry.EntryDateTime;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import data.DataFilter;

import database.SavedLocation;

import dialogs.FullScreenDialog;
import dialogs.editors.DialogFilterEditor;
import dialogs.editors.DialogLocationEditor;
import dialogs.forges.DialogFilterForge;
import dialogs.pickers.DialogPickerCategories;
import dialogs.pickers.DialogPickerForms;
import dialogs.pickers.DialogPickerTags;

import fragments.FragmentEntryList;

import interfaces.listeners.UnitSwitchListener;
import interfaces.listeners.item_listeners.ItemsCheckedListener;
import interfaces.listeners.location_listeners.LocationPickedListener;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.app.BaseApp;
import utilities.misc.AdPresenter;
import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;

import views.DateSpinner;

/**
 * Acts as the click handler for the buttons and keyword chips, the popup-menu handler for the
 * per-section option buttons, and the callback target for the location, unit and item pickers it
 * opens.
 */
public class DialogEntryFilter extends FullScreenDialog implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener, LocationPickedListener, UnitSwitchListener, ItemsCheckedListener {

    /**
     * List that receives the finished filter; when it is null the dialog finishes in
     * onCreateDialog and setupOnClickListeners attaches no listeners.
     */
    private FragmentEntryList entryList;
    /**
     * Keyword texts shown as chips, in the order the chips were added; saveFilterData stores this
     * very list object in filterData when it is not empty.
     */
    private final ArrayList<String> filteredKeywords = new ArrayList<>();
    /**
     * Selections reported by the pickers; null means no restriction, and the setters below turn an
     * empty picker result into null.
     */
    private List<String> filteredForms = null, filteredTags = null, filteredCategories = null;
    /**
     * Dates picked in custom mode (spinner position 3) during this session; getDate falls back to
     * the dates stored in filterData while these are still null.
     */
    private Calendar fromDate, toDate;
    private View v;
    /**
     * View id of the highlighted distance button, or 0 before any is highlighted;
     * selectDistanceButton reads it to undo the previous highlight.
     */
    private int selectedDistance = 0;
    /**
     * False means the next selection of position 3 on that spinner comes from restoring a saved
     * filter, so the stored date is shown instead of opening a picker; the listener sets it back
     * to true when that happens.
     */
    private boolean loadedFromDate = true, loadedToDate = true;
    /**
     * Filter state being edited; load() fills the widgets from it, picker and location callbacks
     * write into it at once, while keywords, ratings and dates are only copied in by
     * saveFilterData.
     */
    private DataFilter filterData = new DataFilter();
    private boolean isInAction = false;

    /**
     * Turns the keyword field's text into a removable chip. Input that is blank after trimming is
     * ignored, as is a keyword already in filteredKeywords. The field is cleared only when a chip
     * is actually added. The chip's click listener is this dialog, so tapping it reaches onClick
     * and then removeKeyword.
     */
    private void addKeyword() {

        EditText etKeyword = v.findViewById(R.id.et_keyword);
        String keyword = etKeyword.getText().toString().trim();

        if (keyword.length() > 0) {

            if (!filteredKeywords.contains(keyword)) {

                LayoutInflater inflater = (LayoutInflater) getNonNullActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {

                    View view = inflater.inflate(R.layout.keyword_tag, null);
                    view.setOnClickListener(this);
                    FlexboxLayout fbKeywords = v.findViewById(R.id.fb_keywords);
                    ((TextView) view.findViewById(R.id.tag_text)).setText(keyword);
                    // Before Lollipop the chip's box background is tinted by hand; on later
                    // versions this call changes nothing.
                    legacyKeyword(view);
                    fbKeywords.addView(view);
                    etKeyword.setText(null);
                    view.startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_fade_in_fast));
                    filteredKeywords.add(keyword);
                }
            }
        }
    }

    /**
     * Commits the edited filter. saveFilterData must run first so the keywords, ratings and dates
     * still held only in widgets are in filterData before it goes to entryList and redraws the
     * host activity's rl_filter_bar. The snackbar is registered with AdPresenter and an
     * interstitial ad is requested before the dialog finishes.
     */
    private void applyFilter() {

        saveFilterData();
        Snackbar sb = Snackbar.make(getNonNullActivity().findViewById(R.id.snackbar_view), getResources().getString(R.string.filter_set), Snackbar.LENGTH_SHORT);

        AdPresenter.Companion.setAdClosedNotifyListener(getNonNullActivity(), sb);
        AdPresenter.Companion.loadInterstitialAd(getNonNullActivity());

        CommonMethods.applyFontToSnackbar(getNonNullActivity(), sb);
        AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "filter", "Filters applied");
        entryList.setFilterData(filterData, false);
        DialogEntryFilter.setFilterBarText(getNonNullActivity(), filterData, getNonNullActivity().findViewById(R.id.rl_filter_bar));
        finish();
    }

    /**
     * Joins the items with the R.string.comma separator between neighbours but not after the last
     * one, then trims the result. For ["work", "home"] it gives work, the separator, then home; an
     * empty list gives an empty string.
     */
    private static String filterToText(Context c, List<String> filter) {

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < filter.size(); i++) {

            sb.append(filter.get(i));
            if (i < filter.size() - 1) {

                sb.append(c.getString(R.string.comma));
            }
        }

        return sb.toString().trim();
    }

    /**
     * It is possible to select one Date only. This makes the other Date to default to the maximum range in its corresponding direction
     * (i.e before or after the selected Date)
     */
    @SuppressWarnings("ConstantConditions")
    private void getDate() {

        // Builds the date range from the two spinners. Start positions: 0 is the earliest
        // representable year, 1 is seven days before now, 2 is now, 3 is the picked or stored
        // date. End positions: 0 is January 1 of the largest year, 1 is seven days ahead, 2 is
        // now, 3 is the picked or stored date. The forever flags mark position 0 on each side.
        boolean forever1 = false, forever2 = false;
        Calendar date1 = null, date2 = null;

        // Retrieve date1
        int pos = ((DateSpinner) v.findViewById(R.id.from_spinner)).getSelectedItemPosition();

        switch (pos) {

            case 0:

                date1 = Calendar.getInstance();
                date1.set(Calendar.YEAR, date1.getMinimum(Calendar.YEAR));
                forever1 = true;

                break;

            case 1:

                date1 = Calendar.getInstance();
                date1.add(Calendar.DATE, -7);

                break;

            case 2:

                date1 = Calendar.getInstance();

                break;

            case 3:

                // In custom mode a date picked this session wins; otherwise the date stored in
                // filterData is reused, as happens right after a saved filter is loaded. If
                // neither exists, date1 stays null and the whole date filter is cleared below.
                if (fromDate == null && filterData.fromDate != null) {

                    date1 = Calendar.getInstance();
                    date1.setTime(filterData.fromDate);

                } else date1 = fromDate;

                break;
        }

        // Retrieve date2
        pos = ((DateSpinner) v.findViewById(R.id.to_spinner)).getSelectedItemPosition();

        switch (pos) {

            case 0:

                date2 = Calendar.getInstance();
                // January 1st, since later days of the last year overflow the time in milliseconds.
                date2.set(date2.getMaximum(Calendar.YEAR), Calendar.JANUARY, 1);
                forever2 = true;

                break;

            case 1:

                date2 = Calendar.getInstance();
                date2.add(Calendar.DATE, 7);

                break;

            case 2:

                date2 = Calendar.getInstance();

                break;

            case 3:

                // Same fallback as for the start: the picked date first, then the stored one,
                // otherwise null.
                if (toDate == null && filterData.toDate != null) {

                    date2 = Calendar.getInstance();
                    date2.setTime(filterData.toDate);

                } else date2 = toDate;

                break;
        }

        // Runs unless both sides are unlimited. With only one side unlimited, the range still
        // stores the extreme date for that side, and setFilterBarText later prints it as ∞.
        if (!forever1 || !forever2) {

            if (date1 != null && date2 != null) {

                // A reversed range is swapped rather than rejected: a start three days ahead and
                // an end of now becomes now through three days ahead.
                if (date1.after(date2)) {

                    Calendar temp = (Calendar) date1.clone();
                    date1 = (Calendar) date2.clone();
                    date2 = temp;
                }

                // Start goes to 00:00:00 and end to 23:59:59 so both boundary days are included;
                // for example, start position 1 with end position 2 covers midnight seven days ago
                // through 23:59:59 today.
                date1.set(Calendar.HOUR_OF_DAY, 0);
                date1.set(Calendar.MINUTE, 0);
                date1.set(Calendar.SECOND, 0);

                date2.set(Calendar.HOUR_OF_DAY, 23);
                date2.set(Calendar.MINUTE, 59);
                date2.set(Calendar.SECOND, 59);

                filterData.fromDate = date1.getTime();
                filterData.toDate = date2.getTime();
                // pos still holds the end spinner's position at this point, so the start position
                // is read again from its own spinner.
                filterData.toPos = pos;
                filterData.fromPos = ((DateSpinner) v.findViewById(R.id.from_spinner))
                        .getSelectedItemPosition();

            } else {

                // A custom side with no date makes the range unusable, so both dates are dropped
                // and both stored positions reset to 0.
                filterData.fromDate = null;
                filterData.fromPos = 0;
                filterData.toDate = null;
                filterData.toPos = 0;
            }

        } else {

            filterData.fromDate = null;
            filterData.fromPos = 0;
            filterData.toDate = null;
            filterData.toPos = 0;
        }
    }

    /**
     * Reads the five star boxes into a five-slot array: a checked box i stores i + 1 and an
     * unchecked one stores -1. With stars 2 and 4 checked it returns [-1, 2, -1, 4, -1]. With no
     * box checked it returns null, which saveFilterData treats as no rating filter.
     */
    private Float[] getRatingFilter() {

        CheckBox[] checks = new CheckBox[5];
        checks[0] = v.findViewById(R.id.check_star_1);
        checks[1] = v.findViewById(R.id.check_star_2);
        checks[2] = v.findViewById(R.id.check_star_3);
        checks[3] = v.findViewById(R.id.check_star_4);
        checks[4] = v.findViewById(R.id.check_star_5);

        Float[] values = new Float[5];
        boolean noneChecked = true;

        for (int i = 0; i < checks.length; i++) {

            if (checks[i].isChecked()) {

                values[i] = (float) i + 1;
                if (noneChecked) noneChecked = false;

            } else values[i] = -1f;
        }

        return noneChecked ? null : values;
    }

    /**
     * Before Lollipop the themed tints are applied by hand: form and tag button backgrounds, the
     * category button, the text plate, the first compound drawable of each star box, and both
     * spinner frames. Newer versions are left untouched here.
     */
    private void legacy() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // Color the buttons
            Drawable wrappedDrawable = DrawableCompat.wrap(v.findViewById(R.id.btn_forms_filter).getBackground());
            DrawableCompat.setTint(wrappedDrawable, CommonMethods.getColor(getNonNullActivity(), R.attr.colorPrimary));
            wrappedDrawable = DrawableCompat.wrap(v.findViewById(R.id.btn_tags_filter).getBackground());
            DrawableCompat.setTint(wrappedDrawable, CommonMethods.getColor(getNonNullActivity(), R.attr.colorAccent));

            CommonMethods.legacyButton(v.findViewById(R.id.btn_category_filter), getNonNullActivity());

            // Change the entry plate background
            wrappedDrawable = DrawableCompat.wrap(v.findViewById(R.id.text_plate).getBackground());
            DrawableCompat.setTint(wrappedDrawable, CommonMethods.getColor(getNonNullActivity(), R.attr.background_5));

            // Change the rating stars color
            wrappedDrawable = DrawableCompat.wrap(((TextView) v.findViewById(R.id.check_star_1)).getCompoundDrawables()[0]);
            DrawableCompat.setTint(wrappedDrawable, CommonMethods.getColor(getNonNullActivity(), R.attr.colorAccent));

            wrappedDrawable = DrawableCompat.wrap(((TextView) v.findViewById(R.id.check_star_2)).getCompoundDrawables()[0]);
            DrawableCompat.setTint(wrappedDrawable, CommonMethods.getColor(getNonNullActivity(), R.attr.colorAccent));

            wrappedDrawable = DrawableCompat.wrap(((TextView) v.findViewById(R.id.check_star_3)).getCompoundDrawables()[0]);
            DrawableCompat.setTint(wrappedDrawable, CommonMethods.getColor(getNonNullActivity(), R.attr.colorAccent));

            wrappedDrawable = DrawableCompat.wrap(((TextView) v.findViewById(R.id.check_star_4)).getCompoundDrawables()[0]);
            DrawableCompat.setTint(wrappedDrawable, CommonMethods.getColor(getNonNullActivity(), R.attr.colorAccent));

            wrappedDrawable = DrawableCompat.wrap(((TextView) v.findViewById(R.id.check_star_5)).getCompoundDrawables()[0]);
            DrawableCompat.setTint(wrappedDrawable, CommonMethods.getColor(getNonNullActivity(), R.attr.colorAccent));

            // Change the spinner colors
            wrappedDrawable = DrawableCompat.wrap(v.findViewById(R.id.spinner_frame_1).getBackground());
            DrawableCompat.setTint(wrappedDrawable, CommonMethods.getColor(getNonNullActivity(), R.attr.icon_tint));

            wrappedDrawable = DrawableCompat.wrap(v.findViewById(R.id.spinner_frame_2).getBackground());
            DrawableCompat.setTint(wrappedDrawable, CommonMethods.getColor(getNonNullActivity(), R.attr.icon_tint));
        }
    }

    /**
     * On versions before Lollipop a distance button switches background directly instead of
     * running a transition: the rectangle drawable when unselected, a solid accent color when
     * selected.
     */
    private void legacyDistanceButton(View view, boolean unselected) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // Change the distance button on and off state
            if (unselected) {

                view.setBackground(ContextCompat.getDrawable(getNonNullActivity(), R.drawable.background_button_rectangle));

            } else {

                view.setBackgroundColor(CommonMethods.getColor(getNonNullActivity(), R.attr.colorAccent));
            }
        }
    }

    /**
     * Used for chips made by both addKeyword and loadKeyword.
     */
    private void legacyKeyword(View keyword) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // Tint the keyword box background
            Drawable wrappedDrawable = DrawableCompat.wrap(keyword.findViewById(R.id.keyword_box).getBackground());
            DrawableCompat.setTint(wrappedDrawable, CommonMethods.getColor(getNonNullActivity(), R.attr.icon_tint));
        }
    }

    /**
     * Pushes filterData into every section. The picker setters run with notification off, so no
     * snackbar appears. The two spinners are set up last, and that setup also restores their
     * stored positions. load() needs v inflated and the default distance highlight from
     * setupLayout already in place, since loadLocation moves that highlight.
     */
    private void load() {

        setFilteredCategories(filterData.filteredCategories, false);
        itemsChecked(filterData.filteredForms, false);
        setFilteredTags(filterData.filteredTags, false);
        loadRatings();
        loadLocation();
        loadKeywords();
        setupFromSpinner();
        setupToSpinner();
    }

    /**
     * Replaces the current filter with one parsed by Gson from a JSON string, as delivered by
     * DialogFilterEditor. resetFilters(false) first clears every widget, so sections absent from
     * the saved filter keep no stale values. load() then fills the widgets from the new object.
     */
    private void loadFilter(String filterString) {

        resetFilters(false);

        Gson gson = new Gson();
        filterData = gson.fromJson(filterString, DataFilter.class);
        load();

        // The message combines notify_set with the dialog title and is passed to
        // applyFontToSnackbar.
        String header = getString(R.string.filter_entries);
        Snackbar sb = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), getString(R.string.notify_set, header), Snackbar.LENGTH_SHORT);
        CommonMethods.applyFontToSnackbar(getNonNullActivity(), sb);
    }

    /**
     * Restores one keyword chip when a filter is loaded. Unlike addKeyword, it does not trim, skip
     * duplicates, clear the input field or animate.
     */
    private void loadKeyword(String keyword) {

        LayoutInflater inflater = (LayoutInflater) getNonNullActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {

            View view = inflater.inflate(R.layout.keyword_tag, null);
            view.setOnClickListener(this);
            FlexboxLayout fbKeywords = v.findViewById(R.id.fb_keywords);
            ((TextView) view.findViewById(R.id.tag_text)).setText(keyword);
            legacyKeyword(view);
            fbKeywords.addView(view);
            filteredKeywords.add(keyword);
        }
    }

    /**
     * A null keyword list leaves the chips as they are.
     */
    private void loadKeywords() {

        if (filterData.filteredKeywords != null) {

            for (String keyword : filterData.filteredKeywords) {

                loadKeyword(keyword);
            }
        }
    }

    /**
     * Restores the location label and highlights the distance button that matches the stored
     * distance. Only 5280, 26400 and 52800 have matching buttons; 0, -1 or any other value leaves
     * the highlight where setupLayout put it.
     */
    private void loadLocation() {

        // Retrieve stored location data, if any
        int distance = filterData.distance;

        if (filterData.filterLocation != null)
            ((TextView) v.findViewById(R.id.lbl_filter_location)).setText(filterData.filterLocation.getName());

        switch (distance) {

            case 5280:

                selectDistanceButton(R.id.dist_btn_1, true);

                break;

            case 26400:

                selectDistanceButton(R.id.dist_btn_2, true);

                break;

            case 52800:

                selectDistanceButton(R.id.dist_btn_3, true);

                break;
        }
    }

    /**
     * Checks box i only when stored slot i holds i + 1, matching the layout getRatingFilter
     * writes; slots holding -1 leave their boxes unchanged. The stored array needs at least five
     * slots, since every box index is read from it.
     */
    private void loadRatings() {

        CheckBox[] checks = new CheckBox[5];
        checks[0] = v.findViewById(R.id.check_star_1);
        checks[1] = v.findViewById(R.id.check_star_2);
        checks[2] = v.findViewById(R.id.check_star_3);
        checks[3] = v.findViewById(R.id.check_star_4);
        checks[4] = v.findViewById(R.id.check_star_5);

        Float[] loadedStars = filterData.filteredRating;

        if (loadedStars != null) {

            for (int i = 0; i < checks.length; i++) {

                if (loadedStars[i] - 1 == i)
                    checks[i].setChecked(true);
            }
        }
    }

    /**
     * Builds a short snackbar on the activity's content view and hands it to
     * CommonMethods.applyFontToSnackbar.
     */
    private void notify(String notice) {

        Snackbar sb = Snackbar.make(getNonNullActivity().findViewById(android.R.id.content), notice, Snackbar.LENGTH_SHORT);
        CommonMethods.applyFontToSnackbar(getNonNullActivity(), sb);
    }

    /**
     * Finds the keyword by the chip's displayed text; List.remove drops the first matching entry,
     * and addKeyword never adds a duplicate.
     */
    private void removeKeyword(final View view) {

        String keyword = ((TextView) view.findViewById(R.id.tag_text)).getText().toString();
        filteredKeywords.remove(keyword);
        FlexboxLayout fbKeywords = v.findViewById(R.id.fb_keywords);
        fbKeywords.removeView(view);
    }

    /**
     * Clears both the dialog's and filterData's category selection and shows the all_categories
     * label.
     */
    private void resetCategories() {

        ((TextView) v.findViewById(R.id.lbl_categories_filter_list)).setText(getString(R.string.all_categories));
        filterData.filteredCategories = null;
        filteredCategories = null;
    }

    /**
     * Returns both spinners to position 0, clears the stored positions and dates, and forgets
     * dates picked this session. The spinner listener acts only on position 3, so no picker opens
     * here.
     */
    private void resetDate() {

        DateSpinner fromSpinner = v.findViewById(R.id.from_spinner);
        DateSpinner toSpinner = v.findViewById(R.id.to_spinner);
        fromSpinner.setSelection(0);
        toSpinner.setSelection(0);
        filterData.fromPos = 0;
        filterData.toPos = 0;
        filterData.fromDate = null;
        filterData.toDate = null;
        fromDate = null;
        toDate = null;
    }

    /**
     * Clears every section. notify is false when loadFilter calls it, so only the reset chosen
     * from the options menu shows a snackbar.
     */
    private void resetFilters(boolean notify) {

        resetForms();
        resetTags();
        resetCategories();
        resetRatings();
        resetLocation();
        resetDate();
        resetKeywords();

        if (notify)
            notify(getString(R.string.reset_all_filters));
    }

    private void resetForms() {

        ((TextView) v.findViewById(R.id.lbl_form_filter_list)).setText(getString(R.string.all_forms));
        filterData.filteredForms = null;
        filteredForms = null;
    }

    /**
     * Empties the keyword list, clears the input field and its focus, and removes every chip view
     * from the flexbox.
     */
    private void resetKeywords() {

        FlexboxLayout fbKeywords = v.findViewById(R.id.fb_keywords);

        filteredKeywords.clear();
        EditText keywordEt = v.findViewById(R.id.et_keyword);
        keywordEt.setText(null);
        keywordEt.clearFocus();
        filterData.filteredKeywords = null;
        int count = fbKeywords.getChildCount();

        if (count > 0)
            fbKeywords.removeViews(0, count);
    }

    /**
     * Moves the highlight back to the unlimited button and stores distance 0. Both this 0 and the
     * -1 that onClick writes for the unlimited button are skipped by setFilterBarText, which only
     * shows distances above 0.
     */
    private void resetLocation() {

        selectDistanceButton(R.id.dist_btn_4, false);
        filterData.distance = 0;
        ((TextView) v.findViewById(R.id.lbl_filter_location)).setText(R.string.your_location);
        filterData.filterLocation = null;
    }

    /**
     * Only unchecks the boxes; filterData.filteredRating is replaced at the next saveFilterData.
     */
    private void resetRatings() {

        CheckBox[] checks = new CheckBox[5];
        checks[0] = v.findViewById(R.id.check_star_1);
        checks[1] = v.findViewById(R.id.check_star_2);
        checks[2] = v.findViewById(R.id.check_star_3);
        checks[3] = v.findViewById(R.id.check_star_4);
        checks[4] = v.findViewById(R.id.check_star_5);

        for (CheckBox check : checks) {

            check.setChecked(false);
        }
    }

    private void resetTags() {

        ((TextView) v.findViewById(R.id.lbl_tags_filter_list)).setText(getString(R.string.all_tags));
        filterData.filteredTags = null;
        filteredTags = null;
    }

    /**
     * Turns a stored distance into a label: 5280 becomes 1 mile or 1.6 km, 26400 becomes 5 miles
     * or 8 km, and 52800 becomes 10 miles or 16 km, with isNumericalDistance choosing kilometres.
     * Numbers are formatted for AbstractActivity.locale, so 1.6 may appear with a decimal comma.
     * Any other value returns an empty string.
     */
    private static String reverseDistance(Context c, int distance, boolean isNumericalDistance) {

        NumberFormat nf = NumberFormat.getInstance(AbstractActivity.locale);

        switch (distance) {

            case 52800:

                if (isNumericalDistance)
                    return c.getString(R.string.km, nf.format(16));

                return c.getString(R.string.mile, nf.format(10));

            case 26400:

                if (isNumericalDistance)
                    return c.getString(R.string.km, nf.format(8));

                return c.getString(R.string.mile, nf.format(5));

            case 5280:

                if (isNumericalDistance)
                    return c.getString(R.string.km, nf.format(1.6));

                return c.getString(R.string.mile, nf.format(1));
        }

        return "";
    }

    /**
     * Copies the widget-only state (ratings, keywords, dates) into filterData and derives
     * isFiltered. Keywords are stored as the dialog's own list object, or null when there are
     * none. Distance is not part of the isFiltered test, so a distance set with no location and no
     * other criterion leaves the filter marked as not filtered.
     */
    private void saveFilterData() {

        filterData.filteredRating = getRatingFilter();
        if (filteredKeywords.size() > 0) filterData.filteredKeywords = filteredKeywords;
        else filterData.filteredKeywords = null;
        getDate();

        filterData.isFiltered = filterData.filteredRating != null
                || filterData.filteredKeywords != null
                || filterData.fromDate != null
                || filterData.toDate != null
                || filterData.filteredTags != null
                || filterData.filteredForms != null
                || filterData.filteredCategories != null
                || filterData.filterLocation != null;
    }

    /**
     * Moves the highlight between the four distance buttons. The old button gets its hint text
     * color back (or the infinity icon its accent tint), and its transition reverses. The new
     * button gets background_1 text or icon tint, and its transition starts. A click animates over
     * 100 ms, while loading and pre-Lollipop use 0. Selecting the id already highlighted changes
     * nothing. On Lollipop and later the button backgrounds must be TransitionDrawables for the
     * casts to hold.
     */
    private void selectDistanceButton(int id, boolean isLoading) {

        int duration = !isLoading ? 100 : 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) duration = 0;

        if (id != selectedDistance) {

            if (selectedDistance != 0) {

                if (selectedDistance != R.id.dist_btn_4) {

                    TextView newTv = v.findViewById(selectedDistance);
                    newTv.setTextColor(newTv.getCurrentHintTextColor());

                } else setDrawableColor(CommonMethods.getColor(getNonNullActivity(), R.attr.colorAccent));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    TransitionDrawable transition = (TransitionDrawable) v.findViewById(selectedDistance).getBackground();
                    transition.reverseTransition(duration);

                } else {

                    legacyDistanceButton(v.findViewById(selectedDistance), true);
                }
            }

            if (id != R.id.dist_btn_4) {

                TextView newTv = v.findViewById(id);
                newTv.setTextColor(CommonMethods.getColor(getNonNullActivity(), R.attr.background_1));

            } else setDrawableColor(CommonMethods.getColor(getNonNullActivity(), R.attr.background_1));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                TransitionDrawable transition = (TransitionDrawable) v.findViewById(id).getBackground();
                transition.startTransition(duration);

            } else {

                legacyDistanceButton(v.findViewById(id), false);
            }

            selectedDistance = id;
        }
    }

    /**
     * The unlimited button is an ImageButton, so it is colored by setting a freshly tinted
     * infinity drawable rather than a text color.
     */
    private void setDrawableColor(int color) {

        ImageButton infinity = v.findViewById(R.id.dist_btn_4);

        Drawable drawable = ContextCompat.getDrawable(getNonNullActivity(), R.drawable.ic_infinity_24);
        if (drawable != null) {

            Drawable wrapped = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrapped, color);
            infinity.setImageDrawable(wrapped);
        }
    }

    /**
     * Fills the filter bar from a DataFilter; applyFilter calls it with the host activity's bar.
     * When isFiltered is false the whole bar is hidden. Otherwise each of the seven text views is
     * shown with its summary, or hidden when its criterion is absent. The indexes below follow the
     * order keyword, form, tag, category, rating, location, date.
     */
    public static void setFilterBarText(Context c, DataFilter filterData, View filterBar) {

        if (filterData.isFiltered) {

            filterBar.setVisibility(View.VISIBLE);

            ArrayList<View> filterTops = new ArrayList<>();
            filterTops.add(filterBar.findViewById(R.id.filter_bar_keyword));
            filterTops.add(filterBar.findViewById(R.id.filter_bar_form));
            filterTops.add(filterBar.findViewById(R.id.filter_bar_tag));
            filterTops.add(filterBar.findViewById(R.id.filter_bar_category));
            filterTops.add(filterBar.findViewById(R.id.filter_bar_rating));
            filterTops.add(filterBar.findViewById(R.id.filter_bar_location));
            filterTops.add(filterBar.findViewById(R.id.filter_bar_date));

            if (filterData.filteredKeywords != null) {

                ((TextView) filterTops.get(0)).setVisibility(View.VISIBLE);
                ((TextView) filterTops.get(0)).setText(filterToText(c, filterData.filteredKeywords));

            } else ((TextView) filterTops.get(0)).setVisibility(View.GONE);

            if (filterData.filteredForms != null) {

                ((TextView) filterTops.get(1)).setVisibility(View.VISIBLE);
                ((TextView) filterTops.get(1)).setText(filterToText(c, filterData.filteredForms));

            } else ((TextView) filterTops.get(1)).setVisibility(View.GONE);

            if (filterData.filteredTags != null) {

                ((TextView) filterTops.get(2)).setVisibility(View.VISIBLE);
                ((TextView) filterTops.get(2)).setText(filterToText(c, filterData.filteredTags));

            } else ((TextView) filterTops.get(2)).setVisibility(View.GONE);

            if (filterData.filteredCategories != null) {

                ((TextView) filterTops.get(3)).setVisibility(View.VISIBLE);
                ((TextView) filterTops.get(3)).setText(filterToText(c, filterData.filteredCategories));

            } else ((TextView) filterTops.get(3)).setVisibility(View.GONE);

            if (filterData.filteredRating != null) {

                ((TextView) filterTops.get(4)).setVisibility(View.VISIBLE);

                StringBuilder starsBuilder = new StringBuilder();

                // Only slots above 0 are listed, so [-1, 2, -1, 4, -1] prints 2, the comma
                // separator, then 4.
                for (int i = 0; i < filterData.filteredRating.length; i++) {

                    if (filterData.filteredRating[i] > 0) {

                        if (starsBuilder.length() > 0)
                            starsBuilder.append(c.getString(R.string.comma));

                        starsBuilder.append(Math.round(filterData.filteredRating[i]));
                    }
                }

                ((TextView) filterTops.get(4)).setText(starsBuilder.toString());

            } else ((TextView) filterTops.get(4)).setVisibility(View.GONE);

            // The metric preference defaults to true for any locale whose country is not US, the
            // same default onCreateView uses.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

            if (filterData.filterLocation != null) {

                ((TextView) filterTops.get(5)).setVisibility(View.VISIBLE);

                // A positive distance is joined with the location name; for a location named Home
                // with 26400 in miles, this reads Home, the lowercased within string, then 5
                // miles.
                if (filterData.distance > 0) {

                    String distance = reverseDistance(c, filterData.distance,
                            prefs.getBoolean("metric", !AbstractActivity.locale.getCountry().equalsIgnoreCase("US")));
                    distance = String.format(AbstractActivity.locale, "%s %s %s", filterData.filterLocation.getName(),
                            c.getString(R.string.within).toLowerCase(), distance);
                    ((TextView) filterTops.get(5)).setText(distance);

                } else ((TextView) filterTops.get(5)).setText(filterData.filterLocation.getName());

            } else {

                // Without a saved location, the distance label appears alone, or the view is
                // hidden when no positive distance is stored.
                if (filterData.distance > 0) {

                    ((TextView) filterTops.get(5)).setVisibility(View.VISIBLE);
                    String distance = reverseDistance(c, filterData.distance,
                            prefs.getBoolean("metric", !AbstractActivity.locale.getCountry().equalsIgnoreCase("US")));
                    ((TextView) filterTops.get(5)).setText(distance);

                } else ((TextView) filterTops.get(5)).setVisibility(View.GONE);
            }

            // getDate writes both dates or neither, so both are formatted together. A year equal
            // to the calendar's minimum or maximum marks an unlimited side and prints as ∞; for
            // example, start position 1 with end position 0 shows the short date of a week ago, a
            // dash, then ∞.
            if (filterData.fromDate != null || filterData.toDate != null) {

                ((TextView) filterTops.get(6)).setVisibility(View.VISIBLE);

                String date1 = DateFormat.getDateInstance(DateFormat.SHORT, AbstractActivity.locale).format(filterData.fromDate);
                Calendar cal = Calendar.getInstance();
                cal.setTime(filterData.fromDate);

                if (cal.get(Calendar.YEAR) == Calendar.getInstance().getMinimum(Calendar.YEAR))
                    date1 = "∞";

                String date2 = DateFormat.getDateInstance(DateFormat.SHORT, AbstractActivity.locale).format(filterData.toDate);
                cal = Calendar.getInstance();
                cal.setTime(filterData.toDate);

                if (cal.get(Calendar.YEAR) == Calendar.getInstance().getMaximum(Calendar.YEAR))
                    date2 = "∞";

                ((TextView) filterTops.get(6)).setText(String.format(AbstractActivity.locale, "%s - %s", date1, date2));

            } else ((TextView) filterTops.get(6)).setVisibility(View.GONE);

        } else filterBar.setVisibility(View.GONE);
    }

    /**
     * In kiosk mode only the category section and its divider are hidden.
     */
    private void setKioskLayoutChanges() {

        if (BaseApp.isKiosk) {

            v.findViewById(R.id.ll_category_filter).setVisibility(View.GONE);
            v.findViewById(R.id.v_cf_divider).setVisibility(View.GONE);
        }
    }

    /**
     * Installs the start-date choices and the selection listener, then restores the stored
     * position when a start date exists. For a stored custom date, loadedFromDate is cleared
     * before the selection is set, so the listener shows the saved date instead of opening a
     * picker.
     */
    private void setupFromSpinner() {

        DateSpinner spinner = v.findViewById(R.id.from_spinner);
        String[] choices = getNonNullActivity().getResources().getStringArray(R.array.date_start_choices);
        spinner.setAdapter(setupSpinnerAdapter(getNonNullActivity(), choices));

        if (filterData.fromDate != null) {

            int position = filterData.fromPos;

            if (position == 3) loadedFromDate = false;
            setupSpinnerCalendar(spinner, true);

            spinner.setSelection(position);

        } else setupSpinnerCalendar(spinner, true);
    }

    /**
     * Highlights the unlimited distance button with no animation, the state every filter starts
     * from before load() may move the highlight.
     */
    private void setupLayout() {

        selectedDistance = R.id.dist_btn_4;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            setDrawableColor(CommonMethods.getColor(getNonNullActivity(), R.attr.background_1));
            TransitionDrawable transition = (TransitionDrawable) v.findViewById(selectedDistance).getBackground();
            transition.startTransition(0);

        } else {

            setDrawableColor(CommonMethods.getColor(getNonNullActivity(), R.attr.background_1));
            legacyDistanceButton(v.findViewById(selectedDistance), false);
        }

        setKioskLayoutChanges();
    }

    /**
     * Wires the controls to onClick only when a target list exists; without one, onCreateDialog
     * has already finished the dialog.
     */
    private void setupOnClickListeners() {

        if (entryList != null) {

            v.findViewById(R.id.btn_forms_filter).setOnClickListener(this);
            v.findViewById(R.id.btn_tags_filter).setOnClickListener(this);
            v.findViewById(R.id.btn_location_change).setOnClickListener(this);
            v.findViewById(R.id.btn_category_filter).setOnClickListener(this);
            v.findViewById(R.id.dist_btn_1).setOnClickListener(this);
            v.findViewById(R.id.dist_btn_2).setOnClickListener(this);
            v.findViewById(R.id.dist_btn_3).setOnClickListener(this);
            v.findViewById(R.id.dist_btn_4).setOnClickListener(this);
            v.findViewById(R.id.ib_f_opts_forms).setOnClickListener(this);
            v.findViewById(R.id.ib_f_opts_location).setOnClickListener(this);
            v.findViewById(R.id.ib_f_opts_rating).setOnClickListener(this);
            v.findViewById(R.id.ib_f_opts_date).setOnClickListener(this);
            v.findViewById(R.id.ib_f_opts_categories).setOnClickListener(this);
            v.findViewById(R.id.ib_add_keyword).setOnClickListener(this);
            v.findViewById(R.id.ll_tag_container).setOnClickListener(this);
            v.findViewById(R.id.ll_form_container).setOnClickListener(this);
            v.findViewById(R.id.ll_categories_container).setOnClickListener(this);
        }
    }

    /**
     * Builds a spinner adapter that applies the theme's normal typeface. The closed spinner uses
     * spinner_item and its lbl_list_item, and the drop-down uses the platform simple_list_item_1.
     * Recycled views only get their text replaced, so the typeface is set once, when a view is
     * inflated.
     */
    public static ArrayAdapter<String> setupSpinnerAdapter(final Activity activity, final String[] strings) {

        final Typeface typeface = CommonMethods.getTypeface(activity, R.attr.typeface_normal);

        return new ArrayAdapter<String>(activity.getApplicationContext(), android.R.layout.simple_list_item_1, strings) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view = convertView;

                if (view == null) {

                    LayoutInflater inflater = LayoutInflater.from(activity);
                    view = inflater.inflate(android.R.layout.simple_list_item_1, null);
                    // The cast expects simple_list_item_1's root to be a TextView; any failure is
                    // printed and that row keeps the default typeface.
                    try {

                        ((TextView) view).setTypeface(typeface);

                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }

                ((TextView) view).setText(strings[position]);
                return view;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                View view = convertView;

                if (view == null) {

                    LayoutInflater inflater = LayoutInflater.from(activity);
                    view = inflater.inflate(R.layout.spinner_item, null);

                    TextView textView = view.findViewById(R.id.lbl_list_item);
                    textView.setTypeface(typeface);
                }

                // setupSpinnerCalendar also writes the picked date into this lbl_list_item on the
                // closed spinner.
                TextView textView = view.findViewById(R.id.lbl_list_item);
                textView.setText(strings[position]);

                return view;
            }
        };
    }

    /**
     * Attaches the date logic to one spinner, where datePosition true means the start spinner and
     * false the end spinner. Choosing position 3 opens a date picker preset to today, unless a
     * loaded custom date is being restored. Cancelling the picker returns the spinner to position
     * 0, so custom mode is not left selected without a date. A picked date is written over the
     * selected row's label and kept in fromDate or toDate for getDate.
     */
    @SuppressWarnings("ConstantConditions")
    private void setupSpinnerCalendar(final DateSpinner spinner, final boolean datePosition) {

        final DialogInterface.OnCancelListener cancelListener = dialog -> spinner.setSelection(0);

        final DatePickerDialog.OnDateSetListener dateListener = (view, year, monthOfYear, dayOfMonth) -> {

            // Only year, month and day are set; the time of day stays at the current time until
            // getDate moves it to the start or end of the day.
            GregorianCalendar pickedDate = new GregorianCalendar();
            pickedDate.set(year, monthOfYear, dayOfMonth);
            String date = DateFormat.getDateInstance(DateFormat.MEDIUM, AbstractActivity.locale).format(pickedDate.getTime());
            ((TextView) spinner.getSelectedView().findViewById(R.id.lbl_list_item)).setText(date);

            if (datePosition) fromDate = pickedDate;
            else toDate = pickedDate;
        };

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position == 3) {

                    // On the restoring path the flag is reset first, so a later manual choice of
                    // position 3 opens the picker; the stored date is shown in medium format on
                    // the closed spinner.
                    if (datePosition ? !loadedFromDate : !loadedToDate) {

                        if (datePosition) {

                            loadedFromDate = true;

                            String date = DateFormat.getDateInstance(DateFormat.MEDIUM, AbstractActivity.locale).format(filterData.fromDate.getTime());
                            ((TextView) spinner.getSelectedView().findViewById(R.id.lbl_list_item)).setText(date);

                        } else {

                            loadedToDate = true;

                            String date = DateFormat.getDateInstance(DateFormat.MEDIUM, AbstractActivity.locale).format(filterData.toDate.getTime());
                            ((TextView) spinner.getSelectedView().findViewById(R.id.lbl_list_item)).setText(date);
                        }

                    } else {

                        Calendar defaultDate = Calendar.getInstance();

                        DatePickerDialog picker = EntryDateTime.Companion.getDatePicker(getNonNullActivity(), defaultDate, dateListener);
                        picker.setOnCancelListener(cancelListener);
                        picker.setCancelable(true);
                        picker.show();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
    }

    /**
     * Same as setupFromSpinner for the end date, using the end-date choices and loadedToDate.
     */
    private void setupToSpinner() {

        DateSpinner spinner = v.findViewById(R.id.to_spinner);
        String[] choices = getNonNullActivity().getResources().getStringArray(R.array.date_end_choices);
        spinner.setAdapter(setupSpinnerAdapter(getNonNullActivity(), choices));

        if (filterData.toDate != null) {

            int position = filterData.toPos;

            if (position == 3) loadedToDate = false;
            setupSpinnerCalendar(spinner, false);

            spinner.setSelection(position);

        } else setupSpinnerCalendar(spinner, false);
    }

    /**
     * Opens the category picker as a fragment over the content view, preloaded with the current
     * selection when it is not empty; the picker receives this dialog through
     * setDialogJournalFilter.
     */
    private void showCategoryPicker() {

        if (!isInAction) {

            isInAction = true;

            DialogPickerCategories dialog = new DialogPickerCategories();
            dialog.setDialogJournalFilter(this);
            if (filteredCategories != null && filteredCategories.size() > 0)
                dialog.loadPreviousData(filteredCategories);

            getNonNullFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .add(android.R.id.content, dialog).addToBackStack(getNonNullActivity().getString(R.string.sel_categories)).commit();

            isInAction = false;
        }
    }

    /**
     * Opens DialogFilterForge with isEdit false. saveFilterData runs first so the widget-only
     * sections are included, and the forge receives filterData.copy() instead of this dialog's
     * instance.
     */
    private void showFilterAdder() {

        FragmentManager fm = getNonNullActivity().getSupportFragmentManager();
        DialogFilterForge dialog = new DialogFilterForge();

        saveFilterData();
        dialog.filterData = filterData.copy();
        dialog.isEdit = false;

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.add(android.R.id.content, dialog).addToBackStack(getString(R.string.edit)).commit();
    }

    /**
     * Opens DialogFilterEditor with clickable items; a tapped item delivers a string to
     * loadFilter, which parses it as DataFilter JSON.
     */
    private void showFilterEditor() {

        DialogFilterEditor dialog = new DialogFilterEditor();
        dialog.setClickableListItems();

        dialog.setItemClicked(this::loadFilter);

        getNonNullFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(android.R.id.content, dialog).addToBackStack(getNonNullActivity().getString(R.string.set_filters)).commit();
    }

    /**
     * Same pattern as showCategoryPicker, for forms, preloaded with filteredForms.
     */
    private void showFormPicker() {

        if (!isInAction) {

            isInAction = true;

            DialogPickerForms dialog = new DialogPickerForms();
            dialog.setDialogJournalFilter(this);
            if (filteredForms != null && filteredForms.size() > 0)
                dialog.loadPreviousData(filteredForms);

            getNonNullFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .add(android.R.id.content, dialog).addToBackStack(getNonNullActivity().getString(R.string.set_forms)).commit();

            isInAction = false;
        }
    }

    /**
     * Opens the location editor in selection mode with this dialog registered through
     * setLocationPickerClass; picked, edited and deleted locations come back through the listener
     * methods below.
     */
    private void showLocationPicker() {

        DialogLocationEditor dialog = new DialogLocationEditor();

        dialog.setLocationPickerClass(this);
        dialog.isSelectScreen = true;

        getNonNullFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(android.R.id.content, dialog).addToBackStack(getNonNullActivity().getString(dialog.getTitleID())).commit();
    }

    /**
     * Menu item clicks from these popups arrive in onMenuItemClick.
     */
    private void showMenu(View view, int menu) {

        PopupMenu popup = new PopupMenu(getNonNullActivity(), view);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(menu);
        popup.show();
    }

    private void showTagPicker() {

        if (!isInAction) {

            isInAction = true;

            DialogPickerTags dialog = new DialogPickerTags();
            dialog.setDialogJournalFilter(this);
            if (filteredTags != null && filteredTags.size() > 0)
                dialog.loadPreviousData(filteredTags);

            getNonNullFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .add(android.R.id.content, dialog).addToBackStack(getNonNullActivity().getString(R.string.sel_tags)).commit();

            isInAction = false;
        }
    }

    /**
     * Shows the units dialog with this dialog as its UnitSwitchListener, so a change arrives in
     * unitsSwitched.
     */
    private void showUnitDialog() {

        DialogUnits units = new DialogUnits();
        units.setUnitSwitch(this);
        units.show(getNonNullActivity().getSupportFragmentManager(), getString(R.string.change_units));
    }

    /**
     * Menu whose items onOptionsItemSelected handles.
     */
    @Override
    protected int getMenuID() {
        return R.menu.menu_dialog_filters;
    }

    @Override
    public int getTitleID() {
        return R.string.filter_entries;
    }

    /**
     * Receives the form selection. A null list is ignored entirely, leaving the label and
     * filterData as they were. An empty list means all forms, so it is stored as null and the
     * all_forms label is shown. notify controls the snackbar and is false when load() calls this.
     */
    @Override
    public void itemsChecked(List<String> list, boolean notify) {

        filteredForms = list;

        if (filteredForms != null) {

            String text;

            if (filteredForms.size() > 0) {

                text = filterToText(getNonNullActivity(), filteredForms);

            } else {

                text = getString(R.string.all_forms);
                filteredForms = null;
            }

            if (notify)
                notify(getString(R.string.notify_set, getString(R.string.object_forms)));

            ((TextView) v.findViewById(R.id.lbl_form_filter_list)).setText(text);
            filterData.filteredForms = filteredForms;
        }
    }

    /**
     * Locations are matched by name; when the deleted one is the filter location, the label
     * returns to your_location and the filter loses its location.
     */
    @Override
    public void locationDeleted(SavedLocation location) {

        if (filterData.filterLocation != null
                && filterData.filterLocation.getName().equals(location.getName())) {

            ((TextView) v.findViewById(R.id.lbl_filter_location)).setText(R.string.your_location);
            filterData.filterLocation = null;
        }
    }

    /**
     * Keeps the filter pointing at an edited location, again matching on the old name, and shows
     * the new name.
     */
    @Override
    public void locationEdited(SavedLocation oldLocation, SavedLocation newLocation) {

        if (filterData.filterLocation != null
                && filterData.filterLocation.getName().equals(oldLocation.getName())) {

            ((TextView) v.findViewById(R.id.lbl_filter_location)).setText(newLocation.getName());
            filterData.filterLocation = newLocation;
        }
    }

    /**
     * Dispatches every registered view and keyword chip. Distance buttons highlight themselves and
     * store 5280, 26400 or 52800, the values reverseDistance turns into labels, or -1 for the
     * unlimited button.
     */
    @Override
    public void onClick(View view) {

        final int id = view.getId();

        if (id == R.id.btn_forms_filter || id == R.id.ll_form_container) {

            showFormPicker();

        } else if (id == R.id.btn_tags_filter || id == R.id.ll_tag_container) {

            showTagPicker();

        } else if (id == R.id.btn_category_filter || id == R.id.ll_categories_container) {

            showCategoryPicker();

        } else if (id == R.id.btn_location_change) {

            showLocationPicker();

        } else if (id == R.id.dist_btn_1) {

            selectDistanceButton(id, false);
            filterData.distance = 5280;

        } else if (id == R.id.dist_btn_2) {

            selectDistanceButton(id, false);
            filterData.distance = 26400;

        } else if (id == R.id.dist_btn_3) {

            selectDistanceButton(id, false);
            filterData.distance = 52800;

        } else if (id == R.id.dist_btn_4) {

            selectDistanceButton(id, false);
            filterData.distance = -1;

        } else if (id == R.id.ib_f_opts_forms) {

            showMenu(view, R.menu.popup_menu_reset_forms_tags);

        } else if (id == R.id.ib_f_opts_categories) {

            showMenu(view, R.menu.popup_menu_reset_categories);

        } else if (id == R.id.ib_f_opts_location) {

            showMenu(view, R.menu.popup_menu_reset_location);

        } else if (id == R.id.ib_f_opts_date) {

            showMenu(view, R.menu.menu_date_opts);

        } else if (id == R.id.ib_f_opts_rating) {

            showMenu(view, R.menu.popup_menu_reset_ratings);

        } else if (id == R.id.ib_add_keyword) {

            addKeyword();

        } else if (id == R.id.keyword_view) {

            // Only keyword chips arrive with this id, since no control wired in
            // setupOnClickListeners has it.
            removeKeyword(view);
        }
    }

    /**
     * Without a target list, applyFilter would have nowhere to deliver the filter, so the dialog
     * finishes at once; the stat is still sent and the dialog still built.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (entryList == null)
            finish();

        AnalyticsTracker.sendStat(getNonNullActivity().getApplication(), "filter", "Filter dialog opened");
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // A non-null saved state means the dialog was recreated without the entryList and
        // filterData its caller set, so it finishes, yet still inflates and returns a view.
        if (savedInstanceState != null) finish();
        v = inflater.inflate(R.layout.dialog_filter, container, false);

        // Order matters: listeners and the default distance highlight must exist before load()
        // restores the sections, and unit labels and legacy tints are applied to the finished
        // widgets.
        setupOnClickListeners();
        setupLayout();
        load();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        // Distance labels are rewritten only when metric is on; otherwise they keep their layout
        // text. setListeners false keeps this switch silent.
        boolean metric = prefs.getBoolean("metric", !AbstractActivity.locale.getCountry().equalsIgnoreCase("US"));
        if (metric) unitsSwitched(true, false);

        legacy();

        return v;
    }

    /**
     * Handles the section popup menus, where each reset clears one section and confirms it with a
     * snackbar. Returning false for an unknown id leaves it to other handlers.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_reset_forms) {

            resetForms();
            notify(getString(R.string.notify_reset, getString(R.string.object_forms)));

        } else if (id == R.id.action_reset_tags) {

            resetTags();
            notify(getString(R.string.notify_reset, getString(R.string.object_tags)));

        } else if (id == R.id.action_reset_categories) {

            resetCategories();
            notify(getString(R.string.notify_reset, getString(R.string.object_categories)));

        } else if (id == R.id.action_reset_ratings) {

            resetRatings();
            notify(getString(R.string.notify_reset, getString(R.string.object_rating)));

        } else if (id == R.id.action_reset_location) {

            resetLocation();
            notify(getString(R.string.notify_reset, getString(R.string.object_location)));

        } else if (id == R.id.action_set_location) {

            showLocationPicker();

        } else if (id == R.id.action_reset_date) {

            resetDate();
            notify(getString(R.string.notify_reset, getString(R.string.object_date)));

        } else if (id == R.id.action_unit_change) {

            showUnitDialog();

        } else return false;

        return true;
    }

    /**
     * Apply, reset all, add and load are handled here; any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_apply_filters) {

            applyFilter();

        } else if (id == R.id.action_reset_filters) {

            resetFilters(true);

        } else if (id == R.id.action_add_filters) {

            showFilterAdder();

        } else if (id == R.id.action_load_filters) {

            showFilterEditor();

        } else return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Stores the picked location in filterData at once; without a positive distance,
     * setFilterBarText later shows only its name.
     */
    @Override
    public void receiveLocation(SavedLocation location) {

        ((TextView) v.findViewById(R.id.lbl_filter_location)).setText(location.getName());
        filterData.filterLocation = location;

        notify(getString(R.string.notify_set, getString(R.string.object_location)));
    }

    /**
     * Must be called before the view is created for load() to show this filter; a later call
     * replaces the object without refreshing the widgets.
     */
    public void setFilterData(DataFilter filterData) {

        this.filterData = filterData;
    }

    /**
     * Follows the same rules as itemsChecked: null is ignored, an empty list becomes null with the
     * all_categories label, and setListeners only decides whether a snackbar appears.
     */
    public void setFilteredCategories(List<String> list, boolean setListeners) {

        filteredCategories = list;

        if (filteredCategories != null) {

            String text;

            if (filteredCategories.size() > 0) {

                text = filterToText(getNonNullActivity(), filteredCategories);

            } else {

                text = getString(R.string.all_categories);
                filteredCategories = null;
            }

            if (setListeners)
                notify(getString(R.string.notify_set, getString(R.string.object_categories)));

            ((TextView) v.findViewById(R.id.lbl_categories_filter_list)).setText(text);
            filterData.filteredCategories = filteredCategories;
        }
    }

    /**
     * Same rules as setFilteredCategories, applied to tags and the all_tags label.
     */
    public void setFilteredTags(List<String> list, boolean setListeners) {

        filteredTags = list;

        if (filteredTags != null) {

            String text;

            if (filteredTags.size() > 0) {

                text = filterToText(getNonNullActivity(), filteredTags);

            } else {

                text = getString(R.string.all_tags);
                filteredTags = null;
            }

            if (setListeners)
                notify(getString(R.string.notify_set, getString(R.string.object_tags)));

            ((TextView) v.findViewById(R.id.lbl_tags_filter_list)).setText(text);
            filterData.filteredTags = filteredTags;
        }
    }

    /**
     * Sets the list that receives the filter; it must be set before onCreateDialog, or the dialog
     * finishes.
     */
    public void setLogEntriesFragment(FragmentEntryList logEntriesFragment) {

        this.entryList = logEntriesFragment;
    }

    /**
     * Relabels only the three text distance buttons; the stored distance is unchanged, so 26400
     * reads 5 miles or 8 km depending only on this switch. The unlimited button shows an icon and
     * keeps it.
     */
    @Override
    public void unitsSwitched(boolean metric, boolean setListeners) {

        TextView dist1View = v.findViewById(R.id.dist_btn_1);
        TextView dist2View = v.findViewById(R.id.dist_btn_2);
        TextView dist3View = v.findViewById(R.id.dist_btn_3);

        NumberFormat nf = NumberFormat.getInstance(AbstractActivity.locale);

        if (metric) {

            dist1View.setText(getString(R.string.km, nf.format(1.6)));
            dist2View.setText(getString(R.string.km, nf.format(8)));
            dist3View.setText(getString(R.string.km, nf.format(16)));

        } else {

            dist1View.setText(getString(R.string.mile, nf.format(1)));
            dist2View.setText(getString(R.string.mile, nf.format(5)));
            dist3View.setText(getString(R.string.mile, nf.format(10)));
        }

        if (setListeners) notify(getString(R.string.units_switched));
    }
}
