package ai.zallavel.core.discover

import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBSearchResult

/**
 * The Discover title search: the query as typed first; when that finds nothing, once more with
 * [SearchSuggestionEngine.preprocessQuery]'s rewrite ("dune movie 2021" → "dune").
 */
object DiscoverSearchOrchestrator {
    /** The titles found and the query they answer (the typed one, or its rewrite). */
    data class TitleSearch(val results: List<TMDBSearchResult>, val answeredQuery: String)

    suspend fun searchTitles(query: String, client: TMDBClientProtocol): TitleSearch {
        val typed = client.searchMulti(query)
        if (typed.isNotEmpty()) return TitleSearch(typed, query)
        val rewritten = SearchSuggestionEngine.preprocessQuery(query) ?: return TitleSearch(typed, query)
        return TitleSearch(client.searchMulti(rewritten), rewritten)
    }
}
