// Stand-in for material-calendarview 2.x's MaterialCalendarView (library not served here): a month
// grid with previous/next month buttons. Tapping a day selects it; in range mode (layout
// attribute mcv_selectionMode="range") a second tap selects every day from the first to it.
// Decorators add spans to the day labels.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Unlike material-calendarview, months change only through the two buttons and not by swiping, and
 * mcv_selectionMode is the only layout attribute read.
 */
public class MaterialCalendarView extends LinearLayout {

    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private final List<CalendarDay> selected = new ArrayList<>();
    private final Calendar month = Calendar.getInstance();
    private final TextView title;
    private final TextView[] cells = new TextView[42];
    private boolean rangeMode;
    private OnDateSelectedListener dateListener;
    private OnRangeSelectedListener rangeListener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            // The attribute is an enum (range = 3) or plain text.
            if ("mcv_selectionMode".equals(attrs.getAttributeName(i))) {
                String mode = attrs.getAttributeValue(i);
                // Any other value, including none and multiple, leaves single selection, where the
                // library would turn selection off or let taps add up.
                rangeMode = "range".equals(mode) || "3".equals(mode);
            }
        }
        month.set(Calendar.DAY_OF_MONTH, 1);
        LinearLayout header = new LinearLayout(context);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        header.addView(monthButton("<", -1));
        header.addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        header.addView(monthButton(">", 1));
        addView(header);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        LinearLayout row = null;
        for (int i = -7; i < cells.length; i++) {
            if ((i + 7) % 7 == 0) {
                row = new LinearLayout(context);
                addView(row);
            }
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, 16, 0, 24);
            row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if (i < 0) {
                cell.setText(names[(month.getFirstDayOfWeek() + i + 6) % 7 + 1]);
            } else {
                cells[i] = cell;
                cell.setOnClickListener(v -> {
                    if (v.getTag() != null) onDayClicked((CalendarDay) v.getTag());
                });
            }
        }
        render();
    }

    private Button monthButton(String text, int step) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            month.add(Calendar.MONTH, step);
            render();
        });
        return button;
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    public void setOnRangeSelectedListener(OnRangeSelectedListener listener) {
        rangeListener = listener;
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        render();
    }

    /** The selected days in date order. */
    public List<CalendarDay> getSelectedDates() {
        return new ArrayList<>(selected);
    }

    @Nullable
    public CalendarDay getSelectedDate() {
        return selected.isEmpty() ? null : selected.get(selected.size() - 1);
    }

    private void onDayClicked(CalendarDay day) {
        if (rangeMode && selected.size() == 1 && !selected.get(0).equals(day)) {
            CalendarDay first = selected.get(0);
            CalendarDay from = first.compareTo(day) < 0 ? first : day;
            CalendarDay to = from == first ? day : first;
            selected.clear();
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(from.getYear(), from.getMonth() - 1, from.getDay());
            for (CalendarDay d = from; d.compareTo(to) <= 0; c.add(Calendar.DAY_OF_MONTH, 1), d = toDay(c)) {
                selected.add(d);
            }
            render();
            if (rangeListener != null) rangeListener.onRangeSelected(this, getSelectedDates());
            return;
        }
        selected.clear();
        selected.add(day);
        render();
        if (dateListener != null) dateListener.onDateSelected(this, day, true);
    }

    private static CalendarDay toDay(Calendar c) {
        return CalendarDay.from(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private void render() {
        title.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));
        int lead = (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < cells.length; i++) {
            TextView cell = cells[i];
            int dayOfMonth = i - lead + 1;
            boolean inMonth = dayOfMonth >= 1 && dayOfMonth <= days;
            CalendarDay day = inMonth ? CalendarDay.from(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1, dayOfMonth) : null;
            cell.setTag(day);
            cell.setClickable(inMonth);
            // Selected days get a fixed grey fill instead of the library's selection colour or
            // drawable.
            cell.setBackgroundColor(inMonth && selected.contains(day) ? Color.argb(80, 128, 128, 128) : Color.TRANSPARENT);
            if (!inMonth) {
                cell.setText("");
                continue;
            }
            SpannableString label = new SpannableString(String.valueOf(dayOfMonth));
            for (DayViewDecorator decorator : decorators) {
                if (decorator.shouldDecorate(day)) {
                    DayViewFacade facade = new DayViewFacade();
                    decorator.decorate(facade);
                    for (Object span : facade.spans) {
                        label.setSpan(span, 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            cell.setText(label);
        }
    }
}
