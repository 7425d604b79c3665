package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.hub.HubTooltip
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** Pill-shaped keyword label with a remove button. */
@Composable
private fun KeywordChip(keyword: String, onRemove: () -> Unit) {
    val c = Mac.colors
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(c.cardBackgroundElevated)
            .border(MacTokens.Border.thin, NamingFoldersColors.subtleBorder(c), CircleShape)
            .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xsPlus),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(keyword, color = c.primaryText, style = MacType.calloutMedium)
        // Remembered so the same interaction source survives recomposition; with indication set to
        // null, tapping the remove glyph shows no ripple.
        val removeInteraction = remember { MutableInteractionSource() }
        // Role.Button plus a label naming the keyword lets screen readers tell chips apart, e.g.
        // "Remove invoices".
        Box(
            modifier = Modifier.clickable(
                interactionSource = removeInteraction,
                indication = null,
                role = Role.Button,
                onClick = onRemove,
            ).semantics { contentDescription = "Remove $keyword" },
        ) {
            // Decorative only; the Box semantics above carry the accessible label.
            MacGlyph(MacGlyphs.xmarkCircleFill, MacTokens.IconSize.sm, c.tertiaryText)
        }
    }
}

/** Category icon picker wrapped in a tooltip; keeps its own open state. */
@Composable
private fun CategoryIconPicker(icon: String, onSelect: (String) -> Unit) {
    val c = Mac.colors
    // Open state lives in this picker instance and starts closed again whenever the picker leaves
    // composition.
    val open = remember { mutableStateOf(false) }
    HubTooltip(text = "Choose category icon") {
        // The state holder itself is passed, not its value, so the content can open and close the
        // picker.
        categoryIconPickerLambda3(c = c, open = open, icon = icon, onSelect = onSelect)
    }
}
