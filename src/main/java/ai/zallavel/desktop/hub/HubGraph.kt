package ai.zallavel.desktop.hub

import ai.zallavel.core.arr.LibraryHealthModel
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.rename.AppRenamerEngine
import ai.zallavel.core.rename.MediaAssetProbe
import ai.zallavel.core.rename.OpenAIClient
import ai.zallavel.core.rename.PlacementPipeline
import ai.zallavel.core.rename.RenameMatchingSeams
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.core.rename.StatisticsStore
import ai.zallavel.core.subtitles.SubtitleRetryQueue
import ai.zallavel.core.watcher.FolderWatcher
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.platform.FfmpegAudioDecoder
import ai.zallavel.desktop.platform.WindowsPaths
import ai.zallavel.desktop.storage.DesktopPlatform
import ai.zallavel.desktop.storage.FileKeyValueStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The hub's construction seam: the renamer (engine and coordinator) with every after-placement
 * seam plugged in from [HubPipelineAdapters], its statistics, the folder watcher, the library
 * health probe and the OS services the hub views use. Members are built on first use.
 */
object HubGraph {

    private val settings get() = DesktopGraph.settingsStore

    private val scope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default) }

    val statistics: StatisticsStore by lazy {
        StatisticsStore(FileKeyValueStore(File(DesktopPlatform.dataDirectory, "hubStatistics.json")))
    }

    /** The app server's AI service, shared by the renamer and the daily highlight. */
    val openAI: OpenAIClient by lazy {
        val client = DesktopGraph.clientInfo
        OpenAIClient(DesktopGraph.server.transport, client.clientId, client.appVersion)
    }

    private val engine: AppRenamerEngine by lazy {
        // Matching names this install and reaches the AI service through the app server.
        RenameMatchingSeams.clientID = { DesktopGraph.clientInfo.clientId }
        RenameMatchingSeams.proxyBaseURL = { DesktopGraph.http.baseUrl }
        // Sets MediaAssetProbe.shared to the FFmpeg-backed probe when FFmpeg is found.
        FfmpegAudioDecoder.install()
        AppRenamerEngine(
            tmdb = DesktopGraph.server.tmdb,
            openAI = openAI,
            settings = settings,
            assetProbe = MediaAssetProbe.shared,
            watchlist = HubPipelineAdapters.engineWatchlist,
            connections = HubPipelineAdapters.engineConnections,
            sonarr = HubPipelineAdapters.engineSonarr,
            radarr = HubPipelineAdapters.engineRadarr,
            detectAudioLanguage = { DesktopGraph.automationPlan.canDetectAudioLanguage },
        )
    }

    val coordinator: RenamerCoordinator by lazy {
        RenamerCoordinator(
            engine = engine,
            settings = settings,
            statistics = statistics,
            scope = scope,
            pasteboard = HubPasteboard(),
            revealer = HubRevealer(),
            pipeline = PlacementPipeline(
                watchlist = HubPipelineAdapters.coordinatorWatchlist,
                connections = HubPipelineAdapters.coordinatorConnections,
                radarr = HubPipelineAdapters.coordinatorRadarr,
                sonarr = HubPipelineAdapters.coordinatorSonarr,
                plex = HubPipelineAdapters.plex,
                events = HubPipelineAdapters.pipelineEvents,
                polling = HubPipelineAdapters.statusPolling,
                ledger = HubPipelineAdapters.downloadCompletion,
            ),
            audioHealth = HubPipelineAdapters.audioHealth,
        )
    }

    /** Watches the watch folders and feeds new files to the [coordinator]; gated by the plan. */
    val watcher: FolderWatcher by lazy {
        FolderWatcher(
            settings = settings,
            canUseWatcher = { DesktopGraph.automationPlan.canUseWatcher },
            queues = HubPipelineAdapters.arrQueueSkipper,
            onFiles = { coordinator.add(it) },
        )
    }

    val subtitleRetry: SubtitleRetryQueue by lazy { SubtitleRetryQueue(HubSubtitleSeries(HubPipelineAdapters)) }

    val libraryHealth: LibraryHealthModel by lazy { LibraryHealthModel(HubLibraryHealth(DesktopGraph.arrUi)::invoke) }

    /** Starts the renamer and runs the folder watcher; suspends for as long as the watcher runs. */
    suspend fun start() {
        coordinator.start()
        watcher.run()
    }

    /** The ⌘O chooser: files and folders, several at once; null when cancelled. */
    suspend fun chooseFiles(): List<File>? = HubFileChooser()()

    fun revealPaths(paths: List<String>) = reveal(paths.map(::File))

    /**
     * Shows [files] in the OS file manager: selected in Explorer or Finder, or their folder opened
     * elsewhere. A Windows path too long for Explorer opens its nearest short-enough folder.
     */
    fun reveal(files: List<File>) {
        val file = files.firstOrNull() ?: return
        val command = when {
            DesktopPlatform.isWindows -> {
                val (target, exact) = WindowsPaths.revealTarget(file)
                if (exact) listOf("explorer.exe", "/select,", target.absolutePath) else listOf("explorer.exe", target.absolutePath)
            }
            DesktopPlatform.isMac -> listOf("open", "-R") + files.map { it.absolutePath }
            else -> listOf("xdg-open", (file.parentFile ?: file).absolutePath)
        }
        runCatching { ProcessBuilder(command).start() }
            .onFailure { AppLogger.warning("[Hub] Could not reveal ${file.name}: ${it.message}") }
    }
}
