package ai.zallavel.desktop.theme

import androidx.compose.ui.graphics.Color

object NamingFoldersColors {

  private val white = MacColors.white
  private val black = MacColors.black

  private val BadgeInkLight = Color(0xFF1C1C1E)
  private val YellowOnPurple = Color(0xFFFFEE99)
  private val RedLight = Color(0xFFA82025)
  private val OrangeLightMode = Color(0xFFFF9500)
  private val YellowDarkMode = Color(0xFFFFD60A)

  private val QuickPurple = Color(0xFF0D2137)
  private val QuickTeal = Color(0xFF03DAC6)
  private val QuickDeepTeal = Color(0xFF018786)
  private val QuickSlate = Color(0xFF7B68EE)
  private val QuickViolet = Color(0xFF8B5FCF)

  /**
   * Light mode darkens with translucent black; otherwise translucent white lightens.
   */
  fun subtleBorder(p: MacPalette) =
      if (p.isLight) black.copy(alpha = 0.08f) else white.copy(alpha = 0.1f)

  fun strongBorder(p: MacPalette) =
      if (p.isLight) black.copy(alpha = 0.25f) else white.copy(alpha = 0.4f)

  fun mediumOverlay(p: MacPalette) =
      if (p.isLight) black.copy(alpha = 0.08f) else white.copy(alpha = 0.12f)

  fun strongOverlay(p: MacPalette) =
      if (p.isLight) black.copy(alpha = 0.12f) else white.copy(alpha = 0.2f)

  fun mediumBorder(p: MacPalette) =
      if (p.isLight) black.copy(alpha = 0.15f) else white.copy(alpha = 0.2f)

  fun inputBorder(p: MacPalette) =
      if (p.isLight) black.copy(alpha = 0.15f) else white.copy(alpha = 0.1f)

  /**
   * The glass colors ignore the palette and are the same in every theme.
   */
  fun glassButtonFill(hovered: Boolean) =
      white.copy(alpha = if (hovered) 0.15f else 0.10f)
  val glassButtonEdge get() = white.copy(alpha = 0.20f)
  val glassButtonRing get() = black.copy(alpha = 0.50f)

  val glassCapsuleEdge get() = black.copy(alpha = 0.30f)

  val glassOnWindowLift get() = white.copy(alpha = 0.04f)

  /**
   * Hover lowers the black alpha from 0.10 to 0.05, the opposite of glassButtonFill, where hover
   * raises white from 0.10 to 0.15.
   */
  fun glassOnCardFill(hovered: Boolean) =
      black.copy(alpha = if (hovered) 0.05f else 0.10f)

  fun previewBackground(p: MacPalette) =
      if (p.isLight) black.copy(alpha = 0.04f) else white.copy(alpha = 0.05f)

  /** Divider line. */
  fun themeDivider(p: MacPalette) =
      if (p.isLight) black.copy(alpha = 0.24f) else white.copy(alpha = 0.28f)

  /**
   * Same value as BadgeInkLight but a separate literal; editing one does not change the other.
   */
  fun iconAccent(p: MacPalette) = if (p.isLight) Color(0xFF1C1C1E) else white

  /**
   * Shares mediumOverlay, so changing that overlay also changes badges.
   */
  fun badgeBackground(p: MacPalette) = mediumOverlay(p)

  fun badgeForeground(p: MacPalette) =
      if (p.isLight) BadgeInkLight else white

  fun pillBackgroundInactive(p: MacPalette) =
      (if (p.isLight) black else white).copy(alpha = 0.06f)

  fun pillBorderInactive(p: MacPalette) =
      if (p.isLight) black.copy(alpha = 0.15f) else white.copy(alpha = 0.10f)

  fun tokenInactive(p: MacPalette) =
      if (p.isLight) black.copy(alpha = 0.60f) else p.wash(0.15f)

  /**
   * Only Purple overrides the palette's warning color.
   */
  fun warningText(p: MacPalette) =
      if (p.kind == MacThemeKind.Purple) YellowOnPurple else p.iconWarning

  /** Destructive action. */
  fun trashFill(p: MacPalette) =
      if (p.isLight) RedLight else MacColors.systemRed

  fun infoPaneIcon(p: MacPalette) =
      if (p.isLight) OrangeLightMode else YellowDarkMode

  /**
   * No else branch, so adding a MacThemeKind fails to compile here and in the other quick-setup
   * functions until each case is handled.
   */
  fun infoPaneBackground(p: MacPalette) = when (p.kind) {
      MacThemeKind.Light -> OrangeLightMode.copy(alpha = 0.10f)
      MacThemeKind.Dark -> white.copy(alpha = 0.08f)
      MacThemeKind.Purple -> white.copy(alpha = 0.12f)
  }

  fun quickSetupBackground(p: MacPalette) = when (p.kind) {
      MacThemeKind.Light -> QuickDeepTeal.copy(alpha = 0.12f)
      MacThemeKind.Dark -> QuickTeal.copy(alpha = 0.15f)
      MacThemeKind.Purple -> QuickPurple.copy(alpha = 0.4f)
  }

  fun quickSetupBorder(p: MacPalette) = when (p.kind) {
      MacThemeKind.Light -> QuickDeepTeal.copy(alpha = 0.4f)
      MacThemeKind.Dark -> QuickTeal.copy(alpha = 0.5f)
      MacThemeKind.Purple -> QuickPurple.copy(alpha = 0.9f)
  }

  /**
   * Only Light follows the palette accent; Dark and Purple use fixed colors.
   */
  fun quickSetupSelectedBorder(p: MacPalette) = when (p.kind) {
      MacThemeKind.Light -> p.accent
      MacThemeKind.Dark -> QuickViolet
      MacThemeKind.Purple -> QuickSlate
  }

  fun quickSetupSelectedFill(p: MacPalette) = when (p.kind) {
      MacThemeKind.Light -> p.accent.copy(alpha = 0.15f)
      MacThemeKind.Dark -> QuickViolet.copy(alpha = 0.20f)
      MacThemeKind.Purple -> QuickSlate.copy(alpha = 0.25f)
  }
}
