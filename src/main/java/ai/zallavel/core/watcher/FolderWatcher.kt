package ai.zallavel.core.watcher

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.core.settings.SettingsStore
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** One row of a Radarr or Sonarr download queue; [title] is the release's name. */
interface WatcherArrQueueRow {
    val title: String?
}

/** One *arr server's download queue, as the watcher needs it. */
interface WatcherArrQueue {
    suspend fun fetchQueue(): List<WatcherArrQueueRow>

    /** Removes [row] from the queue (the download stays in its client); false when it could not. */
    suspend fun deleteQueueItem(row: WatcherArrQueueRow): Boolean
}

/** The queues of the connected servers; null for a server that isn't connected. */
interface WatcherArrQueueSkipper {
    val sonarr: WatcherArrQueue?
    val radarr: WatcherArrQueue?
}

/**
 * The hub's folder watcher: while the watcher is switched on ([SettingsStore.isWatcherEnabled])
 * and the plan allows it ([canUseWatcher]), it scans the watch folders every [intervalMillis] and
 * hands each media file that has stopped growing to [onFiles] (the renamer), once.
 *
 * A file the hub takes that Radarr or Sonarr still lists in its download queue would be imported
 * twice, so its queue row is removed from that server ([queues]); the download stays in its client.
 */
class FolderWatcher(
    private val settings: SettingsStore,
    private val canUseWatcher: () -> Boolean,
    private val queues: WatcherArrQueueSkipper,
    private val onFiles: (List<File>) -> Unit,
    private val intervalMillis: Long = 30_000,
) {
    private val _isScanning = MutableStateFlow(false)
    /** True while a scan runs. */
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val wake = Channel<Unit>(Channel.CONFLATED)

    /** Sizes seen at the last scan, by path: a file is taken once its size holds still. */
    private val lastSizes = mutableMapOf<String, Long>()
    /** Files already handed over, as path and size. */
    private val handed = mutableSetOf<Pair<String, Long>>()

    /** The plan changed: look again now rather than at the next interval. */
    fun planChanged() {
        wake.trySend(Unit)
    }

    /** Scans until cancelled. */
    suspend fun run() {
        while (true) {
            scanOnce()
            withTimeoutOrNull(intervalMillis) { wake.receive() }
        }
    }

    /** One scan; nothing while the watcher is off or the plan does not include it. */
    suspend fun scanOnce() {
        if (!settings.isWatcherEnabled || !canUseWatcher()) return
        val folders = settings.watcherFolders.map(::File).filter { it.isDirectory }
        if (folders.isEmpty()) return
        _isScanning.value = true
        try {
            val settled = withContext(Dispatchers.IO) { settledFiles(folders) }
            if (settled.isEmpty()) return
            clearQueueRows(settled)
            AppLogger.info("[Watcher] ${settled.size} new file(s) in the watch folders")
            onFiles(settled)
        } finally {
            _isScanning.value = false
        }
    }

    /** Media files whose size is the same as at the last scan and that were not handed over yet. */
    private fun settledFiles(folders: List<File>): List<File> {
        val seen = mutableMapOf<String, Long>()
        val settled = mutableListOf<File>()
        for (file in folders.flatMap { it.walkTopDown().maxDepth(MAX_DEPTH).filter(File::isFile) }) {
            if (!RenamerCoordinator.isMedia(file)) continue
            val size = file.length()
            val path = file.absolutePath
            seen[path] = size
            if (size > 0 && lastSizes[path] == size && (path to size) !in handed) {
                handed += path to size
                settled += file
            }
        }
        lastSizes.clear()
        lastSizes.putAll(seen)
        return settled
    }

    /** Removes the queue rows whose release is one of [files] (by the file's or its folder's name). */
    private suspend fun clearQueueRows(files: List<File>) {
        val names = files.flatMap { listOf(releaseKey(it.nameWithoutExtension), releaseKey(it.parentFile?.name.orEmpty())) }
            .filter { it.isNotEmpty() }.toSet()
        for (queue in listOfNotNull(queues.sonarr, queues.radarr)) {
            try {
                queue.fetchQueue().filter { row -> row.title?.let { releaseKey(it) in names } == true }
                    .forEach { row ->
                        if (queue.deleteQueueItem(row)) AppLogger.info("[Watcher] Took \"${row.title}\" off the download queue")
                    }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLogger.warning("[Watcher] Reading a download queue failed: ${e.message}")
            }
        }
    }

    private companion object {
        const val MAX_DEPTH = 4

        /** A release name with only its letters and digits, lower case: "Movie.2010.1080p" = "movie 2010 1080p". */
        fun releaseKey(name: String): String =
            name.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
    }
}
