package ai.zallavel.desktop.hub

import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle

// Small helpers that set semantics on the override and media-kind controls, and the content
// lambda of the plain text field, which shows the placeholder while the value is empty and
// then the supplied inner content.

private fun overrideFieldDescription(label: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
}

@Composable
private fun PlainTextFieldContent(
    value: String,
    colors: MacPalette,
    placeholder: String,
    style: TextStyle,
    inner: @Composable () -> Unit,
) = Box(contentAlignment = Alignment.CenterStart) {
    // The placeholder shows only while the value is empty, so the first typed character removes
    // it.
    if (value.isEmpty()) {
        Text(
            text = placeholder,
            color = HubSheetColors.placeholder(colors),
            maxLines = 1,
            style = style,
        )
    }
    // Drawn after the placeholder so the inner content sits above it in the Box; both share the
    // start-aligned, vertically centred position.
    inner()
}

private fun mediaKindSegmentSelection(
    isSelected: Boolean,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.selected = isSelected
}
