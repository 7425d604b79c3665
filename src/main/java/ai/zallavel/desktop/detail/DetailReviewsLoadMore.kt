package ai.zallavel.desktop.detail

import ai.zallavel.core.viewmodels.DetailViewModel

/**
 * Loads the next page of reviews for the detail surface via [DetailViewModel.loadMoreReviews].
 */
class DetailReviewsLoadMore(
    private val viewModel: DetailViewModel,
) {
    /** Suspend call — reviews load asynchronously. */
    suspend operator fun invoke() {
        // This adds no guard against overlapping calls; each invoke forwards straight through.
        viewModel.loadMoreReviews()
    }
}
