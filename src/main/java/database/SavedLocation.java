/*
 * Realm model that pairs a name with a latitude and a longitude stored as doubles. It has plain
 * getters and setters and declares no key field.
 */
package database;

import io.realm.RealmObject;

public class SavedLocation extends RealmObject {
    private String name;
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
