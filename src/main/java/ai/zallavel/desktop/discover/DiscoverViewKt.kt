package ai.zallavel.desktop.discover

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.PopularCategory
import ai.zallavel.core.server.LoadFailureAdvice
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign

// Status line based on the oldest cached category age, in hours.
internal fun cacheStatusText(): String? {
    val stats = PipelineUi.tmdbContentCache.getCacheStats()
    if (stats.allCategoriesCached) {
        // The largest age wins, so the status reflects the stalest category; null ages are
        // dropped.
        val oldestAge = listOfNotNull(
            stats.trendingTodayAge,
            stats.trendingWeekAge,
            stats.popularStreamingAge,
            stats.popularOnTVAge,
            stats.popularInTheatersAge,
        ).maxOrNull()
        if (oldestAge != null) {
            // toInt truncates, so ages 0.4 and 5.7 give "Updated 5h ago".
            return if (oldestAge < 1.0) "Just updated" else "Updated ${oldestAge.toInt()}h ago"
        }
    }
    // Null whenever any category is uncached or no age is known.
    return null
}

/**
 * Force-refresh content (clear cache + reload trending + re-query popular category).
 */
suspend fun forceRefreshContent(searchService: DiscoverSearchService, category: PopularCategory) {
    PipelineUi.tmdbContentCache.clearAllCache()
    searchService.loadTrendingContent()
    // Re-discover the current popular category
    searchService.loadPopularContent(category)
    AppLogger.info("Content manually refreshed")
}

// The title, the failure's user-facing message and a "Try Again" pill that invokes `retry`.
@Composable
internal fun FailureMessage(title: String, failure: Throwable, retry: () -> Unit) {
    val colors = Mac.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MacType.bodySemibold, color = colors.primaryText)
        // The width cap makes a long failure message wrap into centered lines instead of
        // stretching across the stage.
        Text(
            text = LoadFailureAdvice.message(failure),
            modifier = Modifier.widthIn(max = DiscoverTokens.Dimension.d420),
            style = MacType.callout,
            color = colors.secondaryText,
            textAlign = TextAlign.Center,
        )
        // Clip comes first so the background and the click feedback stay inside the circle.
        // Padding comes after clickable, so the padded area also responds to clicks.
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(DiscoverColors.pillBackgroundInactive(colors))
                .clickable(role = Role.Button, onClick = retry)
                .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacGlyph(DiscoverGlyphs.arrowClockwise, size = MacTokens.IconSize.sm, tint = colors.primaryText)
            Text("Try Again", style = MacType.calloutSemibold, color = colors.primaryText)
        }
    }
}
