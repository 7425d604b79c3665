package ai.zallavel.desktop.lists

import androidx.compose.ui.graphics.vector.ImageVector

/** One menu item: its title, glyph, whether it is destructive, and the action it runs. */
class ListsMenuAction(
    val title: String,
    val glyph: ImageVector,
    val isDestructive: Boolean = false,
    val action: () -> Unit,
)
