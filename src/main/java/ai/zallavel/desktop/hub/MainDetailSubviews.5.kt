package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle

// The search well: a glass chip with a magnifier glyph that expands into a text field.
@Composable
private fun SearchWell(
    text: String,
    onTextChange: (String) -> Unit,
    focus: FocusRequester,
    onFocusChange: (Boolean) -> Unit,
) {
    val colors = Mac.colors
    var isExpanded by remember { mutableStateOf(false) }
    // A non-empty query keeps the well open.
    if (text.isNotEmpty() && !isExpanded) {
        // Writing state during composition schedules another pass; the guard makes this flip
        // happen once, so a query set from outside also opens the well.
        isExpanded = true
    }
    // One source feeds both hover and click, and the click draws no indication; the glass tint is
    // the only hover feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // An expanded well uses the smaller `lg` corner instead of `lgPlus`.
    val corner by animateDpAsState(
        targetValue = if (isExpanded) MacTokens.Corner.lg else MacTokens.Corner.lgPlus,
        animationSpec = HubTokens.Motion.expand(),
    )
    // Only a collapsed well shows the hover wash.
    val hoverTint by animateColorAsState(
        targetValue = if (hovered && !isExpanded) primaryWash(colors) else Color.Transparent,
        animationSpec = tween(200),
    )
    // The field holding `focus` is composed only while expanded, so focus is requested from this
    // effect after that composition rather than inside the click handler.
    LaunchedEffect(isExpanded) {
        if (isExpanded) {
            focus.requestFocus()
        }
    }
    Row(
        modifier = Modifier
            .liquidGlass(colors, RoundedCornerShape(corner), hoverTint)
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
            ) {
                // An open well keeps its field, so a click only returns focus to it, for example
                // when a query holds it open after focus moved away.
                if (isExpanded) {
                    focus.requestFocus()
                } else {
                    isExpanded = true
                }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both transitions are anchored at the right edge, so the field grows out of and shrinks
        // back into the magnifier.
        AnimatedVisibility(
            visible = isExpanded,
            enter = expandHorizontally(HubTokens.Motion.expand(), expandFrom = Alignment.End) +
                scaleIn(HubTokens.Motion.expand(), initialScale = 0.8f, transformOrigin = TransformOrigin(1f, 0.5f)) +
                fadeIn(),
            exit = shrinkHorizontally(HubTokens.Motion.expand(), shrinkTowards = Alignment.End) +
                scaleOut(HubTokens.Motion.expand(), targetScale = 0.8f, transformOrigin = TransformOrigin(1f, 0.5f)) +
                fadeOut(),
        ) {
            BasicTextField(
                value = text,
                onValueChange = onTextChange,
                singleLine = true,
                textStyle = TextStyle(color = colors.primaryText),
                cursorBrush = SolidColor(colors.primaryText),
                modifier = Modifier
                    .focusRequester(focus)
                    .onFocusChanged { state ->
                        onFocusChange(state.isFocused)
                        // An empty well collapses once it loses focus.
                        if (!state.isFocused && text.isEmpty()) {
                            // The `text` checked here is the value from the composition that built
                            // this modifier, so a non-empty query never collapses the well.
                            isExpanded = false
                        }
                    },
            )
        }
        Box(
            modifier = Modifier
                .widthIn(min = HubTokens.Dimension.filterButton)
                .padding(HubTokens.Dimension.searchLeading),
            contentAlignment = Alignment.Center,
        ) {
            MacGlyph(
                MacGlyphs.magnifyingGlass,
                MacTokens.IconSize.md,
                colors.primaryText,
                contentDescription = if (isExpanded) "Search field" else "Search",
            )
        }
    }
}
