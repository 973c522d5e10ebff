package io.realm;

/**
 * Realm proxy accessors for a journal tag's string id, title and color fields.
 */
public interface JournalTagRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$color();
    public void realmSet$color(String value);
}
