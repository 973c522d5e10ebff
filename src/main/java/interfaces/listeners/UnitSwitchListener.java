package interfaces.listeners;

/**
 * Callback that receives the isPressure and isSwitched flags when units are switched.
 */
public interface UnitSwitchListener {
    void unitsSwitched(boolean isPressure, boolean isSwitched);
}
