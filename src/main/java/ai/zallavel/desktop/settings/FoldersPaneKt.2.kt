package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.MovieRatingRule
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card that lists the movie rating rules and lets the user reorder, edit, delete and add them.
@Composable
private fun MovieRatingSortingCard(v: FoldersValues, store: SettingsStore, scope: CoroutineScope, current: Current) {
    // Id of the rule being dragged, or null when nothing is dragged; it highlights that row and
    // marks every other row.
    var dragging by remember { mutableStateOf<String?>(null) }
    // Id of the rule awaiting delete confirmation, so at most one confirmation shows at a time.
    var deleting by remember { mutableStateOf<String?>(null) }

    SettingsCard {
        SettingsCardTitle("Movie Rating Sorting", FoldersGlyphs.star) {
            Switch(
                checked = v.enableRatingRules,
                onCheckedChange = { on -> store.ratingRulesEnabled = on },
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
            PaneNote("Sort movies into folders by content rating (G, PG, PG-13, R, NC-17). Rules are checked in order; the first match wins.")
            // Switching off only hides the rules; they stay in the store.
            if (v.enableRatingRules) {
                // Reordering needs at least two rules.
                if (v.ratingRules.size > 1) DragReorderHint()
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                    v.ratingRules.forEachIndexed { index, rule ->
                        // Keyed by rule id so rows keep their state while being reordered
                        key(rule.id) {
                            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                                // The drag step is one row height plus the xs gap between rows, so
                                // a drag distance maps onto whole row slots. Edits and moves
                                // rewrite store.movieRatingRules by id, leaving the other rules
                                // untouched.
                                RatingRuleRowCompact(
                                    rule, index + 1, dragging == rule.id, dragging != null && dragging != rule.id, { deleting = rule.id }, { ratings -> store.movieRatingRules = store.movieRatingRules.map { if (it.id == rule.id) it.copy(ratings = ratings) else it } },
                                    { scope.launch { pickRuleFolder(store, rule) } },
                                    modifier = Modifier.reorderDrag(rule.id,
                                        NamingFoldersTokens.dragRuleRowHeight + MacTokens.Spacing.xs,
                                        true,
                                        onDragActiveChanged = { active -> dragging = if (active) rule.id else null },
                                    ) { dv -> store.movieRatingRules = store.movieRatingRules.moveItem({ it.id }, rule.id, dv, current.ratingRulesOrRow) },
                                )
                                // Removal matches by id, and clearing deleting afterwards closes
                                // the prompt.
                                if (deleting == rule.id) InlineConfirmation("Delete this rating rule? It is permanently removed.", "Delete Rule", { deleting = null }, { store.movieRatingRules = store.movieRatingRules.filterNot { it.id == rule.id }; deleting = null })
                            }
                        }
                    }
                }
                // The new default rule is appended, so it is checked last.
                AddRuleButton("Add Rating Rule") { store.movieRatingRules = store.movieRatingRules + MovieRatingRule() }
            }
        }
    }
}
