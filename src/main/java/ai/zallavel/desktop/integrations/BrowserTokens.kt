package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.ui.graphics.Color

/**
 * The raw tones and timings the browser widgets share.
 */
internal object BrowserTokens {
    /**
     * Same three values as the ArrPageTokens link colors.
     */
    val linkPurple = Color(0xFFE0FAFF)
    val linkDark = Color(0xFF03DAC6)
    val linkLight = Color(0xFF0066CC)

    val greenSystem = MacColors.systemGreen
    val orangeSystem = MacColors.systemOrange

    val yellowSystem: Color = Color(0xFFFFD60A)
    val cyanSystem: Color = Color(0xFF64D2FF)
    val greenLight = Color(0xFF176B2C)
    val orangeLight = MacColors.lightOrange
    val yellowLight: Color = Color(0xFF735400)
    val cyanLight: Color = Color(0xFF005E6B)
    /**
     * Same value as ArrPageTokens.successOnPurple.
     */
    val greenOnPurple: Color = Color(0xFFD5F5DD)

    /** The wash behind a recently added row. */
    const val addedRowWash: Float = 0.02f

    /** How long a just-added row carries the wash. */
    const val recentlyAddedMillis: Long = 2_000

    // --- Spinner frame sizes ---
    val spinnerSmall = MacTokens.IconSize.base
    val spinnerRegular = MacTokens.IconSize.xxl

    /**
     * A multiplier on a frame size: 0.6 × 20dp gives 12dp.
     */
    const val circledMarkScale: Float = 0.6f
    const val categoryLimit: Int = 4
}
