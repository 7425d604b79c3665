package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacThemeKind
import androidx.compose.ui.graphics.Color

/**
 * Onboarding-only palette aliases.
 */

/**
 * Hairline colour for field edges. Light themes use a fixed black at 45% alpha;
 * dark themes use white at the given [opacity].
 */
fun MacPalette.fieldEdge(opacity: Float): Color =
    if (isLight) MacColors.black.copy(alpha = 0.45f) else MacColors.white.copy(alpha = opacity)

/**
 * Success-signal colour. The Purple theme uses the fixed [OnboardingSignal.Green]
 * text colour; every other theme uses its own `iconSuccess`.
 */
val MacPalette.successText: Color get() {
    // Evaluated for every theme but returned only when kind is Purple. Every other kind falls back
    // to the palette's own iconSuccess.
    val onboarding = OnboardingSignal.Green.text(this)
    return if (kind == MacThemeKind.Purple) onboarding else iconSuccess
}
