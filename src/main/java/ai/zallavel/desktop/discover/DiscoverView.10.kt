package ai.zallavel.desktop.discover

import ai.zallavel.core.tmdb.TMDBPersonResult
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

// The actor cards list on the discover screen,
// one card per person with avatar, name, known-for line and a chevron.
@Composable
internal fun ActorCards(
    people: List<TMDBPersonResult>,
    pageInset: Dp,
    pageTrailingInset: Dp,
    onOpen: (TMDBPersonResult) -> Unit,
) {
    val colors = Mac.colors
    // This is a plain Column rather than a lazy list, so every card is composed at once.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = pageInset,
                end = pageTrailingInset,
            ),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        // Modifier order matters here. The clip comes before the background and clickable, so the
        // fill and press ripple follow the rounded corners. The padding comes last, so the inset
        // area still responds to clicks.
        people.forEach { person ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(MacTokens.Corner.lg))
                    .background(colors.cardBackground)
                    .border(
                        MacTokens.Border.thin,
                        colors.cardBorder,
                        RoundedCornerShape(MacTokens.Corner.lg),
                    )
                    .clickable(role = Role.Button) { onOpen(person) }
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(MacTokens.Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ActorAvatar(person.profilePath)
                // The weight takes all width left over by the avatar and chevron. This keeps the
                // chevron at the trailing edge and lets long text ellipsize instead of pushing it
                // out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                ) {
                    Text(
                        text = person.name,
                        color = colors.primaryText,
                        style = MacType.cardTitle,
                    )
                    // Shows at most two known-for titles, comma-separated (three titles A, B, C
                    // give "A, B"). A null list falls back to the department, then to "Actor".
                    // Long text is cut to one line with an ellipsis.
                    Text(
                        text = person.knownFor
                            ?.take(2)
                            ?.joinToString(", ") { it.displayTitle }
                            ?: person.knownForDepartment
                            ?: "Actor",
                        color = colors.secondaryText,
                        style = MacType.callout,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                MacGlyph(
                    glyph = MacGlyphs.chevronRight,
                    size = MacTokens.IconSize.sm,
                    tint = colors.secondaryText,
                )
            }
        }
    }
}
