package ai.zallavel.core.tmdb

/**
 * The TMDB reads the app makes. [TMDBClient] answers them through the app server's proxy. Every
 * call throws when the server can't be reached or refuses.
 */
interface TMDBClientProtocol {
    /** Movies and series matching [query], in TMDB's relevance order (people left out). */
    suspend fun searchMulti(query: String): List<TMDBSearchResult>

    suspend fun searchPerson(query: String): List<TMDBPersonResult>

    /** [mediaType] "all", "movie" or "tv"; [timeWindow] "day" or "week". People are left out. */
    suspend fun trending(mediaType: String, timeWindow: String): TMDBPage<TMDBTrendingResult>

    /** Popular movies streaming in [region] on any of [providers] (comma-separated TMDB provider ids). */
    suspend fun discoverMovies(region: String, providers: String): TMDBPage<TMDBMovieResult>

    /** Popular series streaming in [region] on any of [providers]. */
    suspend fun discoverTV(region: String, providers: String): TMDBPage<TMDBTVResult>

    /** Series with an episode airing in the coming week. */
    suspend fun onTheAir(): TMDBPage<TMDBTVResult>

    /** Movies in theaters in [region]. */
    suspend fun nowPlaying(region: String): TMDBPage<TMDBMovieResult>

    /** A movie's details with its cast and videos. */
    suspend fun movieDetails(id: Int): TMDBMovieDetails

    /** A series' details with its cast, videos and IMDb id, in [language] when given. */
    suspend fun tvDetails(id: Int, language: String? = null): TMDBTVDetails

    /** The episodes of one season. */
    suspend fun seasonEpisodes(seriesId: Int, seasonNumber: Int): List<TMDBEpisode>

    suspend fun collection(id: Int): TMDBCollection

    /** One page (from 1) of a title's reviews. */
    suspend fun reviews(kind: TMDBMediaKind, id: Int, page: Int): TMDBReviewPage

    /** The image path of a title's logo (English or textless first, then by votes); null when it has none. */
    suspend fun titleLogoPath(kind: TMDBMediaKind, id: Int): String?

    /** IMDb, Rotten Tomatoes and Metacritic scores of the title with IMDb id [imdbId]. */
    suspend fun externalRatings(imdbId: String): ExternalRatings

    suspend fun personDetails(id: Int): PersonDetails

    suspend fun personCombinedCredits(id: Int): PersonCombinedCredits

    /** TMDB's movie genres. */
    suspend fun movieGenres(): List<TMDBGenre>
}
