package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.CastMember
import ai.zallavel.core.tmdb.CollectionPart
import ai.zallavel.core.tmdb.TMDBTVDetails
import ai.zallavel.core.viewmodels.DetailViewModel
import ai.zallavel.core.viewmodels.DetailsLoadFailure
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.launch

private val DC = DetailTokens.Colors
private val DT = DetailTokens.Type

/**
 * Shared detail body: backdrop, identity (title logo / plain title /
 * metadata), ratings + genres, the action row, load states/failure, overview,
 * trailers, cast, seasons, collection, and reviews.
 *
 * Slots hold the per-host interactive pieces the shared body can't own:
 * [statusBadge], [actions], and the [seasonCard] / [collectionCard] cards.
 * [onActorTapped] is forwarded to the cast section; [reviewsStartExpanded]
 * is forwarded to the reviews section.
 */
@Composable
fun SharedDetailContent(
    viewModel: DetailViewModel,
    statusBadge: @Composable () -> Unit,
    actions: @Composable () -> Unit,
    seasonCard: @Composable (TMDBTVDetails.Season) -> Unit,
    collectionCard: @Composable (CollectionPart) -> Unit,
    onActorTapped: ((CastMember) -> Unit)? = null,
    reviewsStartExpanded: Boolean = false,
) {
    // Collected only so the content recomposes when these flows change.
    viewModel.movieDetails.collectAsState()
    viewModel.tvDetails.collectAsState()
    viewModel.externalRatingsSettled.collectAsState()
    val collectionParts by viewModel.collectionParts.collectAsState()
    val collectionName by viewModel.collectionName.collectAsState()
    val reviews by viewModel.reviews.collectAsState()
    val hasMoreReviews by viewModel.hasMoreReviews.collectAsState()
    val isLoadingDetails by viewModel.isLoadingDetails.collectAsState()
    val detailsLoadFailure by viewModel.detailsLoadFailure.collectAsState()
    val titleLogo by viewModel.titleLogo.collectAsState()
    val externalRatings by viewModel.externalRatings.collectAsState()
    val titleLogoResolved by viewModel.titleLogoResolved.collectAsState()

    // Retry coroutines run in this composition's scope, so they are cancelled if the detail
    // content leaves composition.
    val scope = rememberCoroutineScope()
    val showsHero = viewModel.showsHero
    // Column: backdrop ABOVE the centered column (not behind it).
    Column(Modifier.fillMaxWidth()) {
        if (showsHero) {
            DetailBackdropHero(
                backdropPath = viewModel.backdropPath,
                posterPath = viewModel.posterPath,
            )
        } else {
            // Without a hero, this spacer keeps the centered column below the top edge. Its
            // semantics are cleared because it carries no content.
            Spacer(
                Modifier
                    .height(DetailTokens.Layout.compactHeroHeight)
                    .clearAndSetSemantics {},
            )
        }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // Only with a hero is the column pulled up by heroOverlap, so its top overlaps the
            // bottom of the backdrop.
            Column(
                modifier = Modifier
                    .widthIn(max = DetailTokens.Layout.columnWidth)
                    .fillMaxWidth()
                    .liftTop(if (showsHero) DetailTokens.Layout.heroOverlap else MacTokens.Dimension.none),
                verticalArrangement = Arrangement.spacedBy(DetailTokens.Layout.contentSpacing),
            ) {
                // Identity column: status badge / title / metadata line /
                // ratings / genres, centered horizontally.
                Column(
                    modifier = Modifier
                        .padding(horizontal = DetailTokens.Layout.gutter)
                        .liftTop(
                            if (titleLogo != null) DetailTokens.Layout.titleLogoLift else MacTokens.Dimension.none,
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        statusBadge()
                    }
                    Column(
                        modifier = Modifier.padding(top = DetailTokens.Layout.statusBadgeGap),
                        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        DetailTitleSection(
                            title = viewModel.plainTitle,
                            logo = titleLogo,
                            episodeTag = viewModel.episodeTag,
                            logoResolved = titleLogoResolved,
                        )
                        DetailMetadataLine(
                            parts = viewModel.metadataParts,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        if (viewModel.reservesRatingsRow) {
                            // A pending ratings row is still laid out at its minimum logo height
                            // but drawn fully transparent, with its semantics cleared. The
                            // identity block keeps the same height while external ratings arrive,
                            // and screen readers skip the hidden row.
                            val pending = viewModel.ratingsPending
                            DetailRatingsRow(
                                tmdb = viewModel.tmdbRating,
                                external = externalRatings,
                                modifier = Modifier
                                    .heightIn(min = DetailTokens.Layout.ratingLogoHeight)
                                    .alpha(if (pending) 0f else 1f)
                                    .then(if (pending) Modifier.clearAndSetSemantics {} else Modifier),
                            )
                        }
                        // The genres line gets a small top gap only when no ratings row is
                        // reserved. Otherwise the reserved row already separates it from the
                        // metadata line.
                        viewModel.genreString?.let { genres ->
                            DetailGenresLine(
                                genres = genres,
                                modifier = Modifier.padding(
                                    top = if (viewModel.reservesRatingsRow) MacTokens.Dimension.none else MacTokens.Spacing.xs,
                                ),
                            )
                        }
                    }
                }

                // Action row.
                Box(
                    Modifier.padding(horizontal = DetailTokens.Layout.gutter),
                    contentAlignment = Alignment.TopStart,
                ) {
                    actions()
                }

                // Load states.
                val failure = detailsLoadFailure
                // The spinner wins over any failure. A failure is shown only once loading has
                // stopped and there are no details to render. When neither branch matches, nothing
                // is drawn here and the sections below render whatever the view model already
                // holds.
                when {
                    isLoadingDetails -> Box(
                        Modifier.fillMaxWidth().padding(vertical = MacTokens.Spacing.xl),
                        contentAlignment = Alignment.Center,
                    ) {
                        OnboardingSpinner(size = MacTokens.IconSize.xxl, tint = DC.secondaryText)
                    }
                    // Page-level failure, only when the details payload itself
                    // has nothing to render.
                    failure != null && !viewModel.hasDetails -> DetailLoadFailureView(
                        failure = failure,
                        retry = { scope.launch { retryLoadDetails(viewModel) } },
                        modifier = Modifier.padding(horizontal = DetailTokens.Layout.gutter),
                    )
                }

                // A null overview and an empty overview both skip the section.
                viewModel.overview?.takeIf { it.isNotEmpty() }?.let { overview ->
                    DetailOverviewSection(overview, Modifier.padding(horizontal = DetailTokens.Layout.gutter))
                }
                // Trailers, cast, seasons, overview and the other direct view-model reads are
                // plain property reads. They update because the flows collected at the top trigger
                // recomposition.
                val trailers = viewModel.trailers
                if (trailers.isNotEmpty()) {
                    DetailTrailersSection(trailers)
                }
                val cast = viewModel.cast
                if (cast.isNotEmpty()) {
                    DetailCastSection(cast, onActorTapped = onActorTapped)
                }
                val seasons = viewModel.seasons
                if (seasons.isNotEmpty()) {
                    DetailSeasonsSection(
                        seasons = seasons,
                        modifier = Modifier.padding(horizontal = DetailTokens.Layout.gutter),
                        seasonAction = { season -> seasonCard(season) },
                    )
                }
                if (collectionParts.isNotEmpty()) {
                    DetailCollectionSection(
                        parts = collectionParts,
                        collectionName = collectionName,
                        modifier = Modifier.padding(horizontal = DetailTokens.Layout.gutter),
                        partAction = { part -> collectionCard(part) },
                    )
                }
                // The reviews section gets the view model itself, not just the list, alongside the
                // hasMoreReviews flag.
                if (reviews.isNotEmpty()) {
                    DetailReviewsSection(viewModel, reviews, hasMoreReviews, reviewsStartExpanded)
                }

                // The closing spacer guarantees at least this much space under the last visible
                // section, even when every optional section is absent.
                Spacer(Modifier.heightIn(min = MacTokens.Spacing.lg))
            }
        }
    }
}

/**
 * Full-width failure state with a glyph, title, message and an optional retry button. It is
 * centered with vertical padding inside whatever modifier the caller passes.
 */
@Composable
fun DetailLoadFailureView(
    failure: DetailsLoadFailure,
    retry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = MacTokens.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // OFFLINE gets the no-Wi-Fi glyph, and every other failure kind shares the
        // cloud-exclamation glyph. The glyph is decorative, so the title and message carry the
        // meaning for accessibility.
        MacGlyph(
            glyph = if (failure == DetailsLoadFailure.OFFLINE) HubGlyphs.wifiSlash else DetailGlyphs.exclamationmarkIcloud,
            size = DT.stateIcon,
            tint = DC.secondaryText,
            modifier = Modifier.clearAndSetSemantics {},
        )
        BasicText(
            text = failure.title,
            style = DT.sectionHeader(FontWeight.SemiBold).copy(color = DC.primaryText),
        )
        // The message is width-capped and center-aligned so long text wraps into a narrow block
        // under the title.
        BasicText(
            text = failure.message,
            modifier = Modifier.widthIn(max = DetailTokens.Layout.failureMessageWidth),
            style = DT.body().copy(color = DC.secondaryText, textAlign = TextAlign.Center),
        )
        // Without canRetry, no button is drawn and this view offers no way to reload. The retry
        // lambda is then never invoked from here.
        if (failure.canRetry) {
            SolidButton(
                label = "Try Again",
                onClick = retry,
                modifier = Modifier.padding(top = MacTokens.Spacing.xs),
                kind = SolidButtonKind.Prominent,
                leading = DetailGlyphs.arrowClockwise,
            )
        }
    }
}
