/*
 * Callback pair for reporting that a string value was added or edited.
 */
package interfaces.dialog_interfaces;

public interface DataEditor {
    void dataAdded(String oldData);
    void dataEdited(String newData);
}
