package ai.zallavel.desktop.components

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer

@Composable
fun MacScrollbar(
    state: ScrollState,
    modifier: Modifier = Modifier,
) {
    // With no overflow there is nothing to scroll, so no scrollbar is drawn.
    if (state.maxValue <= 0) return
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(state),
        modifier =
            modifier
                .fillMaxHeight()
                .padding(MacTokens.Scroller.inset),
        style = macScrollbarStyle(),
    )
}

@Composable
fun macScrollbarStyle(): ScrollbarStyle {
    // A light wash, the same whether hovered or not.
    val thumb = Mac.colors.wash(0.57f)
    // Identical hover and unhover colors mean the hover transition produces no color change.
    return ScrollbarStyle(
        minimalHeight = MacTokens.Scroller.minHeight,
        thickness = MacTokens.Scroller.thickness,
        shape = CircleShape,
        hoverDurationMillis = 200,
        unhoverColor = thumb,
        hoverColor = thumb,
    )
}

/**
 * Fades the scroller's top/bottom edges to transparent while there is overflow on that side.
 * Only still-scrollable edges fade; an edge already at its limit stays opaque. Transparent
 * gradient stops need an offscreen layer, opened here.
 */
fun Modifier.scrollFade(state: ScrollState): Modifier {
    val fadeTop = state.value > 0
    val fadeBottom = state.value < state.maxValue
    // Nothing to fade, so the offscreen layer is skipped entirely.
    if (!fadeTop && !fadeBottom) return this
    return this
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            // Content first; the mask drawn next scales its alpha.
            drawContent()
            // The fade band as a fraction of height, e.g. a 16px inset in a 400px view gives 0.04.
            val fade = MacTokens.Window.frameInset.toPx() / size.height
            val top = if (fadeTop) Color.Transparent else MacColors.black
            val bottom = if (fadeBottom) Color.Transparent else MacColors.black
            // DstIn keeps content only where the gradient is opaque, so transparent stops erase
            // that edge.
            drawRect(
                brush =
                    Brush.verticalGradient(
                        colorStops = arrayOf(0f to top, fade to MacColors.black, 1f - fade to MacColors.black, 1f to bottom),
                    ),
                blendMode = BlendMode.DstIn,
            )
        }
}
