package ai.zallavel.desktop.hub

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.RadarrQueueItem
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrQueueItem
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.Severity
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.core.rename.ArrConnectionSettingsSeam
import ai.zallavel.core.rename.AudioHealthCheckSeam
import ai.zallavel.core.rename.CoordinatorArrConnectionSettingsSeam
import ai.zallavel.core.rename.CoordinatorRadarrConnection
import ai.zallavel.core.rename.CoordinatorRadarrServiceSeam
import ai.zallavel.core.rename.CoordinatorSonarrConnection
import ai.zallavel.core.rename.CoordinatorSonarrServiceSeam
import ai.zallavel.core.rename.CoordinatorWatchlistItem
import ai.zallavel.core.rename.CoordinatorWatchlistServiceSeam
import ai.zallavel.core.rename.DownloadCompletionLedgerSeam
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.ParsedInfo
import ai.zallavel.core.rename.PipelineStatusEngineSeam
import ai.zallavel.core.rename.PlexServiceSeam
import ai.zallavel.core.rename.RadarrServiceSeam
import ai.zallavel.core.rename.RenamePipelineEventType
import ai.zallavel.core.rename.RenamePipelineSeverity
import ai.zallavel.core.rename.RenamePlexEpisodeInfo
import ai.zallavel.core.rename.RenameRadarrConnection
import ai.zallavel.core.rename.RenameRadarrHistoryMovieMatch
import ai.zallavel.core.rename.RenameRadarrHistoryRecord
import ai.zallavel.core.rename.RenameRadarrParseResult
import ai.zallavel.core.rename.RenameSonarrConnection
import ai.zallavel.core.rename.RenameSonarrFullEpisode
import ai.zallavel.core.rename.RenameSonarrHistoryEpisodeMatch
import ai.zallavel.core.rename.RenameSonarrHistoryRecord
import ai.zallavel.core.rename.RenameSonarrParseResult
import ai.zallavel.core.rename.RenameWatchlistItem
import ai.zallavel.core.rename.RenameWatchlistStatus
import ai.zallavel.core.rename.SonarrServiceSeam
import ai.zallavel.core.rename.StatusPollingServiceSeam
import ai.zallavel.core.rename.WatchlistServiceSeam
import ai.zallavel.core.subtitles.SubtitleWatchlistSeries
import ai.zallavel.core.watcher.WatcherArrQueue
import ai.zallavel.core.watcher.WatcherArrQueueRow
import ai.zallavel.core.watcher.WatcherArrQueueSkipper
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.pipeline.DesktopWatchlistSettings
import ai.zallavel.desktop.pipeline.PipelineGraph

import java.time.Instant
import java.util.UUID

/**
 * `core:rename` + `core:watcher` seams answered from the pipeline and
 * desktop graphs.
 */
internal object HubPipelineAdapters {

  /**
   * Resolved from PipelineGraph on each access rather than captured when this object is
   * initialised.
   */
  private val watchlist: WatchlistService get() = PipelineGraph.watchlist
  private val settings: DesktopWatchlistSettings get() = PipelineGraph.watchlistSettings

  /**
   * Reads through to the wrapped WatchlistItem on every access, so a wrapper reflects later
   * changes to that same object. One class serves both seams, which lets real() unwrap items from
   * either.
   */
  private class Item(val item: WatchlistItem) : RenameWatchlistItem, CoordinatorWatchlistItem {
    override val id: UUID get() = item.id
    override val tmdbId: Int get() = item.tmdbId
    override val tvdbId: Int? get() = item.tvdbId
    override val title: String get() = item.title
    override val year: Int? get() = item.year
    override val mediaType: MediaType get() = item.mediaType
    /**
     * Maps by enum constant name, so both status enums must keep identical names. valueOf throws
     * IllegalArgumentException on the first name that exists on one side only.
     */
    override val status: RenameWatchlistStatus
      get() = RenameWatchlistStatus.valueOf(item.status.name)
    override val radarrId: Int? get() = item.radarrId
    override val sonarrId: Int? get() = item.sonarrId
  }

  /** Unwraps our own wrapper, otherwise looks the item up by id; null when it's gone. */
  private fun CoordinatorWatchlistItem.real(): WatchlistItem? =
    (this as? Item)?.item ?: watchlist.items.firstOrNull { it.id == id }

  /**
   * Same name-for-name mapping in the other direction. A rename on either enum makes this throw
   * rather than fall back to a default.
   */
  private fun RenameWatchlistStatus.real(): WatchlistStatus =
    WatchlistStatus.valueOf(name)

  /** Wraps the current watchlist items on every read. */
  val engineWatchlist: WatchlistServiceSeam = object : WatchlistServiceSeam {
    // Builds fresh wrappers on each read, so two reads never return the same wrapper instances.
    // Compare items by id.
    override val items: List<RenameWatchlistItem>
      get() = watchlist.items.map { Item(it) }
  }

  val coordinatorWatchlist: CoordinatorWatchlistServiceSeam =
    object : CoordinatorWatchlistServiceSeam {
      override val items: List<CoordinatorWatchlistItem>
        get() = watchlist.items.map { Item(it) }

      override suspend fun linkRenamedFile(
        tmdbId: Int, mediaType: MediaType, parsedInfo: ParsedInfo,
      ) = ai.zallavel.core.pipeline.watchlist.linkRenamedFile(
        watchlist, tmdbId, mediaType, parsedInfo,
      )

      override suspend fun resolveRadarrId(item: CoordinatorWatchlistItem): Int? =
        item.real()?.let { ai.zallavel.core.pipeline.watchlist.resolveRadarrId(watchlist, it) }

      // arrId is passed through as given, including null.
      override fun markAsArrUnmonitored(item: CoordinatorWatchlistItem, arrId: Int?) {
        item.real()?.let {
          ai.zallavel.core.pipeline.watchlist.markAsArrUnmonitored(watchlist, it, arrId)
        }
      }

      override fun openReGrabIntentForRejectedRelease(item: CoordinatorWatchlistItem) {
        item.real()?.let {
          ai.zallavel.core.pipeline.watchlist.openReGrabIntentForRejectedRelease(
            watchlist, it,
          )
        }
      }

      // An item that is no longer on the watchlist gives an empty tag set, not null.
      override fun knownPlexEpisodeTags(item: CoordinatorWatchlistItem): Set<String> =
        item.real()?.let {
          ai.zallavel.core.pipeline.watchlist.knownPlexEpisodeTags(
            watchlist, it,
          )
        } ?: emptySet()

      override suspend fun markAsAvailableInPlex(item: CoordinatorWatchlistItem) {
        item.real()?.let {
          ai.zallavel.core.pipeline.watchlist.markAsAvailableInPlex(watchlist, it)
        }
      }

      override suspend fun updateItemStatus(
        item: CoordinatorWatchlistItem,
        status: RenameWatchlistStatus,
        errorMessage: String?,
        episodeTag: ai.zallavel.core.rename.RenameSome<String?>?,
        episodeTitle: ai.zallavel.core.rename.RenameSome<String?>?,
        tmdbEpisodeTag: ai.zallavel.core.rename.RenameSome<String?>?,
        plexRatingKey: String?,
      ) {
        // If the item has left the watchlist, the status update is skipped silently and no error
        // reaches the caller.
        val target = item.real() ?: return
        ai.zallavel.core.pipeline.watchlist.updateItemStatus(
          watchlist, target, status.real(), errorMessage,
          episodeTag, episodeTitle, tmdbEpisodeTag, plexRatingKey,
        )
      }

      override fun recordAnnouncedPlexEpisode(item: CoordinatorWatchlistItem, tag: String) {
        item.real()?.let {
          ai.zallavel.core.pipeline.watchlist.recordAnnouncedPlexEpisode(
            watchlist, it, tag,
          )
        }
      }
    }

  /** Watchlist series (non-movie items with a TMDB id), derived on demand. */
  fun subtitleSeries(): List<SubtitleWatchlistSeries> =
    watchlist.items
      .filter { it.mediaType != MediaType.movie && it.tmdbId > 0 }
      .map { SubtitleWatchlistSeries(title = it.title, tmdbId = it.tmdbId) }

  /** Replacement gating, routed into the pipeline's polling graph. */
  val statusPolling: StatusPollingServiceSeam = object : StatusPollingServiceSeam {
    override fun suspendPlexGateForReplacement(sonarrId: Int, season: Int, episode: Int) =
      ai.zallavel.core.pipeline.polling.suspendPlexGateForReplacement(
        PipelineGraph.polling, sonarrId, season, episode,
      )

    // Unlike suspendPlexGateForReplacement, this accepts a null sonarrId and passes it on
    // unchanged.
    override fun isReplacementRequested(sonarrId: Int?, season: Int, episode: Int): Boolean =
      ai.zallavel.core.pipeline.polling.isReplacementRequested(
        PipelineGraph.polling, sonarrId, season, episode,
      )
  }

  val pipelineEvents: PipelineStatusEngineSeam = object : PipelineStatusEngineSeam {
    override suspend fun emitEvent(
      item: CoordinatorWatchlistItem,
      type: RenamePipelineEventType,
      oldStatus: RenameWatchlistStatus?,
      newStatus: RenameWatchlistStatus?,
      message: String?,
      severity: RenamePipelineSeverity,
      episodeTag: ai.zallavel.core.rename.RenameSome<String?>?,
      episodeTitle: ai.zallavel.core.rename.RenameSome<String?>?,
      plexRatingKey: String?,
      tmdbEpisodeTag: ai.zallavel.core.rename.RenameSome<String?>?,
    ) {
      // An event for an item no longer on the watchlist is dropped, not emitted against a stale
      // copy. Event type and severity are also mapped by constant name and throw on mismatch.
      val target = item.real() ?: return
      PipelineGraph.engine.emitEvent(
        target,
        EventType.valueOf(type.name),
        oldStatus?.real(),
        newStatus?.real(),
        message,
        Severity.valueOf(severity.name),
        episodeTag, episodeTitle, plexRatingKey, tmdbEpisodeTag,
      )
    }
  }

  internal class PlexEpisode(
    override val seasonNumber: Int,
    override val episodeNumber: Int,
    override val ratingKey: String?,
  ) : RenamePlexEpisodeInfo

  /** Plex lookups for the pipeline, answered by the desktop's Plex service. */
  val plex: PlexServiceSeam = HubPipelinePlexSeam()

  private class Radarr(val connection: RadarrConnection) :
    RenameRadarrConnection, CoordinatorRadarrConnection {
    override fun isConnected() = connection.isConnected
    override val unmonitorAfterPlex: Boolean? get() = connection.unmonitorAfterPlex
    override val upgradeExistingFiles: Boolean? get() = connection.upgradeExistingFiles
  }
  /**
   * Only connections built by this object may come back here. The cast throws ClassCastException
   * for any other RenameRadarrConnection or CoordinatorRadarrConnection implementation.
   */
  internal fun RenameRadarrConnection.real(): RadarrConnection =
    (this as Radarr).connection
  internal fun CoordinatorRadarrConnection.real(): RadarrConnection =
    (this as Radarr).connection

  private class Sonarr(val connection: SonarrConnection) :
    RenameSonarrConnection, CoordinatorSonarrConnection {
    override fun isConnected() = connection.isConnected
    override val unmonitorAfterPlex: Boolean? get() = connection.unmonitorAfterPlex
    override val upgradeExistingFiles: Boolean? get() = connection.upgradeExistingFiles
    override val effectiveAnimePreference: String get() = connection.effectiveAnimePreference
  }
  /**
   * Same rule as the Radarr unwrap: a Sonarr connection not created through engineConnections or
   * coordinatorConnections fails the cast at runtime.
   */
  internal fun RenameSonarrConnection.real(): SonarrConnection =
    (this as Sonarr).connection
  internal fun CoordinatorSonarrConnection.real(): SonarrConnection =
    (this as Sonarr).connection

  val engineConnections: ArrConnectionSettingsSeam = object : ArrConnectionSettingsSeam {
    // A new wrapper is made on every read. It is null whenever the matching connection in settings
    // is null.
    override val realSonarrConnection: RenameSonarrConnection?
      get() = settings.realSonarrConnection?.let(::Sonarr)
    override val realRadarrConnection: RenameRadarrConnection?
      get() = settings.realRadarrConnection?.let(::Radarr)
  }

  val coordinatorConnections: CoordinatorArrConnectionSettingsSeam =
    object : CoordinatorArrConnectionSettingsSeam {
      override val realRadarrConnection: CoordinatorRadarrConnection?
        get() = settings.realRadarrConnection?.let(::Radarr)
      override val realSonarrConnection: CoordinatorSonarrConnection?
        get() = settings.realSonarrConnection?.let(::Sonarr)
      // Reads settings.sonarrConnection, a separate property from realSonarrConnection. The two
      // getters may return different connections.
      override val sonarrConnection: CoordinatorSonarrConnection?
        get() = settings.sonarrConnection?.let(::Sonarr)
    }

  internal class SonarrHistory(
    override val seriesId: Int,
    override val eventType: String,
    override val sourceTitle: String?,
  ) : RenameSonarrHistoryRecord

  internal class RadarrHistory(
    override val movieId: Int,
    override val eventType: String,
    override val sourceTitle: String?,
  ) : RenameRadarrHistoryRecord

  internal class SonarrEpisode(
    override val seasonNumber: Int,
    override val episodeNumber: Int,
    override val absoluteEpisodeNumber: Int?,
    override val title: String?,
    override val airDateUtc: String?,
  ) : RenameSonarrFullEpisode

  internal class SonarrHistoryMatch(
    override val seasonNumber: Int,
    override val episodeNumber: Int,
    override val episodeTitle: String?,
    override val downloadId: String?,
  ) : RenameSonarrHistoryEpisodeMatch

  internal class SonarrParse(
    override val seriesId: Int?,
    override val seasonNumber: Int?,
    override val episodeNumbers: List<Int>,
    override val absoluteEpisodeNumbers: List<Int>,
    override val isAbsoluteNumbering: Boolean,
  ) : RenameSonarrParseResult

  internal class RadarrHistoryMatch(
    override val title: String,
    override val year: Int?,
    override val downloadId: String?,
  ) : RenameRadarrHistoryMovieMatch

  internal class RadarrParse(
    override val movieTitle: String?,
    override val year: Int?,
  ) : RenameRadarrParseResult

  val engineSonarr: SonarrServiceSeam = HubPipelineEngineSonarr()

  val engineRadarr: RadarrServiceSeam = RadarrSeamAdapter()

  /**
   * Holds no state. Every call goes to DesktopGraph.radarr as it stands at call time.
   */
  val coordinatorRadarr: CoordinatorRadarrServiceSeam = CoordinatorRadarrServiceAdapter()

  val coordinatorSonarr: CoordinatorSonarrServiceSeam =
    object : CoordinatorSonarrServiceSeam {
      override suspend fun blocklistAndSearchEpisode(
        sonarrId: Int, season: Int, episode: Int, connection: CoordinatorSonarrConnection,
      ) = DesktopGraph.sonarr.blocklistAndSearchEpisode(
        sonarrId, season, episode, connection.real(),
      )

      override suspend fun unmonitorEpisode(
        sonarrId: Int, season: Int, episode: Int, connection: CoordinatorSonarrConnection,
      ) = DesktopGraph.sonarr.unmonitorEpisode(
        sonarrId, season, episode, connection.real(),
      )

      override suspend fun findSeriesId(tmdbId: Int, connection: CoordinatorSonarrConnection): Int? =
        DesktopGraph.sonarr.findSeriesId(tmdbId, connection.real())
    }

  val downloadCompletion: DownloadCompletionLedgerSeam = object : DownloadCompletionLedgerSeam {
    // downloadId may be null and is handed to the ledger unchanged.
    override fun recordPlacement(service: String, downloadId: String?, now: Instant) =
      PipelineGraph.downloadCompletionLedger.recordPlacement(service, downloadId, now)
  }

  val audioHealth: AudioHealthCheckSeam = AudioHealthSeamAdapter()

  /**
   * Keeps the source queue item so the watcher can reach arr-specific fields. The adapters below
   * set exactly one of sonarr or radarr.
   */
  internal class QueueRow(
    override val title: String?,
    val sonarr: SonarrQueueItem? = null,
    val radarr: RadarrQueueItem? = null,
  ) : WatcherArrQueueRow

  /**
   * The watcher's Sonarr/Radarr queue adapters; null when the connection
   * is missing or not connected.
   */
  val arrQueueSkipper: WatcherArrQueueSkipper = object : WatcherArrQueueSkipper {
    // The getter runs on every access, so the connected check applies when the adapter is fetched.
    // An adapter held afterwards keeps using that connection even if it later disconnects.
    override val sonarr: WatcherArrQueue?
      get() = settings.realSonarrConnection?.takeIf { it.isConnected }?.let(::ArrQueueSkipperSonarrQueue)

    override val radarr: WatcherArrQueue?
      get() = settings.realRadarrConnection?.takeIf { it.isConnected }?.let(::ArrQueueSkipperRadarrQueue)
  }
}
