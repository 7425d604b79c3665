package ai.zallavel.desktop.theme

import androidx.compose.ui.graphics.Color

/** Scales this colour's current alpha by [factor]. */
fun Color.opacity(factor: Float): Color = copy(alpha = alpha * factor)
