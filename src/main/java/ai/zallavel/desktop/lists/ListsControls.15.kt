package ai.zallavel.desktop.lists

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.dropdownPanelGlass
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.ListsColors
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.max

@Composable
private fun ListsStepperStepButton(
    colors: MacPalette,
    glyph: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // With a remembered source and indication = null, no press or hover highlight is drawn. The
    // alpha change is the only visual state.
    val interaction = remember { MutableInteractionSource() }
    // A disabled button stays visible at 40% opacity, and clickable drops its clicks.
    Box(
        modifier = Modifier
            .size(MacTokens.Stepper.regularButtonWidth, MacTokens.Stepper.regularButtonHeight)
            .alpha(if (enabled) 1f else 0.4f)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .semantics {
                listsStepperStepButton(description)
            },
        contentAlignment = Alignment.Center,
    ) {
        MacGlyph(
            glyph = glyph,
            size = MacTokens.Stepper.regularChevron,
            tint = colors.primaryText,
        )
    }
}

private fun SemanticsPropertyReceiver.listsStepperStepButton(description: String) {
    contentDescription = description
}

private fun SemanticsPropertyReceiver.dropdownField(accessibilityLabel: String) {
    contentDescription = accessibilityLabel
}

/**
 * The popup panel and everything in it are removed from the accessibility tree.
 */
private fun SemanticsPropertyReceiver.dropdownPopup() {
    hideFromAccessibility()
}

// Popup panel chrome. `width` null means the panel is at least as wide as the
// wider of `minWidth` and `anchorWidth` and otherwise sized to its content;
// non-null means a fixed width.
@Composable
private fun ListsPanelContent(
    width: Dp?,
    anchorWidth: Dp,
    minWidth: Dp,
    spacing: Dp,
    maxHeight: Dp,
    scrolls: Boolean,
    tint: PanelTint,
    padding: Dp,
    colors: MacPalette,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(HubSheetTokens.Dropdown.cornerRadius)
    // Modifier order matters here. heightIn caps the panel, clip makes both backgrounds follow the
    // rounded shape, the border draws over them, and verticalScroll sits inside that chrome, so
    // only the content moves. Padding comes after the scroll, so it scrolls with the content.
    val base = (
            if (width != null) Modifier.width(width)
            else Modifier
                .widthIn(min = max(minWidth, anchorWidth))
                .width(IntrinsicSize.Max)
        )
        .heightIn(max = maxHeight)
        .clip(shape)
        .then(
            if (tint == PanelTint.Dense) {
                // This layers two backgrounds: first the opaque menuSurface, then the dense tint
                // drawn over it.
                Modifier.background(colors.menuSurface)
                    .background(ListsColors.denseTint(colors))
            } else {
                // Any tint other than Dense uses the glass surface, clipped to the same shape as
                // the border.
                Modifier.dropdownPanelGlass(
                    colors = colors,
                    shape = shape,
                )
            },
        )
        .border(MacTokens.Border.base, colors.onDark(0.15f), shape)
        .then(
            if (scrolls) Modifier.verticalScroll(rememberScrollState())
            else Modifier,
        )
        .padding(padding)

    // spacedBy puts `spacing` only between children, never before the first or after the last.
    Column(
        modifier = base,
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
