package ai.zallavel.desktop.integrations

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** Effect-disposal handler for JellyfinSignInSheet. */
class JellyfinSignInSheetDisposable(
    private val dismissDelegate: State<() -> Unit>,
) : DisposableEffectResult {
    /**
     * Reads the delegate at dispose time, so the latest dismiss callback runs.
     */
    override fun dispose() {
        dismissDelegate.value()
    }
}
