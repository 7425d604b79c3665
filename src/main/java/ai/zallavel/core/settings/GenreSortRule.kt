package ai.zallavel.core.settings

import java.util.UUID

/**
 * Sorts a movie of any of [genres] (stored lowercase; empty matches any genre) into
 * [targetDirectory]. [targetBookmark] is a platform folder-access grant; the desktop keeps none.
 */
data class GenreSortRule(
    val id: String = UUID.randomUUID().toString(),
    val genres: List<String>,
    val targetDirectory: String = "",
    val targetBookmark: String? = null,
)
