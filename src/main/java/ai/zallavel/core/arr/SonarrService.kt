package ai.zallavel.core.arr

import ai.zallavel.core.secure.ApiKeyStore
import java.time.Instant
import java.util.Locale
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/** A series Sonarr holds. */
data class SonarrSeries(
    val id: Int,
    val title: String,
    val year: Int?,
    val path: String?,
    val tvdbId: Int,
    val tmdbId: Int?,
    /** "standard", "daily" or "anime". */
    val seriesType: String,
    val tags: List<Int>,
)

/** An episode of a Sonarr series. */
data class SonarrEpisode(
    val id: Int,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val absoluteEpisodeNumber: Int?,
    val title: String?,
    val airDateUtc: String?,
    val monitored: Boolean,
    val hasFile: Boolean,
)

/** A row of Sonarr's download queue. */
data class SonarrQueueItem(
    val id: Long,
    val seriesId: Int?,
    val episodeId: Int?,
    /** The release's name. */
    val title: String?,
    val seriesTitle: String?,
    val downloadId: String?,
)

/** One event of Sonarr's history. */
data class SonarrHistoryRecord(
    val id: Int,
    val seriesId: Int,
    val episodeId: Int?,
    val eventType: String,
    val sourceTitle: String?,
    val downloadId: String?,
)

/** The episode a downloaded file came from, found in Sonarr's history. */
data class SonarrHistoryMatch(val seasonNumber: Int, val episodeNumber: Int, val episodeTitle: String?, val downloadId: String?)

/** What Sonarr reads out of a release name. */
data class SonarrParseResult(
    val seriesId: Int?,
    val seasonNumber: Int?,
    val episodeNumbers: List<Int>,
    val absoluteEpisodeNumbers: List<Int>,
    val isAbsoluteNumbering: Boolean,
)

/** Sonarr's REST API (v3), for the calls the app makes. */
class SonarrService(apiKeys: ApiKeyStore, http: OkHttpClient = defaultArrHttp) : MediaServerServiceBase(apiKeys, http) {

    override val appName = "Sonarr"
    override val apiPath = "/api/v3"

    suspend fun fetchAllSeries(connection: SonarrConnection): List<SonarrSeries> =
        getArray(connection.serverURL, connection.id, "$apiPath/series").map(::series)

    suspend fun fetchSeries(seriesId: Int, connection: SonarrConnection): SonarrSeries =
        series(getObject(connection.serverURL, connection.id, "$apiPath/series/$seriesId"))

    /** Sonarr's id of the series with [tmdbId]; null when it has none. */
    suspend fun findSeriesId(tmdbId: Int, connection: SonarrConnection): Int? =
        fetchAllSeries(connection).firstOrNull { it.tmdbId == tmdbId }?.id

    suspend fun fetchRootFolders(connection: SonarrConnection): List<RootFolder> =
        rootFolders(connection.serverURL, getAPIKey(connection.id))

    /**
     * Adds the series [tvdbId] (looked up by [expectedTitle] when the TVDB id finds nothing) with
     * the connection's profile, root folder, monitoring and search choices, and returns Sonarr's
     * id. An anime series is typed "anime" and tagged with its audio preference
     * ([preferenceOverride], else the connection's). One Sonarr already has returns its id.
     */
    suspend fun addSeries(
        tmdbId: Int,
        tvdbId: Int,
        connection: SonarrConnection,
        isAnime: Boolean,
        expectedTitle: String? = null,
        preferenceOverride: String? = null,
    ): Int {
        val profile = connection.qualityProfileId ?: throw IntegrationError.MissingConfiguration
        val root = connection.rootFolderPath ?: throw IntegrationError.MissingConfiguration
        val found = lookup(connection, "tvdb:$tvdbId").firstOrNull()
            ?: expectedTitle?.let { title -> lookup(connection, title).firstOrNull { it.optInt("tmdbId") == tmdbId || it.optInt("tvdbId") == tvdbId } }
            ?: throw IntegrationError.Unknown("Sonarr found no series for TVDB id $tvdbId.")
        if (found.optInt("id") > 0) return found.optInt("id")
        val tags = if (isAnime) listOf(tagId(connection, animeTag(preferenceOverride ?: connection.effectiveAnimePreference))) else emptyList()
        val body = JSONObject(found.toString())
            .put("qualityProfileId", profile).put("rootFolderPath", root).put("monitored", true).put("seasonFolder", true)
            .put("seriesType", if (isAnime) "anime" else "standard").put("tags", JSONArray(tags))
            .put(
                "addOptions",
                JSONObject().put("monitor", connection.monitorType ?: "all")
                    .put("searchForMissingEpisodes", connection.searchOnAdd ?: true),
            )
        return JSONObject(call(connection.serverURL, connection.id, "POST", "$apiPath/series", body)).optInt("id")
    }

    suspend fun fetchEpisodes(seriesId: Int, connection: SonarrConnection): List<SonarrEpisode> =
        getArray(connection.serverURL, connection.id, "$apiPath/episode?seriesId=$seriesId").map {
            SonarrEpisode(
                id = it.optInt("id"), seasonNumber = it.optInt("seasonNumber"), episodeNumber = it.optInt("episodeNumber"),
                absoluteEpisodeNumber = it.intOrNull("absoluteEpisodeNumber"), title = it.stringOrNull("title"),
                airDateUtc = it.stringOrNull("airDateUtc"), monitored = it.optBoolean("monitored"), hasFile = it.optBoolean("hasFile"),
            )
        }

    /** Stops Sonarr looking for the given (season, episode) numbers of series [seriesId]. */
    suspend fun unmonitorEpisodes(seriesId: Int, numbers: List<Pair<Int, Int>>, connection: SonarrConnection) {
        val wanted = numbers.toSet()
        val ids = fetchEpisodes(seriesId, connection).filter { (it.seasonNumber to it.episodeNumber) in wanted }.map { it.id }
        if (ids.isEmpty()) return
        val body = JSONObject().put("episodeIds", JSONArray(ids)).put("monitored", false)
        call(connection.serverURL, connection.id, "PUT", "$apiPath/episode/monitor", body)
    }

    suspend fun unmonitorEpisode(sonarrId: Int, season: Int, episode: Int, connection: SonarrConnection) =
        unmonitorEpisodes(sonarrId, listOf(season to episode), connection)

    /** Asks Sonarr to search for one episode of series [sonarrId] now; throws when the series has no such episode. */
    suspend fun triggerEpisodeSearch(sonarrId: Int, season: Int, episode: Int, connection: SonarrConnection) {
        val target = fetchEpisodes(sonarrId, connection).firstOrNull { it.seasonNumber == season && it.episodeNumber == episode }
            ?: throw IntegrationError.Unknown("Sonarr has no season $season episode $episode for this series.")
        val search = JSONObject().put("name", "EpisodeSearch").put("episodeIds", JSONArray(listOf(target.id)))
        call(connection.serverURL, connection.id, "POST", "$apiPath/command", search)
    }

    /**
     * Marks the episode's last grab as failed, which blocklists that release, then searches for
     * another. False when the series has no such episode.
     */
    suspend fun blocklistAndSearchEpisode(sonarrId: Int, season: Int, episode: Int, connection: SonarrConnection): Boolean {
        val target = fetchEpisodes(sonarrId, connection).firstOrNull { it.seasonNumber == season && it.episodeNumber == episode }
            ?: return false
        seriesHistory(sonarrId, connection).filter { it.episodeId == target.id && it.eventType == "grabbed" }
            .maxByOrNull { it.id }
            ?.let { call(connection.serverURL, connection.id, "POST", "$apiPath/history/failed/${it.id}") }
        val search = JSONObject().put("name", "EpisodeSearch").put("episodeIds", JSONArray(listOf(target.id)))
        call(connection.serverURL, connection.id, "POST", "$apiPath/command", search)
        return true
    }

    suspend fun fetchHistory(connection: SonarrConnection, since: Instant): List<SonarrHistoryRecord> =
        getArray(connection.serverURL, connection.id, "$apiPath/history/since?date=${encode(since.toString())}").map(::history)

    /** The episode whose history names the release [filename] came from, or null when none does. */
    suspend fun findEpisodeInHistory(filename: String, seriesId: Int, connection: SonarrConnection): SonarrHistoryMatch? {
        val key = releaseKey(filename)
        val records = getArray(connection.serverURL, connection.id, "$apiPath/history/series?seriesId=$seriesId&includeEpisode=true")
        val hit = records.firstOrNull { record -> record.has("episode") && recordNames(record).any { releaseKey(it) == key } }
            ?: return null
        val episode = hit.getJSONObject("episode")
        return SonarrHistoryMatch(episode.optInt("seasonNumber"), episode.optInt("episodeNumber"), episode.stringOrNull("title"), hit.stringOrNull("downloadId"))
    }

    suspend fun parseTitle(filename: String, connection: SonarrConnection): SonarrParseResult? {
        val answer = getObject(connection.serverURL, connection.id, "$apiPath/parse?title=${encode(filename)}")
        val info = answer.optJSONObject("parsedEpisodeInfo") ?: return null
        val episodes = info.optJSONArray("episodeNumbers")?.ints().orEmpty()
        val absolute = info.optJSONArray("absoluteEpisodeNumbers")?.ints().orEmpty()
        return SonarrParseResult(
            seriesId = answer.optJSONObject("series")?.intOrNull("id")?.takeIf { it > 0 },
            seasonNumber = info.intOrNull("seasonNumber"),
            episodeNumbers = episodes,
            absoluteEpisodeNumbers = absolute,
            isAbsoluteNumbering = absolute.isNotEmpty() && episodes.isEmpty(),
        )
    }

    suspend fun fetchQueue(connection: SonarrConnection): List<SonarrQueueItem> =
        parseQueue(call(connection.serverURL, connection.id, "GET", "$apiPath/queue?page=1&pageSize=1000&includeSeries=true"))

    suspend fun deleteQueueItem(item: SonarrQueueItem, connection: SonarrConnection): Boolean =
        deleteQueueRow(connection.serverURL, connection.id, item.id)

    /**
     * Tags every anime series with [preference]'s tag ("anime-subbed" or "anime-dubbed") and takes
     * the other one off, so the matching release profile applies to each.
     */
    suspend fun tagAllAnimeSeriesForPreference(connection: SonarrConnection, preference: String) {
        val anime = fetchAllSeries(connection).filter { it.seriesType == "anime" }.map { it.id }
        if (anime.isEmpty()) return
        val keep = tagId(connection, animeTag(preference))
        val drop = tagId(connection, animeTag(AnimePreference.entries.first { it.raw != normalised(preference) }.raw))
        for ((tag, apply) in listOf(drop to "remove", keep to "add")) {
            val body = JSONObject().put("seriesIds", JSONArray(anime)).put("tags", JSONArray(listOf(tag))).put("applyTags", apply)
            call(connection.serverURL, connection.id, "PUT", "$apiPath/series/editor", body)
        }
    }

    /**
     * Keeps one release profile for anime tagged with [preference]: a dub prefers dual-audio or
     * dubbed releases (and ones naming [audioLanguage]), subtitles refuse dub-only releases.
     */
    suspend fun ensureReleaseProfiles(connection: SonarrConnection, preference: String, audioLanguage: String) {
        val pref = normalised(preference)
        val tag = tagId(connection, animeTag(pref))
        val language = Locale.forLanguageTag(audioLanguage).getDisplayLanguage(Locale.ENGLISH).ifEmpty { audioLanguage }
        val name = "ZallaVel anime ($pref)"
        val body = JSONObject().put("name", name).put("enabled", true).put("indexerId", 0).put("tags", JSONArray(listOf(tag)))
        if (pref == AnimePreference.DUBBED.raw) {
            body.put("required", JSONArray(listOf("/\\b(dual[ ._-]?audio|dub(bed)?|$language)\\b/i"))).put("ignored", JSONArray())
        } else {
            body.put("required", JSONArray()).put("ignored", JSONArray(listOf("/\\b(dub(bed)?[ ._-]?only|english[ ._-]?dub(bed)?)\\b/i")))
        }
        val existing = getArray(connection.serverURL, connection.id, "$apiPath/releaseprofile").firstOrNull { it.optString("name") == name }
        if (existing == null) call(connection.serverURL, connection.id, "POST", "$apiPath/releaseprofile", body)
        else call(connection.serverURL, connection.id, "PUT", "$apiPath/releaseprofile/${existing.optInt("id")}", body.put("id", existing.optInt("id")))
    }

    suspend fun ensureCustomFormats(connection: SonarrConnection) =
        TrashPush.ensureCustomFormats(this, connection.serverURL, connection.id, TrashPush.SONARR_FORMATS)

    /** TRaSH quality sizes for series, or for anime when [anime]. */
    suspend fun applyTRaSHQualitySizes(connection: SonarrConnection, anime: Boolean = false) =
        TrashPush.applySizes(this, connection.serverURL, connection.id, if (anime) TrashPush.ANIME_SIZES else TrashPush.SERIES_SIZES)

    /**
     * Creates or updates the TRaSH quality profile named by [file] ("web-1080p", "web-2160p");
     * [animePreference] scores dual-audio and dub-only releases. Returns its id; null for a file
     * this app does not know.
     */
    suspend fun applyTRaSHQualityProfile(
        connection: SonarrConnection,
        file: String,
        animePreference: AnimePreference?,
        upgrades: Boolean = false,
    ): Int? {
        val profile = TrashPush.SONARR_PROFILES[file] ?: return null
        val scores = when (animePreference) {
            AnimePreference.DUBBED -> mapOf(TrashPush.DUAL_AUDIO to 100)
            AnimePreference.SUBBED -> mapOf(TrashPush.DUBS_ONLY to -10000)
            null -> emptyMap()
        }
        return TrashPush.applyProfile(this, connection.serverURL, connection.id, profile, upgrades, scores)
    }

    private suspend fun lookup(connection: SonarrConnection, term: String): List<JSONObject> =
        getArray(connection.serverURL, connection.id, "$apiPath/series/lookup?term=${encode(term)}")

    private suspend fun seriesHistory(seriesId: Int, connection: SonarrConnection): List<SonarrHistoryRecord> =
        getArray(connection.serverURL, connection.id, "$apiPath/history/series?seriesId=$seriesId").map(::history)

    /** The id of tag [label], made first when Sonarr lacks it. */
    private suspend fun tagId(connection: SonarrConnection, label: String): Int =
        getArray(connection.serverURL, connection.id, "$apiPath/tag").firstOrNull { it.optString("label") == label }?.optInt("id")
            ?: JSONObject(call(connection.serverURL, connection.id, "POST", "$apiPath/tag", JSONObject().put("label", label))).optInt("id")

    internal fun series(o: JSONObject) = SonarrSeries(
        id = o.optInt("id"), title = o.optString("title"), year = o.intOrNull("year")?.takeIf { it > 0 },
        path = o.stringOrNull("path"), tvdbId = o.optInt("tvdbId"), tmdbId = o.intOrNull("tmdbId")?.takeIf { it > 0 },
        seriesType = o.optString("seriesType", "standard"), tags = o.optJSONArray("tags")?.ints().orEmpty(),
    )

    private fun history(o: JSONObject) = SonarrHistoryRecord(
        o.optInt("id"), o.optInt("seriesId"), o.intOrNull("episodeId"), o.optString("eventType"),
        o.stringOrNull("sourceTitle"), o.stringOrNull("downloadId"),
    )

    /** What TMDB says about a series, as far as telling anime goes. */
    data class TvAnimeFacts(
        val name: String?,
        val originCountry: List<String>?,
        val genreNames: List<String>?,
        val isLikelyAnime: Boolean?,
    )

    companion object {
        /**
         * Whether series [tmdbId] is anime: TMDB's own hint, else a Japanese animation. [facts]
         * reads the series (id, language).
         */
        suspend fun detectAnime(tmdbId: Int, facts: suspend (Int, String) -> TvAnimeFacts): Boolean {
            val f = facts(tmdbId, "en-US")
            if (f.isLikelyAnime == true) return true
            return f.originCountry.orEmpty().any { it.equals("JP", ignoreCase = true) } &&
                f.genreNames.orEmpty().any { it.equals("Animation", ignoreCase = true) }
        }

        internal fun parseQueue(text: String): List<SonarrQueueItem> = queueRecords(text).map {
            SonarrQueueItem(
                id = it.optLong("id"),
                seriesId = it.intOrNull("seriesId"),
                episodeId = it.intOrNull("episodeId"),
                title = it.stringOrNull("title"),
                seriesTitle = it.optJSONObject("series")?.stringOrNull("title"),
                downloadId = it.stringOrNull("downloadId"),
            )
        }

        private fun normalised(preference: String) =
            AnimePreference.entries.firstOrNull { it.raw == preference }?.raw ?: AnimePreference.SUBBED.raw

        /** The tag anime series with [preference] carry. */
        internal fun animeTag(preference: String) = "anime-${normalised(preference)}"
    }
}
