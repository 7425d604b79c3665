package ai.zallavel.desktop.detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class SeasonPageState {
    /** Whether loading has already been started — guards a double-fire. */
    var started = false

    /**
     * Reassign the whole set to record a change; mutating the set in place would not notify
     * observers.
     */
    val requestingEpisodes = mutableStateOf<Set<Int>>(emptySet())
    val plexDataLoaded = mutableStateOf(false)
    val notice = mutableStateOf<InlineNotice?>(null)
}
