/*
 * Tests routeNotification, which maps a notification category string to a place in the shell. A
 * watchlist update opens the Requests settings category. Processing-complete closes any sheet and
 * leaves settings hidden. An app update shows a postponed update prompt again. The AppUpdater runs
 * in the test's runBlocking scope with the feed, download and install calls replaced by lambdas,
 * so check() finds a newer version without the network.
 */
package ai.zallavel.desktop

import ai.zallavel.desktop.shell.OnboardingRecord
import ai.zallavel.desktop.shell.SettingsCategory
import ai.zallavel.desktop.shell.ShellModel
import ai.zallavel.desktop.shell.ShellSheet
import ai.zallavel.desktop.storage.FileKeyValueStore
import ai.zallavel.desktop.update.AppUpdater
import ai.zallavel.desktop.update.UpdateFeed
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class NotificationRoutingTest {

    @Test
    fun eachCategoryOpensItsPartOfTheApp() = runBlocking<Unit> {
        val dir = Files.createTempDirectory("routing").toFile()
        val shell = ShellModel(FileKeyValueStore(File(dir, "shell.json")), OnboardingRecord({ true }, { }))
        // Version 1.1.0 is newer than the running 1.0.9, so check() has an update to offer.
        val feed = UpdateFeed("1.1.0", 10, "a".repeat(64), "https://downloads.example/z.msi", null, emptyList())
        val updater = AppUpdater(
            "1.0.9", FileKeyValueStore(File(dir, "updates.json")), this,
            fetchFeed = { feed },
            download = { _, _ -> File(dir, "z.msi") },
            install = { },
            isQuiet = { false },
        )

        routeNotification(shell, "WATCHLIST_UPDATE", updater)
        assertEquals(SettingsCategory.Requests, shell.settingsCategory)
        shell.sheet = ShellSheet.SendFeedback
        routeNotification(shell, "PROCESSING_COMPLETE", updater)
        assertNull(shell.sheet)
        assertFalse(shell.isShowingSettings)

        // A downloaded update that was put off is offered again from its notification.
        updater.check(askedFor = true)
        // check() above found the newer feed; remindLater hides the prompt, and routing APP_UPDATE
        // has to bring back the same feed.
        updater.remindLater()
        assertNull(updater.prompt.value)
        routeNotification(shell, "APP_UPDATE", updater)
        assertEquals(feed, updater.prompt.value)
        // An unknown category with no updater is only expected to return without throwing.
        routeNotification(shell, "UNKNOWN", null)
        dir.deleteRecursively()
    }
}
