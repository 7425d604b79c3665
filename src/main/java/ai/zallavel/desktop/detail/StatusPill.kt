package ai.zallavel.desktop.detail

import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.colorRole
import ai.zallavel.core.pipeline.displayText
import ai.zallavel.core.pipeline.iconName
import ai.zallavel.core.pipeline.isAnimated
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.requests.RequestsColors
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
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription

import java.util.UUID

/**
 * Status pill: a Capsule with an icon + caption label. Status-driven color communicates queue
 * state without raw hex literals — every color routes through the semantic token set. Color is
 * never the sole differentiator: `displayText` from `:core-pipeline` is the text carrier for
 * non-sighted users and screen readers.
 *
 * Style:
 *  - `compact` — small, low-prominence.
 *  - `large`   — layered Capsule (fill + subtle shadow + thin high-contrast ring + wider padding
 *    and a pulse on the icon while the item is actively searching).
 */
@Composable
fun StatusPill(
    status: WatchlistStatus,
    style: StatusPillStyle = StatusPillStyle.compact,
    itemId: UUID? = null,
    modifier: Modifier = Modifier,
) {
    val searchingStateManager = PipelineUi.searchingStateManager
    // Read so the pill recomposes whenever the set of searching items changes.
    searchingStateManager.searchingItemsFlow.collectAsState().value
    val colors = Mac.colors
    // With an itemId the text, icon, color role and animation can follow that item's live
    // searching state. Without one, the status's own values are used.
    val displayText = itemId?.let { status.displayText(it, searchingStateManager) } ?: status.displayText
    val iconName =
        itemId?.let { status.iconName(it, searchingStateManager) } ?: status.iconName
    val role = itemId?.let { status.colorRole(it, searchingStateManager) } ?: status.colorRole
    val animated =
        itemId?.let { status.isAnimated(it, searchingStateManager) } ?: status.isAnimated

    val large = style == StatusPillStyle.large
    // Large pills try the "<icon>.fill" variant first, then the plain name. If neither resolves,
    // the magnifying glass is shown.
    val glyph = (
        if (large) (DetailGlyphs.symbol("$iconName.fill") ?: DetailGlyphs.symbol(iconName))
        else DetailGlyphs.symbol(iconName)
    ) ?: MacGlyphs.magnifyingGlass
    // Gentle repeating opacity pulse while actively searching (1.0 ↔ 0.6). Compose Desktop has no
    // Reduce Motion setting, so the animation always runs.
    val pulse =
        if (animated) {
            // The alpha runs 1.0 → 0.6 → 1.0 with 1200 ms per leg, so one full pulse takes 2.4 s.
            val infinite = rememberInfiniteTransition(label = "status-pill-pulse")
            infinite.animateFloat(
                initialValue = 1f,
                targetValue = 0.6f,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(durationMillis = 1200, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse,
                    ),
                label = "status-pill-pulse-alpha",
            ).value
        } else {
            // Full opacity, so both alpha modifiers below do nothing when not animated.
            1f
        }

    Row(
        modifier =
            modifier
                .alpha(if (large) 1f else pulse)
                .then(
                    if (large) {
                        // The shadow comes before the background so it draws under the capsule
                        // fill.
                        Modifier.macShadow(
                            colors.shadow,
                            MacTokens.Shadow.radius,
                            MacTokens.Shadow.y,
                        )
                    } else {
                        Modifier
                    },
                )
                .background(MacColors.fillUnderWhite(RequestsColors.status(role, colors)), CircleShape)
                .then(
                    if (large) Modifier.border(MacTokens.Border.thin, colors.onDark(0.30f), CircleShape) else Modifier,
                )
                .padding(
                    horizontal = if (large) MacTokens.Spacing.md else MacTokens.Spacing.sm,
                    vertical = if (large) MacTokens.Spacing.xsPlus else MacTokens.Spacing.xs,
                )
                .clearAndSetSemantics { contentDescription = "Status: $displayText" },
        horizontalArrangement = Arrangement.spacedBy(if (large) MacTokens.Spacing.xsPlus else MacTokens.Spacing.xs),
        verticalAlignment =
            Alignment.CenterVertically,
    ) {
        MacGlyph(
            glyph = glyph,
            size = MacTokens.IconSize.xsPlus,
            tint = colors.onFill,
            modifier = Modifier.alpha(if (large) pulse else 1f),
        )
        // A single line keeps the capsule height fixed for long status texts.
        Text(
            text = displayText,
            style = MacType.captionMedium,
            color = colors.onFill,
            maxLines = 1,
        )
    }
}
