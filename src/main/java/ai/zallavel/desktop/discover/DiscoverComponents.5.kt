package ai.zallavel.desktop.discover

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
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Single-line search field with a leading magnifying glass and a clear button shown while text is present. */
@Composable
fun OrgoSearchField(
    placeholder: String,
    text: String,
    onTextChange: (String) -> Unit,
    onSubmit: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val colors = Mac.colors
    val iconColor = HubSheetColors.searchIcon(colors)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(HubSheetTokens.Dimension.d36)
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(HubSheetColors.inputFieldBackground(colors))
            .padding(horizontal = MacTokens.Spacing.md, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MacGlyph(
            MacGlyphs.magnifyingGlass,
            MacTokens.IconSize.lg,
            iconColor,
            Modifier.semantics { contentDescription = "Search" }
        )
        val textStyle = HubSheetType.title3.copy(color = HubSheetColors.searchText(colors))
        // The cursor uses the same color as the typed text.
        val cursorBrush = SolidColor(HubSheetColors.searchText(colors))
        BasicTextField(
            value = text,
            onValueChange = { normalizeSearchText(onTextChange, it) },
            modifier = Modifier
                .weight(1.0f)
                // Enter / numpad Enter submits the search
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown &&
                        (event.key == Key.Enter || event.key == Key.NumPadEnter)
                    ) {
                        // Only KeyDown is matched, so each Enter press submits once and the
                        // matching KeyUp passes through untouched.
                        onSubmit()
                        // Returning true consumes the Enter press before the text field or any
                        // parent sees it.
                        true
                    } else {
                        // Every other key returns false, so typing, arrows and shortcuts still
                        // reach the field.
                        false
                    }
                }
                .semantics { contentDescription = placeholder },
            textStyle = textStyle,
            singleLine = true,
            cursorBrush = cursorBrush,
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only for an empty value, and a space alone already
                    // hides it.
                    if (text.length == 0) {
                        BasicText(
                            text = placeholder,
                            style = HubSheetType.title3.copy(color = HubSheetColors.placeholder(colors)),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The inner field must always be drawn, even while the placeholder shows;
                    // otherwise there would be no cursor and no input. Drawn after the
                    // placeholder, it sits on top in the same Box.
                    innerTextField()
                }
            }
        )
        // Clearing goes only through onTextChange(""), so the button disappears once the caller
        // passes back the empty text; it never calls onSubmit.
        if (text.length > 0) {
            // Because this is remembered inside the condition, it is dropped when the text empties
            // and recreated when text returns.
            val source = remember { MutableInteractionSource() }
            MacGlyph(
                HubSheetGlyphs.xmarkCircleFill,
                MacTokens.IconSize.smPlus,
                iconColor,
                Modifier
                    .clickable(
                        interactionSource = source,
                        indication = null,
                        onClick = { onTextChange("") }
                    )
                    .semantics { contentDescription = "Clear search" }
            )
        }
    }
}

/** One line: newlines and carriage returns flatten to spaces before it reaches [onTextChange]. */
internal fun normalizeSearchText(onTextChange: (String) -> Unit, s: String) {
    // Each newline and carriage return becomes one space, so "a\r\nb" becomes "a  b" with two
    // spaces and the length stays the same. A string with neither character is passed through as
    // is.
    onTextChange(if (s.any { it == '\n' || it == '\r' }) s.map { if (it == '\n' || it == '\r') ' ' else it }.joinToString("") else s)
}
