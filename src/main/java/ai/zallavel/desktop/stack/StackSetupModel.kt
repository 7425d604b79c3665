package ai.zallavel.desktop.stack

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.desktop.storage.DesktopPlatform
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * The live model behind the stack setup wizard.
 *
 * It holds the **choices** (which path, which programs, which indexers) and turns them into
 * the **plan** ([toInstall]). Until fetching starts the plan is derived from the choices; once
 * fetching starts it is frozen, and changing a choice clears it again.
 */
class StackSetupModel(
    private val client: OkHttpClient = OkHttpClient(),
    val root: File = defaultRoot(),
) {
    private var pathState by mutableStateOf(
        // Preview builds can preselect a path through ORGO_PREVIEW_SETUP_PATH.
        SetupPath.entries.firstOrNull {
            // Matched ignoring case; an unset or unknown value falls back to Express.
            it.name.equals(System.getenv("ORGO_PREVIEW_SETUP_PATH"), true)
        } ?: SetupPath.Express,
    )

    var path: SetupPath
        get() = pathState
        set(value) {
            // Setting the same path again keeps the frozen plan; only a real change clears it.
            if (value != pathState) plan = null
            pathState = value
        }

    private var mediaServerState by mutableStateOf(
        if (System.getenv("ORGO_PREVIEW_MEDIA_SERVER") == "jellyfin") StackService.Jellyfin else StackService.PlexMediaServer,
    )

    /**
     * The media server already *on this PC*, if any.
     *
     * A filesystem probe of the fixed install paths (see [installedOnThisPc]), so it is a stat,
     * not a search, and it never asks the user. Lazy: computed once, on the first access.
     */
    val mediaServerHere by lazy { StackService.mediaServers.firstOrNull { installedOnThisPc(it) != null } }

    /**
     * What the user has decided about each program that can be skipped.
     *
     * A map of *deviations* from [StackChoice.Install], rather than a full default table: every
     * service that is not here counts as [StackChoice.Install].
     */
    private val choices = mutableStateMapOf<StackService, StackChoice>().apply {
        // A comma-separated list of service names, trimmed and matched ignoring case; unknown
        // names are dropped.
        System.getenv("ORGO_PREVIEW_HAVE_IT")?.split(',')?.forEach { name ->
            StackService.entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }?.let { put(it, StackChoice.HaveIt) }
        }
    }

    /** The plan frozen when fetching starts; null while it is still derived from the choices. */
    private var plan by mutableStateOf<List<StackService>?>(null)

    fun choice(service: StackService): StackChoice = choices[service] ?: StackChoice.Install
    fun choose(service: StackService, choice: StackChoice) {
        // A changed choice drops the frozen plan so it is derived again.
        if (choices[service] != choice) plan = null
        choices[service] = choice
    }

    /**
     * Which of the starter indexers to add - on by default.
     *
     * A map of switched-off indexers like [choices]: everything not in it is on.
     */
    private val indexersOff = mutableStateMapOf<String, Boolean>()
    /**
     * Absent or false means on; setIndexer stores false rather than removing the entry, and both
     * read the same way.
     */
    fun indexerOn(indexer: StarterIndexer): Boolean = indexersOff[indexer.id] != true
    fun setIndexer(indexer: StarterIndexer, on: Boolean) { indexersOff[indexer.id] = !on }

    /** Indexers that need FlareSolverr are only offered when FlareSolverr is being installed. */
    val starterIndexers: List<StarterIndexer>
        get() = StarterIndexer.forThisPc.filter {
            // Reads toInstall, so once the plan is frozen the offered indexers follow the frozen
            // plan, not the current choices.
            !(it.needsSolver && StackService.FlareSolverr !in toInstall)
        }
    val indexersToAdd: List<StarterIndexer> get() = starterIndexers.filter { indexerOn(it) }

    /**
     * The media server to sign in to.
     *
     * Null unless the path is Express; then the one already on this PC, or else the chosen one.
     */
    val mediaServerToSignIn: StackService?
        get() = if (path == SetupPath.Express) mediaServerHere ?: mediaServer else null

    /**
     * Whether Express asks which media server to use at all.
     *
     * Only when there is no media server on this PC already.
     */
    val asksMediaServer: Boolean get() = path == SetupPath.Express && mediaServerHere == null

    var mediaServer: StackService
        get() = mediaServerState
        set(value) {
            // Same rule as path: only a real change clears the frozen plan.
            if (value != mediaServerState) plan = null
            mediaServerState = value
        }

    /** The programs to install: the frozen plan, or one derived from the current choices. */
    val toInstall: List<StackService> get() = plan ?: planned()

    private fun planned(): List<StackService> {
        val picked: List<StackService> = when (path) {
            // Express installs whatever is not already on this PC.
            SetupPath.Express -> StackService.choosable.filter { installedOnThisPc(it) == null }
            SetupPath.Custom -> StackService.choosable.filter { choice(it) == StackChoice.Install }
            SetupPath.Standalone -> emptyList()
        }
        // FlareSolverr comes along with Prowlarr unless it is already installed.
        val solver = StackService.Prowlarr in picked && installedOnThisPc(StackService.FlareSolverr) == null
        // The media server is planned only in Express, and only when none is already on this PC;
        // Custom and Standalone never add one here.
        val server = mediaServer.takeIf { asksMediaServer }
        // The order follows the declaration order of StackService.entries, not the order in
        // picked, and each service appears at most once even when it matches more than one
        // condition.
        return StackService.entries.filter {
            it in picked || (solver && it == StackService.FlareSolverr) || it == server
        }
    }

    /**
     * What Express leaves alone because it is already here.
     *
     * Shown, never installed. Includes the machine's media server, so an Express that asks
     * nothing still says what it did about it.
     */
    val alreadyHere: List<StackService>
        get() = if (path == SetupPath.Express) {
            // Anything still in the plan is left out, so a program this wizard is installing is
            // never also listed as already here.
            val arrs = StackService.choosable.filter { installedOnThisPc(it) != null && it !in toInstall }
            arrs + listOfNotNull(mediaServerHere)
        } else {
            emptyList()
        }

    val installsProwlarr: Boolean get() = StackService.Prowlarr in toInstall

    // ---------- step: fetch ----------
    //
    // Resolving finds each release and fetching downloads it. Both can be retried: failed steps
    // re-run, and finished ones never do, so a retry costs only the part that broke.

    private val lookups = mutableStateMapOf<StackService, Lookup>()
    sealed class Lookup {
        data object Checking : Lookup()
        data class Found(val release: StackRelease) : Lookup()
        data class Failed(val message: String) : Lookup()
    }

    private val fetches = mutableStateMapOf<StackService, Fetch>()
    sealed class Fetch {
        data object Waiting : Fetch()
        data class Running(val received: Long, val total: Long) : Fetch() {
            /**
             * An unknown or zero total shows as 0; for example 75 of 150 bytes gives 0.5.
             */
            val fraction: Float get() = if (total > 0) (received.toDouble() / total).toFloat() else 0f
        }
        data class Verified(val installer: File) : Fetch()
        data class Failed(val message: String) : Fetch()
    }

    /**
     * A service not yet looked up reads as Checking.
     */
    fun lookup(service: StackService): Lookup = lookups[service] ?: Lookup.Checking

    /**
     * Resolve every release the plan still needs. Only the ones not already Found, so a retry
     * keeps the ones that were fine.
     */
    suspend fun resolve() {
        val feed = ReleaseFeed(client)
        for (service in toInstall) {
            if (lookups[service] is Lookup.Found) continue
            // Set before each attempt, so a retried service shows as checking again instead of
            // keeping its old failure.
            lookups[service] = Lookup.Checking
            try {
                lookups[service] = Lookup.Found(feed.latest(service))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.warning("[StackSetup] ${service.displayName}: ${e.message}")
                lookups[service] = Lookup.Failed(e.message ?: "Couldn't reach ${service.displayName}'s releases.")
            }
        }
    }

    val allResolved: Boolean get() = toInstall.all { lookups[it] is Lookup.Found }

    fun fetch(service: StackService): Fetch = fetches[service] ?: Fetch.Waiting
    /**
     * With nothing to install, all() is true, so an empty plan counts as fully fetched at once.
     */
    val fetchDone: Boolean get() = toInstall.all { fetches[it] is Fetch.Verified }
    val fetchFailed: Boolean get() = toInstall.any { fetches[it] is Fetch.Failed }

    private var job: Job? = null

    /** Resolve what is missing, then fetch what is left — both resumable. */
    fun startFetching(scope: CoroutineScope) {
        // A second call while fetching is active is ignored.
        if (job?.isActive == true) return
        // Freeze what the user is installing at the moment fetching starts.
        if (plan == null) plan = planned()
        job = scope.launch {
            resolve()
            val download = VerifiedDownload(client, root)
            for (service in toInstall) {
                if (fetches[service] is Fetch.Verified) continue
                // A service whose release was not found is marked failed with the lookup's
                // message, so retryFailed clears and retries it along with its lookup.
                val release = (lookups[service] as? Lookup.Found)?.release
                if (release == null) {
                    fetches[service] = Fetch.Failed((lookups[service] as? Lookup.Failed)?.message ?: "No release found.")
                    continue
                }
                // The bar appears at zero against the release size before the first progress
                // callback arrives.
                fetches[service] = Fetch.Running(0, release.size)
                // This overwrites the last progress update with Verified or Failed, so a finished
                // service never stays Running.
                fetches[service] = try {
                    Fetch.Verified(download.fetch(release) { got, total ->
                        fetches[service] = Fetch.Running(got, total)
                    })
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    AppLogger.warning("[StackSetup] ${service.displayName} fetch: ${e.message} (${e.cause?.let { "${it.javaClass.simpleName}: ${it.message}" } ?: "no cause"})")
                    Fetch.Failed(e.message ?: "${release.fileName} couldn't be fetched.")
                }
            }
        }
    }

    // ---------- step: install ----------
    //
    // Installing is not fetching. The fetch step downloads an installer and stops; this runs it
    // and reports each service's stage, then links the running services to one another once.

    private val installs = mutableStateMapOf<StackService, Install>()
    sealed class Install {
        data object Waiting : Install()
        data class Running(val stage: ArrInstaller.Stage) : Install()
        data class Connected(val url: String) : Install()
        data class Up(val url: String) : Install()
        data class Ready(val url: String) : Install()   // a media server — answers, but nothing to link
        data class Failed(val message: String) : Install()
    }

    fun install(service: StackService): Install = installs[service] ?: Install.Waiting

    sealed class Link {
        data object Waiting : Link()
        data object Running : Link()
        data class Done(val indexers: Int) : Link()

        data class Failed(
            val message: String,
            // Per-program messages for the row panel; may be empty.
            val rows: Map<StackService, String> = emptyMap(),
        ) : Link()
    }
    /**
     * A plain map, not Compose state, so changes here do not redraw anything; the UI reads link
     * and installs instead.
     */
    private val running = mutableMapOf<StackService, StackLinker.Running>()
    var link by mutableStateOf<Link>(Link.Waiting); private set

    /**
     * Returns a copy, so callers cannot change the map the linker is given.
     */
    internal val runningPrograms: Map<StackService, StackLinker.Running> get() = running.toMap()

    private var installJob: Job? = null

    /** The planned programs that have an installer: arrs, helpers and media servers. */
    val installable: List<StackService>
        get() = toInstall.filter {
            it in ArrInstaller.SUPPORTED || it in HelperInstaller.SUPPORTED || it in StackService.mediaServers
        }

    /** Whether the install job is running: state like [link], so the progress page sees it end. */
    var installing by mutableStateOf(false); private set

    val installDone: Boolean
        get() = fetchDone && installable.all { isUp(installs[it]) } && link is Link.Done

    val installFailed: Boolean
        get() = installable.any { installs[it] is Install.Failed } || link is Link.Failed

    /**
     * Install everything that was fetched, then connect the apps to one another.
     *
     * Resumable, like the fetch: services already up are skipped, so a retry after a failure
     * redoes only what broke, and the linker runs again unless it already finished and nothing
     * new came up.
     */
    fun startInstalling(scope: CoroutineScope, installers: StackInstallers) {
        // Nothing is installed until every planned fetch is verified.
        if (!fetchDone) return   // nothing is installed until every fetch is verified
        if (installJob?.isActive == true) return
        installing = true
        installJob = scope.launch {
            var anyUp = false
            for (service in installable) {
                if (isUp(installs[service])) continue
                // Services without a verified installer or a found release are skipped and stay
                // Waiting; they are not marked failed.
                val file = (fetches[service] as? Fetch.Verified)?.installer ?: continue
                val release = (lookups[service] as? Lookup.Found)?.release ?: continue
                // A release without a pin is not installed.
                val pin = FilePin.of(release) ?: continue

                // Shows the first stage before the installer reports any stage of its own.
                installs[service] = Install.Running(ArrInstaller.Stage.Installing)
                val onStage: (ArrInstaller.Stage) -> Unit = { stage ->
                    installs[service] = Install.Running(stage)
                }
                installs[service] =
                    if (service in StackService.mediaServers) {
                        when (val result = installers.mediaServer.install(service, file, pin, onStage)) {
                            // A media server has no api key to link with.
                            is MediaServerInstaller.Result.Running -> Install.Ready(result.url).also {
                                // The empty api key stands for a media server, which has none to
                                // link with.
                                running[service] = StackLinker.Running(result.url, "")
                            }

                            is MediaServerInstaller.Result.Failed -> Install.Failed(result.message)
                        }
                    } else {
                        val result = if (service in HelperInstaller.SUPPORTED) installers.helper.install(service, file, pin, onStage) else installers.arr.install(service, file, pin, onStage)
                        when (result) {
                            is ArrInstaller.Result.Connected ->
                                (if (service in ArrInstaller.CONNECTS) Install.Connected(result.url) else Install.Up(result.url)).also {
                                    running[service] = StackLinker.Running(result.url, result.apiKey)
                                }

                            is ArrInstaller.Result.Failed -> Install.Failed(result.message)
                        }
                    }
                // anyUp counts only services that came up in this run, not ones already up from an
                // earlier run.
                if (isUp(installs[service])) anyUp = true
            }

            // Already linked and nothing new came up: there is nothing to link again.
            if (link is Link.Done && !anyUp) return@launch
            // With no running programs the linker is not called. When nothing is installable there
            // is nothing to link, so link counts as done; otherwise it keeps whatever state it had.
            if (running.isEmpty()) {
                if (installable.isEmpty()) link = Link.Done(0)
                return@launch
            }

            link = Link.Running
            // The linker gets a copy, so later changes to running do not reach a link in progress.
            link = when (val outcome = installers.linker.link(running.toMap(), indexersToAdd)) {
                is StackLinker.Outcome.Linked -> Link.Done(outcome.indexers)
                is StackLinker.Outcome.Failed -> Link.Failed(outcome.message, outcome.rows)
            }
        }.also { it.invokeOnCompletion { installing = false } }
    }

    /** Retry only what failed; installed or already-connected services are left alone. */
    fun retryInstall(scope: CoroutineScope, installers: StackInstallers) {
        // Only failed installs are cleared; Running, Connected, Up and Ready entries stay and are
        // skipped by startInstalling.
        installs.entries.removeAll { it.value is Install.Failed }
        // Resetting a failed link means it is no longer Done, so the linker runs again even when
        // no service newly came up.
        if (link is Link.Failed) link = Link.Waiting
        startInstalling(scope, installers)
    }

    /** Screenshot helper: fabricates the later states from the real plan. */
    fun seedPreview(state: String) {
        if (plan == null) plan = planned()

        if (state == "fetching") {
            // The first two show as fetched; the rest run at PREVIEW_BYTES / (i + 1), so the third
            // shows 50 MiB of 150 MiB.
            toInstall.forEachIndexed { i, s ->
                fetches[s] = if (i < 2) Fetch.Verified(File(s.displayName)) else Fetch.Running(PREVIEW_BYTES / (i + 1), PREVIEW_BYTES)
            }
            return
        }
        if (state == "fetchfailed") {
            toInstall.forEach { fetches[it] = Fetch.Verified(File(it.displayName)) }
            // Every service but the last shows as failed.
            toInstall.dropLast(1).forEach { fetches[it] = Fetch.Failed("Check your internet connection, then try again.") }
            return
        }
        toInstall.forEach { fetches[it] = Fetch.Verified(File(it.displayName)) }
        installable.forEach {
            val head = it in StackService.mediaServers
            installs[it] =
                when {
                    state == "running" -> Install.Running(if (head) ArrInstaller.Stage.Starting else ArrInstaller.Stage.Connecting)
                    state == "failed" -> Install.Failed("Windows didn't allow the install, so nothing was changed.")
                    head -> Install.Ready(MediaServerInstaller.localUrl(it))
                    it in ArrInstaller.CONNECTS -> Install.Connected("http://localhost")
                    else -> Install.Up("http://localhost")
                }
        }
        link =
            when (state) {
                "failed" -> Link.Waiting
                "linking" -> Link.Running
                "linkfailed" -> Link.Failed(
                    StackLinker.failureText(listOf("Prowlarr to Radarr")),
                    mapOf(
                        StackService.Prowlarr to "Couldn't connect to Radarr",
                        StackService.Radarr to "Couldn't connect to Prowlarr",
                    ),
                )

                "running" -> Link.Waiting
                else -> Link.Done(0)
            }
    }

    /**
     * Ready counts as up, so a media server with nothing to link still finishes.
     */
    private fun isUp(install: Install?): Boolean =
        install is Install.Connected || install is Install.Up || install is Install.Ready

    /** Retry only what failed; finished work is left alone. */
    fun retryFailed(scope: CoroutineScope) {
        // Found lookups and Verified fetches are kept, so startFetching redoes only the failed
        // ones.
        lookups.entries.removeAll { it.value is Lookup.Failed }
        fetches.entries.removeAll { it.value is Fetch.Failed }
        startFetching(scope)
    }

    companion object {
        const val LINK_MINUTES = 2

        // Preview-only, for the screenshot helper: a fake fetch mid-flight.
        const val PREVIEW_BYTES = 150L * 1024 * 1024
        fun defaultRoot(): File = File(DesktopPlatform.dataDirectory, "stack-setup")

        /**
         * Minutes to quote for the part the user waits on: a fixed start, 40 seconds per
         * program, and [LINK_MINUTES] for linking, rounded up.
         */
        fun setupMinutes(programs: Int): Int {
            // For 3 programs: 25 + 120 + 120 = 265 seconds, and (265 + 59) / 60 = 5 minutes. With
            // 0 programs, 145 seconds rounds up to 3.
            val seconds = 25 + programs * 40 + LINK_MINUTES * 60
            return (seconds + 59) / 60
        }

        /**
         * Where a service already lives on this PC, or null when it does not.
         *
         * A probe of the fixed paths each service installs to, not a service registry. A
         * standalone arr is `C:\ProgramData\<name>\bin\<name>.exe` or
         * `C:\Program Files\<name>\<name>.exe`; the others have their own known paths.
         */
        fun installedOnThisPc(service: StackService): File? {
            // Off Windows nothing is ever found, so Express plans every choosable service and
            // mediaServerHere is null.
            if (!DesktopPlatform.isWindows) return null
            // Used when the environment variable is not set.
            val programData = System.getenv("ProgramData") ?: "C:\\ProgramData"
            val programFiles = System.getenv("ProgramFiles") ?: "C:\\Program Files"
            val programFilesX86 = System.getenv("ProgramFiles(x86)") ?: "C:\\Program Files (x86)"
            val name = service.displayName
            val candidates: List<File> = when (service) {
                StackService.QBittorrent -> listOf(File(programFiles, "qBittorrent\\qbittorrent.exe"))
                StackService.FlareSolverr -> listOf(File(programFiles, "FlareSolverr\\flaresolverr.exe"))
                StackService.PlexMediaServer ->
                    listOf(programFiles, programFilesX86).map { File(it, "Plex\\Plex Media Server\\Plex Media Server.exe") }
                StackService.Jellyfin -> listOf(File(programFiles, "Jellyfin\\Server\\jellyfin.exe"))
                else -> listOf(File(programData, "$name\\bin\\$name.exe"), File(programFiles, "$name\\$name.exe"))
            }
            // Only existence is checked; the first path that exists wins.
            return candidates.firstOrNull { it.exists() }
        }

        /** Whether this is an ARM64 Windows PC. */
        fun isArmPc(): Boolean {
            // os.arch may be unset; orEmpty turns that into an empty string, which matches neither
            // name.
            val architecture = System.getProperty("os.arch").orEmpty().lowercase()
            // ARM on Windows specifically: an arm64 JVM on another system does not count.
            return (architecture == "aarch64" || architecture == "arm64") && DesktopPlatform.isWindows
        }
    }
}
