/*
 * Holds one saved Sonarr server's settings as an immutable value, with derived readiness and
 * fallback values, and round-trips it through JSON. `toJson` writes each field under its own name,
 * and `fromJsonString` reads the same keys back. Reading starts from a default instance that
 * carries the stored id, then copies the stored values over it. Most non-null settings fall back
 * to the constructor defaults when their key is missing, while the nullable ones stay null.
 */
package ai.zallavel.core.arr

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * A saved Sonarr server; the same row as [RadarrConnection] with the series choices (anime
 * audio, which episodes to monitor) in place of minimum availability and smart grab.
 */
data class SonarrConnection(
    val id: String = newConnectionId(),
    val name: String = "",
    val serverURL: String = "",
    val isConnected: Boolean = false,
    val lastConnectedAt: Instant? = null,
    val qualityProfileId: Int? = null,
    val rootFolderPath: String? = null,
    val syncMode: SyncMode = SyncMode.ONE_WAY,
    val qualityTier: String? = null,
    /** "subbed" or "dubbed"; read through [effectiveAnimePreference]. */
    val animePreference: String? = null,
    /** Which episodes of a new show are monitored ("all", "currentAndFuture", "future"). */
    val monitorType: String? = null,
    val searchOnAdd: Boolean? = null,
    val unmonitorAfterPlex: Boolean = true,
    val upgradeExistingFiles: Boolean = false,
    val skipFailedMonitoringEnabled: Boolean = true,
    val acquisitionTimeoutMinutes: Int = 30,
    val downloadTimeoutMinutes: Int = 1440,
    val smartGrabEnabled: Boolean = true,
    val minimumSeeders: Int? = null,
    val availabilityFallbackEnabled: Boolean = true,
    val availabilityFallbackTiers: List<Int> = RadarrConnection.DEFAULT_FALLBACK_TIERS,
) {
    /**
     * True only with a non-blank URL, a profile id and a non-blank root folder;
     * `SonarrService.addSeries` throws `MissingConfiguration` when the profile id or root folder
     * is null.
     */
    val isFullyConfigured: Boolean
        get() = serverURL.isNotBlank() && qualityProfileId != null && !rootFolderPath.isNullOrBlank()

    /**
     * Only null falls back to the shared default, so a stored 0 stays 0.
     */
    val effectiveMinimumSeeders: Int get() = minimumSeeders ?: RadarrConnection.DEFAULT_MINIMUM_SEEDERS

    /** The stored anime audio choice; "subbed" when none (or an unknown one) is stored. */
    val effectiveAnimePreference: String
        get() = AnimePreference.entries.firstOrNull { it.raw == animePreference }?.raw ?: AnimePreference.SUBBED.raw

    /**
     * `putOpt` leaves out null values, so an unset field has no key at all rather than a JSON
     * null. The instant is written as its ISO-8601 text, the sync mode by enum name, and the tiers
     * as an array.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("serverURL", serverURL)
        .put("isConnected", isConnected).putOpt("lastConnectedAt", lastConnectedAt?.toString())
        .putOpt("qualityProfileId", qualityProfileId).putOpt("rootFolderPath", rootFolderPath)
        .put("syncMode", syncMode.name).putOpt("qualityTier", qualityTier)
        .putOpt("animePreference", animePreference).putOpt("monitorType", monitorType).putOpt("searchOnAdd", searchOnAdd)
        .put("unmonitorAfterPlex", unmonitorAfterPlex).put("upgradeExistingFiles", upgradeExistingFiles)
        .put("skipFailedMonitoringEnabled", skipFailedMonitoringEnabled)
        .put("acquisitionTimeoutMinutes", acquisitionTimeoutMinutes)
        .put("downloadTimeoutMinutes", downloadTimeoutMinutes).put("smartGrabEnabled", smartGrabEnabled)
        .putOpt("minimumSeeders", minimumSeeders).put("availabilityFallbackEnabled", availabilityFallbackEnabled)
        .put("availabilityFallbackTiers", JSONArray(availabilityFallbackTiers))

    companion object {
        // Returns null when `jsonObjectOrNull` yields no object, or when the object has no id.
        fun fromJsonString(json: String?): SonarrConnection? {
            val o = jsonObjectOrNull(json) ?: return null
            // The id is required: a row without one is dropped rather than given a fresh id. `d`
            // supplies the defaults used below.
            val d = SonarrConnection(id = o.stringOrNull("id") ?: return null)
            // Fields with `?: d.x` keep the constructor default when their key yields null, so a
            // missing `acquisitionTimeoutMinutes` gives 30. An unknown `syncMode` name gives
            // `ONE_WAY`, and `optString` and `optBoolean` give "" and false for missing keys.
            return d.copy(
                name = o.optString("name"),
                serverURL = o.optString("serverURL"),
                isConnected = o.optBoolean("isConnected"),
                lastConnectedAt = o.instantOrNull("lastConnectedAt"),
                qualityProfileId = o.intOrNull("qualityProfileId"),
                rootFolderPath = o.stringOrNull("rootFolderPath"),
                syncMode = SyncMode.entries.firstOrNull { it.name == o.optString("syncMode") } ?: d.syncMode,
                qualityTier = o.stringOrNull("qualityTier"),
                animePreference = o.stringOrNull("animePreference"),
                monitorType = o.stringOrNull("monitorType"),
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
            )
        }
    }
}
