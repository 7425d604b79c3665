/*
 * Once a renamed file is placed, this records it in the download ledger, finds its watchlist item,
 * marks the item organized and emits an event. It then asks Plex to scan, polls until Plex lists
 * the file, corrects Plex's match, announces new episodes, and finally unmonitors the title on
 * Radarr or Sonarr when the connection asks. A rejected release instead opens a re-grab on the
 * watchlist and blocklists and re-searches on the *arr server. Both entry points run inside
 * guarded, so a failing seam call ends that run with a warning while cancellation still
 * propagates.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.time.Instant
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

/**
 * What follows a file's placement: the watchlist item it belongs to is linked and marked
 * organized, the download is recorded as placed, Plex is asked to scan and polled until it holds
 * the file (its match corrected when wrong), the *arr server unmonitors it when the connection asks
 * for that, and a bad release is thrown back to be grabbed again.
 * Every seam is optional; what is missing is skipped.
 */
class PlacementPipeline(
    private val watchlist: CoordinatorWatchlistServiceSeam? = null,
    private val connections: CoordinatorArrConnectionSettingsSeam? = null,
    private val radarr: CoordinatorRadarrServiceSeam? = null,
    private val sonarr: CoordinatorSonarrServiceSeam? = null,
    private val plex: PlexServiceSeam? = null,
    private val events: PipelineStatusEngineSeam? = null,
    private val polling: StatusPollingServiceSeam? = null,
    private val ledger: DownloadCompletionLedgerSeam? = null,
    private val clock: () -> Instant = Instant::now,
    /** Time between Plex presence checks, and how many are made. */
    private val plexPollMillis: Long = 20_000,
    private val plexPollAttempts: Int = 9,
) {
    /** The watchlist item of a result: by TMDB id, else by title and year for a title with no match. */
    fun itemFor(result: RenamerResult): CoordinatorWatchlistItem? {
        val parsed = result.parsedInfo
        // Filtering by sharesTMDBNumbering keeps a movie id from matching a TV item with the same
        // number, while series and anime items match each other.
        val items = watchlist?.items.orEmpty().filter { sharesTMDBNumbering(it.mediaType, parsed.mediaType) }
        // With a TMDB match the lookup goes by id alone; if no item has that id the result is
        // null, and the title fallback is not tried.
        result.match?.let { match -> return items.firstOrNull { it.tmdbId == match.id } }
        val title = normalized(parsed.title)
        // Titles are compared after lowercasing and turning every run of non-letters and
        // non-digits into a space, so "Show.Name!" equals "show name". A missing year on either
        // side does not block the match; for example, a parsed year of null matches an item year
        // of 2019.
        return items.firstOrNull { normalized(it.title) == title && (parsed.year == null || it.year == null || it.year == parsed.year) }
    }

    /** Runs the steps for a file placed at [placed]. Failures are logged, never thrown. */
    suspend fun placed(result: RenamerResult, placed: File) = guarded("after placing ${placed.name}") {
        val parsed = result.parsedInfo
        val episodic = parsed.mediaType != MediaType.movie
        // The ledger is written before the item lookup, so a download is recorded even when no
        // watchlist item matches. Series and anime record as "sonarr", movies as "radarr".
        if (result.downloadId != null) ledger?.recordPlacement(if (episodic) "sonarr" else "radarr", result.downloadId, clock())
        val item = itemFor(result) ?: return@guarded
        val watchlist = watchlist ?: return@guarded
        // A null tag (movie, or missing season or episode) makes the RenameSome arguments null,
        // which leaves those fields unchanged under updateItemStatus's contract.
        val tag = episodeTag(parsed)
        watchlist.linkRenamedFile(item.tmdbId, parsed.mediaType, parsed)
        watchlist.updateItemStatus(
            item, RenameWatchlistStatus.organized, null,
            tag?.let { RenameSome.pack(it) }, result.episodeTitle?.let { RenameSome.pack(it) }, tag?.let { RenameSome.pack(it) }, null,
        )
        // item is the snapshot from itemFor, so item.status is the status from before the update
        // above.
        events?.emitEvent(
            item, RenamePipelineEventType.organized, item.status, RenameWatchlistStatus.organized,
            "Placed ${placed.name}", RenamePipelineSeverity.info,
            tag?.let { RenameSome.pack(it) }, result.episodeTitle?.let { RenameSome.pack(it) }, null, tag?.let { RenameSome.pack(it) },
        )
        val sonarrId = item.sonarrId
        // The Plex gate is suspended before the Plex wait begins, and only when polling reports a
        // requested replacement for this episode and a Sonarr id exists.
        if (episodic && parsed.season != null && parsed.episode != null &&
            polling?.isReplacementRequested(sonarrId, parsed.season, parsed.episode) == true && sonarrId != null
        ) {
            polling.suspendPlexGateForReplacement(sonarrId, parsed.season, parsed.episode)
        }
        // A null rating key (Plex not connected, unreachable, or not found after all attempts)
        // ends the run here, which skips the availability and unmonitor steps.
        val ratingKey = awaitPlex(item, parsed, placed) ?: return@guarded
        // Only a Refused outcome is logged; the other outcomes pass without action.
        plex?.correctMatch(ratingKey, item.tmdbId, item.year)?.let { outcome ->
            if (outcome is RenamePlexMatchOutcome.Refused) AppLogger.warning("Plex kept its match of '${item.title}': ${outcome.reason}")
        }
        watchlist.markAsAvailableInPlex(item)
        // The known-tag set limits each episode to one availableInPlex event, even when its file
        // is placed again.
        if (tag != null && tag !in watchlist.knownPlexEpisodeTags(item)) {
            watchlist.recordAnnouncedPlexEpisode(item, tag)
            events?.emitEvent(
                item, RenamePipelineEventType.availableInPlex, RenameWatchlistStatus.organized, RenameWatchlistStatus.organized,
                null, RenamePipelineSeverity.info, RenameSome.pack(tag), result.episodeTitle?.let { RenameSome.pack(it) },
                ratingKey, RenameSome.pack(tag),
            )
        }
        unmonitor(item, parsed)
    }

    /** The placed file was a bad release ([reason]): ask the watchlist and the *arr server for another. */
    suspend fun rejected(result: RenamerResult, reason: String) = guarded("re-grabbing ${result.originalURL.name}") {
        val parsed = result.parsedInfo
        val item = itemFor(result)
        if (item != null) {
            watchlist?.openReGrabIntentForRejectedRelease(item)
            events?.emitEvent(
                item, RenamePipelineEventType.badRelease, item.status, item.status, reason, RenamePipelineSeverity.warning,
                episodeTag(parsed)?.let { RenameSome.pack(it) }, null, null, null,
            )
        }
        // The item's TMDB id comes first, then the match's; with neither, nothing is re-grabbed.
        val tmdbId = item?.tmdbId ?: result.match?.id ?: return@guarded
        if (parsed.mediaType == MediaType.movie) {
            val conn = connections?.realRadarrConnection?.takeIf { it.isConnected() } ?: return@guarded
            // Radarr is asked to blocklist only when it holds the movie; the Boolean result is not
            // used.
            if (radarr?.holdsMovie(tmdbId, conn) == true) radarr.blocklistAndSearch(tmdbId, conn)
        } else {
            val conn = connections?.realSonarrConnection?.takeIf { it.isConnected() } ?: return@guarded
            val season = parsed.season ?: return@guarded
            val episode = parsed.episode ?: return@guarded
            // The series id comes from the item, or else from Sonarr by TMDB id.
            val seriesId = item?.sonarrId ?: sonarr?.findSeriesId(tmdbId, conn) ?: return@guarded
            sonarr?.blocklistAndSearchEpisode(seriesId, season, episode, conn)
        }
    }

    /** Asks Plex to scan and waits until it holds the file; its rating key, or null. */
    private suspend fun awaitPlex(item: CoordinatorWatchlistItem, parsed: ParsedInfo, placed: File): String? {
        val plex = plex?.takeIf { it.isConnected() } ?: return null
        plex.scanLibraryContaining(placed.path)
        // With the defaults of 9 attempts at 20000 ms, the wait lasts up to 180 seconds. Each
        // attempt waits first, so the scan gets 20 seconds before the first query.
        repeat(plexPollAttempts) {
            delay(plexPollMillis)
            val season = parsed.season
            val episode = parsed.episode
            // An episodic file lacking a season or episode is checked the movie way, by its file
            // name.
            if (parsed.mediaType != MediaType.movie && season != null && episode != null) {
                val lookup = plex.isEpisodeInPlex(item.title, item.year, item.tmdbId, season, episode)
                // An unreachable Plex stops polling at once instead of spending the remaining
                // attempts.
                if (lookup.unreachable) return null
                // When there is no top-level key, the key is taken from the listed episode with
                // this season and episode. It can still be null, which counts as not held.
                if (lookup.found) return lookup.ratingKey ?: lookup.episodes?.firstOrNull { it.seasonNumber == season && it.episodeNumber == episode }?.ratingKey
            } else {
                val lookup = plex.isMovieInPlex(item.title, item.year, item.tmdbId, placed.name)
                if (lookup.unreachable) return null
                if (lookup.found) return lookup.ratingKey
            }
        }
        return null
    }

    private suspend fun unmonitor(item: CoordinatorWatchlistItem, parsed: ParsedInfo) {
        val watchlist = watchlist ?: return
        if (parsed.mediaType == MediaType.movie) {
            // unmonitorAfterPlex must be exactly true; null counts as off.
            val conn = connections?.realRadarrConnection?.takeIf { it.isConnected() && it.unmonitorAfterPlex == true } ?: return
            val radarr = radarr ?: return
            // The Radarr id comes from the item, or else is resolved through the watchlist.
            val radarrId = item.radarrId ?: watchlist.resolveRadarrId(item) ?: return
            radarr.unmonitorMovie(radarrId, conn)
            watchlist.markAsArrUnmonitored(item, radarrId)
        } else {
            val conn = connections?.realSonarrConnection?.takeIf { it.isConnected() && it.unmonitorAfterPlex == true } ?: return
            val sonarr = sonarr ?: return
            val season = parsed.season ?: return
            val episode = parsed.episode ?: return
            val seriesId = item.sonarrId ?: sonarr.findSeriesId(item.tmdbId, conn) ?: return
            sonarr.unmonitorEpisode(seriesId, season, episode, conn)
            // markAsArrUnmonitored gets the series id for episodes and the Radarr movie id for
            // movies.
            watchlist.markAsArrUnmonitored(item, seriesId)
        }
    }

    private suspend fun guarded(what: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Pipeline step failed $what: ${e.message}")
        }
    }

    /**
     * episodeTag pads to two digits: season 1 episode 2 gives "S01E02", while episode 123 prints
     * as "E123".
     */
    companion object {
        /** "S01E02" for an episode, null for a movie. */
        fun episodeTag(parsed: ParsedInfo): String? =
            if (parsed.mediaType == MediaType.movie || parsed.season == null || parsed.episode == null) null
            else "S%02dE%02d".format(parsed.season, parsed.episode)

        /**
         * Locale.ROOT keeps case folding independent of the device locale.
         */
        private fun normalized(title: String) = title.lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    }
}
