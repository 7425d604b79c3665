/*
 * Keeps five Discover rows in a key-value store, each as a JSON array string with the time it was
 * written beside it. The cache methods serialize each result with json() and store the text and
 * the current time in one edit. The get methods go through read(), which returns null once a row
 * is missing, 12 or more hours old, or unparseable. getCacheStats reports each row's age the same
 * way, and clearAllCache drops both entries of every row.
 */
package ai.zallavel.core.tmdb

import ai.zallavel.core.identity.KeyValueStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Discover rows (trending, popular) kept in [store] for [MAX_AGE_HOURS] hours, so the page
 * shows them at once and fetches only what is missing or stale.
 */
class TMDBContentCache(
    private val store: KeyValueStore,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** How old each row is, in hours; null when it is not cached (or stale). */
    data class CacheStats(
        val trendingTodayAge: Double?,
        val trendingWeekAge: Double?,
        val popularStreamingAge: Double?,
        val popularOnTVAge: Double?,
        val popularInTheatersAge: Double?,
    ) {
        /**
         * True only when every one of the five rows is present and younger than the age limit.
         */
        val allCategoriesCached: Boolean
            get() = listOf(trendingTodayAge, trendingWeekAge, popularStreamingAge, popularOnTVAge, popularInTheatersAge)
                .all { it != null }
    }

    fun getTrendingToday() = read(TRENDING_TODAY)
    fun getTrendingWeek() = read(TRENDING_WEEK)
    fun getPopularStreaming() = read(POPULAR_STREAMING)
    fun getPopularOnTV() = read(POPULAR_ON_TV)
    fun getPopularInTheaters() = read(POPULAR_IN_THEATERS)

    fun cacheTrendingToday(results: List<TMDBSearchResult>) = write(TRENDING_TODAY, results)
    fun cacheTrendingWeek(results: List<TMDBSearchResult>) = write(TRENDING_WEEK, results)
    fun cachePopularStreaming(results: List<TMDBSearchResult>) = write(POPULAR_STREAMING, results)
    fun cachePopularOnTV(results: List<TMDBSearchResult>) = write(POPULAR_ON_TV, results)
    fun cachePopularInTheaters(results: List<TMDBSearchResult>) = write(POPULAR_IN_THEATERS, results)

    /**
     * Both the row and its timestamp are removed for every category, and all of it is committed
     * once.
     */
    fun clearAllCache() {
        val editor = store.edit()
        CATEGORIES.forEach { editor.remove(PREFIX + it).remove(PREFIX + it + AT) }
        editor.commit()
    }

    fun getCacheStats() = CacheStats(
        age(TRENDING_TODAY), age(TRENDING_WEEK), age(POPULAR_STREAMING), age(POPULAR_ON_TV), age(POPULAR_IN_THEATERS),
    )

    /** The titles of every fresh row, each once. */
    fun allCachedTitles(): List<String> = CATEGORIES.flatMap { read(it).orEmpty() }.map { it.title }.distinct()

    /**
     * A row with no string counts as absent. A missing timestamp reads as 0, so its age is huge
     * and the row counts as stale. For example, a row written at 0 and checked at 46,800,000 ms is
     * 13.0 hours old, which is not under 12, so this returns null.
     */
    private fun age(category: String): Double? {
        if (store.getString(PREFIX + category, null) == null) return null
        val hours = (now() - store.getLong(PREFIX + category + AT, 0)) / MILLIS_PER_HOUR
        return hours.takeIf { it < MAX_AGE_HOURS }
    }

    /**
     * A single bad element fails the whole row to null instead of returning part of it. A bad
     * element could be a missing id or title, or a media_type that isn't an enum name, since
     * valueOf throws.
     */
    private fun read(category: String): List<TMDBSearchResult>? {
        if (age(category) == null) return null
        val json = store.getString(PREFIX + category, null) ?: return null
        return runCatching { JSONArray(json).let { array -> (0 until array.length()).map { result(array.getJSONObject(it)) } } }
            .getOrNull()
    }

    /**
     * The text and the time go in one edit, so a row's age always matches its data. An empty list
     * is stored as "[]", reads back as an empty list and still counts as cached.
     */
    private fun write(category: String, results: List<TMDBSearchResult>) {
        val array = JSONArray()
        results.forEach { array.put(json(it)) }
        store.edit().putString(PREFIX + category, array.toString()).putLong(PREFIX + category + AT, now()).commit()
    }

    /**
     * org.json drops a key whose value is null, and result() uses has() to turn such a key back
     * into null. The media type is stored by enum name so that valueOf can read it back.
     */
    private fun json(result: TMDBSearchResult) = JSONObject()
        .put("id", result.id).put("title", result.title).put("year", result.year)
        .put("poster_path", result.posterPath).put("overview", result.overview)
        .put("vote_count", result.voteCount).put("media_type", result.mediaType.name)
        .put("original_language", result.originalLanguage).put("release_date", result.releaseDate)

    /**
     * Optional fields check has() so that an absent key becomes null rather than an empty string.
     * A missing vote_count becomes 0.
     */
    private fun result(json: JSONObject) = TMDBSearchResult(
        id = json.getInt("id"),
        title = json.getString("title"),
        year = json.optString("year", "").takeIf { json.has("year") },
        posterPath = json.optString("poster_path", "").takeIf { json.has("poster_path") },
        overview = json.optString("overview", "").takeIf { json.has("overview") },
        voteCount = json.optInt("vote_count"),
        mediaType = TMDBMediaKind.valueOf(json.getString("media_type")),
        originalLanguage = json.optString("original_language", "").takeIf { json.has("original_language") },
        releaseDate = json.optString("release_date", "").takeIf { json.has("release_date") },
    )

    /**
     * A row lives under PREFIX plus its category, for example "TMDBContentCache.trendingToday".
     * Its timestamp lives under the same key with ".at" added.
     */
    private companion object {
        const val PREFIX = "TMDBContentCache."
        const val AT = ".at"
        const val TRENDING_TODAY = "trendingToday"
        const val TRENDING_WEEK = "trendingWeek"
        const val POPULAR_STREAMING = "popularStreaming"
        const val POPULAR_ON_TV = "popularOnTV"
        const val POPULAR_IN_THEATERS = "popularInTheaters"
        val CATEGORIES = listOf(TRENDING_TODAY, TRENDING_WEEK, POPULAR_STREAMING, POPULAR_ON_TV, POPULAR_IN_THEATERS)
        const val MAX_AGE_HOURS = 12.0
        const val MILLIS_PER_HOUR = 3_600_000.0
    }
}
