package ai.zallavel.core.pipeline

import ai.zallavel.core.tmdb.TMDBSearchResult

/** Discover's region chips: English-language titles, or the rest of the world's. */
enum class DiscoverRegion(val displayLabel: String) {
    domestic("Domestic"), international("International");

    /** A title without a known original language counts as domestic. */
    fun matches(result: TMDBSearchResult): Boolean {
        val isEnglish = result.originalLanguage.let { it == null || it.equals("en", ignoreCase = true) }
        return if (this == domestic) isEnglish else !isEnglish
    }
}

/** The What's Popular row's categories. [icon] is an SF-symbol name. */
enum class PopularCategory(val displayName: String, val icon: String) {
    streaming("Streaming", "play.tv.fill"), onTV("On TV", "tv.fill"), inTheaters("In Theaters", "film.fill"),
}

enum class TrendingWindow(val displayName: String) {
    today("Today"), thisWeek("This Week"),
}

/** Discover's type filter. [icon] is an SF-symbol name. */
enum class TMDbMediaType(val displayName: String, val icon: String) {
    all("All", "square.grid.2x2"), movie("Movies", "film"), tv("TV Shows", "tv"),
}

object DiscoverDeduplication {
    /** [popular] without the titles [trending] already shows (same TMDB id and kind). */
    fun removeTrendingDuplicates(popular: List<TMDBSearchResult>, trending: List<TMDBSearchResult>): List<TMDBSearchResult> {
        val shown = trending.mapTo(HashSet()) { it.rowKey }
        return popular.filter { it.rowKey !in shown }
    }
}
