package ai.zallavel.core.notifications

import ai.zallavel.core.rename.OpenAIClient
import ai.zallavel.core.server.PipelineEventServerClient
import ai.zallavel.core.server.RenameHistoryServerClient
import ai.zallavel.core.server.WatchlistServerClient
import ai.zallavel.core.tmdb.TMDBDetailCache
import kotlinx.coroutines.CancellationException

/**
 * "Today's highlight" from what the media server gained in the last [WINDOW_DAYS] days, read from
 * the app's server: titles this device placed there (its `organized` pipeline events) and, for the
 * household's owner, the titles in the user's rename history.
 *
 * Left out: titles a household member asked for (they get their own "ready" notice), titles taken
 * out of a list sync, titles already watched and titles highlighted before. Of the rest, the title
 * whose genres the household's requests share most wins, the newest on a tie. Genres and overview
 * come from [detailCache]; a renamed file the history holds no title for is read by the AI service.
 */
class ServerDailyHighlightSource(
    private val isOwner: () -> Boolean,
    private val isServerReachable: () -> Boolean,
    private val serverDisplayName: () -> String,
    /** The user whose pipeline events are read. */
    private val householdUserName: () -> String,
    /** This install's client id, which its pipeline events carry. */
    private val deviceId: () -> String,
    /** The household users whose requested titles are left out. */
    private val excludedPlexIds: () -> List<String>,
    /** "tmdbId:mediaType" keys of titles taken out of a list sync. */
    private val isSyncItemOut: () -> Set<String>,
    /** Each request's TMDB id and genres: the household's taste. */
    private val watchlistProviders: () -> List<Pair<Int, List<String>>>,
    private val referenceForFiltering: WatchlistServerClient,
    private val renameHistory: RenameHistoryServerClient,
    private val pipelineEvents: PipelineEventServerClient,
    private val openAI: () -> OpenAIClient,
    private val detailCache: () -> TMDBDetailCache,
    private val shownHighlights: DailyHighlightShownStore,
    /** Epoch seconds. */
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
) : DailyHighlightSource {

    private class Candidate(val tmdbId: Int?, val title: String, val date: Double) {
        val id: String get() = "highlight-" + (tmdbId?.toString() ?: title.lowercase())
    }

    override val isPlexConnected: Boolean get() = isServerReachable()

    override suspend fun nextHighlight(): DailyHighlight? {
        val since = now() - WINDOW_DAYS * 86_400.0
        val requested = referenceForFiltering.fetchAll(excludedPlexIds()).mapTo(HashSet()) { it.tmdbId }
        val out = isSyncItemOut().mapTo(HashSet()) { it.substringBefore(':') }
        val events = pipelineEvents.fetchRecent(listOf(householdUserName()), since, EVENT_LIMIT)
        val watched = events.filter { (it.viewCount ?: 0) > 0 }.mapTo(HashSet()) { it.tmdbId }
        val device = deviceId()
        val candidates = events.filter { it.newStatus == ORGANIZED && it.clientId == device }
            .map { Candidate(it.tmdbId, it.title, it.timestamp) }.toMutableList()
        if (isOwner()) {
            for (entry in renameHistory.fetchAll(RENAME_LIMIT)) {
                if (entry.date < since) continue
                val title = entry.title ?: identify(entry.renamedFilename) ?: continue
                candidates += Candidate(entry.tmdbId, title, entry.date)
            }
        }
        val taste = watchlistProviders().flatMap { it.second }.groupingBy { it }.eachCount()
        val cache = detailCache()
        val pick = candidates
            .filter { c -> c.tmdbId.let { it == null || (it !in requested && it !in watched && "$it" !in out) } }
            .filterNot { shownHighlights.wasShown(it.id) }
            .distinctBy { it.id }
            .map { c ->
                val details = c.tmdbId?.let { id -> cache.movie(id)?.let { it.genres to it.overview } ?: cache.tv(id)?.let { it.genres to it.overview } }
                Triple(c, details?.first.orEmpty().sumOf { taste[it] ?: 0 }, details?.second)
            }
            .maxWithOrNull(compareBy({ it.second }, { it.first.date }))
            ?: return null
        val (candidate, _, overview) = pick
        shownHighlights.markShown(candidate.id)
        val ready = "Ready to watch on ${serverDisplayName()}."
        return DailyHighlight(
            candidate.id,
            "Today's highlight: ${candidate.title}",
            overview?.takeIf { it.isNotBlank() }?.let { "$ready ${it.take(OVERVIEW_CHARS)}" } ?: ready,
        )
    }

    /** The title the AI service reads from [fileName]; null when it can't tell or can't be reached. */
    private suspend fun identify(fileName: String): String? = try {
        openAI().identify(fileName, null)?.title
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    private companion object {
        const val ORGANIZED = "organized"
        const val WINDOW_DAYS = 30
        const val EVENT_LIMIT = 200
        const val RENAME_LIMIT = 100
        const val OVERVIEW_CHARS = 160
    }
}
