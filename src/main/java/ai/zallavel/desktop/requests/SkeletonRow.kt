package ai.zallavel.desktop.requests

import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp

/**
 * Loading placeholder row, with a subtle opacity pulse to signal activity.
 */
@Composable
internal fun SkeletonRow(modifier: Modifier = Modifier) {
    val c = Mac.colors
    // Each row remembers its own transition, so rows that enter composition at different times may
    // pulse out of step.
    val transition = rememberInfiniteTransition(label = "skeleton")
    // Alpha runs from 1 down to 0.4 over 1200 ms and then back, so one full pulse takes 2.4 s and
    // the row never fades below 40% opacity.
    val pulse by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "skeleton-alpha",
    )

    // Alpha is applied to the whole row, so every block fades together from one animated value.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = MacTokens.Spacing.xs)
            .alpha(pulse)
            .clearAndSetSemantics { }, // not announced individually
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Block(width = MacTokens.Dimension.d60, height = HubSheetTokens.Dimension.d90, corner = MacTokens.Corner.base, fill = c.onDark(0.08f))
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), horizontalAlignment = Alignment.Start) {
            // Fills fade from 0.08 to 0.04 down the column, so lower lines look fainter.
            Block(width = HubSheetTokens.Dimension.d140, height = RequestsTokens.Size.d14, corner = MacTokens.Corner.xs, fill = c.onDark(0.08f))
            Block(width = HubSheetTokens.Dimension.d80, height = MacTokens.Dimension.d10, corner = MacTokens.Corner.xs, fill = c.onDark(0.05f))
            Block(width = MacTokens.Dimension.d60, height = MacTokens.Dimension.d10, corner = MacTokens.Corner.xs, fill = c.onDark(0.04f))
        }
        // The weighted spacer takes the leftover width, pushing the last block to the trailing
        // edge.
        Spacer(Modifier.weight(1f))
        Block(width = RequestsTokens.Size.d72, height = RequestsTokens.Size.d24, corner = MacTokens.Corner.md, fill = c.onDark(0.08f))
    }
}

/**
 * A plain rounded rectangle of fixed size, with no content of its own.
 */
@Composable
private fun Block(width: Dp, height: Dp, corner: Dp, fill: Color) {
    Box(
        modifier = Modifier
            .size(width, height)
            .background(fill, RoundedCornerShape(corner)),
    )
}
