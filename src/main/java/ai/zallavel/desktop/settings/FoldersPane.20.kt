package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.settings.MovieCategoryType
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.NamingFoldersTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

// Card for sorting movies into category folders: the rule list, per-rule rows with drag
// reordering, deletion confirmation, and the button that adds a custom rule.
@Composable private fun MovieCategorySortingCard(s: Snapshot, store: SettingsStore) {
    val v = s.folders
    val e = rememberFolderValuesEdit(store)
    val edit = e.edit
    val scope = rememberCoroutineScope()
    val current = Current(v.categoryRules)
    // Holds the id of the rule being dragged, or null when no drag is active.
    var dragging by remember { mutableStateOf<String?>(null) }
    // Holds a single id, so at most one delete confirmation is open at a time.
    var deleting by remember { mutableStateOf<String?>(null) }
    SettingsCard {
        SettingsCardTitle("Movie Category Sorting", FoldersGlyphs.SquareGrid2x2) { MovieCategoryEnableToggle(v, store) }
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
            PaneNote(
                "Sort movies into category folders by keyword. Each category has keywords, and a movie that matches one " +
                    "goes to that folder. Rules are checked in order; the first match wins.",
            )
            // When rules are disabled the list and add button are hidden, but the title toggle
            // stays.
            if (v.enableCategoryRules) {
                DragReorderHint()
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                    // Rows are keyed by rule id, so each row's state follows its rule when the
                    // list is reordered.
                    v.categoryRules.forEachIndexed { index, rule ->
                        key(rule.id) {
                            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                                // The number shown is the 1-based position, which is also the
                                // order rules are checked in. While any row is dragged, only the
                                // other rows report isDraggable. onMove removes the rule and
                                // reinserts it at the target position, counted in the list without
                                // it.
                                CategoryRuleRowCompact(
                                    rule = rule,
                                    number = index + 1,
                                    isDragging = dragging == rule.id,
                                    isDraggable = dragging != null && dragging != rule.id,
                                    onEdit = { edit(rule) },
                                    onDelete = { deleting = rule.id },
                                    onToggle = { enabled ->
                                        scope.launch {
                                            // Rebuilds the list from the store, flipping only the
                                            // rule with the matching id. Order and other rules
                                            // stay as they were.
                                            store.movieCategoryRules = store.movieCategoryRules.map {
                                                if (it.id == rule.id) it.copy(enabled = enabled) else it
                                            }
                                        }
                                    },
                                    modifier = Modifier.reorderDrag(
                                        id = rule.id,
                                        // Row height plus the gap between rows: the stride of one rule slot.
                                        slotHeight = NamingFoldersTokens.DragRuleRowHeight + MacTokens.Spacing.xs,
                                        enabled = true,
                                        onDragChange = { active -> dragging = if (active) rule.id else null },
                                        onMove = { position ->
                                            val rules = current.rules.toMutableList()
                                            rules.remove(rule)
                                            rules.add(position, rule)
                                            store.movieCategoryRules = rules
                                        },
                                    ),
                                )
                                // The confirmation sits directly under its own row. Cancelling
                                // only clears the pending id, leaving the rules untouched.
                                if (deleting == rule.id) {
                                    InlineConfirmation(
                                        message = "Delete the ${rule.name} rule? It is permanently removed.",
                                        confirmLabel = "Delete Rule",
                                        onCancel = { deleting = null },
                                        onConfirm = {
                                            store.movieCategoryRules = store.movieCategoryRules.filterNot { it.id == rule.id }
                                            deleting = null
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
                // The new rule goes to the editor rather than straight into the store.
                AddRuleButton(
                    title = "Add Custom Rule",
                    onClick = { edit(MovieCategoryRule(type = MovieCategoryType.CUSTOM, name = "Custom Rule")) },
                )
            }
        }
    }
}
