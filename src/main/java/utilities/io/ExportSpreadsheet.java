/*
 * Builds a CSV export of journal log entries and hands the file to other apps through a share
 * chooser. exportLogsWithHeader calls getCSVText, which filters the entries by the "BlackList"
 * preference and the kiosk hidden list, sorts them by type, and writes one block per type. In each
 * block, logHeader writes a heading row and refills a shared list of field descriptions. logBody
 * then writes one row per entry, plus one row per segment through exportSegmentsBody, and
 * appendItems lines each answer up with the heading list. The result goes to a file in the cache
 * directory, which shareCSVFile shares. The options array decides which leading columns appear:
 * index 0 type, 4 rating, 1 date, 2 time, 3 location and 5 tags, written in that order.
 */
package utilities.io;

import activities.abstracts.AbstractActivity;
import activities.utilities.entry.EntryTextFormatter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import database.CustomJournal;
import database.JournalTag;
import database.LogEntry;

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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import mirovan.tpsllc.peiggs.mirovan.R;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.app.BaseApp;
import utilities.misc.AnalyticsTracker;

/**
 * This is the class that creates general CSV, and spreadsheet documents.
 *
 */
public class ExportSpreadsheet {

    /**
     * Takes a single answer and applies a delimiter if the answer is a multiple choice of sorts.
     *
     * @param fieldJSON the JSON description of the field
     * @param answer    the answer that needs delimiter applied (or not)
     * @return the answer as it actually appears with delimiter(s) applied
     */
    private static String addDelimiter(JSONObject fieldJSON, String answer) {
        // Any exception, such as a null fieldJSON when a description has no matching field, is
        // caught, and the answer comes back unchanged because it is only reassigned after the
        // whole new string is built.
        try {
            if (fieldJSON.has("Type")) {
                String type = fieldJSON.getString("Type");
                // A single-line answer stays as it is. With several lines, each line gets a "- "
                // prefix and the lines are joined with "\n", so "Red\nBlue" becomes "- Red\n-
                // Blue" inside one quoted cell.
                if (type.equals("SingleChoice")) {
                    String spreadsheetDelimiter = "- ";
                    // Splitting on \r\n first keeps Windows line endings from producing empty
                    // values between \r and \n.
                    String[] values = answer.split("\\r\\n|\\n|\\r");
                    if (values.length > 1) {
                        StringBuilder answerBuilder = new StringBuilder();
                        for (int i = 0; i < values.length; i++) {
                            answerBuilder.append(spreadsheetDelimiter).append(values[i]);
                            if (i != (values.length - 1)) {
                                answerBuilder.append("\n");
                            }
                        }
                        answer = answerBuilder.toString();
                    }

                } else if (type.equals("RankingView")) {
                    String spreadsheetDelimiter = "- ";
                    String[] values = answer.split("\\r\\n|\\n|\\r");
                    if (values.length > 1) {
                        StringBuilder answerBuilder = new StringBuilder();
                        for (int i = 0; i < values.length; i++) {
                            answerBuilder.append(spreadsheetDelimiter).append(i + 1).append(". ").append(values[i]);
                            if (i != (values.length - 1)) {
                                answerBuilder.append("\n");
                            }
                        }
                        answer = answerBuilder.toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Writes one quoted cell per heading, in heading order, so cells stay under the right column
     * even when an entry has answered only some fields. Every cell ends with a comma, and callers
     * strip the last one.
     */
    private static void appendItems(StringBuilder text, HashMap<String, String> answerDescriptionHashmap, HashMap<String, JSONObject> headerFieldHashmap, ArrayList<String> headerControls) {
        for (String desc : headerControls) {
            // A heading with no answer in this row still gets an empty quoted cell, so later
            // columns do not shift left.
            if (answerDescriptionHashmap.containsKey(desc)) {
                String answer = answerDescriptionHashmap.get(desc);
                JSONObject fieldJSON = headerFieldHashmap.get(desc);
                answer = addDelimiter(fieldJSON, answer);
                // Double quotes inside the answer are turned into two single quotes, so they
                // cannot close the surrounding quoted cell early.
                text.append("\"")
                        .append(answer.replaceAll("\"", "''").replaceAll(",", "\\,"))
                        .append("\"").append(",");
            } else {
                text.append("\"")
                        .append("\"").append(",");
            }
        }
    }

    /**
     * Writes the extra rows that follow an entry, one per segment, using the same column layout as
     * the entry row. It returns an empty string when there are no segments, and also when any
     * parse or JSON error stops it partway.
     */
    private static String exportSegmentsBody(JSONArray segments, boolean[] options, ArrayList<String> headers) {
        StringBuilder text = new StringBuilder();
        try {
            if (segments.length() > 0) {
                // The segment rows start on a new line after the entry row's cells, which logBody
                // has already appended to its builder.
                text.append("\t\n");
                for (int i = 0; i < segments.length(); i++) {
                    JSONObject segment = segments.getJSONObject(i);

                    // Segments have no type or rating of their own, so those columns are left
                    // empty to keep the columns aligned.
                    if (options[0]) {
                        text.append("\"\",");
                    }
                    if (options[4]) {
                        text.append("\"\",");
                    }

                    String dateStr = "";
                    if (segment.has("Date")) {
                        dateStr = segment.getString("Date");
                    }

                    if (options[1]) {
                        if (dateStr.length() > 0) {
                            // Parsing stops once the pattern is matched, so this date-only pattern
                            // also accepts a stored string that carries a time after the weekday.
                            // An unparseable string throws, and the outer catch then discards
                            // every segment row.
                            SimpleDateFormat formatterDayTime = new SimpleDateFormat("yyyy-MM-dd EEEE", Locale.US);
                            Date date = formatterDayTime.parse(dateStr);
                            if (date != null) {
                                text.append("\"").append(DateFormat.getDateInstance(DateFormat.SHORT, AbstractActivity.locale).format(date)).append("\"").append(",");
                            }
                        } else {
                            text.append("\"\",");
                        }
                    }

                    if (options[2]) {
                        if (dateStr.length() > 0) {
                            // Parses the same stored "Date" string again, this time with the time
                            // part included, so that only the clock time can be formatted.
                            SimpleDateFormat formatterDayTime = new SimpleDateFormat("yyyy-MM-dd EEEE h:mm a", Locale.US);
                            Date date = formatterDayTime.parse(dateStr);
                            if (date != null) {
                                text.append("\"").append(new SimpleDateFormat("h:mm a", AbstractActivity.locale).format(date)).append("\"").append(",");
                            }
                        } else {
                            text.append("\"\",");
                        }
                    }

                    if (options[3]) {
                        if (segment.has("Location")) {
                            JSONObject location = segment.getJSONObject("Location");
                            double latitude = location.getDouble("Latitude");
                            double longitude = location.getDouble("Longitude");
                            // A position of exactly 0,0 counts as no location, and the cell is
                            // left empty. Otherwise the cell reads "(longitude, latitude)",
                            // longitude first.
                            if (latitude == 0 && longitude == 0) {
                                text.append("\"\",");
                            } else {
                                text.append("\"(").append(longitude).append(", ").append(latitude).append(")").append("\"").append(",");
                            }
                        } else {
                            text.append("\"\",");
                        }
                    }

                    if (options[5]) {
                        StringBuilder tagText = new StringBuilder();
                        // Segments store tag ids, not tag objects, so each id is looked up in
                        // Realm. Ids with no matching tag are skipped, and ids for tags titled
                        // "work" and "home" give "#work, #home".
                        if (segment.has("Tags")) {
                            JSONArray tagIds = segment.getJSONArray("Tags");
                            if (tagIds.length() > 0) {
                                //open realm
                                Realm realm = Realm.getDefaultInstance();
                                try {
                                    //loop through each id in the segment, appending to a string
                                    for (int j = 0; j < tagIds.length(); j++) {
                                        String tagId = tagIds.getString(j);
                                        JournalTag tag = realm.where(JournalTag.class).equalTo("id", tagId).findFirst();
                                        if (tag != null) {
                                            if (tagText.length() > 0) {
                                                tagText.append(", ");
                                            }
                                            tagText.append("#").append(tag.getTitle());
                                        }
                                    }
                                    // The Realm is closed on success here, or in the catch block,
                                    // so each instance opened per segment is released either way.
                                    realm.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (!realm.isClosed()) {
                                        realm.close();
                                    }
                                }
                                text.append("\"").append(tagText).append("\"").append(",");
                            } else {
                                text.append("\"\",");
                            }
                        } else {
                            text.append("\"\",");
                        }

                    }

                    // The row terminator between segments is only added inside this branch.
                    if (segment.has("Items")) {
                        JSONArray items = segment.getJSONArray("Items");
                        HashMap<String, String> answerDesc = new HashMap<>();
                        HashMap<String, JSONObject> headerField = new HashMap<>();
                        for (int k = 0; k < items.length(); k++) {
                            JSONObject data = items.getJSONObject(k);
                            // The answer has its HTML tags stripped, and answers left empty are
                            // dropped, so those fields come out as empty cells through
                            // appendItems.
                            if (data.has("Answer")) {
                                String answer = EntryTextFormatter.Companion.removeHtmlTags(data.getString("Answer"));
                                if (answer.length() > 0) {
                                    String description = data.getString("Desc");
                                    answerDesc.put(description, answer);
                                    headerField.put(description, data);
                                }
                            }
                        }

                        //in most spreadsheets, not every record used every field
                        appendItems(text, answerDesc, headerField, headers);

                        // Removes the trailing comma left by the last cell of this segment's row.
                        if (text.length() > 0 && text.charAt(text.length() - 1) == ',') {
                            text = new StringBuilder(text.substring(0, text.length() - 1));
                        }

                        // Rows are separated only between segments. The last segment's row is
                        // ended by the terminator that logBody appends.
                        if (i + 1 < segments.length()) {
                            text.append("\t \n");
                        }
                    }
                }
                return text.toString();
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * On the kiosk without premium, restricts the query to the ids in the hidden list
     *
     * @param context   the application context
     * @param query  the query of entries parsed from the DB
     */
    public static void filterHiddenEntries(Context context, RealmQuery<LogEntry> query) {
        // Only applies in kiosk builds without the premium preference set. With an empty hidden
        // list the query is left unchanged.
        if (BaseApp.isKiosk) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            boolean premium = settings.getBoolean("has_kiosk_premium", false);
            if (!premium) {
                ArrayList<String> hidden = ExportImportUtils.getHiddenList(context);
                if (hidden.size() > 0) {
                    // Copies the list into an array because the query's in() filter takes an array
                    // of values. The filter keeps only entries whose id is in that list.
                    String[] hiddenArr = new String[hidden.size()];
                    for (int i = 0; i < hidden.size(); i++) {
                        hiddenArr[i] = hidden.get(i);
                    }
                    query.in("id", hiddenArr);
                }
            }
        }
    }

    /**
     * Builds the CSV document as a String
     *
     * @param context       the application context
     * @param items         a RealmResults of all the items that needs to be exported, or null for all entries
     * @param options       settings that modify how data is exported
     * @return the CSV text
     */
    public static String getCSVText(Context context, RealmResults<LogEntry> items, boolean[] options) {
        // Entries are written in groups of one type. A new heading row is emitted whenever the
        // type differs from the previous entry's, so the sort by type in the two helper methods is
        // what gives each type exactly one heading block.
        RealmResults<LogEntry> realmResults;
        StringBuilder text = new StringBuilder();
        // Shared with logHeader and logBody: logHeader clears and refills it for each type, and
        // logBody reads it to order that type's field cells. For this reason the heading for a
        // type has to be written before any of its rows.
        ArrayList<String> headerControls = new ArrayList<>();

        String currentType = "";

        // Given entries are filtered and re-sorted. With null, every entry in the database is
        // loaded through the same filters.
        if (items != null) {
            realmResults = sortEntriesWithHeaders(context, items);
        } else {
            realmResults = getEntriesHeader(context);
        }
        if (realmResults.size() > 0) {
            //add entry to file
            for (int r = 0; r < realmResults.size(); r++) {
                LogEntry logEntry = realmResults.get(r);
                LogEntry nextEntry = logEntry;

                if (!nextEntry.getType().equals(currentType)) {
                    // Separates type blocks with an extra line, but not before the first block.
                    if (text.length() != 0) {
                        text.append("\t\n");
                    }

                    text.append(logHeader(context, options, nextEntry, headerControls));
                }
                currentType = logEntry.getType();
                text.append(logBody(context, options, logEntry, headerControls));
            }
        }
        return text.toString();
    }

    //in addition to the basic list of entries, sort them all
    private static RealmResults<LogEntry> getEntriesHeader(Context context){
        //open realm
        Realm realm = Realm.getDefaultInstance();
        // Stays null if the query throws, and the caller gets null back.
        RealmResults<LogEntry> realmResults = null;
        try {
            RealmQuery<LogEntry> query = realm.where(LogEntry.class);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // Each blacklisted type adds another notEqualTo condition, and the conditions are
            // combined, so entries of any listed type are excluded.
            Set<String> blackListSet = settings.getStringSet("BlackList", new HashSet<String>());
            if (blackListSet != null) {
                ArrayList<String> blackList = new ArrayList<>(blackListSet);
                for (int t = 0; t < blackList.size(); t++) {
                    query.notEqualTo("type", blackList.get(t));
                }
            }
            filterHiddenEntries(context, query);
            // Sorted by type, so entries of one type are next to each other, then by date
            // descending within a type, newest first.
            realmResults = query.findAllSorted(new String[]{"type", "date"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING});
            realm.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (!realm.isClosed()) {
                realm.close();
            }
        }
        return realmResults;
    }

    //create a row for an entry
    private static String logBody(Context context, boolean[] options, LogEntry item, ArrayList<String> headers) {
        // Any exception stops the row where it is, and the partial text is returned without its
        // row terminator.
        StringBuilder text = new StringBuilder();
        try {

            if (options[0]) {
                text.append("\"").append(item.getType()).append("\"").append(",");
            }

            if (options[4]) {
                // The star level is cut to an int. Zero or less leaves the rating cell empty.
                if ((int) item.getStarLevel() > 0) {
                    text.append("\"").append((int) item.getStarLevel()).append("\"").append(",");
                } else {
                    text.append("\"\",");
                }
            }

            if (options[1]) {
                text.append("\"").append(DateFormat.getDateInstance(DateFormat.SHORT, AbstractActivity.locale).format(item.getDate())).append("\"").append(",");
            }

            if (options[2]) {
                text.append("\"").append(new SimpleDateFormat("h:mm a", AbstractActivity.locale).format(item.getDate())).append("\"").append(",");
            }

            if (options[3]) {
                // As for segments, 0,0 means no location, and the cell reads longitude first.
                if (item.getLongitude() == 0 && item.getLatitude() == 0) {
                    text.append("\"\",");
                } else {
                    text.append("\"(").append(item.getLongitude()).append(", ").append(item.getLatitude()).append(")").append("\"").append(",");
                }
            }

            if (options[5]) {
                StringBuilder tagText = new StringBuilder();
                RealmList<JournalTag> tags = item.getTags();
                // Entry tags are held as linked objects, so no id lookup is needed. The titles are
                // joined with ", ", each with a "#" prefix.
                if (tags != null) {
                    if (tags.size() > 0) {
                        for (int i = 0; i < tags.size(); i++) {
                            final JournalTag tag = tags.get(i);
                            tagText.append("#").append(tag.getTitle());
                            if (i < tags.size() - 1) {
                                tagText.append(", ");
                            }
                        }
                        text.append("\"").append(tagText).append("\"").append(",");
                    } else {
                        text.append("\"\",");
                    }
                } else {
                    text.append("\"\",");
                }
            }

            //add fields
            JSONObject itemJSON = new JSONObject(item.getJSONData());
            JSONArray items = itemJSON.getJSONArray("Items");
            HashMap<String, String> answerDesc = new HashMap<>();
            HashMap<String, JSONObject> headerField = new HashMap<>();
            for (int k = 0; k < items.length(); k++) {
                JSONObject data = items.getJSONObject(k);
                if (data.has("Answer")) {
                    if (data.has("Desc")) {
                        String answer = EntryTextFormatter.Companion.removeHtmlTags(data.getString("Answer"));

                        // For a RatingView field this line requires a "Type" key. A field without
                        // one throws, and the catch below cuts the row short.
                        if (data.get("Type").equals("RatingView")) {
                            // Mood ratings are run through ExportReadable.reverseMood before
                            // export. Other rating types keep their stored value.
                            if (data.getString("RatingType").equals("mood")) {
                                answer = ExportReadable.reverseMood(context, answer);
                            }
                        }

                        String description = data.getString("Desc");
                        // Unlike segment answers, empty entry answers are kept here, and they give
                        // an empty quoted cell either way.
                        answerDesc.put(description, answer);
                        headerField.put(description, data);
                    }
                }
            }

            //in most spreadsheets, not every record used every field
            appendItems(text, answerDesc, headerField, headers);

            // Segment rows are appended after this entry's cells and before the final trailing
            // comma is removed.
            if (itemJSON.has("Segments")) {
                final JSONArray segments = itemJSON.getJSONArray("Segments");
                if (itemJSON.getJSONArray("Segments").length() > 0) {
                    text.append(exportSegmentsBody(segments, options, headers));
                }
            }

            if (text.length() > 0 && text.charAt(text.length() - 1) == ',') {
                text = new StringBuilder(text.substring(0, text.length() - 1));
            }
            // Every complete row ends in a tab before the newline, which is the row separator used
            // throughout the export.
            text.append("\t \n");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    //create header column and row
    private static String logHeader(Context context, boolean[] options, LogEntry item, ArrayList<String> headerControls) {
        // The fixed headings are written in the same option order as logBody writes its cells:
        // type, rating, date, time, location, tags.
        StringBuilder text = new StringBuilder();
        try {

            if (options[0]) {
                text.append("\"").append(context.getResources().getString(R.string.journal_type_heading)).append("\"").append(",");
            }

            if (options[4]) {
                text.append("\"").append(context.getResources().getString(R.string.rating_export_heading)).append("\"").append(",");
            }

            if (options[1]) {
                text.append("\"").append(context.getResources().getString(R.string.date_export_heading)).append("\"").append(",");
            }

            if (options[2]) {
                text.append("\"").append(context.getResources().getString(R.string.time_export_heading)).append("\"").append(",");
            }

            if (options[3]) {
                text.append("\"").append(context.getResources().getString(R.string.location_export_heading)).append("\"").append(",");
            }

            if (options[5]) {
                text.append("\"").append(context.getString(R.string.tags_export_heading)).append("\"").append(",");
            }

            //add fields
            headerControls.clear();
            String journalTitle = item.getType();
            Realm realm = Realm.getDefaultInstance();
            // Journal definitions are matched by their title, which must equal the entry's type.
            // If none is found, the next line throws, the inner catch swallows it, and the block
            // gets only the fixed columns with no field columns.
            CustomJournal journal = realm.where(CustomJournal.class).equalTo("title", journalTitle).findFirst();
            try {
                JSONObject journalJSON = new JSONObject(journal.getJson());
                JSONArray items = journalJSON.getJSONArray("Items");
                for (int k = 0; k < items.length(); k++) {
                    JSONObject data = items.getJSONObject(k);
                    String type = data.getString("Type");
                    String description = data.getString("Desc");

                    // Hint, image and signature fields get no column, and because they are not
                    // added to headerControls, logBody writes no cell for them either.
                    if (!type.equals("Hint") && !type.equals("ImageView") && !type.equals("SignatureView")) {
                        //save header
                        headerControls.add(description);

                        //append to CSV text
                        text.append("\"").append(description.trim()).append("\"").append(",");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            realm.close();

            if (text.length() > 0 && text.charAt(text.length() - 1) == ',') {
                text = new StringBuilder(text.substring(0, text.length() - 1));
            }
            text.append("\t \n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    //save the file in a space that can be shared with other apps outside of app
    private File saveCSVToFile(Context context, String text) {
        // The file is written inside the "csv" folder of the cache directory, under the name from
        // the csv_file string, and replaces any earlier export of that name.
        File shareDir = new File(context.getCacheDir(), "csv");
        shareDir.mkdirs();
        try {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }

            PrintWriter pww = new PrintWriter(new FileOutputStream(shareDir + "/" + context.getResources().getString(R.string.csv_file)));
            try {
                // println adds a line separator after the whole text.
                pww.println(text);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                pww.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Returns the folder rather than the file, so shareCSVFile adds the file name again when
        // it builds the shared path.
        return shareDir;
    }

    //share the text file to another app
    private void shareCSVFile(Activity activity, File file) {
        //send to other apps
        Uri fileUri = FileProvider.getUriForFile(
                activity,
                "journald.com.techproductstrategy.www.fileprovider",
                new File(file, "/" + activity.getResources().getString(R.string.csv_file)));

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/csv");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.csv_file));
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        AnalyticsTracker.sendStat(activity.getApplication(), "import_export", "Shared csv");
        try {
            // Wraps the send intent in a chooser titled with export_csv and starts it with request
            // code 1, so the calling activity receives a result under that code.
            activity.startActivityForResult(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.export_csv)),1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the same blacklist and kiosk filters as getEntriesHeader to a caller's result set.
     * It sorts by type only, descending, and returns the original unsorted items if anything
     * throws.
     */
    private static RealmResults<LogEntry> sortEntriesWithHeaders(Context context, RealmResults<LogEntry> items){
        RealmResults<LogEntry> realmResults = items;
        //open realm
        Realm realm = Realm.getDefaultInstance();
        try {
            // Builds a new query on top of the given results, so the filters narrow the caller's
            // set instead of searching all entries.
            RealmQuery<LogEntry> query = RealmQuery.createQueryFromResult(items);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            Set<String> blackListSet = settings.getStringSet("BlackList", new HashSet<String>());
            if (blackListSet != null) {
                ArrayList<String> blackList = new ArrayList<>(blackListSet);
                for (int t = 0; t < blackList.size(); t++) {
                    query.notEqualTo("type", blackList.get(t));
                }
            }
            filterHiddenEntries(context, query);
            realmResults = query.findAllSorted(new String[]{"type"}, new Sort[]{Sort.DESCENDING});
            realm.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (!realm.isClosed()) {
                realm.close();
            }
        }
        return realmResults;
    }

    //entry point
    void exportLogsWithHeader(Activity activity, RealmResults<LogEntry> items, boolean[] options) {
        // Building the text, writing the file and sharing it all run in sequence on the caller's
        // thread. The shared path relies on saveCSVToFile having written the file first.
        File file = saveCSVToFile(activity, getCSVText(activity, items, options));
        shareCSVFile(activity, file);
    }
}
