package ai.zallavel.desktop.detail.components

import ai.zallavel.desktop.theme.DetailComponentColors
import ai.zallavel.desktop.theme.DetailComponentTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight

/**
 * Capsule badge showing the TMDB score as a percentage with a color dot
 * reflecting how good the score is.
 *
 * @param rating TMDB rating on a 0-10 scale.
 * @param modifier Layout modifier applied to the badge container.
 */
@Composable
fun RatingBadge(
    rating: Double,    // 0-10 scale from TMDB
    modifier: Modifier = Modifier,
) {
    // ── State derivation ─────────────────────────────────────────────────
    val pct = (rating * 10).toInt() // 0-100%
    // pct is truncated, not rounded: a rating of 6.98 gives 69.8, then 69, so the dot is fair
    // rather than good. Ratings outside 0-10 are not clamped, so pct can fall outside 0-100.
    val dotColor =
        when {
            // Branch order matters: 70 and above also passes the 50 check, so the good test must
            // come first.
            pct >= 70 -> DetailComponentColors.ratingGood(Mac.colors)
            pct >= 50 -> DetailComponentColors.ratingFair(Mac.colors)
            else -> DetailComponentColors.ratingPoor(Mac.colors)
        }
    // ── Layout ───────────────────────────────────────────────────────────
    Row(
        modifier =
            modifier
                .clearAndSetSemantics { contentDescription = "TMDB audience score $pct percent" }
                .background(
                    MacColors.black.copy(alpha = 0.6f),
                    CircleShape,
                ).padding(
                    horizontal = DetailComponentTokens.CapsuleBadge.smallHorizontalPadding,
                    vertical = DetailComponentTokens.CapsuleBadge.smallVerticalPadding,
                ),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is visual only. The row's clearAndSetSemantics replaces its children's
        // semantics, so screen readers hear just the score description.
        Box(
            modifier =
                Modifier
                    .size(DetailComponentTokens.Dimension.d6)
                    .background(dotColor, CircleShape),
        )
        // Shows the same truncated pct as the content description, so the spoken and visible
        // values always agree.
        Text(
            text = "TMDB $pct%",
            color = MacColors.white,
            style =
                systemFont(
                    size = DetailComponentTokens.CapsuleBadge.fontSizeSmall,
                    weight = FontWeight.Bold,
                ),
        )
    }
}
