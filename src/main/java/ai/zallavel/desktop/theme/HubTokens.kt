package ai.zallavel.desktop.theme

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Named design tokens for the features/hub surface. Each value the hub
 * screen draws with lives here as a named constant.
 */
object HubTokens {

    /** 0.8 — particle grow-in from a small scale to full size on appear. */
    const val enterScale = 0.8f

    /**
     * Float components run from 0 to 1 in sRGB, and alpha defaults to fully opaque.
     */
    object Swatch {
        /** Pastel accent palette. */
        val pastelGreen: Color = Color(0.6f, 0.9f, 0.7f)
        val pastelBlue: Color = Color(0.6f, 0.75f, 0.95f)
        val pastelPink: Color = Color(0.9f, 0.7f, 0.8f)
        val pastelGold: Color = Color(0.95f, 0.75f, 0.4f)

        /** Red used for the offline cloud glyph and its error override. */
        val offlineRed: Color = Color(0.85f, 0.35f, 0.35f)

        /** Warm coral for the "out of top-ups" warning banner tint. */
        val warningCoral: Color = Color(0.95f, 0.45f, 0.35f)

        /** Soft violet for the "this month" stat tint. */
        val softPurple: Color = Color(0.85f, 0.65f, 1.0f)

        // Per-language badge swatches, fixed per language.
        val langRussian: Color = Color(0.85f, 0.55f, 0.55f)
        val langFrench: Color = Color(0.55f, 0.7f, 0.9f)
        val langGerman: Color = Color(0.9f, 0.8f, 0.45f)
        val langSpanish: Color = Color(0.9f, 0.65f, 0.4f)
        val langItalian: Color = Color(0.55f, 0.8f, 0.55f)
        val langKorean: Color = Color(0.75f, 0.6f, 0.85f)
        val langChinese: Color = Color(0.85f, 0.5f, 0.5f)
        val langPortuguese: Color = Color(0.5f, 0.8f, 0.65f)
        val langHindi: Color = Color(0.9f, 0.7f, 0.35f)
        val langArabic: Color = Color(0.55f, 0.75f, 0.6f)
        val langOther: Color = Color(0.7f, 0.7f, 0.8f)

        /** Amber wash for the "will retry automatically" informational banner. */
        val retryPending: Color = Color(1.0f, 0.75f, 0.35f)

        /** 0x8E8E93 — neutral secondary ink shared by the unselected list cell
         * (text + glyph) and the filter-pill content. */
        val neutral: Color = Color(0xFF8E8E93)
    }

    object Dimension {
        /** Setup/Ready header row height. */
        val headerHeight = 32.dp

        /** Square filter-bar trigger buttons (filter funnel + list/tiles toggle). */
        val filterButton = 40.dp

        /** Content-frame box for the filter-bar glyphs. */
        val filterGlyphBox = 18.dp

        /** Fixed search-field width in the FilterBar. */
        val searchFieldWidth = 180.dp

        /** Fixed Language-filter-menu width (both FilterKind variants). */
        val filterMenuWidth = 220.dp

        /** Trailing cluster of the Tiles top bar (Setup link + Use another). */
        val topBarTrailingWidth = 280.dp

        /** Inter-row spacing inside the filter-bar caption column + menu column. */
        val filterMenuColumn = 16.dp

        /** Trailing spacer inside the parent list row-stack (clears the floating bar). */
        val rowsBottomSpacer = 100.dp

        /** Matching inset for the Tile-mode ScrollView so the last row clears the
         * floating button bar even at empty state. */
        val floatingButtonClearance = 80.dp

        /** Giant icon size. */
        val giantIcon = 80.dp

        /** Heavy dashed border widths. */
        val heavyBorder = 4.dp

        /** Dash on/off lengths. */
        val dashOn = 20.dp
        /**
         * One dash cycle spans 35 dp, with 20 dp drawn and a 15 dp gap.
         */
        val dashOff = 15.dp

        /** Insets that nudge the accent selection strip off the cell edges. */
        val selectionInsetH = 1.dp
        /**
         * The vertical inset is twice the horizontal one.
         */
        val selectionInsetV = 2.dp

        /** Leading edge of search-field icon. */
        val searchLeading = 12.dp

        /** Empty-state magnifying-glass icon size. */
        val emptyStateIcon = 48.dp
    }

    /**
     * Fractions from 0 to 1, applied as alpha multipliers on a colour.
     */
    object Opacity {
        /** 0.85 — pills / cloud glyphs at rest (prominent but not fully opaque). */
        const val prominent = 0.85f

        /** 0.16 — filter-pill background fill. */
        const val chipFill = 0.16f

        /** 0.28 — filter-pill border tint. */
        const val chipStroke = 0.28f

        /** 0.65 — optional low-resting opacity for the offline cloud/pill. */
        const val offlinePillRest = 0.65f

        /** 0.55 — the recessive secondary column ink. */
        const val secondaryInkDark = 0.55f

        /** Selection-background alphas, split per theme by the call site. */
        const val selectionDark = 0.24f
        /**
         * Light mode uses half the dark-mode selection alpha.
         */
        const val selectionLight = 0.12f

        const val glassLightStroke = 0.15f
        /**
         * Alpha of the black light-mode float shadow whose blur and offset are
         * Shadow.glassLightRadius and glassLightY.
         */
        const val glassLightShadow = 0.08f
    }

    /**
     * Each radius pairs with the Y offset declared right after it, and a positive Y pushes the
     * shadow downward.
     */
    object CornerRadius {
        val lg = 16.dp
    }

    object Shadow {
        /** Floating button bar drop shadow. */
        val floatingBarRadius = 10.dp
        val floatingBarY = 5.dp

        /** Filter menu popover shadow. */
        val filterMenuRadius = 12.dp
        val filterMenuY = 6.dp

        /** Drop-glyph shadow. */
        val dropGlyphRadius = 4.dp
        val dropGlyphY = 2.dp

        /** Drop-text shadow paired with the glyph. */
        val dropTextRadius = 2.dp
        val dropTextY = 1.dp

        /** Default float shadow in light mode (black at [Opacity.glassLightShadow]). */
        val glassLightRadius = 3.dp
        val glassLightY = 1.dp
    }

    object Motion {
        /** Pulse timing in milliseconds: half period and full loop. */
        const val pulseHalf = 1000
        /**
         * loop is exactly twice pulseHalf: 1000 ms out plus 1000 ms back.
         */
        const val loop = 2000

        /** The startup grace window (ms) during which the Error offline-takeover is
         * suppressed so a cold launch never flashes the offline screen. */
        const val startupGraceMillis = 30_000L

        /**
         * 2π at Float precision. With Compose's implicit unit mass, the stiffness it feeds gives
         * an undamped period equal to the response in seconds.
         */
        private const val TWO_PI = 6.2831855f

        /** Response (perceived duration) + damping-fraction per named motion. */
        private const val RESPONSE_03 = 0.30f
        /**
         * Names spell out the value: RESPONSE_035 is 0.35 s and DAMP_0825 is a ratio of 0.825.
         * Every damping here is below 1, so every named motion may overshoot slightly.
         */
        private const val RESPONSE_035 = 0.35f
        private const val RESPONSE_04 = 0.40f
        private const val RESPONSE_055 = 0.55f
        private const val DAMP_0825 = 0.825f
        private const val DAMP_07 = 0.70f
        private const val DAMP_08 = 0.80f
        private const val DAMP_085 = 0.85f
        private const val DAMP_088 = 0.88f

        /**
         * Compose's spring() takes a stiffness, not a duration, so the response is converted
         * first. A damping ratio below 1 lets the spring overshoot, and the lower it is, the more
         * bounce.
         */
        private fun <T> springOf(response: Float, damping: Float): FiniteAnimationSpec<T> {
            return spring(
                dampingRatio = damping,
                stiffness = stiffness(response),
            )
        }

        /** k = (2π / response)². */
        private fun stiffness(response: Float): Float {
            // The response must be positive, because 0 gives an infinite stiffness. For example,
            // 0.30 gives ω ≈ 20.94 and k ≈ 438.6, while 0.55 gives ω ≈ 11.42 and k ≈ 130.5.
            val omega = TWO_PI / response
            return omega * omega
        }

        /** List/Tiles toggle and other quick taps. */
        fun <T> tap(): FiniteAnimationSpec<T> = springOf(RESPONSE_03, DAMP_07)

        /** Filter show / hide slides. */
        fun <T> filterToggle(): FiniteAnimationSpec<T> = springOf(RESPONSE_035, DAMP_085)

        /** Cell expand / collapse. */
        fun <T> expand(): FiniteAnimationSpec<T> = springOf(RESPONSE_04, DAMP_07)

        /** Status-banner slide. */
        fun <T> banner(): FiniteAnimationSpec<T> = springOf(RESPONSE_04, DAMP_08)

        /** Filter-menu choice press. */
        fun <T> menuChoice(): FiniteAnimationSpec<T> = springOf(RESPONSE_03, DAMP_088)

        /** Settle-in: entrance bloom. */
        fun <T> settle(): FiniteAnimationSpec<T> = springOf(RESPONSE_055, DAMP_0825)
    }
}
