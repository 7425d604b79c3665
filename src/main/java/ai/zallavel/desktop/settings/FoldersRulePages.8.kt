package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.settings.MovieCategoryType
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

/**
 * Every edit writes a full copy of the rule back to ruleState, replacing the value rather than
 * mutating it.
 */
@Composable
private fun ColumnScope.RuleEditCardContent(
    ruleState: MutableState<MovieCategoryRule>,
    colors: MacPalette,
) {
    // Row 1: icon picker + name
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryIconPicker(
            icon = ruleState.value.icon,
            onSelect = { icon -> ruleState.value = ruleState.value.copy(icon = icon) },
        )

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        ) {
            PaneFieldLabel("Name")
            PaneTextField(
                value = ruleState.value.name,
                onValueChange = { name ->
                    var updated = ruleState.value.copy(name = name)
                    // Re-suggest icon for custom categories as the user types
                    if (updated.categoryType == MovieCategoryType.CUSTOM &&
                        updated.icon == "folder.badge.gearshape"
                    ) {
                        // The suggestion runs only while the icon is still the default, so an icon
                        // the user picked is never overwritten. Once a suggestion is applied, the
                        // icon is no longer the default, so later typing stops re-suggesting.
                        val suggested = MovieCategoryType.suggestIcon(listOf(name))
                        // A name with no match returns the default icon, so the rule is left
                        // unchanged.
                        if (suggested != "folder.badge.gearshape") {
                            updated = updated.copy(icon = suggested)
                        }
                    }
                    ruleState.value = updated
                },
                placeholder = "e.g. Christmas",
                accessibilityLabel = "Category name",
            )
            Text(
                text = "Click the icon to change it",
                style = MacType.callout,
                color = colors.tertiaryText,
            )
        }
    }

    // Keywords, shown as a chip grid
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
        Text(
            text = "Filter by these keywords",
            style = MacType.callout,
            color = colors.tertiaryText,
        )

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        ) {
            for (keyword in ruleState.value.keywords) {
                KeywordChip(
                    keyword = keyword,
                    onRemove = {
                        ruleState.value =
                            ruleState.value.copy(keywords = ruleState.value.keywords - keyword)
                    },
                )
            }
        }

        // Single "add keyword" affordance at the end of the chip flow.
        val newKeywordState = remember { mutableStateOf("") }
        // The typed text lives only in this remembered state and is never written to the rule
        // until Enter. Text that is typed but not submitted is not saved to the rule.
        val newKeyword = newKeywordState.value
        var addFocused by remember { mutableStateOf(false) }
        // Sized exactly to the text — "Add keyword" wide when empty, the typed chars when not.
        Row(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(MacTokens.Radius.full))
                    .background(colors.windowBackground)
                    .then(
                        if (addFocused) {
                            // The focus ring replaces the subtle border rather than adding to it,
                            // so the pill shows one outline at a time.
                            Modifier
                                .focusRing(RoundedCornerShape(MacTokens.Radius.full))
                        } else {
                            Modifier.border(1.dp, colors.borderSubtle, RoundedCornerShape(MacTokens.Radius.full))
                        },
                    ).padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xxs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        ) {
            AddKeywordIcon(colors)
            // The 72dp minimum keeps the empty field wide enough to click, and wrapContentWidth
            // lets it grow with the typed text.
            BasicTextField(
                value = newKeyword,
                onValueChange = { newKeywordState.value = it },
                singleLine = true,
                textStyle = MacType.callout.copy(color = colors.primaryText),
                cursorBrush = SolidColor(colors.primaryText),
                modifier =
                    Modifier
                        .widthIn(min = 72.dp)
                        .wrapContentWidth()
                        .onKeyEvent { event ->
                            if (event.key == Key.Enter && event.type == KeyEventType.KeyDown) {
                                // Only trimmed text is stored. Whitespace-only input adds nothing,
                                // and the field keeps its contents.
                                val text = newKeyword.trim()
                                if (text.isNotEmpty()) {
                                    // The exact-match check stops duplicate chips. A duplicate
                                    // still clears the field, as if it had been added.
                                    if (text !in ruleState.value.keywords) {
                                        ruleState.value =
                                            ruleState.value.copy(keywords = ruleState.value.keywords + text)
                                    }
                                    newKeywordState.value = ""
                                }
                                // Enter is consumed even when nothing was added, so it never
                                // reaches handlers outside this field.
                                true
                            } else {
                                false
                            }
                        }.onFocusChanged { addFocused = it.isFocused }
                        .accessibilityLabel("Add keyword"),
                decorationBox = { inner ->
                    Box {
                        // The placeholder is drawn in the decoration box and is never part of the
                        // value, so Enter on an empty field submits nothing.
                        if (newKeyword.isEmpty()) {
                            Text("Add keyword", style = MacType.callout, color = colors.tertiaryText)
                        }
                        inner()
                    }
                },
            )
        }
    }
}

@Composable
private fun AddKeywordIcon(colors: MacPalette) {
    MacGlyph(
        icon = MacGlyphs.plus,
        size = MacTokens.IconSize.sm,
        tint = colors.secondaryText,
    )
}
