package ai.zallavel.desktop.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Theme-varying tokens. Colors whose emphasis shifts per theme are exposed as
 *  helper functions rather than fixed fields.
 *
 *  `ink(opacity)` / `wash(opacity)` give white at that opacity on the dark and
 *  purple themes, and a black ink on the light theme. Ink on light is floored
 *  at 0.60 alpha.
 */
@Immutable
class MacPalette(
    val kind: MacThemeKind,
    val brandBlue: Color,
    val brandPurple: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val tertiaryText: Color,
    val cardBackground: Color,
    val cardBorder: Color,
    val cardBackgroundElevated: Color,
    val capsuleBorder: Color,
    val shadow: Color,
    val iconError: Color,
    val iconSuccess: Color,
    val iconWarning: Color,
    val errorText: Color,
    val destructiveFill: Color,
    val signalOrangeText: Color,
    val menuSurface: Color,
) {
    /**
     * These four come from MacColors and are the same on every theme.
     */
    val accent: Color get() = MacColors.accent
    val accentFill: Color get() = MacColors.accentFill
    val primaryFill: Color get() = MacColors.primaryFill
    val onFill: Color get() = MacColors.white

    /** Background of input/search/diff/code wells: a black tint on the purple
     *  and light themes, a faint white tint on the dark theme. */
    val inputFieldBackground: Color
        get() = when (kind) {
            // The when is exhaustive over MacThemeKind, so adding a kind forces a branch here.
            MacThemeKind.Purple -> MacColors.black.copy(alpha = 0.30f)
            MacThemeKind.Dark -> MacColors.white.copy(alpha = 0.05f)
            MacThemeKind.Light -> MacColors.black.copy(alpha = INPUT_FIELD_LIGHT)
        }

    val placeholder: Color
        get() = if (isLight) MacColors.black.copy(alpha = 0.6f)
                else MacColors.white.copy(alpha = 0.7f)

    /**
     * Only Light is true, so Purple and Dark always take the same white-ink branches in ink, wash
     * and placeholder.
     */
    val isLight: Boolean get() = kind == MacThemeKind.Light

    /** Primary ink at `opacity`. Dark/purple: white at that alpha. Light: black
     *  at that alpha, floored to read as ink (not a faded slab). */
    fun ink(opacity: Float = 1f): Color {
        // Alpha is floored but not capped. For example, ink(0.3f) on light gives black at 0.6,
        // while ink(0.8f) stays 0.8.
        if (isLight) return MacColors.black.copy(alpha = maxOf(opacity, 0.6f))
        return MacColors.white.copy(alpha = opacity)
    }

    /** Surface wash / border at `opacity`. Dark/purple: white(opacity). Light:
     *  black ink at a softened alpha so washes read as gentle dark tints. */
    fun wash(opacity: Float): Color {
        // The alpha is scaled, not floored. For example, wash(0.2f) on light gives black at 0.15.
        if (isLight) return MacColors.black.copy(alpha = opacity * 0.75f)
        return MacColors.white.copy(alpha = opacity)
    }

    /** Text/ink that sits ON a filled (accent/destructive/brand) surface — always
     *  white, regardless of theme. */
    fun onDark(opacity: Float): Color = MacColors.white.copy(alpha = opacity)

    /** The translucent left-sidebar / rail panel tint. */
    val sidebarPanel: Color
        get() = if (isLight) MacColors.white.copy(alpha = 0.7f) else MacColors.white.copy(alpha = 0.06f)

    /**
     * These go through wash, so on light they resolve to black at 0.0375, 0.06 and 0.15.
     */
    val subtleOverlay: Color get() = wash(0.05f)
    val lightOverlay: Color get() = wash(0.08f)
    val mediumBorder: Color get() = wash(0.2f)
    /** Hairline separators between rows, the same wash as a card row divider. */
    val separator: Color get() = wash(0.10f)
    /** Short names some views use: body ink, popover/tooltip surface, and the row divider. */
    val text: Color get() = primaryText
    val bg: Color get() = menuSurface
    val divider: Color get() = separator
    val inputSurface: Color get() = inputFieldBackground
    val border: Color get() = cardBorder
    /**
     * Black at 0.35 on every theme, unlike the wash-based overlays above.
     */
    val scrim: Color get() = MacColors.black.copy(alpha = 0.35f)

    /**
     * Window backdrop: a linear gradient from brand blue at the bottom-left
     * corner to brand purple at the top-right corner.
     */
    fun backgroundBrush(width: Float, height: Float): Brush = Brush.linearGradient(
        colors = listOf(brandBlue, brandPurple),
        start = Offset(0f, height),
        end = Offset(width, 0f),
    )

    /**
     * Private, so these constants are reachable only inside MacPalette.
     */
    private companion object {
        /** Resting sidebar-canvas gradient wash for the authed shell. */
        const val SIDEBAR_WASH: Float = 0.06f

        /** Light theme input field band, a dark wash on the light surface. */
        const val INPUT_FIELD_LIGHT: Float = 0.06f
    }
}
