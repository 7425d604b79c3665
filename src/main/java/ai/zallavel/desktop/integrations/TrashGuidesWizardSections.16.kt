package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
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
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp

// --- reusable pieces --------------------------------------------------------

@Composable
private fun TrashInlineConfirmation(
    message: String,
    confirmTitle: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = Mac.colors
    BoxWithConstraints(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.md))
            .background(colors.cardBackgroundElevated)
            .padding(MacTokens.Spacing.base),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            Icon(Icons.Outlined.Info, null, tint = colors.accentPrimary, modifier = Modifier.size(18.dp))
            // The weight gives the message all the leftover width, which pushes the buttons to the
            // trailing edge.
            Text(
                message,
                style = MacTokens.Type.body,
                color = colors.textPrimary,
                modifier = Modifier.weight(1f),
            )
            MacTextButton("Cancel", onClick = onCancel)
            MacFilledTonalButton(onConfirm, contentColor = colors.accentPrimary) { Text(confirmTitle) }
        }
    }
}

@Composable
private fun <T> TrashOptionPicker(
    selection: T,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
) {
    val colors = Mac.colors
    val density = androidx.compose.ui.platform.LocalDensity.current
    // The field is fixed at this width, and the popup uses it as a minimum, so the list is never
    // narrower than the field but can widen for long labels.
    val width = 150.dp
    var isOpen by remember { mutableStateOf(false) }
    // Holds the field's height in pixels. It stays 0 until the first layout, and is converted to
    // dp as the popup's anchor height.
    var fieldHeight by remember { mutableIntStateOf(0) }
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val chevron by
        animateFloatAsState(
            if (isOpen) 180f else 0f,
            spring(stiffness = Spring.StiffnessMediumLow),
            label = "trash-chevron",
        )
    Box {
        Row(
            Modifier.width(width)
                .macInputField(interaction, hovered = hovered, focused = isOpen)
                .clickable(interactionSource = interaction, indication = null) { isOpen = !isOpen }
                .onSizeChanged { fieldHeight = it.height }
                .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the label of the first option equal to the selection. If no option matches,
            // the field shows an empty string.
            Text(
                options.firstOrNull { it.first == selection }?.second ?: "",
                style = MacTokens.Type.body,
                color = colors.textPrimary,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            MacChevron(expanded = isOpen, expandedDegrees = 180f, size = 11.dp)
        }
        if (isOpen) {
            // Dropdown list of the options below the field; the current selection is
            // tinted and checked, other rows take a lighter wash on hover.
            MacPopupPanel(
                onDismissRequest = { isOpen = false },
                anchorHeight = with(density) { fieldHeight.toDp() },
                elementTag = ElementTag.TrashCoverDropdown,
                modifier = Modifier.widthIn(min = width),
            ) {
                // The remembered interaction sources are tied to each row's position, so
                // reordering the options moves hover state between rows.
                options.forEach { (value, label) ->
                    val rowInteraction = remember { MutableInteractionSource() }
                    val rowHovered by rowInteraction.collectIsHoveredAsState()
                    // Equality uses ==, so if several options hold an equal value, all of them
                    // show as selected.
                    val selected = value == selection
                    Row(
                        Modifier.fillMaxWidth()
                            .heightIn(min = 28.dp)
                            .clip(RoundedCornerShape(MacTokens.Corner.xs))
                            .then(
                                when {
                                    // The selected state is checked before hover, so a selected
                                    // row keeps its full overlay while hovered. Other rows get a
                                    // half-alpha wash.
                                    selected -> Modifier.background(colors.hoverOverlay)
                                    rowHovered -> Modifier.background(colors.hoverOverlay.copy(alpha = 0.5f))
                                    else -> Modifier
                                }
                            )
                            .hoverable(rowInteraction)
                            .clickable {
                                // This fires even when the selected value is picked again. The
                                // list then closes.
                                onSelect(value)
                                isOpen = false
                            }
                            .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.xs + 1.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                    ) {
                        Text(
                            label,
                            style = if (selected) MacTokens.Type.bodyEmphasized else MacTokens.Type.body,
                            color = if (selected) colors.accentPrimary else colors.textPrimary,
                            maxLines = 1,
                            modifier = Modifier.weight(1f),
                        )
                        if (selected) {
                            Icon(
                                Icons.Filled.Check,
                                null,
                                tint = colors.accentPrimary,
                                modifier = Modifier.size(12.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
