package ai.zallavel.desktop.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * A graphics layer holding a recorded backdrop, together with [origin], the observable
 * offset at which it sits.
 */
internal class GlassBackdrop(internal val layer: GraphicsLayer) {
    /**
     * Snapshot state, so composition or drawing that reads it updates when origin is reassigned.
     */
    internal var origin: Offset by mutableStateOf(Offset.Zero)
}
