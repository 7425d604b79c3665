package ai.zallavel.desktop.detail

import ai.zallavel.desktop.shell.SettingsPaneNavigator
import androidx.compose.runtime.DisposableEffectResult

/**
 * Effect result that closes the store only once the pane is shallower than this page.
 */
internal class PaneDepthDisposable(
    private val pane: SettingsPaneNavigator,
    private val depth: Int,
    private val store: DetailPageStore,
) : DisposableEffectResult {
    override fun dispose() {
        // Close only when this page itself was popped, not when another page was pushed over it.
        if (pane.depth < depth) store.close()
    }
}
