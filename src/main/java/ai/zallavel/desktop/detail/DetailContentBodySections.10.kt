package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.AnyReview
import ai.zallavel.core.tmdb.CastMember
import ai.zallavel.core.viewmodels.DetailViewModel
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers behind the cast row, the review list and its avatars and rating badge.
private val layoutTokens: DetailTokens.Layout = DetailTokens.Layout

// region: Cast Row helpers

private fun onCastRowSizeChanged(
    density: Density,
    rowWidth: MutableState<Dp>,
    size: IntSize,
) {
    // Converts pixels with the current density, e.g. 800 px at density 2 gives 400 dp.
    rowWidth.value = with(density) { size.width.toDp() }
}

/**
 * Only the id is used, so ids must be unique within the list, since a lazy list rejects duplicate
 * keys. Keying by id keeps each card's state with its member when the list changes.
 */
private fun castMemberKey(index: Int, member: CastMember): Any = member.id

// endregion

// region: Cast Row items builder

internal fun LazyListScope.castRowItems(
    cast: List<CastMember>,
    cards: CastCards,
    onActorTapped: ((CastMember) -> Unit)?,
    nameStyle: TextStyle,
    partStyle: TextStyle,
) {
    itemsIndexed(cast, key = ::castMemberKey) { index, _ ->
        CastItemContent(cast, cards, onActorTapped ?: {}, nameStyle, partStyle)(this, index)
    }
}

// endregion

// region: Reviews header + column

private fun SemanticsPropertyReceiver.clearPlaceholderSemantics() {
    // Drops all semantics of the placeholder
}

private fun SemanticsPropertyReceiver.headingSemantics() {
    heading()
}

@Composable
private fun AnimatedVisibilityScope.reviewsColumn(
    reviews: List<AnyReview>,
    horizontalPadding: Dp,
    hasMoreReviews: Boolean,
    scope: CoroutineScope,
    viewModel: DetailViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(layoutTokens.contentSpacing)) {
        for (review in reviews) {
            // Keying by id keeps each card's remembered state with its review when more reviews
            // are appended.
            key(review.id) {
                DetailReviewCardExpanded(review, Modifier.padding(horizontal = horizontalPadding))
            }
        }
        if (hasMoreReviews) {
            LoadMoreButton(
                modifier = Modifier.padding(horizontal = horizontalPadding),
                onClick = { scope.launch { viewModel.loadMoreReviews() } },
            )
        }
    }
}

// endregion

// region: Review cards

@Composable
private fun reviewAvatarContent(authorName: String) {
    FallbackAvatar(authorName)
}

private fun onReviewTextLayout(
    isExpanded: MutableState<Boolean>,
    overflowsLimit: MutableState<Boolean>,
    layout: TextLayoutResult,
) {
    // Overflow is only measured while the card is collapsed
    if (!isExpanded.value) {
        // Re-layouts while expanded never overwrite the flag, so it keeps the overflow result from
        // the last collapsed measurement.
        overflowsLimit.value = layout.hasVisualOverflow
    }
}

// endregion

// region: Rating badge

private fun ratingBadgeSemantics(text: String, semantics: SemanticsPropertyReceiver) {
    // The text is read out as given, e.g. "7.5" is read as "Rating 7.5 out of 10".
    semantics.contentDescription = "Rating $text out of 10"
}

// endregion
