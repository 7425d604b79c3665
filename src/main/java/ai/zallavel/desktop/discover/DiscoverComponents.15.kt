package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.core.tmdb.tmdbImageBase
import ai.zallavel.desktop.detail.components.PosterStatusBadge
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.zIndex
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch

/**
 * Pill in a poster's top-start corner. Shows the mark's full label when it
 * fits the available width, otherwise its short label.
 */
@Composable
internal fun ReleaseMarkPill(mark: ReleaseMark) {
    BoxWithConstraints {
        val style = MacType.captionSemibold
        val inset = MacTokens.Spacing.sm
        // Room for the text once the insets around and inside the pill are taken off.
        val textRoom = maxWidth - inset * 2 - inset * 2
        // Example: 160dp wide with an 8dp inset leaves 128dp for the text.
        val measurer = rememberTextMeasurer()
        val fullWidth = with(LocalDensity.current) {
            measurer.measure(mark.label, style, maxLines = 1).size.width.toDp()
        }
        val shape = RoundedCornerShape(MacTokens.Corner.lg)
        Box(
            modifier = Modifier
                .padding(start = inset, top = inset)
                .height(DiscoverTokens.Dimension.d32),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Full label only if its single-line width fits textRoom. The short label is not
            // measured and is cut to one line.
            Text(
                text = if (fullWidth <= textRoom) mark.label else mark.shortLabel,
                color = Mac.colors.onDark(1f),
                modifier = Modifier
                    .clip(shape)
                    .background(DiscoverColors.scrim(0.7f))
                    .border(MacTokens.Border.base, Mac.colors.onDark(0.4f), shape)
                    .padding(horizontal = inset, vertical = MacTokens.Spacing.xs),
                maxLines = 1,
                style = style,
            )
        }
    }
}

/**
 * "Pending" chip on a poster, shown only when [isInWatchlist] is true; outside the watchlist a
 * hovered card with [onAdd] shows a "Request" chip that adds the title instead.
 * [highlighted] switches the chip to its hover styling.
 */
@Composable
private fun RequestBadge(
    isInWatchlist: Boolean,
    highlighted: Boolean,
    onAdd: (() -> Unit)? = null,
) {
    // Nothing is composed for items outside the watchlist that can't be added here.
    if (!isInWatchlist && (onAdd == null || !highlighted)) return
    val shape = RoundedCornerShape(MacTokens.Corner.sm)
    val bg = if (highlighted) {
        Mac.colors.onDark(0.2f)
    } else {
        DiscoverColors.scrim(0.6f)
    }
    val border = if (highlighted) {
        MacTokens.Border.thick to Mac.colors.onDark(0.6f)
    } else {
        MacTokens.Border.thin to Mac.colors.onDark(0.3f)
    }
    val contentColor = Mac.colors.onDark(0.9f)
    Text(
        text = if (isInWatchlist) "Pending" else "Request",
        style = MacType.micro,
        color = contentColor,
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .height(DiscoverTokens.Dimension.d22)
            .clip(shape)
            .background(bg)
            .border(border.first, border.second, shape)
            .padding(horizontal = MacTokens.Spacing.sm)
            .wrapContentSize()
            // Decorative (hidden from accessibility services) unless it is the add button.
            .then(if (onAdd != null && !isInWatchlist) Modifier.clickable(role = Role.Button, onClickLabel = "Request", onClick = onAdd) else Modifier.clearAndSetSemantics { })
    )
}

/**
 * Horizontal poster row that pages by [cardsPerPage] cards with
 * left and right arrows.
 */
@Composable
fun DiscoverPosterRow(
    results: List<TMDBSearchResult>,
    isInWatchlist: (TMDBSearchResult) -> Boolean,
    onTap: (TMDBSearchResult) -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    var currentIndex by remember { mutableIntStateOf(0) }
    // Each arrow tap pages from the first visible item, so a manual swipe is taken into account.
    val scope = rememberCoroutineScope()
    BoxWithConstraints(modifier = modifier) {
        // Floored count of whole posters that fit, at least 1 so an arrow tap always moves.
        // Example: 700dp wide with 160dp posters gives 4.375, so 4.
        val cardsPerPage = (maxWidth / DiscoverTokens.PosterRow.cardWidth).toInt().coerceAtLeast(1)
        LazyRow(state = listState) {
            // LazyRow needs rowKey to be unique within results; a duplicate key throws.
            items(results, key = { it.rowKey }) { result ->
                DiscoverResultCard(
                    result = result,
                    isInWatchlist = isInWatchlist(result),
                    onTap = { onTap(result) },
                    modifier = Modifier.width(DiscoverTokens.PosterRow.cardWidth),
                )
            }
        }
        AnimatedVisibility(
            visible = listState.firstVisibleItemIndex > 0,
            modifier = Modifier.align(Alignment.CenterStart),
        ) {
            RowArrow(
                glyph = MacGlyphs.chevronLeft,
                label = "Scroll left",
                modifier = Modifier.padding(start = MacTokens.Spacing.md),
                onClick = {
                    currentIndex = max(0, listState.firstVisibleItemIndex - cardsPerPage)
                    scope.launch { listState.animateScrollToItem(currentIndex) }
                },
            )
        }
        AnimatedVisibility(
            visible = listState.firstVisibleItemIndex + cardsPerPage < results.size,
            modifier = Modifier.align(Alignment.CenterEnd),
        ) {
            RowArrow(
                glyph = MacGlyphs.chevronRight,
                label = "Scroll right",
                modifier = Modifier.padding(end = MacTokens.Spacing.md),
                onClick = {
                    val maxIndex = max(0, results.size - cardsPerPage)
                    currentIndex = min(maxIndex, listState.firstVisibleItemIndex + cardsPerPage)
                    scope.launch { listState.animateScrollToItem(currentIndex) }
                },
            )
        }
    }
}

/**
 * Paging arrow shown over the poster row inside an `AnimatedVisibility`
 * block; [label] becomes its content description.
 */
@Composable
private fun RowArrow(
    glyph: ImageVector,
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The Icon's own description is null and the label is set on the clickable node, so the arrow
    // is announced once, as a button.
    Icon(
        imageVector = glyph,
        contentDescription = null,
        tint = Mac.colors.onDark(0.6f),
        modifier = Modifier
            .then(modifier)
            .clickable(onClick = onClick)
            .semantics { contentDescription = label }
    )
}

//region DiscoverComponents

@Composable
fun DiscoverResultCard(
    result: TMDBSearchResult,
    isInWatchlist: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    showsRequestBadge: Boolean = true,
    onAdd: (() -> Unit)? = null,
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
    val mark = releaseMark(result)
    // Used as the accessibility click label.
    val action = if (isInWatchlist) "Open" else "Request"

    val title = result.title
    val mediaTypeLabel = if (isMovie) "Movie" else "TV Show"
    val year = result.year
    // A null posterPath gives a null URL, and PosterCard then shows the mediaType icon; "w500"
    // here must match the quality argument.
    val posterUrl = result.posterPath?.let { "$tmdbImageBase/w500$it" }

    // Icon name shown when there is no poster
    val mediaType = if (isMovie) "film" else "tv"

    PosterCard(
        posterURL = posterUrl,
        title = title,
        mediaTypeLabel = mediaTypeLabel,
        year = year,
        posterImageWidth = "w500",
        noPosterIcon = mediaType,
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
        onTitleCut = { titleCut = it },
        badgeOverlay = {
            if (isInWatchlist && watchlistItem != null) {
                // Status badge for items in watchlist
                PosterStatusBadge(
                    item = watchlistItem,
                    modifier = Modifier.padding(MacTokens.Spacing.sm)
                )

            }

        },
        topLeadingOverlay = {
            mark?.let {
                ReleaseMarkPill(it)
            }

        },
        releaseLabel = mark?.label,
        posterOverlay = {
            if (showsRequestBadge) {
                // Drawn only when showsRequestBadge is true; highlighting follows hover.
                RequestBadge(
                    isInWatchlist = isInWatchlist,
                    highlighted = hovering,
                    onAdd = onAdd,
                )
            }

        }
    )
}
//endregion

/** The Requests entry for [result]; both the TMDB id and the media type must match. */
@Composable
internal fun watchlistItemFor(result: TMDBSearchResult): WatchlistItem? {
    val items by PipelineUi.watchlistService.itemsFlow.collectAsState()
    return items.firstOrNull { it.tmdbId == result.id && it.mediaType == result.watchlistMediaType }
}
