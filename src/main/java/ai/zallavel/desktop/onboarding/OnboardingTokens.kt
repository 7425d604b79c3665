package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The onboarding wizard's own scale of sizes and opacities.
 */
object OnboardingTokens {
  // ── Sizes ──────────────────────────────────────────────────────────────────────────────

  val d8 = MacTokens.Dimension.d8

  val d14 = 14.dp

  val d16 = MacTokens.Dimension.d16

  /**
   * Follows MacTokens.IconSize.xl, not a fixed 24 dp.
   */
  val d24 = MacTokens.IconSize.xl

  val d28 = 28.dp

  val d36 = 36.dp

  val d48 = 48.dp

  val d80 = 80.dp

  val d100 = 100.dp

  val d140 = 140.dp

  val d340 = 340.dp

  val companionColumn = 292.dp

  val d480 = 480.dp

  val d500 = 500.dp

  val d520 = 520.dp

  val d550 = 550.dp

  val d600 = 600.dp

  /**
   * Tracks d520 rather than holding its own value.
   */
  val descriptionMeasure = d520

  val stackColumn = 600.dp

  val stackPicker = 270.dp

  val stackServerPicker = 190.dp

  val pageCopy = 520.dp

  val pageColumn = 550.dp

  val pageButton = 260.dp

  val buttonMinimum = 100.dp

  /** The panel's inset on each side; the panel size subtracts it once per edge. */
  private val PANEL_INSET = 41.dp
  /**
   * Each dimension loses 41 dp twice, 82 dp in all; the height starts from the window height plus
   * the titlebar.
   */
  val panelWidth = MacTokens.Window.mainWidth - PANEL_INSET * 2
  val panelHeight = MacTokens.Window.mainHeight + MacTokens.Window.titlebarHeight - PANEL_INSET * 2

  val panelShadowRadius = 30.dp
  val panelShadowY = 15.dp

  val surroundBlur = 20.dp

  const val surroundTint = 0.50f

  val footerGap = MacTokens.Spacing.md

  // ── Opacities ──────────────────────────────────────────────────────────────────────────

  const val faint = 0.03f
  const val tile = 0.05f
  const val card = 0.08f

  const val cardWash = 0.06f

  const val dot = 0.30f

  const val pageDot = 0.50f
  /**
   * Aliases dot, so changing dot changes this too.
   */
  const val pageDotLight = dot

  const val quiet = 0.40f
  const val hint = 0.45f
  const val muted = 0.50f

  const val subtle = 0.55f
  const val soft = 0.60f
  const val body = 0.70f

  const val strongBody = 0.75f
  const val strong = 0.80f
  const val lead = 0.85f

  /** Spinner sizes. */
  val smallSpinner = MacTokens.IconSize.base
  /**
   * OnboardingSpinner derives stroke width and spoke lengths from its size, so these set its whole
   * scale.
   */
  val spinner = MacTokens.IconSize.xxl
}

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
