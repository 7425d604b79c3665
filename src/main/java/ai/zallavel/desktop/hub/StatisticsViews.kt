package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.StatisticsStore
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// ─── Dimensões ───────────────────────────────────────────────────────────────

private const val MINUTES_PER_HOUR = 60L
/**
 * Evaluates to 1440 and is a Long because MINUTES_PER_HOUR is, so products built from it stay in
 * Long.
 */
private const val MINUTES_PER_DAY = 24 * MINUTES_PER_HOUR
private const val DAYS_PER_WEEK = 7L
private const val TIME_SAVED_DECIMAL_LIMIT = 10
private const val PERCENT = 100
private const val HALF_TURN = 180f

// ─── Container ───────────────────────────────────────────────────────────────

@Composable
fun StatisticsDashboardView(store: StatisticsStore) {
    Column(modifier = Modifier.fillMaxWidth()) {
        StatisticsDashboardContent(store)
        // Only later sections get top padding, which spaces sections apart without adding a gap
        // above the first.
        RenameHistorySection(store, Modifier.padding(top = MacTokens.Spacing.xxl))
        DataResetSection(store, Modifier.padding(top = MacTokens.Spacing.xxl))
    }
}
