package ai.zallavel.desktop.detail.components

import ai.zallavel.desktop.theme.DetailComponentTokens
import ai.zallavel.desktop.theme.MacColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics

/**
 * Thin white-on-dark progress bar; hidden from accessibility semantics.
 */
@Composable
fun WatchProgressBar(
    fraction: Double,   // 0.0 - 1.0
    modifier: Modifier = Modifier,
) {
    // ── Layout ───────────────────────────────────────────────────────────
    Box(
        modifier = modifier.clearAndSetSemantics { }
            .fillMaxWidth()
            .height(DetailComponentTokens.Dimension.d4)
            .background(MacColors.black.copy(alpha = 0.6f)),
    ) {
        // Clamping keeps fillMaxWidth within 0-1. A fraction of 1.4 draws a full bar, and -0.2
        // draws an empty one. The outer track stays full width either way.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(fraction.coerceIn(0.0, 1.0).toFloat())
                .background(MacColors.white),
        )
    }
}
