package ai.zallavel.desktop.theme

import androidx.compose.ui.graphics.Color

/**
 * Hub colors that diverge from the plain macOS system tints or differ
 * between the Light, Purple and Dark themes.
 */
object HubColors {
    private val white: Color = MacColors.white
    private val black: Color = MacColors.black

    private val GREEN_DEEP = Color(0xFF176B2C) // systemGreen replacement on light backgrounds
    private val RED_DEEP = Color(0xFFA82025) // systemRed replacement on light backgrounds
    private val TEAL_DEEP = Color(0xFF00635B)
    private val TEAL_SYSTEM = Color(0xFF40C8E0)
    private val YELLOW_ON_PURPLE = Color(0xFFFFEE99) // retry-pending text on a purple surface
    private val FILTER_MENU_PURPLE = Color(0xFF3D2066)
    private val SURFACE_DARK = Color(0xFF2A2A2A) // header background, filter menus
    private val SURFACE_LIGHT = Color(0xFFF2F2F7) // header background, filter menus
    private val SELECTION_PURPLE = Color(0xFF64E6DC)
    private val SELECTION_DARK = Color(0xFFBB86FC)
    private val SELECTION_LIGHT = Color(0xFF6200EE)
    private val MATERIAL_DARK = Color(0xFF2B2140)

    /**
     * Each signal color depends only on p.isLight, not on kind: the deep variant on light
     * palettes, the brighter system tint otherwise.
     */
    fun signalGreen(p: MacPalette): Color =
        if (p.isLight) GREEN_DEEP else MacColors.systemGreen
    fun signalRed(p: MacPalette): Color =
        if (p.isLight) RED_DEEP else MacColors.systemRed
    fun signalOrange(p: MacPalette): Color =
        if (p.isLight) MacColors.lightOrange else MacColors.systemOrange
    fun signalTeal(p: MacPalette): Color =
        if (p.isLight) TEAL_DEEP else TEAL_SYSTEM

    /**
     * This when covers every MacThemeKind, so a new kind stops compilation here and in the other
     * kind-based functions until it gets a color.
     */
    fun retryPendingText(p: MacPalette): Color = when (p.kind) {
        MacThemeKind.Light -> MacColors.lightOrange
        MacThemeKind.Purple -> YELLOW_ON_PURPLE
        MacThemeKind.Dark -> HubTokens.Swatch.retryPending
    }

    fun filterMenuBackground(p: MacPalette): Color = when (p.kind) {
        MacThemeKind.Light -> SURFACE_LIGHT
        MacThemeKind.Purple -> FILTER_MENU_PURPLE
        MacThemeKind.Dark -> SURFACE_DARK
    }

    fun headerBackground(p: MacPalette): Color = when (p.kind) {
        MacThemeKind.Light -> SURFACE_LIGHT
        // Only Purple uses a translucent header, 12% white over whatever lies beneath; Light and
        // Dark are opaque.
        MacThemeKind.Purple -> white.copy(alpha = 0.12f)
        MacThemeKind.Dark -> SURFACE_DARK
    }

    fun glassFill(p: MacPalette): Color = if (p.isLight) white else black.copy(alpha = 0.1f)
    fun glassStroke(p: MacPalette): Color = black.copy(alpha = if (p.isLight) 0.15f else 0.4f)
    fun material(p: MacPalette): Color =
        if (p.isLight) white.copy(alpha = 0.8f) else MATERIAL_DARK.copy(alpha = 0.8f)

    fun selectionHighlight(p: MacPalette): Color = when (p.kind) {
        MacThemeKind.Light -> SELECTION_LIGHT.copy(alpha = 0.12f)
        // Only Purple uses an opaque selection color; Light and Dark tint at 12% and 24% alpha.
        MacThemeKind.Purple -> SELECTION_PURPLE
        MacThemeKind.Dark -> SELECTION_DARK.copy(alpha = 0.24f)
    }

    fun secondaryInk(p: MacPalette): Color =
        if (p.isLight) black.copy(alpha = 0.6f) else white.copy(alpha = 0.55f)

    /**
     * Same values as HubSheetColors.placeholder.
     */
    fun placeholder(p: MacPalette): Color =
        if (p.isLight) black.copy(alpha = 0.6f) else white.copy(alpha = 0.7f)

    /** Black overlay at the given opacity. */
    fun scrim(opacity: Float): Color = black.copy(alpha = opacity)

    val iconPrimaryLight: Color
        get() = black
}
