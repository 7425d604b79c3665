package ai.zallavel.desktop.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the dirty-check and the pending leave action, so a caller can ask first
 * when the current page has unsaved changes.
 */
class LeaveGuard {
    /** True while the current page has edits not yet saved. False when nothing to lose. */
    var isDirty: () -> Boolean = { false }

    /** The action to run once the user agrees to leave. Null = nothing pending. */
    var pending by mutableStateOf<(() -> Unit)?>(null)
}
