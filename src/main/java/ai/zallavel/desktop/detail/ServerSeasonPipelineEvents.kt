package ai.zallavel.desktop.detail

import ai.zallavel.core.server.PipelineEventRecord
import ai.zallavel.core.viewmodels.SeasonEventPhase
import ai.zallavel.core.viewmodels.SeasonPipelineEvent
import ai.zallavel.core.viewmodels.SeasonPipelineEventSource
import ai.zallavel.desktop.pipeline.PipelineUi
import java.time.Instant

/**
 * Server-backed [SeasonPipelineEventSource]: fetches the household's pipeline events and maps each
 * [PipelineEventRecord] onto the section's [SeasonPipelineEvent].
 */
internal object ServerSeasonPipelineEvents : SeasonPipelineEventSource {
    override suspend fun fetchForWatchlistItem(itemId: String): List<SeasonPipelineEvent> {
        val userIds = PipelineUi.household.householdUserIds
        // With no household users there is nothing to query, so skip the server call and return an
        // empty list.
        if (userIds.isEmpty()) return emptyList()
        return PipelineUi.pipelineEventServerClient.fetchForWatchlistItem(userIds, itemId).map { it.seasonEvent() }
    }

    override suspend fun fetchByTmdbId(tmdbId: Int): List<SeasonPipelineEvent> {
        val userIds = PipelineUi.household.householdUserIds
        if (userIds.isEmpty()) return emptyList()
        return PipelineUi.pipelineEventServerClient.fetchByTmdbId(userIds, tmdbId).map { it.seasonEvent() }
    }

    /**
     * timestamp is in (possibly fractional) seconds and is rounded to the nearest millisecond,
     * e.g. 12.3456 s becomes 12346 ms. The exact status strings are checked before DOWNLOAD_PHASE
     * membership, and any unrecognised status maps to OTHER.
     */
    private fun PipelineEventRecord.seasonEvent() =
        SeasonPipelineEvent(
            id = id,
            at = Instant.ofEpochMilli((timestamp * MILLIS_PER_SECOND).roundToLong()),
            episodeTag = episodeTag,
            tmdbEpisodeTag = tmdbEpisodeTag,
            phase = when (newStatus) {
                "organized" -> SeasonEventPhase.ORGANIZED
                "unavailable" -> SeasonEventPhase.UNAVAILABLE
                in PipelineEventRecord.DOWNLOAD_PHASE -> SeasonEventPhase.IN_FLIGHT
                else -> SeasonEventPhase.OTHER
            },
            plexRatingKey = plexRatingKey,
            viewCount = viewCount,
        )

    private const val MILLIS_PER_SECOND = 1000.0
}
