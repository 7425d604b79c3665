package ai.zallavel.core.rename

import java.io.File
import java.time.Instant
import java.util.UUID

// The renamer's view of the services around it. The desktop answers each seam from its own
// graphs (hub/*SeamAdapter, HubPipelineAdapters), so this package never reaches the watchlist,
// the *arr servers or Plex directly.

// ---- Files and the OS ----

/** Asks the user for a folder the app may write to. Null when cancelled. */
interface FolderAccessPicker {
    suspend fun chooseFolder(message: String, prompt: String, directory: File?): File?
}

/** The ⌘O import dialog: files and folders, several at once. Null when cancelled. */
interface ImportPicker {
    suspend fun pick(): List<File>?
}

/** The system clipboard. */
interface RenamePasteboard {
    fun setString(string: String)
}

/** Shows files selected in the OS file manager. */
interface FileRevealer {
    fun activateFileViewerSelecting(files: List<File>)
}

/** The same reveal, under the name the rename history uses. */
typealias NSWorkspaceSeam = FileRevealer

/** Checks that a file's audio can be heard; see [AudioHealthCheck]. */
interface AudioHealthCheckSeam {
    suspend fun evaluate(fileURL: File): AudioHealthVerdict
}

/** [AudioHealthCheck.Verdict] on the seam's side. [peak] is the loudest sample, 0..1 of full scale. */
sealed class AudioHealthVerdict {
    data class Healthy(val peak: Double) : AudioHealthVerdict()
    data object NoAudioTrack : AudioHealthVerdict()
    data object Undecodable : AudioHealthVerdict()
    data class Silent(val peak: Double) : AudioHealthVerdict()
    data class Inconclusive(val reason: String) : AudioHealthVerdict()

    /** A release with no usable audio: it is trashed and grabbed again. */
    val isBadRelease: Boolean get() = this is NoAudioTrack || this is Undecodable || this is Silent
}

// ---- Watchlist ----

/** Watchlist statuses; the constant names are those of the pipeline's `WatchlistStatus`, one for one. */
enum class RenameWatchlistStatus {
    watchlist, requested, downloading, downloaded, processing, organized, failed, unmatchable, unavailable, skipped,
}

/** A watchlist item as the engine sees it (a matching hint). */
interface RenameWatchlistItem {
    val id: UUID
    val tmdbId: Int
    val tvdbId: Int?
    val title: String
    val year: Int?
    val mediaType: MediaType
    val status: RenameWatchlistStatus
    val radarrId: Int?
    val sonarrId: Int?
}

/** A watchlist item as the coordinator sees it (a target of the after-placement steps). */
interface CoordinatorWatchlistItem {
    val id: UUID
    val tmdbId: Int
    val tvdbId: Int?
    val title: String
    val year: Int?
    val mediaType: MediaType
    val status: RenameWatchlistStatus
    val radarrId: Int?
    val sonarrId: Int?
}

interface WatchlistServiceSeam {
    val items: List<RenameWatchlistItem>
}

interface CoordinatorWatchlistServiceSeam {
    val items: List<CoordinatorWatchlistItem>

    /** Links a placed file to the watchlist item of that TMDB title. */
    suspend fun linkRenamedFile(tmdbId: Int, mediaType: MediaType, parsedInfo: ParsedInfo)

    suspend fun resolveRadarrId(item: CoordinatorWatchlistItem): Int?

    fun markAsArrUnmonitored(item: CoordinatorWatchlistItem, arrId: Int?)

    /** The placed file was a bad release: ask for it again. */
    fun openReGrabIntentForRejectedRelease(item: CoordinatorWatchlistItem)

    /** Episode tags ("S01E02") already announced as in Plex. */
    fun knownPlexEpisodeTags(item: CoordinatorWatchlistItem): Set<String>

    suspend fun markAsAvailableInPlex(item: CoordinatorWatchlistItem)

    /** A null [RenameSome] leaves that field as it is. */
    suspend fun updateItemStatus(
        item: CoordinatorWatchlistItem,
        status: RenameWatchlistStatus,
        errorMessage: String?,
        episodeTag: RenameSome<String?>?,
        episodeTitle: RenameSome<String?>?,
        tmdbEpisodeTag: RenameSome<String?>?,
        plexRatingKey: String?,
    )

    fun recordAnnouncedPlexEpisode(item: CoordinatorWatchlistItem, tag: String)
}

// ---- Polling and events ----

interface StatusPollingServiceSeam {
    /** Holds the Plex gate while an episode's file is being replaced. */
    fun suspendPlexGateForReplacement(sonarrId: Int, season: Int, episode: Int)

    fun isReplacementRequested(sonarrId: Int?, season: Int, episode: Int): Boolean
}

/** Pipeline event types; the constant names are those of the pipeline's `EventType`. */
enum class RenamePipelineEventType { organized, availableInPlex, badRelease, error }

/** Event severities; the constant names are those of the pipeline's `Severity`. */
enum class RenamePipelineSeverity { info, warning, error }

interface PipelineStatusEngineSeam {
    suspend fun emitEvent(
        item: CoordinatorWatchlistItem,
        type: RenamePipelineEventType,
        oldStatus: RenameWatchlistStatus?,
        newStatus: RenameWatchlistStatus?,
        message: String?,
        severity: RenamePipelineSeverity,
        episodeTag: RenameSome<String?>?,
        episodeTitle: RenameSome<String?>?,
        plexRatingKey: String?,
        tmdbEpisodeTag: RenameSome<String?>?,
    )
}

// ---- Plex ----

interface RenamePlexEpisodeInfo {
    val seasonNumber: Int
    val episodeNumber: Int
    val ratingKey: String?
}

/** [unreachable]: Plex did not answer, so [found] says nothing. */
data class RenamePlexEpisodeLookup(
    val found: Boolean,
    val ratingKey: String?,
    val episodes: List<RenamePlexEpisodeInfo>?,
    val unreachable: Boolean,
)

data class RenamePlexMovieLookup(val found: Boolean, val ratingKey: String?, val unreachable: Boolean)

/** What checking Plex's match of an item against its TMDB id found. */
sealed class RenamePlexMatchOutcome {
    data object AlreadyCorrect : RenamePlexMatchOutcome()
    data class Corrected(val guid: String) : RenamePlexMatchOutcome()
    data class Refused(val reason: String) : RenamePlexMatchOutcome()
    data class Unverified(val guid: String) : RenamePlexMatchOutcome()
    data object Unreachable : RenamePlexMatchOutcome()
}

interface PlexServiceSeam {
    fun isConnected(): Boolean

    suspend fun scanLibraryContaining(filePath: String)

    suspend fun isEpisodeInPlex(title: String, year: Int?, tmdbId: Int, season: Int, episode: Int): RenamePlexEpisodeLookup

    suspend fun isMovieInPlex(title: String, year: Int?, tmdbId: Int, fileName: String): RenamePlexMovieLookup

    suspend fun correctMatch(ratingKey: String, tmdbId: Int, year: Int?): RenamePlexMatchOutcome
}

// ---- *arr connections ----

interface RenameRadarrConnection {
    fun isConnected(): Boolean
    val unmonitorAfterPlex: Boolean?
    val upgradeExistingFiles: Boolean?
}

interface CoordinatorRadarrConnection {
    fun isConnected(): Boolean
    val unmonitorAfterPlex: Boolean?
    val upgradeExistingFiles: Boolean?
}

interface RenameSonarrConnection {
    fun isConnected(): Boolean
    val unmonitorAfterPlex: Boolean?
    val upgradeExistingFiles: Boolean?
    /** "subbed" or "dubbed". */
    val effectiveAnimePreference: String
}

interface CoordinatorSonarrConnection {
    fun isConnected(): Boolean
    val unmonitorAfterPlex: Boolean?
    val upgradeExistingFiles: Boolean?
    val effectiveAnimePreference: String
}

interface ArrConnectionSettingsSeam {
    val realSonarrConnection: RenameSonarrConnection?
    val realRadarrConnection: RenameRadarrConnection?
}

interface CoordinatorArrConnectionSettingsSeam {
    val realRadarrConnection: CoordinatorRadarrConnection?
    val realSonarrConnection: CoordinatorSonarrConnection?
    val sonarrConnection: CoordinatorSonarrConnection?
}

// ---- Engine-side Sonarr and Radarr (evidence for matching) ----

interface RenameSonarrHistoryRecord {
    val seriesId: Int
    val eventType: String
    val sourceTitle: String?
}

interface RenameSonarrFullEpisode {
    val seasonNumber: Int
    val episodeNumber: Int
    val absoluteEpisodeNumber: Int?
    val title: String?
    val airDateUtc: String?
}

interface RenameSonarrHistoryEpisodeMatch {
    val seasonNumber: Int
    val episodeNumber: Int
    val episodeTitle: String?
    val downloadId: String?
}

interface RenameSonarrParseResult {
    val seriesId: Int?
    val seasonNumber: Int?
    val episodeNumbers: List<Int>
    val absoluteEpisodeNumbers: List<Int>
    val isAbsoluteNumbering: Boolean
}

interface SonarrServiceSeam {
    suspend fun fetchHistory(connection: RenameSonarrConnection, since: Instant): List<RenameSonarrHistoryRecord>

    suspend fun fetchEpisodes(seriesId: Int, connection: RenameSonarrConnection): List<RenameSonarrFullEpisode>

    /** The grab that produced [filename], traced back through the series' history. */
    suspend fun findEpisodeInHistory(
        filename: String,
        seriesId: Int,
        connection: RenameSonarrConnection,
    ): RenameSonarrHistoryEpisodeMatch?

    suspend fun parseTitle(filename: String, connection: RenameSonarrConnection): RenameSonarrParseResult?
}

interface RenameRadarrHistoryRecord {
    val movieId: Int
    val eventType: String
    val sourceTitle: String?
}

interface RenameRadarrHistoryMovieMatch {
    val title: String
    val year: Int?
    val downloadId: String?
}

interface RenameRadarrParseResult {
    val movieTitle: String?
    val year: Int?
}

interface RadarrServiceSeam {
    suspend fun fetchHistory(connection: RenameRadarrConnection, since: Instant): List<RenameRadarrHistoryRecord>

    suspend fun findMovieInHistory(
        filename: String,
        movieId: Int,
        connection: RenameRadarrConnection,
    ): RenameRadarrHistoryMovieMatch?

    suspend fun parseTitle(filename: String, connection: RenameRadarrConnection): RenameRadarrParseResult?
}

// ---- Coordinator-side Sonarr, Radarr and the download ledger ----

interface CoordinatorRadarrServiceSeam {
    /** Blocklists the movie's current release and searches again; false when Radarr refused. */
    suspend fun blocklistAndSearch(tmdbId: Int, connection: CoordinatorRadarrConnection): Boolean

    /** Whether Radarr has the movie in its library. */
    suspend fun holdsMovie(tmdbId: Int, connection: CoordinatorRadarrConnection): Boolean

    suspend fun unmonitorMovie(radarrId: Int, connection: CoordinatorRadarrConnection)
}

interface CoordinatorSonarrServiceSeam {
    /** Blocklists the episode's last grab and searches again; false when Sonarr has no such episode. */
    suspend fun blocklistAndSearchEpisode(sonarrId: Int, season: Int, episode: Int, connection: CoordinatorSonarrConnection): Boolean

    suspend fun unmonitorEpisode(sonarrId: Int, season: Int, episode: Int, connection: CoordinatorSonarrConnection)

    suspend fun findSeriesId(tmdbId: Int, connection: CoordinatorSonarrConnection): Int?
}

/** Records that a download's file has been placed, so it is not handled twice. */
interface DownloadCompletionLedgerSeam {
    fun recordPlacement(service: String, downloadId: String?, now: Instant)
}
