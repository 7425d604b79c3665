package ai.zallavel.desktop.lists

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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * Search field with a magnifier glyph, a text field that submits on Enter
 * (or Alt+Enter when [onAltSubmit] is set) and a clear button shown while text is present.
 */
@Composable
fun ListsSearchField(
    placeholder: String,
    text: String,
    onTextChange: (String) -> Unit,
    accessibilityLabel: String,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onSubmit: (() -> Unit)? = null,
    onAltSubmit: (() -> Unit)? = null,
) {
    val colors = Mac.colors
    // The magnifier and the clear glyph share this colour.
    val iconColor = HubSheetColors.searchIcon(colors)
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
            MacGlyphs.magnifyingGlass,
            MacTokens.IconSize.lg,
            iconColor,
            Modifier.semantics { contentDescription = "Search" },
        )
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .weight(1f)
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                        // Only KeyDown is handled, so one press of Enter fires once, not again on
                        // key up. Returning true consumes the key in the preview pass, before the
                        // text field sees it. Returning false lets the key go on as usual when no
                        // submit handler is set.
                        when {
                            // When onAltSubmit is null, Alt+Enter falls through to onSubmit like a
                            // plain Enter.
                            event.isAltPressed && onAltSubmit != null -> { onAltSubmit(); true }
                            onSubmit != null -> { onSubmit(); true }
                            else -> false
                        }
                    } else false
                }
                .semantics { contentDescription = accessibilityLabel },
            singleLine = true,
            textStyle = HubSheetType.title3.copy(color = HubSheetColors.searchText(colors)),
            cursorBrush = SolidColor(HubSheetColors.searchText(colors)),
            decorationBox = { inner ->
                if (text.isEmpty()) {
                    // The placeholder is drawn before inner(), so the caret and any typed text
                    // draw over it. It reuses the search text colour at 0.55 alpha.
                    BasicText(
                        placeholder,
                        style = HubSheetType.title3.copy(color = HubSheetColors.searchText(colors).copy(alpha = 0.55f)),
                    )
                }
                inner()
            },
        )
        // When the text is empty the glyph is removed, and the weighted field takes up the freed
        // width.
        if (text.isNotEmpty()) {
            // Clearing goes through onTextChange, so the caller's state stays the single owner of
            // the text. A null indication means a click shows no ripple.
            MacGlyph(
                HubSheetGlyphs.xmarkCircleFill,
                MacTokens.IconSize.smPlus,
                iconColor,
                Modifier
                    .clickable(remember { MutableInteractionSource() }, null) { onTextChange("") }
                    .semantics { contentDescription = "Clear search" },
            )
        }
    }
}
