package ai.zallavel.desktop.hub

import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import java.util.Locale

@Composable
private fun OrgoOptionRow(label: String, isSelected: Boolean, onClick: () -> Unit) {
    val colors = Mac.colors
    // One source is shared by hoverable and clickable so that hovering drives the fill colour. The
    // ripple is turned off because the fill already gives feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovering by interactionSource.collectIsHoveredAsState()
    // Selection wins over hover, so a selected row keeps its fill while the pointer is over it.
    val fill = when {
        isSelected -> HubSheetColors.optionSelectedFill(colors)
        isHovering -> colors.primaryText.copy(alpha = 0.1f)
        else -> colors.primaryText.copy(alpha = 0f)
    }
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(fill)
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .semantics {
                // Exposes the row as a selectable button so assistive technology can tell which
                // option is chosen.
                role = Role.Button
                selected = isSelected
            }
            .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xsPlus),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = HubSheetType.body,
            color = if (isSelected) HubSheetColors.optionSelectedInk(colors) else colors.primaryText,
            maxLines = 1,
        )
        // Takes the leftover width after the label, and keeps at least a base-sized gap after it.
        Spacer(Modifier.weight(1f).widthIn(min = MacTokens.Spacing.base))
    }
}

/**
 * TooltipArea is experimental in Compose Foundation, hence the opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HelpTooltip(
    text: String,
    content: @Composable () -> Unit,
) {
    val colors = Mac.colors
    TooltipArea(
        tooltip = {
            Box(
                modifier = Modifier
                    .background(colors.inputSurface, RoundedCornerShape(MacTokens.Corner.md))
                    .border(MacTokens.Border.thin, colors.border, RoundedCornerShape(MacTokens.Corner.md))
                    .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs),
            ) {
                Text(text = text, style = HubSheetType.label, color = colors.primaryText)
            }
        },
        content = content,
    )
}

/** Fraction of [total] that [count] makes up, or 0 when there is nothing to count. */
private fun mediaTypeShare(total: Int, count: Int): Float =
    if (total > 0) count.toFloat() / total else 0f

/** Whole-number percentage of [count] within [total], e.g. "42%". */
private fun mediaTypePercentText(total: Int, count: Int): String =
    if (total > 0) {
        // Locale.ROOT keeps the digits and the rounding independent of the user's locale. "%.0f"
        // rounds half up, so 1 of 3 gives "33%" and 2 of 3 gives "67%", and the shares of all
        // types may not add up to exactly 100%.
        String.format(Locale.ROOT, "%.0f%%", count.toDouble() / total * 100)
    } else {
        "0%"
    }
