package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

@Composable
private fun MovieRatingSortingCard(store: SettingsStore, v: FoldersValues) {
    // Tied to this composition, so coroutines launched from it are cancelled when the card leaves
    // the screen.
    val scope = rememberCoroutineScope()
    // Index of the rule currently being dragged, if any.
    var dragging by remember { mutableStateOf<Int?>(null) }
    // Index of the rule awaiting delete confirmation, if any.
    var deleting by remember { mutableStateOf<Int?>(null) }
    val current = rememberCurrent(v.ratingRules)
    SettingsCard(contentPadding = MacTokens.Settings.CardInset) {
        // Drag and delete state stay in this card; the list gets plain values and can change them
        // only through the two callbacks.
        MovieRatingRulesList(
            store = store,
            values = v,
            scope = scope,
            rules = current,
            dragging = dragging,
            onDraggingChange = { dragging = it },
            deleting = deleting,
            onDeletingChange = { deleting = it },
        )
    }
}
