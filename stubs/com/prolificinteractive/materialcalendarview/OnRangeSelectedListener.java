// Stand-in for material-calendarview's OnRangeSelectedListener (library not served here): told
// the days of a range, in date order, in range selection mode.
package com.prolificinteractive.materialcalendarview;

import androidx.annotation.NonNull;

import java.util.List;

public interface OnRangeSelectedListener {

    void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates);
}
