package activities

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

import views.DotCalendar

class EventDecorator(private val colors: List<Int>, private val dates: List<CalendarDay>) : DayViewDecorator {
    var eventCount = 0

    val color: ArrayList<Int> = ArrayList()

    // Counts the events on the given day and remembers the count in eventCount
    private fun hasEvents(day: CalendarDay): Boolean {
        var count = 0
        for (d in dates) {
            if (d.day == day.day && d.month == day.month && d.year == day.year) {
                count++
            }
        }

        if (count > 0) {
            // eventCount changes only on a match, so a day with no events leaves the previous day's count
            // in place.
            eventCount = count
            return true
        }
        return false
    }

    override fun shouldDecorate(day: CalendarDay): Boolean {
        return hasEvents(day)
    }

    override fun decorate(view: DayViewFacade) {
        // Every matching day gets the same span built from the full colors list, whatever its
        // count.
        view.addSpan(DotCalendar(8F, this.colors, 1))
    }
}
