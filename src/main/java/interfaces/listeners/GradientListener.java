/*
 * Callback that is handed a DataGradient holding two colors and a mode.
 */
package interfaces.listeners;

import kiosk.data.DataGradient;

public interface GradientListener {
    void gradientSet(DataGradient gradient);
}
