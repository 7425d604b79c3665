package ai.zallavel.desktop.lists

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction

/**
 * Single-line text field whose Enter, Escape and blur handlers are all optional; a key whose
 * handler is null is left unconsumed.
 */
@Composable
internal fun ListsTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    accessibilityLabel: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MacType.body,
    focusRequester: FocusRequester? = null,
    onSubmit: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    onBlur: (() -> Unit)? = null,
    settingsField: Boolean = false,
    isInvalid: Boolean = false,
) {
    val colors = Mac.colors
    // Focus state outlives recomposition and is handed to the decoration so it can draw the
    // focused look.
    val focused = remember { mutableStateOf(false) }
    val hadFocus = remember { mutableStateOf(false) }

    // The lambdas below are remembered keyed on the handlers they capture, so passing a new
    // handler rebuilds the lambda instead of calling a stale one.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        modifier = modifier
            .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .onFocusChanged(remember(onBlur) { { state -> listsTextFieldOnFocus(onBlur, focused, hadFocus, state) } })
            // Enter submits and Escape cancels, but only when the matching handler is set.
            .onPreviewKeyEvent(remember(onSubmit, onCancel) {
                { event ->
                    if (event.type != KeyEventType.KeyDown) {
                        // Only key-down acts, so a handler fires once per press, not again on
                        // key-up; other events return false and still reach the field.
                        false
                    } else {
                        when (event.key) {
                            // Returning true consumes Enter so the field does not also handle it.
                            Key.Enter -> if (onSubmit != null) { onSubmit(); true } else false
                            Key.Escape -> if (onCancel != null) { onCancel(); true } else false
                            else -> false
                        }
                    }
                }
            })
            .semantics(remember(accessibilityLabel) { { receiver -> listsTextFieldSemantics(accessibilityLabel, receiver) } }),
        textStyle = style.copy(color = colors.primaryText),
        cursorBrush = SolidColor(colors.primaryText),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(
            onDone = remember<KeyboardActionScope.() -> Unit>(onSubmit) { { listsTextFieldOnDone(onSubmit, this) } },
        ),
        decorationBox = { inner ->
            listsTextFieldDecoration(settingsField, isInvalid, focused, value, colors, placeholder, style, inner)
        },
    )
}

@Composable
internal fun ListsCapsuleBadge(text: String, ink: Color, fill: Color, modifier: Modifier = Modifier) {
    // Background comes before padding so the capsule fill covers the padded area too.
    Text(
        text = text,
        color = ink,
        style = MacType.captionSemibold,
        modifier = modifier
            .background(fill, CircleShape)
            .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xxs),
        maxLines = 1,
    )
}
