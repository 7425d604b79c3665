package ai.zallavel.desktop.theme

import androidx.compose.ui.graphics.Color

/**
 * Lists-specific colors **derived from a [MacPalette]**, so they track the
 * active theme in both light and dark.
 */
object ListsColors {

    /** Màu nền cho các nút icon tròn (action circle) */
    fun actionCircle(p: MacPalette): Triple<Color, Color, Color> {
        return if (p.isLight) {
            Triple(p.cardBackground, p.cardBackgroundElevated, p.capsuleBorder)
        } else {
            // Dark themes get black at rising alpha (0.1, 0.2, 0.3), in the same slot order as the
            // light triple.
            Triple(MacColors.black.copy(alpha = 0.1f), MacColors.black.copy(alpha = 0.2f), MacColors.black.copy(alpha = 0.3f))
        }
    }

    /** Màu chữ link (text link) */
    fun link(p: MacPalette): Color = when (p.kind) {
        // There is no else branch, so a new MacThemeKind stops this when from compiling until it
        // gets a colour.
        MacThemeKind.Purple -> Color(0xFFE0FAFF)
        MacThemeKind.Dark -> Color(0xFF03DAC6)
        MacThemeKind.Light -> Color(0xFF0066CC)
    }

    /** Đường viền phụ (subtle border) */
    fun subtleBorder(p: MacPalette): Color {
        return if (p.isLight) MacColors.black.copy(alpha = 0.08f) else MacColors.white.copy(alpha = 0.1f)
    }

    /** Đường viền nhập liệu (input border) */
    fun inputBorder(p: MacPalette): Color {
        // The light input border has almost twice the subtle border's alpha (0.15 vs 0.08). Dark
        // uses 0.1 white for both.
        return if (p.isLight) MacColors.black.copy(alpha = 0.15f) else MacColors.white.copy(alpha = 0.1f)
    }

    /** Nền thẻ poster */
    fun posterCardBackground(p: MacPalette): Color {
        // Dark poster cards are 5% white, so the backdrop shows through.
        return if (p.isLight) MacColors.white else MacColors.white.copy(alpha = 0.05f)
    }

    /** Nền khối chữ của thẻ poster. */
    fun posterCardInfoBackground(p: MacPalette): Color = when (p.kind) {
        MacThemeKind.Purple -> Color(0xFF2A2640)
        MacThemeKind.Dark -> Color(0xFF2C2C2E)
        MacThemeKind.Light -> MacColors.white
    }

    /** Mực chữ trên khối chữ của thẻ poster. */
    fun posterCardInfoInk(p: MacPalette): Color = if (p.isLight) p.primaryText else p.onFill

    /** Nền huy hiệu (badge/chip) */
    fun badgeBackground(p: MacPalette): Color {
        return if (p.isLight) MacColors.black.copy(alpha = 0.08f) else MacColors.white.copy(alpha = 0.12f)
    }

    /** Nền nút đỏ nguy hiểm (destructive) */
    fun destructiveButtonBackground(p: MacPalette): Color = when (p.kind) {
        MacThemeKind.Purple -> Color(0xFFB33B3B)
        MacThemeKind.Dark -> Color(0xFFB34455)
        MacThemeKind.Light -> Color(0xFFC62828)
    }

    /** Mực chữ màu nhấn (accent ink) */
    fun accentInk(p: MacPalette): Color = if (p.isLight) p.accentFill else MacColors.accentInk

    /** Màu xanh lá (systemGreen) được làm tối đủ để chữ trắng đọc rõ (joins fill) */
    fun joinsFill(): Color = MacColors.fillUnderWhite(MacColors.systemGreen)

    /** Lớp phủ panel (panel tint) */
    fun panelTint(p: MacPalette): Color = when (p.kind) {
        MacThemeKind.Purple -> p.brandPurple.copy(alpha = 0.35f)
        MacThemeKind.Dark -> MacColors.black.copy(alpha = 0.25f)
        MacThemeKind.Light -> MacColors.white.copy(alpha = 0.3f)
    }

    /** Lớp phủ dày (dense tint) */
    fun denseTint(p: MacPalette): Color = when (p.kind) {
        // Purple and Dark double their panelTint alpha (0.35 to 0.7, 0.25 to 0.5). Light uses the
        // card background instead.
        MacThemeKind.Purple -> p.brandPurple.copy(alpha = 0.7f)
        MacThemeKind.Dark -> MacColors.black.copy(alpha = 0.5f)
        MacThemeKind.Light -> p.cardBackground
    }
}
