package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp

/** Drag-to-reorder priority hint: 3-line glyph + a fixed caption. */
@Composable
fun DragReorderHint() {
    val c = Mac.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(
            FoldersGlyphs.line3Horizontal,
            MacTokens.IconSize.xsPlus,
            c.tertiaryText,
        )
        Text(
            text = "Drag to reorder priority",
            color = c.tertiaryText,
            style = MacType.captionSemibold,
        )
    }
}

/**
 * Drag-to-reorder gesture: `onActive(true)` when a drag starts and
 * `onActive(false)` when it ends or is cancelled. Once the pointer has travelled
 * more than half a [step] along the drag axis, the item is moved: dragging UP
 * (or left) moves it earlier -> `onSwap(-1)`, DOWN (or right) -> `onSwap(+1)`.
 */
@Composable
fun Modifier.reorderDrag(
    key: Any,
    step: Dp,
    vertical: Boolean,
    onActive: (Boolean) -> Unit,
    /** Move by ±1; return true when the list actually moved (we re-anchor). */
    onSwap: (delta: Int) -> Boolean,
): Modifier {
    // Callers may pass new lambdas on each recomposition, but the pointerInput block restarts only
    // when key changes. These holders let the running gesture call the latest callbacks.
    val active by rememberUpdatedState(onActive)
    val swap by rememberUpdatedState(onSwap)
    val originPx = remember { OriginHolder() }
    return this
        .onGloballyPositioned { originOnPositioned(originPx, it) }
        .pointerInput(key) {
            // step and vertical are read only when the gesture block starts. Changing them without
            // changing key keeps the old values.
            val stepPx = step.toPx()
            var lastAlong = 0f
            detectDragGestures(
                onDragStart = {
                    lastAlong = invokeAlong(originPx, vertical, it)
                    active(true)
                },
                onDragEnd = { active(false) },
                onDragCancel = { active(false) },
            ) { change, _ ->
                change.consume()
                val along = invokeAlong(originPx, vertical, change.position)
                val delta = along - lastAlong
                when {
                    // A move needs more than half a step from the last anchor. With a 40 dp step
                    // at density 2 that is over 40 px. The anchor moves only when swap reports a
                    // real move. At either end of the list the distance keeps growing, and any
                    // later event past the threshold tries again. At most one swap happens per
                    // move event.
                    delta > stepPx * 0.5f && swap(1) -> lastAlong = along
                    delta < -stepPx * 0.5f && swap(-1) -> lastAlong = along
                }
            }
        }
}

// Position of a pointer along the drag axis, shifted by the stored origin.
private fun invokeAlong(origin: OriginHolder, vertical: Boolean, local: Offset): Float {
    // The origin is refreshed on every placement, so readings during a drag include the row's
    // latest layout position.
    val window = local + origin.offset
    return if (vertical) window.y else window.x
}

private fun originOnPositioned(origin: OriginHolder, coordinates: androidx.compose.ui.layout.LayoutCoordinates) {
    origin.update(coordinates)
}

/**
 * The dragged-item look: the dragged row scales to 1.02×, dimmed rows fade
 * to opacity 0.5, both animated over 200 ms.
 */
@Composable
fun Modifier.dragReorderLook(
    isDragging: Boolean,
    isDimmed: Boolean,
): Modifier {
    val scale = animateFloatAsState(
        targetValue = if (isDragging) 1.02f else 1f,
        animationSpec = tween(durationMillis = 200),
    )

    val opacity = animateFloatAsState(
        targetValue = if (isDimmed) 0.5f else 1f,
        animationSpec = tween(durationMillis = 200),
    )

    // The animated values are read inside the layer block, so each frame updates the layer without
    // recomposing.
    return this.graphicsLayer {
        dragReorderLookScope(scale, opacity, this)
    }
}

private fun dragReorderLookScope(
    scale: State<Float>,
    opacity: State<Float>,
    graphicsLayerScope: androidx.compose.ui.graphics.GraphicsLayerScope,
) {
    graphicsLayerScope.scaleX = scale.value
    graphicsLayerScope.scaleY = scale.value
    graphicsLayerScope.alpha = opacity.value
}

/**
 * Extra styling with [shape], applied only while the item is being dragged.
 */
fun Modifier.dragReorderActive(
    isDragging: Boolean,
    shape: androidx.compose.ui.graphics.Shape,
): Modifier {
    // When not dragging, the modifier chain is returned unchanged.
    if (!isDragging) return this
    return composed {
        activeShapeModifier(shape, this)
    }
}

@Composable
private fun activeShapeModifier(shape: androidx.compose.ui.graphics.Shape, modifier: Modifier): Modifier {
    return modifier.graphicsLayer {
        this.shape = shape
    }

}

/**
 * Move the element at [from] by [direction] inside a copy of the list;
 * null when either position is out of bounds.
 */
fun <T> List<T>.movedOne(
    from: Int,
    direction: Int,
): List<T>? {
    val to = from + direction
    if (from !in indices || to !in indices) return null
    // The element always lands at index to. For example, [a,b,c].movedOne(0, 1) gives [b,a,c], and
    // movedOne(2, 1) gives null. The receiver list is never modified.
    return toMutableList().apply { add(to, removeAt(from)) }
}
