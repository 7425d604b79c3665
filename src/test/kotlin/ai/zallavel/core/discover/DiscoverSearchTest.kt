/*
 * Checks discover search, query preprocessing, the closest local title suggestion and the genre
 * and nationality alias registries. Searches run through a TMDBClient over StandIn.install's HTTP
 * client and transport, so every title comes from that install's fixed answers. A query that finds
 * nothing is retried in its rewritten form, and the result records which query answered.
 */
package ai.zallavel.core.discover

import ai.zallavel.core.net.ProxyClient
import ai.zallavel.core.net.StandIn
import ai.zallavel.core.tmdb.TMDBClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class DiscoverSearchTest {
    @Test
    fun aQueryThatFindsNothingIsAnsweredByItsRewrite() = runBlocking {
        val install = StandIn.install()
        val client = TMDBClient(ProxyClient(install.http, install.transport, "", "PC"))

        val typed = DiscoverSearchOrchestrator.searchTitles("Salt", client)
        // A query that has results keeps its own text as answeredQuery.
        assertEquals("Salt" to listOf("Salt & Cedar"), typed.answeredQuery to typed.results.map { it.title })

        // The typed query finds nothing, so the answer comes from its preprocessed form "dune",
        // with "movie" and the year dropped.
        val rewritten = DiscoverSearchOrchestrator.searchTitles("Dune movie (2021)", client)
        assertEquals("dune", rewritten.answeredQuery)
        assertEquals(setOf("Dune", "Dune Runners"), rewritten.results.map { it.title }.toSet())
    }

    @Test
    fun preprocessingDropsYearsSeasonsAndFillerOrGivesNothing() {
        // The season word and its number are removed and the rest is lowercased.
        assertEquals("breaking bad", SearchSuggestionEngine.preprocessQuery("Breaking Bad season 2"))
        assertEquals("the office", SearchSuggestionEngine.preprocessQuery("the office tv show s03e01"))
        // Null means there is nothing to rewrite: either a plain title, or a query with nothing
        // left once filler and the year go.
        assertNull(SearchSuggestionEngine.preprocessQuery("dune"))
        assertNull(SearchSuggestionEngine.preprocessQuery("movie 2021"))
    }

    @Test
    fun theClosestLocalTitleIsOfferedWhenCloseEnough() {
        // The misspelling is compared with watchlist and cached titles. The test expects "Breaking
        // Bad" over "Breaking Badly" and "Better Call Saul".
        val match = SearchSuggestionEngine.bestLocalMatch(
            "breking bad",
            emptyList(),
            watchlistTitles = listOf("Better Call Saul", "Breaking Bad"),
            cachedTitles = listOf("Breaking Badly"),
        )
        assertEquals("Breaking Bad", match?.title)
        // The title itself, or nothing near it, offers nothing.
        assertNull(SearchSuggestionEngine.bestLocalMatch("Dune", emptyList(), listOf("Dune"), listOf("Arrival")))
    }

    @Test
    fun aliasesNameGenresAndNationalitiesWhateverTheKindWord() {
        // The kind word and extra spaces are ignored when matching.
        assertEquals("Horror", GenreAliasRegistry.match("Scary Movies")?.displayName)
        assertEquals("Science Fiction", GenreAliasRegistry.match(" sci-fi  shows")?.displayName)
        assertEquals("heart.fill", GenreAliasRegistry.match("rom com")?.icon)
        // A word other than a kind word defeats the match.
        assertNull(GenreAliasRegistry.match("horror story"))
        // Nationality matching handles the hyphenated form and regional film names alike.
        assertEquals("Korean", NationalityAliasRegistry.match("K-Drama")?.displayName)
        assertEquals("Indian", NationalityAliasRegistry.match("bollywood films")?.displayName)
        assertNull(NationalityAliasRegistry.match("dune"))
    }
}
