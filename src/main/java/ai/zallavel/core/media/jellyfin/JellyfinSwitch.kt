package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.media.ActiveMediaServerClient
import ai.zallavel.core.media.ActiveMediaServerStore
import ai.zallavel.core.media.ActiveMediaServerSync
import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.MediaHousehold
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.UrlOpener
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.plex.PlexCatchUp
import ai.zallavel.core.media.plex.PlexService
import ai.zallavel.core.media.plex.PlexTransport
import ai.zallavel.core.media.plex.PlexWatchHistoryService
import ai.zallavel.core.media.plex.tmdbIdOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** The Plex library as read live: the TMDB ids in it and those the household watched. */
data class PlexLibrarySnapshot(val tmdbIds: Set<Int>, val watchedTmdbIds: Set<Int>) {
    companion object {
        @Suppress("UNUSED_PARAMETER")
        suspend fun readLive(plex: PlexService, transport: PlexTransport): PlexLibrarySnapshot {
            if (!plex.isRealIntegrationConnected()) return PlexLibrarySnapshot(emptySet(), emptySet())
            val items = plex.readLibraryItems()
            fun watched(it: org.json.JSONObject) = if (it.optString("type") == "show") {
                it.optInt("leafCount") > 0 && it.optInt("viewedLeafCount") >= it.optInt("leafCount")
            } else it.optInt("viewCount") > 0
            return PlexLibrarySnapshot(
                items.mapNotNullTo(HashSet()) { tmdbIdOf(it) },
                items.filter(::watched).mapNotNullTo(HashSet()) { tmdbIdOf(it) },
            )
        }
    }
}

/** One line of a switch report. */
data class SwitchHighlight(val tone: Tone, val title: String, val detail: String? = null) {
    enum class Tone { DONE, NOTE }
}

/**
 * What preparing the switch did. [notationsCopied] counts the watched marks copied from Plex to
 * Jellyfin; no files are copied, so [artifactsCopied], [bytesHashed] and [skippedUnsafe] stay empty.
 */
data class JellyfinSwitchReport(
    val highlights: List<SwitchHighlight>,
    val summary: String,
    val notationsCopied: Int,
    val artifactsCopied: Int = 0,
    val bytesHashed: Long = 0,
    val skippedUnsafe: List<String> = emptyList(),
)

/** Moves the household between Plex and Jellyfin. */
@Suppress("LongParameterList", "unused")
class JellyfinSwitch(
    private val mediaHttp: MediaHttp,
    private val keychain: JellyfinKeychain,
    private val activeServer: ActiveMediaServerStore,
    private val activeServerClient: ActiveMediaServerClient,
    private val connections: JellyfinConnectionStore,
    private val knownIds: JellyfinKnownIdsStore,
    private val placements: JellyfinPlacementLedger,
    private val household: MediaHousehold,
    private val plexLink: PlexService,
    private val plexCatchUp: PlexCatchUp,
    private val placementSync: JellyfinPlacementSync,
    private val plexSnapshot: suspend () -> PlexLibrarySnapshot,
    private val jellyfinTmdbIds: suspend () -> Map<String, Int>,
) {
    /**
     * Reads Plex and Jellyfin and copies what was watched in Plex to [userId]'s Jellyfin play
     * state. The household stays on Plex.
     */
    suspend fun prepare(config: JellyfinConfig, userId: String, client: JellyfinClient): JellyfinSwitchReport {
        val plex = plexSnapshot()
        val items = client.items("Movie,Series", userId)
        val inJellyfin = HashSet<Int>()
        var copied = 0
        for (item in items) {
            val tmdb = item.optJSONObject("ProviderIds")?.optString("Tmdb")?.toIntOrNull() ?: continue
            inJellyfin += tmdb
            val played = item.optJSONObject("UserData")?.optBoolean("Played") == true
            if (tmdb in plex.watchedTmdbIds && !played) {
                client.markPlayed(userId, item.getString("Id"))
                copied++
            }
        }
        val missing = (plex.tmdbIds - inJellyfin).size
        val highlights = buildList {
            add(SwitchHighlight(SwitchHighlight.Tone.DONE, "Read ${items.size} titles in ${config.serverName ?: "Jellyfin"}"))
            add(SwitchHighlight(SwitchHighlight.Tone.DONE, "Copied $copied watched ${if (copied == 1) "mark" else "marks"} from Plex"))
            if (missing > 0) add(SwitchHighlight(SwitchHighlight.Tone.NOTE, "$missing Plex ${if (missing == 1) "title is" else "titles are"} not in Jellyfin", "They stay in Plex."))
        }
        val summary = "Plex has ${plex.tmdbIds.size} titles; Jellyfin has ${inJellyfin.size}.\n" +
            "${plex.watchedTmdbIds.size} were watched in Plex."
        return JellyfinSwitchReport(highlights, summary, copied)
    }

    /** Makes [config] the household's server, on the app server first, then here. */
    suspend fun makeActive(config: JellyfinConfig, report: JellyfinSwitchReport) {
        val server = ActiveMediaServer.Jellyfin(config)
        activeServerClient.save(server)
        activeServer.set(server)
        AppLogger.info("Household switched to Jellyfin ${config.serverName ?: config.serverId} (${report.notationsCopied} marks copied)")
    }

    /** Puts the household back on Plex (the selected Plex server) and drops the Jellyfin index. */
    suspend fun returnToPlex(@Suppress("UNUSED_PARAMETER") config: JellyfinConfig, jellyfinLibrary: JellyfinLibraryService) {
        val plexServer = plexLink.selectedServer.value
        val server = ActiveMediaServer.Plex(plexServer?.let { ActiveMediaServer.PlexConfig(it.id, it.name) })
        activeServerClient.save(server)
        activeServer.set(server)
        jellyfinLibrary.forgetIndex()
    }

    /**
     * Saves (or, for a blank [value], clears) the away-from-home address of [config]; "http://" is
     * added when no scheme is given. Returns the saved config.
     */
    suspend fun setRemoteAddress(value: String, config: JellyfinConfig): JellyfinConfig {
        val trimmed = value.trim().trimEnd('/')
        val remote = when {
            trimmed.isEmpty() -> null
            "://" in trimmed -> trimmed
            else -> "http://$trimmed"
        }
        val updated = config.copy(remoteUrl = remote)
        val active = activeServer.current
        if (active is ActiveMediaServer.Jellyfin && active.config.serverId == config.serverId) {
            activeServerClient.save(ActiveMediaServer.Jellyfin(updated))
            activeServer.set(ActiveMediaServer.Jellyfin(updated))
        }
        connections.current?.takeIf { it.config.serverId == config.serverId }?.let { connections.save(it.copy(config = updated)) }
        return updated
    }
}

/** A Watch Now that could not open. */
sealed class JellyfinWatchNowProblem(val message: String) {
    data object NotInLibrary : JellyfinWatchNowProblem("This title isn't in your Jellyfin library yet.")
    data object NoJellyfinUser : JellyfinWatchNowProblem("Jellyfin isn't set up on this computer yet. Sign in to Jellyfin in Settings → Integrations.")
    data object CouldNotOpen : JellyfinWatchNowProblem("The browser could not be opened.")
}

/** Opens a title in the Jellyfin web app. */
@Suppress("unused")
class JellyfinWatchNowLauncher(
    private val activeServer: ActiveMediaServerStore,
    private val libraryKeys: MediaLibraryKeys,
    private val connections: JellyfinConnectionStore,
    private val keychain: JellyfinKeychain,
    private val mediaHttp: MediaHttp,
    private val opener: UrlOpener,
) {
    /** Opens the title's Jellyfin page; the problem, or null when it opened. */
    suspend fun open(tmdbId: Int, isMovie: Boolean, fallbackTitle: String): JellyfinWatchNowProblem? {
        val config = (activeServer.current as? ActiveMediaServer.Jellyfin)?.config ?: return JellyfinWatchNowProblem.NoJellyfinUser
        if (connections.current?.config?.serverId != config.serverId) return JellyfinWatchNowProblem.NoJellyfinUser
        val itemId = libraryKeys.jellyfinItemId(tmdbId, isMovie) ?: search(config, tmdbId, isMovie, fallbackTitle)
            ?: return JellyfinWatchNowProblem.NotInLibrary
        val url = "${config.baseUrl.trimEnd('/')}/web/#/details?id=$itemId&serverId=${config.serverId}"
        return if (opener.open(url)) null else JellyfinWatchNowProblem.CouldNotOpen
    }

    /** Looks the title up by name when the index does not have it yet. */
    private suspend fun search(config: JellyfinConfig, tmdbId: Int, isMovie: Boolean, title: String): String? = try {
        val key = keychain.token(config.serverId) ?: return null
        val type = if (isMovie) "Movie" else "Series"
        val url = "${config.baseUrl.trimEnd('/')}/Items?Recursive=true&IncludeItemTypes=$type&Fields=ProviderIds&SearchTerm=${encode(title)}"
        val response = mediaHttp.get(url, JellyfinClient.authHeaders(key))
        if (!response.isSuccess) null
        else response.jsonObject().optJSONArray("Items").objects()
            .firstOrNull { it.optJSONObject("ProviderIds")?.optString("Tmdb") == tmdbId.toString() }?.optString("Id")
    } catch (e: java.io.IOException) {
        null
    }
}

/**
 * Keeps the app on the household's active server: starts the active server's work, re-reads the
 * household's choice periodically and when the app becomes active.
 */
class MediaServerLifecycle(
    private val scope: CoroutineScope,
    private val activeServer: ActiveMediaServerStore,
    private val hooks: Hooks,
    private val libraryCache: PlexLibraryCacheInvalidator,
    private val activeServerClient: ActiveMediaServerClient,
    private val appBecameActive: Flow<Unit>,
) {
    /** What the app does when a server becomes active, and on each refresh. */
    class Hooks(
        val activate: suspend (ActiveMediaServer) -> Unit,
        val refresh: suspend (ActiveMediaServer) -> Unit,
    ) {
        companion object {
            /**
             * Plex active: watch-history polling, the watchlist's Plex check and a server refresh.
             * Jellyfin active: those stop, the Jellyfin library is indexed and the members' Jellyfin
             * users are reconciled (a member invited with a Jellyfin user gets it). Nothing runs before
             * onboarding is complete.
             */
            @Suppress("LongParameterList", "UNUSED_PARAMETER")
            fun live(
                activeServer: ActiveMediaServerStore,
                watchlist: WatchlistPlexCheck,
                plexWatchHistory: PlexWatchHistoryService,
                plex: PlexService,
                plexCatchUp: PlexCatchUp,
                jellyfinLibrary: JellyfinLibraryService,
                hasCompletedOnboarding: () -> Boolean,
            ): Hooks {
                val refresh: suspend (ActiveMediaServer) -> Unit = { server ->
                    if (hasCompletedOnboarding()) when (server) {
                        is ActiveMediaServer.Jellyfin -> {
                            jellyfinLibrary.refresh()
                            jellyfinLibrary.reconcileMembersNow()
                        }
                        else -> if (plex.isRealIntegrationConnected()) plex.refreshServers()
                    }
                }
                return Hooks(
                    activate = { server ->
                        if (hasCompletedOnboarding()) {
                            if (server is ActiveMediaServer.Jellyfin) {
                                plexWatchHistory.stopPolling()
                                watchlist.stopPlexCheckTimer()
                            } else {
                                plexWatchHistory.startPolling()
                                watchlist.startPlexCheckTimer()
                            }
                            refresh(server)
                        }
                    },
                    refresh = refresh,
                )
            }
        }
    }

    /** Runs [Hooks.activate] for the current server and for each change of it. */
    fun begin() {
        scope.launch {
            var first = true
            activeServer.flow.distinctUntilChanged { a, b -> a.kind == b.kind }.collect { server ->
                if (!first) libraryCache.invalidate()
                first = false
                guarded("activate") { hooks.activate(server) }
            }
        }
    }

    /** Re-reads the household's server and refreshes the library every [PERIOD_MS] and when the app becomes active. */
    fun beginPeriodicRefresh() {
        scope.launch {
            while (true) {
                delay(PERIOD_MS)
                refresh("periodic")
            }
        }
        scope.launch { appBecameActive.collect { refresh("app active") } }
    }

    private suspend fun refresh(reason: String) {
        ActiveMediaServerSync.refresh(activeServerClient, activeServer, reason)
        guarded(reason) { hooks.refresh(activeServer.current) }
    }

    private suspend fun guarded(what: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Media server lifecycle ($what) failed: ${e.localizedDescriptionText()}")
        }
    }

    private companion object {
        const val PERIOD_MS = 15 * 60 * 1000L
    }
}
