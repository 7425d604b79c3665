package ai.zallavel.desktop.discover

import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Motion, dimension and type tokens for the Discover dashboard.
 */
object DiscoverTokens {

    /** Fixed dimensions used across the Discover sections. */
    object Dimension {
        val d20: Dp = 20.dp
        val d22: Dp = 22.dp
        val d32: Dp = 32.dp
        val d36: Dp = 36.dp
        val d40: Dp = 40.dp
        val d44: Dp = 44.dp

        /** Maximum width for empty-state cards. */
        val d360: Dp = 360.dp

        /** Fixed width for popover / info cards. */
        val d420: Dp = 420.dp

        /** Maximum width for input fields. */
        val d520: Dp = 520.dp
    }

    /** Adaptive grid cell bounds. */
    object Grid {
        /**
         * The minimum must stay at or below the maximum.
         */
        val minimum = 140.dp
        val maximum = 180.dp
    }

    /** Poster-row sizing and arrow styling. */
    object PosterRow {
        /**
         * At 160 dp the poster card sits inside the 140–180 dp adaptive grid bounds, so posters in
         * rows and grids come out at similar sizes.
         */
        val cardWidth: Dp = 160.dp
        val cardSpacing: Dp = MacTokens.Spacing.lg
        /**
         * Four 160 dp cards give 640 dp of card width per page, before the gaps between them.
         */
        const val cardsPerPage = 4
        // Drop shadow behind the scroll arrows
        val arrowShadowRadius = 8.dp
        val arrowShadowY = 2.dp
        const val arrowHoverScale = 1.1f
    }

    /**
     * Poster-card interior info block.
     *
     * The negative y offset lifts the shadow upward off the poster bottom.
     */
    object PosterCard {
        val infoShadowRadius: Dp = 4.dp
        val infoShadowY: Dp = (-2).dp
        /** Poster width / height (2:3). */
        const val aspect: Float = 1280f / 1920f
    }

    /** Header title typography size. */
    val headerTitleSize: TextUnit = 32.sp

    /** Action button label size. */
    val actionButtonLabelSize: TextUnit = 15.sp

    /** Per-section loading spinner size. */
    val spinner: Dp = 20.dp

    /** Loading spinner stroke width. */
    val spinnerStroke: Dp = 2.dp

    /** Animation durations and spring parameters. */
    object Motion {
        const val long_ = 500
        /**
         * Both damping ratios are below 1, so these springs overshoot before settling.
         */
        const val chipSpringDamping = 0.75f
        const val chipSpringStiffness = 322.3f
        /**
         * At 0.6 the arrows bounce more than the chips at 0.75, and the higher stiffness makes
         * them settle faster.
         */
        const val arrowSpringDamping = 0.6f
        const val arrowSpringStiffness = 438.6f
    }

    /** Glass pill helper opacity. */
    object Opacity {
        /** Error pill / icon background. */
        const val pill = 0.06f
    }

    /** Loading-spinner scaling factor. */
    const val loadingSpinnerScale = 1.5f

    /** Card hover scale. */
    const val cardHoverScale = 1.05f

    /** Large icon sizes for empty-state heroes. */
    object IconSize {
        val hero = 56.dp
        val jumbo = 64.dp
    }
}
