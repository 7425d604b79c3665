package ai.zallavel.core.logging

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The in-process tail of the log, which the log console shows and follows.
 * Holds the newest [MAX_LINES] lines; [revision] changes on every change.
 */
object LogStore {

    const val MAX_LINES = 10_000

    private val lines = ArrayDeque<String>()
    private val _revision = MutableStateFlow(0L)

    val revision: StateFlow<Long> = _revision

    fun append(line: String) {
        synchronized(lines) {
            lines.addLast(line)
            while (lines.size > MAX_LINES) lines.removeFirst()
            _revision.value++
        }
    }

    /** The held lines, oldest first. */
    fun snapshot(): List<String> = synchronized(lines) { lines.toList() }

    /** The held lines as one text, for copying. */
    fun export(): String = snapshot().joinToString("\n")

    fun clear() {
        synchronized(lines) {
            lines.clear()
            _revision.value++
        }
    }
}
