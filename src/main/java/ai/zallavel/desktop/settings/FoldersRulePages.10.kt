package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.NamingFoldersTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * Circle icon picker: a wash circle shows a large preview glyph for the currently selected
 * category icon; tapping opens a dropdown of the [FoldersGlyphs.categoryIconChoices] as glyph
 * tiles plus their names.
 */
@Composable
private fun CategoryIconPicker(icon: String, onSelect: (String) -> Unit) {
    val colors = NocReliqueTheme.colors
    // Survives recomposition; only a tap on the circle sets it true, and picking or dismissing
    // resets it.
    val open = remember { mutableStateOf(false) }
    // Outer box is the dropdown's anchor, so the menu opens positioned against the circle rather
    // than elsewhere in the page.
    Box {
        // Clip comes before background so the wash fills the circle, not its square bounds.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(NamingFoldersTokens.d48)
                .clip(CircleShape)
                .background(colors.wash(0.15f))
                .border(MacTokens.Border.base, colors.wash(0.25f), CircleShape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Button,
                ) { open.value = true }
                .semantics { contentDescription = "Category icon; pick" },
        ) {
            // Same category() mapping as the menu tiles, so the preview matches the chosen tile.
            MacGlyph(
                icon = FoldersGlyphs.category(icon),
                size = NamingFoldersTokens.categoryIconGlyph,
                tint = colors.ink(),
            )
        }
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false },
            containerColor = colors.menuSurface,
        ) {
            // Menu order follows categoryIconChoices; the current icon gets no highlight.
            for (choice in FoldersGlyphs.categoryIconChoices) {
                // Reports the choice and then closes the menu, so a pick needs no extra dismiss.
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            MacGlyph(
                                icon = FoldersGlyphs.category(choice),
                                size = MacTokens.IconSize.small,
                                tint = colors.ink(),
                            )
                            Spacer(Modifier.width(MacTokens.Space.sm))
                            // Only the first character is uppercased, e.g. "music" shows as
                            // "Music"; the stored value stays as is.
                            NmText(choice.replaceFirstChar { it.uppercase() }, MacTokens.Type.base, colors.ink())
                        }
                    },
                    onClick = {
                        onSelect(choice)
                        open.value = false
                    },
                )
            }
        }
    }
}
