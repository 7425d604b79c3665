package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.TMDBEpisode
import ai.zallavel.core.viewmodels.SeasonDetailViewModel
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.detail.components.RatingBadge
import ai.zallavel.desktop.detail.components.WatchProgressBar
import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

// Shared season detail content, driven by the SeasonDetailViewModel.
// SeasonEpisodeList renders the bare episode list; [SharedSeasonDetailContent]
// wraps it with top and bottom spacing.

private val detailColors = DetailTokens.Colors
private val detailType = DetailTokens.Type
private val detailLayout = DetailTokens.Layout

// Subscribe to episode-presence state so the status badges recompose on its updates.
@Composable
private fun SeasonDetailViewModel.observe() {
    // Each value is read and discarded. Reading it subscribes this composition to the flow, and
    // the flows are otherwise read only through view-model helpers such as isEpisodeInPlex.
    plexEpisodeTags.collectAsState().value
    removedEpisodeTags.collectAsState().value
    searchingEpisodeTags.collectAsState().value
    inFlightEpisodeTags.collectAsState().value
    everOrganizedEpisodeTags.collectAsState().value
    pipelineEventsLoaded.collectAsState().value
    showLevelInPlex.collectAsState().value
    hasAuthoritativeEpisodeList.collectAsState().value
    plexResolutionAttempted.collectAsState().value
    plexEpisodeRatingKeys.collectAsState().value
}

/**
 * Episode list with loading, error and empty states. Same content as
 * [SharedSeasonDetailContent] without its surrounding spacing.
 */
@Composable
fun SeasonEpisodeList(
    viewModel: SeasonDetailViewModel,
    statusOverlay: @Composable (
        episode: TMDBEpisode,
        episodeNumber: Int,
        episodeTag: String,
        hasAired: Boolean,
        isInPlex: Boolean,
    ) -> Unit,
    highlightedEpisode: Int? = null,
) {
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val episodes by viewModel.episodes.collectAsState()

    // This call sits before the when, so its subscriptions keep the same slot in every branch. If
    // it were moved into one branch, they would be dropped whenever that branch is not shown.
    viewModel.observe()

    // The delegated property is copied to a local so the compiler can smart-cast it to non-null
    // for the message argument.
    val error = errorMessage
    // The branch order matters: loading wins over error, and error wins over empty. Episodes from
    // an earlier load stay hidden while a new load runs.
    when {
        isLoading -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = MacTokens.Spacing.xxxl),
            contentAlignment = Alignment.Center,
        ) {
            OnboardingSpinner(size = MacTokens.IconSize.xxl, tint = detailColors.secondaryText)
        }

        error != null -> SeasonStateView(
            glyph = DetailGlyphs.exclamationmarkTriangle,
            title = "Couldn't Load Episodes",
            message = error,
        )

        episodes.isEmpty() -> SeasonStateView(
            glyph = HubGlyphs.tv,
            title = "No Episodes",
            message = "No episode information available yet.",
        )

        else -> Column(
            modifier = Modifier.padding(horizontal = detailLayout.seasonHorizontalPadding),
            verticalArrangement = Arrangement.spacedBy(detailLayout.episodeSpacing),
        ) {
            for (episode in episodes) {
                // Each card is keyed by episode number so its remembered state follows its episode
                // when the list changes. Episodes with no number all share key 0.
                key(episode.episodeNumber ?: 0) {
                    val n = episode.episodeNumber ?: 0
                    // A card is highlighted only when highlightedEpisode is set and matches. An
                    // episode with no number counts as 0.
                    SeasonEpisodeCard(
                        episode = episode,
                        viewModel = viewModel,
                        statusOverlay = statusOverlay,
                        isHighlighted = highlightedEpisode != null && n == highlightedEpisode,
                    )
                }
            }
        }
    }
}

/** Loading / empty / error state view. */
@Composable
private fun SeasonStateView(glyph: ImageVector, title: String, message: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = MacTokens.Spacing.xxxl),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MacGlyph(
            glyph = glyph,
            tint = detailColors.tertiaryText,
            size = detailType.stateIcon,
            modifier = Modifier.clearAndSetSemantics { },
        )
        BasicText(
            text = title,
            style = detailType.sectionHeader(FontWeight.SemiBold).copy(color = detailColors.primaryText),
        )
        BasicText(
            text = message,
            style = detailType.body().copy(color = detailColors.secondaryText),
        )
    }
}

/**
 * Episode card: the still (or a placeholder) with a rating badge bottom-start and
 * the caller's status overlay top-end, an optional watch-progress bar, then the
 * number and title row, the metadata row and the overview.
 */
@Composable
fun SeasonEpisodeCard(
    episode: TMDBEpisode,
    viewModel: SeasonDetailViewModel,
    statusOverlay: @Composable (
        episode: TMDBEpisode,
        episodeNumber: Int,
        episodeTag: String,
        hasAired: Boolean,
        isInPlex: Boolean,
    ) -> Unit,
    isHighlighted: Boolean = false,
) {
    val watched by viewModel.watchedEpisodeTags.collectAsState()
    // Collected so the progress bar recomposes when the cache's records change.
    val records by PipelineUi.watchProgressCache.recordsFlow.collectAsState()
    // A missing episode number becomes 0, and that 0 is used for the tag, the progress lookup and
    // the number shown.
    val epNum = episode.episodeNumber ?: 0
    val episodeTag = viewModel.episodeTag(epNum)
    val hasAired = viewModel.episodeHasAired(episode)
    val isInPlex = viewModel.isEpisodeInPlex(episodeTag, hasAired)
    val isWatched = watched.contains(episodeTag)
    val overview = episode.overview
    // Read records so reactivity re-pulls the fraction below.
    val episodeProgress = run {
        // This bare read makes the block depend on records, so a cache update recomputes the
        // record lookup below.
        records
        PipelineUi.watchProgressCache.record(viewModel.seriesId, viewModel.seasonNumber, epNum)
    }

    // Clip comes after background so the still is cut to the rounded corners. The border is drawn
    // last, on top of the clipped content.
    val shape = RoundedCornerShape(MacTokens.Corner.md)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(detailColors.lightOverlay, shape)
            .clip(shape)
            .border(MacTokens.Border.thin, detailColors.cardBorder, shape),
    ) {
        // Still area with the rating and status overlays.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(detailLayout.stillHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            val stillPath = episode.stillPath
            if (stillPath != null) {
                // The trailing lambda passes the same placeholder used when there is no still
                // path, so both cases look the same.
                RemoteImage(
                    url = tmdbImageURL(stillPath, "w400"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(detailLayout.stillHeight),
                    contentScale = ContentScale.Crop,
                ) {
                    StillPlaceholder()
                }
            } else {
                StillPlaceholder()
            }

            // Rating badge bottom-leading (only when > 0).
            val rating = episode.voteAverage
            // A rating of 0.0 is treated as no rating and shows no badge.
            if (rating != null && rating > 0.0) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(MacTokens.Spacing.sm),
                    contentAlignment = Alignment.TopStart,
                ) {
                    RatingBadge(rating)
                }
            }

            // Status overlay in the top-end corner.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(MacTokens.Spacing.sm),
                contentAlignment = Alignment.TopEnd,
            ) {
                statusOverlay(episode, epNum, episodeTag, hasAired, isInPlex)
            }
        }

        // Watch-progress bar directly under the still.
        if (episodeProgress != null) {
            WatchProgressBar(fraction = episodeProgress.fraction)
        }

        Column(
            modifier = Modifier.padding(MacTokens.Spacing.md),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        ) {
            // The number column has a fixed width so titles line up across cards. Baseline
            // alignment keeps the bold number level with the title even though their weights
            // differ.
            Row(verticalAlignment = Alignment.Top) {
                // Fixed-width number column, baseline-aligned with the title.
                BasicText(
                    text = epNum.toString(),
                    modifier = Modifier.width(detailLayout.episodeNumberWidth).alignByBaseline(),
                    style = detailType.episodeTitle(FontWeight.Bold).copy(color = detailColors.primaryText),
                )
                // The fallback title uses the number, e.g. "Episode 3". An episode with no number
                // shows "Episode 0".
                val title = episode.name ?: "Episode $epNum"
                BasicText(
                    text = title,
                    modifier = Modifier.alignByBaseline(),
                    style = detailType.episodeTitle(FontWeight.SemiBold).copy(color = detailColors.primaryText),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
                verticalAlignment = Alignment.Top,
            ) {
                val metaStyle = detailType.episodeMetadata().copy(color = detailColors.tertiaryText)
                val airDate = episode.airDate
                if (airDate != null) {
                    // If formatAirDate returns null, the raw airDate string is shown.
                    BasicText(text = viewModel.formatAirDate(airDate) ?: airDate, style = metaStyle)
                }
                val runtime = episode.runtime
                // A runtime of 0 or less is hidden along with its separator. The separator dots
                // are removed from accessibility semantics so screen readers skip them.
                if (runtime != null && runtime > 0) {
                    BasicText(text = "·", style = metaStyle, modifier = Modifier.clearAndSetSemantics { })
                    BasicText(text = viewModel.formatRuntime(runtime), style = metaStyle)
                }
                // "Watched" is shown only for episodes also counted as in Plex, even if the tag is
                // in watchedEpisodeTags.
                if (isWatched && isInPlex) {
                    BasicText(text = "·", style = metaStyle, modifier = Modifier.clearAndSetSemantics { })
                    BasicText(
                        text = "✓ Watched",
                        style = detailType.episodeMetadata().copy(color = MacColors.white.copy(alpha = 0.8f)),
                    )
                }
            }
            // Both null and empty overviews are skipped, so no empty text block adds spacing.
            if (!overview.isNullOrEmpty()) {
                BasicText(
                    text = overview,
                    style = detailType.episodeOverview().copy(
                        color = detailColors.secondaryText,
                        lineHeight = detailType.episodeOverviewLineHeight,
                    ),
                )
            }
        }
    }
}

@Composable
private fun StillPlaceholder() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(detailLayout.stillHeight)
            .background(detailColors.subtleOverlay)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        MacGlyph(
            glyph = HubGlyphs.tv,
            tint = detailColors.tertiaryText.copy(alpha = 0.5f),
            size = detailType.episodePlaceholderIcon,
        )
    }
}

/**
 * Wraps [SeasonEpisodeList] with a top spacer, a bottom spacer and bottom padding.
 */
@Composable
fun SharedSeasonDetailContent(
    viewModel: SeasonDetailViewModel,
    statusOverlay: @Composable (
        episode: TMDBEpisode,
        episodeNumber: Int,
        episodeTag: String,
        hasAired: Boolean,
        isInPlex: Boolean,
    ) -> Unit,
    highlightedEpisode: Int? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = MacTokens.Spacing.lg),
    ) {
        Spacer(modifier = Modifier.height(detailLayout.seasonTopSpacer))
        SeasonEpisodeList(viewModel, statusOverlay, highlightedEpisode)
        // heightIn(min) keeps at least this gap below the list and lets it grow if the parent
        // gives more height.
        Spacer(modifier = Modifier.heightIn(min = MacTokens.Spacing.lg))
    }
}
