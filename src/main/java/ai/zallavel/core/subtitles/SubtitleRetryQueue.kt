package ai.zallavel.core.subtitles

/** A watchlist series as the subtitle retries see it. */
data class SubtitleWatchlistSeries(val title: String, val tmdbId: Int)

/**
 * Episodes whose subtitles are to be looked for again, by series. [run] is the polling loop's
 * sweep: it drops the retries of series no longer on the watchlist ([series] lists those that
 * are). No subtitle source is part of the app yet, so nothing is fetched and nothing queues.
 */
class SubtitleRetryQueue(private val series: () -> List<SubtitleWatchlistSeries>) {

    data class Retry(val tmdbId: Int, val season: Int, val episode: Int)

    private val pending = mutableSetOf<Retry>()

    fun enqueue(retry: Retry) {
        synchronized(pending) { pending += retry }
    }

    suspend fun run() {
        val watched = series().mapTo(HashSet()) { it.tmdbId }
        synchronized(pending) { pending.retainAll { it.tmdbId in watched } }
    }
}
