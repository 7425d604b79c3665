package ai.zallavel.desktop.hub

import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle

/**
 * A compact input with a letter prefix beside a narrow single-line field. The label is used only
 * as the accessibility description.
 */
@Composable
private fun OverrideField(
    letter: String,
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
) {
    val colors = Mac.colors
    Row(
        modifier = Modifier
            .background(colors.cardBackgroundElevated, RoundedCornerShape(MacTokens.Corner.base))
            .padding(horizontal = MacTokens.Spacing.xs, vertical = MacTokens.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(letter, color = colors.secondaryText, style = HubSheetType.calloutSemibold)
        // The width is fixed, so longer single-line input scrolls within the field instead of
        // widening the row.
        PlainTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = "##",
            style = HubSheetType.calloutDigits,
            modifier = Modifier.width(HubSheetTokens.Dimension.d32).semantics {
                // Accessibility label for the input.
                contentDescription = label
            },
        )
    }
}

/** Bare BasicTextField without Material chrome. */
@Composable
private fun PlainTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = style.copy(color = colors.primaryText),
        singleLine = true,
        cursorBrush = androidx.compose.ui.graphics.SolidColor(colors.primaryText),
        decorationBox = { inner ->
            androidx.compose.foundation.layout.Box {
                // The hint shows only while the field holds no text, and an empty placeholder
                // string draws nothing.
                if (value.isEmpty() && placeholder.isNotEmpty()) {
                    Text(placeholder, color = colors.tertiaryText, style = style)
                }
                // Compose requires the decoration box to call the inner field exactly once.
                // Drawing it after the placeholder in the same Box layers the editable text and
                // cursor over the hint.
                inner()
            }
        },
    )
}
