/*
 * Steers the daily highlight scheduler with a clock that the test moves, and checks when it posts.
 * After each checkNow call, the titles recorded by a fake notifier are compared. The source
 * numbers every pick, so a skipped number would show a pick that was fetched but never posted.
 */
package ai.zallavel.core.notifications

import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.secure.SecureStore
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.startup.LoginItem
import ai.zallavel.desktop.storage.FileKeyValueStore
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class DailyHighlightSchedulerTest {

    private val dir: File = Files.createTempDirectory("highlight").toFile()
    private val posted = mutableListOf<String>()
    private val notifier = object : Notifier {
        override fun authorization() = NotificationAuthorization.AUTHORIZED
        override fun post(id: String, title: String, body: String, sound: Boolean, category: String): Boolean {
            posted += title
            return true
        }
    }
    private val settings = SettingsStore(
        FileKeyValueStore(File(dir, "settings.json")),
        ApiKeyStore(object : SecureStore {
            override fun get(key: String): String? = null
            override fun set(key: String, value: String) {}
            override fun remove(key: String) {}
        }),
        object : LoginItem {
            override fun isRegistered() = false
            override fun register() {}
            override fun unregister() {}
        },
        notifier,
    )
    /**
     * The now lambda below reads this var on each call, so reassigning it moves the scheduler's
     * time without rebuilding the scheduler.
     */
    private var now = LocalDateTime.of(2025, 3, 1, 8, 0)
    private var picks = 0
    private val scheduler = DailyHighlightScheduler(
        CoroutineScope(Dispatchers.Unconfined),
        settings,
        NotificationCenterService(notifier, settings),
        FileKeyValueStore(File(dir, "scheduler.json")),
        object : DailyHighlightSource {
            override val isPlexConnected = true
            // Pre-increments, so the first pick is titled "Pick 1" and the second "Pick 2".
            override suspend fun nextHighlight() = DailyHighlight("id${++picks}", "Pick $picks", "body")
        },
        now = { now },
    )

    @Test
    fun postsOnceADayFromTheSetTimeAndOnlyWhenEnabled() = runBlocking {
        settings.dailyHighlightHour = 9
        settings.dailyHighlightMinute = 0
        settings.dailyHighlightEnabled = false
        // 10:00 is past the 9:00 posting time, so only the disabled flag stops this post.
        now = now.withHour(10)
        scheduler.checkNow()
        assertEquals(emptyList(), posted)

        settings.dailyHighlightEnabled = true
        now = now.withHour(8)
        scheduler.checkNow()
        now = now.withHour(9)
        // At 8:00, before the set time, nothing posts. This 9:00 check posts, and the next check
        // on the same day must not post again.
        scheduler.checkNow()
        scheduler.checkNow()
        assertEquals(listOf("Pick 1"), posted)

        // A check at 23:00 the next day still posts. It posts "Pick 2" because no pick was fetched
        // in between.
        now = now.plusDays(1).withHour(23)
        scheduler.checkNow()
        assertEquals(listOf("Pick 1", "Pick 2"), posted)
    }
}
