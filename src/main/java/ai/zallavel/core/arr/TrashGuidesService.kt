package ai.zallavel.core.arr

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/** A quality profile as the server lists it. */
data class QualityProfile(val id: Int, val name: String)

/** What a server offers the TRaSH wizard to choose from. */
data class TrashGuidesOptions(val rootFolders: List<RootFolder>, val qualityProfiles: List<QualityProfile>)

/** The Radarr settings the wizard settles on. */
data class RadarrTrashConfiguration(
    val qualityProfileId: Int,
    val rootFolderPath: String,
    val minimumAvailability: MinimumAvailability = MinimumAvailability.RELEASED,
    val radarrSearchOnAdd: Boolean = true,
    val radarrSyncMode: SyncMode = SyncMode.ONE_WAY,
    /** The quality tier's label. */
    val radarrQualityProfile: String? = null,
) {
    /** When Radarr starts looking for a movie; [raw] is Radarr's own spelling. */
    enum class MinimumAvailability(val raw: String) { ANNOUNCED("announced"), IN_CINEMAS("inCinemas"), RELEASED("released"), PRE_DB("preDB") }
}

/** The Sonarr settings the wizard settles on. */
data class SonarrTrashConfiguration(
    val qualityProfileId: Int,
    val rootFolderPath: String,
    val animeSeriesType: AnimePreference = AnimePreference.SUBBED,
    val monitorPreference: MonitorType = MonitorType.ALL,
    val sonarrSearchOnAdd: Boolean = true,
    val sonarrSyncMode: SyncMode = SyncMode.ONE_WAY,
    /** The quality tier's label. */
    val seriesType: String? = null,
) {
    enum class AnimePreference(val raw: String) { SUBBED("subbed"), DUBBED("dubbed") }

    /** Which episodes of a new show are monitored; [raw] is Sonarr's own spelling. */
    enum class MonitorType(val raw: String) { ALL("all"), CURRENT_AND_FUTURE("currentAndFuture"), FUTURE("future") }
}

/**
 * The TRaSH Guides wizard's server side: reads what a server offers, recommends a profile and
 * root folder, and turns a configuration into the saved connection. [progress] says what it is
 * doing while it works, null otherwise.
 */
class TrashGuidesService(private val radarr: RadarrService, private val sonarr: SonarrService) {

    private val _progress = MutableStateFlow<String?>(null)
    val progress: StateFlow<String?> = _progress.asStateFlow()

    suspend fun fetchRadarrOptions(connection: RadarrConnection, apiKey: String): TrashGuidesOptions =
        options(radarr, connection.serverURL, apiKey)

    suspend fun fetchSonarrOptions(connection: SonarrConnection, apiKey: String): TrashGuidesOptions =
        options(sonarr, connection.serverURL, apiKey)

    suspend fun createRadarrRootFolder(connection: RadarrConnection, apiKey: String, path: String) =
        createRoot(radarr, connection.serverURL, apiKey, path)

    suspend fun createSonarrRootFolder(connection: SonarrConnection, apiKey: String, path: String) =
        createRoot(sonarr, connection.serverURL, apiKey, path)

    fun getRecommendedRadarrConfiguration(options: TrashGuidesOptions, keywords: List<String>): RadarrTrashConfiguration {
        val (profile, root) = recommend(options, keywords)
        return RadarrTrashConfiguration(profile.id, root.path)
    }

    fun getRecommendedSonarrConfiguration(options: TrashGuidesOptions, keywords: List<String>): SonarrTrashConfiguration {
        val (profile, root) = recommend(options, keywords)
        return SonarrTrashConfiguration(profile.id, root.path)
    }

    /** Checks the chosen profile and root folder are on the server, and returns [connection] set to [config]. */
    suspend fun applyRadarrConfiguration(connection: RadarrConnection, apiKey: String, config: RadarrTrashConfiguration): RadarrConnection {
        confirm(radarr, connection.serverURL, apiKey, config.qualityProfileId, config.rootFolderPath)
        return connection.copy(
            qualityProfileId = config.qualityProfileId,
            rootFolderPath = config.rootFolderPath,
            defaultMinimumAvailability = config.minimumAvailability.raw,
            searchOnAdd = config.radarrSearchOnAdd,
            syncMode = config.radarrSyncMode,
            qualityTier = config.radarrQualityProfile ?: connection.qualityTier,
        )
    }

    suspend fun applySonarrConfiguration(connection: SonarrConnection, apiKey: String, config: SonarrTrashConfiguration): SonarrConnection {
        confirm(sonarr, connection.serverURL, apiKey, config.qualityProfileId, config.rootFolderPath)
        return connection.copy(
            qualityProfileId = config.qualityProfileId,
            rootFolderPath = config.rootFolderPath,
            animePreference = config.animeSeriesType.raw,
            monitorType = config.monitorPreference.raw,
            searchOnAdd = config.sonarrSearchOnAdd,
            syncMode = config.sonarrSyncMode,
            qualityTier = config.seriesType ?: connection.qualityTier,
        )
    }

    private suspend fun options(service: MediaServerServiceBase, serverURL: String, apiKey: String): TrashGuidesOptions =
        working("Reading ${service.appName}'s settings…") {
            val profiles = JSONArray(service.send(serverURL, apiKey, "GET", "/api/v3/qualityprofile")).objects()
                .map { QualityProfile(it.optInt("id"), it.optString("name")) }
            TrashGuidesOptions(service.rootFolders(serverURL, apiKey), profiles)
        }

    private suspend fun createRoot(service: MediaServerServiceBase, serverURL: String, apiKey: String, path: String) {
        working("Creating the root folder in ${service.appName}…") {
            service.send(serverURL, apiKey, "POST", "/api/v3/rootfolder", org.json.JSONObject().put("path", path))
        }
    }

    private suspend fun confirm(service: MediaServerServiceBase, serverURL: String, apiKey: String, profileId: Int, root: String) {
        val now = options(service, serverURL, apiKey)
        working("Checking ${service.appName}'s profile and root folder…") {
            if (now.qualityProfiles.none { it.id == profileId }) throw IntegrationError.Unknown("${service.appName} no longer has that quality profile.")
            if (now.rootFolders.none { MediaServerServiceBase.samePath(it.path, root) }) throw IntegrationError.Unknown("${service.appName} no longer has the root folder $root.")
        }
    }

    private suspend fun <T> working(step: String, block: suspend () -> T): T {
        _progress.value = step
        try {
            return block()
        } finally {
            _progress.value = null
        }
    }

    internal companion object {
        /**
         * The first profile whose name holds one of [keywords] (any case), else the first profile;
         * and the first root folder. A server with no profile or no root folder cannot be set up.
         */
        fun recommend(options: TrashGuidesOptions, keywords: List<String>): Pair<QualityProfile, RootFolder> {
            val profile = options.qualityProfiles.firstOrNull { p -> keywords.any { p.name.contains(it, ignoreCase = true) } }
                ?: options.qualityProfiles.firstOrNull()
                ?: throw IntegrationError.Unknown("The server has no quality profile.")
            val root = options.rootFolders.firstOrNull() ?: throw IntegrationError.Unknown("The server has no root folder.")
            return profile to root
        }
    }
}
