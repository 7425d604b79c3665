package ai.zallavel.core.tmdb

import java.io.Serializable

/**
 * A movie's TMDB details. [runtime] is in minutes; [collectionId]/[collectionName] name the
 * collection the movie belongs to. [credits] and [videos] come when the details were asked with them.
 */
data class TMDBMovieDetails(
    val id: Int,
    val title: String,
    val runtime: Int?,
    val overview: String?,
    val posterPath: String?,
    val releaseDate: String?,
    val imdbId: String?,
    val backdropPath: String? = null,
    val genres: List<String> = emptyList(),
    val voteAverage: Double? = null,
    val collectionId: Int? = null,
    val collectionName: String? = null,
    val credits: TMDBCredits? = null,
    val videos: List<VideoResult> = emptyList(),
) : Serializable
