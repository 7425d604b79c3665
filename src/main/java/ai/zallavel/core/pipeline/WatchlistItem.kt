package ai.zallavel.core.pipeline

import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.server.WatchlistRecord
import java.time.Instant
import java.util.UUID

/**
 * Where a requested title stands on its way into the library. The constant names are the wire
 * names the server stores, and those of the renamer's `RenameWatchlistStatus`, one for one.
 */
enum class WatchlistStatus {
    watchlist, requested, downloading, downloaded, processing, organized, failed, unmatchable, unavailable, skipped;

    /** How far along the pipeline the status is: a status with a higher ordinal is further along. */
    val pipelineOrdinal: Int
        get() = when (this) {
            watchlist, skipped -> 0
            requested, failed -> 1
            downloading -> 2
            downloaded -> 3
            processing -> 4
            organized -> 5
            unmatchable, unavailable -> 6
        }

    companion object {
        /** The status with wire name [raw]; [watchlist] for an unknown one. */
        fun fromRaw(raw: String?): WatchlistStatus = entries.firstOrNull { it.name == raw } ?: watchlist
    }
}

/** The ink a status is drawn with; the theme maps each role to a colour. */
enum class WatchlistStatusColorRole { statusQueued, statusProcessing, statusOrganized, gray, searching }

/** The user-facing stage: "Queued", "On Its Way", "Watchable" or "Unavailable". */
val WatchlistStatus.displayText: String
    get() = when (this) {
        WatchlistStatus.watchlist, WatchlistStatus.requested, WatchlistStatus.failed, WatchlistStatus.skipped -> "Queued"
        WatchlistStatus.downloading, WatchlistStatus.downloaded, WatchlistStatus.processing -> "On Its Way"
        WatchlistStatus.organized -> "Watchable"
        WatchlistStatus.unmatchable, WatchlistStatus.unavailable -> "Unavailable"
    }

/** The SF-symbol name of the stage's icon. */
val WatchlistStatus.iconName: String
    get() = when (this) {
        WatchlistStatus.watchlist, WatchlistStatus.requested, WatchlistStatus.failed, WatchlistStatus.skipped -> "clock"
        WatchlistStatus.downloading, WatchlistStatus.downloaded -> "arrow.down.circle"
        WatchlistStatus.processing -> "arrow.triangle.2.circlepath"
        WatchlistStatus.organized -> "checkmark.seal.fill"
        WatchlistStatus.unmatchable, WatchlistStatus.unavailable -> "exclamationmark.circle"
    }

val WatchlistStatus.colorRole: WatchlistStatusColorRole
    get() = when (this) {
        WatchlistStatus.watchlist, WatchlistStatus.requested, WatchlistStatus.failed, WatchlistStatus.skipped ->
            WatchlistStatusColorRole.statusQueued
        WatchlistStatus.downloading, WatchlistStatus.downloaded, WatchlistStatus.processing ->
            WatchlistStatusColorRole.statusProcessing
        WatchlistStatus.organized -> WatchlistStatusColorRole.statusOrganized
        WatchlistStatus.unmatchable, WatchlistStatus.unavailable -> WatchlistStatusColorRole.gray
    }

/** Whether the stage's icon moves: only while something is being worked on. */
val WatchlistStatus.isAnimated: Boolean
    get() = this == WatchlistStatus.downloading || this == WatchlistStatus.processing

// The same four, for one item: while [itemId] is being searched for, its queued stage reads as searching.

fun WatchlistStatus.displayText(itemId: UUID, searching: SearchingStateManager): String =
    if (searching.shouldShowSearching(itemId, this)) "Searching" else displayText

fun WatchlistStatus.iconName(itemId: UUID, searching: SearchingStateManager): String =
    if (searching.shouldShowSearching(itemId, this)) "magnifyingglass" else iconName

fun WatchlistStatus.colorRole(itemId: UUID, searching: SearchingStateManager): WatchlistStatusColorRole =
    if (searching.shouldShowSearching(itemId, this)) WatchlistStatusColorRole.searching else colorRole

fun WatchlistStatus.isAnimated(itemId: UUID, searching: SearchingStateManager): Boolean =
    searching.shouldShowSearching(itemId, this) || isAnimated

/**
 * A requested title. The pipeline changes the `var` fields in place on its own copies and saves
 * the item; equality covers every field, so any change counts as a modification when syncing.
 */
data class WatchlistItem(
    val id: UUID = UUID.randomUUID(),
    val tmdbId: Int,
    val title: String,
    val mediaType: MediaType,
    var status: WatchlistStatus = WatchlistStatus.watchlist,
    val year: Int? = null,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val overview: String? = null,
    val genres: List<String> = emptyList(),
    var tvdbId: Int? = null,
    var radarrId: Int? = null,
    var sonarrId: Int? = null,
    var imdbId: String? = null,
    var episodeTag: String? = null,
    var episodeTitle: String? = null,
    var tmdbEpisodeTag: String? = null,
    var plexRatingKey: String? = null,
    val addedByUserId: String? = null,
    val addedByDisplayName: String? = null,
    val dateAdded: Instant = Instant.now(),
    var dateStatusChanged: Instant = dateAdded,
    var errorMessage: String? = null,
    /** A note from the last search cycle, shown under the item's actions. */
    var searchNote: String? = null,
    var isDownloadedInPlex: Boolean = false,
    var arrUnmonitored: Boolean = false,
    /** Episode tags ("S01E02") already announced as in Plex. */
    var announcedPlexEpisodes: Set<String> = emptySet(),
    val isUnreleased: Boolean = false,
    val originalLanguage: String? = null,
) {
    /** The title without a trailing "(year)" that some sources append. */
    val cleanTitleForDisplay: String
        get() = title.replace(TRAILING_YEAR, "").trim().ifEmpty { title }

    /** A copy set to be requested again: back on the watchlist, with no error or note. */
    fun retried(): WatchlistItem = copy(
        status = WatchlistStatus.watchlist,
        errorMessage = null,
        searchNote = null,
        dateStatusChanged = Instant.now(),
    )

    /** The server's record of this item. Times are epoch seconds. */
    fun toRecord(): WatchlistRecord = WatchlistRecord(
        id = id.toString(),
        tmdbId = tmdbId,
        title = title,
        mediaType = if (mediaType == MediaType.movie) "movie" else "series",
        status = status.name,
        year = year,
        posterPath = posterPath,
        backdropPath = backdropPath,
        overview = overview,
        genres = genres,
        episodeTag = episodeTag,
        imdbId = imdbId,
        addedByUserId = addedByUserId,
        dateAdded = dateAdded.toEpochMilli() / 1000.0,
        dateStatusChanged = dateStatusChanged.toEpochMilli() / 1000.0,
        errorMessage = errorMessage,
    )

    companion object {
        private val TRAILING_YEAR = Regex("\\s*\\((19|20)\\d{2}\\)\\s*$")

        /** The item a server record describes; a record whose id is not a UUID gets a fresh one. */
        fun fromRecord(record: WatchlistRecord): WatchlistItem {
            val added = instant(record.dateAdded)
            return WatchlistItem(
                id = runCatching { UUID.fromString(record.id) }.getOrElse { UUID.randomUUID() },
                tmdbId = record.tmdbId,
                title = record.title,
                mediaType = if (record.mediaType == "movie") MediaType.movie else MediaType.series,
                status = WatchlistStatus.fromRaw(record.status),
                year = record.year,
                posterPath = record.posterPath,
                backdropPath = record.backdropPath,
                overview = record.overview,
                genres = record.genres,
                imdbId = record.imdbId,
                episodeTag = record.episodeTag,
                addedByUserId = record.addedByUserId,
                dateAdded = added,
                dateStatusChanged = if (record.dateStatusChanged > 0) instant(record.dateStatusChanged) else added,
                errorMessage = record.errorMessage,
                isDownloadedInPlex = WatchlistStatus.fromRaw(record.status) == WatchlistStatus.organized,
            )
        }

        private fun instant(seconds: Double): Instant = Instant.ofEpochMilli((seconds * 1000).toLong())
    }
}

/**
 * The status to show for [item]: an organized item the media library does not hold reads as
 * requested again, and an item the library holds reads as organized. [isInPlexLibrary] is the
 * caller's answer when it has one; else [itemKey] (the library's key for a TMDB id, null when
 * absent) decides, and only for movies, whose TMDB ids the library index knows.
 */
fun effectiveDisplayStatus(item: WatchlistItem, isInPlexLibrary: Boolean?, itemKey: (Int) -> Any?): WatchlistStatus {
    if (item.status == WatchlistStatus.unmatchable || item.status == WatchlistStatus.unavailable) return item.status
    if (isInPlexLibrary == false && item.status == WatchlistStatus.organized) return WatchlistStatus.requested
    val inLibrary = isInPlexLibrary ?: (item.mediaType == MediaType.movie && itemKey(item.tmdbId) != null)
    return if (inLibrary) WatchlistStatus.organized else item.status
}

/** Demo fixtures carry ids in one fixed namespace (the first 8 hex digits are all "d"). */
fun isDemoFixture(id: UUID): Boolean = (id.mostSignificantBits ushr 32) == DEMO_ID_PREFIX

internal const val DEMO_ID_PREFIX = 0xddddddddL

/** A fixture id in the demo namespace, the same for the same [n]. */
internal fun demoFixtureId(n: Int): UUID = UUID((DEMO_ID_PREFIX shl 32) or n.toLong(), n.toLong())
