package ai.zallavel.desktop.settings

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

/**
 * The heading semantics let screen readers jump between tour titles.
 */
@Composable
private fun TourTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        style = MacType.title2Bold,
        color = Mac.colors.ink(),
        modifier = modifier.semantics { heading() },
    )
}

// Renders one tour block: a paragraph, a dimmer hint, or a bulleted list.
@Composable
private fun TourBlockView(block: TourBlock) {
    val mac = Mac.colors
    // Paragraphs and bullets share this tone, while hints use the dimmer 0.6 value.
    val ink = mac.ink(0.85f)
    when (block) {
        is TourBlock.Paragraph ->
            Text(markdown(block.text), style = MacType.body, color = ink)
        is TourBlock.Hint ->
            Text(markdown(block.text), style = MacType.caption, color = mac.ink(0.6f))
        is TourBlock.Bullets ->
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                block.items.forEach { item ->
                    Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.Top) {
                        // The bullet is a separate Text, so wrapped lines of an item stay aligned
                        // under the item text rather than the bullet, and top alignment keeps the
                        // bullet on the first line.
                        Text("•", style = MacType.body, color = ink)
                        Text(markdown(item), style = MacType.body, color = ink)
                    }
                }
            }
    }
}
