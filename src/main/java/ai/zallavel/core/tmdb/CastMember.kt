package ai.zallavel.core.tmdb

import java.io.Serializable

/** A title's cast, in billing order. */
data class TMDBCredits(val cast: List<CastMember>) : Serializable

/** One cast member; [character] is the part played. */
data class CastMember(
    val id: Int,
    val name: String,
    val character: String?,
    val profilePath: String?,
) : Serializable

/** A YouTube video of a title; [key] is the YouTube id, [type] TMDB's kind ("Trailer", "Teaser", ...). */
data class VideoResult(
    val name: String,
    val key: String,
    val type: String,
) : Serializable
