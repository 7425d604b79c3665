package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.settings.MovieCategoryType
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

// Saves the edited rule; a rule still on the default icon gets one suggested from its keywords.
private fun categoryRuleEditPageSave(
    ruleState: MutableState<MovieCategoryRule>,
    onSave: (MovieCategoryRule) -> Unit,
) {
    val rule = ruleState.value
    // Only the default icon is replaced, so an icon the user picked is kept; with no keywords
    // there is nothing to suggest from, and the default stays.
    val fixed =
        if (rule.icon == "folder.badge.gearshape" && rule.keywords.isNotEmpty()) {
            rule.copy(icon = MovieCategoryType.suggestIcon(rule.keywords))
        } else {
            rule
        }
    // ruleState itself is not updated, so only the callback sees the suggested icon.
    onSave(fixed)
}

/**
 * The description includes the keyword so assistive technology can tell the chips' remove actions
 * apart.
 */
private fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.keywordChipSemantics(
    keyword: String,
) {
    contentDescription = "Remove $keyword"
}

private fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.categoryIconPickerSemantics() {
    contentDescription = "Choose category icon"
}

// One menu entry per available icon; picking one reports it and closes the menu.
@Composable
private fun ColumnScope.categoryIconPickerMenu(
    onSelect: (String) -> Unit,
    colors: MacPalette,
    openState: MutableState<Boolean>,
) {
    // Each click handler is remembered per icon and onSelect, so it is rebuilt only when the
    // callback changes.
    MovieCategoryType.availableIcons.forEach { icon ->
        val select = remember(onSelect, icon) { { onSelect(icon); openState.value = false } }
        DropdownMenuItem(
            text = { Text(iconMenuLabel(icon), color = colors.primaryText, style = MacType.body) },
            onClick = select,
            leadingIcon = { MacGlyph(FoldersGlyphs.category(icon), size = MacTokens.IconSize.base, tint = colors.primaryText) },
        )
    }
}
