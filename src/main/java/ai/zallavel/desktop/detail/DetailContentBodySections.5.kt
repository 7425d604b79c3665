package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.AnyReview
import ai.zallavel.core.viewmodels.DetailViewModel
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

private val colors = DetailTokens.Colors
private val type = DetailTokens.Type
private val layout = DetailTokens.Layout

/**
 * Collapsible reviews section: a clickable header row with the review count and a rotating
 * chevron, and the review list that fades in when expanded.
 */
@Composable
fun DetailReviewsSection(
    viewModel: DetailViewModel,
    reviews: List<AnyReview>,
    hasMoreReviews: Boolean,
    startsExpanded: Boolean = false,
) {
    // startsExpanded is read only on first composition, so changing it later does not reset a
    // section the user has toggled.
    var isExpanded by remember { mutableStateOf(startsExpanded) }
    // Loads started from this scope are cancelled when the section leaves composition.
    val scope = rememberCoroutineScope()
    val horizontalPadding = layout.gutter
    // The chevron turns from 0 to 180 degrees over 250 ms, the same duration as the list fade, so
    // both finish together.
    val chevronTurn by animateFloatAsState(
        targetValue = if (isExpanded) 180f else 0f,
        animationSpec = tween(250),
    )

    Column(verticalArrangement = Arrangement.spacedBy(layout.contentSpacing)) {
        // The minimum height keeps the whole header row a usable click target even when the text
        // is short.
        val headerModifier = Modifier
            .padding(horizontal = horizontalPadding)
            .fillMaxWidth()
            .heightIn(min = minHitHeight)

        Row(
            modifier = headerModifier.plainButton(
                label = "Reviews",
                hint = if (isExpanded) "Collapse reviews" else "Expand reviews",
                onClick = { isExpanded = !isExpanded },
            ).semantics {
                // Heading semantics let screen readers jump to this section by heading.
                heading()
            },
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacGlyph(
                glyph = DetailGlyphs.quoteBubble,
                size = MacTokens.IconSize.base,
                tint = colors.accent,
            )
            BasicText(
                text = "Reviews",
                style = type.sectionHeader(FontWeight.Bold).copy(color = colors.primaryText),
            )
            // The weighted spacer pushes the count and chevron to the trailing edge.
            Spacer(modifier = Modifier.weight(1f))
            // The count is shown only once every review is loaded, because while more remain,
            // reviews.size would understate the total.
            if (!hasMoreReviews) {
                BasicText(
                    text = reviews.size.toString(),
                    style = type.metadata().copy(color = colors.secondaryText),
                )
            }
            MacGlyph(
                glyph = MacGlyphs.chevronDown,
                size = MacTokens.IconSize.sm,
                tint = colors.tertiaryText,
                modifier = Modifier.rotate(chevronTurn),
            )
        }

        AnimatedVisibility(
            visible = isExpanded,
            enter = fadeIn(tween(250)),
            exit = fadeOut(tween(250)),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = horizontalPadding),
                verticalArrangement = Arrangement.spacedBy(layout.contentSpacing),
            ) {
                reviews.forEachIndexed { index, anyReview ->
                    DetailReviewCardExpanded(anyReview)
                    // Dividers go only between rows, so there is none after the last row and none
                    // for an empty or single-item list.
                    if (index < reviews.lastIndex) {
                        HorizontalDivider(thickness = 1.dp, color = colors.hairline)
                    }
                }
                if (hasMoreReviews) {
                    LoadMoreButton(
                        modifier = Modifier,
                        onClick = {
                            scope.launch { viewModel.loadMoreReviews() }
                        },
                    )
                }
            }
        }
    }
}
