package ai.zallavel.desktop.detail

import androidx.compose.runtime.DisposableEffectResult

/**
 * Closes the owned store every time the effect leaves composition.
 */
private class OwnStoreDisposable(private val own: DetailPageStore) : DisposableEffectResult {
    override fun dispose() {
        own.close()
    }
}
