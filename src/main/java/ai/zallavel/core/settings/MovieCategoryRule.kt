package ai.zallavel.core.settings

import java.util.UUID

/**
 * Sorts a movie whose TMDB keywords include any of [keywords] into [targetDirectory]. A rule can
 * only be switched on once it has a folder.
 */
data class MovieCategoryRule(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val icon: String = MovieCategoryType.DEFAULT_ICON,
    val keywords: List<String> = emptyList(),
    val categoryType: MovieCategoryType = MovieCategoryType.CUSTOM,
    val isEnabled: Boolean = false,
    val targetDirectory: String = "",
) {
    val hasFolderPath: Boolean get() = targetDirectory.isNotEmpty()

    companion object {
        /** One switched-off rule per built-in type, as a fresh install has them. */
        val defaults: List<MovieCategoryRule>
            get() = MovieCategoryType.entries.filter { it != MovieCategoryType.CUSTOM }.map {
                MovieCategoryRule(
                    id = it.name.lowercase(),
                    name = it.displayName,
                    icon = it.icon,
                    keywords = it.defaultKeywords,
                    categoryType = it,
                )
            }
    }
}
