package ai.zallavel.desktop.theme

import ai.zallavel.core.pipeline.WatchlistStatusColorRole
import androidx.compose.ui.graphics.Color

/**
 * Component-level colors for the title detail sheet.
 *
 * Most inks branch on `palette.isLight`. The `status*` roles take a [WatchlistStatusColorRole]
 * so this module stays status-agnostic.
 */
object DetailComponentColors {

    /** The sheet background + primary/secondary/tertiary text. */
    object DetailSheet {
        /** Background of the detail sheet. */
        val background: Color = Color(0.06f, 0.06f, 0.1f)

        val primaryText: Color = MacColors.white

        /**
         * These getters read MacPalettes.purple on each access rather than capturing a value when
         * the object initializes.
         */
        val secondaryText: Color get() = MacPalettes.purple.secondaryText
        val tertiaryText: Color get() = MacPalettes.purple.tertiaryText

        /** Translucent white overlay fill. */
        val lightOverlay: Color = MacColors.white.copy(alpha = 0.06f)
    }

    /** "Searching" watchlist status color. */
    val searchingTeal: Color = Color(0f, 0.55f, 0.62f)

    /** Neutral gray, also used for the gray status role. */
    val neutral: Color = Color(0xFF8E8E93)

    /** Accent blue used as ink; darker on light palettes. */
    fun signalBlueInk(palette: MacPalette): Color =
        if (palette.isLight) Color(0xFF0058C0) else MacColors.systemBlue

    /** Watched status color. */
    fun statusWatched(palette: MacPalette): Color =
        if (palette.isLight) Color(140, 80, 120) else Color(200, 140, 180)

    /** Resolve a [WatchlistStatusColorRole] to its concrete ink color under [palette]. */
    fun status(role: WatchlistStatusColorRole, palette: MacPalette): Color = when (role) {
        // The when has no else branch, so every new role must be mapped here for this to compile.
        // Int components are 0–255 channels, and light palettes get the lower-valued, darker color
        // of each pair.
        WatchlistStatusColorRole.statusQueued ->
            if (palette.isLight) Color(40, 90, 150) else Color(110, 160, 220)
        WatchlistStatusColorRole.statusProcessing ->
            if (palette.isLight) Color(150, 100, 30) else Color(200, 140, 70)
        WatchlistStatusColorRole.statusOrganized ->
            if (palette.isLight) Color(20, 130, 90) else Color(60, 180, 140)
        // These two roles resolve to the same color under every palette.
        WatchlistStatusColorRole.gray -> neutral
        WatchlistStatusColorRole.searching -> searchingTeal
    }

    /** Good rating color. */
    fun ratingGood(palette: MacPalette): Color =
        if (palette.isLight) Color(0xFF34C759) else MacColors.systemGreen

    /** Fair rating color. */
    fun ratingFair(palette: MacPalette): Color =
        if (palette.isLight) Color(0xFFFFCC00) else Color(0xFFFFD60A)

    /** Poor rating color. */
    fun ratingPoor(palette: MacPalette): Color =
        if (palette.isLight) Color(0xFFFF3B30) else MacColors.systemRed
}
