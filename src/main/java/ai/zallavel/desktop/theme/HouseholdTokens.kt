package ai.zallavel.desktop.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Metrics and colours shared by the Household screen and its setup wizard.
 */
object HouseholdTokens {
    val avatar: Dp = 34.dp // Glyph circle.
    val avatarLarge: Dp = 48.dp // Large glyph circle.
    /**
     * A 20dp glyph in the 34dp [avatar] leaves 7dp on each side.
     */
    val glyph: Dp = 20.dp // Glyph inside a circle.
    val control: Dp = 26.dp // Small inline icon button.
    val meterHeight: Dp = 4.dp // Countdown track/fill bar height.
    val dot: Dp = 8.dp // Role-color dot.
    val rosterColumn: Dp = 196.dp // Label column width.
    val emptyState: Dp = 250.dp // Minimum height of the empty/pending state.
    val fieldCompact: Dp = 190.dp // Short text fields.
    val field: Dp = 300.dp // Full-width text fields.
    val stepIcon: Dp = 80.dp // A wizard step's leading circle+glyph.
    val wizardControl: Dp = 340.dp // Wizard picker width.
    val wizardColumn: Dp = 360.dp // Wizard content column.
    val wizardColumnWide: Dp = 380.dp // Wider wizard content column.
    val codeText = 32.sp // Code digits.

    /**
     * Alphas in 0..1; light themes use the weaker value because black shows more against a light
     * background.
     */
    private const val PANEL_DARK = 0.12f
    private const val PANEL_LIGHT = 0.05f
    private const val TRACK_DARK = 0.25f
    private const val TRACK_LIGHT = 0.10f

    /** A flush inset panel: black at a quiet, theme-appropriate opacity. */
    fun panelInset(isLight: Boolean): Color = MacColors.black.copy(alpha = if (isLight) PANEL_LIGHT else PANEL_DARK)

    /** The countdown track behind the accent fill. */
    fun meterTrack(isLight: Boolean): Color = MacColors.black.copy(alpha = if (isLight) TRACK_LIGHT else TRACK_DARK)

    /** Fixed signal hues. */
    val signalYellow: Color = Color(0xFFFFD60AL)
    /**
     * Fixed colours that do not change with the light or dark theme.
     */
    val signalPurple: Color = Color(0xFFBF5AF2L)
    val signalBlue: Color = Color(0xFF0A84FFL)
    val signalGreen: Color = Color(0xFF30D158L)

    /** A signal-hue pair: surface [fill] for a filled chip and saturated [ink] for its content. */
    class ChipColors(val fill: Color, val ink: Color)

    /**
     * Each pair is a light fill with a dark ink of the same hue, so content stays readable on its
     * chip.
     */
    val chipOwner = ChipColors(fill = Color(0xFFCFEFD9L), ink = Color(0xFF0B4A24L))
    val chipYou = ChipColors(fill = Color(0xFFD8E1FFL), ink = Color(0xFF12306FL))
    val chipSameAccount = ChipColors(fill = Color(0xFFCFEFEFL), ink = Color(0xFF0A4A4AL))
    val chipInvited = ChipColors(fill = Color(0xFFFFE7C2L), ink = Color(0xFF6A3B00L))

    /**
     * Alpha fraction in 0..1, not a stroke width.
     */
    const val quietStroke = 0.22f // Inset stroke alpha.
    const val pendingMeter = 0.45f // Countdown meter fill alpha.
    /**
     * Milliseconds: 2_000 is 2 seconds.
     */
    const val copiedMillis = 2_000L // How long "copied" shows before reverting.
    /**
     * 120_000 ms is 2 minutes.
     */
    const val doneStepLingerMillis = 120_000L // How long the wizard's done step lingers.
}
