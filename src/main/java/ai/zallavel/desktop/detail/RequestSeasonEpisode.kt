package ai.zallavel.desktop.detail

import ai.zallavel.core.viewmodels.SeasonDetailViewModel

import java.util.UUID

/**
 * Requests the given episode.
 */
internal suspend fun requestSeasonEpisode(
    viewModel: SeasonDetailViewModel,
    state: SeasonPageState,
    seasonNumber: Int,
    epNum: Int,
    watchlistItemId: UUID?,
    sonarrId: Int?,
) = requestEpisode(viewModel, state, seasonNumber, epNum, watchlistItemId, sonarrId)
