package ai.zallavel.desktop.dev

import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.server.ServerServices
import ai.zallavel.desktop.DesktopBuildKind
import ai.zallavel.desktop.DesktopSecrets
import ai.zallavel.desktop.storage.DesktopPlatform
import ai.zallavel.desktop.storage.DesktopSealer
import ai.zallavel.desktop.storage.FileKeyValueStore
import java.io.File
import java.util.Base64
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

// Dev-only live probe: runs each server read once with the install identity
// kept in the given folder, and prints ok or FAIL for every call.
fun main(args: Array<String>) {
    val folder = args.firstOrNull()?.let(::File) ?: run {
        System.err.println("usage: ServerProbe <probe data folder>")
        exitProcess(2)
    }
    // The probe must run in a folder of its own, never in the app's data folder.
    require(folder.canonicalFile != DesktopPlatform.dataDirectory.canonicalFile) {
        "The probe must not run in the app's own data folder."
    }
    folder.mkdirs()
    // An unset or blank variable falls back to the probe backend.
    val baseUrl = System.getenv("ORGO_BASE_URL")?.takeIf { it.isNotBlank() } ?: "https://api.probe-backend.example"
    val http = OrgoHttp(baseUrl)
    val identity = InstallIdentity(openStore(folder, "zallavel.identity"))
    val auth = AuthRepository(
        http = http,
        identity = identity,
        tokenStore = TokenStore(openStore(folder, "zallavel.token"), DesktopSealer("zallavel.auth.token")),
        proxyKey = DesktopSecrets.proxyKey,
        accountStore = AccountStore(openStore(folder, "zallavel.account"), DesktopSealer("zallavel.account.refresh")),
        appName = "ServerProbe",
    )
    val clientInfo = ClientInfo(identity, openStore(folder, "zallavel.client"), "1.0.9", "windows")
    val services = ServerServices(
        http = http,
        auth = auth,
        identity = identity,
        clientInfo = clientInfo,
        cache = openStore(folder, "zallavel.serversync"),
        cacheEnabled = { true },
        deviceClass = "PC",
        buildKind = DesktopBuildKind.current,
    )
    val me: String = identity.currentUserId
    // The household is read once and the same list is passed to every call below.
    val household: List<String> = services.householdUserIds

    // The count lives in a one-element array so the local check function can add to it while main
    // reads the total at the end.
    val failures = intArrayOf(0)
    fun check(name: String, block: suspend () -> Any?) {
        val line = try {
            // Each check blocks until its call finishes, so checks run strictly one after another.
            // An Exception fails only that line and the run goes on, but any other Throwable ends
            // the probe.
            val value = runBlocking { block() }
            "ok    $name: ${describe(value)}"
        } catch (e: Exception) {
            failures[0] += 1
            "FAIL  $name: ${e::class.simpleName}: ${e.message}"
        }
        println(line)
    }

    println("server $baseUrl, platform windows, version ${clientInfo.appVersion}")

    check("token mint") {
        val token = auth.currentToken(true)
        // The claims are the second dot-separated segment, base64url-encoded. A token with no dot
        // fails this check through the index.
        val claims = Base64.getUrlDecoder().decode(token.split('.')[1]).toString(Charsets.UTF_8)
        val json = JSONObject(claims)
        "platform=${json.optString("platform")} subject matches install=${json.optString("sub") == me}"
    }

    // This overwrites the stored token with one the server will refuse, so it must come after the
    // mint check. Every later check then runs on whatever token the renewal leaves behind.
    check("refused token renewed once") {
        // A refused token has to be renewed and the call retried, not surfaced
        // as a failure.
        auth.storeServerToken("probe.invalid.token", 3600L)
        services.watchlist.fetchAll(household, limit = 1)
        "answered after renewal"
    }

    check("health") {
        val h = services.proxy.health()
        if (h.isOK) "ok" else services.proxy.reason(h)
    }

    check("watchlist fetchAll") {
        services.watchlist.fetchAll(household, limit = 5)
    }
    check("watchlist fetchHouseholdSettings") {
        services.watchlist.fetchHouseholdSettings(household) != null
    }

    check("device-state loadUserDeviceState") { services.deviceState.loadUserDeviceState(me) }
    check("device-state loadUserSettings") { services.deviceState.loadUserSettings(me) }

    check("household fetchMemberProfiles") { services.householdProfiles.fetchMemberProfiles(me) }

    check("episode-requests fetchPending") { services.episodeRequests.fetchPending(household) }

    check("curated-lists lists") { services.curatedLists.lists().first }

    check("pipeline fetchRecent") { services.pipelineEvents.fetchRecent(household, 0.0, 5) }
    check("rename-history fetchAll") { services.renameHistory.fetchAll(5) }
    check("watch-progress fetchAll") { services.watchProgress.fetchAll() }

    check("watched-status fetchWatchedKeys") { services.watchedStatus.fetchWatchedKeys() }
    check("watched-episodes fetchWatchedEpisodeKeys") { services.watchedStatus.fetchWatchedEpisodeKeys() }
    check("device-link listLinkedDevices") { services.deviceLink.listLinkedDevices(me) }

    check("tmdb searchMovie(Dune, 2021)") {
        services.tmdb.searchMovie("Dune", "2021").take(3).map { "${it.id} ${it.title} (${it.year})" }
    }
    check("tmdb movieDetails(438631)") {
        val details = services.tmdb.movieDetails(438631)
        "${details.title}, runtime ${details.runtime}"
    }
    check("tmdb tvDetails(1399)") {
        val details = services.tmdb.tvDetails(1399)
        "${details.name}, ${details.seasons?.size} seasons"
    }

    println(if (failures[0] == 0) "ALL PASSED" else "${failures[0]} FAILED")
    // Exit code 0 means every check passed and 1 means at least one failed. Code 2 is kept for a
    // missing folder argument.
    exitProcess(if (failures[0] == 0) 0 else 1)
}

private fun describe(value: Any?): String = when (value) {
    null -> "none"
    is Collection<*> -> "${value.size} item(s)" + if (value.isNotEmpty() && value.first() is String) " ${value.take(3)}" else ""
    is Map<*, *> -> "${value.size} entr(ies)"
    is JSONObject -> "object with ${value.length()} key(s)"
    else -> value.toString()
}

// One store per concern, each in its own file inside the probe folder.
private fun openStore(folder: File, name: String): FileKeyValueStore =
    FileKeyValueStore(File(folder, "$name.json"))
