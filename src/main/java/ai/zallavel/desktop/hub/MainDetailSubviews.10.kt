package ai.zallavel.desktop.hub

import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Content of the search well while it is expanded: the text field with its placeholder.
@Composable
private fun AnimatedVisibilityScope.SearchWellField(
    colors: MacPalette,
    focus: FocusRequester,
    text: String,
    onTextChange: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    isExpanded: MutableState<Boolean>
) {
    // The focus handler is remembered per text value, so it always tests the current text rather
    // than the text from first composition.
    BasicTextField(
        value = text,
        onValueChange = onTextChange,
        modifier = Modifier
            .padding(start = HubTokens.Dimension.searchLeading)
            .width(HubTokens.Dimension.searchFieldWidth)
            .focusRequester(focus)
            .onFocusChanged(remember(onFocusChange, text) {
                { state: FocusState -> searchWellFocusHandler(onFocusChange, text, isExpanded, state) }
            }
        ),
        singleLine = true,
        textStyle = HubType.body.copy(color = colors.primaryText),
        cursorBrush = SolidColor(colors.primaryText),
        decorationBox = { innerTextField ->
            Box {
                if (text.isEmpty()) {
                    Text("Search...", color = HubColors.placeholder(colors), maxLines = 1, style = HubType.body)
                }
                // The decoration box must call innerTextField, or the field itself is never drawn.
                innerTextField()
            }
        }
    )
}

// Reports focus changes and collapses the search well when it loses focus while empty.
private fun searchWellFocusHandler(
    onFocusChange: (Boolean) -> Unit,
    text: String,
    isExpanded: MutableState<Boolean>,
    state: FocusState
) {
    // Focus is reported on every change, before any collapse.
    onFocusChange(state.isFocused)
    // The well collapses only when the field is empty, so a typed query stays visible after focus
    // leaves.
    if (!state.isFocused && text.isEmpty()) {
        isExpanded.value = false
    }
}

private fun DrawScope.drawDragPreviewOutline(outline: Color) {
    val strokeWidth = HubTokens.Dimension.heavyBorder.toPx()
    // A stroke is centred on its path, so the rect is inset by half the stroke width and shrunk by
    // a full width. With a 4px stroke it starts at (2, 2) and is 4px smaller on each axis, so the
    // outer edge meets the bounds instead of being clipped.
    drawRoundRect(
        outline,
        Offset(strokeWidth / 2, strokeWidth / 2),
        Size(size.width - strokeWidth, size.height - strokeWidth),
        CornerRadius(MacTokens.Corner.xl.toPx(), MacTokens.Corner.xl.toPx()),
        style = Stroke(
            strokeWidth,
            cap = StrokeCap.Round,
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(HubTokens.Dimension.dashOn.toPx(), HubTokens.Dimension.dashOff.toPx())
            )
        )
    )
}
