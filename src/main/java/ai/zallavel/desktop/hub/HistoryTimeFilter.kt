package ai.zallavel.desktop.hub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale

internal enum class HistoryTimeFilter(val rawValue: String) {
    today("Today"),
    thisWeek("Week"),
    thisMonth("Month"),
    thisYear("Year"),
    all("All");

    /** The label shown for the range. */
    val title: String get() = rawValue

    fun matches(date: Instant): Boolean {
        // Both the entry and now use the same zone, so days split at local midnight.
        val zone = ZoneId.systemDefault()
        val day = date.atZone(zone).toLocalDate()
        val now = LocalDate.now(zone)
        return when (this) {
            all -> true
            today -> day == now
            thisWeek -> {
                // Locale sets the first day of the week. The week-based year is compared too,
                // because week numbers repeat each year.
                val week = WeekFields.of(Locale.getDefault())
                day.get(week.weekBasedYear()) == now.get(week.weekBasedYear()) &&
                    day.get(week.weekOfWeekBasedYear()) == now.get(week.weekOfWeekBasedYear())
            }
            thisMonth -> day.year == now.year && day.month == now.month
            thisYear -> day.year == now.year
        }
    }
}
