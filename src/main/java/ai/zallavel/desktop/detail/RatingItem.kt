package ai.zallavel.desktop.detail

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/**
 * A single rating entry; asset may be null, so an entry can have no logo.
 */
private class RatingItem(
    val id: String,
    val asset: ImageVector?,
    val value: String,
    val spoken: String,
    val logoHeight: Dp,
)
