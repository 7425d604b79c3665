package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.settings.MovieCategoryType
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.hub.FlowLayout
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

// Edit page for a movie category rule: intro text, rule card, keyword list and the save footer.
@Composable
fun CategoryRuleEditPage(initial: MovieCategoryRule, onSave: (MovieCategoryRule) -> Unit) {
    val colors = Mac.colors
    // The draft is seeded from initial once; without a remember key, a later initial is ignored
    // while this page stays in composition.
    val draft = remember { mutableStateOf(initial) }
    val keyword = remember { mutableStateOf("") }
    // One snapshot per composition drives the prompt, the empty state and the save button.
    val rule = readRule(draft)
    // The name is checked before the keywords, so a rule lacking both shows only the name prompt.
    val missing = when {
        rule.name.isEmpty() -> "Name the category"
        rule.keywords.isEmpty() -> "Add at least one keyword"
        else -> null
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
            Text("Name the category and add the keywords it matches.", color = colors.secondaryText, style = MacType.body)
            Text("You choose its folder when you turn the rule on.", color = colors.secondaryText, style = MacType.body)
        }
        PageCard { pageCardContent(draft, colors) }
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(MacTokens.Corner.md))
                    .background(colors.cardBackground)
                    .border(MacTokens.Border.thin, colors.cardBorder, RoundedCornerShape(MacTokens.Corner.md))
                    .padding(MacTokens.Spacing.base),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f)) {
                    PaneCardHeading("TMDB Keywords", FoldersGlyphs.tag)
                }
                // Reset Defaults appears only for built-in category types, because it replaces the
                // keyword list with that type's defaultKeywords. The click handler reads the draft
                // again so it copies the current state, not the rule captured at composition.
                if (readRule(draft).categoryType != MovieCategoryType.CUSTOM) {
                    SolidButton("Reset Defaults", onClick = {
                        writeRule(draft, readRule(draft).copy(keywords = readRule(draft).categoryType.defaultKeywords))
                    }, size = SolidButtonSize.Compact)
                }
            }
            PaneNote("Movies with any of these keywords are sorted into this category's folder.")
            // An empty keyword list shows a placeholder instead of an empty chip row.
            if (rule.keywords.isEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = MacTokens.Spacing.md),
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MacGlyph(FoldersGlyphs.tagSlash, size = MacTokens.IconSize.smPlus, tint = colors.tertiaryText)
                    Text("No keywords added yet", color = colors.tertiaryText, style = MacType.subheadline)
                }
            } else {
                FlowLayout(spacingH = MacTokens.Spacing.xsPlus) { keywordChips(draft) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                PaneTextField(
                    readKeyword(keyword),
                    { v -> onKeywordChanged(keyword, v) },
                    "Add a keyword",
                    modifier = Modifier.weight(1f),
                    onConfirm = { addKeyword(keyword, draft) },
                    leading = { keywordFieldIcon(colors) },
                )
                SolidButton(
                    "Add",
                    onClick = { addKeyword(keyword, draft) },
                    enabled = readKeyword(keyword).isNotBlank(),
                    size = SolidButtonSize.Compact,
                )
            }
        }
        // Saving is enabled exactly when missing is null; keep this condition in step with the
        // checks that build missing.
        PaneFormFooter(missing, "Save Rule", rule.name.isNotEmpty() && rule.keywords.isNotEmpty()) { saveRule(onSave, draft) }
    }
}
