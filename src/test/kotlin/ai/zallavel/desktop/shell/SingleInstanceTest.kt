package ai.zallavel.desktop.shell

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SingleInstanceTest {

    @Test
    fun aLaterLaunchWakesTheRunningCopyWithItsCategory() {
        val woken = LinkedBlockingQueue<String>()
        assertTrue(SingleInstance.acquire(null) { woken.put(it ?: "none") })
        // The lock is held, so these launches only signal the running copy and report false.
        assertFalse(SingleInstance.acquire("WATCHLIST_UPDATE") { })
        assertEquals("WATCHLIST_UPDATE", woken.poll(5, TimeUnit.SECONDS))
        // A category that fails the pattern still activates, without one.
        assertFalse(SingleInstance.acquire("watchlist") { })
        assertEquals("none", woken.poll(5, TimeUnit.SECONDS))
    }
}
