package interfaces.listeners.location_listeners;

import database.SavedLocation;

/**
 * Callback set for SavedLocation changes: deleting one, replacing an old one with a new one, and
 * receiving one.
 */
public interface LocationPickedListener {
    void locationDeleted(SavedLocation location);
    void locationEdited(SavedLocation oldLocation, SavedLocation newLocation);
    void receiveLocation(SavedLocation location);
}
