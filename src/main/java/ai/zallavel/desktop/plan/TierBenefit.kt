package ai.zallavel.desktop.plan

import ai.zallavel.desktop.theme.MacPalette

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The color is picked from whichever palette is passed in.
 */
class TierBenefit(
    val glyph: ImageVector,
    val label: String,
    val color: (MacPalette) -> Color,
)
