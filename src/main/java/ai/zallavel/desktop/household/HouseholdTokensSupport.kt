package ai.zallavel.desktop.household

import androidx.compose.ui.unit.Dp

/**
 * Widths of the usage meter's used and pending segments. [used] is clamped to [total] and
 * [pending] to what remains; both are zero when [total] is not positive.
 */
object HouseholdTokensSupport {
    fun meterWidths(
        width: Dp,
        used: Int,
        pending: Int,
        total: Int,
    ): Pair<Dp, Dp> {
        // Returning early avoids dividing by zero; width * 0 yields a zero Dp.
        if (total <= 0) return width * 0 to width * 0
        val slot = width / total
        val filled = minOf(used, total)
        val fillWidth = slot * filled
        // Example: total 10, used 7, pending 5 gives 7 filled slots and 3 pending; negative
        // pending gives zero.
        val pendingWidth = slot * maxOf(0, minOf(pending, total - filled))
        return fillWidth to pendingWidth
    }
}
