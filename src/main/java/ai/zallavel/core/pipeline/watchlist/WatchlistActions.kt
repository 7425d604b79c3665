package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.plex.tmdbIdOf
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.PlexLibraryTmdbIds
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.demoFixtureId
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.ParsedInfo
import ai.zallavel.core.rename.RenameSome
import ai.zallavel.core.rename.sharesTMDBNumbering
import ai.zallavel.core.rename.tmdbKey
import ai.zallavel.core.tmdb.TMDBClientProtocol
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CancellationException

// What the rest of the app asks of the watchlist: adding and removing titles, reading the server,
// the demo overlay, and the steps the rename pipeline reports as it places a title's files.

/** Hands the watchlist the TMDB client it reads series facts from. */
fun configure(watchlist: WatchlistService, tmdb: TMDBClientProtocol) {
    watchlist.tmdb = tmdb
}

/** Whether a Radarr or Sonarr server is connected to request titles from. */
val WatchlistService.hasAnyServerEnabled: Boolean
    get() = watchlistSettings.radarrConnection?.isConnected == true || watchlistSettings.sonarrConnection?.isConnected == true

/**
 * Adds a title this user requested and, on the household owner's app, requests it from Radarr or
 * Sonarr. A title this user already requested is left as it is.
 */
@Suppress("LongParameterList")
suspend fun WatchlistService.addToWatchlist(
    tmdbId: Int,
    title: String,
    year: Int?,
    posterPath: String?,
    overview: String?,
    mediaType: MediaType,
    backdropPath: String? = null,
    genres: List<String> = emptyList(),
    unreleased: Boolean = false,
    originalLanguage: String? = null,
    tvdbId: Int? = null,
) {
    val me = household.userId.ifEmpty { household.clientId }
    val key = tmdbKey(mediaType, tmdbId)
    if (items.any { tmdbKey(it.mediaType, it.tmdbId) == key && (it.addedByUserId ?: me) == me }) return
    val item = WatchlistItem(
        tmdbId = tmdbId,
        title = title,
        mediaType = mediaType,
        year = year,
        posterPath = posterPath,
        backdropPath = backdropPath,
        overview = overview,
        genres = genres,
        addedByUserId = me,
        addedByDisplayName = household.knownName(me),
        isUnreleased = unreleased,
        originalLanguage = originalLanguage,
        tvdbId = tvdbId,
    )
    writeItems { listOf(item) + it }
    if (!unreleased) searching.markSearching(item)
    engine.emitEvent(item, EventType.requested, null, WatchlistStatus.watchlist, null, Severity.info, null, null, null, null)
    request(listOf(item))
}

/**
 * Takes [item] off the watchlist. With [alsoRemoveOnServer] the removal reaches the household's
 * server list too; without it only this device forgets the item.
 */
suspend fun WatchlistService.removeFromWatchlist(item: WatchlistItem, alsoRemoveOnServer: Boolean = true) {
    searching.clearSearching(item.id)
    writeItems(fromServer = !alsoRemoveOnServer) { current -> current.filter { it.id != item.id } }
}

/** Reads the household's watchlist from the server. */
suspend fun WatchlistService.loadItems() {
    load()
    engine.refreshFromServer()
}

/**
 * A fresh look at the watchlist (the window came to the front): reads the server, then requests
 * what household members added since.
 */
suspend fun WatchlistService.checkForWatchlistUpdates() {
    if (!network.isConnected.value) return
    loadItems()
    processNewItems(this, items.filter { it.status == WatchlistStatus.watchlist })
}

/** Requests [items] (those still waiting in [WatchlistStatus.watchlist]) from Radarr or Sonarr. */
suspend fun processNewItems(watchlist: WatchlistService, items: List<WatchlistItem>) {
    if (items.isEmpty()) return
    watchlist.request(items)
}

fun WatchlistService.startPlexCheckTimer() = startPlexChecks()

fun WatchlistService.stopPlexCheckTimer() = stopPlexChecks()

/**
 * Reads which TMDB titles the Plex library holds (stored for the detail pages) and checks the
 * watchlist's waiting movies against it.
 */
suspend fun refreshPlexLibraryIndex(watchlist: WatchlistService) {
    val plex = watchlist.plex
    if (!plex.isRealIntegrationConnected()) return
    try {
        val entries = plex.readLibraryItems()
        val movies = entries.filter { it.optString("type") == "movie" }.mapNotNullTo(HashSet<Int>()) { tmdbIdOf(it) }
        val shows = entries.filter { it.optString("type") == "show" }.mapNotNullTo(HashSet<Int>()) { tmdbIdOf(it) }
        watchlist.cloudKit.storePlexLibraryTmdbIds(PlexLibraryTmdbIds(movies, shows))
        watchlist.checkPlex()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        AppLogger.warning("[Watchlist] Reading the Plex library failed: ${e.message}")
    }
}

// ---- Demo overlay ----

/** Shows the demo watchlist in place of the real one (which is kept and restored by [clearDemoData]). */
fun injectDemoData(watchlist: WatchlistService) {
    watchlist.watchlistSettings.showDemoWatchlist(demoItems())
}

fun clearDemoData(watchlist: WatchlistService) {
    val real = watchlist.watchlistSettings.endDemoWatchlistOverlay() ?: return
    watchlist.writeItems(fromServer = true) { real }
}

private fun demoItems(): List<WatchlistItem> {
    val now = Instant.now()
    fun item(n: Int, tmdbId: Int, title: String, year: Int, type: MediaType, status: WatchlistStatus, hoursAgo: Long) =
        WatchlistItem(
            id = demoFixtureId(n), tmdbId = tmdbId, title = title, mediaType = type, status = status, year = year,
            dateAdded = now.minus(Duration.ofHours(hoursAgo)), isDownloadedInPlex = status == WatchlistStatus.organized,
        )
    return listOf(
        item(1, 438631, "Dune", 2021, MediaType.movie, WatchlistStatus.organized, 72),
        item(2, 95396, "Severance", 2022, MediaType.series, WatchlistStatus.downloading, 30),
        item(3, 872585, "Oppenheimer", 2023, MediaType.movie, WatchlistStatus.requested, 5),
        item(4, 136315, "The Bear", 2022, MediaType.series, WatchlistStatus.organized, 120),
        item(5, 329865, "Arrival", 2016, MediaType.movie, WatchlistStatus.processing, 1),
    )
}

// ---- Steps the rename pipeline reports ----

/** A file of the title [tmdbId] was placed: its item is being processed, at that episode for a series. */
suspend fun linkRenamedFile(watchlist: WatchlistService, tmdbId: Int, mediaType: MediaType, parsedInfo: ParsedInfo) {
    val tag = episodeTag(parsedInfo)
    for (item in watchlist.items.filter { it.tmdbId == tmdbId && sharesTMDBNumbering(it.mediaType, mediaType) }) {
        watchlist.searching.clearSearching(item.id)
        if (item.mediaType == MediaType.movie && item.status == WatchlistStatus.organized) continue
        watchlist.updateItem(item) {
            if (status != WatchlistStatus.processing) dateStatusChanged = Instant.now()
            status = WatchlistStatus.processing
            if (tag != null) episodeTag = tag
            errorMessage = null
        }
    }
}

/** Radarr's id of the movie: the one on record, else Radarr's answer (then kept). */
suspend fun resolveRadarrId(watchlist: WatchlistService, item: WatchlistItem): Int? {
    item.radarrId?.let { return it }
    val connection = watchlist.watchlistSettings.realRadarrConnection?.takeIf { it.isConnected } ?: return null
    val id = try {
        watchlist.radarr.fetchMovieStatus(item.tmdbId, connection)?.id
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        AppLogger.warning("[Watchlist] Looking up ${item.title} in Radarr failed: ${e.message}")
        null
    } ?: return null
    watchlist.updateItem(item) { radarrId = id }
    return id
}

/** Records that Radarr/Sonarr stopped monitoring the title (the rename pipeline unmonitored it). */
fun markAsArrUnmonitored(watchlist: WatchlistService, item: WatchlistItem, arrId: Int?) {
    watchlist.updateItem(item) {
        arrUnmonitored = true
        if (arrId != null) {
            if (mediaType == MediaType.movie) radarrId = arrId else sonarrId = arrId
        }
    }
}

/** The placed release was bad: the item waits for another release, shown as searching again. */
fun openReGrabIntentForRejectedRelease(watchlist: WatchlistService, item: WatchlistItem) {
    val updated = watchlist.updateItem(item) {
        status = WatchlistStatus.requested
        isDownloadedInPlex = false
        searchNote = "The last release had no usable audio, so ZallaVel asked for another."
        dateStatusChanged = Instant.now()
    } ?: return
    watchlist.searching.markSearching(updated)
}

fun knownPlexEpisodeTags(watchlist: WatchlistService, item: WatchlistItem): Set<String> =
    watchlist.items.firstOrNull { it.id == item.id }?.announcedPlexEpisodes ?: item.announcedPlexEpisodes

suspend fun markAsAvailableInPlex(watchlist: WatchlistService, item: WatchlistItem) {
    watchlist.updateItem(item) {
        isDownloadedInPlex = true
        if (status != WatchlistStatus.organized) {
            status = WatchlistStatus.organized
            dateStatusChanged = Instant.now()
        }
        errorMessage = null
        searchNote = null
    }
}

/** Sets the item's status and, where a [RenameSome] is given, its episode fields (null leaves a field as it is). */
@Suppress("LongParameterList")
suspend fun updateItemStatus(
    watchlist: WatchlistService,
    item: WatchlistItem,
    status: WatchlistStatus,
    errorMessage: String?,
    episodeTag: RenameSome<String?>?,
    episodeTitle: RenameSome<String?>?,
    tmdbEpisodeTag: RenameSome<String?>?,
    plexRatingKey: String?,
) {
    watchlist.updateItem(item) {
        if (this.status != status) dateStatusChanged = Instant.now()
        this.status = status
        this.errorMessage = errorMessage
        if (episodeTag != null) this.episodeTag = episodeTag.value
        if (episodeTitle != null) this.episodeTitle = episodeTitle.value
        if (tmdbEpisodeTag != null) this.tmdbEpisodeTag = tmdbEpisodeTag.value
        if (plexRatingKey != null) this.plexRatingKey = plexRatingKey
    }
}

fun recordAnnouncedPlexEpisode(watchlist: WatchlistService, item: WatchlistItem, tag: String) {
    watchlist.updateItem(item) { announcedPlexEpisodes = announcedPlexEpisodes + tag }
}

/** "S01E02" for an episode; null for a movie or an episode without numbers. */
private fun episodeTag(parsed: ParsedInfo): String? {
    val season = parsed.season ?: return null
    val episode = parsed.episode ?: return null
    return "S%02dE%02d".format(season, episode)
}
