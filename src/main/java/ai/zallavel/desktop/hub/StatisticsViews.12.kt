package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.HubSheetGlyphs
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

/**
 * The rounded search input row: a magnifier glyph, a single-line text field and a clear
 * xmark-circle-fill glyph, on an `inputFieldBackground` pill.
 *
 * The clear glyph appears only while the text is non-empty; tapping it clears the text.
 */
@Composable
private fun OrgoSearchField(
    placeholder: String,
    text: String,
    onTextChange: (String) -> Unit,
    accessibilityLabel: String,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    Row(
        modifier = modifier
            .height(HubSheetTokens.Dimension.d36)
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(HubSheetColors.inputFieldBackground(colors))
            .padding(horizontal = MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(
            glyph = MacGlyphs.magnifyingGlass,
            size = MacTokens.IconSize.lg,
            tint = HubSheetColors.searchIcon(colors),
            // The magnifier glyph is decorative; the field carries the accessibility label.
            modifier = Modifier.semantics { contentDescription = "" },
        )
        val textStyle = HubSheetType.title3.copy(color = HubSheetColors.searchText(colors))
        // The field is controlled: it shows only the `text` argument, so an edit appears only
        // after the caller feeds the new value back through `onTextChange`.
        BasicTextField(
            value = text,
            onValueChange = { onTextChange(it) },
            singleLine = true,
            textStyle = textStyle,
            cursorBrush = SolidColor(HubSheetColors.searchText(colors)),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn in the search text ink, not a secondary one.
                    if (text.isEmpty()) {
                        // The placeholder uses the same `title3` style as the input, so its size
                        // and position match the typed text.
                        BasicText(
                            text = placeholder,
                            style = HubSheetType.title3.copy(color = HubSheetColors.searchText(colors)),
                        )
                    }
                    // The inner field is drawn after the placeholder, so the cursor sits on top of
                    // it. The placeholder disappears as soon as the text is non-empty.
                    inner()
                }
            },
            modifier = Modifier
                .weight(1f)
                // The text field's accessibility label.
                .semantics { contentDescription = accessibilityLabel },
        )
        // Clearing sends "" through `onTextChange`, the same path as typing, so the caller's state
        // stays the only source of the text.
        if (text.isNotEmpty()) {
            // The interaction source is remembered only while the clear glyph is shown, so a new
            // one is created each time the text turns non-empty. With `indication = null`, taps on
            // the glyph show no ripple or highlight.
            val interaction = remember { MutableInteractionSource() }
            MacGlyph(
                glyph = HubSheetGlyphs.xmarkCircleFill,
                size = MacTokens.IconSize.smPlus,
                tint = HubSheetColors.searchIcon(colors),
                modifier = Modifier
                    .clickable(
                        interactionSource = interaction,
                        indication = null,
                        onClick = { onTextChange("") },
                    )
                    .semantics {
                        contentDescription = ""
                        // The clear glyph acts as a button.
                        role = Role.Button
                    },
            )
        }
    }
}
