package ai.zallavel.desktop.stack

import ai.zallavel.core.arr.MediaServerServiceBase
import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Installs a *Servarr app* — Radarr, Sonarr, Prowlarr — into the PC's data folder and starts it.
 *
 *  - Its port is found rather than assumed (see [PortPick]).
 *  - Its API key is written BEFORE it first starts, so the app comes up with the key setup knows.
 *  - Every step is journalled and reversed if a later one fails.
 *
 * Anything that fails mid-way is undone before this returns.
 */
class ArrInstaller(
    private val root: File,
    private val journal: StackJournal,
    private val elevated: ElevatedInstaller,
    private val rollback: StackRollback,
    private val client: OkHttpClient,
    private val connect: suspend (StackService, String, String) -> String,
    private val programData: File = File(System.getenv("ProgramData") ?: "C:\\ProgramData"),
    private val portFree: (Int) -> Boolean = PortPick::isFreeHere,
    private val start: (File) -> Process = Companion::startAsYou,
    private val readyWithin: kotlin.time.Duration = READY_WITHIN,
) {
    // The same journalled run the elevated installers use.
    private val run = JournalledInstall(journal, elevated, rollback)

    enum class Stage { Installing, Starting, Connecting }

    sealed class Result {
        class Connected(val url: String, val apiKey: String) : Result() {
            /**
             * Leaves the API key out of the string, so logging a Result prints only the URL.
             */
            override fun toString(): String = "Connected(url=$url)"
        }
        data class Failed(val message: String) : Result()
    }

    suspend fun install(
        service: StackService,
        installer: File,
        pin: FilePin,
        onStage: (Stage) -> Unit,
    ): Result = withContext(Dispatchers.IO) {
        // An unsupported service throws instead of returning Failed.
        require(service in SUPPORTED) { "${service.displayName} isn't installed by setup yet" }

        // Undo what an earlier run left behind, and never install a second copy next to one
        // that is already on this PC.
        run.undoEarlier()?.let { return@withContext Result.Failed(it) }
        // Runs after undoEarlier, so a copy left behind by an earlier failed run isn't reported as
        // already installed.
        StackSetupModel.installedOnThisPc(service)?.let {
            return@withContext Result.Failed(
                "${service.displayName} is already on this PC. Go back and choose I Have It.",
            )
        }

        onStage(Stage.Installing)

        val dataDir = File(programData, service.displayName)
        val config = File(dataDir, "config.xml")

        // Never change what an installation already holds: keep its key and port.
        val existing = ArrConfigWriter.read(config)
        // A config that already exists supplies both values, in the order (key, port); only when
        // it can't be read is a new key made and a port searched from the default.
        val apiKey = existing?.first ?: ArrConfigWriter.newApiKey()
        // A null from firstFree fails here, before any step is built, so nothing needs undoing.
        val port = existing?.second ?: PortPick.firstFree(defaultPort(service), portFree)
            ?: return@withContext Result.Failed(
                "Setup couldn't find a free connection for ${service.displayName} on this PC.",
            )

        val steps = buildList {
            // Journalled only when the folder is absent, so the step list never claims a folder
            // that was already there.
            if (!dataDir.exists()) add(ArrSteps.dataFolder(dataDir))

            // Only where there's nothing to keep. It goes in BEFORE the install step, so the
            // first time the app starts, it reads ours.
            if (existing == null) {
                // The staging folder may not exist yet, and writeText would throw without it.
                root.mkdirs()
                // Named per service, so Radarr, Sonarr and Prowlarr never stage over each other.
                val staged = File(root, "${service.name.lowercase()}-config.xml")
                staged.writeText(ArrConfigWriter.configXml(service, apiKey, port))
                add(ArrSteps.config(staged, config))
            }

            add(ArrSteps.install(service, installer, dataDir, pin))
        }

        // This cleanup rebuilds the staged path by hand, so its name must stay the same as the one
        // written below.
        run.run(service, steps) {
            // The config setup staged.
            File(root, "${service.name.lowercase()}-config.xml").delete()
        }?.let { return@withContext Result.Failed(it) }

        onStage(Stage.Starting)
        val base = "http://localhost:$port"
        val exe = File(dataDir, "bin${File.separator}${service.displayName}.exe")
        // A cancelled coroutine is rethrown instead of becoming a failure, so cancelling never
        // turns into an error message.
        val process = try {
            start(exe)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            AppLogger.warning("[StackSetup] ${service.displayName} start: ${e.message}")
            return@withContext failAndUndo(service, "${service.displayName} installed but wouldn't start.")
        }

        if (!awaitReady(service, base, apiKey, process)) {
            return@withContext failAndUndo(service, "${service.displayName} didn't start in time.")
        }

        onStage(Stage.Connecting)

        // Installed and running is a complete result on its own for a service with nothing to
        // connect.
        if (service !in CONNECTS) {
            AppLogger.info("[StackSetup] ${service.displayName} installed and running at port $port")
            run.keep()
            return@withContext Result.Connected(base, apiKey)
        }

        // Connect BEFORE anything is called success; a failed connect undoes the install.
        val connectionId = try {
            connect(service, base, apiKey)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            AppLogger.warning("[StackSetup] ${service.displayName} connect: ${e.message}")
            return@withContext failAndUndo(service, "ZallaVel couldn't connect to ${service.displayName}.")
        }
        // The connection is journalled before keep, alongside the install steps.
        journal.add(StackJournal.Entry.Connection(service, connectionId))

        AppLogger.info("[StackSetup] ${service.displayName} installed and connected at port $port")
        run.keep()
        Result.Connected(base, apiKey)
    }

    // Undoes the run and reports its message as a failure.
    private fun failAndUndo(service: StackService, message: String) =
        Result.Failed(run.failAndUndo(service, message))

    // Ready means the API answers as this app. The process dying is checked too, so a service
    // that won't start fails early instead of waiting out the whole deadline.
    private suspend fun awaitReady(
        service: StackService,
        base: String,
        apiKey: String,
        process: Process,
    ): Boolean {
        // nanoTime is used because it can't jump like the wall clock. With the default 180 s and 2
        // s polls, that allows about 90 attempts.
        val deadline = System.nanoTime() + readyWithin.inWholeNanoseconds
        val request = Request.Builder()
            .url("$base/api/${apiVersion(service)}/system/status")
            .header("X-Api-Key", apiKey)
            .build()

        while (System.nanoTime() < deadline) {
            val up = try {
                // use closes the response even when reading the body throws.
                client.newCall(request).execute().use { response ->
                    // A 200 alone isn't enough; the answer has to name the app.
                    response.code == HTTP_OK && MediaServerServiceBase.responseContainsApp(
                        response.body.string(),
                        service.displayName,
                    )
                }
            } catch (_: Throwable) { false }

            if (up) return true
            // Checked after the request, so an app that answered in time is still ready.
            if (!process.isAlive) return false
            delay(POLL)
        }
        return false
    }

    companion object {
        // The services this installer handles.
        val SUPPORTED = setOf(StackService.Radarr, StackService.Sonarr, StackService.Prowlarr)

        // The services that get a connection once they are running.
        val CONNECTS = setOf(StackService.Radarr, StackService.Sonarr, StackService.Prowlarr)

        /** `v1` for Prowlarr, `v3` for the others. */
        fun apiVersion(service: StackService): String =
            if (service == StackService.Prowlarr) "v1" else "v3"

        /** Each app's usual port. */
        fun defaultPort(service: StackService): Int = when (service) {
            StackService.Radarr -> 7878
            StackService.Sonarr -> 8989
            StackService.Prowlarr -> 9696
            StackService.FlareSolverr -> 8191
            StackService.QBittorrent -> 8080
            StackService.PlexMediaServer -> 32400
            // The when has no else, so every StackService needs a port here.
            StackService.Jellyfin -> 8096
        }

        /**
         * Starts the app's exe directly, as the current user, from its own folder, with its
         * output discarded.
         */
        fun startAsYou(exe: File): Process = ProcessBuilder(exe.path)
            .directory(exe.parentFile)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()

        private const val HTTP_OK = 200

        // How long a fresh start gets to answer.
        val READY_WITHIN: kotlin.time.Duration = 180.seconds
        private val POLL = 2.seconds
    }
}
