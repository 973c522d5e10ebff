// Stand-in for MPAndroidChart's ValueFormatter (library not served here): turns an axis value
// into its label; the app subclasses it.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public class ValueFormatter {

    public String getAxisLabel(float value, AxisBase axis) {
        return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
    }
}
