package utilities.misc

import activities.abstracts.AbstractActivity

import android.content.Context

import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter

import mirovan.tpsllc.peiggs.mirovan.R

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import kotlin.Pair
import kotlin.math.roundToInt

/**
 *
 * This is the utility class for all the graphs [LineChart] or [BarChart]
 */
class GraphUtils {


    var datePair: Pair<Date, Date>? = null
    /**
     * The default is 7. Each create call overwrites it before its own styling and formatters read
     * it.
     */
    private var dateRange = 7f

    /**
     * Custom labels also need datePair; the flag alone falls back to counting back from today.
     */
    var isCustomDate = false


    /**
     *
     * This is where the styling for the [BarDataSet] takes place
     *
     * @param context The context allows the function to access resources
     * @param dataSet The dataSet is the [BarDataSet] of the graph
     *
     */
    private fun styleBarDataSet(
        context: Context,
        dataSet: BarDataSet
    ) {

        dataSet.setAxisDependency(
            YAxis.AxisDependency.LEFT
        )

        val normalColor = CommonMethods.getColor(
            context,
            com.facebook.share.R.attr.colorPrimary
        )

        dataSet.color =
            if (AbstractActivity.isDarkTheme) {
                CommonMethods.getColor(
                    context,
                    com.facebook.share.R.attr.colorAccent
                )

            } else {
                normalColor
            }


        dataSet.valueTypeface = CommonMethods.getTypeface(
            context,
            R.attr.typeface_normal
        )

        dataSet.valueTextColor = CommonMethods.getColor(
            context,
            R.attr.primary_text_color
        )

        // A zero text size keeps per-bar values from being drawn on the chart.
        dataSet.valueTextSize = 0f

        dataSet.highLightColor = CommonMethods.getColor(
            context,
            com.facebook.share.R.attr.colorAccent
        )

        dataSet.isHighlightEnabled = false

    }

    /**
     *
     *
     * This is where the styling for the [BarChart] takes place
     * @param context The context allows the function to access resources
     * @param barChart The [barChart] is the graph that is being styled
     * @param labels The labels shown on the x axis
     */
    private fun styleBarGraph(
        context: Context,
        barChart: BarChart,
        labels: ArrayList<String>
    ) {
        //disable description on graph
        val description = Description()
        description.text = ""
        barChart.description = description

        //disable touch interaction
        barChart.setTouchEnabled(
            false
        )

        //get first background color
        val background1 = CommonMethods.getColor(
            context,
            R.attr.background_1
        )

        //set background color
        barChart.setBackgroundColor(
            background1
        )

        barChart.setDrawGridBackground(
            false
        )

        //get divider color
        val divColor = CommonMethods.getColor(
            context,
            R.attr.divider_color
        )

        barChart.setGridBackgroundColor(
            divColor
        )

        //set chart border color
        barChart.setBorderColor(
            divColor
        )

        //disable legend
        val l = barChart.legend
        l.isEnabled = false

        //Defines the font color
        val primary = CommonMethods.getColor(
            context,
            R.attr.primary_text_color
        )

        val font = CommonMethods.getTypeface(
            context,
            R.attr.typeface_normal
        )

        barChart.xAxis.setTypeface(
            font
        )

        barChart.axisLeft.setTypeface(
            font
        )

        barChart.axisRight.typeface =
            font

        barChart.xAxis.textColor = primary
        barChart.axisLeft.textColor =
            primary

        barChart.axisRight.textColor =
            primary

        barChart.axisRight.setDrawLabels(
            true
        )

        barChart.axisRight.setDrawAxisLine(
            true
        )

        barChart.axisLeft.setDrawAxisLine(
            true
        )

        barChart.axisRight.setDrawGridLines(
            false
        )

        barChart.axisRight.granularity =
            1f

        barChart.axisLeft.granularity =
            1f

        // The left axis draws grid lines without labels, while the right axis carries the
        // whole-number labels.
        barChart.axisLeft.setDrawLabels(
            false
        )

        barChart.axisLeft.setDrawGridLines(
            true
        )

        barChart.axisRight.valueFormatter =
            MyLeftAxisFormatterRating(
                context
            )

        barChart.xAxis.setAvoidFirstLastClipping(
            true
        )

        barChart.xAxis.valueFormatter =
            BarGraphFormatter(
                context,
                labels
            )

        // There is one label per bar: the label count matches the labels, and granularity 1 keeps
        // fractional x positions from getting labels.
        barChart.xAxis.labelCount =
            labels.size

        barChart.xAxis.granularity =
            1f

        barChart.xAxis.position =
            XAxis.XAxisPosition.BOTTOM

        barChart.xAxis.setDrawAxisLine(
            true
        )

        barChart.xAxis.setDrawGridLines(
            false
        )


    }

    /**
     *
     *
     * This is where the styling for the [LineDataSet] takes place
     * @param context The context allows the function to access resources
     * @param dataSet The dataSet is the [LineDataSet] of the graph that is being styled
     */
    private fun styleDataSet(
        context: Context,
        dataSet: LineDataSet
    ) {

        dataSet.setAxisDependency(
            YAxis.AxisDependency.LEFT
        )

        // For ranges of 30 days or more, point circles are drawn only when there are 7 entries or
        // fewer. Shorter ranges keep the data set's current circle setting.
        if (dateRange >= 30) {

            if (dataSet.entryCount > 7) {

                dataSet.setDrawCircles(
                    false
                )

            } else {

                dataSet.setDrawCircles(
                    true
                )

            }
        }

        if (dateRange == 3000f) {

            if (dataSet.entryCount > 7) {

                dataSet.setDrawCircles(
                    false
                )

            } else {

                dataSet.setDrawCircles(
                    true
                )

            }
        }

        //use the accent color in the dark theme
        val normalColor = CommonMethods.getColor(
            context,
            com.facebook.share.R.attr.colorPrimary
        )

        val accentColor = CommonMethods.getColor(
            context,
            com.facebook.share.R.attr.colorAccent
        )

        // The dark theme uses the accent color for the line, circles and fill; otherwise the
        // primary color is used.
        val color =
            if (AbstractActivity.isDarkTheme) {
                accentColor

            } else {

                normalColor
            }


        dataSet.setCircleHoleColor(
            color
        )

        dataSet.setCircleColor(
            color
        )


        dataSet.color = color

        dataSet.fillColor = color

        dataSet.setDrawFilled(
            true
        )

        dataSet.valueTypeface = CommonMethods.getTypeface(
            context,
            R.attr.typeface_normal
        )

        dataSet.valueTextColor = CommonMethods.getColor(
            context,
            R.attr.primary_text_color
        )

        // A zero text size keeps per-point values from being drawn on the chart.
        dataSet.valueTextSize = 0f

        // The stored line style is 0 for linear, 1 for a smooth curve and 2 for steps. Any other
        // value leaves the data set's existing mode.
        val graphLineType = PreferenceManager.getDefaultSharedPreferences(context).getInt(
            "lineType",
            0
        )

        when (graphLineType) {
            0 -> {
                dataSet.mode = LineDataSet.Mode.LINEAR
            }

            1 -> {
                dataSet.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
            }

            2 -> {
                dataSet.mode = LineDataSet.Mode.STEPPED
            }

        }


        dataSet.highLightColor = CommonMethods.getColor(
            context,
            com.facebook.share.R.attr.colorAccent
        )

        dataSet.lineWidth = 2f

        dataSet.isHighlightEnabled = false

    }

    /**
     *
     *
     * This is where the styling for the [LineChart] takes place
     * @param context The context allows the function to access resources
     * @param lineChart The [lineChart] is the graph that is being styled
     */
    private fun styleGraph(
        context: Context,
        lineChart: LineChart,
        formatter: Int
    ) {

        //disable description on graph
        val description = Description()

        description.text = ""

        lineChart.description = description

        //disable touch interaction
        lineChart.setTouchEnabled(
            false
        )


        //get first background color
        val background1 = CommonMethods.getColor(
            context,
            R.attr.background_1
        )

        //set background color
        lineChart.setBackgroundColor(
            background1
        )

        //disable drawing the background
        lineChart.setDrawGridBackground(
            false
        )
        //set divider color
        val divColor = CommonMethods.getColor(
            context,
            R.attr.divider_color
        )

        //set grid background color
        lineChart.setGridBackgroundColor(
            divColor
        )

        //set chart border color
        lineChart.setBorderColor(
            divColor
        )

        //disable legend
        val l = lineChart.legend
        l.isEnabled = false

        //Defines the font color
        val primary = CommonMethods.getColor(
            context,
            R.attr.primary_text_color
        )


        val font = CommonMethods.getTypeface(
            context,
            R.attr.typeface_normal
        )


        lineChart.xAxis.setTypeface(
            font
        )

        lineChart.axisLeft.setTypeface(
            font
        )

        lineChart.axisRight.typeface =
            font

        lineChart.xAxis.textColor = primary
        lineChart.axisLeft.textColor =
            primary



        // Formatters 1 and 2 plot a 0 to 5 scale in whole steps, so each tick matches a rating or
        // mood. Formatter 0 allows half steps. Any other formatter gets whole steps only for the
        // 3000 range.
        if (formatter == 1 || formatter == 2) {
            lineChart.axisLeft.granularity =
                1f

            lineChart.axisLeft.setLabelCount(
                5,
                false
            )


            lineChart.axisLeft.axisMinimum =
                0f

            lineChart.axisLeft.axisMaximum =
                5f

        } else if (formatter == 0) {
            lineChart.axisLeft.granularity =
                0.5f

        } else {

            if (dateRange == 3000f) {

                lineChart.axisLeft.granularity =
                    1f
            }
        }


        lineChart.axisRight.textColor =
            primary

        lineChart.axisRight.setDrawLabels(
            false
        )

        lineChart.axisRight.setDrawGridLines(
            false
        )

        // The custom formatter needs the end date, so both the flag and datePair must be set;
        // otherwise labels count back from today.
        if (isCustomDate && datePair != null) {

            lineChart.xAxis.valueFormatter = MyXAxisCustomFormatter(
                dateRange,
                datePair!!.second
            )

        } else {
            lineChart.xAxis.valueFormatter =
                MyXAxisFormatter(
                    dateRange
                )
        }



        lineChart.xAxis.setAvoidFirstLastClipping(
            true
        )

        // Only formatters 1 and 2 replace the left axis labels; other formatters keep whatever
        // formatter the axis already has.
        if (formatter == 2) {
            lineChart.axisLeft.valueFormatter = MyLeftAxisFormatter(
                context
            )
        } else
            if (formatter == 1) {
                lineChart.axisLeft.valueFormatter = MyLeftAxisFormatterRating(
                    context
                )
            }


        lineChart.xAxis.granularity =
            1f


    }


    /**
     * Merges consecutive entries that share an x value, summing or averaging their y values
     */
    fun averageXEntries(
        dataSet: MutableList<Entry>?,
        isSumEntries: Boolean
    ) {

        // A null list is left untouched. Only neighbouring entries are compared, so repeated x
        // values merge only when the list is already ordered by x.
        dataSet?.let { entries ->

            val xList = ArrayList<Entry>()

            var prev = Entry()

            var first = true

            var runCount = 1

            for (curr in entries) {

                if (!first) {
                    // The running total, or running average, is carried forward in the later entry
                    // and the earlier entry is queued for removal, so a run of equal x values
                    // collapses into its last entry. Example with y 2, 4 and 6 at one x: summing
                    // gives 6 then 12; averaging gives 3 then 4.
                    if (curr.x == prev.x) {
                        curr.y =
                            if (isSumEntries) {
                                curr.y + prev.y

                            } else {
                                (curr.y + prev.y * runCount) / (runCount + 1)
                            }

                        runCount++

                        xList.add(
                            prev
                        )

                    } else {
                        runCount = 1
                    }
                } else {
                    first = false
                }
                prev = curr
            }

            // Removal waits until after the loop because the list cannot be changed while it is
            // being iterated.
            entries.removeAll(
                xList
            )

        }


    }


    /**
     *
     *
     *  This is the main method for creating bar graphs
     * @param context The context that allows the function to access resources such as strings
     * @param barChart The [barChart] that is being created and modified
     * @param entries This is a [List] of [BarEntry] that will be plotted on the graph using [Entry.x] and [Entry.y]
     * @param dateRange The date range of the data
     * @param labels The labels shown on the x axis
     */
    fun createBarGraph(
        context: Context,
        barChart: BarChart,
        entries: List<BarEntry>?,
        dateRange: Float,
        labels: ArrayList<String>) {

        this.dateRange = dateRange


        //holds the entries and their labels
        val barDataSet = BarDataSet(
            entries,
            ""
        )



        //styling
        styleBarGraph(
            context,
            barChart,
            labels
        )

        styleBarDataSet(
            context,
            barDataSet
        )


        // create a data object with the data sets
        val data = BarData(
            barDataSet
        )

        // set data
        barChart.data =
            data

        // With bars one x unit apart, a width of 0.8 leaves a 0.2 gap between neighbours.
        data.barWidth = 0.80f

        barChart.setAutoScaleMinMaxEnabled(
            true
        )

        // This pads the x range by half a bar width so the first and last bars are not clipped.
        barChart.setFitBars(
            true
        )

        barChart.setScaleEnabled(
            true
        )

        barChart.fitScreen()


        // redraw the chart
        barChart.invalidate()

        val xAxis = barChart.xAxis
        val yAxis = barChart.axisLeft
        val yAxis2 = barChart.axisRight

        //Customize line for Y axis
        yAxis.axisLineColor = CommonMethods.getColor(
            context,
            R.attr.background_1
        )
        yAxis.axisLineWidth = 0.1f
        yAxis.gridLineWidth = 1.5f
        yAxis.gridColor = CommonMethods.getColor(
            context,
            R.attr.divider_color
        )
        yAxis.xOffset = 8f

        yAxis.textSize = 12f

        /*Customize for X Axis*/
        xAxis.setDrawGridLines(
            false
        )

        // This overrides the axis line that styleBarGraph turned on; the later settings here win.
        xAxis.setDrawAxisLine(
            false
        )

        //Set offset
        xAxis.yOffset = 8f

        //Move the labels to the bottom of the graph
        xAxis.position = XAxis.XAxisPosition.BOTTOM

        xAxis.textSize = 12f

        yAxis2.setDrawAxisLine(
            false
        )

        yAxis2.setDrawGridLines(
            false
        )

        yAxis2.yOffset = -8f
        yAxis2.textSize = 12f

        barChart.extraLeftOffset = 1.6f

        // This adds extra space below the plot area, where the x labels sit.
        barChart.extraBottomOffset = 40f


        barChart.setDrawGridBackground(
            false
        )
    }


    /**
     *
     *
     *  This is the main method for creating line graphs
     * @param context The context that allows the function to access resources such as strings
     * @param lineChart The [lineChart] that is being created and modified
     * @param entries This is a [List] of [Entry] that will be plotted on the graph using [Entry.x] and [Entry.y]
     * @param dateRange This [Float] provides information about what kind of x labels to use:
     * - Weeks: Provides 3 letter short form of day
     * - Months: Month/day
     * - Half year: Three letter short form of month
     * - Year and longer: Month/year
     * @param formatter This determines what formatter is used for the left axis
     */
    fun createLineGraph(
        context: Context,
        lineChart: LineChart,
        entries: List<Entry>?,
        dateRange: Float,
        formatter: Int) {

        // This is stored before styling because styleGraph and styleDataSet read dateRange.
        this.dateRange = dateRange

        //holds the entries and their labels
        val lineDataSet = LineDataSet(
            entries,
            ""
        )

        //styling
        styleGraph(
            context,
            lineChart,
            formatter
        )

        styleDataSet(
            context,
            lineDataSet
        )


        // create a data object with the data sets
        val data =
            LineData(
                lineDataSet
            )

        // set data
        lineChart.data =
            data


        // redraw the chart
        lineChart.invalidate()

        // This runs after styleGraph, so it disables the right axis that styleGraph configured and
        // moves the x labels to the top.
        styleLineGraphAxis(
            context,
            lineChart
        )

    }

    /**
     *
     * This gets the sum and average text of the data
     * @param activity This allows the function to access resources such as strings
     * @param dataSet This holds the [Entry] objects that the average is comprised of
     * @param numberOfFakeEntries This has the number of entries that need to be excluded to get the accurate average
     * @param formatter This determines what formatter is used {@values 0, 1, 2}
     * @return [Pair] of the [String] and [Float] value
     */
    fun getAverage(
        activity: FragmentActivity,
        dataSet: List<Entry>,
        numberOfFakeEntries: Int,
        formatter: Int,
        units: String?
    ): Pair<String, Float> {


        // When the fake entries make up the whole list, or the list is empty, the else branch
        // returns zeros instead of dividing by zero.
        if ((dataSet.size - numberOfFakeEntries) > 0) {


            var sum = 0f

            for (i in dataSet) {

                //add all y values

                sum += i.y


            }


            if (formatter == 1 || formatter == 2) {

                // For formatters 1 and 2 the sum is lowered by 1 for each fake entry. For other
                // formatters the fake entries' y values stay in the sum, and only the divisor
                // leaves them out.
                sum -= numberOfFakeEntries
            }


            // The average is taken before the sum is scaled to thousands below, so it always uses
            // the full sum.
            var average = sum / (dataSet.size - numberOfFakeEntries)

            var isAverageInThousands = false
            var isSumInThousands = false

            // Sums of 10000 or more are shown in thousands with a K suffix, e.g. 12345 becomes
            // "12.35K".
            if (sum >= 10000) {

                sum /= 1000f

                isSumInThousands = true
            }

            // The average has its own K flag, since a sum over 10000 can still have a small
            // average.
            if (average >= 10000) {

                average /= 1000f

                isAverageInThousands = true
            }


            // Number format for the sum

            var sumText = if ((sum % 1.0f) == 0.0f) {
                // Whole values print without decimals, so 12.0 becomes "12". Other values are
                // rounded half-up to two places from the float's decimal string, so 2.345 prints
                // as "2.35".
                sum.toInt().toString()
            } else {

                //get only 2 places after decimal
                BigDecimal(sum.toString()).setScale(2, RoundingMode.HALF_UP).toString()
            }

            if (isSumInThousands) {

                sumText += "K"
            }


            // Number format for the average

            var averageText = if ((average % 1.0f) == 0.0f) {

                average.toInt().toString()
            } else {

                //get only 2 places after decimal
                BigDecimal(average.toString()).setScale(2, RoundingMode.HALF_UP).toString()


            }


            val avgText: Pair<String, Float>

            when {
                formatter == 2 -> {

                    // The average is rounded to the nearest whole mood, e.g. 3.6 becomes 4 and
                    // shows getMood's label for 4. The unrounded average is still the value
                    // returned.
                    avgText = Pair(activity.getString(
                        R.string.stat_data_avg,
                        getMood(
                            activity,
                            average.roundToInt().toFloat()
                        )
                    ),
                        average
                    )


                }

                formatter == 1 -> {

                    avgText = Pair(activity.getString(
                        R.string.stat_data_avg,
                        averageText
                    ),
                        average
                    )


                }

                else -> {


                    if (isAverageInThousands) {

                        // This undoes the scaling, so the returned float is the real average even
                        // when its text carries a K.
                        average *= 1000

                        averageText += "K"

                    }

                    // Units go after any K suffix on both the sum and the average.
                    if (units != null) {
                        avgText = Pair(activity.getString(
                            R.string.stat_data,
                            (sumText + units),
                            (averageText + units)
                        ),
                            average
                        )


                    } else {

                        avgText = Pair(activity.getString(
                            R.string.stat_data,
                            sumText,
                            averageText
                        ),
                            average
                        )



                    }
                }
            }


            return avgText

        } else {


            // Both values read 0 and the returned average is 0 when no real entries remain.
            val avgText = Pair(activity.getString(
                R.string.stat_data,
                0.toString(),
                0.toString()
            ),
                0f
            )


            return avgText

        }


    }


    /**
     *
     *
     * This is used for calculating the percent increase or decrease in data
     * @param avg2 This is the first average sum and it will be the denominator in the equation
     * @param avg1 This is the second average sum and it will be the numerator in the equation
     * @return [String] with the number with the plus (+) or minus (-) sign in front of the string (positive percentage = plus and negative percentage = minus)
     */
    fun getPercentage(
        context: Context,
        avg2: Float,
        avg1: Float
    ):
            String {
        var percentString: String
        // With avg2 4 and avg1 5 the result is +25; with avg2 5 and avg1 4 it is -20.
        var percent = ((avg1 - avg2) / avg2) * (100)

        // This check comes after the division. A zero avg2 makes the result Infinity or NaN, and
        // replacing it with 0 makes it show as "0%".
        if (avg2 == 0f) {
            percent = 0f
        }


        var isThousand = false


        // Values of 10000 or more switch to thousands, e.g. 25000 becomes "+25K%".
        if (percent >= 10000) {

            percent /= 1000

            isThousand = true
        }

        // toInt truncates toward zero, so 12.9 prints as "12" and -0.5 prints as "0".
        percentString = percent.toInt().toString()



        if (isThousand && percent > 0) {

            percentString = "+$percentString"
            percentString += "K%"

        } else if (isThousand && percent <= 0) {

            percentString += "K%"

        } else if (percent > 0) {
            // Positive values below 10000 take their suffix from R.string.percent; the other
            // branches use a literal "%".
            percentString = "+$percentString"
            percentString += (context.getString(R.string.percent))

        } else {
            percentString += "%"
        }


        return percentString

    }


    /**
     *
     * The styling for the the [LineChart] axis
     */

    fun styleLineGraphAxis(
        context: Context,
        lineChart: LineChart
    ) {

        val yAxis = lineChart.axisLeft

        yAxis.axisLineColor = CommonMethods.getColor(
            context,
            R.attr.background_1
        )
        yAxis.axisLineWidth = 0.1f
        yAxis.gridLineWidth = 1.5f
        yAxis.gridColor = CommonMethods.getColor(
            context,
            R.attr.divider_color
        )
        yAxis.xOffset = 8f


        //get X axis and customize settings for it
        val xAxis = lineChart.xAxis
        xAxis.setDrawAxisLine(
            false
        )
        xAxis.setDrawGridLines(
            false
        )


        //Set offset
        xAxis.yOffset = 8f

        lineChart.extraLeftOffset = 1.6f

        lineChart.extraTopOffset = 1.6f

        //Move the labels to the top of the graph
        xAxis.position = XAxis.XAxisPosition.TOP

        xAxis.textSize = 10f

        yAxis.textSize = 10f

        val yAxis2 = lineChart.axisRight

        yAxis2.isEnabled = false
    }


    /**
     * This provides the formatter for the [LineChart]
     * @param dateRange This determines the number of x values we will be getting
     */
    class MyXAxisFormatter(
        private var dateRange: Float
    ) :
        ValueFormatter() {

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {


            val todayCalendar = Calendar.getInstance()


            with(
                todayCalendar
            ) {

                set(
                    Calendar.HOUR,
                    0
                )

                set(
                    Calendar.MINUTE,
                    0
                )

                set(
                    Calendar.SECOND,
                    0
                )

                // An x value counts days, with dateRange standing for today. The label date is
                // today minus (dateRange - value) days, so with dateRange 7, value 5 is two days
                // ago. toInt truncates, so value 5.5 is labelled one day ago.
                add(
                    Calendar.DAY_OF_MONTH,
                    -(dateRange - value).toInt()
                )


            }

            // The pattern is unused when dateRange is 3000. That range labels each x value as
            // value + 1, so 0 reads "1".
            val pattern: String

            // Ranges of 360 days or more show month/year, and 180 or more show the month name.
            // Ranges of 1 to 7 show the weekday, and everything else, including 0 or below, shows
            // month/day.
            if (dateRange > 365 || dateRange >= 360) {

                pattern = "MM/yy"

            } else if (dateRange >= 180) {


                pattern = "MMM"


            } else if (dateRange <= 7 && dateRange > 0) {

                pattern = "E"

            } else {

                pattern = "M/d"
            }



            /*Use it a different way for the the year before*/

            if (dateRange == 3000f) {

                //get the actual value of the entry for the year before
                return (value.toInt() + 1).toString()

            } else {

                //empty string created to deal with the initial entry
                if (value == 0f) {
                    // Outside the 3000 range, x value 0 always gets an empty label.
                    return ""
                }


                //create simple date format with pattern provided
                val dateFormat = SimpleDateFormat(
                    pattern, AbstractActivity.locale
                )


                //use simple date format to create date
                return dateFormat.format(
                    todayCalendar.time
                )

            }

        }


    }

    /**
     * This provides the formatter for a custom date range ending at [endDate] on the [LineChart]
     */
    class MyXAxisCustomFormatter(

        private var dateRange: Float,
        var endDate: Date

    ) :
        ValueFormatter() {

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {


            val todayCalendar = Calendar.getInstance()


            // Custom ranges count back from endDate instead of today, so a value equal to
            // dateRange labels endDate itself.
            todayCalendar.time = endDate
            with(
                todayCalendar
            ) {

                set(
                    Calendar.HOUR,
                    0
                )

                set(
                    Calendar.MINUTE,
                    0
                )

                set(
                    Calendar.SECOND,
                    0
                )

                add(Calendar.DAY_OF_MONTH, -(dateRange - value).toInt())


            }

            val pattern: String

            if (dateRange > 365 || dateRange >= 360) {

                pattern = "MM/yy"

            } else if (dateRange >= 180) {


                pattern = "MMM"


            } else if (dateRange <= 7 && dateRange > 0) {

                pattern = "E"

            } else {

                pattern = "M/d"
            }



            //empty string created to deal with the initial entry
            if (value == 0f) {
                // This formatter has no 3000 case, so value 0 is blank for every range.
                return ""
            }


            //create simple date format with pattern provided
            val dateFormat = SimpleDateFormat(
                pattern, AbstractActivity.locale
            )


            //use simple date format to create date
            return dateFormat.format(
                todayCalendar.time
            )


        }


    }

    /**
     * This provides the formatter for the left axis of the [LineChart]
     * @param context This allows resources to be accessed
     */
    class MyLeftAxisFormatter


        (var context: Context) :
        ValueFormatter() {


        override fun getAxisLabel(value: Float, axis: AxisBase?): String {

            return getMood(
                context,
                value
            )

        }
    }

    /**
     *
     * This provides the formatter for when the user chooses rating for the left axis of the [LineChart]
     * @param context This allows resources to be accessed
     */
    class MyLeftAxisFormatterRating(var context: Context) :
        ValueFormatter() {


        override fun getAxisLabel(value: Float, axis: AxisBase?): String {

            // Zero and negative values get no label, so the axis baseline stays blank.
            return if (value > 0) {
                value.toInt().toString()
            } else {
                ""
            }


        }
    }

    /**
     *
     * This provides the formatter for the  [XAxis] of the [BarChart]
     * @param context This allows resources to be accessed
     * @param labels This determines what labels will be used
     */
    class BarGraphFormatter
    (var context: Context, private var labels: ArrayList<String>) :
        ValueFormatter() {


        override fun getAxisLabel(value: Float, axis: AxisBase?): String {


            var peak = value.toInt()

            // The value truncates to an index, so 2.7 labels bar 2. An out-of-range index or an
            // empty list gives a blank label.
            return if (peak >= 0 && peak < labels.size &&
                labels.size != 0
            ) {
                //shorten long labels to 9 characters
                if (labels[peak].length >= 10) {

                    // The shortened label is written back into the list, so the caller's list
                    // itself holds the 9-character version afterwards.
                    labels[peak] = labels[peak].substring(
                        0,
                        9
                    )
                }

                labels[peak]

            } else {
                ""
            }


        }
    }


    companion object Utils {

        /**
         *
         *
         * This function converts the value of rating into a certain emotion
         * @param context This is needed in order to access strings
         * @param value This determines the mood that will be returned
         * @return String of the emotion rated value
         */
        fun getMood(context: Context, value: Float): String {
            // Only the exact values 1 to 5 map to a mood. Anything else, including 0 and
            // fractions, gives an empty string, and that leaves the matching axis labels blank.
            return when (value) {
                1.0f -> {
                    context.getString(
                        R.string.sad
                    )
                }
                2.0f -> {
                    context.getString(
                        R.string.gloomy
                    )

                }
                3.0f -> {
                    context.getString(
                        R.string.indifferent
                    )

                }
                4.0f -> {
                    context.getString(
                        R.string.happy
                    )

                }
                5.0f -> {
                    context.getString(
                        R.string.joyful
                    )

                }

                else -> {
                    ""
                }
            }

        }

    }

}
