package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role

// Link-coloured caption that opens the URL when clicked, with a book glyph before it
// or an arrow glyph after it.
@Composable
private fun ExternalLink(
    title: String,
    url: String,
    leadingBook: Boolean = false,
) {
    val colors = Mac.colors
    // Read here during composition because the click lambda is not composable and cannot read
    // LocalUriHandler itself.
    val uriHandler = LocalUriHandler.current
    // The whole row takes the click, so the glyph and caption form one target, and Role.Button
    // gives accessibility services a button to announce.
    Row(
        modifier = Modifier.clickable(role = Role.Button) { uriHandler.openUri(url) },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Exactly one glyph is ever shown: the book before the caption, or the arrow after it.
        if (leadingBook) {
            MacGlyph(
                glyph = IntegrationGlyphs.bookFill,
                size = MacTokens.IconSize.xsPlus,
                tint = colors.link,
            )
        }
        Text(title, color = colors.link, style = MacType.caption)
        if (!leadingBook) {
            MacGlyph(
                glyph = MacGlyphs.arrowUpRight,
                size = MacTokens.IconSize.xsPlus,
                tint = colors.link,
            )
        }
    }

}
