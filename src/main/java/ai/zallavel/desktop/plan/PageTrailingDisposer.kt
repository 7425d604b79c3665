package ai.zallavel.desktop.plan

import ai.zallavel.desktop.shell.SettingsPage

import androidx.compose.runtime.DisposableEffectResult

/** Clears the page's trailing content when the effect leaves composition. */
class PageTrailingDisposer(private val page: SettingsPage) : DisposableEffectResult {
    /**
     * Runs once when the effect leaves composition.
     */
    override fun dispose() {
        // Passing null removes the trailing content this page had set.
        page.trailing = null
    }
}
