package io.realm;

/**
 * Realm proxy accessors for a journal category's string id and category fields.
 */
public interface JournalCategoryRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$category();
    public void realmSet$category(String value);
}
