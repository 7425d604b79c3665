package ai.zallavel.desktop.settings

import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import kotlin.math.max
import kotlin.math.min

// This part of the settings tour overlay lays out the dimmed scrim with its cut-out
// around the highlighted target, and places the tooltip beside that target.
@Composable
private fun BoxWithConstraintsScope.TourLayerContent(
    tour: SettingsTourController,
    shown: SettingsTourStep,
    density: Density,
    fade: State<Float>,
    visible: Boolean,
) {
    val bounds = Size(constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat())
    val present = tour.anchors.keys
    val spotlit = shown.spotlit(present)
    // A spotlight made only of cards is outlined with the card's own corner and no side padding.
    val outlinesCard = spotlit.isNotEmpty() && spotlit.all { it.isCard }
    val radius = with(density) { (if (outlinesCard) MacTokens.Corner.lg else MacTokens.Corner.md).toPx() }
    val hole =
        remember(spotlit, tour.anchors.toMap(), outlinesCard) {
            // Union of all spotlit anchors, clipped to the detail viewport.
            var union: Rect? = null
            for (target in spotlit) {
                // Anchors not yet measured are skipped; if none are present the union stays null
                // and no hole is cut.
                val r = tour.anchors[target] ?: continue
                union =
                    union?.let {
                        Rect(min(it.left, r.left), min(it.top, r.top), max(it.right, r.right), max(it.bottom, r.bottom))
                    } ?: r
            }
            val viewport = tour.anchors[SettingsTourTarget.DetailViewport]
            if (union != null && viewport != null) {
                // A union lying wholly outside the viewport yields a zero or negative height here,
                // which the threshold below discards.
                union = union.intersect(viewport)
            }
            val pad = if (outlinesCard) 0f else with(density) { MacTokens.Spacing.md.toPx() }
            // Hole is dropped when the visible part is too thin to point at.
            union
                ?.takeIf { it.height > with(density) { MacTokens.Spacing.base.toPx() } }
                ?.let { Rect(it.left - pad, it.top, it.right + pad, it.bottom) }
        }
    val scrim = MacColors.black.copy(alpha = 0.8f)
    val outline = MacColors.accentInk

    // The offscreen layer lets the Clear blend below erase only this scrim, leaving the settings
    // content visible through the hole.
    Canvas(Modifier.fillMaxSize().graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)) {
        drawRect(scrim.copy(alpha = scrim.alpha * fade.value))
        if (hole != null) {
            val corner = CornerRadius(radius)
            // The colour is ignored; Clear erases whatever lies under the rounded rect.
            drawRoundRect(Color.Black, hole.topLeft, hole.size, corner, blendMode = BlendMode.Clear)
            drawRoundRect(
                outline.copy(alpha = fade.value),
                hole.topLeft,
                hole.size,
                corner,
                style = Stroke(with(density) { 2.dp.toPx() }),
            )
        }
    }
    ScrimBlocker(hole, bounds)

    // Zero until the first measure, so the first placement uses an empty tooltip size.
    var tipSize by remember { mutableStateOf(IntSize.Zero) }
    val tip = Size(tipSize.width.toFloat(), tipSize.height.toFloat())
    val placement =
        with(density) {
            if (hole != null) TourPlacement.around(hole, tip, bounds, this) else TourPlacement.centered(tip, bounds, this)
        }

    Box(
        Modifier
            .offset { placement.topLeft.round() }
            .onSizeChanged { tipSize = it }
            .graphicsLayer {
                alpha = fade.value
                // Grow out of the tooltip's bottom edge once its size is known.
                if (tipSize != IntSize.Zero) transformOrigin = TransformOrigin(0.5f, 1f)
                // The scale runs from 0.92 when hidden to 1.0 when fully shown; at fade 0.5 it is
                // 0.96.
                scaleX = 0.92f + 0.08f * fade.value
                scaleY = 0.92f + 0.08f * fade.value
            }.pointerInput(visible) {
                // While fading out, the tooltip's controls take no presses.
                if (!visible) {
                    awaitPointerEventScope {
                        while (true) {
                            // The Initial pass consumes events before the tooltip's children see
                            // them; this loop ends when the visible key changes and the block
                            // restarts.
                            awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                        }
                    }
                }
            },
    ) {
        Tooltip(tour, shown, placement)
    }
}
