package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.colorRole
import ai.zallavel.core.pipeline.displayText
import ai.zallavel.core.pipeline.iconName
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription

import java.util.UUID

/**
 * Status pill for a watchlist item. While the item is being searched it shows the live
 * searching label with a pulsing glyph. Foreground is always `colors.onFill`.
 */
@Composable
fun ActivityStatusPill(
    status: WatchlistStatus?,
    itemId: UUID? = null,
    isError: Boolean = false,
) {
    val searchingManager = PipelineUi.searchingStateManager
    // Read so the pill recomposes when the set of searching items changes.
    searchingManager.searchingItemsFlow.collectAsState().value
    val colors = Mac.colors
    // The live searching view needs both an item id and a status. Without either, the pill shows
    // the status's static text and fill.
    val clientActive = itemId != null && status != null &&
        searchingManager.shouldShowSearching(itemId, status)
    val activeId = if (clientActive) itemId else null

    val view: Triple<String, Color, ImageVector?>?
    if (isError && status == null) {
        view = Triple("Retrying", RequestsColors.retryPendingFill, null as ImageVector?)
    } else if (status == null) {
        view = null
    } else {
        if (activeId != null) {
            val text = status.displayText(activeId, searchingManager)
            val role = status.colorRole(activeId, searchingManager)
            val fill = RequestsColors.status(role, colors)
            val glyph = pillGlyph(status.iconName(activeId, searchingManager))
            view = Triple(text, fill, glyph)
        } else {
            view = Triple(status.displayText, RequestsColors.status(status, colors), null)
        }
    }
    // With no status and no error, nothing is drawn.
    if (view == null) return

    val (label, fill, glyph) = view

    // clearAndSetSemantics drops the child glyph and text semantics, so screen readers announce
    // one "Status: <label>".
    val pillModifier = Modifier
        .background(MacColors.fillUnderWhite(fill), CircleShape)
        .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs)
        .clearAndSetSemantics { contentDescription = "Status: $label" }

    Row(
        modifier = pillModifier,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the live searching branch sets a glyph, so the infinite transition is created only
        // for pills that are searching.
        glyph?.let { icon ->
            val transition = rememberInfiniteTransition("pill-pulse")
            // Alpha fades from 1 to 0.6 over 1,200 ms and then back, so one full pulse takes 2,400
            // ms.
            val pulse by transition.animateFloat(
                initialValue = 1f,
                targetValue = 0.6f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 1_200, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "pill-pulse-alpha",
            )
            MacGlyph(
                glyph = icon,
                size = MacTokens.IconSize.micro,
                tint = colors.onFill,
                modifier = Modifier.alpha(if (clientActive) pulse else 1f),
            )
        }
        Text(text = label, color = colors.onFill, style = MacType.captionMedium)
    }
}

/**
 * An unknown icon name falls back to the magnifying glass, so a new name never leaves the pill
 * without a glyph.
 */
private fun pillGlyph(name: String): ImageVector {
    return when (name) {
        "magnifyingglass" -> MacGlyphs.magnifyingGlass
        "arrow.triangle.2.circlepath" -> HubGlyphs.arrowTriangle2Circlepath
        else -> MacGlyphs.magnifyingGlass
    }
}
