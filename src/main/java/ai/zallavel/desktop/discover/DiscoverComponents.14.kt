package ai.zallavel.desktop.discover

import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.detail.components.PosterStatusBadge
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.zIndex

//region DiscoverComponents

@Composable
fun DiscoverResultCard(
    result: TMDBSearchResult,
    isInWatchlist: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    showsRequestBadge: Boolean = true
) {
    // One interaction source feeds both hoverable and clickable, so hover state and clicks share
    // one source; indication is null, so the hover scale is the only visual feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovering by interaction.collectIsHoveredAsState()
    // A hovered card grows to 104% of its size, and zIndex rises to 1 so the enlarged card draws
    // over its neighbours.
    val scale by animateFloatAsState(if (hovering) 1.04f else 1f)
    var titleCut by remember { mutableStateOf(false) }

    val isMovie = result.isMovie
    // This may be null, and then no status badge is drawn even when isInWatchlist is true.
    val watchlistItem = watchlistItemFor(result)
    val mark = resolveReleaseMark(result)
    // Used as the accessibility click label.
    val action = if (isInWatchlist) "Open" else "Request"

    val title = result.title
    val mediaTypeLabel = if (isMovie) "Movie" else "TV Show"
    val year = result.year
    // A null posterPath gives a null URL, and PosterCard then shows the mediaType icon; "w500"
    // here must match the quality argument.
    val posterUrl = result.posterPath?.let { "https://image.tmdb.org/t/p/w500$it" }

    // Icon name shown when there is no poster
    val mediaType = if (isMovie) "film" else "tv"

    PosterCard(
        posterUrl = posterUrl,
        title = title,
        mediaTypeLabel = mediaTypeLabel,
        year = year,
        quality = "w500",
        mediaType = mediaType,
        modifier = modifier
            .zIndex(if (hovering) 1f else 0f)
            .scale(scale)
            .hoverable(interaction)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClickLabel = action,
                onClick = onTap
            ),
        onTitleOverflowChanged = { titleCut = it },
        watchlistOverlay = {
            if (isInWatchlist && watchlistItem != null) {
                // Status badge for items in watchlist
                PosterStatusBadge(
                    item = watchlistItem,
                    modifier = Modifier.padding(MacTokens.Spacing.sm)
                )

            }

        },
        releaseMarkOverlay = {
            mark?.let {
                ReleaseMarkPill(it)
            }

        },
        releaseMarkAccessibilityLabel = mark?.label,
        hoverOverlay = {
            if (showsRequestBadge) {
                // Drawn only when showsRequestBadge is true; highlighting follows hover.
                RequestBadge(
                    isInWatchlist = isInWatchlist,
                    highlighted = hovering
                )
            }

        }
    )
}
//endregion
