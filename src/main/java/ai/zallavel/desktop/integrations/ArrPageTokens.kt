package ai.zallavel.desktop.integrations

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Raw design tokens for the arr page, its dialogs and helpers: offsets,
 * sizings, opacities, colors and timings shared across the page sources.
 */
internal object ArrPageTokens {
    // --- Toggle geometry ---
    val toggleWidth: Dp = 40.dp
    val toggleHeight: Dp = 22.dp
    /**
     * The knob fits inside the track with (22 − 18) / 2 = 2dp on each side.
     */
    val toggleKnob: Dp = 18.dp
    val knobShadow: Dp = 1.dp

    // --- List / row rhythm ---
    val contentRowMinHeight: Dp = 52.dp
    /**
     * OpenType feature tag for tabular figures, so all digits take equal widths.
     */
    const val tabularDigits: String = "tnum"

    // --- Opacities + the link colors ---
    const val muted: Float = 0.6f
    const val lightFieldWash: Float = 0.06f
    const val capHeightRatio: Float = 0.7f
    /**
     * Same three values as the BrowserTokens link colors.
     */
    val linkPurple = Color(0xFFE0FAFF)
    val linkDark = Color(0xFF03DAC6)
    val linkLight = Color(0xFF0066CC)
    val successOnPurple = Color(0xFFD5F5DD)

    // --- Motion ---
    const val halfTurn: Float = 180f
    const val quarterTurn: Float = 90f
    const val copiedResetMillis: Long = 2_000
    const val savedRowMillis: Long = 1_500

    // --- Fallback minutes ---
    /** The delay in minutes used when the user does not supply one. */
    const val fallbackDelayMinutes: Int = 5
}
