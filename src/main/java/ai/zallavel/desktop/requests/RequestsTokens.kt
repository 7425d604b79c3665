package ai.zallavel.desktop.requests

import ai.zallavel.core.tmdb.tmdbImageBase
import androidx.compose.ui.unit.dp

/**
 * Layout, size, timing and image constants for the Requests pane.
 */
object RequestsTokens {
    object Size {
        val d14 = 14.dp
        val d20 = 20.dp
        val d24 = 24.dp
        val d40 = 40.dp
        val d72 = 72.dp
        val iconHero = 56.dp
        val iconJumbo = 64.dp
        val borderHeavy = 4.dp
        val infoShadowRadius = 4.dp
        val infoShadowY = 2.dp
        val sectionedPanelMinWidth = 200.dp
    }

    object Ratio {
        /**
         * Two thirds, a 2:3 aspect ratio.
         */
        const val poster = 0.66666666666f
        const val hoverScale = 1.05f
        const val skeletonDim = 0.4f
        const val rowEnterScale = 0.95f
        const val halfTurn = 180f
    }

    object Motion {
        /**
         * 30 seconds.
         */
        const val timeRefreshMillis = 30_000L
        const val longPressMillis = 500L
    }

    /**
     * Image URLs are base, then a size segment such as poster or activityThumb, then the image's
     * path.
     */
    object Image {
        val base get() = "$tmdbImageBase/"
        const val poster = "w500"
        const val activityThumb = "w92"
    }
}
