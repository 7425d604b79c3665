package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.VideoResult
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

private val colors = DetailTokens.Colors
private val type = DetailTokens.Type
private val layout = DetailTokens.Layout

// Row of trailer thumbnails; each card opens its video when clicked.
@Composable
private fun TrailersContent(horizontalPadding: Dp, trailers: List<VideoResult>, uriHandler: UriHandler) {
    Row(
        modifier = Modifier.padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(layout.contentSpacing),
    ) {
        // Cards appear in list order; an empty list leaves an empty padded row.
        trailers.forEach { video ->
            Column(
                modifier =
                    Modifier.plainButton(
                        label = "Play trailer: ${video.name}",
                        onClick = { openYouTubeVideo(video.key) { uriHandler.openUri(it) } },
                    ),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
                horizontalAlignment = Alignment.Start,
            ) {
                // Background, clip and border all use the same rounded shape, so the image is
                // trimmed to the corners and the border is drawn over the clipped content.
                Box(
                    modifier =
                        Modifier
                            .width(layout.thumbnailWidth)
                            .size(layout.thumbnailWidth, layout.thumbnailHeight)
                            .background(colors.lightOverlay, RoundedCornerShape(MacTokens.Corner.base))
                            .clip(RoundedCornerShape(MacTokens.Corner.base))
                            .border(
                                MacTokens.Border.thin,
                                colors.cardBorder,
                                RoundedCornerShape(MacTokens.Corner.base),
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Fit keeps the whole frame visible inside the fixed box; any leftover area
                    // shows the light overlay background behind it. The thumbnail and the click
                    // both use video.key, so they always refer to the same video.
                    RemoteImage(
                        url = "https://img.youtube.com/vi/${video.key}/mqdefault.jpg",
                        modifier = Modifier.size(layout.thumbnailWidth, layout.thumbnailHeight),
                        contentScale = ContentScale.Fit,
                    ) {}
                    // Declared after the image, so the play glyph is drawn on top of it, centred
                    // by the Box alignment.
                    MacGlyph(
                        glyph = DetailGlyphs.playCircleFill,
                        size = layout.playIconSize,
                        tint = colors.primaryText.copy(alpha = 0.9f),
                        modifier = Modifier.macShadowSoft(),
                    )
                }
                // A single ellipsized line at thumbnail width keeps every card the same width,
                // however long the video name is.
                BasicText(
                    text = video.name,
                    modifier = Modifier.width(layout.thumbnailWidth),
                    style = type.caption2().copy(color = colors.secondaryText),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
