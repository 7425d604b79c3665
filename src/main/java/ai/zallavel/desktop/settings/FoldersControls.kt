package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction

@Composable
internal fun PaneNote(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Fills the width so long notes wrap across the whole pane.
    Text(
        modifier = modifier.fillMaxWidth(),
        text = text,
        color = Mac.colors.tertiaryText,
        style = MacType.callout,
    )
}

@Composable
internal fun PaneFieldLabel(text: String) {
    Text(
        text = text,
        color = Mac.colors.secondaryText,
        style = MacType.calloutMedium,
    )
}

@Composable
internal fun PaneCardHeading(title: String, icon: ImageVector) {
    val macColors = Mac.colors

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        MacGlyph(icon, MacTokens.IconSize.sm, macColors.secondaryText)
        Text(text = title, color = macColors.primaryText, style = MacType.title3Semibold)
    }
}

@Composable
internal fun PaneTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    isInvalid: Boolean = false,
    onSubmit: (() -> Unit)? = {},
    leading: (@Composable () -> Unit)? = null,
    label: String? = null,
) {
    val macColors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    // Keyed on onSubmit so the Done action keeps the same lambda across recompositions and only
    // changes with a new callback. A null onSubmit makes Done do nothing, while the default empty
    // lambda is non-null.
    val onDone: KeyboardActionScope.() -> Unit = remember(onSubmit) {
        { onSubmit?.invoke() }
    }

    // Single line with ImeAction.Done, so Enter or Done submits instead of inserting a newline.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = MacType.body.copy(color = macColors.primaryText),
        cursorBrush = SolidColor(macColors.primaryText),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = onDone),
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                // The label is preferred because the placeholder is only drawn while the field is
                // empty. Without a label, the placeholder text still describes the field.
                contentDescription = label ?: placeholder
            }
            .onEnterKey(onSubmit),
        decorationBox = { innerTextField ->
            val content: @Composable () -> Unit = { innerTextField() }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(macColors.elevatedBackground, shape)
                    .border(
                        MacTokens.Border.thin,
                        if (isInvalid) macColors.negative else macColors.separator,
                        shape,
                    )
                    .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs),
            ) {
                if (leading != null) {
                    leading()
                }
                // Weight gives the text area all width left after the optional leading content.
                Box(modifier = Modifier.weight(1f)) {
                    // The placeholder and the inner field share one Box, so the field draws over
                    // the placeholder. The placeholder is shown only while the value is empty.
                    if (value.isEmpty()) {
                        Text(text = placeholder, color = macColors.tertiaryText, style = MacType.body)
                    }
                    content()
                }
            }
        },
    )
}
