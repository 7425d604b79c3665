package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.GenreSortRule
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Content of the Movie Genre Sorting card: title, note, the genre rules and the add button. */
@Composable
private fun ColumnScope.GenreSortingCardBody(
    values: FoldersValues,
    store: SettingsStore,
    edit: (GenreSortRule?) -> Unit,
    deleting: MutableState<String?>,
) {
    SettingsCardTitle("Movie Genre Sorting", FoldersGlyphs.theatermasks) {
        GenreSortingTitleContent(values = values, store = store)
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        PaneNote("Create rules that sort movies into folders by genre. A movie that matches a rule goes to that rule's folder.")

    // With genre rules off, the list and add button are hidden; only the note above stays.
    if (values.enableGenreRules) {
        if (values.genreRules.isEmpty()) {
            PaneNote("No genre sorting rules have been added.", Modifier.padding(vertical = MacTokens.Spacing.sm))
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), horizontalAlignment = Alignment.Start) {
                // Keying by id keeps each row's remembered handlers with its rule when rules are
                // removed or reordered.
                values.genreRules.forEach { rule ->
                    key(rule.id) {
                        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), horizontalAlignment = Alignment.Start) {
                            // Handlers are remembered per rule.
                            val onEdit = remember(edit, rule) { { edit(rule) } }
                            // Records the id rather than the rule, so the prompt stays tied to the
                            // rule even if its other fields change.
                            val onDelete = remember(rule) { { deleting.value = rule.id } }
                            GenreRuleRow(rule, onEdit = onEdit, onDelete = onDelete)
                            // Only the row whose id matches the pending delete shows the
                            // confirmation, so at most one prompt is open at a time.
                            if (deleting.value == rule.id) {
                                val cancelDelete = remember { { deleting.value = null } }
                                val confirmDelete = remember(store, rule) {
                                    {
                                        // Writes back the full list minus every rule with this id,
                                        // then clears the pending id so the prompt closes.
                                        store.genreSortRules = store.genreSortRules.filter { it.id != rule.id }
                                        deleting.value = null
                                    }
                                }
                                InlineConfirmation(
                                    message = "Delete this genre rule? It is permanently removed.",
                                    confirmLabel = "Delete Rule",
                                    onCancel = cancelDelete,
                                    onConfirm = confirmDelete,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Hands a new rule with no genres to the editor.
        val addNewRule = remember(edit) { { edit(GenreSortRule(genres = emptyList())) } }
        AddRuleButton("Add Genre Rule", addNewRule)
    }
    }
}
