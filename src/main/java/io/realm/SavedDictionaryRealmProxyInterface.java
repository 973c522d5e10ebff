package io.realm;

/**
 * Realm proxy accessors for a saved dictionary's string id, title and dictionary fields, each with
 * a get and a set.
 */
public interface SavedDictionaryRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$dictionary();
    public void realmSet$dictionary(String value);
}
