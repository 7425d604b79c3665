package ai.zallavel.core.arr

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * A saved Radarr server: where it is, how titles are added to it, and what the pipeline does
 * around its downloads. Kept as JSON in the settings ([toJson], [fromJsonString]); its API key
 * is kept apart, under [id].
 */
data class RadarrConnection(
    val id: String = newConnectionId(),
    val name: String = "",
    val serverURL: String = "",
    /** Set once the server answered with this key. */
    val isConnected: Boolean = false,
    val lastConnectedAt: Instant? = null,
    val qualityProfileId: Int? = null,
    val rootFolderPath: String? = null,
    val syncMode: SyncMode = SyncMode.ONE_WAY,
    /** The TRaSH quality tier's label, as the wizard stores it. */
    val qualityTier: String? = null,
    /** Radarr's minimum availability for new movies ("announced", "inCinemas", "released", "preDB"). */
    val defaultMinimumAvailability: String? = null,
    val searchOnAdd: Boolean? = null,
    val unmonitorAfterPlex: Boolean = true,
    val upgradeExistingFiles: Boolean = false,
    val skipFailedMonitoringEnabled: Boolean = true,
    val acquisitionTimeoutMinutes: Int = 30,
    val downloadTimeoutMinutes: Int = 1440,
    val smartGrabEnabled: Boolean = true,
    val minimumSeeders: Int? = null,
    val availabilityFallbackEnabled: Boolean = true,
    val availabilityFallbackTiers: List<Int> = DEFAULT_FALLBACK_TIERS,
    /** Set when the connection was made against Radarr v4's API. */
    val usesV4API: Boolean = false,
) {
    /** Whether titles can be added: an address, a quality profile and a root folder. */
    val isFullyConfigured: Boolean
        get() = serverURL.isNotBlank() && qualityProfileId != null && !rootFolderPath.isNullOrBlank()

    val effectiveMinimumSeeders: Int get() = minimumSeeders ?: DEFAULT_MINIMUM_SEEDERS

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("serverURL", serverURL)
        .put("isConnected", isConnected).putOpt("lastConnectedAt", lastConnectedAt?.toString())
        .putOpt("qualityProfileId", qualityProfileId).putOpt("rootFolderPath", rootFolderPath)
        .put("syncMode", syncMode.name).putOpt("qualityTier", qualityTier)
        .putOpt("defaultMinimumAvailability", defaultMinimumAvailability).putOpt("searchOnAdd", searchOnAdd)
        .put("unmonitorAfterPlex", unmonitorAfterPlex).put("upgradeExistingFiles", upgradeExistingFiles)
        .put("skipFailedMonitoringEnabled", skipFailedMonitoringEnabled)
        .put("acquisitionTimeoutMinutes", acquisitionTimeoutMinutes)
        .put("downloadTimeoutMinutes", downloadTimeoutMinutes).put("smartGrabEnabled", smartGrabEnabled)
        .putOpt("minimumSeeders", minimumSeeders).put("availabilityFallbackEnabled", availabilityFallbackEnabled)
        .put("availabilityFallbackTiers", JSONArray(availabilityFallbackTiers)).put("usesV4API", usesV4API)

    companion object {
        internal const val DEFAULT_MINIMUM_SEEDERS = 1
        internal val DEFAULT_FALLBACK_TIERS = listOf(15, 10, 5, 1)

        /** The connection stored as [json]; null when there is none or it does not parse. */
        fun fromJsonString(json: String?): RadarrConnection? {
            val o = jsonObjectOrNull(json) ?: return null
            val d = RadarrConnection(id = o.stringOrNull("id") ?: return null)
            return d.copy(
                name = o.optString("name"),
                serverURL = o.optString("serverURL"),
                isConnected = o.optBoolean("isConnected"),
                lastConnectedAt = o.instantOrNull("lastConnectedAt"),
                qualityProfileId = o.intOrNull("qualityProfileId"),
                rootFolderPath = o.stringOrNull("rootFolderPath"),
                syncMode = SyncMode.entries.firstOrNull { it.name == o.optString("syncMode") } ?: d.syncMode,
                qualityTier = o.stringOrNull("qualityTier"),
                defaultMinimumAvailability = o.stringOrNull("defaultMinimumAvailability"),
                searchOnAdd = o.boolOrNull("searchOnAdd"),
                unmonitorAfterPlex = o.boolOrNull("unmonitorAfterPlex") ?: d.unmonitorAfterPlex,
                upgradeExistingFiles = o.boolOrNull("upgradeExistingFiles") ?: d.upgradeExistingFiles,
                skipFailedMonitoringEnabled = o.boolOrNull("skipFailedMonitoringEnabled") ?: d.skipFailedMonitoringEnabled,
                acquisitionTimeoutMinutes = o.intOrNull("acquisitionTimeoutMinutes") ?: d.acquisitionTimeoutMinutes,
                downloadTimeoutMinutes = o.intOrNull("downloadTimeoutMinutes") ?: d.downloadTimeoutMinutes,
                smartGrabEnabled = o.boolOrNull("smartGrabEnabled") ?: d.smartGrabEnabled,
                minimumSeeders = o.intOrNull("minimumSeeders"),
                availabilityFallbackEnabled = o.boolOrNull("availabilityFallbackEnabled") ?: d.availabilityFallbackEnabled,
                availabilityFallbackTiers = o.intList("availabilityFallbackTiers") ?: d.availabilityFallbackTiers,
                usesV4API = o.optBoolean("usesV4API"),
            )
        }
    }
}
