package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.AnyReview
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacTokens.Border
import ai.zallavel.desktop.theme.MacTokens.Corner
import ai.zallavel.desktop.theme.MacTokens.Spacing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

private val colors = DetailTokens.Colors
private val type = DetailTokens.Type
private val layoutTokens = DetailTokens.Layout

@Composable
internal fun DetailReviewCardExpanded(review: AnyReview, modifier: Modifier = Modifier) {
    var isExpanded by remember { mutableStateOf(false) }
    // Holds the last value measured while collapsed. An expanded layout has no line limit and so
    // never overflows, so measuring there would clear the flag.
    var overflowsLimit by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Corner.md)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.cardBackground, shape)
            .clip(shape)
            .border(Border.thin, colors.cardBorder, shape)
            // The whole card is the expand/collapse hit target; a null indication
            // draws no press feedback.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { isExpanded = !isExpanded }
            .padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(layoutTokens.reviewAvatar).clip(CircleShape)) {
                ReviewAvatar(review.reviewAvatarPath, review.reviewAuthor)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Spacing.xxs),
            ) {
                BasicText(
                    text = review.reviewAuthor,
                    style = type.reviewAuthor(FontWeight.SemiBold).copy(color = colors.primaryText),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                BasicText(
                    text = listOfNotNull(review.formattedDate(), "TMDB").joinToString(" · "),
                    style = type.reviewMeta().copy(color = colors.tertiaryText),
                )
            }
            ReviewRatingBadge(review.reviewRating)
        }
        BasicText(
            text = review.reviewContent,
            style = type.reviewBody().copy(color = colors.secondaryText, lineHeight = type.reviewLineHeight),
            maxLines = if (isExpanded) Int.MAX_VALUE else layoutTokens.reviewLineLimit,
            overflow = TextOverflow.Clip,
            // While collapsed, remember whether the text is cut off so the toggle can be shown.
            onTextLayout = { layout -> if (!isExpanded) overflowsLimit = layout.hasVisualOverflow },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.md), verticalAlignment = Alignment.CenterVertically) {
            // Shown while expanded so the card can collapse, or while collapsed only if the text
            // was cut off. Reviews that fit in the collapsed line count get no toggle.
            if (isExpanded || overflowsLimit) {
                BasicText(
                    text = if (isExpanded) "Show Less" else "Read More",
                    modifier = Modifier
                        .plainButton { isExpanded = !isExpanded }
                        .padding(vertical = hitSlop),
                    style = type.reviewBody(FontWeight.Medium).copy(color = colors.accentInk),
                )
            }
            // Keeps the toggle at the start of the full-width row.
            Spacer(Modifier.weight(1f))
        }
    }
}
