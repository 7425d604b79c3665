/*
 * Exercises the value objects and helpers behind the settings panes against a real store built by
 * offlineSettings over a JSON file in a fresh temp folder. Each test writes the store and then
 * reads through AutomationValues, PreferencesValues, FoldersValues or FeedbackDiagnostics, so the
 * panes are shown to see what was just saved. The tour test drives SettingsTourController one step
 * at a time on a dispatcher that never runs its work.
 */
package ai.zallavel.desktop.settings

import ai.zallavel.core.net.offlineSettings
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.rename.FilenameTemplateRenderer
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.ReleaseNameTags
import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.secure.SecureStore
import ai.zallavel.core.settings.AppTheme
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.startup.LoginItem
import ai.zallavel.desktop.shell.SettingsCategory
import ai.zallavel.desktop.storage.FileKeyValueStore
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class SettingsPanesTest {

    /**
     * Each call makes a new temp directory, so every kv() is an empty, independent store.
     */
    private fun kv(): KeyValueStore = FileKeyValueStore(File(Files.createTempDirectory("panes").toFile(), "kv.json"))

    /**
     * Under JUnit's default lifecycle each test gets a new instance, and with it a new store, so
     * writes do not carry over between tests.
     */
    private val store = offlineSettings(kv())

    @Test
    fun automationValuesFollowTheStoreAndTheSonarrAnimePreference() {
        // Subfolder scanning needs both automatic mode and a saved watcher directory; each step
        // adds one condition and re-reads.
        assertFalse(AutomationValues(store).canEnableSubfolderScanning)
        store.setAutomaticMode(true)
        assertFalse(AutomationValues(store).canEnableSubfolderScanning, "no watch folder saved yet")
        store.storeWatcherDirectories(listOf("/downloads"))
        // A Dubbed anime preference in sonarrConnectionJson sets animeDubbedConflict, and text
        // that is not JSON is expected to read as no conflict rather than throw.
        store.sonarrConnectionJson = """{"id":"s1","animePreference":"Dubbed"}"""
        val values = AutomationValues(store)
        assertTrue(values.canEnableSubfolderScanning)
        assertTrue(values.animeDubbedConflict)
        store.sonarrConnectionJson = "not json"
        assertFalse(AutomationValues(store).animeDubbedConflict)
    }

    @Test
    fun preferencesValuesReadWhatThePaneWrote() {
        store.appTheme = AppTheme.LIGHT
        store.dailyHighlightHour = 7
        store.notifyOnFailure = false
        val values = PreferencesValues(store)
        assertEquals(AppTheme.LIGHT, values.appTheme)
        assertEquals(7, values.dailyHighlightHour)
        assertFalse(values.notifyOnFailure)
    }

    @Test
    fun clearingAFolderTurnsItsRuleOffButKeepsTheGrant() {
        store.moviesTargetFolder = "/media/movies"
        store.autoMoveMovies = true
        // Adding the same folder twice must leave a single grant, as the set check below shows.
        addGrantedFolder(store, "/media/movies")
        addGrantedFolder(store, "/media/movies")
        // Clearing the Movie directory drops the folder and its auto-move flag but not the grant.
        clearDirectory(store, DirectoryKind.Movie)
        val values = FoldersValues.read(store)
        assertNull(values.moviesFolder)
        assertFalse(values.autoMoveMovies)
        assertEquals(setOf("/media/movies"), store.grantedFolders)
    }

    @Test
    fun aTemplateRowRendersThroughTheRenamerAndEveryPresetReadsBackAsActive() {
        // The tags parsed from 2160p.BluRay.x265 fill Resolution and Source. The template has no
        // token for the codec, so x265 never reaches the rendered name.
        val tokens = FilenameToken.parse("{Title} ({Year}) [{Resolution} {Source}]", FilenameToken.movieTokens)
        val rendered = FilenameTemplateRenderer.render(
            tokens.toTemplateString(),
            MediaType.movie,
            FilenameTemplateRenderer.Values("Back to the Future", "1985", tags = ReleaseNameTags.parse("2160p.BluRay.x265")),
        )
        assertEquals("Back to the Future (1985) [2160p BluRay]", rendered)
        // Each preset's movie, series and anime templates must survive parse and toTemplateString
        // unchanged; anime uses seriesTokens, and the preset name is the failure message.
        for (preset in FilenamePresets.all) {
            assertEquals(preset.movie, FilenameToken.parse(preset.movie, FilenameToken.movieTokens).toTemplateString(), preset.name)
            assertEquals(preset.series, FilenameToken.parse(preset.series, FilenameToken.seriesTokens).toTemplateString(), preset.name)
            assertEquals(preset.anime, FilenameToken.parse(preset.anime, FilenameToken.seriesTokens).toTemplateString(), preset.name)
        }
    }

    @Test
    fun feedbackCarriesTheRenameModeAndAWindowCaptureAsJpeg() {
        store.setAutomaticMode(true)
        assertEquals("automatic", FeedbackDiagnostics.current(store, SettingsSeams()).renameMode)
        val capture = BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB)
        // A blank 40 by 30 ARGB image; decoding the JPEG bytes must give back the same size, even
        // though JPEG carries no alpha.
        val jpeg = captureJpeg(capture)!!
        val decoded = ImageIO.read(jpeg.inputStream())
        assertEquals(40 to 30, decoded.width to decoded.height)
    }

    @Test
    fun theTourSkipsWatchFoldersInManualModeAndIsClaimedOnce() {
        var automatic = false
        val opened = mutableListOf<SettingsCategory>()
        // Its timers never run here, so no other thread touches the tour while the steps are checked.
        val idle = CoroutineScope(java.util.concurrent.Executor { }.asCoroutineDispatcher())
        // The lambdas answer whether automatic mode is on and record each settings category the
        // tour opens.
        val tour = SettingsTourController(kv(), idle, { automatic }, { opened += it }, {})
        // The first claim on a fresh store succeeds and the second fails, so the tour shows once.
        assertTrue(tour.claimFirstShowing())
        assertFalse(tour.claimFirstShowing())
        // From ProcessingMode in manual mode, the next step skips WatchFolders, lands on
        // MovieTemplate and opens Naming.
        while (tour.step != SettingsTourStep.ProcessingMode) tour.primary()
        tour.primary()
        assertEquals(SettingsTourStep.MovieTemplate, tour.step)
        assertEquals(SettingsCategory.Naming, opened.last())
        automatic = true
        // After switching to automatic, back then forward reaches WatchFolders, so the skip
        // follows the mode at the time of each step.
        tour.back()
        tour.primary()
        assertEquals(SettingsTourStep.WatchFolders, tour.step)
        // dismiss ends the tour: step becomes null and the closing toast is set.
        tour.dismiss()
        assertNull(tour.step)
        assertEquals("Tour closed. Restart it any time from Troubleshooting.", tour.toast)
    }
}
