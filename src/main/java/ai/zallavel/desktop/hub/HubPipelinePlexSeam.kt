package ai.zallavel.desktop.hub

import ai.zallavel.core.media.plex.PlexConnectionState
import ai.zallavel.core.media.plex.PlexMatchCheck
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.rename.PlexServiceSeam
import ai.zallavel.core.rename.RenamePlexEpisodeLookup
import ai.zallavel.core.rename.RenamePlexMatchOutcome
import ai.zallavel.core.rename.RenamePlexMovieLookup
import ai.zallavel.desktop.DesktopGraph

/**
 * [PlexServiceSeam] backed by the desktop's `PlexService`, mapping its presence lookups and
 * match outcomes to the seam types.
 */
class HubPipelinePlexSeam : PlexServiceSeam {
    /**
     * Resolved on every access, so each call goes to whatever service DesktopGraph holds at that
     * moment, not one captured when this seam was built.
     */
    private val service: PlexService
        get() = DesktopGraph.media.plex

    /**
     * Reads the flow's current value once, so callers get a snapshot rather than later updates.
     */
    override fun isConnected(): Boolean = service.connectionState.value.isConnected

    override suspend fun scanLibraryContaining(filePath: String) = service.scanLibraryContaining(filePath)

    override suspend fun isEpisodeInPlex(
        title: String,
        year: Int?,
        tmdbId: Int,
        season: Int,
        episode: Int,
    ): RenamePlexEpisodeLookup {
        val r = service.isEpisodeInPlex(title, year, tmdbId, season, episode)
        // A null episode list stays null through ?.map instead of becoming an empty list.
        return RenamePlexEpisodeLookup(
            found = r.found,
            ratingKey = r.ratingKey,
            episodes = r.episodes?.map { HubPipelineAdapters.PlexEpisode(it.seasonNumber, it.episodeNumber, it.ratingKey) },
            unreachable = r.unreachable,
        )
    }

    override suspend fun isMovieInPlex(
        title: String,
        year: Int?,
        tmdbId: Int,
        fileName: String,
    ): RenamePlexMovieLookup {
        val r = service.isMovieInPlex(title, year, tmdbId, fileName)
        return RenamePlexMovieLookup(found = r.found, ratingKey = r.ratingKey, unreachable = r.unreachable)
    }

    override suspend fun correctMatch(
        ratingKey: String,
        tmdbId: Int,
        year: Int?,
    ): RenamePlexMatchOutcome =
        when (val o = service.correctMatch(ratingKey, tmdbId, year)) {
            // There is no else branch, so this when compiles only while every Outcome case is
            // listed here.
            PlexMatchCheck.Outcome.AlreadyCorrect -> RenamePlexMatchOutcome.AlreadyCorrect
            is PlexMatchCheck.Outcome.Corrected -> RenamePlexMatchOutcome.Corrected(o.guid)
            is PlexMatchCheck.Outcome.Refused -> RenamePlexMatchOutcome.Refused(o.reason)
            is PlexMatchCheck.Outcome.Unverified -> RenamePlexMatchOutcome.Unverified(o.guid)
            PlexMatchCheck.Outcome.Unreachable -> RenamePlexMatchOutcome.Unreachable
        }
}
