package io.realm;

/**
 * Realm proxy accessors for a saved location's string name and its double latitude and longitude.
 */
public interface SavedLocationRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public double realmGet$longitude();
    public void realmSet$longitude(double value);

}
