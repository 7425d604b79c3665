package ai.zallavel.core.media

import ai.zallavel.core.media.jellyfin.JellyfinClient
import ai.zallavel.core.media.jellyfin.JellyfinLinkState
import ai.zallavel.core.media.jellyfin.JellyfinSignIn
import ai.zallavel.core.media.jellyfin.SonarrSeriesIds
import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.core.media.mdblist.MDBListService
import ai.zallavel.core.media.plex.PlexConnectionState
import ai.zallavel.core.media.plex.PlexInviteService
import ai.zallavel.core.media.plex.PlexMatchCheck
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The Plex, Jellyfin and MDBList jobs through core.media against the stand-in. */
class MediaJobsTest {
    private val stand = MediaStandIn()

    @AfterTest
    fun stop() = stand.close()

    @Test
    fun `plex PIN sign-in reads the server and answers library lookups, matches and invites`() = runBlocking {
        val plex = stand.plex
        val pin = plex.startAuthentication()
        // Before the PIN is linked, polling reports not yet authenticated.
        assertFalse(plex.checkAuthentication(pin.pinId))
        stand.post("/plextv/link", """{"code": "${pin.pinCode}"}""")
        assertTrue(plex.checkAuthentication(pin.pinId))

        assertEquals(PlexConnectionState.Connected, plex.connectionState.value)
        assertEquals("jordan", plex.user.value?.username)
        assertEquals(listOf("Movies", "TV Shows"), plex.libraries.value.map { it.title })
        // Item counts are keyed by library section key: section 1 holds two items and section 2
        // holds one.
        assertEquals(mapOf("1" to 2, "2" to 1), plex.libraryItemCounts.value)
        assertTrue(stand.activeServer.current is ActiveMediaServer.Plex)
        // After sign-in, the token sync can map TMDB id 603 to Plex rating key 10.
        assertEquals("10", stand.tokenSync.ratingKey(603))

        // Inception has no TMDB Guid yet: found by its file, then matched to TMDB through Fix Match.
        assertTrue(plex.isMovieInPlex("Inception", 2010, 27205, "Inception (2010).mkv").found)
        // The first correction rematches item 11 to the TMDB guid; the second call finds nothing
        // to change.
        assertEquals(PlexMatchCheck.Outcome.Corrected("plex://movie/27205"), plex.correctMatch("11", 27205, 2010))
        assertEquals(PlexMatchCheck.Outcome.AlreadyCorrect, plex.correctMatch("11", 27205, 2010))
        assertEquals("22", plex.isEpisodeInPlex("Breaking Bad", 2008, 1396, 1, 2).ratingKey)
        assertFalse(plex.isEpisodeInPlex("Breaking Bad", 2008, 1396, 3, 1).found)

        // The scan goes to the section that holds the path and is limited to the file's folder:
        // the file name is dropped, and the section is 2, the TV library.
        plex.scanLibraryContaining("/media/tv/Breaking Bad/Season 01/Breaking Bad S01E03.mkv")
        val scan = stand.state().getJSONArray("scans").getJSONObject(0)
        assertEquals("2", scan.getString("section"))
        assertEquals("/media/tv/Breaking Bad/Season 01", scan.getString("path"))

        val invites = PlexInviteService(plex, stand.transport, stand.clientIdentifier, "Windows")
        invites.inviteFriend("member@example.com")
        assertTrue(invites.revokeLibraryShare("member@example.com"))
        // Revoking a second time finds no share and returns false.
        assertFalse(invites.revokeLibraryShare("member@example.com"))
    }

    @Test
    fun `jellyfin sign-in makes an app key, indexes the library and is revoked on disconnect`() = runBlocking {
        val root = "${stand.url}/jellyfin"
        val signIn = JellyfinSignIn(stand.http, stand.keychain, stand.connections)
        // A wrong password surfaces as MediaHttpException rather than a failed result.
        assertFailsWith<MediaHttpException> { signIn.run(root, "admin", "wrong") }
        val result = signIn.run(root, "admin", "secret")
        assertEquals(listOf("Movies", "Shows"), result.libraryNames)
        val config = result.connection.config
        // A successful sign-in also stores the connection as the current one.
        assertEquals(config, stand.connections.current?.config)
        assertEquals(0, stand.state().getJSONObject("jf").getInt("sessions"), "the password session is logged out")

        val client = JellyfinClient(config.baseUrl, config.serverId, stand.http, stand.keychain)
        val report = client.readOnlyReport()
        assertFalse(report.isReadOnly)
        // The flags are in library order: Movies does not write beside media, while Shows does.
        assertEquals(listOf(false, true), report.libraries.map { it.writesBesideMedia })
        assertEquals(JellyfinLinkState.Connected, JellyfinLinkState.check(client))

        // Sonarr knows the show's folder under another TMDB id: its match wins and counts as a disagreement.
        stand.activeServer.set(ActiveMediaServer.Jellyfin(config))
        stand.sonarrSeries = listOf(SonarrSeriesIds("/media/tv/Breaking Bad/", 9999, 81189))
        stand.jellyfinLibrary.refresh()
        val status = stand.jellyfinLibrary.status.value
        // Movies, series, episodes, unnumbered items and disagreements are each counted once here.
        assertEquals(listOf(1, 1, 1, 1, 1), listOf(status.movies, status.series, status.episodes, status.unnumbered, status.disagreements))
        // The series is keyed by the Sonarr TMDB id 9999, which won the disagreement, and not by
        // the id Jellyfin holds.
        assertEquals("s1", stand.libraryKeys.itemKey(9999))
        assertEquals("m1", stand.libraryKeys.jellyfinItemId(603, isMovie = true))
        // The series with TMDB id 9999 has exactly season 1 episode 1 in the library.
        assertEquals(listOf(1 to 1), stand.jellyfinLibrary.episodesInLibrary(9999))

        assertTrue(signIn.disconnect(result.connection))
        assertEquals(null, stand.connections.current)
        stand.keychain.setToken(config.serverId, "revoked")
        assertEquals(JellyfinLinkState.SignInExpired, JellyfinLinkState.check(client))
    }

    @Test
    fun `mdblist sync adds list titles to the arrs, skipping present and dismissed ones and held-back failures`() = runBlocking {
        val settings = MediaStandIn.settingsStore()
        // A TVDB-keyed dismissal of the form "tvdb:<tvdbId>:<type>" blocks that series whatever
        // its TMDB id.
        val dismissed = mutableSetOf("tvdb:121361:series")
        // Records each addition credited to a list source as "<tmdbId>:<type>:<source>".
        val attributed = mutableListOf<String>()
        val dismissals = object : SyncDismissals {
            override fun isSyncItemDismissed(tmdbId: Int, mediaType: String) = "$tmdbId:$mediaType" in dismissed
            override fun isSyncItemDismissedByTvdb(tvdbId: Int, mediaType: String) = "tvdb:$tvdbId:$mediaType" in dismissed
            override fun recordSourceAttribution(tmdbId: Int, mediaType: String, source: String) { attributed += "$tmdbId:$mediaType:$source" }
        }
        // Collects the Sonarr ids whose episodes the service asks to unmonitor after a series add.
        val unmonitored = mutableListOf<Int>()
        val service = MDBListService(
            stand.http, MediaStandIn.memorySecure(), settings, dismissals, SyncAddFailureMemory(stand.defaults),
            object : EpisodeUnmonitor {
                override suspend fun unmonitorEpisodesAlreadyInLibrary(title: String?, year: Int?, tmdbId: Int, sonarrId: Int) { unmonitored += sonarrId }
            },
            stand.scope, baseUrl = "${stand.url}/mdblist",
        )
        // An unknown key raises MediaHttpException, and a known key answers with the account's
        // user name.
        assertFailsWith<MediaHttpException> { service.testConnection("bad") }
        assertEquals("listfan", service.testConnection("mdb-key"))
        assertEquals(listOf(7), service.fetchUserLists("mdb-key").map { it.id })
        service.saveApiKey("mdb-key", "c1")
        service.setMdblistConnection(MDBListConnection("c1", isConnected = true))

        // Radarr already holds 603 and refuses 27205, so the sync only attempts 27205 and records
        // it as a failure.
        val arr = FakeArr(movies = mutableSetOf(603), failMovie = 27205)
        // Any show without a TMDB id resolves to 1399 through this matcher.
        val matcher = object : TmdbSeriesMatcher { override suspend fun bestSeriesMatchId(title: String?, year: Int?) = 1399 }
        val first = service.syncListsToArr(service.mdblistConnection!!, arr, matcher)!!
        assertEquals(listOf(27205), arr.movieAttempts)
        assertEquals(listOf(1396), arr.seriesAdded, "Game of Thrones is dismissed by its TVDB id")
        // 7001 is the id FakeArr returned for its first added series, 7000 plus one.
        assertEquals(listOf(7001), unmonitored)
        assertEquals(listOf("1396:series:mdblist"), attributed)
        assertEquals(1, first.errors.size)
        // Two movies counted on the lists: 603, already present, and 27205, which failed.
        assertEquals(2, service.mdblistConnection?.lastSyncTotalMovies)

        dismissed.clear()
        service.syncListsToArr(service.mdblistConnection!!, arr, matcher)
        // The second sync does not retry 27205, because SyncAddFailureMemory still holds it back
        // within its first day.
        assertEquals(listOf(27205), arr.movieAttempts, "the failed movie is held back")
        // Once the dismissal is cleared, the series with no TMDB id is resolved by the matcher and
        // added as 1399.
        assertEquals(listOf(1396, 1399), arr.seriesAdded, "a show without a TMDB id goes through the matcher")
    }

    /**
     * Records every add attempt, including refused ones, and returns Sonarr ids of 7000 plus the
     * count of series added so far.
     */
    private class FakeArr(val movies: MutableSet<Int>, val failMovie: Int) : ListSyncArr {
        val movieAttempts = mutableListOf<Int>()
        val seriesAdded = mutableListOf<Int>()
        private val seriesTvdb = mutableSetOf<Int>()
        override fun radarrReady() = true
        override fun sonarrReady() = true
        override suspend fun fetchAllMovieTmdbIds() = movies.toSet()
        override suspend fun fetchAllSeriesTvdbIds() = seriesTvdb.toSet()
        override suspend fun addMovie(tmdbId: Int) {
            movieAttempts += tmdbId
            // The attempt is recorded before the throw, so movieAttempts lists refused movies too;
            // movies only grows on success.
            if (tmdbId == failMovie) throw IllegalStateException("Radarr refused")
            movies += tmdbId
        }
        override suspend fun detectAnime(tmdbId: Int) = false
        override suspend fun addSeries(tmdbId: Int, tvdbId: Int, isAnime: Boolean, expectedTitle: String?): Int {
            seriesAdded += tmdbId
            // Added TVDB ids feed fetchAllSeriesTvdbIds, so a series added in one sync counts as
            // present in the next.
            seriesTvdb += tvdbId
            return 7000 + seriesAdded.size
        }
    }
}
