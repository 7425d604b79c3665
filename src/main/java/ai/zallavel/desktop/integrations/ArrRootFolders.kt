package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.MediaServerServiceBase
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.SettingsStore
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the Sonarr/Radarr root folder pointed at the active watch folder
 * whenever the server runs on this machine.
 *
 * Follows [SettingsStore.preferredDownloadFolder]. Failed targets (server
 * unreachable) retry [RETRY_COUNT] times at doubling intervals; a later change
 * of the watch folder or a connection starts over.
 */
object ArrRootFolders {

    private const val RETRY_COUNT = 5
    /**
     * Waits of 60, 120, 240, 480 and 960 seconds between attempts, so five failures span about 31
     * minutes before the final try.
     */
    internal val RETRY_DELAYS_MILLIS = List(RETRY_COUNT) { index -> 60_000L shl index }

    /** The default inbox, under the user's Videos directory. */
    fun defaultInbox(): File = File(File(System.getProperty("user.home"), "Videos"), "ZallaVel Inbox")

    fun isLocal(serverURL: String): Boolean {
        val host = runCatching { URI(serverURL).host?.lowercase() }.getOrNull()
        // java.net.URI keeps the brackets on an IPv6 literal host, so "[::1]" is checked as well
        // as "::1". An unparsable URL gives a null host and counts as not local.
        return host == "localhost" || host == "127.0.0.1" || host == "::1" || host == "[::1]"
    }

    /**
     * Returns the preferred watch folder, creating and watching the default
     * inbox when none is set. Null if the inbox could not be created.
     */
    fun seedInbox(store: SettingsStore): String? {
        val existing = store.preferredDownloadFolder
        if (existing != null) return existing

        val inbox = defaultInbox()
        // The isDirectory check comes first because mkdirs returns false when the folder already
        // exists.
        if (!inbox.isDirectory && !inbox.mkdirs()) {
            AppLogger.error("[Root folder] Could not create ${inbox.path}")
            return null
        }
        store.storeWatcherDirectories(listOf(inbox.path))
        AppLogger.info("[Root folder] Watch folder set to ${inbox.path}")
        return store.preferredDownloadFolder
    }

    /** Whether the default inbox is the only watched folder. */
    fun onlyDefaultInbox(store: SettingsStore): Boolean =
        store.watcherFolders == listOf(defaultInbox().path)

    /**
     * Follows watch-folder and arr-connection changes. [replaced] collects watch
     * folders that were switched away from, so roots still pointing at them stay
     * eligible to follow the new watch folder.
     */
    fun start(scope: CoroutineScope, store: SettingsStore, arr: ArrUiDeps) {
        var previous = store.preferredDownloadFolder
        val replaced = mutableSetOf<String>()
        scope.launch {
            // Only a change in the watch folder or in either connection's id or root gets past
            // distinctUntilChanged. collectLatest then cancels any retry loop still running for
            // the old value.
            combine(
                store.revision,
                arr.connections.changes,
            ) { _, (_, radarr, sonarr) ->
                Triple(
                    store.preferredDownloadFolder,
                    radarr?.let { it.id to it.rootFolderPath },
                    sonarr?.let { it.id to it.rootFolderPath },
                )
            }.distinctUntilChanged().collectLatest { (watchFolder) ->
                previous?.takeIf { it != watchFolder }?.let(replaced::add)
                // Previous and replaced are updated before the early returns. A folder switched
                // away from is remembered even while the new one is null or demo mode is on.
                previous = watchFolder
                // Switching back to a folder removes it from replaced, so it is not treated as
                // both old and current.
                watchFolder?.let(replaced::remove)
                watchFolder ?: return@collectLatest
                if (store.isDemoMode) return@collectLatest
                for (delayMillis in RETRY_DELAYS_MILLIS) {
                    if (follow(arr, watchFolder, replaced)) {
                        // Once the roots are settled, old folders no longer mark a root as ours to
                        // move.
                        replaced.clear()
                        return@collectLatest
                    }
                    delay(delayMillis)
                }
                // Cancelled by the next change if one comes first, so this only fires
                // once every attempt above failed.
                val recovered = follow(arr, watchFolder, replaced)
                if (recovered) replaced.clear() else AppLogger.warning(
                    "[Root folder] Stopped retrying until the watch folder or a connection changes",
                )
            }
        }
    }

    /**
     * A connection follows the watch folder only while it is connected to a
     * server on this machine, and only when its root is unset, left on a
     * [replaced] folder, or still the default inbox while another folder is
     * watched. Any other root is left untouched.
     */
    internal fun shouldFollow(
        isConnected: Boolean,
        serverURL: String,
        root: String?,
        watch: String,
        replaced: Set<String>,
    ): Boolean {
        if (!isConnected) return false
        if (!isLocal(serverURL)) return false
        // A root still on the default inbox is moved only when another folder is watched;
        // otherwise it already matches.
        val owned = root == null || root in replaced || (root == defaultInbox().path && watch != defaultInbox().path)
        return owned
    }

    /** @return false when either connection could not be followed this round. */
    private suspend fun follow(arr: ArrUiDeps, watchFolder: String, replaced: Set<String>): Boolean {
        // A Radarr failure does not skip Sonarr. Both are tried each round, and either failure
        // makes the round count as failed.
        var settled = true

        val radarr = arr.connections.radarr
            ?.takeIf { shouldFollow(it.isConnected, it.serverURL, it.rootFolderPath, watchFolder, replaced) }
        if (radarr != null) {
            val newRoot = ensure("Radarr", arr.radarr, watchFolder, radarr.serverURL, radarr.id)
            if (newRoot == null) settled = false
            if (newRoot != null) {
                val latest = arr.connections.radarr
                // The connection may have been replaced while ensure was suspended. Saving only
                // onto the same id keeps a root from landing on another server. Copying from the
                // latest value keeps any fields changed meanwhile.
                if (latest != null && latest.id == radarr.id) {
                    arr.connections.saveRadarr(latest.copy(rootFolderPath = newRoot))
                }
            }
        }

        val sonarr = arr.connections.sonarr
            ?.takeIf { shouldFollow(it.isConnected, it.serverURL, it.rootFolderPath, watchFolder, replaced) }
            ?: return settled
        val newRoot = ensure("Sonarr", arr.sonarr, watchFolder, sonarr.serverURL, sonarr.id)
        if (newRoot == null) settled = false
        if (newRoot != null) {
            val latest = arr.connections.sonarr
            if (latest != null && latest.id == sonarr.id) {
                arr.connections.saveSonarr(latest.copy(rootFolderPath = newRoot))
            }
        }
        return settled
    }

    /** @return the registered root path, or null to try again later. */
    private suspend fun ensure(
        name: String,
        api: MediaServerServiceBase,
        watchFolder: String,
        serverURL: String,
        connectionId: String,
    ): String? = try {
        val root = withContext(Dispatchers.IO) {
            api.ensureRootFolder(watchFolder, serverURL, connectionId)
        }
        AppLogger.info("[Root folder] $name root folder set to ${root.path}")
        root.path
    } catch (cancelled: CancellationException) {
        // Cancellation must propagate instead of counting as a failed attempt.
        throw cancelled
    } catch (error: Exception) {
        AppLogger.warning(
            "[Root folder] $name would not take $watchFolder as a root folder: " +
                (error.message ?: error.toString()),
        )
        null
    }
}
