package ai.zallavel.desktop.lists

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Generic picker row: [glyph] is an optional leading vector icon, [note] an optional descriptor,
 * [isDimmed] marks the row as weakened, and [onPick] runs when the row is chosen.
 * [isSelected] marks the current choice.
 */
class ListsPickerRow(
    val key: String,
    val label: String,
    val glyph: ImageVector? = null,
    val note: String? = null,
    val isDimmed: Boolean = false,
    val isSelected: Boolean = false,
    val onPick: () -> Unit,
)
