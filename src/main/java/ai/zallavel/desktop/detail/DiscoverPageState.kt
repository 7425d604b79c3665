package ai.zallavel.desktop.detail

import androidx.compose.runtime.mutableStateOf

/**
 * Per-detail-page state for a discover page.
 */
internal class DiscoverPageState {
    /**
     * Compose state, so changing either flag recomposes its readers.
     */
    val didAdd = mutableStateOf(false)
    val showSearchingButton = mutableStateOf(false)
}
