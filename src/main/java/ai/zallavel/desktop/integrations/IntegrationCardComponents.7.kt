package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

/**
 * Link row: the text followed by an up-right arrow glyph, both tinted with the link color.
 * Clicking it opens [url]; failures to open are ignored.
 */
@Composable
fun IntegrationLink(
    text: String,
    url: String,
    style: TextStyle,
    arrowSize: Dp,
    modifier: Modifier = Modifier,
) {
    val uriHandler = LocalUriHandler.current
    val color = arrLinkColor
    // Remembered so the same source survives recomposition; with indication set to null, pressing
    // the row shows no ripple or highlight.
    val interactionSource = remember { MutableInteractionSource() }
    // The lambda ends with Unit so it matches onClick's () -> Unit type instead of returning the
    // Result from runCatching. Keying remember on uriHandler and url rebuilds it only when either
    // changes, so a new url is never opened through a stale closure.
    val openLink = remember(uriHandler, url) { { runCatching { uriHandler.openUri(url) }; Unit } }
    Row(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = openLink,
            )
            .semantics(mergeDescendants = true) { role = Role.Button },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        Text(text, color = color, style = style)
        MacGlyph(MacGlyphs.arrowUpRight, size = arrowSize, tint = color)
    }
}

/** Small caption-font section header. */
@Composable
fun IntegrationSectionLabel(text: String) {
    // The 0.8 alpha dims the secondary text color a step further.
    Text(
        text = text,
        style = MacType.caption,
        color = Mac.colors.secondaryText,
        modifier = Modifier.alpha(0.8f),
    )
}
