package ai.zallavel.desktop.discover

import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacThemeKind
import androidx.compose.ui.graphics.Color

/** Curated colors for the Discover screen. */
object DiscoverColors {
    /** Fill colors for detail action buttons. */
    object Action {
        /**
         * Fixed fills that stay the same in every theme.
         */
        val brandBlue = Color(0xFF133383)
        val destructive = Color(0xFFFF8580)
        val searching = Color(0xFF008C9E)
        val plexWatchFill = Color(0xFF0058C0)
    }

    /** Primary text color on the detail sheet. */
    val detailSheetPrimaryText: Color get() = MacColors.white

    /**
     * opacity is used as the alpha of black, so it should be between 0f and 1f.
     */
    fun scrim(opacity: Float) = MacColors.black.copy(alpha = opacity)

    /**
     * This when has no else branch, so each new theme kind has to be handled here before it
     * compiles.
     */
    fun link(p: MacPalette) = when (p.kind) {
        MacThemeKind.Light -> Color(0xFF0066CC)
        MacThemeKind.Dark -> Color(0xFF03DAC6)
        MacThemeKind.Purple -> Color(0xFFE0FAFF)
    }

    /**
     * Non-light themes get a faint 5% white tint instead of an opaque card.
     */
    fun posterCardBackground(p: MacPalette) =
        if (p.isLight) MacColors.white else MacColors.white.copy(alpha = 0.05f)

    fun posterCardInfoBackground(p: MacPalette) = when (p.kind) {
        MacThemeKind.Light -> MacColors.white
        MacThemeKind.Dark -> Color(0xFF2C2C2E)
        MacThemeKind.Purple -> Color(0xFF2A2640)
    }

    /**
     * Non-light themes draw info text with onFill ink.
     */
    fun posterCardInfoInk(p: MacPalette) =
        if (p.isLight) p.primaryText else p.onFill

    fun navigationButtonBackground(p: MacPalette) =
        if (p.isLight) MacColors.white.copy(alpha = 0.95f) else MacColors.black.copy(alpha = 0.7f)

    fun chipSelectedBackground(p: MacPalette) =
        if (p.isLight) p.accent.copy(alpha = 0.15f) else p.accent.copy(alpha = 0.8f)

    fun toolbarButtonBackground(p: MacPalette) =
        if (p.isLight) MacColors.black.copy(alpha = 0.08f) else MacColors.white.copy(alpha = 0.15f)

    fun pillBackgroundInactive(p: MacPalette) =
        if (p.isLight) MacColors.black.copy(alpha = 0.06f) else MacColors.white.copy(alpha = 0.06f)

    /** The firmer outline of chips and pickers on the sheet. */
    fun strongSheetStroke(p: MacPalette) = p.mediumBorder
}
