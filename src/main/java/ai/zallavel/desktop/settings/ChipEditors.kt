package ai.zallavel.desktop.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Inline skip-keyword / removed-extension editor state:
 *  - every close clears the draft and its bounds, and
 *  - [dismissOutside] is the single rule both editors' dismiss handlers share:
 *    a press outside an open editor's field bounds closes it.
 */
internal class ChipEditors {
    var editingKeyword by mutableStateOf(false)
    var keywordText by mutableStateOf("")
    /**
     * Plain field, not state, so setting it triggers no recomposition; it must be in root
     * coordinates.
     */
    var keywordBounds: Rect? = null

    var editingExtension by mutableStateOf(false)
    var extensionText by mutableStateOf("")
    var extensionBounds: Rect? = null

    /** Layout coordinates used to map press positions into root coordinates. */
    var root: LayoutCoordinates? = null

    /**
     * Opening leaves bounds null until the field reports them.
     */
    fun openKeyword() { keywordText = ""; editingKeyword = true }

    fun closeKeyword() { keywordText = ""; keywordBounds = null; editingKeyword = false }

    fun openExtension() { extensionText = ""; editingExtension = true }

    fun closeExtension() { extensionText = ""; extensionBounds = null; editingExtension = false }

    /** Close any open editor whose field bounds don't contain [at] (root coords). */
    fun dismissOutside(at: Offset) {
        // Null bounds count as outside, so any press closes an editor whose bounds aren't recorded
        // yet.
        if (editingKeyword && keywordBounds?.contains(at) != true) closeKeyword()
        // Checked separately, so one press can close both editors.
        if (editingExtension && extensionBounds?.contains(at) != true) closeExtension()
    }
}
