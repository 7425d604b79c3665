package ai.zallavel.desktop.discover

import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

private const val POSTER_ASPECT: Float = 2f / 3f

/** A portrait marketing poster that preserves 2:3. */
@Composable
fun PosterCard(
    title: String,
    mediaTypeLabel: String,
    year: String?,
    posterURL: String?,
    modifier: Modifier = Modifier,
    posterImageWidth: String? = "w500",
    noPosterIcon: String? = "film",
    reservesSecondTitleLine: Boolean = true,
    posterOverlay: @Composable BoxScope.() -> Unit = {},
    badgeOverlay: @Composable BoxScope.() -> Unit = {},
    extraInfo: @Composable ColumnScope.() -> Unit = {},
    topLeadingOverlay: @Composable BoxScope.() -> Unit = {},
    releaseLabel: String? = null,
    infoTrailing: @Composable () -> Unit = {},
    onTitleCut: (Boolean) -> Unit = {},
) {
    val colors = Mac.colors
    val y = year?.takeIf { it.isNotBlank() }
    // Blank years are dropped here, e.g. "Dune, Movie, 2021", or "Dune, Movie" when the year is
    // blank.
    val label = title + ", " + mediaTypeLabel + (y?.let { ", $it" } ?: "") + (releaseLabel?.let { ", $it" } ?: "")

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(MacTokens.Corner.lg))
            .background(DiscoverColors.posterCardBackground(colors))
            .semantics(mergeDescendants = true) {
                contentDescription = label
            },
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(POSTER_ASPECT)
                .clipToBounds()
                .border(MacTokens.Border.base, DiscoverColors.posterCardInfoInk(colors).copy(0.15f)),
        ) {
                // Drawn first so the overlays below sit on top of the image.
                PosterImage(posterURL, noPosterIcon)
            Box(Modifier.align(Alignment.BottomStart)) { posterOverlay() }
                Box(Modifier.align(Alignment.TopEnd)) { badgeOverlay() }
            Box(Modifier.align(Alignment.TopStart)) { topLeadingOverlay() }
            }

        Box(Modifier
            .fillMaxWidth()
            .macShadow(
                DiscoverColors.scrim(0.15f),
                DiscoverTokens.PosterCard.infoShadowRadius,
                DiscoverTokens.PosterCard.infoShadowY,
                RectangleShape,
            )
            .background(DiscoverColors.posterCardInfoBackground(colors))
            .padding(MacTokens.Spacing.md)
        ) {
            // Invisible placeholder that reserves the panel height for the title lines.
            Box(Modifier.alpha(0f).clearAndSetSemantics { }) {
                // Reserves the title height with blank lines (two when reservesSecondTitleLine is
                // set), so panels in a row stay the same height whatever the title length. It gets
                // the same mediaTypeLabel, year, extraInfo and infoTrailing so the rest of the
                // panel measures the same.
                PosterCardInfo(
                    if (reservesSecondTitleLine) " \n " else " ",
                    mediaTypeLabel,
                    year,
                    extraInfo,
                    infoTrailing,
                )
            }
            // matchParentSize lays this copy over the placeholder without adding to the panel's
            // size, so the placeholder alone sets the height. Only this copy gets onTitleCut.
            PosterCardInfo(
                title,
                mediaTypeLabel,
                year,
                extraInfo,
                infoTrailing,
                onTitleCut = onTitleCut,
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}
