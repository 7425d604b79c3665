package ai.zallavel.desktop.discover

import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.tmdb.CalendarDay
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.pipeline.PipelineUi
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Locale.US keeps month abbreviations in English whatever the system locale is.
 */
private val markMonthDay = DateTimeFormatter.ofPattern("MMM d", Locale.US)

@Composable
fun DiscoverResultCard(
    result: TMDBSearchResult,
    isInWatchlist: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    showsRequestBadge: Boolean = true,
) {
    val interaction = remember { MutableInteractionSource() }
    val isHovering by interaction.collectIsHoveredAsState()
    val scale by animateFloatAsState(
        if (isHovering) 1.05f else 1.0f,
        spring(dampingRatio = 0.7f, stiffness = 438.6f),
        label = "cardHover",
    )
    val items by PipelineUi.watchlistService.itemsFlow.collectAsState()
    val isMovie = result.isMovie
    // Both id and media type must match.
    val watchlistItem = items.firstOrNull {
        it.tmdbId == result.id && it.mediaType == (if (isMovie) MediaType.movie else MediaType.series)
    }
    val action = if (isInWatchlist) "In Requests" else "Add to Requests"
    // Set when the title is truncated on the card, so the tooltip repeats it in full.
    var titleCut by remember(result.id) { mutableStateOf(false) }
    val help = if (titleCut) "${result.title}\n$action" else action
    val mark = releaseMark(result)
    DiscoverHelp(
        help,
        TooltipPlacement.ComponentRect(Alignment.Center, Alignment.Center),
        DiscoverTokens.Grid.minimum,
    ) {
        Column(
            modifier
                .graphicsLayer {
                    // The scale is read inside the layer block, so hovering redraws the card
                    // without re-laying it out, and the enlarged card never pushes its neighbours.
                    scaleX = scale
                    scaleY = scale
                }
                .hoverable(interaction)
                .clickable(interactionSource = interaction, indication = null, onClickLabel = action, onClick = onTap),
        ) {
            Text(
                text = result.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                onTextLayout = { titleCut = it.hasVisualOverflow },
            )
            mark?.let { ReleaseMarkPill(it) }
            if (showsRequestBadge && (isHovering || isInWatchlist || watchlistItem != null)) {
                Text(text = action, maxLines = 1)
            }
        }
    }
}


@Composable
private fun ReleaseMarkPill(mark: ReleaseMark) {
    val upcoming = mark.kind == ReleaseMark.Kind.Upcoming
    val accent = if (upcoming) LumenColor.Warning else LumenColor.FgSubtle
    // Clears the pill's own semantics.
    BoxWithConstraints(Modifier.clearAndSetSemantics { }) {
        // Layout-driven compaction keeps dense windows and font scaling readable.
        val fineDensity = maxWidth < DiscoverTokens.FineDensity.compactPillWidth
        // Either a narrow pill slot or the global fine density picks the short label.
        val labelText = if (fineDensity || DiscoverDensity.isFine) mark.shortLabel else mark.longLabel
        // Asymmetric so the wording stays optically centered: the dot leads with small internal
        // padding while the trailing text keeps the Sm inset.
        // The warning tint is reserved for upcoming dates; announced-only stays subtle.
        Row(
            Modifier
                .clip(LumenShape.Pill)
                .background(
                    if (upcoming) LumenColor.WarningBackground
                    else LumenColor.Surface.copy(alpha = 0.94f)
                )
                .border(
                    LumenBorder.Hairline,
                    if (upcoming) LumenColor.Warning.copy(alpha = 0.68f) else LumenColor.BorderStrong,
                    LumenShape.Pill
                )
                .padding(start = LumenSpacing.Xs, end = LumenSpacing.Sm, top = 5.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(LumenSpacing.Xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(DiscoverTokens.FineDensity.markerDotSize)
                    .clip(CircleShape)
                    .background(accent)
            )
            Text(
                text = labelText,
                style = LumenText.Caption.bold,
                color = if (upcoming) LumenColor.WarningText else LumenColor.FgMuted,
                maxLines = 1,
                // Compact pills stay on one line on narrow surfaces; truncation is deliberate.
                softWrap = false,
                overflow = if (fineDensity) TextOverflow.Ellipsis else TextOverflow.Clip,
            )
        }
    }
}
