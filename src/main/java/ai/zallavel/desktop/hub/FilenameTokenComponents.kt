package ai.zallavel.desktop.hub

import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

import kotlin.math.max

/** Wrapping flow layout (line breaks) with consistent spacing. */
@Composable
internal fun FlowLayout(
    modifier: Modifier = Modifier,
    spacing: Dp = MacTokens.Spacing.sm,
    content: @Composable () -> Unit,
) {
    // Keyed on spacing so a new spacing value rebuilds the policy instead of reusing the old pixel
    // gap.
    val policy = remember(spacing) {
        MeasurePolicy { measurables, constraints ->
            val maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else Int.MAX_VALUE
            val spacingPx = spacing.roundToPx()
            val childConstraints = Constraints(maxWidth = maxWidth)
            val placeables = measurables.map { it.measure(childConstraints) }
            val positions = ArrayList<Pair<Int, Int>>(placeables.size)
            var x = 0
            var y = 0
            var lineHeight = 0
            var widest = 0
            for (p in placeables) {
                // Wrap only when the line already holds a child, so a child wider than maxWidth
                // gets its own line rather than an empty one before it.
                if (x + p.width > maxWidth && x > 0) {
                    x = 0
                    y += lineHeight + spacingPx
                    lineHeight = 0
                }
                positions.add(x to y)
                x += p.width + spacingPx
                lineHeight = max(lineHeight, p.height)
                // Drop the trailing gap. Widths 40 and 30 with spacing 8 leave x = 86, so widest =
                // 78.
                widest = max(widest, x - spacingPx)
            }
            // Bounded width takes the whole maxWidth; unbounded reports only the widest line.
            val width = if (constraints.hasBoundedWidth) constraints.maxWidth else widest
            val height = (y + lineHeight).coerceIn(constraints.minHeight, constraints.maxHeight)
            layout(width, height) {
                placeables.forEachIndexed { i, p -> p.placeRelative(positions[i].first, positions[i].second) }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}
