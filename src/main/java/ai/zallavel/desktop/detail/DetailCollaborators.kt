package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.TMDBDetailCache
import ai.zallavel.core.viewmodels.DetailSource
import ai.zallavel.core.viewmodels.DetailViewModel
import ai.zallavel.core.viewmodels.PlexEpisodeIndexStore
import ai.zallavel.core.viewmodels.PlexLibraryTvIds
import ai.zallavel.core.viewmodels.SeasonDetailViewModel
import ai.zallavel.core.viewmodels.TitleLogoStore
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.storage.DesktopPlatform
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the detail and season-detail view models wired to the desktop pipeline.
 * The TV Plex episode index is cached through [PlexEpisodeIndexCacheStore] and fetched on demand
 * by [MacPlexEpisodeIndexFetcher]; season pipeline events come from [ServerSeasonPipelineEvents].
 *
 * Detail view models get an on-disk [TMDBDetailCache], a [TitleLogoStore] backed by
 * [SkiaTitleLogoDecoder], [PlexClearLogoAdapter] as clear-logo source and the Plex HTTP client.
 */
object DetailCollaborators {

    /**
     * Created on first access, so the data directory must be resolvable by then; every detail view
     * model shares this one cache.
     */
    internal val detailCache: TMDBDetailCache by lazy {
        TMDBDetailCache(File(DesktopPlatform.dataDirectory, "TMDBDetailCache"))
    }

    /**
     * Also created on first access and shared by all detail view models.
     */
    private val titleLogoStore: TitleLogoStore by lazy {
        TitleLogoStore(
            File(DesktopPlatform.dataDirectory, "TitleLogos"),
            SkiaTitleLogoDecoder,
            PipelineUi.imageHttpClient,
        )
    }

    /**
     * Wraps the pipeline's episode index cache; all season view models share this store.
     */
    private val episodeIndexStore: PlexEpisodeIndexStore by lazy {
        PlexEpisodeIndexCacheStore(PipelineUi.plexEpisodeIndexCache)
    }

    fun makeDetailViewModel(source: DetailSource, scope: CoroutineScope): DetailViewModel =
        DetailViewModel(
            source = source,
            tmdb = PipelineUi.tmdbClient,
            scope = scope,
            detailCache = detailCache,
            titleLogoStore = titleLogoStore,
            clearLogoProvider = PlexClearLogoAdapter,
            plexHttp = PipelineUi.plexHttpClient,
        )

    /**
     * Each call builds a new view model, sharing only the stores above. A null watchlistItemId
     * stays null; otherwise its string form is passed.
     */
    fun makeSeasonDetailViewModel(
        seriesId: Int,
        seriesTitle: String,
        seasonNumber: Int,
        seasonName: String?,
        posterPath: String?,
        watchlistItemId: UUID?,
        sonarrId: Int?,
        scope: CoroutineScope,
    ): SeasonDetailViewModel = SeasonDetailViewModel(
        seriesId = seriesId,
        seriesTitle = seriesTitle,
        seasonNumber = seasonNumber,
        seasonName = seasonName,
        posterPath = posterPath,
        watchlistItemId = watchlistItemId?.toString(),
        sonarrId = sonarrId,
        tmdb = PipelineUi.tmdbClient,
        scope = scope,
        keyValueStore = PipelineUi.keyValueStore,
        pipelineEvents = ServerSeasonPipelineEvents,
        episodeIndexStore = episodeIndexStore,
        episodeIndexFetcher = MacPlexEpisodeIndexFetcher,
        plexLibraryIds = object : PlexLibraryTvIds {
            // Fetches the library IDs on every call; nothing here caches the result.
            override suspend fun tvTmdbIds(): Set<Int> =
                PipelineUi.watchlistCloudKitManager.fetchPlexLibraryTmdbIds().tvIds
        },
        isSignedIn = { PipelineUi.household.isHouseholdOwner() },
    )
}
