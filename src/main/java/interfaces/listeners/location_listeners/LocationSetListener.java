package interfaces.listeners.location_listeners;

import database.SavedLocation;

/**
 * Single-method callback that receives one SavedLocation.
 */
public interface LocationSetListener {
    void receiveLocation(SavedLocation location);
}
