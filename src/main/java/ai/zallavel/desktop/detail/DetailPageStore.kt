package ai.zallavel.desktop.detail

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Per-detail-page scratch owner: a `CoroutineScope` (cancelled when the page closes), a
 * `ScrollState`, and keyed values created on first use.
 */
internal class DetailPageStore {
    /**
     * SupervisorJob keeps one failed child from cancelling the page's other coroutines.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val scroll = ScrollState(0)

    private val values = mutableMapOf<String, Any>()

    /**
     * Unchecked: reusing a key with another type fails at the caller.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getOrPut(key: String, make: () -> T): T = values.getOrPut(key, make) as T

    internal fun close() {
        scope.cancel()
        values.clear()
    }
}
