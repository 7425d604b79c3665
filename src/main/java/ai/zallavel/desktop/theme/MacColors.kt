package ai.zallavel.desktop.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.pow

/**
 * Shared, theme-invariant colour tokens and colour helpers.
 */
object MacColors {
    // MARK: - Base Colors

    val white: Color = Color(0xFFFFFFFF)
    val black: Color = Color(0xFF000000)

    /** The accent colour. */
    val accent: Color = Color(0xFF5A6CDC)

    /** The accent used as a solid fill. */
    val accentFill: Color = Color(0xFF4A59B4)

    /** The primary fill colour. */
    val primaryFill: Color = Color(0xFF4F5FE8)

    /** Accent-coloured ink. */
    val accentInk: Color = Color(0xFF8896F7)

    // MARK: - Modal/overlay

    /** The shared modal background. */
    val modalBackground: Color = Color(0xFF141224)

    /** Hover colour of the caption bar's close button. */
    val captionCloseHover: Color = Color(0xFFC42B1C)

    // MARK: - System Colors

    val systemOrange: Color = Color(0xFFFF9F0A)
    val systemRed: Color = Color(0xFFFF453A)
    val systemGreen: Color = Color(0xFF30D158)
    val systemBlue: Color = Color(0xFF0A84FF)

    val lightOrange: Color = Color(0xFF8F4200)

    // Orange and red tints used on the purple theme
    val onPurpleOrange: Color = Color(0xFFFFE9D5)
    val onPurpleRed: Color = Color(0xFFFFECEC)

    // MARK: - Per-tier fill/text pairs

    val tierFreeFill: Color = Color(0xFFE4E4E8)
    val tierFreeText: Color = Color(0xFF3A3A42)
    val tierFreeBorder: Color = Color(0x47000000)
    val tierPersonalFill: Color = Color(0xFFD8E8FF)
    val tierPersonalText: Color = Color(0xFF0B3D7A)
    val tierHouseholdFill: Color = Color(0xFFCFEFEF)
    val tierHouseholdText: Color = Color(0xFF0A4A4A)

    // MARK: - Tier colours for the light theme

    val tierFreeLight: Color = Color(0xFF55555E)
    val tierPersonalLight: Color = Color(0xFF1D5591)
    val tierHouseholdLight: Color = Color(0xFF145C5C)

    // MARK: - Color manipulation

    private const val FILL_CONTRAST = 4.6f
    /**
     * These are sRGB transfer-curve constants. At or below the knee a channel is linear (v /
     * 12.92); above it a 2.4 power curve applies.
     */
    private const val SRGB_KNEE = 0.04045f
    private const val SRGB_LINEAR_DIV = 12.92
    private const val SRGB_OFFSET = 0.055
    private const val SRGB_SCALE = 1.055
    private const val SRGB_GAMMA = 2.4
    /**
     * These are the Rec. 709 luminance weights used by the WCAG relative-luminance formula.
     */
    private const val LUM_R = 0.2126
    private const val LUM_G = 0.7152
    private const val LUM_B = 0.0722
    private const val WHITE_LUM = 1.05
    private const val CONTRAST_OFFSET = 0.05
    private const val STEP = 0.01f

    /** Darkens [color] step by step until white on top of it reaches [minimumContrast]. */
    fun fillUnderWhite(color: Color, minimumContrast: Float = FILL_CONTRAST): Color {
        // sRGB channel to linear light
        fun channel(v: Float): Double =
            if (v <= SRGB_KNEE) v / SRGB_LINEAR_DIV else ((v + SRGB_OFFSET) / SRGB_SCALE).pow(SRGB_GAMMA)

        var scale = 1f
        // All three channels are scaled by one shared factor, which drops by 0.01 per pass, so the
        // loop runs at most about 100 passes.
        while (scale > 0f) {
            val relativeLuminance = LUM_R * channel(color.red * scale) +
                LUM_G * channel(color.green * scale) +
                LUM_B * channel(color.blue * scale)
            // White's contrast over a colour is (1 + 0.05) / (L + 0.05). At the default 4.6 the
            // loop stops once L ≤ 1.05 / 4.6 − 0.05 ≈ 0.178.
            if (WHITE_LUM / (relativeLuminance + CONTRAST_OFFSET) >= minimumContrast) break
            scale -= STEP
        }
        // A colour that already meets the contrast is returned as is. Otherwise only RGB is scaled
        // and alpha is kept.
        return if (scale >= 1f) color else Color(
            red = color.red * scale,
            green = color.green * scale,
            blue = color.blue * scale,
            alpha = color.alpha,
        )
    }
}
