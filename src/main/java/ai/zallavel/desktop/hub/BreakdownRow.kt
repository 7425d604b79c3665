package ai.zallavel.desktop.hub

import androidx.compose.ui.graphics.Color

/**
 * One titled count and the color it is shown with.
 */
private data class BreakdownRow(
    val title: String,
    val count: Int,
    val color: Color,
)
