package ai.zallavel.desktop.lists

import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.ListsColors
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.opacity
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun Modifier.settingsFieldChrome(isInvalid: Boolean): Modifier {
    // Shared field chrome: filled, bordered and padded box; an invalid
    // field gets a thicker border in the error colour.
    val c = Mac.colors
    // The fill and border share one shape, so their rounded outlines match.
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    // Padding comes last, so the fill and border cover the whole box and only the content is
    // inset.
    return this
        .background(HubSheetColors.inputFieldBackground(c), shape)
        .border(
            if (isInvalid) MacTokens.Border.thick else MacTokens.Border.base,
            if (isInvalid) c.iconError else ListsColors.inputBorder(c),
            shape,
        )
        .padding(MacTokens.Spacing.sm)
}

// Field chrome with a minimum height of 32 dp. Fill and edge colour animate with
// the raised state; a custom fill replaces the default fill and drops the border.
@Composable
fun Modifier.listsFieldChrome(raised: Boolean, fill: Color? = null): Modifier {
    val c = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    // A custom fill is used as given, without the 0.8 opacity applied when not raised; changes
    // still ease in over 100 ms.
    val background by animateColorAsState(
        fill ?: c.cardBackgroundElevated.opacity(if (raised) 1f else 0.8f),
        tween(100, easing = EaseOut), label = "fieldFill",
    )
    val edge by animateColorAsState(
        c.primaryText.copy(alpha = if (raised) 0.55f else 0.30f),
        tween(100, easing = EaseOut), label = "fieldEdge",
    )
    // The minimum height is applied first, so the fill and border stretch to at least that height.
    return this
        .heightIn(min = ListsTokens.d32)
        .background(background, shape)
        .let { if (fill == null) it.border(MacTokens.Border.base, edge, shape) else it }
}
