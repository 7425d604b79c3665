package ai.zallavel.desktop.discover

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun PosterCardInfo(title: String, mediaTypeLabel: String, year: String?, extraInfo: @Composable ColumnScope.() -> Unit, trailing: @Composable () -> Unit = {}, onTitleCut: (Boolean) -> Unit = {}, modifier: Modifier = Modifier) {
    val mac = Mac.colors
    val ink = DiscoverColors.posterCardInfoInk(mac)
    // The muted tone scales the ink's own alpha rather than replacing it, so 1.0 becomes 0.7 and
    // 0.5 becomes 0.35.
    val inkMuted = ink.copy(alpha = ink.alpha * 0.7f)
    // SpaceBetween keeps the title at the top and the metadata at the bottom when the card is
    // taller than both.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.SpaceBetween) {
        // The title may wrap to two lines; a longer one is ellipsised and the layout
        // result is reported through onTitleCut.
        Text(text = title, color = ink, style = MacType.bodySemibold, maxLines = 2,
            overflow = TextOverflow.Ellipsis, onTextLayout = { onTitleCut(it.didOverflowHeight) },
            modifier = Modifier.fillMaxWidth(),
        )
        Column(modifier = Modifier.fillMaxWidth().padding(top = MacTokens.Spacing.xs), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // The weight gives this group the width left after the trailing slot is measured.
                Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs), verticalAlignment = Alignment.CenterVertically) {
                    // The glyph is chosen by an exact match on "Movie"; any other label, including
                    // a different casing, gets the TV glyph.
                    MacGlyph(if (mediaTypeLabel == "Movie") HubGlyphs.film else HubGlyphs.tv, MacTokens.IconSize.xs, inkMuted, Modifier.semantics(mergeDescendants = false) {})
                    // A null or blank year falls back to the media-type label, so the row never
                    // shows an empty caption.
                    Text(text = year?.takeIf { it.isNotBlank() } ?: mediaTypeLabel, color = inkMuted, style = MacType.caption, maxLines = 1, softWrap = false)
                }
                // The trailing slot shares the row with the media-type glyph and label,
                // placed after them.
                trailing()
            }
            extraInfo()
        }
    }
}
