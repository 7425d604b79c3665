package ai.zallavel.desktop.lists

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

// Hover-aware dropdown field with an optional leading glyph and a chevron that turns while open.
@Composable
public fun ListsDropdownField(
    text: String,
    isOpen: Boolean,
    onClick: () -> Unit,
    accessibilityLabel: String,
    modifier: Modifier = Modifier,
    glyph: ImageVector? = null,
    showsChevron: Boolean = true,
    fill: Color? = null,
    content: (@Composable RowScope.() -> Unit)? = null,
) {
    val colors = Mac.colors
    // One interaction source feeds both hoverable and clickable, so hovering raises the chrome and
    // clicks add no ripple, since indication is null.
    val interaction = androidx.compose.runtime.remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The chevron turns from 0 to 180 degrees over 150 ms when isOpen flips. Toggling mid-turn
    // animates on from the current angle.
    val turn by animateFloatAsState(
        targetValue = if (isOpen) 180f else 0f,
        animationSpec = tween(150),
        label = "chevron",
    )
    // The chrome comes before the padding, so the raised fill spans the padded area too.
    Row(
        modifier = modifier
            .listsFieldChrome(raised = hovered || isOpen, fill = fill)
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
            )
            .semantics {
                // The row's accessible name comes from accessibilityLabel, not from the visible
                // text, which content may replace.
                contentDescription = accessibilityLabel
                role = Role.Button
            }
            .padding(horizontal = MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading glyph is hidden from accessibility because the row label already names the
        // control.
        if (glyph != null) {
            MacGlyph(
                glyph = glyph,
                size = MacTokens.IconSize.smPlus,
                tint = colors.primaryText,
                modifier = Modifier.semantics { hideFromAccessibility() },
            )
        }
        // When content is given it fully replaces the text, and text is then ignored.
        if (content != null) content() else Text(text = text, color = colors.primaryText, maxLines = 1, style = MacType.body)
        if (showsChevron) {
            MacGlyph(
                glyph = MacGlyphs.chevronDown,
                size = MacTokens.IconSize.xs,
                tint = colors.primaryText,
                modifier = Modifier.rotate(turn),
            )
        }
    }
}
