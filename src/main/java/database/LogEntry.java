/*
 * Persists one journal entry as a Realm object: id, type, file, date, star level, comment, JSON
 * form data and photo paths, kvp, a list of JournalTag objects, and a place with latitude,
 * longitude and accuracy. Each public accessor forwards to a realmGet$ or realmSet$ method, and
 * those methods read and write the fields. The constructor injects the object context for a
 * RealmObjectProxy instance before any value is read.
 */
package database;

import io.realm.LogEntryRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

// Journal Log Entry Realm object; contains all data for a journal entry, including tags and location data

public class LogEntry extends RealmObject implements LogEntryRealmProxyInterface {
    private String id;
    private String type;
    private String file;
    private Date date;
    /**
     * Holds whatever float setStarLevel was given, and defaults to 0 when it is never set.
     */
    private float starLevel;
    private String comment;
    /**
     * Unlike the other fields, JSONData and JSONPhotoPaths are public, so they can be read or
     * assigned directly as well as through getJSONData and getJSONPhotoPaths; direct access does
     * not pass through the realmGet$ and realmSet$ methods.
     */
    public String JSONData;
    public String JSONPhotoPaths;
    private String kvp;
    /**
     * Null until setTags is called; realmSet$tags keeps the given list reference without copying,
     * so the entry and the caller share one list.
     */
    private RealmList<JournalTag> tags; // list of assigned tags
    private String place; // location description
    /**
     * latitude, longitude and accuracy are plain doubles that default to 0.0 when never set, and
     * nothing here checks their ranges.
     */
    private double latitude;
    private double longitude;
    private double accuracy;

    public LogEntry() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public String getType() {
        return realmGet$type();
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    public String getFile() {
        return realmGet$file();
    }

    public void setFile(String file) {
        realmSet$file(file);
    }

    public Date getDate() {
        return realmGet$date();
    }

    public void setDate(Date date) {
        realmSet$date(date);
    }

    public float getStarLevel() {
        return realmGet$starLevel();
    }

    public void setStarLevel(float starLevel) {
        realmSet$starLevel(starLevel);
    }

    public String getComment() {
        return realmGet$comment();
    }

    public void setComment(String comment) {
        realmSet$comment(comment);
    }

    public String getJSONData() {
        return realmGet$JSONData();
    }

    public void setJSONData(String JSONData) {
        realmSet$JSONData(JSONData);
    }

    public String getJSONPhotoPaths() { return realmGet$JSONPhotoPaths(); }

    public void setJSONPhotoPaths(String JSONPhotoPaths) { realmSet$JSONPhotoPaths(JSONPhotoPaths); }

    public String getKvp() {
        return realmGet$kvp();
    }

    public void setKvp(String kvp) {
        realmSet$kvp(kvp);
    }

    /**
     * Returns the list typed as RealmList<JournalTag>, although realmGet$tags declares a raw
     * RealmList, so the element type is not checked at runtime.
     */
    public RealmList<JournalTag> getTags() {
        return realmGet$tags();
    }

    public void setTags(RealmList<JournalTag> tags) {
        realmSet$tags(tags);
    }

    public String getPlace() {
        return realmGet$place();
    }

    public void setPlace(String place) {
        realmSet$place(place);
    }

    public double getLatitude() {
        return realmGet$latitude();
    }

    public void setLatitude(double latitude) {
        realmSet$latitude(latitude);
    }

    public double getLongitude() {
        return realmGet$longitude();
    }

    public void setLongitude(double longitude) {
        realmSet$longitude(longitude);
    }

    public double getAccuracy() {
        return realmGet$accuracy();
    }

    public void setAccuracy(double accuracy) {
        realmSet$accuracy(accuracy);
    }

    /**
     * The realmGet$ methods return the fields as stored, without copying; for example, the Date
     * from realmGet$date is the same object that the field holds.
     */
    @Override
    public String realmGet$JSONData() {
        return JSONData;
    }

    @Override
    public String realmGet$JSONPhotoPaths() {
        return JSONPhotoPaths;
    }

    @Override
    public double realmGet$accuracy() {
        return accuracy;
    }

    @Override
    public String realmGet$comment() {
        return comment;
    }

    @Override
    public Date realmGet$date() {
        return date;
    }

    @Override
    public String realmGet$file() {
        return file;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$kvp() {
        return kvp;
    }

    @Override
    public double realmGet$latitude() {
        return latitude;
    }

    @Override
    public double realmGet$longitude() {
        return longitude;
    }

    @Override
    public String realmGet$place() {
        return place;
    }

    @Override
    public float realmGet$starLevel() {
        return starLevel;
    }

    @Override
    public RealmList realmGet$tags() {
        return tags;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    /**
     * The realmSet$ methods assign their arguments directly and accept null for the object fields.
     */
    @Override
    public void realmSet$JSONData(String JSONData) {
        this.JSONData = JSONData;
    }

    @Override
    public void realmSet$JSONPhotoPaths(String JSONPhotoPaths) {
        this.JSONPhotoPaths = JSONPhotoPaths;
    }

    @Override
    public void realmSet$accuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public void realmSet$comment(String comment) {
        this.comment = comment;
    }

    @Override
    public void realmSet$date(Date date) {
        this.date = date;
    }

    @Override
    public void realmSet$file(String file) {
        this.file = file;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$kvp(String kvp) {
        this.kvp = kvp;
    }

    @Override
    public void realmSet$latitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$longitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void realmSet$place(String place) {
        this.place = place;
    }

    @Override
    public void realmSet$starLevel(float starLevel) {
        this.starLevel = starLevel;
    }

    /**
     * Declared with a raw RealmList to match the interface, so a list of any element type is
     * accepted here.
     */
    @Override
    public void realmSet$tags(RealmList tags) {
        this.tags = tags;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }
}
