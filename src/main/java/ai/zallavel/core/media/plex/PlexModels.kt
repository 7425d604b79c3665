package ai.zallavel.core.media.plex

import org.json.JSONArray
import org.json.JSONObject

/** The Plex account link. */
sealed class PlexConnectionState {
    data object Disconnected : PlexConnectionState()
    data object Authenticating : PlexConnectionState()
    data object Connected : PlexConnectionState()
    data class Error(val reason: String) : PlexConnectionState()

    val isConnected: Boolean get() = this is Connected
}

/** A Plex Media Server the account can reach: [uri] is the address chosen among its connections. */
data class PlexServer(
    val id: String,
    val name: String,
    val uri: String,
    val accessToken: String,
    val owned: Boolean,
)

/** One library section: [type] is "movie" or "show". */
data class PlexLibrary(val key: String, val type: String, val title: String)

data class PlexUser(val username: String, val email: String?)

/** A started plex.tv PIN sign-in: the user enters [pinCode] at plex.tv/link within [expiresIn] seconds. */
data class PlexPin(val pinCode: String, val pinId: Int, val expiresIn: Int)

data class PlexEpisode(val seasonNumber: Int, val episodeNumber: Int, val ratingKey: String?)

/** Whether an episode is in Plex; [unreachable] when Plex could not be asked. */
data class PlexEpisodeLookup(
    val found: Boolean,
    val ratingKey: String?,
    val episodes: List<PlexEpisode>?,
    val unreachable: Boolean = false,
)

data class PlexMovieLookup(val found: Boolean, val ratingKey: String?, val unreachable: Boolean = false)

/** The server a deep link or episode lookup goes to. */
data class PlexServerSyncInfo(val machineId: String, val serverBaseURL: String?)

/** Checking and fixing the TMDB match of a Plex item. */
object PlexMatchCheck {
    sealed class Outcome {
        data object AlreadyCorrect : Outcome()
        data class Corrected(val guid: String) : Outcome()
        data class Refused(val reason: String) : Outcome()
        /** Plex took the match but its metadata does not show the TMDB id yet. */
        data class Unverified(val guid: String) : Outcome()
        data object Unreachable : Outcome()
    }
}

/** The `MediaContainer` of a Plex JSON answer, as a map. */
object PlexMediaContainer {
    fun parse(bytes: ByteArray): Map<String, Any?> = container(JSONObject(bytes.toString(Charsets.UTF_8))).toMap()

    internal fun container(json: JSONObject): JSONObject = json.optJSONObject("MediaContainer") ?: JSONObject()

    /** The container's `Metadata` (or other [name]) entries. */
    internal fun entries(json: JSONObject, name: String = "Metadata"): List<JSONObject> =
        container(json).optJSONArray(name).objects()
}

internal fun JSONArray?.objects(): List<JSONObject> = this?.let { a -> (0 until a.length()).mapNotNull(a::optJSONObject) }.orEmpty()

/** The TMDB id in a Plex item's `Guid` list ("tmdb://603"), or null. */
internal fun tmdbIdOf(item: JSONObject): Int? = item.optJSONArray("Guid").objects()
    .firstNotNullOfOrNull { it.optString("id").removePrefix("tmdb://").takeIf { g -> g != it.optString("id") }?.toIntOrNull() }

/** Whether Sonarr episodes of a title already in the library are unmonitored after import. */
object PostImportMonitoring {
    /** Only when the user asked for it and does not want upgrades of existing files. */
    fun shouldUnmonitor(unmonitorAfterPlex: Boolean, upgradeExistingFiles: Boolean): Boolean =
        unmonitorAfterPlex && !upgradeExistingFiles
}

/** Whether the Plex desktop app is installed (deep links open it instead of the web app). */
interface PlexAppProbe {
    fun isPlexInstalled(): Boolean
}

/** The series Sonarr has under an id, as the Plex sweep needs it. */
data class PlexSweepSeries(val path: String?, val tvdbId: Int?, val tmdbId: Int?)

/** The Sonarr calls of the "unmonitor what Plex already has" sweep. */
interface PlexSonarrSweep {
    suspend fun fetchSeries(seriesId: Int): PlexSweepSeries
    suspend fun unmonitorEpisodes(seriesId: Int, numbers: List<Pair<Int, Int>>)
}

/** TMDB id of an IMDb/TVDB id (Plex's older agents name items by those). */
interface TmdbExternalIdLookup {
    suspend fun firstTmdbId(externalId: String?, source: String?): Int?
}
