/*
 * Immutable holder for a gradient's start and end color strings and an integer gradient mode, all
 * fixed at construction.
 */
package kiosk.data;

public class DataGradient {
    public final String startColor;
    public final String endColor;
    public final int gradientMode;

    public DataGradient(String startColor, String endColor, int gradientMode) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.gradientMode = gradientMode;
    }
}
