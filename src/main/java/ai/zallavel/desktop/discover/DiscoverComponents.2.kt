package ai.zallavel.desktop.discover

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

@Composable
private fun <T> SlidingChips(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    textStyle: TextStyle,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    val density = LocalDensity.current
    // Bounds are keyed by option index and filled in after layout, so the map is empty on the
    // first frame and the pill only appears once the chips have been measured.
    val chipBounds = remember { mutableStateMapOf<Int, Rect>() }
    // This is -1 when selected is not among the options. Then no pill is drawn and no chip is
    // styled as selected.
    val selectedIndex = options.indexOfFirst { it.first == selected }

    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(DiscoverColors.pillBackgroundInactive(colors))
            .padding(MacTokens.Spacing.xs),
        contentAlignment = Alignment.TopStart,
    ) {
        // Highlight pill that slides to the measured bounds of the selected chip
        val bounds = chipBounds[selectedIndex]
        if (bounds != null) {
            val springSpec = spring<Float>(
                dampingRatio = 0.75f,
                stiffness = 322.3f,
            )
            // Only x and width are animated. Top and height are taken straight from the measured
            // bounds.
            val targetX by animateFloatAsState(bounds.left, springSpec, label = "chipX")
            val targetW by animateFloatAsState(
                bounds.right - bounds.left, springSpec, label = "chipWidth",
            )
            // The pill is declared before the Row so it is drawn behind the chip labels.
            Box(
                Modifier
                    .offset { IntOffset(targetX.roundToInt(), bounds.top.roundToInt()) }
                    .size(with(density) { targetW.toDp() }, with(density) { bounds.height.toDp() })
                    .clip(CircleShape)
                    .background(DiscoverColors.chipSelectedBackground(colors)),
            )
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            options.forEachIndexed { index, (value, label) ->
                val isSelected = index == selectedIndex
                val textColor = if (isSelected) colors.primaryText else colors.secondaryText
                val interactionSource = remember { MutableInteractionSource() }
                Text(
                    text = label,
                    modifier = Modifier
                        .onGloballyPositioned {
                            // The position is relative to the Row. The Row and the pill share the
                            // Box's padded content origin, so these pixel offsets place the pill
                            // directly under the chip.
                            val pos = it.positionInParent()
                            chipBounds[index] = Rect(
                                pos.x,
                                pos.y,
                                pos.x + it.size.width,
                                pos.y + it.size.height,
                            )
                        }
                        .clip(CircleShape)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            role = Role.Tab,
                            onClick = { onSelect(value) },
                        )
                        .semantics {
                            this.selected = isSelected
                            // The state is also put into the spoken description, for example
                            // "Music, selected" or "Music, tab".
                            contentDescription = if (isSelected) "$label, selected" else "$label, tab"
                        }
                        .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
                    color = textColor,
                    softWrap = false,
                    maxLines = 1,
                    style = textStyle,
                )
            }
        }
    }
}
