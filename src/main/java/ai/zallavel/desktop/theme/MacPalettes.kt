package ai.zallavel.desktop.theme

import androidx.compose.ui.graphics.Color

/**
 * The three themes. Purple & Dark use translucent white/black card tokens;
 * Light uses its own light-surface tokens, including a light brand gradient
 * and darker semantic inks.
 */
object MacPalettes {
    /**
     * Object properties initialize in textual order, and the palettes read these during
     * construction, so they must stay above them.
     */
    private val white = MacColors.white
    private val black = MacColors.black

    /**
     * Secondary and tertiary text share 0.95 alpha here, so on this theme they render the same.
     */
    val purple = MacPalette(
        kind = MacThemeKind.Purple,
        brandBlue = Color(0xFF133383),
        brandPurple = Color(0xFF7330D4),
        primaryText = white,
        secondaryText = white.copy(alpha = 0.95f),
        tertiaryText = white.copy(alpha = 0.95f),
        cardBackground = white.copy(alpha = 0.05f),
        cardBorder = white.copy(alpha = 0.15f),
        cardBackgroundElevated = white.copy(alpha = 0.15f),
        capsuleBorder = white.copy(alpha = 0.1f),
        shadow = black.copy(alpha = 0.25f),
        iconError = Color(0xFFFF6464),
        iconSuccess = Color(0xFF5AC864),
        iconWarning = Color(0xFFFFC85A),
        errorText = MacColors.onPurpleRed,
        destructiveFill = Color(0xFFB33B3B),
        signalOrangeText = MacColors.onPurpleOrange,
        menuSurface = Color(0xFF2C2C2E),
    )

    /**
     * DARK_SECONDARY is a const val, a compile-time constant, so declaring it below this palette
     * is safe.
     */
    val dark = MacPalette(
        kind = MacThemeKind.Dark,
        brandBlue = Color(0xFF121212),
        brandPurple = Color(0xFF1E1E1E),
        primaryText = white,
        secondaryText = white.copy(alpha = DARK_SECONDARY),
        tertiaryText = white.copy(alpha = 0.6f),
        cardBackground = Color(0xFF28282A),
        cardBorder = white.copy(alpha = 0.12f),
        cardBackgroundElevated = Color(0xFF3A3A3C),
        capsuleBorder = white.copy(alpha = 0.12f),
        shadow = black.copy(alpha = 0.8f),
        iconError = Color(0xFFCF6679),
        iconSuccess = Color(0xFF81C784),
        iconWarning = Color(0xFFFFD54F),
        errorText = Color(0xFFCF6679),
        destructiveFill = Color(0xFFB34455),
        signalOrangeText = MacColors.systemOrange,
        menuSurface = Color(0xFF2C2C2E),
    )

    /** Light tokens: light brand gradient, dark text, gray secondary,
     *  light-canvas chrome and darker semantic inks. */
    val light = MacPalette(
        kind = MacThemeKind.Light,
        brandBlue = Color(0xFFF5F5F5),
        brandPurple = Color(0xFFEAEAEA),
        primaryText = black,
        secondaryText = Color(0xFF3C3C43),
        tertiaryText = Color(0xFF5E5E62),
        cardBackground = white,
        cardBorder = Color(0xFFD1D1D6),
        cardBackgroundElevated = Color(0xFFE8E8ED),
        capsuleBorder = black.copy(alpha = 0.15f),
        shadow = black.copy(alpha = 0.15f),
        iconError = Color(0xFFB71C1C),
        iconSuccess = Color(0xFF1B6E2A),
        iconWarning = Color(0xFF9A4F00),
        errorText = Color(0xFFB71C1C),
        destructiveFill = Color(0xFFC62828),
        signalOrangeText = MacColors.lightOrange,
        menuSurface = Color(0xFFF2F2F7),
    )

    /** Secondary text alpha on the dark theme. */
    private const val DARK_SECONDARY: Float = 0.85f

    /**
     * Returns the shared instances, so the same kind always yields the same object. The exhaustive
     * when forces a new kind to get a palette here.
     */
    fun of(kind: MacThemeKind): MacPalette = when (kind) {
        MacThemeKind.Purple -> purple
        MacThemeKind.Dark -> dark
        MacThemeKind.Light -> light
    }

}
