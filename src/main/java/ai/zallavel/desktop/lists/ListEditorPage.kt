package ai.zallavel.desktop.lists

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

/** Card title on the left; the optional accessory sits at the right edge,
 *  vertically centred on the title, and the title gives up room for it. */
@Composable
private fun CardHeading(
    title: String,
    spacing: Dp = MacTokens.Spacing.md,
    accessory: (@Composable () -> Unit)? = null,
) {
    val gap = MacTokens.Spacing.sm
    val policy = remember(gap) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                // Measure the accessory first so the title can be narrowed by its width. Height is
                // unbounded, so an accessory taller than the title keeps its full height.
                val actionPlaceable = measurables.getOrNull(1)?.measure(loose.copy(maxHeight = Constraints.Infinity))
                // Reserve the accessory plus the gap, e.g. an 80px accessory with an 8px gap takes
                // 88px, leaving a 300px row 212px for the title.
                val actionSlotWidth = actionPlaceable?.let { it.width + gap.roundToPx() } ?: 0
                // Clamped at zero for when the accessory alone is wider than the row.
                val titlePlaceable = measurables[0].measure(
                    loose.copy(maxWidth = (constraints.maxWidth - actionSlotWidth).coerceAtLeast(0)),
                )

                // Row height follows the title only, so a taller accessory gets a negative y and
                // spills equally above and below.
                return layout(width = constraints.maxWidth, height = titlePlaceable.height) {
                    titlePlaceable.placeRelative(x = 0, y = 0)
                    actionPlaceable?.placeRelative(
                        x = constraints.maxWidth - actionPlaceable.width,
                        y = (titlePlaceable.height - actionPlaceable.height) / 2,
                    )
                }
            }
        }
    }
    Layout(
        content = {
            Text(
                text = title,
                color = Mac.colors.primaryText,
                style = MacType.cardTitle,
                modifier = Modifier.semantics { heading() },
            )
            accessory?.let {
                // The Box makes the accessory one measurable at index 1, however many nodes it
                // emits.
                Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                    it()
                }
            }
        },
        modifier = Modifier.fillMaxWidth().padding(bottom = spacing),
        measurePolicy = policy,
    )
}

@Composable
private fun CardDivider() {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = MacTokens.Border.thin)
                .background(Mac.colors.cardBorder)
                .size(MacTokens.Border.thin),
    )
}
