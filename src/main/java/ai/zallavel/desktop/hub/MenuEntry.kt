package ai.zallavel.desktop.hub

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One row in a menu: either an [Action] or a [Separator]. [run] is invoked by the host UI.
 */
sealed interface MenuEntry {
    /**
     * Only title, glyph and run must be given; enabled defaults true, destructive false.
     */
    data class Action(
        val title: String,
        val glyph: ImageVector,
        val enabled: Boolean = true,
        val destructive: Boolean = false,
        val run: () -> Unit,
    ) : MenuEntry

    data object Separator : MenuEntry
}
