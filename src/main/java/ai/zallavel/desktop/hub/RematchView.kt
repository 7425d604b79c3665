package ai.zallavel.desktop.hub

import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.core.tmdb.tmdbImageBase
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.macScrollbarStyle
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.HubSheetGlyphs
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.macBackground
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

/**
 * Sheet for picking the correct match among the given alternatives.
 */
@Composable
fun RematchView(
    alternatives: List<TMDBSearchResult>,
    onSelect: (TMDBSearchResult) -> Unit,
    onCancel: () -> Unit,
) {
    val colors = Mac.colors

    // The selection is held as an ID rather than an object so rememberSaveable can store it. Null
    // means nothing is picked yet, which keeps Apply Match disabled.
    var selectedAlternativeID by rememberSaveable { mutableStateOf<Int?>(null) }

    // The ID is looked up in the current list on every composition. If no entry has that ID, this
    // is null and Apply Match calls nothing.
    val selectedAlternative = alternatives.firstOrNull { it.id == selectedAlternativeID }

    HubSheetFrame(
        width = HubSheetTokens.Modal.extraLargeWidth,
        height = HubSheetTokens.Modal.defaultHeight,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
        ) {
            Column(
                modifier = Modifier.padding(
                    start = MacTokens.Modal.padding,
                    end = MacTokens.Modal.padding,
                    top = MacTokens.Modal.padding,
                ),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            ) {
                Text(
                    text = "Select the Correct Match",
                    style = HubSheetType.title1Bold,
                    color = colors.primaryText,
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    text = "Choose the right match below. ZallaVel will remember your choice for similar files in the future.",
                    style = HubSheetType.body,
                    color = colors.secondaryText,
                )
            }

            MatchResultList(
                results = alternatives,
                selectedID = selectedAlternativeID,
                onSelectID = { selectedAlternativeID = it },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            )
        }

        // Floating footer above the scroll content.
        FloatingModalButtons(modifier = Modifier.align(Alignment.BottomEnd)) { shadow ->
            SolidButton(label = "Cancel", onClick = onCancel, modifier = shadow)
            // The button is enabled whenever an ID is selected.
            SolidButton(
                label = "Apply Match",
                enabled = selectedAlternativeID != null,
                kind = SolidButtonKind.Prominent,
                onClick = { selectedAlternative?.let(onSelect) },
                modifier = shadow,
            )
        }
    }
}

/**
 * Translucent scrim with a centered rounded container, faded in on first
 * composition.
 */
@Composable
fun HubSheetFrame(
    width: Dp,
    height: Dp,
    content: @Composable BoxScope.() -> Unit,
) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.lg)
    // Starting at false with a target of true makes AnimatedVisibility run the fade-in once on
    // first composition. The remember keeps the fade from replaying on recomposition.
    val appear = remember { MutableTransitionState(false).apply { targetState = true } }
    AnimatedVisibility(
        visibleState = appear,
        enter = fadeIn(tween(200)),
        exit = fadeOut(tween(200)),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.scrim)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}, // swallow background taps (acts as scrim)
                )
                .padding(top = MacTokens.Window.titlebarHeight),
            contentAlignment = Alignment.TopCenter,
        ) {
            Box(
                modifier = Modifier
                    .size(
                        width = width,
                        height = minOf(height, MacTokens.Window.mainHeight - MacTokens.Spacing.xl),
                    )
                    .macShadow(colors.shadow, MacTokens.Shadow.radiusLarge, MacTokens.Shadow.yLarge, shape)
                    .clip(shape)
                    .macBackground(colors)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}, // swallow taps on the container
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                content()
            }
        }
    }
}

/** Floating button row for a sheet's bottom-trailing corner; each button gets the shared shadow modifier. */
@Composable
fun FloatingModalButtons(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.(shadow: Modifier) -> Unit,
) {
    // One shadow modifier is built per composition and handed to every button in the row, so all
    // the buttons share the same shadow.
    val shadow = Modifier
        .macShadow(HubSheetColors.floatingShadow, HubSheetTokens.Shadow.floatingRadius, HubSheetTokens.Shadow.floatingY, CircleShape)
    Row(
        modifier = modifier.padding(
            end = MacTokens.Modal.padding,
            bottom = MacTokens.Modal.padding,
        ),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content(shadow)
    }
}

/**
 * Scrollable, keyboard-navigable list of search results.
 */
@Composable
fun MatchResultList(
    results: List<TMDBSearchResult>,
    selectedID: Int?,
    onSelectID: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    val requester = remember { FocusRequester() }
    val rowShape = RoundedCornerShape(MacTokens.Corner.sm)

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(requester)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown || results.isEmpty()) return@onPreviewKeyEvent false
                    // This is -1 when nothing is selected or the selected ID is not in this list.
                    val currentIndex = results.indexOfFirst { it.id == selectedID }
                    val next = when (event.key) {
                        // With no selection, either arrow selects the first row. Otherwise the
                        // index is clamped to the ends: with 5 results, Down at index 4 stays at 4
                        // and Up at index 0 stays at 0.
                        Key.DirectionDown -> if (currentIndex < 0) 0 else min(currentIndex + 1, results.lastIndex)
                        Key.DirectionUp -> if (currentIndex < 0) 0 else max(currentIndex - 1, 0)
                        else -> return@onPreviewKeyEvent false
                    }
                    // The new ID goes to the caller, and the list is then scrolled so the selected
                    // row is visible.
                    onSelectID(results[next].id)
                    scope.launch { listState.animateScrollToItem(next) }
                    // Returning true consumes the arrow key, so nothing past this handler also
                    // acts on it.
                    true
                }
                .focusable(),
        ) {
            itemsIndexed(results) { _, result ->
                val isSelected = result.id == selectedID
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(rowShape)
                        .background(if (isSelected) colors.cardBackground else Color.Transparent)
                        .clickable {
                            // Clicking a row also focuses the list, so the arrow keys work right
                            // after a mouse pick.
                            requester.requestFocus()
                            onSelectID(result.id)
                        },
                ) {
                    MatchResultRow(result)
                }
            }
            // Trailing item after the results.
            item { Box(modifier = Modifier.height(0.dp)) }
        }

        // Floating macOS-style scrollbar.
        MacLazyScrollbar(
            state = listState,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }
}

@Composable
fun MatchResultRow(result: TMDBSearchResult) {
    val colors = Mac.colors
    val uriHandler = LocalUriHandler.current
    // Any kind other than MOVIE maps to the "tv" path. For example, a movie with id 603 links to
    // the path movie/603.
    val path = if (result.kind == TMDBMediaKind.MOVIE) "movie" else "tv"
    val tmdbUrl = "https://www.themoviedb.org/$path/${result.id}"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
        verticalAlignment = Alignment.Top,
    ) {
        PosterImage(result)

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = result.title,
                style = HubSheetType.title3Semibold,
                color = colors.primaryText,
            )

            // The year line is left out entirely when the year is null.
            result.year?.let { year ->
                Text(text = year, style = HubSheetType.body, color = colors.secondaryText)
            }

            // An empty overview is treated the same as a missing one, so no blank caption line is
            // shown.
            result.overview?.takeIf { it.isNotEmpty() }?.let { overview ->
                Text(
                    text = overview,
                    style = HubSheetType.caption,
                    color = colors.tertiaryText,
                    maxLines = OVERVIEW_LINES,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = MacTokens.Spacing.xxs),
                )
            }

            // This link opens the TMDB page through the platform URI handler. It has its own click
            // handler, separate from the row's selection click.
            Text(
                text = "View on TMDB",
                style = HubSheetType.captionMedium.copy(textDecoration = TextDecoration.Underline),
                color = colors.primaryText,
                modifier = Modifier
                    .padding(top = MacTokens.Spacing.xs)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { uriHandler.openUri(tmdbUrl) },
            )
        }
    }
}

@Composable
private fun PosterImage(result: TMDBSearchResult) {
    val colors = Mac.colors
    // posterPath is appended directly after the w200 prefix. A null path produces no URL, so no
    // load starts and the placeholder glyph stays.
    val posterURL = result.posterPath?.let { "$tmdbImageBase/w200$it" }

    // The state is keyed on the URL, so a new poster path starts again from null and shows the
    // placeholder until its image arrives.
    val bitmap = remember(posterURL) { mutableStateOf<ImageBitmap?>(null) }
    // When posterURL changes, the effect restarts and the previous load is cancelled, so a stale
    // image cannot overwrite the new one.
    LaunchedEffect(posterURL) {
        val url = posterURL ?: return@LaunchedEffect
        // The poster is loaded on the IO dispatcher so fetching and decoding stay off the UI
        // thread.
        bitmap.value = withContext(Dispatchers.IO) { loadPoster(url) }
    }

    Box(
        modifier = Modifier
            .size(width = HubSheetTokens.Dimension.d90, height = HubSheetTokens.Dimension.d140)
            .clip(RoundedCornerShape(MacTokens.Corner.base)),
        contentAlignment = Alignment.Center,
    ) {
        val bmp = bitmap.value
        if (bmp != null) {
            Image(
                bitmap = bmp,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.cardBackground),
                contentAlignment = Alignment.Center,
            ) {
                // This glyph is shown while the poster is loading and also when there is no poster
                // path at all.
                MacGlyph(
                    glyph = if (result.kind == TMDBMediaKind.MOVIE) HubSheetGlyphs.film else HubSheetGlyphs.tv,
                    size = HubSheetTokens.iconXlPlus,
                    tint = colors.primaryText,
                    modifier = Modifier.alpha(0.5f),
                )
            }
        }
    }
}

/** Vertical scrollbar for a lazy list; shows nothing when the list can't scroll. */
@Composable
fun MacLazyScrollbar(
    state: LazyListState,
    modifier: Modifier = Modifier,
) {
    // The scrollbar is hidden when the list fits in view and cannot scroll in either direction.
    if (!state.canScrollForward && !state.canScrollBackward) return
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(state),
        modifier = modifier.fillMaxHeight().padding(MacTokens.Scroller.inset),
        style = macScrollbarStyle(),
    )
}

/**
 * This is the maximum number of overview lines shown before the text is cut off with an ellipsis.
 */
private const val OVERVIEW_LINES = 3

private class PosterImageLoader(
    private val posterURL: String,
) {
    suspend fun load(): ImageBitmap? {
        val bytes = HubPosterImages.cache.image(posterURL) ?: return null
        // A cache miss or bytes that can't be decoded give null rather than throwing.
        return runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
    }
}

/** The poster at [posterURL], through [PosterImageLoader]; null on a miss. */
private suspend fun loadPoster(posterURL: String): ImageBitmap? = PosterImageLoader(posterURL).load()
