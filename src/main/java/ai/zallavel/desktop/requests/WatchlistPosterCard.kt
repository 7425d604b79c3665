package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.isAboveMinimum
import ai.zallavel.core.pipeline.isComplete
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.server.WatchProgressRecord
import ai.zallavel.core.tmdb.EpisodeLabel

import kotlin.math.max

/**
 * Resume details for the watchlist's poster card. Items with no resume point show the base poster only.
 */
object WatchlistPosterCard {
    /** The resume point for display: null for no record, an already complete one, or a sub-minimum record. */
    fun resumePoint(record: WatchProgressRecord?): WatchProgressRecord? =
        record?.takeIf { it.isAboveMinimum && !it.isComplete }

    /** The hover label: movies read remaining runtime ("Resume 1h 15m left"), shows read the episode. */
    internal fun resumeText(item: WatchlistItem, resume: WatchProgressRecord): String? =
        if (item.mediaType == MediaType.movie) {
            "Resume ${remainingTimeString(remainingMinutes(resume))}"
        } else {
            // Null when the record lacks a season or an episode number, so such a show gets no
            // hover label.
            episodeLabel(resume)?.let { "Resume $it" }
        }

    /**
     * Clamped at zero, so a position past the duration reads "0m left". Division rounds down: 4
     * 530 000 ms left is 75 minutes, shown as "1h 15m left".
     */
    private fun remainingMinutes(record: WatchProgressRecord): Int =
        max(0, record.durationMs - record.positionMs) / 60_000

    /** "1h 15m left" / "45m left": whole hours, then minutes; under an hour drops the "0h". */
    private fun remainingTimeString(minutes: Int): String {
        // Whole hours only. Any remainder of 60 minutes or more never reaches rest.
        val hours = minutes / 60
        val rest = minutes % 60
        return if (hours > 0) "${hours}h ${rest}m left" else "${rest}m left"
    }

    private fun episodeLabel(record: WatchProgressRecord): String? {
        val season = record.seasonNumber ?: return null
        val episode = record.episodeNumber ?: return null
        return EpisodeLabel.display(season, episode)
    }
}
