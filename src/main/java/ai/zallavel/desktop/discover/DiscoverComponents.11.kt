package ai.zallavel.desktop.discover

import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.discover.DiscoverTokens.Dimension
import ai.zallavel.desktop.discover.DiscoverTokens.PosterRow
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity

/**
 * Horizontal poster row with edge scroll arrows that page through the results.
 */
@Composable
fun DiscoverPosterRow(
    results: List<TMDBSearchResult>,
    isInWatchlist: (TMDBSearchResult) -> Boolean,
    onTap: (TMDBSearchResult) -> Unit,
    modifier: Modifier = Modifier
) {
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // Only the arrow buttons change this. Drag scrolling leaves it as is, so each animation starts
    // from the list's real position.
    var currentIndex by remember { mutableIntStateOf(0) }
    val cardsPerPage = 4

    // Check scroll availability for arrows
    val canScrollLeft = currentIndex > 0
    // With four or fewer results this is false, so the right arrow stays hidden. With 10 results
    // it shows while the index is below 6.
    val canScrollRight = currentIndex < results.size - cardsPerPage

    // Auto-scroll when index changes
    LaunchedEffect(currentIndex) {
        // Keeps an empty list from scrolling. The first composition also runs this with index 0.
        if (currentIndex in results.indices) {
            // One step is a card plus its gap, which assumes equal card widths. For example, 160dp
            // plus 16dp at density 2 gives 352px.
            val cardWidthPx = with(density) { (PosterRow.cardWidth + PosterRow.cardSpacing).toPx() }
            // Estimated absolute offset: whole steps before the first visible card, plus how far
            // that card is scrolled.
            val currentScroll = (listState.firstVisibleItemIndex * cardWidthPx) + listState.firstVisibleItemScrollOffset
            val targetScroll = currentIndex * cardWidthPx
            val delta = targetScroll - currentScroll

            // A negative delta scrolls left. Another arrow press changes the key, which cancels
            // this animation and restarts it from wherever the list stopped.
            listState.animateScrollBy(
                value = delta,
                animationSpec = tween(durationMillis = 500, easing = FastOutSlowInEasing)
            )
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(Dimension.d360) // Fixed height for the row
    ) {
        // Scrollable poster list
        LazyRow(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                horizontal = MacTokens.Spacing.xl,
                vertical = MacTokens.Spacing.sm
            ),
            horizontalArrangement = Arrangement.spacedBy(PosterRow.cardSpacing),
            verticalAlignment = Alignment.Top
        ) {
            // Ids must be unique within the results, because LazyRow throws on duplicate keys.
            itemsIndexed(
                items = results,
                key = { _, movie -> movie.id }
            ) { _, movie ->
                PosterCard(
                    movie = movie,
                    isInWatchlist = isInWatchlist(movie),
                    onTap = { onTap(movie) }
                )
            }
        }

        // Navigation arrows overlay
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left arrow
            AnimatedVisibility(
                visible = canScrollLeft,
                enter = fadeIn() + scaleIn(),
                exit = fadeOut() + scaleOut()
            ) {
                // Steps back a page but never below 0. For example, index 6 goes to 2.
                IconButton(
                    onClick = {
                        currentIndex = maxOf(0, currentIndex - cardsPerPage)
                    },
                    modifier = Modifier
                        .glassmorphic(cornerRadius = MacTokens.Radius.pill, opacity = 0.9f)
                        .padding(start = MacTokens.Spacing.md)
                ) {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowLeft,
                        contentDescription = "Scroll left",
                        tint = MacTokens.Color.primaryText
                    )
                }
            }

            // Pushes the two arrows to opposite edges of the row.
            Spacer(modifier = Modifier.weight(1f))

            // Right arrow
            AnimatedVisibility(
                visible = canScrollRight,
                enter = fadeIn() + scaleIn(),
                exit = fadeOut() + scaleOut()
            ) {
                // Clamped so the last page ends on the final card. With 10 results, index 4 goes
                // to 6, showing cards 6 to 9.
                IconButton(
                    onClick = {
                        currentIndex = minOf(results.size - cardsPerPage, currentIndex + cardsPerPage)
                    },
                    modifier = Modifier
                        .glassmorphic(cornerRadius = MacTokens.Radius.pill, opacity = 0.9f)
                        .padding(end = MacTokens.Spacing.md)
                ) {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowRight,
                        contentDescription = "Scroll right",
                        tint = MacTokens.Color.primaryText
                    )
                }
            }
        }
    }
}
