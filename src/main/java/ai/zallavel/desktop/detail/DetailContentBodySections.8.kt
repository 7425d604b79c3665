package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.tmdbImageBase
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacFonts
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import java.util.Locale

private val DC = DetailTokens.Colors
private val DT = DetailTokens.Type
private val layout = DetailTokens.Layout

/** Review avatar: the author's TMDB photo, or a name-initial fallback. */
@Composable
internal fun ReviewAvatar(avatarPath: String?, authorName: String?) {
    val url = avatarPath?.let(::reviewAvatarURL)
    if (url != null) {
        RemoteImage(url, Modifier.size(layout.reviewAvatar)) { FallbackAvatar(authorName) }
    } else {
        FallbackAvatar(authorName)
    }
}

/** Muted circle with the reviewer's initial, or a person glyph for anonymous reviewers. */
@Composable
internal fun FallbackAvatar(authorName: String?) {
    Box(
        Modifier
            .size(layout.reviewAvatar)
            .background(DC.lightOverlay, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // An empty name gives null here too, so it gets the person glyph rather than a blank
        // circle.
        val initial = authorName?.firstOrNull()
        if (initial != null) {
            // uppercase returns a String because one character can expand, as "ß" does to "SS".
            BasicText(
                text = initial.uppercase(Locale.getDefault()),
                style = TextStyle(
                    color = DC.secondaryText, fontSize = MacTokens.FontSize.callout,
                    fontWeight = FontWeight.Bold, fontFamily = MacFonts.inter,
                ),
            )
        } else {
            MacGlyph(DetailGlyphs.personFill, MacTokens.IconSize.sm, DC.tertiaryText)
        }
    }
}

/** A TMDB avatar path (`/abc.jpg` → TMDB CDN) or an absolute URL (`/http…` → inner URL). */
private fun reviewAvatarURL(path: String): String =
    if (path.startsWith("/http")) path.drop(1) else "$tmdbImageBase/w90_and_h90_face$path"

/** Star glyph with the review's rounded rating; nothing when there is no rating. */
@Composable
internal fun ReviewRatingBadge(rating: Double?) {
    if (rating == null) return
    // Locale.US keeps ASCII digits under any default locale. "%.0f" rounds half up, so 7.5 shows
    // as "8" and 6.4 as "6".
    val text = "%.0f".format(Locale.US, rating)
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clearAndSetSemantics { contentDescription = text },
    ) {
        MacGlyph(
            DetailGlyphs.starFill,
            DT.ratingStarIcon,
            DC.ratingStar,
        )
        BasicText(
            text = text,
            style = DT
                .reviewAuthor(FontWeight.Medium)
                .copy(color = DC.secondaryText),
        )
    }
}
