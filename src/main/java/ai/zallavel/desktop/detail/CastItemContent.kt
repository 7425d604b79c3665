package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.CastMember
import ai.zallavel.core.tmdb.TMDBText
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

private val Layout = DetailTokens.Layout

/**
 * One cast card in the detail page's cast strip.
 */
internal class CastItemContent(
    private val items: List<CastMember>,
    private val cards: CastCards,
    private val onActorTapped: (CastMember) -> Unit,
    private val nameStyle: TextStyle,
    private val partStyle: TextStyle,
) {
    /**
     * Renders the card for the cast member at [index] in the list.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items; an out-of-range index throws here rather than rendering an
        // empty card.
        val member = items[index]
        // Keyed on both the callback and the member, so the click lambda stays stable across
        // recompositions yet is rebuilt when this slot shows a different member.
        val onClick = remember(onActorTapped, member) { { onActorTapped(member) } }
        // The whole portrait-plus-text column is ONE tap
        // target — anywhere opens the actor page.
        Column(
            modifier =
                Modifier
                    .width(cards.width)
                    .plainButton(
                        onClick = onClick,
                    ),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Headshot as the visual anchor — circular
            // crop at `profileSize`, with a placeholder when
            // there is no profile image.
            val profilePath = member.profilePath
            if (profilePath != null) {
                // "w185" is TMDB's 185-pixel-wide image size.
                RemoteImage(
                    tmdbImageURL(profilePath, "w185"),
                    Modifier
                        .size(Layout.profileSize)
                        .clip(CircleShape),
                ) {
                    // The same placeholder as the no-image branch, passed as RemoteImage's
                    // trailing content.
                    PersonPlaceholder()
                }
            } else {
                // Same size and circular clip as the image branch, so cards without a photo line
                // up with the rest of the strip.
                Box(
                    modifier =
                        Modifier
                            .size(Layout.profileSize)
                            .clip(CircleShape),
                    contentAlignment = Alignment.TopStart,
                ) {
                    PersonPlaceholder()
                }
            }

            // Name + character BELOW the headshot. No
            // outer `.plainButton` here — the parent Column
            // above owns the tap target so the whole
            // card responds to a single click.
            Column(
                modifier = Modifier.heightIn(min = cards.textHeight),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // At most three lines each, ellipsized past that.
                BasicText(
                    text = member.name,
                    style = nameStyle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
                val part = TMDBText.displayPart(member.character)
                // When the displayed part is empty the second text is skipped; the min height on
                // this column keeps such cards as tall as the others.
                if (part.isNotEmpty()) {
                    BasicText(
                        text = part,
                        style = partStyle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                }
            }
        }
    }
}
