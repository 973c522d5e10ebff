/*
 * Holds the current filter settings and can produce an independent snapshot of them with copy().
 */
package data;

import database.SavedLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// filter object holding the current filter settings
public class DataFilter {
    public List<String> filteredForms;
    public List<String> filteredTags;
    public List<String> filteredKeywords;
    public Float[] filteredRating;
    public List<String> filteredCategories;
    public SavedLocation filterLocation;
    public int distance;
    public Date toDate;
    public Date fromDate;
    public int toPos;
    public int fromPos;

    public boolean isFiltered = false;
    public String filterName = "";


    /**
     * The four lists and the rating array are copied into new containers, so editing a snapshot's
     * lists leaves this filter unchanged, and a null stays null; the location and both dates are
     * shared references.
     */
    public DataFilter copy() {
        DataFilter savedFilter = new DataFilter();
        if (filteredForms != null) {
            savedFilter.filteredForms = new ArrayList<>(filteredForms);
        } else {
            savedFilter.filteredForms = null;
        }
        if (filteredTags != null) {
            savedFilter.filteredTags = new ArrayList<>(filteredTags);
        } else {
            savedFilter.filteredTags = null;
        }
        if (filteredKeywords != null) {
            savedFilter.filteredKeywords = new ArrayList<>(filteredKeywords);
        } else {
            savedFilter.filteredKeywords = null;
        }
        if (filteredRating != null) {
            savedFilter.filteredRating = filteredRating.clone();
        } else {
            savedFilter.filteredRating = null;
        }
        if (filteredCategories != null) {
            savedFilter.filteredCategories = new ArrayList<>(filteredCategories);
        } else {
            savedFilter.filteredCategories = null;
        }
        savedFilter.filterLocation = filterLocation;
        savedFilter.distance = distance;
        savedFilter.toDate = toDate;
        savedFilter.fromDate = fromDate;
        savedFilter.toPos = toPos;
        savedFilter.fromPos = fromPos;

        // isFiltered and filterName are never assigned on the copy, so it keeps their initial
        // values of false and "" whatever this filter holds.
        return savedFilter;
    }
}
