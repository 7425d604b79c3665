package ai.zallavel.desktop.components

import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.record
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.ceil

/**
 * The window backdrop capture shared with glass surfaces; null when no backdrop
 * has been provided.
 */
val LocalWindowBackdrop = staticCompositionLocalOf<GlassBackdrop?> { null }

// How far, in multiples of the blur radius, the capture extends beyond the node's bounds.
private const val BLUR_REACH = 2f

@Composable
fun rememberGlassBackdrop(): GlassBackdrop {
    val layer = rememberGraphicsLayer()
    return remember(layer) { GlassBackdrop(layer) }
}

/**
 * Apply to the window (root) container: records the content into
 * [GlassBackdrop.layer] and keeps the container's window origin up to date,
 * then draws the recorded content normally.
 */
fun Modifier.glassBackdropSource(backdrop: GlassBackdrop): Modifier = this
    .onGloballyPositioned { backdrop.origin = it.positionInWindow() }
    .drawWithContent {
        // The content is recorded first so glass surfaces can sample it, then drawn once from the
        // layer.
        record(backdrop.layer) { this@drawWithContent.drawContent() }
        drawLayer(backdrop.layer)
    }

/**
 * Draws the part of the window backdrop behind this node, blurred by [blur] and
 * desaturated when [saturation] is below 1, clipped to [shape]. Returns the
 * modifier unchanged when [backdrop] is null.
 */
@Composable
fun Modifier.glassBackdrop(
    backdrop: GlassBackdrop?,
    shape: Shape,
    blur: Dp,
    saturation: Float = 1f,
): Modifier {
    if (backdrop == null) return this
    val captureLayer = rememberGraphicsLayer()
    // This node's position in the window, updated after each layout pass.
    val positionInWindow = remember { mutableStateOf(Offset.Zero) }
    val modifier = this.onGloballyPositioned { positionInWindow.value = it.positionInWindow() }
    return modifier.drawBehind {
        val blurPx = blur.toPx()
        // Capture with a margin on every side so the blur has pixels to sample beyond the visible edge.
        val margin = ceil(BLUR_REACH * blurPx).toInt()
        // Clamp repeats the edge pixels of the capture where the blur samples past it. A zero blur
        // leaves no render effect.
        captureLayer.renderEffect = if (blurPx > 0f) BlurEffect(blurPx, blurPx, TileMode.Clamp) else null
        captureLayer.colorFilter =
            if (saturation < 1f) {
                ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(saturation) })
            } else {
                null
            }

        // A negative top-left lines the capture up with the node, so the margin falls outside the
        // node's bounds on every side.
        captureLayer.topLeft = IntOffset(-margin, -margin)
        val sizePx = IntSize(this.size.width.toInt() + margin * 2, this.size.height.toInt() + margin * 2)
        record(captureLayer, sizePx) {
            // Shifts window coordinates into capture coordinates. With the source at window (0,0),
            // this node at (100,40) and a margin of 20, dx is -80, so the node's top-left lands at
            // (20,20) inside the capture.
            val dx = backdrop.origin.x - positionInWindow.value.x + margin
            val dy = backdrop.origin.y - positionInWindow.value.y + margin
            drawContext.transform.translate(dx, dy)
            // The finally undoes the translation even if drawing the layer throws, so later
            // drawing in this scope is not offset.
            try {
                drawLayer(backdrop.layer)
            } finally {
                drawContext.transform.translate(-dx, -dy)
            }
        }

        val maskPath =
            Path().apply {
                addOutline(shape.createOutline(this@drawBehind.size, layoutDirection, this@drawBehind))
            }
        // Clipping to the shape hides the margin and any blur that spreads past the outline.
        clipPath(maskPath, ClipOp.Intersect) {
            drawLayer(captureLayer)
        }
    }
}

/**
 * Background for dropdown panels: the blurred window backdrop under the theme's
 * dropdown glass color when both are available, otherwise the menu surface with
 * the dropdown tint on top.
 */
@Composable
fun Modifier.dropdownPanelGlass(colors: MacPalette, shape: Shape): Modifier {
    val backdrop = LocalWindowBackdrop.current
    val glass = HubSheetColors.dropdownGlass(colors)
    // The glass path needs both a theme color and a provided backdrop. Otherwise it falls back to
    // opaque layers.
    return if (glass != null && backdrop != null) {
        this
            .glassBackdrop(backdrop, shape, MacTokens.Glass.blur, saturation = 0.5f)
            .background(glass)
    } else {
        this
            .background(colors.menuSurface)
            .background(HubSheetColors.dropdownTint(colors))
    }
}
