package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.Pair

// Dropdown button that shows the selected option's label and opens a popup list of options.
@Composable
private fun <T> TrashOptionPicker(
    selection: T,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
) {
    val colors = Mac.colors
    var isOpen by remember { mutableStateOf(false) }
    // Measured height of the field in pixels. It stays 0 until the first layout pass, so a popup
    // shown before that would sit at the gap only.
    var fieldHeight by remember { mutableIntStateOf(0) }
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val raised = hovered || isOpen
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    // The chevron turns 180 degrees over 100 ms while the list is open.
    val chevron by animateFloatAsState(
        targetValue = if (isOpen) 180f else 0f,
        animationSpec = tween(100)
    )
    // Shows the first matching option's label. If the selection is not among the options, or the
    // list is empty, it falls back to the placeholder.
    val selLabel = options.firstOrNull { it.first == selection }?.second ?: "Select..."
    // Gap in pixels between the measured field and the popup below it
    val gap = with(LocalDensity.current) { MacTokens.Spacing.xsPlus.roundToPx() }

    Box {
        val baseBg = colors.cardBackgroundElevated
        // At rest, the field uses 80% of the base alpha, so an opaque background drops to 0.8.
        // Hovering or opening the list restores it.
        val surface = if (raised) baseBg else baseBg.copy(alpha = baseBg.alpha * 0.8f)

        Row(
            modifier = Modifier
                .onSizeChanged { fieldHeight = it.height }
                .heightIn(min = WizardTokens.fieldHeight)
                .clip(shape)
                .background(surface)
                .border(
                    MacTokens.Border.base,
                    colors.primaryText.copy(alpha = if (raised) 0.55f else 0.3f),
                    shape
                )
                .hoverable(interaction)
                .clickable(
                    interactionSource = interaction, indication = null,
                    role = Role.Button
                ) {
                    // Toggles, so clicking the field again closes an open list.
                    isOpen = !isOpen
                }
                .padding(horizontal = MacTokens.Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                selLabel,
                color = colors.primaryText,
                maxLines = 1,
                style = MacType.body
            )
            MacGlyph(
                name = MacGlyphs.chevronDown,
                size = MacTokens.IconSize.xs,
                tint = colors.primaryText,
                modifier = Modifier.rotate(chevron)
            )
        }

        if (isOpen) {
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(0, fieldHeight + gap),
                onDismissRequest = { isOpen = false },
                properties = PopupProperties(focusable = true)
            ) {
                val popBg = colors.cardBackgroundHeavy
                val popShape = RoundedCornerShape(MacTokens.Corner.base)
                val popGap = MacTokens.Spacing.atom

                Column(
                    modifier = Modifier
                        .clip(popShape)
                        .background(popBg)
                        .border(MacTokens.Border.base, Color.White.copy(alpha = WizardTokens.fieldHoverBorderAlpha), popShape)
                        .padding(popGap),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.atom),
                ) {
                    options.forEach { (value, label) ->
                        val isSelected = value == selection
                        // Each row has its own interaction source so hover is tracked per row.
                        // Without key(), that state follows the row's position in the list.
                        val resetIntr = remember { MutableInteractionSource() }
                        val isRowHovered by resetIntr.collectIsHoveredAsState()
                        val choiceFill = if (isRowHovered) {
                            colors.primaryText.copy(alpha = MacTokens.Alpha.hoverFill)
                        } else Color.Transparent

                        val rowH = WizardTokens.fieldHeight + MacTokens.Spacing.xxlPlus

                        Row(
                            modifier = Modifier
                                .heightIn(min = rowH)
                                .hoverable(resetIntr)
                                .clickable(
                                    interactionSource = resetIntr, indication = null,
                                    role = Role.DropdownList
                                ) {
                                    // The choice is reported before the popup closes. The caller
                                    // decides whether the selection actually changes.
                                    onSelect(value)
                                    isOpen = false
                                }
                                .background(if (choiceFill != Color.Transparent) choiceFill else Color.Transparent)
                                .padding(horizontal = MacTokens.Spacing.xsPlus)
                                .padding(end = MacTokens.Spacing.tiny),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(0.dp),
                        ) {
                            // A fixed-width slot keeps every label at the same indent, whether or
                            // not the check mark is drawn.
                            Box(
                                modifier = Modifier.width(18.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                if (isSelected) {
                                    MacGlyph(
                                        name = MacGlyphs.check,
                                        size = MacTokens.IconSize.xs,
                                        tint = colors.primaryText
                                    )
                                }
                            }
                            Text(
                                label,
                                color = when {
                                    // The selected row always uses full opacity. Other rows sit at
                                    // 85% and go to full opacity on hover.
                                    isSelected -> colors.primaryText
                                    else -> colors.primaryText.copy(alpha = if (isRowHovered) 1f else 0.85f)
                                },
                                style = MacType.body,
                                modifier = Modifier.padding(start = MacTokens.Spacing.xxxs)
                            )
                        }
                    }
                }
            }
        }
    }
}
