package ai.zallavel.desktop.lists

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics

@Composable
fun ListsFieldLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    Text(
        text = text,
        modifier = modifier,
        color = colors.secondaryText,
        style = MacType.calloutMedium,
    )
}

@Composable
fun ListsFieldError(text: String?) {
    // Nothing is shown when there is no error.
    text ?: return
    val colors = Mac.colors
    // Keyed on the message, so the semantics lambda is rebuilt only when the error text changes
    // and stays the same instance across other recompositions.
    val semantics = remember(text) { { receiver: SemanticsPropertyReceiver -> listsFieldErrorSemantics(text, receiver) } }
    // clearAndSetSemantics drops the semantics of the glyph and the Text below, so accessibility
    // services see only what the lambda sets for this row.
    Row(
        modifier = Modifier.clearAndSetSemantics(semantics),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(
            MacGlyphs.exclamationTriangleFill,
            MacTokens.IconSize.sm,
            colors.iconError,
        )
        Text(
            text,
            color = colors.errorText,
            style = MacType.calloutMedium,
        )
    }
}

@Composable
fun ListsHelp(
    text: String,
    content: @Composable () -> Unit,
) {
    val colors = Mac.colors
    // The tooltip appears while the pointer hovers over content.
    TooltipArea(
        tooltip = { listsHelpTooltip(colors, text) },
        content = content,
    )
}
