/*
 * Tests DetailViewModel for a movie, a series and an unknown id, calling load() and joining its
 * job. Details come from TMDBClient over StandIn. Title logos come from a local HttpServer whose
 * address goes into the ORGO_TMDB_IMAGE_BASE_URL system property, and that server records every
 * path asked for. All view models in a test share one temp directory for details and logos, which
 * lets the second movie view model show details and a logo after its client fails. The Plex source
 * resolves nothing, and the decoder always reports an aspect ratio of 4.0.
 */
package ai.zallavel.core.viewmodels

import ai.zallavel.core.net.ProxyClient
import ai.zallavel.core.net.StandIn
import ai.zallavel.core.tmdb.TMDBClient
import ai.zallavel.core.tmdb.TMDBClientProtocol
import ai.zallavel.core.tmdb.TMDBDetailCache
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBMovieDetails
import ai.zallavel.core.tmdb.TMDBSearchResult
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/** The detail page's view model against the stand-in server, with logos from a local image host. */
class DetailViewModelTest {
    private val install = StandIn.install()
    private val client = TMDBClient(ProxyClient(install.http, install.transport, "", "PC"))
    private val logoRequests = mutableListOf<String>()
    private val images = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The body is a real 40x10 PNG, so it is a valid image file; the decoder below returns 4.0
        // whatever the size.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 10, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        // Any path is answered with the same PNG, and each path is logged so the test can count
        // logo fetches.
        createContext("/") { ex ->
            logoRequests += ex.requestURI.path
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        start()
    }
    private val dir = Files.createTempDirectory("detail").toFile()
    /**
     * Both calls return null, so no Plex server or rating key is ever available.
     */
    private val noPlex = object : PlexClearLogoSource {
        override fun ratingKey(tmdbId: Int): String? = null
        override suspend fun ensureServerResolved(): PlexServerRef? = null
    }
    private val decoder = object : TitleLogoDecoder {
        override fun make(bytes: ByteArray) = TitleLogo(bytes, 4.0)
    }

    init {
        // This runs in init, after images has started, so the port is already known when the base
        // URL is set.
        System.setProperty("ORGO_TMDB_IMAGE_BASE_URL", "http://127.0.0.1:${images.address.port}/t/p")
    }

    /**
     * Stops the image server after each test so its port is released.
     */
    @AfterTest
    fun stop() = images.stop(0)

    /**
     * Each call makes a new view model with its own IO scope but the same details and logos
     * directories, so what one load stored the next can read.
     */
    private fun viewModel(result: TMDBSearchResult, tmdb: TMDBClientProtocol = client) = DetailViewModel(
        DetailSource.SearchResult(result), tmdb, kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO),
        TMDBDetailCache(File(dir, "details")), TitleLogoStore(File(dir, "logos"), decoder, OkHttpClient()), noPlex, OkHttpClient(),
    )

    @Test
    fun aMovieLoadsItsDetailsCollectionReviewsRatingsAndEnglishLogo() = runBlocking {
        val vm = viewModel(TMDBSearchResult(438631, "Dune", "2021"))
        vm.load().join()
        assertEquals(listOf("2021", "2h 35m"), vm.metadataParts.map { it.text })
        assertEquals("Science Fiction, Adventure", vm.genreString)
        assertEquals(listOf("Ada Marlow", "Ben Okafor"), vm.cast.map { it.name })
        assertEquals(listOf("Official Trailer"), vm.trailers.map { it.name })
        assertEquals("Dune Collection" to listOf(900004), vm.collectionName.value to vm.collectionParts.value.map { it.id })
        assertEquals(listOf("quietreader", "filmnotes"), vm.reviews.value.map { it.reviewAuthor })
        assertFalse(vm.hasMoreReviews.value)
        // The IMDb, Rotten Tomatoes and Metacritic values are read from externalRatings.
        // ratingsPending is false once they have arrived.
        assertEquals(listOf(8.0, 83.0, 74.0), vm.externalRatings.value!!.let { listOf(it.imdb, it.rottenTomatoes, it.metacritic) })
        assertFalse(vm.ratingsPending)
        assertEquals(7.1, vm.tmdbRating)
        // Only the English logo path is asked for, and only once.
        assertEquals(listOf("/t/p/w500/stub-438631-logo-en.png"), logoRequests)
        assertEquals(4.0, vm.titleLogo.value?.aspectRatio)

        // Offline later: the kept details and logo show, with no page-level spinner.
        val offline = object : TMDBClientProtocol by client {
            override suspend fun movieDetails(id: Int): TMDBMovieDetails = throw IOException("offline")
        }
        val again = viewModel(TMDBSearchResult(438631, "Dune", "2021"), offline)
        again.load().join()
        assertTrue(again.hasDetails)
        assertEquals("Dune", again.plainTitle)
        // The failure is reported as OFFLINE while the kept details still show, and
        // isLoadingDetails ends false.
        assertEquals(DetailsLoadFailure.OFFLINE, again.detailsLoadFailure.value)
        assertFalse(again.isLoadingDetails.value)
        assertEquals(4.0, again.titleLogo.value?.aspectRatio)
        // There is still a single logo request, because the second view model read the logo from
        // the shared logos directory.
        assertEquals(1, logoRequests.size)
    }

    @Test
    fun aSeriesShowsItsSeasonsAndAnUnknownTitleCantBeRetried() = runBlocking {
        val series = viewModel(TMDBSearchResult(1399, "Game of Thrones", "2011", mediaType = TMDBMediaKind.SERIES))
        series.load().join()
        // For a series, the second metadata part is the season count instead of a runtime.
        assertEquals(listOf("2011", "2 Seasons"), series.metadataParts.map { it.text })
        assertEquals(listOf(1, 2), series.seasons.map { it.seasonNumber })
        // A series gets no external ratings, yet externalRatingsSettled is true so nothing waits
        // on them. With no logo found, titleLogoResolved is true and titleLogo stays null.
        assertNull(series.externalRatings.value)
        assertTrue(series.externalRatingsSettled.value)
        assertFalse(series.showsHero)
        assertTrue(series.titleLogoResolved.value)
        assertNull(series.titleLogo.value)

        // Id 5 is not in the catalogue, so the load ends in NOT_FOUND, whose canRetry is false.
        // plainTitle still comes from the search result.
        val unknown = viewModel(TMDBSearchResult(5, "Nothing", null))
        unknown.load().join()
        assertEquals(DetailsLoadFailure.NOT_FOUND, unknown.detailsLoadFailure.value)
        assertFalse(unknown.detailsLoadFailure.value!!.canRetry)
        assertFalse(unknown.hasDetails)
        assertEquals("Nothing", unknown.plainTitle)
    }
}
