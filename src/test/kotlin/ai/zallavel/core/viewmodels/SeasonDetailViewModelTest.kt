/*
 * Tests SeasonDetailViewModel for season 1 of series 1399, with every outside source supplied
 * through mutable fields: pipeline events, the Plex episode index, the kept index, the library's
 * TV ids, sign-in state and the clock. Each test changes those fields between calls to
 * loadEpisodes, loadPlexEpisodeTags or loadSearchingState, then reads the resulting state values.
 * A single MemoryStore is shared by every view model in a test and carries searching marks from
 * one to the next. Only fetchForWatchlistItem returns events.
 */
package ai.zallavel.core.viewmodels

import ai.zallavel.core.net.MemoryStore
import ai.zallavel.core.net.ProxyClient
import ai.zallavel.core.net.StandIn
import ai.zallavel.core.tmdb.TMDBClient
import ai.zallavel.core.viewmodels.SeasonEventPhase.IN_FLIGHT
import ai.zallavel.core.viewmodels.SeasonEventPhase.ORGANIZED
import ai.zallavel.core.viewmodels.SeasonEventPhase.UNAVAILABLE
import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** A season of the stand-in's "Game of Thrones" (1399), with its pipeline events and Plex index faked. */
class SeasonDetailViewModelTest {
    private val install = StandIn.install()
    private val client = TMDBClient(ProxyClient(install.http, install.transport, "", "PC"))
    private val t0 = Instant.parse("2024-01-01T00:00:00Z")
    private var now = t0
    private val kv = MemoryStore()
    private var plexIndex = emptyMap<String, String>()
    private var libraryIds = setOf(1399)
    private var signedIn = true
    /**
     * Backing map for the PlexEpisodeIndexStore below; the tests read it directly to see what was
     * kept or removed.
     */
    private val keptIndex = mutableMapOf<Int, Map<String, String>>()

    /**
     * Builds an event at t0 plus the given minutes, with an optional rating key and view count.
     */
    private fun event(id: String, minutes: Long, tag: String, phase: SeasonEventPhase, key: String? = null, views: Int? = null) =
        SeasonPipelineEvent(id, t0.plusSeconds(minutes * 60), tag, null, phase, key, views)

    private val events = object : SeasonPipelineEventSource {
        // The events are out of time order, so the latest event per tag has to be chosen by
        // timestamp. S01E03 is ORGANIZED at minute 0 and UNAVAILABLE at minute 5: removed, yet
        // still counted as ever organized. S01E01 carries rk1 and two views, which makes it the
        // only watched tag. S02E01 belongs to another season.
        override suspend fun fetchForWatchlistItem(itemId: String) = listOf(
            event("4", 5, "S01E03", UNAVAILABLE),
            event("1", 0, "S01E01", ORGANIZED, key = "rk1", views = 2),
            event("2", 0, "S01E02", IN_FLIGHT),
            event("3", 0, "S01E03", ORGANIZED),
            event("5", 0, "S02E01", ORGANIZED),
        )

        override suspend fun fetchByTmdbId(tmdbId: Int) = emptyList<SeasonPipelineEvent>()
    }

    private fun viewModel() = SeasonDetailViewModel(
        1399, "Game of Thrones", 1, "Season 1", null, "w1", null, client, CoroutineScope(Dispatchers.IO), kv, events,
        object : PlexEpisodeIndexStore {
            override fun ratingKeys(tmdbId: Int) = keptIndex[tmdbId]
            override fun store(ratingKeys: Map<String, String>, tmdbId: Int) { keptIndex[tmdbId] = ratingKeys }
            override fun remove(tmdbId: Int) { keptIndex.remove(tmdbId) }
        },
        object : PlexEpisodeIndexFetcher {
            override suspend fun fetchEpisodeIndex(seriesId: Int, seriesTitle: String, episodeRatingKeyHints: List<String>) = plexIndex
        },
        object : PlexLibraryTvIds {
            override suspend fun tvTmdbIds() = libraryIds
        },
        { signedIn },
        { now },
    )

    @Test
    fun episodesLoadAndTheirStateFollowsTheLatestEvent() = runBlocking {
        val vm = viewModel()
        vm.loadEpisodes()
        assertEquals(listOf("Winter Is Coming", "The Kingsroad", "Lord Snow"), vm.episodes.value.map { it.name })
        // Every episode of this season has aired, and air dates are formatted like "Apr 1, 2011".
        assertTrue(vm.episodes.value.all(vm::episodeHasAired))
        assertEquals("Apr 1, 2011", vm.formatAirDate(vm.episodes.value.first().airDate!!))

        vm.loadPlexEpisodeTags()
        // With an empty Plex index, the events decide. Only S01E01's latest event is ORGANIZED;
        // S01E02 is in flight, and S01E03's latest event is UNAVAILABLE.
        assertEquals(listOf(true, false, false), listOf("S01E01", "S01E02", "S01E03").map { vm.isEpisodeInPlex(it, true) })
        assertEquals(setOf("S01E02"), vm.inFlightEpisodeTags.value)
        assertEquals(setOf("S01E03"), vm.removedEpisodeTags.value)
        assertEquals(setOf("S01E01", "S01E03"), vm.everOrganizedEpisodeTags.value)
        assertEquals(setOf("S01E01"), vm.watchedEpisodeTags.value)
        assertEquals(mapOf("S01E01" to "rk1"), vm.plexEpisodeRatingKeys.value)
    }

    @Test
    fun aFreshPlexIndexAloneDecidesAndLeavesWithTheShow() = runBlocking {
        val vm = viewModel()
        // A non-empty index now decides on its own. S01E03 is in Plex despite its UNAVAILABLE
        // event, and S01E01 is out despite its ORGANIZED one. Rating keys merge the event's rk1
        // with the index's rk3 and drop season 2's rk9. The index is kept under 1399.
        plexIndex = mapOf("S01E03" to "rk3", "S02E01" to "rk9")
        vm.loadPlexEpisodeTags()
        assertTrue(vm.hasAuthoritativeEpisodeList.value)
        assertEquals(listOf(false, true), listOf("S01E01", "S01E03").map { vm.isEpisodeInPlex(it, true) })
        assertEquals(mapOf("S01E01" to "rk1", "S01E03" to "rk3"), vm.plexEpisodeRatingKeys.value)
        assertEquals(plexIndex, keptIndex[1399])

        // Plex can't answer now: the kept index counts, beside the events.
        plexIndex = emptyMap()
        // With an empty fetch, the kept index is used but does not count as authoritative. The
        // tags are S01E01 from the events plus S01E03 from the kept index.
        vm.loadPlexEpisodeTags()
        assertFalse(vm.hasAuthoritativeEpisodeList.value)
        assertEquals(setOf("S01E01", "S01E03"), vm.plexEpisodeTags.value)

        // Once 1399 is gone from the library's TV ids, the kept index is removed and the show no
        // longer counts as in Plex.
        libraryIds = emptySet()
        vm.loadPlexEpisodeTags()
        assertNull(keptIndex[1399])
        assertFalse(vm.showLevelInPlex.value)
    }

    @Test
    fun signedOutWithNothingPerEpisodeAnAiredEpisodeOfAShowInPlexCounts() = runBlocking {
        // When signed out, pipeline events are not loaded. With the show in the library, an
        // episode then counts as in Plex only because it has aired.
        signedIn = false
        val vm = viewModel()
        vm.loadPlexEpisodeTags()
        assertFalse(vm.pipelineEventsLoaded.value)
        assertTrue(vm.isEpisodeInPlex("S01E02", hasAired = true))
        assertFalse(vm.isEpisodeInPlex("S01E02", hasAired = false))
    }

    @Test
    fun aSearchIsRememberedForAnHourOrUntilTheEpisodeMovesOn() = runBlocking {
        // Each mark is made by its own view model; the shared MemoryStore carries both to later.
        viewModel().markSearching("S01E02")
        viewModel().markSearching("S01E01")
        val later = viewModel()
        // At 59 minutes after t0, both marks made at t0 are still within the hour.
        now = t0.plus(Duration.ofMinutes(59))
        later.loadSearchingState()
        assertEquals(setOf("S01E01", "S01E02"), later.searchingEpisodeTags.value)

        // After the events load, both episodes have moved on (S01E01 organized, S01E02 in flight),
        // so their marks are dropped.
        later.loadPlexEpisodeTags()
        later.loadSearchingState()
        assertEquals(emptySet(), later.searchingEpisodeTags.value)

        viewModel().markSearching("S01E03")
        // The S01E03 mark was made at minute 59, and it is read at minute 120, 61 minutes later,
        // which is past the hour, so it no longer counts.
        now = t0.plus(Duration.ofMinutes(59 + 61))
        val muchLater = viewModel().apply { loadSearchingState() }
        assertFalse(muchLater.isSearching("S01E03"))
    }
}
