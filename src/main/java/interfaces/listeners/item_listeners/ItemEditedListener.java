package interfaces.listeners.item_listeners;

/**
 * Callback pair for a string item that was changed from an old to a new value, or deleted.
 */
public interface ItemEditedListener {
    void dataEdited(String oldItem, String newItem);

    void dataDeleted(String oldItem);
}
