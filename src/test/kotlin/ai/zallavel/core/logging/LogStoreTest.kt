/*
 * Checks that AppLogger, once configured with a folder, seeds the shared LogStore from the tail of
 * that folder's zallavel.log and then sends each line that passes the set level to both the store
 * and the file. It also checks that LogStore keeps only its newest MAX_LINES lines.
 */
package ai.zallavel.core.logging

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LogStoreTest {

    @Test
    fun theConsoleStartsWithTheFilesTailAndFollowsNewLines() {
        val dir = Files.createTempDirectory("log").toFile()
        File(dir, "zallavel.log").writeText((1..1500).joinToString("") { "old $it\n" })
        // LogStore is shared state, so it is cleared before configure; otherwise earlier lines
        // would come before the seeded tail.
        LogStore.clear()

        AppLogger.configure(dir, LogLevel.INFO)
        // 1500 lines are written and the first one held is 501, so the seed is the file's last
        // 1000 lines.
        assertEquals("old 501", LogStore.snapshot().first())
        assertEquals("old 1500", LogStore.snapshot().last())

        val before = LogStore.revision.value
        AppLogger.warning("disk nearly full")
        AppLogger.debug("hidden at INFO")
        assertTrue(LogStore.revision.value > before)
        assertTrue(LogStore.snapshot().last().endsWith("[WARNING] disk nearly full"))
        assertTrue(AppLogger.readLog().trimEnd().endsWith("[WARNING] disk nearly full"))
        assertTrue("hidden at INFO" !in AppLogger.readLog())
    }

    @Test
    fun onlyTheNewestLinesAreHeld() {
        LogStore.clear()
        repeat(LogStore.MAX_LINES + 5) { LogStore.append("line $it") }
        assertEquals(LogStore.MAX_LINES, LogStore.snapshot().size)
        assertEquals("line 5", LogStore.snapshot().first())
    }
}
