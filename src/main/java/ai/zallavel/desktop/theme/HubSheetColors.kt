package ai.zallavel.desktop.theme

import androidx.compose.ui.graphics.Color

/**
 * Sheet and dropdown colors used by the Hub sheets.
 */
object HubSheetColors {
    fun pickerHighlight(p: MacPalette): Color = p.accentFill

    fun subtleBorder(p: MacPalette): Color = if (p.isLight) black.copy(alpha = SUBTLE_BORDER_LIGHT) else white.copy(alpha = 0.1f)
    fun meterTrack(p: MacPalette): Color = black.copy(alpha = if (p.isLight) 0.1f else 0.25f)
    fun lightOverlay(p: MacPalette): Color = if (p.isLight) black.copy(alpha = LIGHT_OVERLAY_LIGHT) else white.copy(alpha = 0.08f)
    fun inputFieldBackground(p: MacPalette): Color = when (p.kind) {
        MacThemeKind.Purple -> black.copy(alpha = INPUT_PURPLE)
        MacThemeKind.Dark -> white.copy(alpha = 0.05f)
        MacThemeKind.Light -> black.copy(alpha = 0.06f)
    }

    fun dropdownTint(p: MacPalette): Color = when (p.kind) {
        MacThemeKind.Purple -> p.brandPurple.copy(alpha = DROPDOWN_PURPLE)
        MacThemeKind.Dark -> black.copy(alpha = 0.25f)
        MacThemeKind.Light -> white.copy(alpha = 0.3f)
    }

    /**
     * Light palettes get null, so callers draw no glass layer there; otherwise the gray below is
     * used at 73% alpha.
     */
    fun dropdownGlass(p: MacPalette): Color? =
        if (p.isLight) null else DROPDOWN_GLASS.copy(alpha = DROPDOWN_GLASS_OPACITY)

    /** Saturation applied to the dropdown's glass backdrop. */
    const val DROPDOWN_GLASS_SATURATION = 0.5f

    fun optionSelectedFill(p: MacPalette): Color =
        if (p.isLight) p.accentFill else p.primaryText.copy(alpha = 0.6f)
    /**
     * On non-light palettes the ink is the near-black sheet background, set against the 60%
     * primaryText fill above.
     */
    fun optionSelectedInk(p: MacPalette): Color =
        if (p.isLight) p.onFill else DETAIL_SHEET_BACKGROUND

    fun searchText(p: MacPalette): Color = if (p.isLight) SEARCH_TEXT_LIGHT else white
    fun searchIcon(p: MacPalette): Color =
        (if (p.isLight) SEARCH_ICON_LIGHT else white).copy(alpha = 0.6f)

    fun pickerTrack(p: MacPalette): Color =
        black.copy(alpha = if (p.isLight) 0.08f else 0.55f)

    /** The sliding knob of a segmented picker and its hairline edge, over [pickerTrack]. */
    fun pickerKnob(p: MacPalette): Color = if (p.isLight) white else white.copy(alpha = 0.2f)
    fun pickerKnobBorder(p: MacPalette): Color = if (p.isLight) black.copy(alpha = 0.1f) else white.copy(alpha = 0.15f)

    fun placeholder(p: MacPalette): Color =
        if (p.isLight) black.copy(alpha = 0.6f) else white.copy(alpha = 0.7f)

    val floatingShadow: Color
        get() = black.copy(alpha = 0.3f)

    /**
     * These are read only inside functions and getters, which run after the object is initialized;
     * an eagerly initialized val above that used them would see them uninitialized.
     */
    private val white: Color = MacColors.white
    private val black: Color = MacColors.black
    private val DROPDOWN_GLASS: Color = Color(83, 87, 90)
    private val SEARCH_TEXT_LIGHT: Color = Color(0xFF1C1C1E)
    private val SEARCH_ICON_LIGHT: Color = Color(0xFF3C3C43)
    /**
     * Float channels run 0..1, so this is about (15, 15, 26) in 8-bit terms.
     */
    private val DETAIL_SHEET_BACKGROUND: Color = Color(0.06f, 0.06f, 0.1f)

    private const val INPUT_PURPLE = 0.3f
    private const val DROPDOWN_PURPLE = 0.35f
    private const val DROPDOWN_GLASS_OPACITY = 0.73f
    private const val SUBTLE_BORDER_LIGHT = 0.08f
    private const val LIGHT_OVERLAY_LIGHT = 0.06f
}
