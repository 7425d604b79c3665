/*
 * Tests TMDBClient over a ProxyClient wired to StandIn's http and transport. It checks discover
 * rows, person search and credits, external-id lookup, series search with bestMatch, and how
 * TMDBGenreStore loads genres. Every test runs inside runBlocking against the catalogue StandIn
 * serves, so the expected ids and titles are that catalogue's. The genre test uses Kotlin
 * delegation to make one call throw, and passes the demo flag as a lambda.
 */
package ai.zallavel.core.tmdb

import ai.zallavel.core.net.ProxyClient
import ai.zallavel.core.net.StandIn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** The TMDB client against the stand-in server's catalogue. */
class TMDBClientTest {
    private val install = StandIn.install()
    private val client = TMDBClient(ProxyClient(install.http, install.transport, "", "PC"))

    @Test
    fun discoverRowsComeFromTrendingProvidersTheatersAndTheAir() = runBlocking {
        // The first trending item is a series (mediaType "tv"), and displayTitle and year still
        // give its title and "2020".
        val today = client.trending("all", "day").results.orEmpty()
        assertEquals("Salt & Cedar", today.first().displayTitle)
        assertEquals("tv", today.first().mediaType)
        assertEquals("2020", today.first().year)
        // Movies and TV are asked with the same region and provider string; only the endpoint
        // differs.
        assertEquals(listOf(438631, 900002), client.discoverMovies("US", "8,9,337,15,350").results?.map { it.id })
        assertEquals(listOf(1399), client.discoverTV("US", "8,9,337,15,350").results?.map { it.id })
        assertEquals(listOf(900001), client.nowPlaying("US").results?.map { it.id })
        assertEquals(listOf("Salt & Cedar"), client.onTheAir().results?.map { it.name })
    }

    @Test
    fun peopleAreFoundWithWhatTheyAreKnownForAndTheirCredits() = runBlocking {
        val people = client.searchPerson("ada marlow")
        assertEquals(setOf(15310, 10990), people.map { it.id }.toSet())
        assertEquals(listOf("Dune"), people.first { it.id == 15310 }.knownFor?.map { it.displayTitle })
        assertEquals("Stand-in person for the actor pages.", client.personDetails(15310).biography)
        val credit = client.personCombinedCredits(15310).cast.single()
        assertEquals("2021-09-15" to "Paul", credit.releaseDate to credit.character)
    }

    @Test
    fun outsideIdsAndSeriesSearchesLeadToTmdbIds() = runBlocking {
        assertEquals(900001, client.findByExternalId("tt0000002", "imdb_id").firstTmdbId)
        assertEquals(1399, client.findByExternalId("121361", "tvdb_id").firstTmdbId)
        // A null external id gives a result whose firstTmdbId is null instead of an exception.
        assertNull(client.findByExternalId(null, "imdb_id").firstTmdbId)
        val series = client.searchSeries("salt cedar", null)
        // From the series search results, bestMatch picks 910001 for the title "Salt & Cedar" and
        // the year 2020.
        assertEquals(910001, TMDBSearchResult.bestMatch(series, "Salt & Cedar", 2020)?.id)
        // A query of spaces only gives an empty list.
        assertTrue(client.searchSeries("  ", null).isEmpty())
    }

    @Test
    fun genresLoadSortedAndAFailureIsToldNotThrown() = runBlocking {
        val store = TMDBGenreStore(client, { false }, CoroutineScope(Dispatchers.IO))
        store.fetchGenresIfNeeded()
        assertEquals(listOf("Action", "Adventure", "Comedy", "Drama", "Mystery", "Science Fiction"), store.movieGenres.map { it.name })

        // Through delegation, every other call still goes to client, and only movieGenres throws.
        val down = object : TMDBClientProtocol by client {
            override suspend fun movieGenres(): List<TMDBGenre> = throw java.io.IOException("down")
        }
        val failing = TMDBGenreStore(down, { false }, CoroutineScope(Dispatchers.IO))
        // fetchGenresIfNeeded does not pass the IOException on: the genres stay empty and
        // loadFailure holds a message meant for the user.
        failing.fetchGenresIfNeeded()
        assertTrue(failing.movieGenres.isEmpty())
        assertEquals("ZallaVel couldn't reach its server. Check your connection and try again.", failing.loadFailure)

        // Demo mode never asks the server.
        val demo = TMDBGenreStore(down, { true }, CoroutineScope(Dispatchers.IO))
        demo.fetchGenresIfNeeded()
        // With the demo flag true, the store fills 19 genres even though this client would throw,
        // and records no failure.
        assertEquals(19, demo.movieGenres.size)
        assertNull(demo.loadFailure)
    }
}
