package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.core.settings.MovieCategoryType
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import ai.zallavel.desktop.theme.NamingFoldersTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

// One selectable genre tag: shows a checkmark and a bolder label when selected.
@Composable
private fun GenreTag(
    name: String,
    isSelected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    // The same source feeds both hoverable and clickable, so hover state tracks the pointer over
    // the whole tag; with indication set to null, these colors are the only hover and press
    // feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Selection wins over hover, so a selected tag keeps its accent fill while hovered.
    val background = when {
        isSelected -> colors.accentFill
        isHovered -> NamingFoldersColors.strongOverlay(colors)
        else -> NamingFoldersColors.mediumOverlay(colors)
    }
    // The border strengthens only on an unselected tag under the pointer.
    val border = if (isHovered && !isSelected) NamingFoldersColors.strongBorder(colors) else NamingFoldersColors.mediumBorder(colors)
    val foreground = if (isSelected) colors.onFill else colors.primaryText

    // Padding comes last so the clip, border and click area cover the full tag.
    Row(
        modifier = modifier
            .defaultMinSize(minHeight = NamingFoldersTokens.tagMinHeight)
            .clip(CircleShape)
            .background(background)
            .border(MacTokens.Border.base, border, CircleShape)
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Checkbox,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                this.selected = isSelected
            }
            .padding(horizontal = MacTokens.Spacing.xsPlus, vertical = MacTokens.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isSelected) {
            MacGlyph(MacGlyphs.checkmark, MacTokens.IconSize.sm, foreground)
        }
        Text(
            text = name,
            style = if (isSelected) MacType.bodySemibold else MacType.body,
            color = foreground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Custom rules get a fixed title; others read like "Documentary Rule".
 */
fun categoryRulePageTitle(rule: MovieCategoryRule): String =
    if (rule.categoryType == MovieCategoryType.CUSTOM) "Custom Category Rule" else "${rule.name} Rule"

/**
 * ".fill" is stripped before dots become spaces, or "fill" would survive as a word:
 * "folder.fill.badge" becomes "folder badge" before capitalizing.
 */
private fun iconMenuLabel(icon: String): String =
    icon.replace(".fill", "").replace(".", " ").swiftCapitalized()
