package ai.zallavel.desktop.pipeline

import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.jellyfin.JellyfinWatchNowLauncher
import ai.zallavel.core.media.jellyfin.MediaLibraryKeys
import ai.zallavel.core.media.plex.PlexDeepLink
import ai.zallavel.core.media.plex.PlexEpisodeIndexCache
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.media.plex.PlexTokenSync
import ai.zallavel.core.pipeline.PipelineAnalytics
import ai.zallavel.core.pipeline.PipelineCuratedListStore
import ai.zallavel.core.pipeline.PipelineHousehold
import ai.zallavel.core.pipeline.PipelineStatusEngine
import ai.zallavel.core.pipeline.RecentlyViewedService
import ai.zallavel.core.pipeline.SearchingStateManager
import ai.zallavel.core.pipeline.WatchProgressCache
import ai.zallavel.core.pipeline.WatchlistCloudKitManager
import ai.zallavel.core.pipeline.polling.StatusPollingService
import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.core.server.PipelineEventServerClient
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBContentCache
import ai.zallavel.core.tmdb.TMDBImageCache
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.shell.ShellModel
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.OkHttpClient

/**
 * Read access to pipeline services from the UI. Delegates to [PipelineGraph] and [DesktopGraph].
 */
object PipelineUi {
    /**
     * Every member is a getter, so each read resolves through the graph at call time; nothing is
     * captured when this object initializes.
     */
    val settings: SettingsStore get() = DesktopGraph.settingsStore
    val keyValueStore: KeyValueStore get() = PipelineGraph.defaults
    /**
     * If the graph holds another type, reading this throws ClassCastException.
     */
    val household: PipelineHousehold get() = PipelineGraph.household as PipelineHousehold

    val searchingStateManager: SearchingStateManager get() = PipelineGraph.searching
    val watchProgressCache: WatchProgressCache get() = PipelineGraph.watchProgress
    val watchlistService: WatchlistService get() = PipelineGraph.watchlist
    val watchlistCloudKitManager: WatchlistCloudKitManager get() = PipelineGraph.watchlistCloudKit
    val pipelineStatusEngine: PipelineStatusEngine get() = PipelineGraph.engine
    val statusPollingService: StatusPollingService get() = PipelineGraph.polling
    val recentlyViewedService: RecentlyViewedService get() = PipelineGraph.recentlyViewed
    val analytics: PipelineAnalytics get() = PipelineGraph.analytics

    val pipelineEventServerClient: PipelineEventServerClient get() = DesktopGraph.server.pipelineEvents
    val pipelineDataDidChange: SharedFlow<Set<Int>> get() = PipelineGraph.pipelineDataDidChange
    val curatedListStore: PipelineCuratedListStore get() = PipelineGraph.curatedLists
    /**
     * If DesktopGraph.server.tmdb is not a TMDBClientProtocol, this read throws
     * ClassCastException.
     */
    val tmdbClient: TMDBClientProtocol get() = DesktopGraph.server.tmdb as TMDBClientProtocol
    val tmdbContentCache: TMDBContentCache get() = PipelineGraph.tmdbContentCache
    val tmdbImageCache: TMDBImageCache get() = PipelineGraph.tmdbImageCache

    val sonarrService: SonarrService get() = DesktopGraph.sonarr
    val plexService: PlexService get() = DesktopGraph.media.plex
    val plexTokenSync: PlexTokenSync get() = DesktopGraph.media.plexTokenSync
    val plexDeepLink: PlexDeepLink get() = DesktopGraph.media.plexDeepLink
    val plexEpisodeIndexCache: PlexEpisodeIndexCache get() = PipelineGraph.plexEpisodeIndexCache
    val mediaLibraryKeys: MediaLibraryKeys get() = DesktopGraph.media.libraryKeys
    val activeMediaServerStore: ActiveMediaServerStore get() = DesktopGraph.media.activeServer
    val jellyfinWatchNowLauncher: JellyfinWatchNowLauncher get() = DesktopGraph.media.jellyfinWatchNow
    val mediaHttp: MediaHttp get() = DesktopGraph.media.mediaHttp

    /**
     * The Plex and image clients both return the one shared client, so its configuration applies
     * to both.
     */
    val plexHttpClient: OkHttpClient get() = DesktopGraph.http.httpClient

    val imageHttpClient: OkHttpClient get() = DesktopGraph.http.httpClient

    /**
     * Must be assigned before the first read; an earlier read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var shellModel: ShellModel
}
