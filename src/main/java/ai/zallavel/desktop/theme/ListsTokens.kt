package ai.zallavel.desktop.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Lists-specific **sizes/durations/opacities** that don't depend on the theme,
 * shared across the list screens.
 */
object ListsTokens {
    // Spacing
    val d4: Dp = 4.dp
    val d6: Dp = 6.dp
    /**
     * Each spacing name states its dp value, so change a size by picking another token rather than
     * editing one.
     */
    val d10: Dp = 10.dp
    val d16: Dp = 16.dp
    val d20: Dp = 20.dp
    val d24: Dp = 24.dp
    val d28: Dp = 28.dp
    val d32: Dp = 32.dp
    val d160: Dp = 160.dp
    val d200: Dp = 200.dp
    val d250: Dp = 250.dp
    val d280: Dp = 280.dp
    val d420: Dp = 420.dp

    // Shared dialog widths
    val confirmWidth: Dp = 440.dp

    // Shared pickers
    val pickerSegment: Dp = 100.dp

    // Movie poster grid
    val gridMin: Dp = 140.dp
    val gridMax: Dp = 180.dp
    // Maximum height of the sectioned grid
    val sectionedMaxHeight: Dp = 440.dp

    val hero: Dp = 56.dp

    /** Poster aspect ratio, width : height = 2 : 3. */
    const val POSTER_ASPECT: Float = 2f / 3f

    // Motion
    const val HOVER_SCALE: Float = 1.05f

    /** Long motion duration in milliseconds. */
    const val MOTION_LONG: Int = 500

    // Opacities
    const val MUTED: Float = 0.6f
    const val DIMMED_ROW: Float = 0.55f

    // Half a turn, in degrees
    const val HALF_TURN: Float = 180f

    // Shadow under the info block
    val infoShadowRadius: Dp = 4.dp
    /**
     * A negative y offset moves the shadow up, so it falls above the info block.
     */
    val infoShadowY: Dp = (-2).dp
}
