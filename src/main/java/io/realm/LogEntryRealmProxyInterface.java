package io.realm;

import database.JournalTag;

import java.util.Date;

/**
 * Realm proxy accessors for a log entry, with one get/set pair per field. The entry holds a
 * RealmList of JournalTag objects and the string fields id, type, file, kvp, place, comment,
 * JSONData and JSONPhotoPaths. It also holds a Date, a float star level, and double longitude,
 * latitude and accuracy values. Each realmGet$ reads its field and the matching realmSet$ writes
 * it.
 */
public interface LogEntryRealmProxyInterface {
    public RealmList<JournalTag> realmGet$tags();
    public void realmSet$tags(RealmList<JournalTag> value);
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$file();
    public void realmSet$file(String value);
    public Date realmGet$date();
    public void realmSet$date(Date value);
    public String realmGet$kvp();
    public void realmSet$kvp(String value);
    public float realmGet$starLevel();
    public void realmSet$starLevel(float value);
    public String realmGet$place();
    public void realmSet$place(String value);
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public double realmGet$accuracy();
    public void realmSet$accuracy(double value);
    public String realmGet$comment();
    public void realmSet$comment(String value);
    public String realmGet$JSONData();
    public void realmSet$JSONData(String value);
    public String realmGet$JSONPhotoPaths();
    public void realmSet$JSONPhotoPaths(String value);

}
