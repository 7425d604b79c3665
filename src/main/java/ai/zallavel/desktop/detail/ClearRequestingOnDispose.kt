package ai.zallavel.desktop.detail

import androidx.compose.runtime.DisposableEffectResult

/** Clears the requesting set when the page is left. */
internal class ClearRequestingOnDispose(
    private val state: SeasonPageState,
) : DisposableEffectResult {
    override fun dispose() {
        // A later visit then starts with no episode marked as requesting.
        state.requestingEpisodes.value = emptySet()
    }
}
