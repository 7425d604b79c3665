/*
 * Runs the renamer engine and the coordinator against a TMDB catalogue reached through install's
 * transport, using real files in a temp folder. Each coordinator test starts the coordinator, adds
 * files or a folder, and polls its state flows until rows appear and processing ends. It then
 * applies, undoes, redoes or changes the duplicate policy, and checks the files on disk. The
 * coordinator runs in its own supervised scope on Dispatchers.Default, which is cancelled in
 * finally so its coroutines stop when a test ends, even a failing one.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.net.offlineSettings
import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.MemoryStore
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.net.ProxyClient
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.StandIn
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.secure.SealedSecureStore
import ai.zallavel.core.settings.DuplicateFileHandlingPolicy
import ai.zallavel.core.settings.SettingsKeys
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.startup.LoginItem
import ai.zallavel.core.tmdb.TMDBClient
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The engine and coordinator against the stand-in server's TMDB catalogue ("Dune", 2021). */
class RenamerFlowTest {
    private val install = StandIn.install()
    private val tmdb = TMDBClient(ProxyClient(install.http, install.transport, "", "PC"))
    /**
     * The first duplicate check in anExistingNameIsHandledByTheDuplicatePolicy relies on these
     * defaults giving replace-if-larger.
     */
    private val settings = offlineSettings(MemoryStore(), ApiKeyStore(SealedSecureStore(MemoryStore(), StandIn.PlainSealer)))
    private val engine = AppRenamerEngine(tmdb, null, settings, Mp4AssetProbe())
    private val dir = Files.createTempDirectory("rename-flow").toFile()

    /**
     * Writes the file's own name as its content, so each file's size equals its name's length:
     * "Dune.2021.mkv" is 13 bytes. The duplicate test compares these sizes.
     */
    private fun file(name: String) = File(dir, name).apply { writeText(name) }

    private fun coordinatorIn(scope: CoroutineScope) = RenamerCoordinator(
        engine, settings, StatisticsStore(MemoryStore()), scope,
        object : RenamePasteboard { override fun setString(string: String) {} },
        object : FileRevealer { override fun activateFileViewerSelecting(files: List<File>) {} },
    )

    private suspend fun RenamerCoordinator.addAndWait(vararg names: String) {
        start()
        add(names.map(::file))
        // Both conditions are needed, because processing can be false before any row exists, and
        // rows can exist while work is still running.
        withTimeout(10_000) { while (beforeAfter.value.size < names.size || processing.value) delay(20) }
    }

    @Test
    fun aSeriesFileIsMatchedOnTmdbAndNamedWithItsEpisodeTitle() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val coordinator = coordinatorIn(scope)
        try {
            coordinator.addAndWait("Salt.and.Cedar.S01E02.mkv")
            // The episode title Ribs and the "&" spelling come from the matched TMDB entry, not
            // from the file name.
            assertEquals("Salt & Cedar - S01E02 - Ribs.mkv", coordinator.beforeAfter.value.single().afterURL?.name)
            assertEquals(910001, coordinator.results.value.single().getOrThrow().match?.id)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun applyingTheSelectionClearsItSoTheNextSelectionApplies() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val coordinator = coordinatorIn(scope)
        try {
            coordinator.addAndWait("Dune.2021.mkv", "Quiet.Orbit.2022.mkv")
            val rows = coordinator.beforeAfter.value
            // The indices come from the snapshot taken before applying, and the second selection
            // reuses it. Applying therefore must not reorder or drop rows.
            coordinator.selectedIndices.value = setOf(rows.indexOfFirst { it.beforeURL.name == "Dune.2021.mkv" })
            coordinator.applySelected()
            assertTrue(coordinator.selectedIndices.value.isEmpty())

            coordinator.selectedIndices.value = setOf(rows.indexOfFirst { it.beforeURL.name == "Quiet.Orbit.2022.mkv" })
            coordinator.applySelected()
            assertTrue(File(dir, "Dune (2021).mkv").exists() && File(dir, "Quiet Orbit (2022).mkv").exists())
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun engineNamesFilesFromTmdbAndTheTemplates() = runBlocking {
        settings.movieFilenameTemplate = "{Title} ({Year}) [{Resolution} {Source}]"
        val files = listOf("Dune.2021.2160p.WEB-DL.DDP5.1.HDR.x265-GRP.mkv", "Kill.Jackie.S01E07.720p.mkv", "Nothing.Here.2020.mkv")
            .map { RenamerInputFile(file(it), dir) }
        // process emits one Result per input, in input order. A file with no match arrives as a
        // failure, not as a missing entry.
        val results = engine.process(files).toList().map { it.result }
        // The template's [{Resolution} {Source}] takes 2160p and WEB-DL. HDR, x265 and DDP5.1 have
        // no token in the template and do not appear.
        assertEquals("Dune (2021) [2160p WEB-DL].mkv", results[0].getOrThrow().newURL.name)
        assertEquals(438631, results[0].getOrThrow().match?.id)
        assertEquals("Kill Jackie - S01E07.mkv", results[1].getOrThrow().newURL.name)
        // Nothing.Here has no catalogue match, so it fails with NoSuchElementException.
        assertTrue(results[2].exceptionOrNull() is NoSuchElementException)
    }

    @Test
    fun coordinatorAppliesUndoesAndRedoes() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val coordinator = RenamerCoordinator(
            engine, settings, StatisticsStore(MemoryStore()), scope,
            object : RenamePasteboard { override fun setString(string: String) {} },
            object : FileRevealer { override fun activateFileViewerSelecting(files: List<File>) {} },
        )
        try {
            val original = file("Dune.2021.1080p.BluRay.x264-GRP.mkv")
            file("Dune.2021.sample.mkv") // a skip keyword: not taken in
            coordinator.start()
            // Handing over the folder takes in the files inside it, leaving one row once the
            // sample is skipped.
            coordinator.add(listOf(dir))
            withTimeout(10_000) { while (coordinator.beforeAfter.value.isEmpty() || coordinator.processing.value) delay(20) }
            assertEquals(1, coordinator.beforeAfter.value.size)

            // Nothing is selected, yet the one row is renamed.
            coordinator.applySelected()
            val renamed = File(dir, "Dune (2021).mkv")
            assertTrue(renamed.exists() && !original.exists())
            assertEquals(ProcessingState.completed, coordinator.beforeAfter.value.single().state)

            coordinator.undoLast()
            assertTrue(original.exists() && !renamed.exists())
            // Undo moves the file back and returns the row to ready, so it can be applied again.
            assertEquals(ProcessingState.ready, coordinator.beforeAfter.value.single().state)

            coordinator.redo()
            assertTrue(renamed.exists() && !original.exists())
            // Undo followed by redo leaves one history record, not two.
            assertEquals(1, coordinator.history.records.value.size)

            // A file that can't go back keeps its batch for a later undo, and its row says why.
            original.writeText("in the way")
            coordinator.undoLast()
            assertTrue(renamed.exists())
            assertEquals(1, coordinator.history.records.value.size)
            assertTrue(coordinator.beforeAfter.value.single().message.startsWith("Could not be moved back"))
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun anExistingNameIsHandledByTheDuplicatePolicy() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val coordinator = RenamerCoordinator(
            engine, settings, StatisticsStore(MemoryStore()), scope,
            object : RenamePasteboard { override fun setString(string: String) {} },
            object : FileRevealer { override fun activateFileViewerSelecting(files: List<File>) {} },
        )
        try {
            // This file holds 41 bytes, against the 13-byte Dune.2021.mkv. The existing file also
            // gets a row of its own, which is why the test waits for two rows.
            File(dir, "Dune (2021).mkv").writeText("an existing, much larger copy of the film")
            file("Dune.2021.mkv")
            coordinator.start()
            coordinator.add(listOf(dir))
            withTimeout(10_000) { while (coordinator.beforeAfter.value.size < 2 || coordinator.processing.value) delay(20) }
            val row = coordinator.beforeAfter.value.indexOfFirst { it.beforeURL.name == "Dune.2021.mkv" }
            coordinator.selectedIndices.value = setOf(row)

            // Replace-if-larger keeps the larger file already there.
            coordinator.applySelected()
            // The apply fails because the 13-byte file is the smaller one, and the source stays
            // where it was.
            assertEquals(BeforeAfterOutcome.failed, coordinator.beforeAfter.value[row].outcome)
            assertTrue(File(dir, "Dune.2021.mkv").exists())

            // Under keep-both, the row is removed and the file is added again so it is processed
            // under the new policy. The copy is then numbered (2) beside the existing name.
            settings.setString(SettingsKeys.duplicateFilePolicy, DuplicateFileHandlingPolicy.KEEP_BOTH.name)
            coordinator.removeItem(row)
            coordinator.add(listOf(File(dir, "Dune.2021.mkv")))
            withTimeout(10_000) { while (coordinator.beforeAfter.value.none { it.beforeURL.name == "Dune.2021.mkv" } || coordinator.processing.value) delay(20) }
            coordinator.selectedIndices.value = setOf(coordinator.beforeAfter.value.indexOfFirst { it.beforeURL.name == "Dune.2021.mkv" })
            coordinator.applySelected()
            assertTrue(File(dir, "Dune (2021) (2).mkv").exists())

            // The same title in another container is a duplicate too: the larger file stays.
            settings.setString(SettingsKeys.duplicateFilePolicy, DuplicateFileHandlingPolicy.REPLACE_IF_LARGER.name)
            // This file holds 5 bytes, against the 20-byte Quiet.Orbit.2022.mkv. The mkv therefore
            // takes the name and the mp4 is removed.
            File(dir, "Quiet Orbit (2022).mp4").writeText("small")
            coordinator.add(listOf(file("Quiet.Orbit.2022.mkv")))
            withTimeout(10_000) { while (coordinator.beforeAfter.value.none { it.beforeURL.name == "Quiet.Orbit.2022.mkv" } || coordinator.processing.value) delay(20) }
            coordinator.selectedIndices.value = setOf(coordinator.beforeAfter.value.indexOfFirst { it.beforeURL.name == "Quiet.Orbit.2022.mkv" })
            coordinator.applySelected()
            assertTrue(File(dir, "Quiet Orbit (2022).mkv").exists() && !File(dir, "Quiet Orbit (2022).mp4").exists())
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun anUnreachableServiceIsRetriedAfterACountdown() = runBlocking {
        // A local address where the test expects nothing to answer, so every TMDB lookup fails to
        // connect.
        val http = OrgoHttp("http://127.0.0.1:9")
        val identity = InstallIdentity(MemoryStore())
        val auth = AuthRepository(http, identity, TokenStore(MemoryStore(), StandIn.PlainSealer), "", AccountStore(MemoryStore(), StandIn.PlainSealer), "test")
        val offline = AppRenamerEngine(TMDBClient(ProxyClient(http, ServerTransport(http, auth), "", "PC")), null, settings, Mp4AssetProbe())
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val coordinator = RenamerCoordinator(
            offline, settings, StatisticsStore(MemoryStore()), scope,
            object : RenamePasteboard { override fun setString(string: String) {} },
            object : FileRevealer { override fun activateFileViewerSelecting(files: List<File>) {} },
        )
        try {
            coordinator.start()
            coordinator.add(listOf(file("Dune.2021.mkv")))
            // Reaching the retry state can take a while, hence the 20-second limit.
            withTimeout(20_000) { while (!coordinator.isAwaitingRetry.value) delay(20) }
            assertEquals(RenamerCoordinator.SERVICE_UNAVAILABLE, coordinator.beforeAfter.value.single().message)
            // The countdown must already be running, at some value between 1 and RETRY_SECONDS.
            assertTrue(coordinator.retryCountdownSeconds.value in 1..RenamerCoordinator.RETRY_SECONDS)
            coordinator.cancelRetry()
            // Cancelling clears the waiting state at once.
            assertFalse(coordinator.isAwaitingRetry.value)
        } finally {
            scope.cancel()
        }
    }
}
