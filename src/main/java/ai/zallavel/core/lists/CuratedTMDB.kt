package ai.zallavel.core.lists

import ai.zallavel.core.net.ProxyClient
import ai.zallavel.core.net.objects
import ai.zallavel.core.net.query
import ai.zallavel.core.net.stringOrNull
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import org.json.JSONObject

/**
 * The TMDB reads lists make, through the app server's proxy: discover with a list's conditions and
 * the vocabularies its conditions draw on. Every call throws when the server can't be reached or refuses.
 */
internal class CuratedTMDB(private val proxy: ProxyClient) {

    /**
     * The first [limit] titles [filter] finds, as TMDB list entries with their `media_type`, and
     * how many it finds in all. An All Titles list merges movies and shows in the filter's order.
     */
    suspend fun discover(filter: CuratedListFilter, limit: Int): Pair<List<JSONObject>, Int> {
        var total = 0
        val found = filter.mediaType.tmdbKinds.flatMap { kind ->
            val entries = mutableListOf<JSONObject>()
            var page = 1
            while (entries.size < limit) {
                val json = get("discover/$kind", filter.discoverQuery(kind, page))
                if (page == 1) total += json.optInt("total_results")
                val results = json.optJSONArray("results").objects()
                entries += results.map { it.put("media_type", kind) }
                if (results.isEmpty() || page >= json.optInt("total_pages", 1)) break
                page++
            }
            entries.take(limit)
        }
        if (filter.mediaType.tmdbKinds.size == 1) return found to total
        @Suppress("UNCHECKED_CAST")
        val ascending = Comparator<JSONObject> { a, b ->
            compareValues(sortValue(a, filter.sort) as Comparable<Any>?, sortValue(b, filter.sort) as Comparable<Any>?)
        }
        return found.sortedWith(if (filter.order == CuratedSortOrder.ASC) ascending else ascending.reversed()).take(limit) to total
    }

    /** TMDB's genres for [kind] ("movie" or "tv"). */
    suspend fun genres(kind: String): List<CuratedLookup.Entry> =
        get("genre/$kind/list", "").optJSONArray("genres").objects().map { CuratedLookup.Entry(it.optInt("id"), it.optString("name")) }

    /** Each country's age ratings for [kind], mildest first. */
    suspend fun certifications(kind: String): Map<String, List<String>> {
        val countries = get("certification/$kind/list", "").optJSONObject("certifications") ?: return emptyMap()
        return countries.keySet().associateWith { country ->
            countries.optJSONArray(country).objects().sortedBy { it.optInt("order") }.map { it.optString("certification") }
        }
    }

    /** The streaming services TMDB knows for [kind] in [region], in its display order. */
    suspend fun providers(kind: String, region: String): List<CuratedLookup.Entry> =
        get("watch/providers/$kind", query("watch_region" to region)).optJSONArray("results").objects()
            .sortedBy { it.optInt("display_priority") }
            .map { CuratedLookup.Entry(it.optInt("provider_id"), it.optString("provider_name")) }

    private suspend fun get(path: String, query: String): JSONObject = proxy.get("tmdb", path, query, LABEL)

    private fun sortValue(json: JSONObject, sort: CuratedSort): Comparable<*>? = when (sort) {
        CuratedSort.RELEASED -> json.stringOrNull("release_date") ?: json.stringOrNull("first_air_date")
        CuratedSort.TITLE -> (json.stringOrNull("title") ?: json.stringOrNull("name"))?.lowercase()
        else -> if (json.isNull(sort.rawValue)) null else json.optDouble(sort.rawValue)
    }

    companion object {
        private const val LABEL = "CuratedLists"

        /** The title a TMDB list entry (with its `media_type`) stands for. */
        fun result(json: JSONObject): TMDBSearchResult {
            val movie = json.optString("media_type", "movie") == "movie"
            val released = json.stringOrNull(if (movie) "release_date" else "first_air_date")
            return TMDBSearchResult(
                id = json.optInt("id"),
                title = json.stringOrNull("title") ?: json.optString("name"),
                year = released?.take(4),
                posterPath = json.stringOrNull("poster_path"),
                overview = json.stringOrNull("overview"),
                voteCount = json.optInt("vote_count"),
                mediaType = if (movie) TMDBMediaKind.MOVIE else TMDBMediaKind.SERIES,
                originalLanguage = json.stringOrNull("original_language"),
                releaseDate = released,
            )
        }
    }
}
