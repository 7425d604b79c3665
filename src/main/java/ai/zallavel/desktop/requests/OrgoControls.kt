package ai.zallavel.desktop.requests

import ai.zallavel.desktop.lists.ListsDropdownField
import ai.zallavel.desktop.lists.ListsOptionRow
import ai.zallavel.desktop.lists.ListsPanel
import ai.zallavel.desktop.lists.ListsPickerRow
import ai.zallavel.desktop.lists.ListsSectionedRows
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics

// The requests panes' dropdown controls, drawn with the shared Lists field, panel and rows.

/**
 * A field that runs [action] when clicked. [background] and [content] replace the field fill and
 * the title ink; a disabled field is dimmed and ignores clicks. [menuTitle], else
 * [accessibilityHint], names the click for accessibility.
 */
@Composable
internal fun OrgoDropdownField(
    title: String,
    action: () -> Unit,
    background: Color? = null,
    content: Color? = null,
    showsChevron: Boolean = true,
    leading: ImageVector? = null,
    isEnabled: Boolean = true,
    menuTitle: String? = null,
    accessibilityLabel: String = title,
    accessibilityHint: String? = null,
) {
    ListsDropdownField(
        text = title,
        isOpen = false,
        onClick = action,
        accessibilityLabel = accessibilityLabel,
        modifier = Modifier.alpha(if (isEnabled) 1f else 0.4f),
        glyph = leading,
        showsChevron = showsChevron,
        fill = background,
        content = content?.let { ink -> { Text(title, color = ink, maxLines = 1, style = MacType.body) } },
        enabled = isEnabled,
        onClickLabel = menuTitle ?: accessibilityHint,
    )
}

/**
 * A field showing [label] that opens a panel of titled [sections]; picking a row runs its select
 * action and closes the panel. Dimmed rows are shown but pick nothing.
 */
@Composable
internal fun OrgoSectionedPicker(
    label: String,
    sections: List<OrgoOptionSection>,
    accessibilityLabel: String,
    leading: ImageVector? = null,
    menuTitle: String? = null,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        ListsDropdownField(
            text = label,
            isOpen = open,
            onClick = { open = !open },
            accessibilityLabel = accessibilityLabel,
            glyph = leading,
            onClickLabel = menuTitle,
        )
        if (open) {
            ListsPanel(onDismiss = { open = false }) {
                ListsSectionedRows(
                    sections = sections.map { section ->
                        section.title to section.rows.map { row ->
                            ListsPickerRow(
                                key = row.label,
                                label = row.label,
                                note = row.note,
                                isDimmed = row.isDimmed,
                                isSelected = row.isSelected,
                                onPick = if (row.isDimmed) ({}) else row.select,
                            )
                        }
                    },
                    onPicked = { open = false },
                )
            }
        }
    }
}

/**
 * A single-select dropdown. The field shows [prefix]: and the name of [selection]: [resolveName]'s
 * when [isValid] accepts the selection, else the matching option's label, else [resolveName]'s
 * (or "Select…"). [label] names the field and [optionAccessibilityLabel] the open panel for
 * accessibility; picking an option calls [onSelect] and closes the panel.
 */
@Composable
internal fun <T> OrgoOptionPicker(
    selection: T,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
    label: String,
    prefix: String? = null,
    optionAccessibilityLabel: String? = null,
    isValid: (T) -> Boolean = { true },
    resolveName: ((T) -> String)? = null,
    leading: ImageVector? = null,
    menuTitle: String? = null,
) {
    var open by remember { mutableStateOf(false) }
    val optionLabel = options.firstOrNull { it.first == selection }?.second
    val name = if (resolveName != null && isValid(selection)) {
        resolveName(selection)
    } else {
        optionLabel ?: resolveName?.invoke(selection) ?: "Select…"
    }
    Box {
        ListsDropdownField(
            text = if (prefix != null) "$prefix: $name" else name,
            isOpen = open,
            onClick = { open = !open },
            accessibilityLabel = label,
            glyph = leading,
            onClickLabel = menuTitle,
        )
        if (open) {
            ListsPanel(onDismiss = { open = false }) {
                Column(if (optionAccessibilityLabel != null) Modifier.semantics { paneTitle = optionAccessibilityLabel } else Modifier) {
                    options.forEach { (value, text) ->
                        ListsOptionRow(
                            label = text,
                            isSelected = value == selection,
                            onClick = {
                                onSelect(value)
                                open = false
                            },
                        )
                    }
                }
            }
        }
    }
}
