package ai.zallavel.desktop.dev

import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.onboarding.StackWiring
import ai.zallavel.desktop.stack.ArrInstaller
import ai.zallavel.desktop.stack.FilePin
import ai.zallavel.desktop.stack.MediaServerInstaller
import ai.zallavel.desktop.stack.ReleaseFeed
import ai.zallavel.desktop.stack.SetupPath
import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.stack.StackSetupModel
import ai.zallavel.desktop.stack.VerifiedDownload
import ai.zallavel.desktop.stack.windowsPowerShell

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Downloads a service's latest installer, verifies it, prints its
 * Authenticode signature, and runs it through the wizard's installer
 * wiring, launched with [ArrInstaller.startAsYou].
 *
 * Arguments:
 *
 * - First: "1" hard-kills the launched installer after [KILL_AFTER_MILLIS];
 *   the run then passes only if the install does not succeed.
 *   Anything else lets it run, and the run passes only if it succeeds.
 *
 * - Second: the service to install (Radarr when missing or blank), or
 *   "Express:<media server>" to run the whole Express path instead.
 */
private const val KILL_AFTER_MILLIS = 1_500L
private const val POLL_MILLIS = 3_000L

fun main(args: Array<String>) {
    // "Express:<media server>" runs the Express path instead of a single installer.
    val mode = args.getOrElse(1) { "" }
    if (mode.startsWith("Express:")) {
        // Exits here, so the single-installer run below never follows. An unknown name after the
        // prefix makes valueOf throw before anything is installed.
        System.exit(if (expressProbe(StackService.valueOf(mode.removePrefix("Express:")))) 0 else 1)
    }
    val kill = args.getOrNull(0) == "1"
    // A blank second argument falls back to Radarr. An unrecognised name throws instead of falling
    // back.
    val service = args.getOrNull(1)?.takeIf { it.isNotBlank() }?.let(StackService::valueOf) ?: StackService.Radarr

    val client = OkHttpClient()
    val ok = runBlocking {
        val root = StackSetupModel().root
        val release = ReleaseFeed(client).latest(service)
        println("release ${release.version} ${release.fileName}")
        val installer = VerifiedDownload(client, root).fetch(release)
        println("verified ${installer.name}")

        // Prints the installer's Authenticode status and signer; failures are ignored.
        runCatching {
            // Single quotes in the path are doubled because PowerShell escapes a quote that way
            // inside a single-quoted string. -ErrorAction Stop turns a failed module load into an
            // error, which runCatching then swallows.
            val signature = windowsPowerShell(
                *arrayOf(
                    "-NoProfile", "-Command",
                    "Import-Module -Name (Join-Path \$PSHOME 'Modules\\Microsoft.PowerShell.Security\\Microsoft.PowerShell.Security.psd1') -ErrorAction Stop; " +
                        "\$s = Get-AuthenticodeSignature -LiteralPath '${installer.path.replace("'", "''")}'; " +
                        "'signature ' + \$s.Status + ' | ' + \$s.SignerCertificate.Subject + ' | ' + " +
                        "\$s.SignerCertificate.GetNameInfo([System.Security.Cryptography.X509Certificates.X509NameType]::SimpleName, \$false)",
                ),
            ).redirectErrorStream(true).start()
            // Standard error is merged into this stream, so a PowerShell error is printed in place
            // of the signature line.
            println(signature.inputStream.bufferedReader().readText().trim())
        }

        val arrUi = DesktopGraph.arrUi

        val start: (java.io.File) -> Process = { exe ->
            val proc = ArrInstaller.startAsYou(exe)
            if (kill) {
                // This sleep blocks the calling thread, so the installer wiring gets back a
                // process that has already been killed.
                Thread.sleep(KILL_AFTER_MILLIS)
                proc.destroyForcibly()
                println("killed ${exe.name}")
            }
            proc
        }
        val installers = StackWiring.installer(
            root = root,
            arr = arrUi,
            store = DesktopGraph.settingsStore,
            client = client,
            start = start,
        )
        if (service in StackService.mediaServers) {
            val mediaResult = installers.mediaServer.install(service, installer, FilePin.of(release)) {
                println("stage $it")
            }
            println("result $mediaResult")
            // The installed server is left running.
            mediaResult is MediaServerInstaller.Result.Running
        } else {
            val result = installers.arr.install(service, installer, FilePin.of(release)) {
                println("stage $it")
            }
            println("result $result")
            println("saved connection ${arrUi.connections.radarr?.serverURL ?: "none"} " +
                "connected=${arrUi.connections.radarr?.isConnected}")
            result is ArrInstaller.Result.Connected
        }
    }

    // With kill on, a failed install is the expected outcome.
    System.exit(if (ok == !kill) 0 else 1)
}

/**
 * Runs the Express path through the wizard's wiring against a scratch
 * media root in the temp directory, then checks over each service's API
 * that the links between them hold. What it started is left running.
 */
private fun expressProbe(server: StackService): Boolean = runBlocking {
    val settings = DesktopGraph.settingsStore

    // This fixed folder is reused on every run. mkdirs leaves existing folders and their contents
    // as they are.
    val mediaRoot = java.io.File(System.getProperty("java.io.tmpdir"), "zallavel-probe-media")
    settings.moviesTargetFolder = java.io.File(mediaRoot, "Movies").apply { mkdirs() }.path
    settings.seriesTargetFolder = java.io.File(mediaRoot, "TV Shows").apply { mkdirs() }.path
    settings.animeTargetFolder = java.io.File(mediaRoot, "Anime").apply { mkdirs() }.path

    val client = OkHttpClient()
    val model = StackSetupModel(client).apply {
        path = SetupPath.Express
        mediaServer = server
    }
    println("to install ${model.toInstall.map { it.displayName }}")
    val installers = StackWiring.installer(model.root, DesktopGraph.arrUi, settings, client)
    val scope = CoroutineScope(Dispatchers.Default)

    model.startFetching(scope)
    // Polls until fetching either finishes or fails. It does not stop after any set number of
    // polls.
    while (!model.fetchDone && !model.fetchFailed) delay(POLL_MILLIS)
    for (tool in model.toInstall) println("fetch ${tool.displayName}: ${model.fetch(tool)}")
    // The state of each fetch is printed first, so a failed fetch still shows which tool it was.
    if (!model.fetchDone) return@runBlocking false

    model.startInstalling(scope, installers)
    // One poll passes before installing is first read, so the loop does not end on its state from
    // before the launch.
    delay(POLL_MILLIS)
    while (model.installing) delay(POLL_MILLIS)
    for (tool in model.toInstall) println("install ${tool.displayName}: ${model.install(tool)}")
    println("link ${model.link}")

    val running = model.runningPrograms
    val checks = mutableListOf<Pair<String, Boolean>>()
    // Returns null when the service isn't running or the call throws. A non-success status still
    // returns its body, which is what lets the Plex 401 text be seen below.
    fun program(service: StackService, endpoint: String): String? {
        val program = running[service] ?: return null
        return runCatching {
            client.newCall(
                Request.Builder()
                    .url(program.url + endpoint)
                    .header("X-Api-Key", program.apiKey)
                    .header("Accept", "application/json")
                    .build(),
            ).execute().use { it.body.string() }
        }.getOrNull()
    }
    for (arr in listOf(StackService.Radarr, StackService.Sonarr)) {
        val pushed = program(arr, "/api/v3/downloadclient")
        // A raw substring match on the JSON. A null body counts as a failure.
        checks += "${arr.displayName} has qBittorrent" to (pushed?.contains("\"QBittorrent\"") == true)
    }
    val apps = program(StackService.Prowlarr, "/api/v1/applications").orEmpty()
    checks += "Prowlarr has Radarr and Sonarr" to (
        apps.contains("\"Radarr\"") && apps.contains("\"Sonarr\"")
        )
    val proxies = program(StackService.Prowlarr, "/api/v1/indexerproxy")
    checks += "Prowlarr has FlareSolverr" to (proxies?.contains("\"FlareSolverr\"") == true)
    // Counts the configured indexers; any failure counts as none.
    val indexers = runCatching { JSONArray(program(StackService.Prowlarr, "/api/v1/indexer")).length() }
        .getOrDefault(0)
    println("Prowlarr indexers $indexers")
    checks += "Prowlarr has search sites" to (indexers > 0)

    // qBittorrent's save folder and its unfinished-download marker, read from its preferences.
    val qbitPrefs = runCatching {
        JSONObject(
            program(StackService.QBittorrent, "/api/v2/app/preferences"),
        )
    }.getOrNull()
    println(
        "qBittorrent save_path ${qbitPrefs?.optString("save_path")} " +
            "incomplete_files_ext ${qbitPrefs?.optBoolean("incomplete_files_ext")}",
    )
    checks += "qBittorrent marks part files" to (
        qbitPrefs?.optBoolean("incomplete_files_ext") == true
        )
    val watchFolder = settings.preferredDownloadFolder
    // Separators, trailing slashes and case are ignored, so "C:\Downloads\" matches
    // "c:/downloads". If no watch folder is set, this check fails.
    checks += "qBittorrent saves to the watch folder" to (
        watchFolder != null &&
            qbitPrefs?.optString("save_path")?.replace('\\', '/')?.trimEnd('/')
            .equals(watchFolder.replace('\\', '/').trimEnd('/'), ignoreCase = true)
        )
    // Plex answers its libraries API only once someone has signed in, so an
    // anonymous read 401s and proves nothing either way.
    val libraries = program(
        server,
        if (server == StackService.PlexMediaServer) "/library/sections" else "/Library/VirtualFolders",
    )
    println("${server.displayName} libraries ${libraries?.take(600)}")
    println("library folders ${StackWiring.mediaLibraries(settings).map { "${it.name}=${it.path}" }}")
    // A skipped check is not added to the list, so it can neither pass nor fail the run.
    if (server == StackService.PlexMediaServer && libraries?.contains("401 Unauthorized") == true) {
        println("SKIP ${server.displayName} libraries: Plex needs its owner's sign-in first")
    } else {
        checks += "${server.displayName} has three libraries" to listOf("Movies", "TV Shows", "Anime")
            .all { "\"$it\"" in libraries.orEmpty() }
    }

    for ((what, t) in checks) println("${if (t) "OK  " else "FAIL"} $what")
    // The run also requires the link step to have finished. If the list of checks were empty, all
    // would be true.
    model.link is StackSetupModel.Link.Done && checks.all { it.second }
}
