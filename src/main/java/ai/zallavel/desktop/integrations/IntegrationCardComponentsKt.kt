package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

@Composable
fun IntegrationStatTileGrid(tiles: List<IntegrationStat>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        // Equal weights split the remaining width evenly after the sm gaps; an empty list leaves
        // an empty row.
        tiles.forEach { stat ->
            IntegrationStatTile(
                icon = stat.icon,
                count = stat.count,
                label = stat.label,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
fun IntegrationProgressBar(modifier: Modifier = Modifier) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.xs)

    val transition = rememberInfiniteTransition(label = "integrationProgress")
    // Restart snaps progress back to 0 after each 1200 ms sweep, so the segment jumps back to the
    // left edge instead of sweeping back.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1200,
                easing = FastOutSlowInEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "integrationProgressOffset",
    )

    // maxWidth from the constraints sizes both the segment and its offset, and the track's clip
    // hides whatever slides past the right edge. On a 200dp track the segment is 60dp wide; at
    // progress 0.5 it starts at 100dp, and at 1.0 it lies entirely outside the track.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(IntegrationTokens.Size.progressBarHeight)
            .clip(shape)
            .background(colors.secondaryText.copy(alpha = 0.2f)),
    ) {
        // Indicator segment that sweeps across the track once per cycle.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(maxWidth * 0.3f)
                .offset(x = maxWidth * progress)
                .clip(shape)
                .background(colors.secondaryText),
        )
    }
}

@Composable
fun IntegrationCardFooter(
    learnMoreText: String,
    learnMoreURL: String,
) {
    IntegrationLink(
        text = learnMoreText,
        url = learnMoreURL,
        style = MacType.caption,
        arrowSize = MacTokens.IconSize.xs,
        modifier = Modifier.padding(top = MacTokens.Spacing.xs),
    )
}
