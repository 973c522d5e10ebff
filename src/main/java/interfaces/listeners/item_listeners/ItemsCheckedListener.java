package interfaces.listeners.item_listeners;

import java.util.List;

/**
 * Callback that receives the checked item strings plus whether all items are checked.
 */
public interface ItemsCheckedListener {
    void itemsChecked(List<String> itemsList, boolean isAllItemsChecked);
}
