package ai.zallavel.desktop.requests

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.HubSheetGlyphs
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Poster card — generic artwork, type/year, and title. The overlay slots are for artwork badges;
 * the default is empty.
 */
@Composable
fun PosterCard(
    title: String,
    mediaTypeLabel: String,
    year: String? = null,
    posterURL: String? = null,
    modifier: Modifier = Modifier,
    posterImageWidth: String? = "w500",
    noPosterIcon: String? = "film",
    /** Reserve a second title line of height so a one-line and a two-line title render at the same
     *  height and the poster artwork above stays aligned across a row. Default on. When false only
     *  a single title line is reserved. */
    reservesSecondTitleLine: Boolean = true,
    posterOverlay: @Composable BoxScope.() -> Unit = {},
    badgeOverlay: @Composable BoxScope.() -> Unit = {},
    extraInfo: @Composable ColumnScope.() -> Unit = {},
    topLeadingOverlay: @Composable BoxScope.() -> Unit = {},
) {
    val colors = Mac.colors
    // For example "Dune", "Movie", "2021" gives "Dune, Movie, 2021"; with no year it gives "Dune,
    // Movie".
    val a11yLabel = title + ", " + mediaTypeLabel + if (year != null) ", $year" else ""

    Column(
        modifier = modifier
            // Whole-card accessibility: combine all three text elements into a single announcement.
            .clip(RoundedCornerShape(MacTokens.Corner.lg))
            .background(RequestsColors.posterCardBackground(colors))
            .semantics(mergeDescendants = true) { contentDescription = a11yLabel }
    ) {
        // Poster image at 2:3, clipped, with overlays.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clipToBounds(),
        ) {
            PosterImage(posterURL, noPosterIcon)
            // The overlays are declared after the image so they draw above it. Where they overlap,
            // the later one draws on top.
            Box(modifier = Modifier.align(Alignment.BottomStart)) { posterOverlay() }
            Box(modifier = Modifier.align(Alignment.TopEnd)) { badgeOverlay() }
            Box(modifier = Modifier.align(Alignment.TopStart)) { topLeadingOverlay() }
        }

        // Info section — the shadow is offset upward so it falls over the poster edge above.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .macShadow(
                    color = RequestsColors.scrim(0.15f),
                    radius = RequestsTokens.Size.infoShadowRadius,
                    y = (-RequestsTokens.Size.infoShadowY),
                    shape = RectangleShape,
                )
                .background(RequestsColors.posterCardInfoBackground(colors))
                .padding(MacTokens.Spacing.md),
            contentAlignment = Alignment.TopStart,
        ) {
            // An invisible, accessibility-hidden twin with a blank title reserves the title height;
            // the real info is drawn directly on top of it.
            PosterInfo(if (reservesSecondTitleLine) " \n " else " ", mediaTypeLabel, year, extraInfo,
                modifier = Modifier.alpha(0f).clearAndSetSemantics {})
            // Drawn after the twin so it sits on top. The Box takes the taller of the two, so the
            // card is at least the reserved title height.
            PosterInfo(title, mediaTypeLabel, year, extraInfo)
        }
    }
}

@Composable
private fun PosterInfo(
    title: String,
    mediaTypeLabel: String,
    year: String?,
    extraInfo: @Composable ColumnScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    val infoInk = RequestsColors.posterCardInfoInk(colors)
    // Secondary text keeps the ink colour at 70% of its alpha, so full-alpha ink becomes 0.7.
    val secondaryInk = infoInk.copy(alpha = (infoInk.alpha * 0.7f))
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
        // The two-line limit matches the two-line blank title the twin reserves. Longer titles are
        // ellipsized rather than growing the card.
        Text(
            text = title,
            color = infoInk,
            style = MacType.bodySemibold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
            // Only the exact label "Movie" picks the film glyph; any other label gets the tv
            // glyph.
            MacGlyph(
                if (mediaTypeLabel == "Movie") HubSheetGlyphs.film else HubSheetGlyphs.tv,
                MacTokens.IconSize.xs,
                secondaryInk,
                modifier = Modifier.semantics { hideFromAccessibility() },
            )
            Text(mediaTypeLabel, color = secondaryInk, style = MacType.caption)
            if (year != null) {
                // The bullet is hidden from accessibility so only the type and year are read out.
                // It appears only when a year exists.
                Text("\u2022", color = secondaryInk, style = MacType.caption, modifier = Modifier.semantics { hideFromAccessibility() })
                Text(year, color = secondaryInk, style = MacType.caption)
            }
        }
        // The twin composes extraInfo as well, so the reserved height includes it and the real
        // content lines up exactly over it.
        extraInfo()
    }
}

/**
 * Only "tv" picks the tv glyph; null or any other name falls back to film.
 */
private fun posterGlyph(name: String?): androidx.compose.ui.graphics.vector.ImageVector = when (name) {
    "tv" -> HubSheetGlyphs.tv
    else -> HubSheetGlyphs.film
}

@Composable
private fun BoxScope.PosterImage(posterURL: String?, noPosterIcon: String?) {
    val colors = Mac.colors
    val (bitmap, loadDone) = rememberPosterLoad(posterURL)
    Box(modifier = Modifier.matchParentSize().background(RequestsColors.scrim(0.5f)), contentAlignment = Alignment.Center) {
        // Three states: a loaded bitmap, a URL still loading (spinner), or no URL or a failed load
        // (placeholder glyph and text).
        if (bitmap != null) {
            Image(bitmap = bitmap, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else if (posterURL != null && !loadDone) {
            Box(modifier = Modifier.fillMaxSize().background(colors.subtleOverlay), contentAlignment = Alignment.Center) {
                OnboardingSpinner(HubSheetTokens.Dimension.d32)
            }
        } else {
            Box(modifier = Modifier.fillMaxSize().background(colors.subtleOverlay), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), horizontalAlignment = Alignment.CenterHorizontally) {
                    MacGlyph(posterGlyph(noPosterIcon), RequestsTokens.Size.iconHero, colors.tertiaryText)
                    Text("No poster available", color = colors.secondaryText, style = MacType.caption)
                }
            }
        }
    }
}

@Composable
fun rememberPosterBitmap(url: String?): androidx.compose.ui.graphics.ImageBitmap? = rememberPosterLoad(url).first

/** The poster at [url] and whether its load has ended; a load that fails ends with no bitmap. */
@Composable
private fun rememberPosterLoad(url: String?): Pair<androidx.compose.ui.graphics.ImageBitmap?, Boolean> {
    val state = remember(url) { mutableStateOf<Pair<androidx.compose.ui.graphics.ImageBitmap?, Boolean>>(null to false) }
    // Keying both the state and the effect on url drops the old bitmap and cancels an unfinished
    // load when the URL changes, so a recycled card never shows the previous poster. A null url
    // starts no load and leaves the bitmap null.
    LaunchedEffect(url) {
        // Decoding runs on the IO dispatcher to keep it off the UI thread. A null result leaves
        // the bitmap null.
        if (url != null) state.value = withContext(Dispatchers.IO) { loadPosterBitmap(url) } to true
    }
    return state.value
}
