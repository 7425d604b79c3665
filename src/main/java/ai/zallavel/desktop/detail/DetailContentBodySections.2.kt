package ai.zallavel.desktop.detail

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.tmdb.VideoResult
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

private val colors: DetailTokens.Colors = DetailTokens.Colors
private val type: DetailTokens.Type = DetailTokens.Type
private val layout: DetailTokens.Layout = DetailTokens.Layout

/**
 * Masks the horizontal edges of the content with [fadeWidth]-wide gradients. The leading
 * fade is only drawn while [leading] returns true.
 */
@Composable
internal fun Modifier.edgeFades(fadeWidth: Dp, leading: () -> Boolean): Modifier {
    // Converted once with the current density; for example, 16.dp at density 2 gives 32 px.
    val fadePx = with(LocalDensity.current) { fadeWidth.toPx() }
    return this
        // Offscreen compositing so the DstIn gradients only mask this layer's content.
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            // Content is drawn first so the DstIn rectangles below mask pixels already in the
            // layer; drawing them earlier would leave nothing to mask.
            drawContent()
            // Evaluated on every draw pass, not at composition, so the leading fade can switch on
            // and off without rebuilding the modifier.
            if (leading()) {
                drawRect(
                    brush = Brush.horizontalGradient(
                        listOf(Color.Transparent, Color.Black),
                        startX = 0f,
                        endX = fadePx,
                    ),
                    size = Size(fadePx, size.height),
                    blendMode = BlendMode.DstIn,
                )
            }
            // With DstIn, content keeps its alpha multiplied by the gradient's alpha: fully
            // visible at width - fadePx, fully transparent at the right edge.
            drawRect(
                brush = Brush.horizontalGradient(
                    listOf(Color.Black, Color.Transparent),
                    startX = size.width - fadePx,
                    endX = size.width,
                ),
                topLeft = Offset(size.width - fadePx, 0f),
                size = Size(fadePx, size.height),
                blendMode = BlendMode.DstIn,
            )
        }
}

/** Full-width overview text. */
@Composable
fun DetailOverviewSection(overview: String, modifier: Modifier = Modifier) {
    BasicText(
        text = overview,
        modifier = modifier.fillMaxWidth(),
        // Muted body copy with the overview line height.
        style = type.body().copy(
            color = colors.secondaryText,
            lineHeight = type.overviewLineHeight,
        ),
    )
}

/** Bold section header, marked as a heading for accessibility. */
@Composable
fun DetailSectionHeader(text: String, modifier: Modifier = Modifier) {
    BasicText(
        text = text,
        modifier = modifier.semantics { heading() },
        style = type.sectionHeader(FontWeight.Bold).copy(color = colors.primaryText),
    )
}

/** Trailers header above a horizontally scrollable row of trailers. */
@Composable
fun DetailTrailersSection(trailers: List<VideoResult>) {
    val uriHandler = LocalUriHandler.current
    val horizontalPadding = layout.gutter
    Column(
        verticalArrangement = Arrangement.spacedBy(layout.contentSpacing),
    ) {
        // Uses the same gutter as the row below, so the header lines up with the first trailer.
        DetailSectionHeader("Trailers", Modifier.padding(horizontal = horizontalPadding))
        FadingHorizontalScrollView {
            Row(
                modifier = Modifier.padding(horizontal = horizontalPadding),
                horizontalArrangement = Arrangement.spacedBy(layout.contentSpacing),
            ) {
                // An empty list still shows the header, above an empty row.
                trailers.forEach { trailer ->
                    BasicText(
                        text = trailer.name,
                        modifier = Modifier
                            .macShadowSoft()
                            .clickable { openYouTubeVideo(trailer.key) { uriHandler.openUri(it) } },
                    )
                }
            }
        }
    }
}

/** Soft drop shadow in the scrim colour. */
internal fun Modifier.macShadowSoft() = this.macShadow(
    colors.scrim.copy(alpha = 0.3f),
    MacTokens.Corner.xs,
    MacTokens.Dimension.none,
)

/** Opens the YouTube video for [key] through [open], logging instead of failing when it throws. */
internal fun openYouTubeVideo(key: String, open: (String) -> Unit) {
    // The key is inserted into the query string as is, without URL encoding.
    val url = "https://www.youtube.com/watch?v=$key"
    try {
        open(url)
    } catch (e: Exception) {
        // Any exception from the URI handler is logged with the URL, so a click that fails to open
        // a trailer never propagates out of the click handler.
        AppLogger.warning("Could not open trailer $url: ${e.message}")
    }
}
