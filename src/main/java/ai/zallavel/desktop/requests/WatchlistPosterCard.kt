package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.isAboveMinimum
import ai.zallavel.core.pipeline.isComplete
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.server.WatchProgressRecord
import ai.zallavel.core.tmdb.EpisodeLabel
import ai.zallavel.core.tmdb.tmdbImageBase
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.detail.components.PosterStatusBadge
import ai.zallavel.desktop.detail.components.WatchProgressBar
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import kotlin.math.max

/**
 * Resume details for the watchlist's poster card. Items with no resume point show the base poster only.
 */
object WatchlistPosterCard {
    /** The resume point for display: null for no record, an already complete one, or a sub-minimum record. */
    fun resumePoint(record: WatchProgressRecord?): WatchProgressRecord? =
        record?.takeIf { it.isAboveMinimum && !it.isComplete }

    /** The hover label: movies read remaining runtime ("Resume 1h 15m left"), shows read the episode. */
    internal fun resumeText(item: WatchlistItem, resume: WatchProgressRecord): String? =
        if (item.mediaType == MediaType.movie) {
            "Resume ${remainingTimeString(remainingMinutes(resume))}"
        } else {
            // Null when the record lacks a season or an episode number, so such a show gets no
            // hover label.
            episodeLabel(resume)?.let { "Resume $it" }
        }

    /**
     * Clamped at zero, so a position past the duration reads "0m left". Division rounds down: 4
     * 530 000 ms left is 75 minutes, shown as "1h 15m left".
     */
    private fun remainingMinutes(record: WatchProgressRecord): Int =
        max(0, record.durationMs - record.positionMs) / 60_000

    /** "1h 15m left" / "45m left": whole hours, then minutes; under an hour drops the "0h". */
    private fun remainingTimeString(minutes: Int): String {
        // Whole hours only. Any remainder of 60 minutes or more never reaches rest.
        val hours = minutes / 60
        val rest = minutes % 60
        return if (hours > 0) "${hours}h ${rest}m left" else "${rest}m left"
    }

    private fun episodeLabel(record: WatchProgressRecord): String? {
        val season = record.seasonNumber ?: return null
        val episode = record.episodeNumber ?: return null
        return EpisodeLabel.display(season, episode)
    }
}

/**
 * One poster in a requests grouping. Wraps the shared [PosterCard] in a help tooltip carrying the
 * item title, and adds the request-domain parts: the hover zoom, the accent selection ring, the
 * status badge with the resume progress overlay, the selection checkmark and the household member line.
 */
@Composable
fun WatchlistPosterCard(
    item: WatchlistItem,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    posterImageWidth: String,
    /** Household size, handed on to the member label. */
    memberCount: Int,
    /** Whether the card's footer reserves the household member line. */
    holdsMemberLine: Boolean,
    resume: WatchProgressRecord?,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    // One interaction source is shared by hoverable and combinedClickable, so the hover state that
    // drives the zoom comes from the same pointer the click handler sees.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // A single spring is shared, so the zoom and the ring settle with the same feel.
    val springSpec = spring<Float>(
        dampingRatio = 0.7f,
        stiffness = 438.6f,
    )
    // The zoom is held at 1 in selection mode, so cards stay still while the user is ticking them.
    val hoverScale by animateFloatAsState(
        targetValue = if (hovered && !isSelectionMode) 1.05f else 1f,
        animationSpec = springSpec,
        label = "poster-hover",
    )
    // The ring is always drawn and only its alpha animates, so the border width never changes and
    // selecting a card does not shift the layout.
    val selectionAlpha by animateFloatAsState(
        targetValue = if (isSelected) 1f else 0f,
        animationSpec = springSpec,
        label = "poster-ring",
    )
    val shape = RoundedCornerShape(MacTokens.Corner.lg)

    // The resume status as one sentence, read out as the card's state description.
    val resumeText = resume?.let { WatchlistPosterCard.resumeText(item, it) }

    HelpTooltip(item.title, modifier) {
        // The width segment and poster path are joined with no separator added, so a width of
        // "w342" and a path of "/a.jpg" give ".../t/p/w342/a.jpg". With no poster path, no URL is
        // passed at all.
        PosterCard(
            item.title,
            if (item.mediaType == MediaType.movie) "Movie" else "TV Show",
            item.year?.toString(),
            item.posterPath?.let { "$tmdbImageBase/$posterImageWidth$it" },
            Modifier
                .fillMaxWidth()
                .scale(hoverScale)
                .border(
                    RequestsTokens.Size.borderHeavy,
                    colors.accentFill.copy(alpha = selectionAlpha),
                    shape,
                )
                .hoverable(source)
                // Screen readers hear whether the card is selected and, when present, its resume status.
                .semantics {
                    selected = isSelected
                    // With no resume record, the state description is left unset rather than set
                    // to an empty string.
                    resumeText?.let { stateDescription = it }
                }
                .combinedClickable(
                    interactionSource = source,
                    indication = null,
                    role = Role.Button,
                    onLongClick = onLongPress,
                    onClick = onTap,
                ),
            posterImageWidth,
            if (item.mediaType == MediaType.movie) "film" else "tv",
            holdsMemberLine,
            {
                Column {
                    Box(modifier = Modifier.padding(MacTokens.Spacing.sm), contentAlignment = Alignment.TopStart) {
                        PosterStatusBadge(item)
                    }
                    // Watch progress bar, only when there is something to resume.
                    resume?.let { WatchProgressBar(it.fraction) }
                }
            },
            {
                // The mark shows only in selection mode, whatever the selected flag says.
                if (isSelectionMode) {
                    SelectionCheckmark(isSelected)
                }
            },
            {
                // When the line is not reserved, nothing is emitted, and the footer keeps no space
                // for it.
                if (holdsMemberLine) {
                    // The invisible blank reserves one caption line's height; it is cleared from
                    // semantics so screen readers only hear the member label.
                    Box(contentAlignment = Alignment.CenterStart) {
                        Text(
                            text = " ",
                            style = MacType.caption,
                            modifier = Modifier.alpha(0f).clearAndSetSemantics { },
                        )
                        // The label sits over the invisible blank in the same Box, so the line
                        // keeps one caption's height even when the label renders nothing.
                        HouseholdMemberLabel(
                            item.addedByUserId,
                            memberCount = memberCount,
                        )
                    }
                }
            },
        )
    }
}

/** Selection-mode mark: a filled accent chip with a checkmark when selected, an empty ring otherwise. */
@Composable
private fun SelectionCheckmark(isSelected: Boolean) {
    val colors = Mac.colors
    Box(
        modifier = Modifier.padding(MacTokens.Spacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        // The shadow is applied before the background, so it falls under the filled chip. The
        // white border only appears when the card is selected.
        Box(
            modifier = Modifier
                .size(MacTokens.IconSize.xxl)
                .macShadow(
                    RequestsColors.shadowHover,
                    MacTokens.Shadow.radius,
                    MacTokens.Shadow.y,
                    CircleShape,
                )
                .background(
                    color = if (isSelected) colors.accentFill else RequestsColors.scrim(0.5f),
                    shape = CircleShape,
                )
                .border(
                    width = MacTokens.Border.thick,
                    color = if (isSelected) colors.onFill else Color.Transparent,
                    shape = CircleShape,
                ),
        )
        if (isSelected) {
            MacGlyph(
                MacGlyphs.checkmark,
                MacTokens.IconSize.base,
                colors.onFill,
            )
        } else {
            // Unselected, a smaller ring is drawn on top of the half-transparent scrim chip.
            Box(
                modifier = Modifier.size(RequestsTokens.Size.d20).border(
                    MacTokens.Border.thick,
                    colors.onFill,
                    CircleShape,
                ),
            )
        }
    }
}
