package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacThemeKind
import androidx.compose.ui.graphics.Color

/**
 * The small named palette onboarding's set-up summary uses. Every signal
 * carries both a fill and a text colour.
 *
 * The fill is the row's marker; the text colour is what a label in that
 * signal is read in, chosen per palette kind (light, purple or dark).
 */
enum class OnboardingSignal(
    private val system: Color,
    private val light: Color,
    private val onPurple: Color,
) {
    /**
     * Each entry must supply all three colours: hue reads system or light, and text reads any of
     * the three.
     */
    Green(
        system = MacColors.systemGreen,
        light = Color(0xFF176B2C),
        onPurple = Color(0xFFD5F5DD),
    ),
    Orange(
        system = MacColors.systemOrange,
        light = Color(0xFF8F4200),
        onPurple = Color(0xFFFFE9D5),
    ),
    /**
     * Red's onPurple comes from MacColors, while the other entries give a literal.
     */
    Red(
        system = MacColors.systemRed,
        light = Color(0xFFA82025),
        onPurple = MacColors.onPurpleRed,
    ),
    Yellow(
        system = Color(0xFFFFD60A),
        light = Color(0xFF735400),
        onPurple = Color(0xFFFFEE99),
    ),
    Blue(
        system = MacColors.systemBlue,
        light = Color(0xFF0058C0),
        onPurple = Color(0xFFE5F4FF),
    ),
    Pink(
        system = Color(0xFFFF375F),
        light = Color(0xFF9A1F52),
        onPurple = Color(0xFFFFEBEF),
    ),
    Purple(
        system = Color(0xFFBF5AF2),
        light = Color(0xFF7B2FB8),
        onPurple = Color(0xFFFBEAFD),
    ),
    Cyan(
        system = Color(0xFF64D2FF),
        light = Color(0xFF005E6B),
        onPurple = Color(0xFFCEF4FE),
    ),
    Teal(
        system = Color(0xFF40C8E0),
        light = Color(0xFF00635B),
        onPurple = Color(0xFFCCF6F8),
    );

    /** The marker fill — for shapes and bars, never for text. */
    fun hue(p: MacPalette): Color = if (p.isLight) light else system

    /** The colour a label in this signal is read in, on this palette. */
    fun text(p: MacPalette): Color = when (p.kind) {
        // This switches on kind, not isLight as hue does, so purple gets its own text colour.
        // Because the when has no else, a new MacThemeKind will not compile until it is handled
        // here.
        MacThemeKind.Light -> light
        MacThemeKind.Purple -> onPurple
        MacThemeKind.Dark -> system
    }
}
