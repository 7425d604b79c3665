package ai.zallavel.core.media

import ai.zallavel.core.net.offlineSettings
import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.media.jellyfin.JellyfinConnectionStore
import ai.zallavel.core.media.jellyfin.JellyfinIndexServerClient
import ai.zallavel.core.media.jellyfin.JellyfinKeychain
import ai.zallavel.core.media.jellyfin.JellyfinKnownIdsStore
import ai.zallavel.core.media.jellyfin.JellyfinLibraryService
import ai.zallavel.core.media.jellyfin.JellyfinPlacementSync
import ai.zallavel.core.media.jellyfin.JellyfinQuickConnectServerClient
import ai.zallavel.core.media.jellyfin.JellyfinUserLinkServerClient
import ai.zallavel.core.media.jellyfin.MediaLibraryKeys
import ai.zallavel.core.media.jellyfin.SonarrService
import ai.zallavel.core.media.plex.PlexAppProbe
import ai.zallavel.core.media.plex.PlexClientIdentifier
import ai.zallavel.core.media.plex.PlexConfigClient
import ai.zallavel.core.media.plex.PlexIdentityLinker
import ai.zallavel.core.media.plex.PlexIndexFingerprint
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.media.plex.PlexTokenSync
import ai.zallavel.core.media.plex.PlexTransport
import ai.zallavel.core.media.plex.PlexWatchHistoryService
import ai.zallavel.core.media.plex.TmdbExternalIdLookup
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.MemoryStore
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.StandIn
import ai.zallavel.core.secure.SecureStore
import ai.zallavel.core.server.HouseholdProfilesServerClient
import ai.zallavel.core.server.WatchProgressServerClient
import ai.zallavel.core.server.WatchedStatusServerClient
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The media stand-in (stubs/mediaservers.py), one run per test class, and the core.media graph over it;
 * with [owner], the graph's app server is the stand-in server (stubs/server.py) signed in as [owner].
 */
class MediaStandIn(owner: StandIn.Install? = null) : AutoCloseable {
    /**
     * The script path is resolved against user.dir, so tests must run from the project root; its
     * stderr is passed through to the test output.
     */
    private val process = ProcessBuilder("python3", File(System.getProperty("user.dir"), "stubs/mediaservers.py").path, "0")
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    /**
     * Blocks until the script prints its URL; if the process ends first, readLine returns null and
     * construction fails.
     */
    val url: String = process.inputStream.bufferedReader().readLine() ?: error("the media stand-in did not start")
    private val okhttp = OkHttpClient()

    /**
     * Sends the Plex client identifier header on every post and throws IllegalStateException on
     * any non-2xx answer.
     */
    fun post(path: String, json: String) = okhttp.newCall(
        Request.Builder().url(url + path).header("X-Plex-Client-Identifier", "test")
            .post(json.toRequestBody("application/json".toMediaType())).build(),
    ).execute().use { check(it.isSuccessful) { "stand-in refused $path" } }

    fun state(): org.json.JSONObject =
        okhttp.newCall(Request.Builder().url("$url/test/state").build()).execute().use { org.json.JSONObject(it.body.string()) }

    // The graph, built as integrations.MediaServices builds it, with test seams.
    val defaults = MemoryStore()
    val http = MediaHttp()
    val scope = CoroutineScope(Dispatchers.IO)
    val household = object : MediaHousehold {
        // With an owner, the household user is the owner's signed-in user, so server-side checks
        // match that account.
        override val userId = owner?.auth?.session()?.userId ?: "owner"
        override val ownerUserId = "owner"
        override val isHouseholdOwner = true
        override val clientId = "client"
    }
    /**
     * The index, user-link and Quick Connect clients, and the server transport when no owner is
     * given, are all addressed to loopback port 9.
     */
    private val unusedServer = OrgoHttp("http://127.0.0.1:9")
    /**
     * With an owner, app-server calls go through the owner's signed-in transport; otherwise
     * through a fresh, unsigned auth over port 9.
     */
    private val serverTransport = owner?.transport ?: ServerTransport(
        unusedServer,
        AuthRepository(unusedServer, InstallIdentity(MemoryStore()), TokenStore(MemoryStore(), StandIn.PlainSealer), "",
            AccountStore(MemoryStore(), StandIn.PlainSealer), "test"),
    )
    val activeServer = ActiveMediaServerStore(defaults)
    val transport = PlexTransport(http, activeServer, plexTvBase = "$url/plextv")
    val clientIdentifier = PlexClientIdentifier(defaults)
    /**
     * memorySecure builds a new map on each call, so the token sync, Plex, the keychain and
     * settings each keep separate secrets.
     */
    val tokenSync = PlexTokenSync(memorySecure(), defaults, PlexConfigClient(serverTransport), household, activeServer)
    val plex = PlexService(
        transport, memorySecure(), defaults, settingsStore(), activeServer, tokenSync, PlexConfigClient(serverTransport),
        PlexIdentityLinker(serverTransport), clientIdentifier, household, scope, {}, "Windows",
    )
    val appProbe = object : PlexAppProbe { override fun isPlexInstalled() = false }
    val watchHistory = PlexWatchHistoryService(
        plex, defaults, activeServer, household, WatchedStatusServerClient(serverTransport),
        WatchProgressServerClient(serverTransport), scope,
        object : TmdbExternalIdLookup { override suspend fun firstTmdbId(externalId: String?, source: String?) = null },
    )
    val keychain = JellyfinKeychain(memorySecure())
    val connections = JellyfinConnectionStore(defaults)
    val indexServer = JellyfinIndexServerClient(unusedServer) { null }
    val libraryKeys = MediaLibraryKeys(activeServer, tokenSync, indexServer) {}
    /**
     * Read on each fetchAllSeries, so a test can set it before refresh to change what Sonarr
     * reports.
     */
    var sonarrSeries: List<ai.zallavel.core.media.jellyfin.SonarrSeriesIds> = emptyList()
    val jellyfinLibrary = JellyfinLibraryService(
        scope, activeServer, connections, keychain, http, defaults, household, libraryKeys,
        JellyfinKnownIdsStore(Files.createTempDirectory("known-ids").toFile()),
        object : SonarrService { override suspend fun fetchAllSeries() = sonarrSeries },
        indexServer, PlexIndexFingerprint(defaults), {}, JellyfinUserLinkServerClient(unusedServer) { null },
        JellyfinQuickConnectServerClient(unusedServer) { null }, WatchedStatusServerClient(serverTransport),
        JellyfinPlacementSync(WatchProgressServerClient(serverTransport)), watchHistory,
        HouseholdProfilesServerClient(serverTransport),
    )

    override fun close() {
        process.destroy()
    }

    companion object {
        /**
         * Each call returns an independent, unsynchronised map behind the SecureStore interface.
         */
        fun memorySecure(): SecureStore = object : SecureStore {
            private val values = mutableMapOf<String, String>()
            override fun get(key: String) = values[key]
            override fun set(key: String, value: String) { values[key] = value }
            override fun remove(key: String) { values -= key }
        }

        /**
         * Settings whose API keys persist in their own in-memory secure store, unlike
         * offlineSettings' default, which drops them.
         */
        fun settingsStore() = offlineSettings(MemoryStore(), ai.zallavel.core.secure.ApiKeyStore(memorySecure()))
    }
}
