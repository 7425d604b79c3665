package ai.zallavel.core.lists

import java.text.NumberFormat
import java.util.Locale

/**
 * The values a stepper moves through, in rising order, and how the filter values read. The
 * companion steps along a ladder: [previous] and [next] are null at its ends.
 */
class CuratedLadder(val steps: List<Int>) {

    /** "In the last 3 months" for a window of [days] days. */
    fun days(days: Int): String = daysText(days)

    /** "7.5+" for a least average vote of [value]. */
    fun rating(value: Double): String = ratingText(value)

    /** "1,000+ votes" for a least vote count of [count]. */
    fun votesLabel(count: Int): String = votesText(count)

    companion object {
        /** The list sizes a list can keep. */
        val maxItems = CuratedLadder(listOf(10, 20, 30, 40, 50, 75, 100, 150, 200))

        /** Release windows, in days. */
        val releasedDays = CuratedLadder(listOf(7, 14, 30, 60, 90, 180, 365, 730))

        /** Least average votes, in tenths (75 = 7.5). */
        val ratings = CuratedLadder(listOf(50, 55, 60, 65, 70, 75, 80, 85, 90))

        /** Least vote counts. */
        val votes = CuratedLadder(listOf(10, 50, 100, 500, 1000, 5000, 10000))

        /** Runtime bounds, in minutes. */
        val runtimes = CuratedLadder(listOf(30, 45, 60, 90, 120, 150, 180))

        /** The step below [value]; a value between steps goes to the one beneath it. */
        fun previous(value: Int, ladder: CuratedLadder): Int? = ladder.steps.lastOrNull { it < value }

        /** The step above [value]. */
        fun next(value: Int, ladder: CuratedLadder): Int? = ladder.steps.firstOrNull { it > value }
    }
}

internal fun daysText(days: Int): String {
    val (count, unit) = when {
        days % 365 == 0 -> days / 365 to "year"
        days % 30 == 0 -> days / 30 to "month"
        days % 7 == 0 -> days / 7 to "week"
        else -> days to "day"
    }
    return if (count == 1) "In the last $unit" else "In the last $count ${unit}s"
}

internal fun ratingText(value: Double): String = String.format(Locale.ROOT, "%.1f+", value)

internal fun votesText(count: Int): String =
    NumberFormat.getIntegerInstance(Locale.US).format(count) + if (count == 1) "+ vote" else "+ votes"
