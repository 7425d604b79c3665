package ai.zallavel.desktop.lists

import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.core.tmdb.tmdbImageBase
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.screens.Spinner
import ai.zallavel.desktop.theme.HubSheetGlyphs
import ai.zallavel.desktop.theme.ListsColors
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.zIndex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ListsPosterCard(
    title: String,
    mediaTypeLabel: String,
    year: String?,
    posterPath: String?,
    modifier: Modifier = Modifier,
    posterImageWidth: String = "w500",
    posterOverlay: @Composable BoxScope.() -> Unit = {},
    badgeOverlay: @Composable BoxScope.() -> Unit = {}
) {
    val base = Mac.colors

    val colors = ListsColors
    val ink = colors.posterCardInfoInk(base)
    // Only the exact label "Movie" counts as a movie, and every other label gets the TV glyph.
    val isMovie = mediaTypeLabel == "Movie"

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(MacTokens.Corner.lg))
            .background(colors.posterCardBackground(base))
            .clearAndSetSemantics {
                // One label for the whole card, for example "Dune, Movie, 2021", or "Dune, Movie"
                // with no year. Descendant semantics are cleared, so the texts inside aren't read
                // separately.
                contentDescription =
                    "$title, $mediaTypeLabel${year?.let { ", $it" } ?: ""}"
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Poster area is fixed at 2:3, and clipping keeps the cropped image inside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clipToBounds()
                .background(base.scrim),
            contentAlignment = Alignment.TopStart
        ) {
            val posterURL = posterPath?.let { "$tmdbImageBase/$posterImageWidth$it" }
            PosterImage(
                url = posterURL,
                noPosterGlyph = if (isMovie) HubSheetGlyphs.film else HubSheetGlyphs.tv
            )
            // Overlays come after the image, so they draw on top of it.
            Box(modifier = Modifier.align(Alignment.BottomStart)) { posterOverlay() }
            Box(modifier = Modifier.align(Alignment.TopEnd)) { badgeOverlay() }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .macShadow(
                    color = base.scrim.copy(alpha = 0.15f),
                    radius = ListsTokens.infoShadowRadius,
                    y = ListsTokens.infoShadowY,
                    shape = RectangleShape
                )
                .background(colors.posterCardInfoBackground(base))
                .padding(MacTokens.Spacing.md),
            contentAlignment = Alignment.TopStart
        ) {
            // Invisible two-line placeholder keeps the info area at a constant height.
            PosterInfo(
                title = " \n ",
                mediaTypeLabel = mediaTypeLabel,
                year = year,
                ink = ink,
                isMovie = isMovie,
                modifier = Modifier
                    .alpha(0f)
                    .clearAndSetSemantics { }
            )
            // The Box sizes to the larger of its two children, so a one-line title still takes the
            // placeholder's two-line height and cards in a row line up.
            PosterInfo(
                title = title,
                mediaTypeLabel = mediaTypeLabel,
                year = year,
                ink = ink,
                isMovie = isMovie
            )
        }
    }
}

@Composable
private fun PosterInfo(
    title: String,
    mediaTypeLabel: String,
    year: String?,
    ink: androidx.compose.ui.graphics.Color,
    isMovie: Boolean,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        horizontalAlignment = Alignment.Start
    ) {
        // Two lines here matches the two-line placeholder height.
        Text(
            title,
            style = MacType.bodySemibold,
            color = ink,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MacGlyph(
                glyph = if (isMovie) HubSheetGlyphs.film else HubSheetGlyphs.tv,
                size = MacTokens.IconSize.xs,
                tint = ink.copy(alpha = 0.7f)
            )
            Text(
                mediaTypeLabel,
                style = MacType.caption,
                color = ink.copy(alpha = 0.7f),
                maxLines = 1
            )
            // The separator appears only when there is a year to separate.
            year?.let {
                Text("•", style = MacType.caption, color = ink.copy(alpha = 0.7f))
                Text(it, style = MacType.caption, color = ink.copy(alpha = 0.7f), maxLines = 1)
            }
        }
    }
}

@Composable
private fun PosterImage(url: String?, noPosterGlyph: ImageVector) {
    val base = Mac.colors

    // Keyed on url so a new url starts with no bitmap and no failure, instead of showing the
    // previous poster while the new one loads.
    var image by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(url) { mutableStateOf(false) }

    // Restarts whenever url changes, cancelling any load still running for the old url. A null url
    // skips loading and falls through to the placeholder below.
    LaunchedEffect(url) {
        if (url == null) return@LaunchedEffect
        // A null result from loadImage counts as a failed load and shows the placeholder rather
        // than spinning forever.
        val loaded = withContext(Dispatchers.IO) { loadPosterImage(url) }
        image = loaded
        failed = loaded == null
    }

    // Copied to a local so the delegated state can be smart-cast to non-null.
    val loaded = image
    when {
        loaded != null -> Image(
            bitmap = loaded,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        // Spinner only while a url exists and no load has failed yet.
        url != null && !failed -> Box(
            modifier = Modifier.fillMaxSize().background(base.subtleOverlay),
            contentAlignment = Alignment.Center
        ) {
            Spinner()
        }
        else -> Box(
            modifier = Modifier.fillMaxSize().background(base.subtleOverlay),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                MacGlyph(
                    glyph = noPosterGlyph,
                    size = ListsTokens.hero,
                    tint = base.tertiaryText
                )
                Text(
                    "No poster available",
                    style = MacType.caption,
                    color = base.secondaryText
                )
            }
        }
    }
}

@Composable
fun ListsResultCard(
    result: TMDBSearchResult,
    modifier: Modifier = Modifier,
    showsRequestBadge: Boolean = false,
    badge: (@Composable BoxScope.() -> Unit)? = null
) {
    val base = Mac.colors

    val interaction = remember { MutableInteractionSource() }
    val isHovered by interaction.collectIsHoveredAsState()
    val scale by animateFloatAsState(
        targetValue = if (isHovered) 1.05f else 1.0f,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 400f),
        label = "cardScale"
    )
    val isRequested = ListsSeams.isRequested(result)

    // zIndex lifts the hovered card above its neighbours so the enlarged card isn't drawn under
    // them. The click shares the hover interaction source and has no indication, so there is no
    // ripple.
    ListsPosterCard(
        title = result.title,
        mediaTypeLabel = if (result.kind == TMDBMediaKind.MOVIE) "Movie" else "TV Show",
        year = result.year,
        posterPath = result.posterPath,
        modifier = modifier
            .zIndex(if (isHovered) 1f else 0f)
            .graphicsLayer {
                // Scaling in the graphics layer doesn't change the measured size, so neighbours
                // don't move while the card grows to 105%.
                scaleX = scale
                scaleY = scale
            }
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null) { ListsSeams.openTitle(result) },
        posterOverlay = {
            if (isRequested) ListsSeams.statusBadge?.invoke(result)
        },
        badgeOverlay = {
            when {
                // A caller-supplied badge always wins over the request badge.
                badge != null -> badge()
                // Requested titles always show the checkmark. showsRequestBadge only adds the plus
                // for titles not yet requested.
                isRequested || showsRequestBadge -> ListsHelp(
                    if (isRequested) "In Requests" else "Add to Requests"
                ) {
                    Box(
                        modifier = Modifier
                            .padding(MacTokens.Spacing.sm)
                            .size(ListsTokens.d32)
                            .background(base.scrim.copy(alpha = 0.5f), CircleShape)
                            .semantics {
                                contentDescription =
                                    if (isRequested) "In Requests" else "Add to Requests"
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        MacGlyph(
                            glyph = if (isRequested) MacGlyphs.checkmark else MacGlyphs.plus,
                            size = MacTokens.IconSize.base,
                            tint = base.onDark(1f)
                        )
                    }
                }
            }
        }
    )
}

@Composable
fun ListsChangeBadge(joins: Boolean) {
    val base = Mac.colors

    // Joins uses the joins fill, and Leaves uses the destructive button colour.
    ListsCapsuleBadge(
        text = if (joins) "Joins" else "Leaves",
        ink = base.onFill,
        fill = if (joins) ListsColors.joinsFill() else ListsColors.destructiveButtonBackground(base),
        modifier = Modifier.padding(MacTokens.Spacing.sm)
    )
}

/**
 * Dims leaving items to 40% opacity. Otherwise the modifier is returned unchanged.
 */
fun Modifier.leaving(isLeaving: Boolean): Modifier =
    if (isLeaving) alpha(0.4f) else this
