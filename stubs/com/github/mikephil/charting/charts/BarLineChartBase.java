// Stand-in for MPAndroidChart's BarLineChartBase (library not served here): a plain View that
// keeps the chart data, axes, legend and description the app sets, and draws the series as
// simple lines or bars. Zoom, touch and highlighting are not there, so those settings are only
// accepted.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

/**
 * This is a plain View, while the library's charts are ViewGroups.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends View {

    private T data;
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawGridBackground;
    private int gridBackgroundColor;
    private float extraLeftOffset, extraTopOffset, extraBottomOffset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
    }

    public void fitScreen() {
    }

    public void setBorderColor(int color) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public float getExtraLeftOffset() {
        return extraLeftOffset;
    }

    public void setExtraLeftOffset(float offset) {
        extraLeftOffset = offset;
    }

    public float getExtraTopOffset() {
        return extraTopOffset;
    }

    public void setExtraTopOffset(float offset) {
        extraTopOffset = offset;
    }

    public float getExtraBottomOffset() {
        return extraBottomOffset;
    }

    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
    }

    /** The chart as drawn now, for sharing. */
    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Bars grow along x in a vertical chart, along y in HorizontalBarChart. */
    boolean isHorizontal() {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the grid background and the series are drawn; unlike the library, no axes, labels,
        // legend or description are drawn.
        float left = extraLeftOffset, top = extraTopOffset;
        float w = getWidth() - left, h = getHeight() - top - extraBottomOffset;
        if (drawGridBackground) {
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(left, top, left + w, top + h, paint);
        }
        if (data == null || w <= 0 || h <= 0) return;
        // The y range always takes in zero and reads only the left axis limits, while the library
        // fits each axis to its own data sets and leaves some room above and below.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = 0, maxY = 0;
        for (DataSet<? extends Entry> set : data.getDataSets())
            for (Entry e : set.getValues()) {
                minX = Math.min(minX, e.getX()); maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY()); maxY = Math.max(maxY, e.getY());
            }
        if (axisLeft.getAxisMinimum() != null) minY = axisLeft.getAxisMinimum();
        if (axisLeft.getAxisMaximum() != null) maxY = axisLeft.getAxisMaximum();
        boolean bars = data instanceof BarData;
        float half = bars ? ((BarData) data).getBarWidth() / 2 : 0;
        float spanX = Math.max(maxX - minX + 2 * half, 1e-6f), spanY = Math.max(maxY - minY, 1e-6f);
        boolean horizontal = isHorizontal();
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(3);
            float px = 0, py = 0;
            boolean first = true;
            for (Entry e : set.getValues()) {
                float fx = (e.getX() - minX + half) / spanX, fy = (e.getY() - minY) / spanY;
                float x = horizontal ? left + fy * w : left + fx * w;
                float y = horizontal ? top + fx * h : top + h - fy * h;
                if (bars) {
                    float b = half / spanX * (horizontal ? h : w);
                    if (horizontal) canvas.drawRect(left, y - b, x, y + b, paint);
                    else canvas.drawRect(x - b, y, x + b, top + h, paint);
                } else if (!first) {
                    canvas.drawLine(px, py, x, y, paint);
                }
                px = x;
                py = y;
                first = false;
            }
        }
    }
}
