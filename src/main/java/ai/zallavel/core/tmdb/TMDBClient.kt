package ai.zallavel.core.tmdb

import ai.zallavel.core.net.ProxyClient
import ai.zallavel.core.net.intOrNull
import ai.zallavel.core.net.objects
import ai.zallavel.core.net.query
import ai.zallavel.core.net.stringOrNull
import org.json.JSONObject

/**
 * TMDB, reached through the app server's proxy (`v1/tmdb/<TMDB v3 path>`); the server holds the
 * TMDB key.
 */
class TMDBClient(private val proxy: ProxyClient) {

    /** Movies matching [title], narrowed to [year] when given. */
    suspend fun searchMovie(title: String, year: String?): List<TMDBSearchResult> =
        get("search/movie", query("query" to title, "year" to year?.takeIf { it.isNotBlank() }))
            .optJSONArray("results").objects().map { json ->
                val released = json.stringOrNull("release_date")
                TMDBSearchResult(
                    id = json.optInt("id"),
                    title = json.optString("title"),
                    year = released?.take(YEAR_LENGTH),
                    posterPath = json.stringOrNull("poster_path"),
                    overview = json.stringOrNull("overview"),
                    voteCount = json.optInt("vote_count"),
                    mediaType = TMDBMediaKind.MOVIE,
                    originalLanguage = json.stringOrNull("original_language"),
                    releaseDate = released,
                )
            }

    suspend fun movieDetails(id: Int): TMDBMovieDetails {
        val json = get("movie/$id", "")
        return TMDBMovieDetails(
            id = json.optInt("id", id),
            title = json.optString("title"),
            runtime = json.intOrNull("runtime"),
            overview = json.stringOrNull("overview"),
            posterPath = json.stringOrNull("poster_path"),
            releaseDate = json.stringOrNull("release_date"),
            imdbId = json.stringOrNull("imdb_id"),
        )
    }

    /** A series' details, in [language] (a TMDB language code) when given. */
    suspend fun tvDetails(id: Int, language: String? = null): TMDBTVDetails {
        val json = get("tv/$id", query("language" to language))
        return TMDBTVDetails(
            id = json.optInt("id", id),
            name = json.optString("name"),
            overview = json.stringOrNull("overview"),
            posterPath = json.stringOrNull("poster_path"),
            firstAirDate = json.stringOrNull("first_air_date"),
            seasons = json.optJSONArray("seasons")?.objects()?.map {
                TMDBTVDetails.Season(
                    seasonNumber = it.intOrNull("season_number"),
                    name = it.stringOrNull("name"),
                    posterPath = it.stringOrNull("poster_path"),
                    episodeCount = it.intOrNull("episode_count"),
                    airDate = it.stringOrNull("air_date"),
                    overview = it.stringOrNull("overview"),
                )
            },
        )
    }

    private suspend fun get(path: String, query: String): JSONObject = proxy.get("tmdb", path, query, LABEL)

    private companion object {
        const val LABEL = "TMDB"
        const val YEAR_LENGTH = 4
    }
}
