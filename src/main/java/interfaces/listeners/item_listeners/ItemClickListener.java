package interfaces.listeners.item_listeners;

/**
 * Callback that receives the string of a clicked item.
 */
public interface ItemClickListener {
    void itemClicked(String item);
}
