package io.realm;

/**
 * Realm proxy accessors for a saved style's string id, title and json fields.
 */
public interface SavedStyleRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$json();
    public void realmSet$json(String value);
}
