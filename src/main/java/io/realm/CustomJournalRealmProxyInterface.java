package io.realm;

/**
 * Accessor pairs that Realm's proxy class implements for a custom journal object. It has string
 * file, id, title, category and json fields, plus five boolean flags: photos, tags and location
 * disabled, location on by default, and rating included. Each realmGet$ reads a field and the
 * matching realmSet$ writes it.
 */
public interface CustomJournalRealmProxyInterface {
    public String realmGet$file();
    public void realmSet$file(String value);
    public String realmGet$id();
    public void realmSet$id(String value);
    public boolean realmGet$isPhotosDisabled();
    public void realmSet$isPhotosDisabled(boolean value);
    public boolean realmGet$isTagsDisabled();
    public void realmSet$isTagsDisabled(boolean value);
    public boolean realmGet$isLocationDisabled();
    public void realmSet$isLocationDisabled(boolean value);
    public boolean realmGet$isLocationOnByDefault();
    public void realmSet$isLocationOnByDefault(boolean value);
    public boolean realmGet$isRatingIncluded();
    public void realmSet$isRatingIncluded(boolean value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$category();
    public void realmSet$category(String value);
    public String realmGet$json();
    public void realmSet$json(String value);
}
