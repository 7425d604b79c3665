package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.GenreSortRule
import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.desktop.components.OrgoInlineErrorRow
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.GenrePageCardContent(
    scope: CoroutineScope,
    rule: MutableState<GenreSortRule>,
    colors: MacPalette,
    directoryError: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        PaneCardHeading("Folder", MacGlyphs.folder)
        // An empty target directory counts as "no folder chosen", and resetting sets it back to
        // empty, so reset returns the card to this branch.
        if (rule.value.targetDirectory.isEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "No folder chosen",
                    color = colors.secondaryText,
                    style = MacType.body,
                    modifier = Modifier.weight(1f),
                )
                // The callback copies the rule with only targetDirectory changed and assigns it
                // back to the state, so the caller sees the new rule.
                SolidButton(
                    label = "Choose Folder",
                    onTap = { chooseFolder(scope, directoryError) { rule.value = rule.value.copy(targetDirectory = it) } },
                    size = SolidButtonSize.Compact,
                )
            }
        } else {
            DirectoryPickerRow(
                directory = rule.value.targetDirectory,
                onChoose = { replaceFolder(scope, directoryError) { rule.value = rule.value.copy(targetDirectory = it) } },
                // Clearing the folder also drops the value stored alongside it.
                onReset = { rule.value = rule.value.copy(targetDirectory = "", targetBookmark = null) },
            )
        }
        // The row shows whenever an error message is set, after either choosing or replacing a
        // folder. Dismissing it clears the message.
        directoryError.value?.let { message ->
            OrgoInlineErrorRow(
                headline = "Couldn't Use That Folder",
                description = message,
                onDismiss = { directoryError.value = null },
            )
        }
    }
}

/**
 * Lets accessibility services report whether the tag is selected.
 */
private fun SemanticsPropertyReceiver.genreTagSemantics(selected: Boolean) {
    this.selected = selected
}

/**
 * Assigning a new copy to the state is what makes observers see the renamed rule.
 */
private fun updateCategoryName(rule: MutableState<MovieCategoryRule>, value: String) {
    rule.value = rule.value.copy(name = value)
}
