package ai.zallavel.desktop.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Canonical macOS design tokens.
 *
 * **Rule:** no composable may hard-code a spacing, size, opacity, duration, or
 * stroke width. Every numeric value in the app must resolve to one of these
 * tokens. If a value is missing, add it here rather than improvising inline.
 *
 * Duration tokens honour `reduceMotion`: [Motion.duration] returns
 * `0` (an effectively instant transition) when the user has requested reduced
 * motion.
 */
object MacTokens {
    /** Text styles, reachable as MacTokens.Type (or .Font) beside the raw sizes. */
    val Type: MacType get() = MacType
    val Font: MacType get() = MacType

    /** 2/4-pt grid. */
    object Spacing {
        /**
         * Every step is a multiple of 2. The Plus steps (6, 10, 14) fill the gaps between the 4-pt
         * steps.
         */
        val xxs: Dp = 2.dp
        val xs: Dp = 4.dp
        val xsPlus: Dp = 6.dp
        val sm: Dp = 8.dp
        val smPlus: Dp = 10.dp
        val md: Dp = 12.dp
        val mdPlus: Dp = 14.dp
        val base: Dp = 16.dp
        val lg: Dp = 20.dp
        val xl: Dp = 24.dp
        val xlPlus: Dp = 28.dp
        val xxl: Dp = 32.dp
        val xxxl: Dp = 40.dp
        val xxxxl: Dp = 48.dp
    }

    /**
     * Standard icon sizes. 16 (the **base**) is the default body icon size; the
     * rest are tokenized off it.
     */
    object IconSize {
        val micro: Dp = 8.dp // small indicators / chevrons / the drill-in caret
        val xs: Dp = 10.dp // captions, status text
        val xsPlus: Dp = 11.dp // sub-callout captions
        val sm: Dp = 12.dp // compact glyphs
        /**
         * The odd sizes 11, 13, 15 and 17 fall between the even steps, so not every icon size is
         * on the 2-pt grid.
         */
        val smPlus: Dp = 13.dp // between sm and md (e.g. compact nav glyphs)
        val md: Dp = 14.dp // standard small icons
        val mdLarge: Dp = 15.dp // the compact nav section header icon
        val base: Dp = 16.dp // default body icon
        val row: Dp = 17.dp // row icons in the agents matrix
        val mdPlus: Dp = 18.dp // list status glyphs / spinners
        val lg: Dp = 20.dp // top-nav / header icons
        val xl: Dp = 24.dp // prominent glyphs
        val xlPlus: Dp = 26.dp // hero chevrons
        val xxl: Dp = 32.dp // modal progress / large status
        val display: Dp = 40.dp // empty-state circle glyphs
    }

    /**
     * Type ramp. Sizes mirror the Mac system font ladder in points (1pt ≈ 1dp on
     * the 1x desktop target). Resolve into a `TextStyle` with the matching
     * `fontWeight` at the call site, e.g.
     * `MacTokens.FontSize.headline.let { TextStyle(fontSize = it, fontWeight = FontWeight.SemiBold) }`.
     */
    object FontSize {
        val largeTitle: TextUnit = 26.sp // .largeTitle.bold (agent display name)
        val title1: TextUnit = 22.sp // .title (empty-state heading)
        val title2: TextUnit = 17.sp // .title2.bold (sign-in heading)
        val title3: TextUnit = 15.sp // .title3 / .body.bold (detail section zone)
        /**
         * title3, cardTitle and sidebarRow are all 15 today. They are kept as separate tokens so
         * each can change without moving the others.
         */
        val cardTitle: TextUnit = 15.sp // .body.semibold (agents matrix card display name)
        val headline: TextUnit = 13.sp // .headline / bodyMedium headline
        val sidebarRow: TextUnit = 15.sp // matrix sidebar filter row label
        /**
         * Same size as headline, and subheadline equals caption at 11. Distinct names let them
         * diverge later.
         */
        val body: TextUnit = 13.sp // .body
        val callout: TextUnit = 12.sp // .callout / bodySmall
        val subheadline: TextUnit = 11.sp // .subheadline
        val caption: TextUnit = 11.sp // .caption2 / labelSmall
        val footnote: TextUnit = 10.sp // .footnote (secondary notes under a control)
        val micro: TextUnit = 9.sp // tiny badge counters
    }

    /** Corner radii, in dp. */
    object Corner {
        val xs: Dp = 4.dp
        val sm: Dp = 6.dp
        val base: Dp = 8.dp
        val smPlus: Dp = 10.dp
        val md: Dp = 12.dp
        val mdPlus: Dp = 14.dp
        val lg: Dp = 16.dp
        val lgPlus: Dp = 20.dp
        val xl: Dp = 24.dp
        val session: Dp = 10.dp // glass text buttons (smPlus)
    }

    /**
     * Radii by role. Each resolves to a [Corner] step, except the capsule roles, whose radius is
     * far past half of any control height.
     */
    object Radius {
        val tight: Dp = Corner.xs        // compact row highlight
        val control: Dp = Corner.sm      // icon-button hover halo
        val button: Dp = Corner.base     // rectangular buttons
        val full: Dp = 999.dp            // capsule
        val pill: Dp = 999.dp            // capsule
    }

    /** Borderless icon buttons (e.g. the trash button): tap target and glyph. */
    val iconButtonSize: Dp = 28.dp   // same as Chrome.inlineCloseDiameter
    val iconButtonGlyph: Dp = 16.dp  // IconSize.base

    /** Stroke widths, in dp. */
    object Border {
        val thin: Dp = 0.5.dp
        val base: Dp = 1.dp
        val medium: Dp = 1.5.dp
        val thick: Dp = 2.dp
    }

    /**
     * Animation durations in **milliseconds**. Use [Motion.duration] to apply
     * reduce-motion handling rather than the raw value.
     */
    object Motion {
        /**
         * Values are Int milliseconds. The trailing comments give the same value in seconds.
         */
        const val instant = 100 // 0.10
        const val fast = 150 // 0.15
        const val quick = 200 // 0.20
        const val standard = 250 // 0.25
        const val slow = 300 // 0.30
        const val gentle = 400 // 0.40
        const val pulse = 1_200 // 1.20
        /**
         * duration() returns this whenever reduceMotion is true. For example, duration(standard,
         * true) is 0 and duration(standard, false) is 250.
         */
        const val none = 0 // 0.00 — effectively instant

        // Spring parameters for spring-based transitions.
        const val springDamping = 0.7f
        const val springStiffness = 438.6f

        /** Base duration when motion is allowed, otherwise instant. */
        fun duration(base: Int, reduceMotion: Boolean): Int =
            if (reduceMotion) none else base
    }

    /**
     * Alpha levels. Use the token instead of a raw float so the shared values
     * stay consistent.
     */
    object Opacity {
        const val faint = 0.04f       // header glass wash (Opacity.faint)
        const val subtle = 0.05f      // dark-theme glass wash / hover wash
        const val hint = 0.08f        // row hover
        const val light = 0.10f       // local-mode accent chip / 10% section wash
        const val overlayMedium = 0.12f  // error wash / status fill
        const val medium = 0.15f      // API tag wash / primary-button pressed fill
        /**
         * This list is not in strict alpha order. chrome (0.14) and chromeStroke (0.16) fall on
         * either side of medium (0.15).
         */
        const val chrome = 0.14f      // shell-composition chrome scrims / hairlines / sheet affordances
        const val chromeStroke = 0.16f // centered-prompt tile stroke alpha / quiet glyph dividers
        const val emphasis = 0.20f    // selected-row / focus-ring stroke
        const val shadow = 0.25f      // drop-shadow tint / line accents
        const val secondary = 0.30f   // secondary button border
        const val soft = 0.40f        // soft border / disabled fill
        const val half = 0.50f        // disabled border / dividers
        const val pulseMin = 0.60f    // loading pulse low stop
        const val dimmed = 0.70f      // tertiary-label dim
        const val strong = 0.80f      // hover border
        const val solid = 0.90f       // opaque-ish accent
        const val ink = 0.95f         // primary-surface fill alpha (high contrast)

        // Scaled contrast floors for LIGHT mode. These multiply an existing
        // ink/wash alpha AND clamp to a safe minimum so source-over compositing
        // never makes a translucent value invisible on the near-white substrate.
        const val lightInkFloor = 0.60f   // floor for primary `ink` in light mode
        /**
         * Multiplies the subtle wash in light mode: 0.05 × 0.75 = 0.0375.
         */
        const val lightWashScale = 0.75f  // scale for glass `subtle` wash in light mode
        const val lightPanel = 0.70f      // floor for the light `panelStrong` fill

        // Text-scroll edge visibility. Controls how strongly the top/bottom
        // scroll-fade veils hide clipped edge text.
        const val scrim = 0.35f
    }

    /** Drop-shadow geometry. */
    object Shadow {
        val radius: Dp = 8.dp
        val radiusLarge: Dp = 16.dp
        val y: Dp = 4.dp
        val yLarge: Dp = 8.dp
    }

    /** Native tray context-menu geometry. */
    object TrayMenu {
        val width: Dp = 220.dp
        val rowHeight: Dp = 32.dp
        val subtitledRowHeight: Dp = 44.dp
        val checkColumn: Dp = 32.dp
        val inset: Dp = 4.dp
        val separatorGap: Dp = 4.dp
    }

    /** Desktop window geometry. */
    object Window {
        /**
         * With the 248-dp sidebar, the 1000-dp window leaves 752 dp. That fits the 680-dp
         * noticeMaxWidth.
         */
        val mainWidth: Dp = 1000.dp
        val mainHeight: Dp = 700.dp
        val titlebarHeight: Dp = 32.dp
        val sidebarWidth: Dp = 248.dp
        val sidebarInset: Dp = 8.dp
        val frameInset: Dp = 16.dp
        val titleTop: Dp = 32.dp
        val noticeMaxWidth: Dp = 680.dp
        val noticeBottomInset: Dp = 94.dp
        /**
         * Equal to Modal.logsWidth (600). The two are separate literals.
         */
        val logsMinWidth: Dp = 600.dp
        val logsMinHeight: Dp = 400.dp
    }

    /** Overlay caption buttons mirror macOS titlebar restraint rather than Windows defaults. */
    object Caption {
        val buttonWidth: Dp = 46.dp
        val glyph: Dp = 10.dp
        val glyphStroke: Dp = 1.dp
        const val hoverOpacity: Float = 0.10f
        const val disabledOpacity: Float = 0.36f
    }

    /**
     * Button geometry + tactile metrics: height/min-width tiers and the press
     * bounce (scale 0.95).
     */
    object Button {
        val standardHeight: Dp = 44.dp
        val standardMinWidth: Dp = 100.dp
        val compactHeight: Dp = 36.dp
        /**
         * The minimum width equals the height, so an icon-only compact button is at least square.
         */
        val compactMinWidth: Dp = 44.dp
        val smallHeight: Dp = 32.dp
        val smallMinWidth: Dp = 80.dp
        /**
         * A 44-dp standard button shrinks to about 41.8 dp while pressed.
         */
        const val pressedScale = 0.95f
        val borderedSmallHeight: Dp = 22.dp
    }

    /** Header circle + inline croppable-field close buttons (the X close disc). */
    object Chrome {
        val circleDiameter: Dp = 40.dp    // matrix/detail headers
        val circleChevron: Dp = 14.dp     // X + circled glyphs
        val closeGlyph: Dp = 20.dp        // the cancel/stop circled X in headers + logs modal
        val inlineCloseDiameter: Dp = 28.dp // crop-field / browser-rail close buttons
        val inlineCloseGlyph: Dp = 12.dp
        val pillChevron: Dp = 17.dp       // bordered-pill chevron glyph
        const val listAnimationMs = 250   // Motion.standard — row fade as a list grows or shrinks
    }

    /** Always-visible window scrollers. */
    object Scroller {
        val thickness: Dp = 11.dp
        const val knobOpacity: Float = 0.57f
        val minHeight: Dp = 32.dp
        val inset: Dp = 3.dp
    }

    /** Glass surfaces. */
    object Glass {
        val blur: Dp = 20.dp
    }

    /** Matrix glass panel + settings-detail bordered-card metrics. */
    object Settings {
        val rowHeight: Dp = 40.dp        // tallest shared control row
        val rowIconSlot: Dp = 24.dp      // the leading icon/swatch column in a control row
        /**
         * Equal to Settings.rowIconSlot (24). The two are independent tokens.
         */
        val cardIconColumn: Dp = 24.dp   // the bordered card's per-row icon column
        /**
         * Unlike its neighbours, this refers to the Spacing token, so it tracks Spacing.md (12).
         */
        val cardInset: Dp = Spacing.md   // the card's padding inset
        val rowSpacing: Dp = 4.dp        // control-row vertical spacing
        val listInset: Dp = 8.dp         // page-level list vertical inset
        /**
         * 22 is Spacing.lg (20) plus Spacing.xxs (2), written as a literal, so a change to either
         * token leaves this value unchanged.
         */
        val contentInset: Dp = 22.dp     // 20pt page + 2pt right-edge shadow room
        /**
         * Keep this equal to Scroller.inset (3) + Scroller.thickness (11) + Spacing.xs (4) = 18.
         * It is a literal, so it will not follow changes to those tokens.
         */
        val scrollerReserve: Dp = 18.dp  // 3pt inset + 11pt scroller + 4pt gap, reserved at the list
    }

    /**
     * The fixed Settings stepper geometry: the −/+ buttons and value box are one
     * rigid unit with fixed width+height. There is one regular geometry and one
     * compact geometry.
     */
    object Stepper {
        /**
         * The stepper is one rigid unit, so its width is at least 28 + 48 + 28 = 104. The compact
         * form is at least 20 + 24 + 20 = 64.
         */
        val regularButtonWidth: Dp = 28.dp
        val regularButtonHeight: Dp = 28.dp
        val regularChevron: Dp = 10.dp
        val regularValueMinWidth: Dp = 48.dp
        val compactButtonWidth: Dp = 20.dp
        val compactButtonHeight: Dp = 24.dp
        val compactChevron: Dp = 8.dp
        val compactValueMinWidth: Dp = 24.dp
    }

    /** Modal sheet width/height tiers (centered modal windows). */
    object Modal {
        val mediumWidth: Dp = 480.dp     // filter picker / provider picker sheets
        val mediumHeight: Dp = 600.dp
        val largeWidth: Dp = 600.dp      // nested-log sheets
        val largeHeight: Dp = 700.dp
        val logsWidth: Dp = 600.dp       // setup / runtime logs floating modal
        val confirmWidth: Dp = 440.dp    // confirm modal
        /**
         * Same value as Spacing.xl, but stored as a literal. Changing Spacing.xl does not move
         * modal padding.
         */
        val padding: Dp = 24.dp          // Spacing.xl — every modal column's inset
        val updateWidth: Dp = 520.dp     // Windows update-review sheet
        val updateNotesHeight: Dp = 240.dp
        val updateIcon: Dp = 56.dp
    }

    /** Icon stroke metrics. */
    object Glyph {
        const val regularStroke = 1.7f
        const val semiboldStroke = 2.2f
        const val boldStroke = 2.6f
        /**
         * With boxScale 1.2, a 24-unit glyph draws in a 28.8-unit box. Stroke widths are tuned to
         * this 24-unit space, so changing it changes their visual weight.
         */
        const val viewport = 24.0f        // the canonical drawing box these strokes are tuned to
        const val boxScale = 1.2f         // uniform scale-up so glyphs match SF Pro visual weight
        // The few glyphs whose path geometry runs wider than the 24-unit viewport.
        const val wideChart = 25.0f       // .xyaxis.line
        const val wideBadge = 26.6f       // button "gift" CTA
        /**
         * Scaled to the 24-unit viewport, this glyph is about 31.4 / 24 ≈ 1.31 times wider than a
         * standard one.
         */
        const val wideRadiowaves = 31.4f  // .dot.radiowaves.left.and.right
    }

    /** Toggle (switch control) geometry, scaled to [Toggle.trackWidth]/[trackHeight]. */
    object Toggle {
        val trackWidth: Dp = 40.dp
        /**
         * The track height is the knob plus an inset on each side: 18 + 2 × 2 = 22. The knob
         * travels 40 − 18 − 2 × 2 = 18 between off and on.
         */
        val trackHeight: Dp = 22.dp
        val knob: Dp = 18.dp
        val knobInset: Dp = 2.dp
        val knobShadowRadius: Dp = 1.dp
        val knobShadowY: Dp = 1.dp
        const val knobShadowOpacity = 0.2f
        const val offTrackLight = 0.08f   // off-state track fill in light mode (darkens the sheet)
        const val borderLight = 0.10f     // off/not-selected stroke light-mode opacity
        /**
         * Multiply by the font size to get the inset. At FontSize.body (13) that is about 4.7.
         */
        const val halfCapHeightRatio = 0.3635f // SF Pro cap-height ÷ size: half-cap vertical inset
    }

    /** Checkbox fill/border opacities for the off-state. */
    object Checkbox {
        const val offFillDark = 0.10f     // fields fill opacity in dark mode
        const val offFillLight = 0.08f    // fields fill opacity in light mode
        const val offBorderDark = 0.20f   // accentBorder opacity in dark mode
        const val offBorderLight = 0.15f  // accentBorder opacity in light mode
    }

    /** The shared theme/segmented selector geometry. */
    object Segmented {
        val width: Dp = 240.dp
        /**
         * With a 2-dp inset on each side, the inner selection area is 36 − 4 = 32 tall.
         */
        val height: Dp = 36.dp
        val inset: Dp = 2.dp
        const val trackOpacity = 0.55f    // the track fill
    }

    /** Settings-specific opacity steps. */
    object SettingsOpacity {
        const val muted = 0.60f               // secondary text / muted controls
        const val prominent = 0.85f           // emphasized primary text surfaces
        const val themeInnerBorder = 0.60f    // appearance-preview inner border
        const val hoverScale = 1.02f          // pointer-hover scale affordance
        const val inputPurple = 0.30f         // purple stroke for secondary inputs
        const val inputLight = 0.06f          // light-mode translucent input fill
        const val rowTrailing = 0.70f         // trailing row icons in selection rows
    }

    /** "Sign in with TMDB" button. */
    object SignInButton {
        /**
         * The leading 0xFF byte makes each colour fully opaque.
         */
        val fill: Color = Color(0xFFFFFFFF)        // white fill
        val ink: Color = Color(0xFF1F1F1F)         // #1F1F1F label + monogram glyph
        val outline: Color = Color(0xFF747775)     // #747775 hairline stroke
        val height: Dp = 36.dp
        /**
         * Refers to Corner.base (8), so changing that radius reshapes this button too.
         */
        val cornerRadius: Dp = Corner.base
        const val pressedOpacity = 0.85f
        const val disabledOpacity = 0.5f
        val monogram: Dp = 40.dp                   // the TMDB monogram word-mark height
    }

    /**
     * Dimension constants for surfaces that don't fit a named family above
     * (icon cells, scroll-fade distances, card extents go here).
     */
    object Dimension {
        val none: Dp = 0.dp              // used when a field must carry an explicit width/radius value
        val d8: Dp = 8.dp                // small inline gap / glyph spacing
        val d10: Dp = 10.dp              // stroke inset / hairline offset
        /**
         * Numerically equal to IconSize.base. It is kept separate, so changing one does not change
         * the other.
         */
        val d16: Dp = 16.dp              // symbolic mid-scale dimension distinct from IconSize.base
        val d60: Dp = 60.dp              // cancel-disc / native desktop control diameter
        val d280: Dp = 280.dp            // compact resource-progress bar width
        val d400: Dp = 400.dp            // large detail prose measure
        val d420: Dp = 420.dp            // settings/prose side-column width
        val aboutIcon: Dp = 64.dp        // Windows About artwork area
        val aboutIconArtwork: Dp = 55.dp // inner Windows About app-icon artwork
        val iconExtraLarge: Dp = 70.dp   // empty-state/hero emblem treatment
        val cardHeightCompact: Dp = 200.dp // native desktop matrix card extent
        val scrollFadeDistance: Dp = 40.dp // native text/list edge fade distance
        val themeGlow: Dp = 16.dp        // appearance-selected glow radius
        val themeSelectedStroke: Dp = 3.dp // appearance-selected ring width
        val tmdbLogoHeight: Dp = 10.dp   // compact TMDB wordmark glyph height
    }

    /** Standard reading measures shared by detail/prose surfaces. */
    object Measure {
        val prose: Dp = 460.dp
    }

    /** Geometry for the first-run tour surface. */
    object Tour {
        val tooltipWidth: Dp = 400.dp
        val welcomeWidth: Dp = 420.dp
        val arrowWidth: Dp = 16.dp
        val arrowHeight: Dp = 8.dp
        val arrowInset: Dp = 40.dp
        val arrowEdge: Dp = 20.dp
        val progressHeight: Dp = 4.dp
        const val scrimOpacity = 0.80f
        const val borderOpacity = 0.40f
        /**
         * Long, unlike the Int Motion durations. Four seconds.
         */
        const val toastMillis = 4_000L
    }

    /** The matrix detail's Automation pane. */
    object Automation {
        // Header metric disc is `Chrome.circleDiameter` (40) with a `Chrome.circleChevron` (14) chevron.
        val modePickerWidth: Dp = 200.dp  // the native picker's intrinsic popup width
        val tokenPillHorizontal: Dp = 10.dp // starter-prompt token pill inner padding
        val folderIconColumn: Dp = 20.dp  // input/output folder row leading icon
        val previewIconColumn: Dp = 24.dp // status-glyph minWidth
        val dash: Dp = 4.dp               // starter-prompt caption row spacing
        val extensionFieldWidth: Dp = 100.dp // fixed width of extension fields
        val keywordFieldWidth: Dp = 120.dp   // fixed width of keyword fields
        val menuPickerVertical: Dp = 5.dp  // every app menu-picker pill vertical padding
        val headerMinHeight: Dp = 22.dp    // card icon/header row min height
        const val tokenFill = 0.15f        // starter-prompt token pill fill
        const val tokenFillLight = 0.08f   // the same pill fill in light mode
        const val pillBorderInactive = 0.10f       // dark inactive pill stroke
        const val pillBorderInactiveLight = 0.15f  // light inactive pill stroke
        const val menuPickerFill = 0.16f   // app menu-picker label-capsule fill
        const val menuPickerBorder = 0.28f // app menu-picker label-capsule border
        const val menuChevron = 0.85f      // app menu-picker trailing chevron opacity
        /**
         * The same 0.95 as Button.pressedScale, but independent of it.
         */
        const val cardEnterScale = 0.95f    // automation-card entrance scale
        /**
         * The same length as Motion.instant, but stored as a Long.
         */
        const val focusDelayMillis = 100L // delay before requesting focus on the input folder
    }
}
