package interfaces.listeners;

/**
 * Callback with no arguments, called to have the implementer update its data.
 */
public interface UpdateDataListener {
    void updateData();
}
