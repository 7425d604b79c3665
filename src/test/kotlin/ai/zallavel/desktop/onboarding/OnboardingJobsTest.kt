/*
 * Runs the onboarding wizard's page rules, library folder seeding, bundled indexers and stack
 * installers against temp folders instead of a UI. Page order comes from walking nextPage from the
 * first page shown. The install tests build a StackSetupModel, choose per service, start fetching
 * and installing in the test's own coroutine scope, and watch its flags. One test starts a Python
 * release feed script, points ReleaseFeed at it through a system property, and reads canContinue
 * through snapshotFlow as a composition would.
 */
package ai.zallavel.desktop.onboarding

import ai.zallavel.core.net.offlineSettings
import ai.zallavel.core.arr.ProwlarrAppLinker
import ai.zallavel.core.arr.ProwlarrService
import ai.zallavel.core.arr.RadarrService
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.arr.TrashGuidesService
import ai.zallavel.core.arr.memoryKeys
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.startup.LoginItem
import ai.zallavel.desktop.AccountState
import ai.zallavel.desktop.integrations.ArrConnections
import ai.zallavel.desktop.integrations.ArrUiDeps
import ai.zallavel.desktop.signin.AccountConfig
import ai.zallavel.desktop.stack.ArrInstaller
import ai.zallavel.desktop.stack.ElevatedInstaller
import ai.zallavel.desktop.stack.FilePin
import ai.zallavel.desktop.stack.ReleaseFeed
import ai.zallavel.desktop.stack.SetupPath
import ai.zallavel.desktop.stack.StackChoice
import ai.zallavel.desktop.stack.StackInstallers
import ai.zallavel.desktop.stack.StackJournal
import ai.zallavel.desktop.stack.StackRollback
import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.stack.StackSetupModel
import ai.zallavel.desktop.stack.StarterIndexer
import ai.zallavel.desktop.storage.FileKeyValueStore
import java.io.File
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import java.nio.file.Files
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The onboarding and stack-setup jobs, through the wizard's own rules and installers. */
class OnboardingJobsTest {

    /**
     * Gives a fresh temp directory on each call, so tests never see each other's files.
     */
    private fun temp(name: String) = Files.createTempDirectory(name).toFile()

    /** The pages one run visits, from its first shown page, following Continue. */
    private fun run(stackSetup: Boolean, account: AccountState, stack: StackSetupModel): List<OnboardingPage> =
        generateSequence(OnboardingPage.entries.first { it.shown(stackSetup, true, account, stack) }) {
            nextPage(it, stackSetup, true, account, stack)
        }.toList()

    @Test
    fun theWizardVisitsOnlyThePagesTheChosenPathNeeds() {
        // Google sign-in is on offer, so the Account page is shown.
        val offered = AccountState(config = AccountConfig(google = true, apple = false))
        val stack = StackSetupModel(root = temp("stack-rules"))
        assertEquals(listOf(OnboardingPage.Account, OnboardingPage.Folders, OnboardingPage.MediaServer), run(false, offered, stack))
        // Without sign-in on offer the account page is left out.
        val noSignIn = AccountState(config = AccountConfig(google = false, apple = false))
        assertEquals(OnboardingPage.Folders, run(false, noSignIn, stack).first())
        // Express off Windows plans everything, Plex Media Server included, so Plex is signed in first.
        assertEquals(
            listOf(OnboardingPage.Account, OnboardingPage.SetupPath, OnboardingPage.StackReview, OnboardingPage.PlexFirst,
                OnboardingPage.StackProgress, OnboardingPage.Folders, OnboardingPage.MediaServer),
            run(true, offered, stack),
        )
        // The Plex page holds Continue until Plex is signed in.
        assertFalse(canContinue(OnboardingPage.PlexFirst, signedIn = false, stack))
        // Custom with Radarr marked as already owned adds the Connect page and leaves out the Plex
        // sign-in page.
        stack.path = SetupPath.Custom
        stack.choose(StackService.Radarr, StackChoice.HaveIt)
        assertTrue(OnboardingPage.Connect in run(true, offered, stack))
        assertFalse(OnboardingPage.PlexFirst in run(true, offered, stack))
        // Standalone skips every stack page and adds only SetupPath to the plain path.
        stack.path = SetupPath.Standalone
        assertEquals(listOf(OnboardingPage.Account, OnboardingPage.SetupPath, OnboardingPage.Folders, OnboardingPage.MediaServer), run(true, offered, stack))
        // MediaServer is the last page, so the walk ends there.
        assertNull(nextPage(OnboardingPage.MediaServer, true, true, offered, stack))
    }

    @Test
    fun libraryFoldersAreSeededOnceAndNotWhenOneCantBeMade() {
        // Each call gives a new file-backed store in its own folder, so the blocked case starts
        // with no folders set.
        fun settings() = offlineSettings(FileKeyValueStore(File(temp("onboarding-settings"), "settings.json")), memoryKeys())
        val videos = temp("videos")
        val store = settings()
        // True means folders were made and stored: TV Shows goes to seriesTargetFolder, Anime is
        // created on disk, and auto-move for anime is turned on.
        assertTrue(StackWiring.seedLibraryFolders(store, videos))
        assertEquals(File(videos, "TV Shows").path, store.seriesTargetFolder)
        assertTrue(File(videos, "Anime").isDirectory && store.autoMoveAnime)
        assertEquals(listOf("Movies", "TV Shows", "Anime"), StackWiring.mediaLibraries(store).map { it.name })
        // Once the person has folders, seeding leaves them alone.
        assertFalse(StackWiring.seedLibraryFolders(store, temp("other")))
        // A file where a folder should go stops the seed with nothing stored.
        val blocked = temp("blocked").also { File(it, "Movies").writeText("not a folder") }
        val fresh = settings()
        // A file named Movies can't become a folder, so seeding returns false and
        // moviesTargetFolder stays null.
        assertFalse(StackWiring.seedLibraryFolders(fresh, blocked))
        assertNull(fresh.moviesTargetFolder)
    }

    @Test
    fun theBundledStarterIndexersParse() {
        // Loads the bundled list for English. Every entry must have an id, an implementation and
        // an https base URL.
        val indexers = StarterIndexer.load("en")
        assertTrue(indexers.isNotEmpty())
        assertTrue(indexers.all { it.id.isNotBlank() && it.implementation.isNotBlank() && it.baseUrl.startsWith("https://") })
        // English entries stay whatever language this PC uses.
        assertEquals(indexers.filter { it.language.startsWith("en") }, StarterIndexer.load("xx"))
    }

    @Test
    fun expressInstallOffWindowsRefusesAndLeavesNothingBehind() = runBlocking {
        // Everything the installer could write lives under this root, which lets the test check
        // afterwards that none of it stayed.
        val root = temp("stack-install")
        val programData = File(root, "ProgramData")
        val journal = StackJournal(File(root, "journal.json"))
        val elevated = ElevatedInstaller(File(root, "elevated"))
        // portFree always answers true, which takes port checks out of play. The connect callback
        // throws, so reaching it would fail the test with that message.
        val installer = ArrInstaller(
            root, journal, elevated, StackRollback(journal, elevated) { _, _ -> }, OkHttpClient(),
            { _, _, _ -> error("nothing is installed, so nothing connects") },
            programData = programData,
            portFree = { true },
        )
        val file = File(root, "Radarr.windows-core-x64-installer.exe").apply { writeText("x") }
        // The install is expected to fail with this exact message. It should also leave the
        // journal empty, no config file, and no Radarr folder under ProgramData.
        val result = installer.install(StackService.Radarr, file, FilePin("SHA-256", "00"), {})
        assertEquals(ArrInstaller.Result.Failed("Radarr didn't install. Nothing was left behind, so you can try again."), result)
        assertTrue(journal.isEmpty())
        assertFalse(File(root, "radarr-config.xml").exists())
        assertFalse(File(programData, "Radarr").exists())
    }

    /**
     * Builds the real StackInstallers over offline settings and in-memory keys, with fresh Arr
     * services and connections on each call.
     */
    private fun installers(stack: StackSetupModel): StackInstallers {
        val settings = offlineSettings()
        val keys = memoryKeys()
        val connections = ArrConnections(settings)
        val radarr = RadarrService(keys)
        val sonarr = SonarrService(keys)
        val arr = ArrUiDeps(settings, connections, radarr, sonarr, ProwlarrService(keys), TrashGuidesService(radarr, sonarr), ProwlarrAppLinker(connections, keys))
        return StackWiring.installer(stack.root, arr, settings)
    }

    @Test
    fun withNothingToInstallTheProgressPageCanContinue() = runBlocking {
        val stack = StackSetupModel(root = temp("stack-nothing"))
        stack.path = SetupPath.Custom
        // Skipping every choosable service leaves nothing to install.
        StackService.choosable.forEach { stack.choose(it, StackChoice.Skip) }
        stack.startFetching(this)
        stack.startInstalling(this, installers(stack))
        // Waits up to 10 s, checking every 20 ms, for the install job to clear its installing
        // flag.
        withTimeout(10_000) { while (stack.installing) delay(20) }
        assertTrue(canContinue(OnboardingPage.StackProgress, signedIn = true, stack))
    }

    @Test
    fun theProgressPagesContinueComesBackWhenTheInstallEnds() = runBlocking {
        // Starts the release feed script with argument 0. Its stderr goes to the test output, and
        // its first stdout line is read as the feed setting.
        val feed = ProcessBuilder("python3", File(System.getProperty("user.dir"), "stubs/releases.py").path, "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        try {
            System.setProperty(ReleaseFeed.FEED_SETTING, feed.inputStream.bufferedReader().readLine())
            val stack = StackSetupModel(root = temp("stack-progress"))
            stack.path = SetupPath.Custom
            // Radarr is not skipped, so it stays to be fetched and installed.
            listOf(StackService.Sonarr, StackService.Prowlarr, StackService.QBittorrent).forEach { stack.choose(it, StackChoice.Skip) }
            stack.startFetching(this)
            // Fails at once if fetching reports failure, rather than waiting out the 60 s.
            withTimeout(60_000) { while (!stack.fetchDone) { assertFalse(stack.fetchFailed); delay(50) } }
            stack.startInstalling(this, installers(stack))
            // Continue as the page's composition reads it: worked out again only when a state it read changes.
            val continueEnabled = mutableListOf<Boolean>()
            // UNDISPATCHED runs the collector up to its first value before launch returns, which
            // is why the list already holds false on the next line.
            val page = launch(start = CoroutineStart.UNDISPATCHED) {
                snapshotFlow { canContinue(OnboardingPage.StackProgress, signedIn = true, stack) }.collect { continueEnabled += it }
            }
            assertEquals(listOf(false), continueEnabled)
            // Off Windows the install fails; once its job ends, Continue comes back.
            withTimeout(60_000) { while (!continueEnabled.last()) { Snapshot.sendApplyNotifications(); delay(50) } }
            page.cancel()
            assertTrue(stack.installFailed && !stack.installing)
        } finally {
            // Clearing the property and stopping the script happen even when the test fails, so
            // later tests don't read this feed.
            System.clearProperty(ReleaseFeed.FEED_SETTING)
            feed.destroy()
        }
    }
}
