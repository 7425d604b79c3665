package ai.zallavel.desktop.dev

import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.jellyfin.JellyfinClient
import ai.zallavel.core.media.jellyfin.JellyfinConnectionStore
import ai.zallavel.core.media.jellyfin.JellyfinPublicInfo
import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.core.media.plex.PlexDeepLink
import ai.zallavel.core.media.plex.PlexEpisodeIndexCache
import ai.zallavel.core.media.plex.PlexMediaContainer
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.desktop.storage.DesktopPlatform
import ai.zallavel.desktop.storage.FileKeyValueStore
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Read-chain probe for the media lane: loads the Mac's stored values into a scratch store, reads them back
 * through the desktop's own decoders and compares them with the live Plex and Jellyfin servers. The Mac's
 * active server value goes through [ActiveMediaServer.fromWire].
 */
fun main(args: Array<String>) {
    var failures = 0
    fun check(name: String, block: suspend () -> String) {
        // Each check runs on its own and catches any Exception, so one failure is counted and
        // printed while the later checks still run.
        println(try { "ok    $name: ${runBlocking { block() }}" } catch (e: Exception) { failures++; "FAIL  $name: ${e::class.simpleName}: ${e.message}" })
    }

    if (args.size < 2) {
        System.err.println("usage: MediaProbe <probe data folder> <mac values json> [plex base url]")
        exitProcess(2)
    }
    val dir = File(args[0])
    // The store file below is cleared and rewritten, so pointing it at the app's real data folder
    // would replace the app's saved values.
    require(dir.canonicalFile != DesktopPlatform.dataDirectory.canonicalFile) {
        "The probe must not run in the app's own data folder."
    }
    dir.mkdirs()

    val macValues = JSONObject(File(args[1]).readText())
    val plexBase = args.getOrNull(2)?.takeIf { it.isNotBlank() } ?: "http://127.0.0.1:32400"

    val store = FileKeyValueStore(File(dir, "mac-values.json"))
    store.edit().apply {
        // Clearing first leaves the scratch store holding exactly the keys from the given JSON,
        // with nothing from an earlier run.
        clear()
        // This runs outside any check, so a value that fails to read here ends the probe with an
        // exception instead of a FAIL line.
        macValues.keys().forEach { putString(it, macValues.getString(it)) }
        commit()
    }

    val http = MediaHttp()
    var activePlexId: String? = null

    check("active media server (Mac's saved value)") {
        val server = ActiveMediaServer.fromWire(JSONObject(checkNotNull(store.getString("activeMediaServer", null))))
        // A non-Plex active server leaves this null, which makes the live identity check fail.
        activePlexId = (server as? ActiveMediaServer.Plex)?.config?.machineId
        "${server.displayName}, server ${(server as? ActiveMediaServer.Plex)?.config?.serverName ?: "-"}, id ${activePlexId ?: "-"}"
    }

    check("Plex library cache (Mac's saved value)") {
        val raw = checkNotNull(store.getString("plexCachedLibraries", null)) { "not in the Mac values" }
        val libraries = checkNotNull(PlexService.decodeCachedLibraries(raw)) { "does not decode" }
        PlexService.decodeCachedLibraries(PlexService.encodeCachedLibraries(libraries))
            .let { check(it == libraries) { "re-encoded cache reads back differently" } }
        "${libraries.size} libraries: ${libraries.joinToString { "${it.title} (${it.type}, key ${it.key})" }}"
    }

    var sampleRatingKey: String? = null
    var sampleLabel = ""
    check("Plex episode index (Mac's saved value)") {
        val raw = checkNotNull(store.getString("OrgoPlexEpisodeIndex_v1", null)) { "not in the Mac values" }
        val macIndex = JSONObject(raw)
        val cache = PlexEpisodeIndexCache(store)
        // Keys that are not integers are skipped rather than counted as misses.
        val tmdbIds = macIndex.keys().asSequence().mapNotNull { it.toIntOrNull() }.toList()
        val hits = tmdbIds.count { cache.ratingKeys(it).isNotEmpty() }
        check(hits == tmdbIds.size) { "$hits of ${tmdbIds.size} shows read back" }
        // An empty index throws here and is reported as this check's failure.
        val sampleTmdb = tmdbIds.first()
        // The hit count above ensures this list is not empty; the smallest key gives a repeatable
        // sample between runs.
        val (episode, key) = cache.ratingKeys(sampleTmdb).minBy { it.key }
        sampleRatingKey = key
        sampleLabel = "TMDB $sampleTmdb $episode"
        "${tmdbIds.size} shows read back; sample $sampleLabel is ratingKey $key"
    }

    var liveMachineId: String? = null
    check("Plex identity (live, $plexBase/identity)") {
        val response = http.get("${plexBase.trimEnd('/')}/identity", mapOf("Accept" to "application/json"), 10.0)
        check(response.isSuccess) { "HTTP ${response.status}" }
        val container = PlexMediaContainer.parse(response.bytes)
        val machineId = container["machineIdentifier"] as? String
        val id = checkNotNull(machineId) { "no machineIdentifier" }
        // This is stored before the comparison, so the deep link check can still build its links
        // when the machine differs.
        liveMachineId = id
        check(id == activePlexId) { "machine $id differs from the Mac's active server $activePlexId" }
        "machine $id, version ${container["version"]}, matches the Mac's active server"
    }

    // This depends on values set by the episode index and live identity checks, so it has to stay
    // after them.
    check("Plex deep link for $sampleLabel") {
        val key = checkNotNull(sampleRatingKey) { "no sample item" }
        val machine = checkNotNull(liveMachineId) { "no live machine id" }
        val app = PlexService.deepLinkURL(key, PlexDeepLink.ContentType.EPISODE, machine)
        val web = checkNotNull(PlexDeepLink.webURL(key, machine)) { "web URL did not build" }
        "app $app | web $web"
    }

    check("Jellyfin connection (Mac's saved value)") {
        val connection = checkNotNull(JellyfinConnectionStore(store).current) { "does not read" }
        "server ${connection.config.serverName}, id ${connection.config.serverId}, local ${connection.config.baseUrl}, remote ${connection.config.remoteUrl ?: "-"}, user ${connection.userName}"
    }

    check("Jellyfin identity (live, System/Info/Public)") {
        val connection = checkNotNull(JellyfinConnectionStore(store).current) { "no saved connection" }
        val info: JellyfinPublicInfo = JellyfinClient.publicInfo(connection.config.baseUrl, http)
        check(info.serverId == connection.config.serverId) {
            "server ${info.serverId} differs from the Mac's saved server ${connection.config.serverId}"
        }
        "${info.serverName}, id ${info.serverId}, version ${info.version}, matches the Mac's saved server"
    }

    // The MDBList settings value must survive the desktop's own codec: a re-encode and re-parse has to read back equal.
    check("MDBList connection (Mac's saved value)") {
        val connection = checkNotNull(MDBListConnection.fromJson(store.getString("mdblistConnection", null))) { "does not decode" }
        MDBListConnection.fromJson(connection.toJson()).let {
            check(it == connection) { "re-encoded connection reads back differently" }
        }
        "connected ${connection.isConnected}, user ${if (connection.username != null) "set" else "-"}, " +
            "sync ${connection.syncEnabled} every ${connection.syncIntervalMinutes} min, " +
            "${connection.selectedListIds.size} lists, last sync ${connection.lastSyncDate}"
    }

    println(if (failures == 0) "All media checks passed." else "$failures media check(s) failed.")
    // Exit 1 means at least one check failed; bad arguments exit with 2.
    exitProcess(if (failures == 0) 0 else 1)
}
