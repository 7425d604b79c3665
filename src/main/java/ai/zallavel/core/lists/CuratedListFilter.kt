package ai.zallavel.core.lists

import ai.zallavel.core.net.query
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** A runtime span in minutes; a null end leaves that side open ("90 min or longer"). */
data class CuratedRuntimeRange(val min: Int?, val max: Int?)

/**
 * What a curated list holds: the titles of [mediaType] that TMDB's discover finds for these
 * conditions, ordered by [sort] and [order], the first [maxItems] of them. Genres and streaming
 * services can be included (any of them) or left out; the other conditions are single values.
 */
data class CuratedListFilter(
    val mediaType: CuratedMediaType = CuratedMediaType.MOVIE,
    val genres: Set<Int> = emptySet(),
    val excludedGenres: Set<Int> = emptySet(),
    val certificationCountry: String = "US",
    val certifications: Set<String> = emptySet(),
    val networks: Set<Int> = emptySet(),
    val providerRegion: String = "US",
    val providers: Set<Int> = emptySet(),
    val excludedProviders: Set<Int> = emptySet(),
    /** Released (or first aired) within this many days of today. */
    val releasedWithinDays: Int? = null,
    /** TMDB's average vote, 0 to 10. */
    val minRating: Double? = null,
    val minVotes: Int? = null,
    val range: CuratedRuntimeRange? = null,
    val sort: CuratedSort = CuratedSort.POPULARITY,
    val order: CuratedSortOrder = sort.defaultOrder,
    val maxItems: Int = DEFAULT_MAX_ITEMS,
) {
    /** A new sort field brings its own default direction, so one chosen for the last field isn't kept. */
    fun sortOptionSelected(option: CuratedSort): CuratedListFilter = copy(sort = option, order = option.defaultOrder)

    fun sortOrderChanged(order: CuratedSortOrder): CuratedListFilter = copy(order = order)

    fun sortMaxLowered(value: Int): CuratedListFilter = copy(maxItems = value)

    fun sortMaxRaised(value: Int): CuratedListFilter = copy(maxItems = value)

    /** The list's filter as the server keeps it. */
    internal fun toJson(): JSONObject = JSONObject()
        .put("genres", JSONArray(genres)).put("excluded_genres", JSONArray(excludedGenres))
        .put("certification_country", certificationCountry).put("certifications", JSONArray(certifications))
        .put("networks", JSONArray(networks))
        .put("provider_region", providerRegion).put("providers", JSONArray(providers))
        .put("excluded_providers", JSONArray(excludedProviders))
        .put("released_within_days", releasedWithinDays ?: JSONObject.NULL)
        .put("min_rating", minRating ?: JSONObject.NULL)
        .put("min_votes", minVotes ?: JSONObject.NULL)
        .put("runtime_min", range?.min ?: JSONObject.NULL).put("runtime_max", range?.max ?: JSONObject.NULL)
        .put("sort", sort.name).put("order", order.name).put("max_items", maxItems)

    /**
     * TMDB discover's query for one page of the [tmdbKind] ("movie" or "tv") titles this filter
     * finds, [today] anchoring the release window. Included ids match any of them.
     */
    internal fun discoverQuery(tmdbKind: String, page: Int, today: LocalDate = LocalDate.now()): String {
        val movie = tmdbKind == "movie"
        return query(
            "sort_by" to "${sort.field(tmdbKind)}.${order.name.lowercase()}",
            "with_genres" to genres.joinedOrNull("|"),
            "without_genres" to excludedGenres.joinedOrNull(","),
            "certification_country" to certificationCountry.takeIf { certifications.isNotEmpty() },
            "certification" to certifications.joinedOrNull("|"),
            "with_networks" to networks.takeIf { !movie }?.joinedOrNull("|"),
            "watch_region" to providerRegion.takeIf { providers.isNotEmpty() || excludedProviders.isNotEmpty() },
            "with_watch_providers" to providers.joinedOrNull("|"),
            "without_watch_providers" to excludedProviders.joinedOrNull("|"),
            (if (movie) "primary_release_date.gte" else "first_air_date.gte") to
                releasedWithinDays?.let { today.minusDays(it.toLong()).toString() },
            (if (movie) "primary_release_date.lte" else "first_air_date.lte") to releasedWithinDays?.let { today.toString() },
            "vote_average.gte" to minRating,
            "vote_count.gte" to minVotes,
            "with_runtime.gte" to range?.min,
            "with_runtime.lte" to range?.max,
            "page" to page,
        )
    }

    companion object {
        const val DEFAULT_MAX_ITEMS = 50

        /** The filter in [json] for a list of [mediaType]; defaults for what it lacks. */
        internal fun fromJson(json: JSONObject?, mediaType: CuratedMediaType): CuratedListFilter {
            if (json == null) return CuratedListFilter(mediaType)
            fun ints(key: String) = json.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optInt(it) }.toSet() }.orEmpty()
            fun int(key: String) = if (json.isNull(key)) null else json.optInt(key)
            val sort = CuratedSort.entries.firstOrNull { it.name == json.optString("sort") } ?: CuratedSort.POPULARITY
            val runtime = CuratedRuntimeRange(int("runtime_min"), int("runtime_max"))
            return CuratedListFilter(
                mediaType = mediaType,
                genres = ints("genres"),
                excludedGenres = ints("excluded_genres"),
                certificationCountry = json.optString("certification_country", "US"),
                certifications = json.optJSONArray("certifications")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() }.orEmpty(),
                networks = ints("networks"),
                providerRegion = json.optString("provider_region", "US"),
                providers = ints("providers"),
                excludedProviders = ints("excluded_providers"),
                releasedWithinDays = int("released_within_days"),
                minRating = if (json.isNull("min_rating")) null else json.optDouble("min_rating"),
                minVotes = int("min_votes"),
                range = runtime.takeIf { it.min != null || it.max != null },
                sort = sort,
                order = CuratedSortOrder.entries.firstOrNull { it.name == json.optString("order") } ?: sort.defaultOrder,
                maxItems = json.optInt("max_items", DEFAULT_MAX_ITEMS),
            )
        }

        private fun Set<*>.joinedOrNull(separator: String): String? = if (isEmpty()) null else joinToString(separator)
    }
}
