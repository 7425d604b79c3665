package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics

/**
 * This `when` is an expression, so a new MacThemeKind will not compile until it gets a tint here.
 */
private fun panelTint(colors: MacPalette): Color = when (colors.kind) {
    MacThemeKind.Light -> MacColors.white.copy(alpha = 0.30f)
    MacThemeKind.Dark -> MacColors.black.copy(alpha = 0.25f)
    MacThemeKind.Purple -> colors.brandPurple.copy(alpha = 0.35f)
}

/** A selectable option row (Mac accentFill when selected). */
@Composable
private fun TrashOptionRow(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    // Hover and click share this source so hover state feeds the background, and indication = null
    // leaves that background as the only press or hover feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Selection outranks hover, so a hovered selected row keeps its selected fill.
    val bg = when {
        isSelected && colors.isLight -> colors.accentFill
        isSelected -> colors.primaryText.copy(alpha = 0.6f)
        hovered -> colors.primaryText.copy(alpha = 0.1f)
        else -> Color.Transparent
    }
    val fg = when {
        isSelected && colors.isLight -> colors.onFill
        // Outside the light theme the selected fill is 60% primaryText, so text takes the sheet
        // background colour to stay readable against it.
        isSelected -> WizardTokens.detailSheetBackground
        else -> colors.primaryText
    }
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(bg)
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                // Selection shows only as colour, so it is also exposed to accessibility services
                // here.
                selected = isSelected
            }
            .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Labels stay on one line; longer ones are cut off rather than wrapped.
        androidx.compose.material3.Text(
            text = label,
            color = fg,
            style = MacType.body,
            maxLines = 1,
        )
        androidx.compose.foundation.layout.Spacer(Modifier.width(MacTokens.Spacing.base))
    }
}
