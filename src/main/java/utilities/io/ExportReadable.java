package utilities.io;

import activities.abstracts.AbstractActivity;
import activities.utilities.entry.EntryTextFormatter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import database.JournalTag;
import database.LogEntry;

import fragments.FragmentEntryList;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import mirovan.tpsllc.peiggs.mirovan.R;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.misc.AnalyticsTracker;
import utilities.misc.CommonMethods;

/**
 * Creates a human readable file for one, many or all journal entries.
 */
public class ExportReadable {

    /**
     * Add a component to the readable text file for this field.
     *
     * For list-style questions (ranking and single choice check), this method formats a list of the values
     * contained in the JSON objects. Images and drawings are collected into arrayDrawingFilePaths.
     * For all other field types, it just retrieves the text of the answer.
     *
     * @param field JSON object containing all the data of this field.
     * @param fieldType Type name describing what kind of question this is.
     * @param journalText Text of the journal being built by this export.
     * @param arrayDrawingFilePaths The array list of drawing/image file paths used in the current journal
     */

    private static void addFieldText(Context aContext, JSONObject field, String fieldType, StringBuilder journalText, ArrayList<String> arrayDrawingFilePaths) {
        try {
            // Save some typing and make the format easier for other folks to grasp in here
            final int kRankingResult = 0;
            final int kSCCResult = 1;
            final int kHintResult = 2;
            final int kRatingResult = 3;
            final int kPixResult = 4;
            final int kDrawResult = 5;

            // -1 matches none of the constants above, so unknown types fall through to the
            // plain-answer branch.
            int resultType = -1;
            switch (fieldType) {
                case "RankingView":
                    resultType = kRankingResult;
                    break;
                case "SingleChoiceCheck":
                    resultType = kSCCResult;
                    break;
                case "Hint":
                    resultType = kHintResult;
                    break;
                case "RatingView":
                    resultType = kRatingResult;
                    break;
                case "ImageView":
                    resultType = kPixResult;
                    break;
                case "SignatureView":
                    resultType = kDrawResult;
                    break;
            }

            // Ranked list result
            if (resultType == kRankingResult) {
                // Ranking answers hold one item per line, so "A\nB" becomes "<ranking 1>
                // A\n<ranking 2> B". split drops trailing empty strings, but an empty string still
                // yields one empty element, which gives a single numbered line with no item.
                String theString = EntryTextFormatter.Companion.removeHtmlTags(field.getString("Answer"));
                String[] theArray = theString.split("\\r\\n|\\n|\\r");
                StringBuilder sb = new StringBuilder();
                if (theArray.length > 0) {
                    for (int i = 0; i < theArray.length; i++) {
                        sb.append(aContext.getString(R.string.ranking_question, i + 1));
                        sb.append(" ");
                        sb.append(theArray[i]);
                        if (i < theArray.length - 1) {
                            sb.append("\n");
                        }
                    }
                    theString = sb.toString();
                }
                // getString("Desc") runs before anything is appended, so a missing Desc throws
                // without leaving a partial field in journalText.
                journalText.append(field.getString("Desc")).append(": \n").append(theString).append("\n\n");
            }
            // List result
            else if (resultType == kSCCResult) {
                // This uses the same splitting as the ranking branch, but with "- " bullets, so
                // "Red\nBlue" becomes "- Red\n- Blue".
                String theString = EntryTextFormatter.Companion.removeHtmlTags(field.getString("Answer"));
                String[] theArray = theString.split("\\r\\n|\\n|\\r");
                StringBuilder sb = new StringBuilder();
                if (theArray.length > 0) {
                    for (int i = 0; i < theArray.length; i++) {
                        sb.append("- ");
                        sb.append(theArray[i]);
                        if (i < theArray.length - 1) {
                            sb.append("\n");
                        }
                    }
                    theString = sb.toString();
                }
                journalText.append(field.getString("Desc")).append(": \n").append(theString).append("\n\n");
            }
            else if (resultType == kHintResult) {
                // Only add the hint DESC if there is content.
                String theString = field.getString("Desc");
                if (theString.length() > 0)
                    journalText.append(theString).append("\n\n");
            }
            else if (resultType == kRatingResult) {
                // A rating without RatingType adds nothing at all.
                if (field.has("RatingType")) {
                    String theString = EntryTextFormatter.Companion.removeHtmlTags(field.getString("Answer"));
                    // Only "mood" ratings map 1 to 5 onto words. Other rating values are written
                    // as stored.
                    if (field.getString("RatingType").equals("mood"))
                        theString = reverseMood(aContext, theString);
                    journalText.append(field.getString("Desc")).append(": \n").append(theString).append("\n\n");
                }
            }
            else if (resultType == kPixResult) {
                // Images and signatures add no text. Their paths are collected only when the
                // caller passes a list, and getEntriesText passes null.
                if (arrayDrawingFilePaths != null) {
                    if (field.has("ImagePath"))
                        arrayDrawingFilePaths.add(field.getString("ImagePath"));
                }
            }
            else if (resultType == kDrawResult) {
                if (arrayDrawingFilePaths != null)
                    arrayDrawingFilePaths.add(EntryTextFormatter.Companion.removeHtmlTags(field.getString("Answer")));
            }
            // Other result
            else {
                // Unrecognised types land here, including the empty type of a segment item without
                // Type. An answer that is empty after stripping adds nothing.
                if (field.has("Answer")) {
                    String key = field.getString("Answer");
                    key = EntryTextFormatter.Companion.removeHtmlTags(key);
                    key = EntryTextFormatter.Companion.removeHtmlTags(key);
                    if (key.length() > 0) {
                        if (field.has("UnitText")) {
                            String theString = key;
                            // Unit text is appended with no separator, so "5" and "kg" give "5kg".
                            theString = theString + field.getString("UnitText");
                            key = theString;
                        }
                        journalText.append(field.getString("Desc")).append(": \n").append(key).append("\n\n");
                    }
                }
            }
        }
        catch (Exception e) {
            // A JSON error drops only this field, and the caller goes on with the next one.
            e.printStackTrace();
        }
    }

    /**
     * Returns all the visible log entries, in reverse chronological order.
     * @return RealmResults object containing all the visible log entries in reverse chronological order by date.
     */
    public static RealmResults<LogEntry> getEntries(Context aContext) {

        // The Realm stays open because the returned RealmResults are read through it. Closing it
        // here would invalidate them.
        Realm realm = Realm.getDefaultInstance();

        try {
            RealmQuery<LogEntry> query = realm.where(LogEntry.class);

            // Add a filter for the blacklist
            String key = "BlackList";
            Set<String> set = PreferenceManager.getDefaultSharedPreferences(aContext).getStringSet(key, new HashSet<String>());
            if (set != null) {
                ArrayList<String> filterList = new ArrayList<>(set);
                for (int i = 0; i < filterList.size(); i++) {
                    // Each blacklisted type adds another notEqualTo, and Realm ANDs chained
                    // conditions, so entries of any listed type drop out. An empty set adds no
                    // filter.
                    query = query.notEqualTo("type", filterList.get(i));
                }
            }

            // Add a filter for the hidden entries
            ExportSpreadsheet.filterHiddenEntries(aContext, query);

            return query.findAllSorted("date", Sort.DESCENDING);

        }
        catch (Exception e) {
            e.printStackTrace();
            // Callers get null here, and getEntriesText treats null as no entries.
            return null;
        }
    }

    /**
     * Returns a report title followed by the readable text of each LogEntry in allLogEntries concatenated together.
     * @return String containing the title and all of the contents of allLogEntries. Contains "No data" after the title if allLogEntries yields no text.
     */
    public static String getEntriesText(Context context, RealmResults<LogEntry> allLogEntries) {
        // Each entry's text ends with "\n\n", so entries are separated by a blank line.
        String jsonResultString = "";
        if (allLogEntries != null) {
            for (LogEntry entry : allLogEntries) {
                String title = logToString(context, entry, null);
                String delimiter = "\n\n";
                title += delimiter;
                jsonResultString += title;
            }
        }
        // Prepare title
        String titleDate = DateFormat.getDateInstance(DateFormat.MEDIUM, AbstractActivity.locale).
                format(Calendar.getInstance().getTime());
        final String kTitleText = context.getString(R.string.kiosk_report_literal);
        final String kTitleFullText = kTitleText + "\n" + titleDate + "\n\n";

        StringBuilder journalText = new StringBuilder();

        // With no entries, or a null list, the title is followed only by no_data.
        if (jsonResultString.length() == 0) {
            String nodata = context.getString(R.string.no_data);
            journalText.append(kTitleFullText).append("\n").append(nodata);
        }
        else {
            jsonResultString = kTitleFullText + jsonResultString;
            journalText.append(jsonResultString);
        }

        return journalText.toString();
    }

    /**
     * Fetch the key--value pairs from an entry.
     * @param entry LogEntry object from which to fetch the user input fields' values.
     * @return A string containing just the values of all the input text fields.
     */
    public static String getEntryKVP(LogEntry entry) {
        StringBuilder sb = new StringBuilder();
        try {
            JSONObject jsonResult = new JSONObject(entry.getJSONData());
            JSONArray theArray = jsonResult.getJSONArray("Items");
            for (int i = 0; i < theArray.length(); i++) {
                JSONObject field = theArray.getJSONObject(i);
                // An item without an Answer gives an empty value and is skipped.
                String key = field.optString("Answer");
                key = EntryTextFormatter.Companion.removeHtmlTags(key);
                key = EntryTextFormatter.Companion.removeHtmlTags(key);
                if (!key.isEmpty()) {
                    sb.append(" ").append(key);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Values are joined by single spaces, so answers "5" and "yes" give "5 yes".
        return sb.toString().trim();
    }

    /**
     * Returns the readable text of the entry, or "No data" if that text is empty.
     * @return The readable text of the entry, or "No data" if that text is empty.
     */
    public static String getEntryText(Context context, LogEntry entry, ArrayList<String> arrayDrawingFilePaths) {
        String entriesText = logToString(context, entry, arrayDrawingFilePaths);
        // logToString leaves the text empty only when it fails before appending anything and the
        // entry has no location.
        if (entriesText.length() == 0)
            entriesText = "\n" + context.getString(R.string.no_data);

        return entriesText;
    }

    /**
     * Get the LogEntry data in the segments described by dataSegment in a readable format.
     * @param dataSegment JSON array of segments.
     * @return String describing the data in the segments in a readable format. Is "" on error.
     */
    public static String getSegmentExportText(Context aContext, JSONArray dataSegment, ArrayList<String> arrayDrawingFilePaths) {
        int i;

        String journalText = "";
        try {
            if (dataSegment.length() > 0) {
                for (i = 0; i < dataSegment.length(); i++) {
                    StringBuilder segmentText = new StringBuilder();
                    JSONObject segment = dataSegment.getJSONObject(i);
                    String tag = aContext.getString(R.string.segment_export_field);
                    // Segments are numbered from 1 in the export.
                    String fieldTitle = tag + " " + (i + 1);
                    String fieldResult = "";
                    fieldResult += fieldTitle + "\n";
                    if (segment.has("Date")) {
                        String date = segment.getString("Date");
                        // date string format is <yyyy-MM-dd EEEE h:mm a>
                        SimpleDateFormat jsonFormat = new SimpleDateFormat("yyyy-MM-dd EEEE h:mm a", Locale.US);
                        Date dateFromString = jsonFormat.parse(date);
                        String dateText = "";
                        String timeText = "";
                        if (dateFromString != null) {
                            dateText = DateFormat.getDateInstance(DateFormat.LONG, AbstractActivity.locale).format(dateFromString);
                            timeText = DateFormat.getTimeInstance(DateFormat.SHORT, AbstractActivity.locale).format(dateFromString);
                        }
                        fieldResult += dateText + ", " + timeText + "\n";
                    }
                    // Add tags
                    StringBuilder segmentTags = new StringBuilder();
                    // The Realm is opened for each segment only to look up tag titles, and it is
                    // closed once they are read.
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        if (segment.has("Tags")) {
                            JSONArray tagsArray = segment.getJSONArray("Tags");
                            if (tagsArray.length() > 0) {
                                for (int tagsArrayIndex = 0; tagsArrayIndex < tagsArray.length(); tagsArrayIndex++) {
                                    String tagRef = tagsArray.getString(tagsArrayIndex);
                                    JournalTag tagObject =
                                            realm.where(JournalTag.class).equalTo("id", tagRef).findFirst();
                                    if (tagObject == null)
                                        continue;
                                    String segmentTag = tagObject.getTitle();
                                    if (segmentTags.length() > 0)
                                        segmentTags.append(", ");
                                    segmentTags.append(segmentTag);
                                }
                                fieldResult += segmentTags.append("\n");
                            }
                        }
                    }
                    finally {
                        realm.close();
                    }
                    fieldResult += "\n";
                    if (segment.has("Items")) {
                        JSONArray itemsArray = segment.getJSONArray("Items");
                        for (int j = 0; j < itemsArray.length(); j++) {
                            JSONObject item = itemsArray.getJSONObject(j);
                            String fieldType = "";
                            if (item.has("Type"))
                                fieldType = item.getString("Type");
                            addFieldText(aContext, item, fieldType, segmentText, arrayDrawingFilePaths);
                        }
                    }
                    // Add location
                    if (segment.has("Location")) {
                        JSONObject locationObject = segment.getJSONObject("Location");
                        double segmentLatitude = locationObject.getDouble("Latitude");
                        double segmentLongitude = locationObject.getDouble("Longitude");

                        // Exactly 0,0 is treated as no location. Any other pair is written.
                        if (segmentLatitude != 0.0 || segmentLongitude != 0.0) {
                            // %4.7f prints seven decimals, so 12.5 becomes "12.5000000".
                            // Locale.US keeps a dot as the decimal separator.
                            String locationString = String.format(Locale.US,"https://www.google.com/maps/@%4.7f,%4.7f,100m/data=!3m1!1e3",
                                    segmentLatitude, segmentLongitude);
                            segmentText.append(fieldTitle)
                                    .append(" ")
                                    .append(aContext.getString(R.string.located_at))
                                    .append(" ")
                                    .append(locationString)
                                    .append("\n");
                        }
                    }
                    // The header is inserted at the front so that it comes before the field text
                    // and the location line built above.
                    segmentText.insert(0, fieldResult);
                    journalText += "\n" + segmentText;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // One bad segment discards the text of every segment, not just its own.
            return "";
        }

        return journalText;

    }

    /**
     * Get the DataSegment in a key--value pair format with just the input field values and no titles, descriptions, dates or times.
     * @param dataSegment JSON array of segments.
     * @return String containing the input field values of the dataSegment with no extraneous information.
     */
    public static String getSegmentKVP(JSONArray dataSegment) {

        StringBuilder segmentKVP = new StringBuilder();
        try {

            if (dataSegment.length() > 0) {
                for (int i = 0; i < dataSegment.length(); i++) {

                    StringBuilder segmentText = new StringBuilder();
                    JSONObject segment = dataSegment.getJSONObject(i);

                    // Add tags
                    StringBuilder segmentTags = new StringBuilder();
                    Realm realm = Realm.getDefaultInstance();
                    if (segment.has("Tags")) {
                        JSONArray tagsArray = segment.getJSONArray("Tags");
                        if (tagsArray.length() > 0) {
                            for (int tagsArrayIndex = 0; tagsArrayIndex < tagsArray.length(); tagsArrayIndex++) {
                                String tagRef = tagsArray.getString(tagsArrayIndex);
                                JournalTag tagObject =
                                        realm.where(JournalTag.class).equalTo("id", tagRef).findFirst();
                                if (tagObject == null)
                                    continue;
                                String segmentTag = tagObject.getTitle();
                                // Tags become hashtags joined by spaces and follow the answers, as
                                // in "5 yes #work #home".
                                segmentTags.append("#").append(segmentTag);
                                if (tagsArrayIndex < tagsArray.length() - 1)
                                    segmentTags.append(" ");
                            }
                        }
                    }
                    realm.close();
                    // items
                    if (segment.has("Items")) {
                        JSONArray itemsArray = segment.getJSONArray("Items");
                        for (int j = 0; j < itemsArray.length(); j++) {
                            JSONObject field = itemsArray.getJSONObject(j);
                            String key = field.optString("Answer");
                            key = EntryTextFormatter.Companion.removeHtmlTags(key);
                            key = EntryTextFormatter.Companion.removeHtmlTags(key);
                            if (!key.isEmpty()) {
                                segmentText.append(" ").append(key);
                            }
                        }
                    }
                    if (!segmentTags.toString().trim().isEmpty()) {
                        segmentText.append(" ").append(segmentTags);
                    }
                    // Segments are joined by single spaces, and the result is trimmed at both
                    // ends.
                    segmentKVP.append(" ").append(segmentText.toString().trim());
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return segmentKVP.toString().trim();
    }

    /**
     * Gets a readable format of a log entry.
     * @param entry A log entry to parse into a readable format.
     * @return String containing a readable format of the LogEntry entry.
     */
    private static String logToString(Context aContext, LogEntry entry, ArrayList<String> arrayDrawingFilePaths) {
        StringBuilder sb = new StringBuilder();
        try {

            JSONObject jsonResult = new JSONObject(entry.getJSONData());
            String theType = entry.getType();
            JSONArray theArray = jsonResult.getJSONArray("Items");

            String date = DateFormat.getDateInstance(DateFormat.LONG, AbstractActivity.locale).
                    format(entry.getDate());

            String formattedTime = DateFormat.getTimeInstance(DateFormat.SHORT, AbstractActivity.locale).
                    format(entry.getDate());

            // Assemble any tags included in the entry and format as a string.
            StringBuilder tagsText = new StringBuilder();
            RealmList<JournalTag> tags = entry.getTags();
            if (tags != null) {
                for (int i = 0; i < tags.size(); i ++) {
                    tagsText.append(tags.get(i).getTitle());
                    if (i < tags.size() - 1) {
                        tagsText.append(", ");
                    }
                }
                if (tags.size() > 0) {
                    tagsText.append("\n");
                }
            }

            sb.append(theType).append("\n");
            // The rating line appears only for a star level above zero.
            if (entry.getStarLevel() > 0.0f) {
                sb.append(aContext.getString(R.string.rating_export));
                sb.append(entry.getStarLevel()).append("\n");
            }
            // The header order is type, optional rating, tags, long date, short time and a blank
            // line, followed by the fields.
            sb.append(tagsText).append(date).append("\n").append(formattedTime).append("\n\n");

            for (int i = 0; i < theArray.length(); i++) {
                JSONObject field = theArray.getJSONObject(i);
                String fieldType = field.getString("Type");
                addFieldText(aContext, field, fieldType, sb, arrayDrawingFilePaths);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Location is added outside the try, so it still appears when the JSON could not be read.
        String locationText = "";
        if (entry.getLatitude() != 0 || entry.getLongitude() != 0) {
            locationText = aContext.getResources().getString(R.string.location_of_journal) + " " +
                    String.format(Locale.US,"https://www.google.com/maps/@%4.7f,%4.7f,100m/data=!3m1!1e3",
                            entry.getLatitude(), entry.getLongitude()) + "\n";
        }
        return sb + locationText;
    }

    /**
     * Maps a mood rating "1" to "5" onto its word. Any other string is returned unchanged.
     */
    public static String reverseMood(Context aContext, String theString) {
        switch (theString) {
            case "5":
                theString = aContext.getString(R.string.joyful);
                break;
            case "4":
                theString = aContext.getString(R.string.happy);
                break;
            case "3":
                theString = aContext.getString(R.string.indifferent);
                break;
            case "2":
                theString = aContext.getString(R.string.gloomy);
                break;
            case "1":
                theString = aContext.getString(R.string.sad);
                break;
        }
        return theString;
    }

    /**
     * Takes a string and prints it to a text file in the temp directory.
     * @param text The contents of the file
     * @return The directory containing the text file created
     */
    private static File saveTXTFile(Context context, String text) {

        File tempFile;
        // File path
        tempFile = new File(context.getCacheDir(), "csv");
        // Every export writes the same file name in cache/csv, so each one overwrites the last.
        tempFile.mkdirs();
        PrintWriter CSVFileWriter = null;
        try {
            try {
                // Pause briefly before writing the file.
                Thread.sleep(100);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            CSVFileWriter = new PrintWriter(new FileOutputStream(tempFile + "/" + context.getResources().getString(R.string.txt_file)));
            try {
                // println adds a line separator after the text.
                CSVFileWriter.println(text);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                CSVFileWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The directory is returned even when writing failed, so the caller still builds a URI for
        // a file that may be missing or left from an earlier export.
        return tempFile;
    }

    /**
     * Creates and shares a readable file containing the text contents of the log entries.
     */
    public static void shareFile(Activity activity, RealmResults<LogEntry> allLogEntries) {
        CommonMethods.createDirectory(activity);
        String journalText;
        // A null argument exports every visible entry via getEntries. Otherwise the entries come
        // from FragmentEntryList.getEntries().
        if (allLogEntries == null) {
            journalText = getEntriesText(activity, getEntries(activity));
        }
        else {
            journalText = getEntriesText(activity, FragmentEntryList.getEntries());
        }
        // saveTXTFile returns the cache subdirectory, not the file. The next line rebuilds the
        // file path from the same txt_file name, so both places must use one name.
        File toShare = saveTXTFile(activity, journalText);
        File newFile = new File(toShare, "/" + activity.getResources().getString(R.string.txt_file));
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws before the chooser opens.
        Uri contentUri = FileProvider.getUriForFile(activity, "journald.com.techproductstrategy.www.fileprovider", newFile);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.txt_file));
        // The report goes both inline and as an attached stream, so a target that reads only one
        // of the two still gets it.
        sendIntent.putExtra(Intent.EXTRA_TEXT, journalText);
        sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        int REQUEST_EXPORT_READABLE = 1;

        try {
            activity.startActivityForResult(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.export_txt)), REQUEST_EXPORT_READABLE);
            // This is reached only when the chooser started without throwing.
            AnalyticsTracker.sendStat(activity.getApplication(), "import_export", "Shared txt");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
