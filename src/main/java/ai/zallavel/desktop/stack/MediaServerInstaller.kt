package ai.zallavel.desktop.stack

import ai.zallavel.core.logging.AppLogger
import java.io.File
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Gets a media server (Plex or Jellyfin) onto this machine and answering,
 * the twin of [ArrInstaller].
 *
 * What happens, in order:
 *
 *  1. Undo whatever an earlier attempt here got part-way through
 *     ([JournalledInstall.undoEarlier]).
 *  2. Refuse if the service is already installed on this PC.
 *  2b. Refuse if something else already holds its port.
 *  3. Run the service's [MediaServerSteps] under one [JournalledInstall].
 *  4. Wait until it really answers as that service, not merely until
 *     something is listening on the port.
 *
 * Everything machine-dependent is an injected seam.
 */
class MediaServerInstaller(
    private val journal: StackJournal,
    private val elevated: ElevatedInstaller,
    private val rollback: StackRollback,
    /** GET → body, or null. */
    private val fetch: suspend (url: String) -> String?,
    // ── Seams, defaulted to the real machine ────────────────────────────
    private val installedHere: (StackService) -> File? = StackSetupModel::installedOnThisPc,
    private val dataFolder: (StackService) -> File? = ::defaultDataFolder,
    private val portFree: (Int) -> Boolean = PortPick::isFreeHere,
    private val readyWithin: Duration = ArrInstaller.READY_WITHIN,
    private val poll: Duration = POLL,
    /**
     * Work to do before the installer runs. The returned undo is called if
     * the install fails or the server never answers; null means nothing to
     * undo.
     */
    private val beforeInstall: (StackService) -> (() -> Unit)? = { null },
    /** Told once the install has landed and the server answers. */
    private val installed: (StackService) -> Unit = {},
) {
    /** One attempt's journal and keep/undo verdict — see [JournalledInstall]. */
    private val run = JournalledInstall(journal, elevated, rollback)

    sealed class Result {
        /** Installed, and answering at [url]. */
        data class Running(val url: String) : Result()
        data class Failed(val message: String) : Result()
    }

    suspend fun install(
        service: StackService,
        installer: File,
        pin: FilePin,
        onStage: (ArrInstaller.Stage) -> Unit,
    ): Result = withContext(Dispatchers.IO) {
        // A wrong service is a caller error and throws, rather than returning Failed.
        require(service in StackService.mediaServers) { "${service.displayName} isn't a media server" }

        // Undo whatever an earlier attempt left behind before starting this one.
        run.undoEarlier()?.let { return@withContext Result.Failed(it) }

        // Refuse if the service is already installed here.
        if (installedHere(service) != null) {
            return@withContext Result.Failed(
                "${service.displayName} is already on this PC. Go back and choose I Have It."
            )
        }

        // Refuse if another program already holds the service's port; checked
        // before anything is put in motion.
        val port = ArrInstaller.defaultPort(service)
        // This is checked before beforeInstall, so a refusal here leaves nothing to undo.
        if (!portFree(port)) {
            return@withContext Result.Failed(
                "Another program on this PC already uses ${service.displayName}'s connection (port $port)."
            )
        }

        onStage(ArrInstaller.Stage.Installing)

        // Runs before the installer; undone if anything below fails.
        val undoSignIn = beforeInstall(service)

        // Only a data folder that doesn't exist yet is handed to the steps as
        // one this install lays down.
        val claim = dataFolder(service)?.takeIf { !it.exists() }

        // A non-null result is the failure message. The journalled install has already been
        // handled by then, so only the sign-in undo is left to run here.
        run.run(service, MediaServerSteps.all(service, installer, pin, claim))
            ?.let {
                undoSignIn?.invoke()
                return@withContext Result.Failed(it)
            }

        onStage(ArrInstaller.Stage.Starting)
        if (!awaitReady(service)) {
            // The journalled install is rolled back before the sign-in undo runs, and the returned
            // message is what the caller shows.
            val message = run.failAndUndo(service, "${service.displayName} didn't start in time.")
            undoSignIn?.invoke()
            return@withContext Result.Failed(message)
        }

        AppLogger.info("[StackSetup] ${service.displayName} installed and answering at port $port")
        // Landed: keep the journalled install.
        run.keep()
        installed(service)

        Result.Running(localUrl(service))
    }

    /**
     * Polls the service's ready URL until its answer identifies the service,
     * or [readyWithin] runs out. A failed fetch or a body that doesn't
     * identify the service counts as not ready yet.
     */
    private suspend fun awaitReady(service: StackService): Boolean {
        // nanoTime is monotonic, so a wall-clock change can't stretch or cut the wait. With the
        // 2-second poll, a 60-second window gives about 30 probes at most, fewer when each fetch
        // is slow.
        val deadline = System.nanoTime() + readyWithin.inWholeNanoseconds
        val url = readyUrl(service)
        while (System.nanoTime() < deadline) {
            // A thrown fetch, such as a refused connection while the server is still starting,
            // counts as not ready rather than ending the wait.
            val body = runCatching { fetch(url) }.getOrNull()
            if (body != null && answersAs(service, body)) return true
            delay(poll)
        }
        return false
    }

    companion object {
        /** Interval between readiness probes. */
        private val POLL = 2.toDuration(DurationUnit.SECONDS)

        /**
         * This throws for any service that isn't Plex or Jellyfin.
         */
        fun localUrl(service: StackService): String = when (service) {
            StackService.PlexMediaServer -> "http://127.0.0.1:32400"
            StackService.Jellyfin -> "http://127.0.0.1:8096"
            else -> error("${service.displayName} isn't a media server")
        }

        /** The endpoint polled to tell whether the server is up. */
        fun readyUrl(service: StackService): String = when (service) {
            StackService.PlexMediaServer -> "http://127.0.0.1:32400/identity"
            StackService.Jellyfin -> "http://127.0.0.1:8096/System/Info/Public"
            else -> error("${service.displayName} isn't a media server")
        }

        /** Plex's answer parses as a claim; Jellyfin names itself. Neither is just-a-port. */
        fun answersAs(service: StackService, body: String): Boolean = when (service) {
            StackService.PlexMediaServer -> PlexLocalClaim.parseClaimed(body) != null
            // A body that isn't JSON, or has no ProductName, yields "" and so answers false.
            StackService.Jellyfin -> runCatching { JSONObject(body).optString("ProductName") }
                .getOrDefault("").contains("Jellyfin", ignoreCase = true)
            else -> false
        }

        /** A [fetch] over OkHttp: the body on HTTP 200, otherwise null. */
        fun okHttpFetch(client: OkHttpClient): suspend (String) -> String? = { url ->
            val request = Request.Builder().url(url).header("Accept", "application/json").build()
            client.newCall(request).execute().use { if (it.code == HTTP_OK) it.body?.string() else null }
        }

        private const val HTTP_OK = 200

        /** The folder a server keeps its data in, if this one has one. */
        fun defaultDataFolder(service: StackService): File? = when (service) {
            StackService.PlexMediaServer -> System.getenv("LOCALAPPDATA")?.let { File(it, "Plex Media Server") }
            // If ProgramData is unset, the default path is used. Plex gets no data folder when
            // LOCALAPPDATA is unset, so nothing is claimed.
            StackService.Jellyfin -> File(System.getenv("ProgramData") ?: """C:\ProgramData""", "Jellyfin")
            else -> null
        }
    }
}
