package ai.zallavel.desktop.discover

import ai.zallavel.core.discover.SearchSuggestionEngine
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp

// Draws the empty-search message and, when a suggestion exists, a clickable "Did you mean" row.
@Composable
internal fun NoResultsView(
    error: String?,
    suggestion: SearchSuggestionEngine.Suggestion?,
    pageInset: Dp,
    pageTrailingInset: Dp,
    onSuggestion: (SearchSuggestionEngine.Suggestion) -> Unit,
) {
    val colors = Mac.colors
    // A fixed height with centered arrangement keeps the message vertically centered in the page.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(DiscoverTokens.Dimension.d520),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Remembered so every recomposition reuses the same semantics lambda; the film glyph is
        // decorative and hidden from accessibility.
        val labelReceiver = remember<SemanticsPropertyReceiver.() -> Unit> {
            { hideFromAccessibility() }
        }
        MacGlyph(
            MacGlyphs.filmStack,
            size = DiscoverTokens.IconSize.jumbo,
            tint = colors.tertiaryText,
            modifier = Modifier.semantics(
                mergeDescendants = false,
                properties = labelReceiver,
            ),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null error means the search ran and matched nothing; any non-null error switches
            // the title to the failure wording.
            Text(
                text = if (error == null) "No Results Found" else "Couldn’t Search",
                color = colors.primaryText,
                style = MacType.title2Semibold,
            )
            // The error text itself is shown as the subtitle, with a generic hint only when there
            // is no error.
            Text(
                text = error ?: "Try adjusting your search or filters",
                color = colors.secondaryText,
                style = MacType.body,
            )
        }
        if (suggestion != null) {
            // Keyed on both suggestion and onSuggestion, so a new suggestion or callback rebuilds
            // the click lambda instead of reusing one that captured old values.
            val select = remember(suggestion, onSuggestion) {
                { onSuggestion(suggestion) }
            }
            // Order matters: clip comes before background and clickable so the fill and the press
            // ripple keep the rounded corners, and padding comes after clickable so the inset area
            // is also clickable.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(MacTokens.Corner.md))
                    .background(colors.cardBackground)
                    .border(MacTokens.Border.thin, colors.cardBorder, RoundedCornerShape(MacTokens.Corner.md))
                    .clickable(role = Role.Button, onClick = select)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(start = pageInset, end = pageTrailingInset)
                    .padding(vertical = MacTokens.Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MacGlyph(MacGlyphs.magnifyingGlass, MacTokens.IconSize.md, colors.accent)
                Text(
                    text = buildAnnotatedString {
                        withStyle(SpanStyle(color = colors.secondaryText)) { append("Did you mean ") }
                        withStyle(SpanStyle(color = colors.primaryText, fontWeight = FontWeight.Bold)) {
                            // Only the title is bold and primary-colored, wrapped in straight
                            // double quotes.
                            append("\"${suggestion.title}\"")
                        }
                        withStyle(SpanStyle(color = colors.secondaryText)) { append("?") }
                    },
                    style = MacType.body,
                )
            }
        }
    }
}
