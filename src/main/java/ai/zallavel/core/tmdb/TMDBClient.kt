/*
 * Wraps TMDB and OMDb lookups behind the app server's proxy and turns their JSON replies into the
 * app's data classes. Each public method builds a path and a query string, sends them through the
 * private `get` (or, for outside scores, straight through the proxy's `omdb` section), then maps
 * fields with `opt*`, `stringOrNull` and `intOrNull`, so most fields that are absent come out as
 * null, 0 or an empty string. Paged lists go through `page`, and shared extension mappers keep the
 * same field mapping across endpoints. The only state is the injected proxy.
 */
package ai.zallavel.core.tmdb

import ai.zallavel.core.net.ProxyClient
import ai.zallavel.core.net.intOrNull
import ai.zallavel.core.net.objects
import ai.zallavel.core.net.query
import ai.zallavel.core.net.stringOrNull
import org.json.JSONObject

/**
 * TMDB, reached through the app server's proxy (`v1/tmdb/<TMDB v3 path>`); the server holds the
 * TMDB key. Outside scores come through its OMDb proxy (`v1/omdb`).
 */
class TMDBClient(private val proxy: ProxyClient) : TMDBClientProtocol {

    /** Movies matching [title], narrowed to [year] when given. */
    suspend fun searchMovie(title: String, year: String?): List<TMDBSearchResult> =
        get("search/movie", query("query" to title, "year" to year?.takeIf { it.isNotBlank() }))
            .optJSONArray("results").objects().map { it.searchResult(TMDBMediaKind.MOVIE) }

    /** Series matching [title], narrowed to first-air [year] when given; empty for a blank title. */
    suspend fun searchSeries(title: String?, year: String?): List<TMDBSearchResult> {
        // A null or blank title returns an empty list before any request is made.
        if (title.isNullOrBlank()) return emptyList()
        // A blank year is turned into null, the same value an absent year has.
        return get("search/tv", query("query" to title, "first_air_date_year" to year?.takeIf { it.isNotBlank() }))
            .optJSONArray("results").objects().map { it.searchResult(TMDBMediaKind.SERIES) }
    }

    /** The TMDB titles known under [externalId] in [source] ("imdb_id", "tvdb_id"); none when either is missing. */
    suspend fun findByExternalId(externalId: String?, source: String?): TMDBFindResult {
        // Either id or source missing gives two empty lists and skips the request.
        if (externalId.isNullOrBlank() || source.isNullOrBlank()) return TMDBFindResult(emptyList(), emptyList())
        // The id is part of the path and the source goes in the query, e.g.
        // `find/tt0111161?external_source=imdb_id`.
        val json = get("find/$externalId", query("external_source" to source))
        // `optInt` gives 0 for an entry with no id, so such entries show up as id 0 rather than
        // being dropped.
        return TMDBFindResult(
            movieIds = json.optJSONArray("movie_results").objects().map { it.optInt("id") },
            tvIds = json.optJSONArray("tv_results").objects().map { it.optInt("id") },
        )
    }

    /**
     * Only `movie` and `tv` entries survive `mapNotNull`; a reply of [movie, person, tv] yields
     * two results.
     */
    override suspend fun searchMulti(query: String): List<TMDBSearchResult> =
        get("search/multi", query("query" to query)).optJSONArray("results").objects().mapNotNull { json ->
            when (json.optString("media_type")) {
                "movie" -> json.searchResult(TMDBMediaKind.MOVIE)
                "tv" -> json.searchResult(TMDBMediaKind.SERIES)
                else -> null
            }
        }

    /**
     * `knownFor` stays null when the reply has no `known_for` array, which differs from an empty
     * list.
     */
    override suspend fun searchPerson(query: String): List<TMDBPersonResult> =
        get("search/person", query("query" to query)).optJSONArray("results").objects().map { json ->
            TMDBPersonResult(
                id = json.optInt("id"),
                name = json.optString("name"),
                profilePath = json.stringOrNull("profile_path"),
                knownForDepartment = json.stringOrNull("known_for_department"),
                knownFor = json.optJSONArray("known_for")?.objects()?.map {
                    // `displayTitle` takes `title` when present, else `name`, so movie and series
                    // entries both get a label.
                    TMDBPersonResult.KnownForEntry(it.optInt("id"), it.displayTitle(), it.optString("media_type"))
                },
            )
        }

    /**
     * Items without `media_type` take the requested type, so a single-type trending list still
     * passes the movie/tv check below.
     */
    override suspend fun trending(mediaType: String, timeWindow: String): TMDBPage<TMDBTrendingResult> =
        page(get("trending/$mediaType/$timeWindow", "")) { json ->
            val type = json.stringOrNull("media_type") ?: mediaType
            // Returning null here drops the item, because `page` maps with `mapNotNull`; people in
            // an `all` list are removed this way.
            if (type != "movie" && type != "tv") return@page null
            // The year is the first four characters of whichever date exists, e.g. "2024-03-01"
            // gives "2024".
            TMDBTrendingResult(
                id = json.optInt("id"),
                displayTitle = json.displayTitle(),
                year = (json.stringOrNull("release_date") ?: json.stringOrNull("first_air_date"))?.take(YEAR_LENGTH),
                posterPath = json.stringOrNull("poster_path"),
                overview = json.stringOrNull("overview"),
                voteCount = json.intOrNull("vote_count"),
                mediaType = type,
                originalLanguage = json.stringOrNull("original_language"),
            )
        }

    /**
     * Movies are narrowed to the given region and providers and sorted by popularity, as set in
     * `discoverQuery`.
     */
    override suspend fun discoverMovies(region: String, providers: String): TMDBPage<TMDBMovieResult> =
        page(get("discover/movie", discoverQuery(region, providers))) { it.movieResult() }

    override suspend fun discoverTV(region: String, providers: String): TMDBPage<TMDBTVResult> =
        page(get("discover/tv", discoverQuery(region, providers))) { it.tvResult() }

    /**
     * The empty string sends the request with no query parameters.
     */
    override suspend fun onTheAir(): TMDBPage<TMDBTVResult> = page(get("tv/on_the_air", "")) { it.tvResult() }

    override suspend fun nowPlaying(region: String): TMDBPage<TMDBMovieResult> =
        page(get("movie/now_playing", query("region" to region))) { it.movieResult() }

    /**
     * Credits and videos are appended to the same request, so `credits()` and `videos()` read
     * nested objects without further calls.
     */
    override suspend fun movieDetails(id: Int): TMDBMovieDetails {
        val json = get("movie/$id", query("append_to_response" to "credits,videos"))
        // This object is absent for movies that belong to no collection, and both collection
        // fields are then null.
        val collection = json.optJSONObject("belongs_to_collection")
        // When the reply lacks an id, the requested id is kept.
        return TMDBMovieDetails(
            id = json.optInt("id", id),
            title = json.optString("title"),
            runtime = json.intOrNull("runtime"),
            overview = json.stringOrNull("overview"),
            posterPath = json.stringOrNull("poster_path"),
            releaseDate = json.stringOrNull("release_date"),
            imdbId = json.stringOrNull("imdb_id"),
            backdropPath = json.stringOrNull("backdrop_path"),
            genres = json.genreNames(),
            voteAverage = json.doubleOrNull("vote_average"),
            collectionId = collection?.intOrNull("id"),
            collectionName = collection?.stringOrNull("name"),
            credits = json.credits(),
            videos = json.videos(),
        )
    }

    /** A series' details, in [language] (a TMDB language code) when given. */
    override suspend fun tvDetails(id: Int, language: String?): TMDBTVDetails {
        // Appending `external_ids` and `keywords` supplies the IMDb and TVDB ids and the anime
        // check, all from this single call.
        val json = get("tv/$id", query("language" to language, "append_to_response" to "credits,videos,external_ids,keywords"))
        // `originCountry` falls back to an empty list, while `isLikelyAnime` is null when no
        // keywords came back, true when any keyword id equals `ANIME_KEYWORD_ID`, and false
        // otherwise.
        return TMDBTVDetails(
            id = json.optInt("id", id),
            name = json.optString("name"),
            overview = json.stringOrNull("overview"),
            posterPath = json.stringOrNull("poster_path"),
            firstAirDate = json.stringOrNull("first_air_date"),
            seasons = json.optJSONArray("seasons")?.objects()?.map {
                // Every season field may be null, and `seasons` itself is null when the reply has
                // no array.
                TMDBTVDetails.Season(
                    seasonNumber = it.intOrNull("season_number"),
                    name = it.stringOrNull("name"),
                    posterPath = it.stringOrNull("poster_path"),
                    episodeCount = it.intOrNull("episode_count"),
                    airDate = it.stringOrNull("air_date"),
                    overview = it.stringOrNull("overview"),
                )
            },
            backdropPath = json.stringOrNull("backdrop_path"),
            genres = json.genreNames(),
            voteAverage = json.doubleOrNull("vote_average"),
            numberOfSeasons = json.intOrNull("number_of_seasons"),
            imdbId = json.optJSONObject("external_ids")?.stringOrNull("imdb_id"),
            tvdbId = json.optJSONObject("external_ids")?.intOrNull("tvdb_id"),
            credits = json.credits(),
            videos = json.videos(),
            originCountry = json.optJSONArray("origin_country")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty(),
            isLikelyAnime = json.optJSONObject("keywords")?.optJSONArray("results")?.objects()?.any { it.optInt("id") == ANIME_KEYWORD_ID },
        )
    }

    /**
     * The episode list of one season comes from a single request with no extra query.
     */
    override suspend fun seasonEpisodes(seriesId: Int, seasonNumber: Int): List<TMDBEpisode> =
        get("tv/$seriesId/season/$seasonNumber", "").optJSONArray("episodes").objects().map {
            TMDBEpisode(
                episodeNumber = it.intOrNull("episode_number"),
                name = it.stringOrNull("name"),
                airDate = it.stringOrNull("air_date"),
                overview = it.stringOrNull("overview"),
                runtime = it.intOrNull("runtime"),
                stillPath = it.stringOrNull("still_path"),
                voteAverage = it.doubleOrNull("vote_average"),
            )
        }

    /**
     * The requested id is used as a fallback when the reply carries none.
     */
    override suspend fun collection(id: Int): TMDBCollection {
        val json = get("collection/$id", "")
        return TMDBCollection(
            id = json.optInt("id", id),
            name = json.optString("name"),
            parts = json.optJSONArray("parts").objects().map {
                // The raw date is kept as well as its four-character year.
                val released = it.stringOrNull("release_date")
                CollectionPart(
                    id = it.optInt("id"),
                    title = it.stringOrNull("title"),
                    year = released?.take(YEAR_LENGTH),
                    posterPath = it.stringOrNull("poster_path"),
                    overview = it.stringOrNull("overview"),
                    releaseDate = released,
                )
            },
        )
    }

    /**
     * The path comes from `kind.path`; a movie with id 550 and page 2 asks for `movie/550/reviews`
     * with `page=2`.
     */
    override suspend fun reviews(kind: TMDBMediaKind, id: Int, page: Int): TMDBReviewPage {
        val json = get("${kind.path}/$id/reviews", query("page" to page))
        return TMDBReviewPage(
            results = json.optJSONArray("results").objects().map {
                // Without `author_details`, the avatar and rating are null.
                val author = it.optJSONObject("author_details")
                AnyReview(
                    id = it.optString("id"),
                    reviewAuthor = it.optString("author"),
                    reviewAvatarPath = author?.stringOrNull("avatar_path"),
                    reviewContent = it.optString("content"),
                    reviewRating = author?.doubleOrNull("rating"),
                    createdAt = it.stringOrNull("created_at"),
                )
            },
            page = json.optInt("page", page),
            totalPages = json.optInt("total_pages", page),
        )
    }

    /**
     * Sorting on `!= "en"` puts English logos first, since false orders before true. Within each
     * group the higher `vote_average` wins, with a missing vote counted as 0.0. An English logo
     * rated 5.0 therefore beats a language-less one rated 8.0. The result is null when no logo has
     * a file path.
     */
    override suspend fun titleLogoPath(kind: TMDBMediaKind, id: Int): String? =
        get("${kind.path}/$id/images", query("include_image_language" to "en,null"))
            .optJSONArray("logos").objects()
            .sortedWith(compareBy<JSONObject> { it.stringOrNull("iso_639_1") != "en" }.thenByDescending { it.optDouble("vote_average", 0.0) })
            .firstNotNullOfOrNull { it.stringOrNull("file_path") }

    /**
     * This is the one call that goes to the `omdb` section with an empty path, looking the title
     * up by IMDb id.
     */
    override suspend fun externalRatings(imdbId: String): ExternalRatings {
        val json = proxy.get("omdb", "", query("i" to imdbId), LABEL)
        // Any text that does not parse as a number yields null. A Rotten Tomatoes value of "87%"
        // becomes 87.0 once the percent sign is removed.
        return ExternalRatings(
            imdb = json.stringOrNull("imdbRating")?.toDoubleOrNull(),
            rottenTomatoes = json.optJSONArray("Ratings").objects()
                .firstOrNull { it.optString("Source") == "Rotten Tomatoes" }
                ?.optString("Value")?.removeSuffix("%")?.toDoubleOrNull(),
            metacritic = json.stringOrNull("Metascore")?.toDoubleOrNull(),
        )
    }

    /**
     * The requested id is kept when the reply has none.
     */
    override suspend fun personDetails(id: Int): PersonDetails {
        val json = get("person/$id", "")
        return PersonDetails(
            id = json.optInt("id", id),
            name = json.optString("name"),
            biography = json.stringOrNull("biography"),
            profilePath = json.stringOrNull("profile_path"),
            knownForDepartment = json.stringOrNull("known_for_department"),
        )
    }

    /**
     * Only the `cast` array is read. Movies fill `title`, series fill `name`, and a missing vote
     * count becomes 0.
     */
    override suspend fun personCombinedCredits(id: Int): PersonCombinedCredits =
        PersonCombinedCredits(
            get("person/$id/combined_credits", "").optJSONArray("cast").objects().map {
                PersonCombinedCredits.CombinedCreditEntry(
                    id = it.optInt("id"),
                    mediaType = it.optString("media_type"),
                    title = it.stringOrNull("title"),
                    name = it.stringOrNull("name"),
                    character = it.stringOrNull("character"),
                    posterPath = it.stringOrNull("poster_path"),
                    releaseDate = it.stringOrNull("release_date"),
                    firstAirDate = it.stringOrNull("first_air_date"),
                    voteCount = it.optInt("vote_count"),
                )
            },
        )

    /**
     * Each genre pairs its id with its name, and both fall back to 0 or an empty string.
     */
    override suspend fun movieGenres(): List<TMDBGenre> =
        get("genre/movie/list", "").optJSONArray("genres").objects().map { TMDBGenre(it.optInt("id"), it.optString("name")) }

    /**
     * Every TMDB request passes through here under the proxy's `tmdb` section and `LABEL`.
     */
    private suspend fun get(path: String, query: String): JSONObject = proxy.get("tmdb", path, query, LABEL)

    /**
     * The same query is used for movie and series discovery: region, providers and popularity
     * order.
     */
    private fun discoverQuery(region: String, providers: String) = query(
        "watch_region" to region,
        "with_watch_providers" to providers,
        "sort_by" to "popularity.desc",
    )

    /**
     * `results` is null when the array is missing, and items whose mapper returns null are
     * dropped. Page and page count default to 1, so a reply without them reads as a single page.
     */
    private fun <T> page(json: JSONObject, item: (JSONObject) -> T?): TMDBPage<T> = TMDBPage(
        results = json.optJSONArray("results")?.objects()?.mapNotNull(item),
        page = json.optInt("page", 1),
        totalPages = json.optInt("total_pages", 1),
    )

    /**
     * The date key follows the kind: movies use `release_date` and series use `first_air_date`.
     */
    private fun JSONObject.searchResult(kind: TMDBMediaKind): TMDBSearchResult {
        val released = stringOrNull(if (kind == TMDBMediaKind.MOVIE) "release_date" else "first_air_date")
        return TMDBSearchResult(
            id = optInt("id"),
            title = displayTitle(),
            year = released?.take(YEAR_LENGTH),
            posterPath = stringOrNull("poster_path"),
            overview = stringOrNull("overview"),
            voteCount = optInt("vote_count"),
            mediaType = kind,
            originalLanguage = stringOrNull("original_language"),
            releaseDate = released,
        )
    }

    /**
     * A missing title becomes an empty string, while a missing vote count becomes null rather than
     * 0.
     */
    private fun JSONObject.movieResult() = TMDBMovieResult(
        id = optInt("id"),
        title = optString("title"),
        releaseDate = stringOrNull("release_date"),
        posterPath = stringOrNull("poster_path"),
        overview = stringOrNull("overview"),
        voteCount = intOrNull("vote_count"),
        originalLanguage = stringOrNull("original_language"),
    )

    /**
     * This mirrors `movieResult`, with `name` and `first_air_date` in place of the movie keys.
     */
    private fun JSONObject.tvResult() = TMDBTVResult(
        id = optInt("id"),
        name = optString("name"),
        firstAirDate = stringOrNull("first_air_date"),
        posterPath = stringOrNull("poster_path"),
        overview = stringOrNull("overview"),
        voteCount = intOrNull("vote_count"),
        originalLanguage = stringOrNull("original_language"),
    )

    /** A movie's title or a series' name. */
    private fun JSONObject.displayTitle(): String = stringOrNull("title") ?: optString("name")

    /**
     * A key that is absent or JSON null gives null. A value `optDouble` cannot read comes back as
     * NaN and is also turned into null. A numeric string such as "7.5" reads as 7.5.
     */
    private fun JSONObject.doubleOrNull(key: String): Double? = if (isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

    /**
     * Only the genre names are kept; the ids are dropped.
     */
    private fun JSONObject.genreNames(): List<String> = optJSONArray("genres").objects().map { it.optString("name") }

    /**
     * This is null when the reply carries no `credits` object, which happens on calls that did not
     * append it.
     */
    private fun JSONObject.credits(): TMDBCredits? = optJSONObject("credits")?.let { credits ->
        TMDBCredits(
            credits.optJSONArray("cast").objects().map {
                CastMember(it.optInt("id"), it.optString("name"), it.stringOrNull("character"), it.stringOrNull("profile_path"))
            },
        )
    }

    /** The title's YouTube videos. */
    private fun JSONObject.videos(): List<VideoResult> =
        optJSONObject("videos")?.optJSONArray("results").objects()
            .filter { it.optString("site") == "YouTube" && it.has("key") }
            .map { VideoResult(it.optString("name"), it.optString("key"), it.optString("type")) }

    /**
     * Any kind other than `MOVIE` maps to the `tv` path segment.
     */
    private val TMDBMediaKind.path: String get() = if (this == TMDBMediaKind.MOVIE) "movie" else "tv"

    /**
     * `LABEL` goes with every proxy call, and `YEAR_LENGTH` is the number of characters taken from
     * a date to give its year.
     */
    private companion object {
        const val LABEL = "TMDB"
        const val YEAR_LENGTH = 4
        /** TMDB's keyword id for "anime". */
        const val ANIME_KEYWORD_ID = 210024
    }
}
