package ai.zallavel.core.server

import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.net.ProxyClient
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.tmdb.TMDBClient

/**
 * Every app-server client, built once over one transport.
 *
 * @param cache keeps the last household reads for the next start.
 * @param cacheEnabled read at each use; false keeps nothing in [cache].
 * @param deviceClass how messages name this kind of device ("PC").
 * @param buildKind "release" or "dev" (see [ai.zallavel.core.analytics.BuildKind]).
 */
class ServerServices(
    http: OrgoHttp,
    val auth: AuthRepository,
    val identity: InstallIdentity,
    val clientInfo: ClientInfo,
    cache: KeyValueStore,
    cacheEnabled: () -> Boolean,
    deviceClass: String,
    val buildKind: String,
) {
    val transport = ServerTransport(http, auth)
    val proxy = ProxyClient(http, transport, auth.proxyKey, deviceClass)
    val tmdb = TMDBClient(proxy)

    /** The household's user ids, read at each use; just this user's while no household is known. */
    val householdUserIds: List<String> get() = auth.householdUserIds()

    val deviceState = DeviceStateServerClient(transport)
    val watchlist = WatchlistServerClient(transport, { householdUserIds }, cache, cacheEnabled)
    val householdProfiles = HouseholdProfilesServerClient(transport)
    val episodeRequests = EpisodeRequestServerClient(transport)
    val curatedLists = CuratedListServerClient(transport) { householdUserIds }
    val pipelineEvents = PipelineEventServerClient(transport)
    val renameHistory = RenameHistoryServerClient(transport)
    val watchProgress = WatchProgressServerClient(transport)
    val watchedStatus = WatchedStatusServerClient(transport)
    val deviceLink = DeviceLinkServerClient(transport)
}
