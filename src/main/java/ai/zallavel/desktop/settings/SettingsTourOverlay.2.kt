package ai.zallavel.desktop.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset

// Four-rectangle scrim leaving the hole uncovered. Every rectangle
// swallows clicks; with no hole the whole area is blocked.
@Composable
private fun ScrimBlocker(
    hole: Rect?,
    bounds: Size,
) {
    val density = LocalDensity.current
    // No indication, so swallowed clicks show no ripple.
    val interaction = remember { MutableInteractionSource() }
    val rootClick = Modifier.clickable(
        interactionSource = interaction,
        indication = null,
        onClick = {}, // Swallow the click so it doesn't reach
        // whatever sits underneath the overlay.
    )
    if (hole == null) {
        Box(modifier = Modifier.fillMaxSize().then(rootClick))
        return
    }
    // Clamping keeps the top and bottom bands inside bounds when the hole runs past an edge.
    val top = hole.top.coerceAtLeast(0f)
    val bw = bounds.width.toFloat()
    val bh = bounds.height.toFloat()
    val bottom = hole.bottom.coerceAtMost(bh)

    // Top region: full width, from y=0 to top.
    with(density) {
        // The offset lambda takes whole pixels while size takes Dp, hence toInt and toDp.
        Box(
            modifier = Modifier
                .offset { IntOffset(0, 0) }
                .size(width = bw.toDp(), height = top.toDp())
                .then(rootClick),
        )
    }
    // Bottom region: full width, from bottom to bh.
    with(density) {
        Box(
            modifier = Modifier
                .offset { IntOffset(0, bottom.toInt()) }
                .size(
                    width = bw.toDp(),
                    height = (bh - bottom).coerceAtLeast(0f).toDp(),
                )
                .then(rootClick),
        )
    }
    // Left region: from top to bottom, from x=0 to the hole's left edge.
    with(density) {
        // Side bands span only top to bottom, so the top and bottom bands own the corners and
        // nothing is covered twice.
        Box(
            modifier = Modifier
                .offset { IntOffset(0, top.toInt()) }
                .size(
                    width = hole.left.coerceAtLeast(0f).toDp(),
                    height = (bottom - top).toDp(),
                )
                .then(rootClick),
        )
    }
    // Right region: from top to bottom, from the hole's right edge to bw.
    with(density) {
        // Example: bounds 1000x800 and hole (100,200)-(300,400) give a 1000x200 top band, a
        // 1000x400 bottom band at y=400, and 100x200 left and 700x200 right bands at y=200.
        Box(
            modifier = Modifier
                .offset { IntOffset(hole.right.toInt(), top.toInt()) }
                .size(
                    width = (bw - hole.right).coerceAtLeast(0f).toDp(),
                    height = (bottom - top).toDp(),
                )
                .then(rootClick),
        )
    }
}
