package ai.zallavel.desktop.detail

import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacFonts
import ai.zallavel.desktop.theme.MacPalettes
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Semantic tokens for the detail surface. Generic spacing, sizes and colors
 * are read from [MacTokens]/[MacColors]; detail-specific literals live here.
 */
object DetailTokens {
    object Layout {
        val contentSpacing = MacTokens.Spacing.lg
        val gutter = MacTokens.Spacing.xl

        val columnWidth = 520.dp
        /**
         * Derived from two spacing tokens, so it follows any change to either of them.
         */
        val compactHeroHeight = MacTokens.Spacing.xxxxl + MacTokens.Spacing.base
        val heroOverlap = MacTokens.Dimension.d60
        val heroHeight = 350.dp
        val heroTopScrimHeight = 90.dp
        val placeholderBlur = 14.dp

        const val backdropSize = "w1280"
        /**
         * Two spaces on each side of the middle dot.
         */
        const val metadataSeparator = "  ·  "
        val titleLogoMaxHeight = 140.dp
        val titleLogoMinEdge = MacTokens.Spacing.sm
        // How far the logo may extend into the gutter; never negative.
        val titleLogoBleed = (gutter - titleLogoMinEdge)
            .coerceAtLeast(MacTokens.Dimension.none)
        val statusBadgeGap = MacTokens.Spacing.md
        val titleLogoLift = MacTokens.Spacing.md
        val titleLogoFootGap = MacTokens.Spacing.md
        /**
         * Measured in image pixels, not dp, so it does not scale with display density.
         */
        const val titleLogoMaxPixelWidth = 720

        /**
         * An integer alpha, unlike the 0–1 float alphas in Visibility and Colors.
         */
        const val titleLogoTrimAlpha = 8

        val ratingLogoHeight = MacTokens.IconSize.lg

        val ratingWordmarkHeight = MacTokens.IconSize.base
        val ratingTMDBHeight = MacTokens.IconSize.md

        /**
         * One border width shorter than the other rating logos.
         */
        val ratingTomatoHeight = ratingLogoHeight - MacTokens.Border.base
        val ratingItemSpacing = MacTokens.Spacing.base
        val ratingLogoValueGap = MacTokens.Spacing.xsPlus
        const val freshThreshold = 60.0
        val thumbnailWidth = MacTokens.Dimension.d280
        val thumbnailHeight = 158.dp
        val playIconSize = MacTokens.IconSize.display
        val fadeWidth = MacTokens.Spacing.xxl
        val fadeThreshold = MacTokens.Spacing.sm

        val profileSize = 88.dp
        /**
         * Starts at the profile image width and may grow up to castColumnMaxWidth.
         */
        val castColumnWidth = 88.dp
        val castColumnMaxWidth = 128.dp

        /**
         * These are fractions, not dp. The minimum must stay below the maximum for the pair to
         * form a valid range.
         */
        const val castPeekMinimum = 0.25f
        const val castPeekMaximum = 0.6f
        val reviewAvatar = MacTokens.Chrome.inlineCloseDiameter
        const val reviewLineLimit = 6
        val reviewsHeaderMinHeight = MacTokens.Chrome.inlineCloseDiameter

        val seasonPosterWidth = 52.dp
        val seasonPosterHeight = 72.dp
        val partPosterWidth = 100.dp
        val partPosterHeight = 160.dp
        val stillHeight = 220.dp
        val episodeNumberWidth = MacTokens.Stepper.regularButtonWidth
        val episodeSpacing = MacTokens.Spacing.base
        val seasonHorizontalPadding = MacTokens.Spacing.xl
        val seasonTopSpacer = 52.dp
        val seasonLoadingTop = MacTokens.Spacing.xxxl
        val failureMessageWidth = MacTokens.Dimension.d400
        val actionMinHeight = MacTokens.IconSize.lg
        val actionVerticalPadding = MacTokens.Spacing.mdPlus
        val actionIcon = MacTokens.IconSize.mdLarge
        val actionIconSmall = MacTokens.IconSize.sm
        val actionIconSpacing = MacTokens.Spacing.sm
        val actionIconSpacingSmall = MacTokens.Spacing.xsPlus
    }

    /**
     * Alpha values for shown and hidden content.
     */
    object Visibility {
        const val shown = 1f
        const val hidden = 0f
    }

    object Colors {
        val background = Color(0xFF0F0F1A)
        val gradientStart = Color(0xFF241F38)

        val primaryText = MacColors.white
        val secondaryText = MacPalettes.purple.secondaryText
        val tertiaryText = MacPalettes.purple.tertiaryText
        /**
         * White at 55% alpha. OVERLAY_LIGHT gives white at 6%.
         */
        val systemSecondary = MacColors.white.copy(alpha = SYSTEM_SECONDARY)
        val genreText = MacColors.white.copy(alpha = 0.8f)
        val cardBackground = MacPalettes.purple.cardBackground
        val cardBorder = MacPalettes.purple.cardBorder
        val hairline = cardBorder
        val accent = MacColors.accent
        val accentInk = MacColors.accentInk
        val accentFill = MacColors.accentFill
        val lightOverlay = MacColors.white.copy(alpha = OVERLAY_LIGHT)
        val subtleOverlay = MacColors.white.copy(alpha = 0.04f)
        val ratingStar = Color(0xFFFFD60A)
        val buttonPrimary = MacPalettes.purple.brandBlue
        val buttonDestructive = Color(0xFFFF857F)
        val buttonSearching = Color(0xFF008C9E)
        val buttonBackground = MacColors.white
        val plexWatchFill = Color(0xFF0058C0)
        val signalOrange = MacColors.systemOrange
        val scrim = MacColors.black

        /**
         * These must stay const. They are inlined at compile time, so the earlier initializers can
         * use them even though they are declared later. As plain vals, those initializers would
         * read 0f and give fully transparent white.
         */
        private const val OVERLAY_LIGHT = 0.06f
        private const val SYSTEM_SECONDARY = 0.55f
    }

    object Type {
        private const val NATURAL_LINE = 1.25f
        private const val OVERVIEW_SPACING = 3f
        private const val REVIEW_SPACING = 2f

        /**
         * The em tracking scales with font size. At 20sp it tightens letters by 0.12sp.
         */
        private val TRACKING = (-0.006).em

        private fun style(
            size: TextUnit,
            weight: FontWeight,
        ) = TextStyle(
            fontSize = size,
            fontWeight = weight,
            fontFamily = MacFonts.inter,
            letterSpacing = TRACKING,
        )

        // Natural line height for the size plus extra spacing.
        private fun spacedLine(size: TextUnit, spacing: Float): TextUnit =
            (size.value * NATURAL_LINE + spacing).sp

        /**
         * The title is the only style here that sets an alignment. Every other style leaves
         * textAlign to the caller.
         */
        fun title(weight: FontWeight = FontWeight.Bold): TextStyle =
            style(MacTokens.FontSize.largeTitle, weight).copy(textAlign = TextAlign.Center)

        fun sectionHeader(weight: FontWeight = FontWeight.Bold) =
            style(MacTokens.FontSize.title2, weight)

        fun body(weight: FontWeight = FontWeight.Normal) =
            style(MacTokens.FontSize.title3, weight)

        /**
         * Resolves to the same style as body and reviewBody. Each is a separate function, so
         * changing one leaves the others as they are.
         */
        fun metadata(weight: FontWeight = FontWeight.Normal) =
            style(MacTokens.FontSize.title3, weight)

        fun caption(weight: FontWeight = FontWeight.Normal) =
            style(MacTokens.FontSize.body, weight)

        fun caption2(weight: FontWeight = FontWeight.Normal) =
            style(MacTokens.FontSize.callout, weight)

        fun reviewBody(weight: FontWeight = FontWeight.Normal) =
            style(MacTokens.FontSize.title3, weight)

        fun reviewAuthor(weight: FontWeight = FontWeight.Normal) =
            style(MacTokens.FontSize.title3, weight)

        fun reviewMeta(weight: FontWeight = FontWeight.Normal) =
            style(MacTokens.FontSize.body, weight)

        fun characterName(weight: FontWeight = FontWeight.Normal) =
            style(MacTokens.FontSize.caption, weight)

        fun collectionPartYear(weight: FontWeight = FontWeight.Normal) =
            style(MacTokens.FontSize.caption, weight)

        fun actionButtonLabel(weight: FontWeight = FontWeight.SemiBold) =
            style(MacTokens.FontSize.title3, weight)

        fun episodeTitle(weight: FontWeight = FontWeight.SemiBold) =
            style(MacTokens.FontSize.title3, weight)

        fun episodeMetadata(weight: FontWeight = FontWeight.Normal) =
            style(MacTokens.FontSize.body, weight)

        fun episodeOverview(weight: FontWeight = FontWeight.Normal) =
            style(MacTokens.FontSize.body, weight)

        fun systemCaption(weight: FontWeight = FontWeight.Normal) =
            style(MacTokens.FontSize.caption, weight)

        fun callout(weight: FontWeight = FontWeight.Normal) =
            style(MacTokens.FontSize.callout, weight)

        /**
         * Line height is the font size times 1.25, plus spacing in sp. For a 16sp size this gives
         * 16 × 1.25 + 3 = 23sp, so overview lines sit 1sp looser than review lines at the same
         * size.
         */
        val overviewLineHeight = spacedLine(MacTokens.FontSize.title3, OVERVIEW_SPACING)
        val reviewLineHeight = spacedLine(MacTokens.FontSize.title3, REVIEW_SPACING)
        /**
         * Uses the same 2sp extra as REVIEW_SPACING, but on the smaller body size.
         */
        val episodeOverviewLineHeight = spacedLine(MacTokens.FontSize.body, 2f)

        val ratingStarIcon = MacTokens.IconSize.xs
        val placeholderIconSmall = MacTokens.IconSize.base
        val placeholderIconMedium = MacTokens.IconSize.lg
        val placeholderIconLarge = MacTokens.IconSize.xl
        val stateIcon = MacTokens.IconSize.xxl
        val episodePlaceholderIcon = MacTokens.IconSize.xl
        val bodyIcon = MacTokens.IconSize.mdLarge
        val captionIcon = MacTokens.IconSize.smPlus
        val caption2Icon = MacTokens.IconSize.sm
    }
}
