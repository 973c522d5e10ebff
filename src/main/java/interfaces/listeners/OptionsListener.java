/*
 * Callback that receives the index of the option that was clicked.
 */
package interfaces.listeners;

public interface OptionsListener {
    void optionClicked(int index);
}
