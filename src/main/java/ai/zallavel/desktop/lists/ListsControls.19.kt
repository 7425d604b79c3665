package ai.zallavel.desktop.lists

import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.LocalAppColors
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Search field with a leading icon and a trailing clear button. The chrome wraps the whole Row, so
 * the icon and button sit inside the field outline.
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
    val colors = LocalAppColors.current
    // Preview key handlers run parent-first, so this Row sees Enter before the single-line
    // BasicTextField child does.
    Row(
        modifier =
            Modifier
                .listsFieldChrome()
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown || event.key != Key.Enter) return@onPreviewKeyEvent false
                    // Alt+Enter goes to the alternate action when one is given.
                    val action = if (event.isAltPressed && onAltSubmit != null) onAltSubmit else onSubmit
                    action?.invoke()
                    // Enter is consumed only when a handler actually ran. With neither callback
                    // set, the key falls through to the text field and its ancestors.
                    action != null
                }.padding(horizontal = MacTokens.Spacing.md)
                .then(modifier.heightIn(min = ListsChrome.fieldHeight))
                .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        Icon(
            Icons.Filled.Search,
            null,
            tint = colors.textTertiary,
            modifier = Modifier.size(14.dp),
        )
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            singleLine = true,
            textStyle = HubSheetType.title3.copy(color = colors.text),
            cursorBrush = SolidColor(colors.text),
            modifier =
                Modifier
                    .weight(1f)
                    .semantics { contentDescription = accessibilityLabel }
                    .then(
                        focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier,
                    ),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder sits in the same Box as the input and is drawn first, so the
                    // cursor and text render above it. It shows only while the text is empty.
                    if (text.isEmpty()) {
                        Text(
                            placeholder,
                            color = HubSheetColors.placeholder(colors),
                            maxLines = 1,
                            style = HubSheetType.title3,
                        )
                    }
                    // The decoration box must call inner() for the editable text to appear and
                    // accept input.
                    inner()
                }
            },
        )
        // The clear button exists only while there is text. It clears through onTextChange, so the
        // caller's state stays the source of truth.
        if (text.isNotEmpty()) {
            IconButton(
                onClick = { onTextChange("") },
                modifier =
                    Modifier
                        .size(ListsChrome.searchClearButtonSize)
                        .semantics { contentDescription = "Clear search" },
            ) {
                Icon(
                    Icons.Filled.Close,
                    null,
                    tint = colors.textTertiary,
                    modifier = Modifier.size(ListsChrome.searchClearIconSize),
                )
            }
        }
    }
}

/**
 * Single-line text field whose chrome is drawn in the decoration box. It uses the settings chrome
 * when settingsField is true and the lists chrome otherwise.
 */
@Composable
fun ListsTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    accessibilityLabel: String? = null,
    modifier: Modifier = Modifier,
    style: TextStyle = lsAppTextStyle(MacTokens.Font.bodyMd, colors = LocalAppColors.current),
    focusRequester: FocusRequester? = null,
    onSubmit: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    onBlur: (() -> Unit)? = null,
    settingsField: Boolean = false,
    isInvalid: Boolean = false,
) {
    val colors = LocalAppColors.current
    // Focus state drives the raised chrome below. The settings variant ignores it.
    val focused = remember { mutableStateOf(false) }
    // onBlur fires only once the field has actually held focus, not on its first focus report.
    val hadFocus = remember { mutableStateOf(false) }

    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = style,
        cursorBrush = SolidColor(if (settingsField) colors.text else colors.textSecondary),
        keyboardOptions = KeyboardOptions(imeAction = if (onSubmit != null) ImeAction.Done else ImeAction.Default),
        keyboardActions = KeyboardActions(onDone = { onSubmit?.invoke() }),
        modifier =
            modifier
                .then(if (accessibilityLabel != null) Modifier.semantics { contentDescription = accessibilityLabel } else Modifier)
                .onFocusChanged { state ->
                    focused.value = state.isFocused
                    if (state.isFocused) {
                        hadFocus.value = true
                    } else if (hadFocus.value) {
                        // hadFocus is never reset, so every later focus loss fires onBlur again,
                        // not just the first one.
                        onBlur?.invoke()
                    }
                }.onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown || event.key != Key.Escape) return@onPreviewKeyEvent false
                    onCancel?.invoke()
                    // Escape is consumed only when onCancel is given; otherwise it keeps
                    // propagating.
                    onCancel != null
                }.then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
                .fillMaxWidth(),
        decorationBox = { inner ->
            Box(
                modifier =
                    if (settingsField) {
                        // isInvalid affects only this settings chrome; the lists chrome never
                        // reads it.
                        Modifier.settingsFieldChrome(isInvalid)
                    } else {
                        Modifier
                            .listsFieldChrome(raised = focused.value)
                            .padding(horizontal = MacTokens.Spacing.md)
                    },
                contentAlignment = Alignment.CenterStart,
            ) {
                if (value.isEmpty()) {
                    Text(
                        placeholder,
                        color = colors.placeholder,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = style,
                    )
                }
                inner()
            }
        },
    )
}
