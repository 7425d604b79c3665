package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import java.util.concurrent.CancellationException

private const val SWITCH_QUESTION =
    "Make Jellyfin the household\u2019s media server? ZallaVel copies what you watched and where you stopped into Jellyfin, and shows you the result before anything switches. Plex keeps running, and nothing in it changes."

/**
 * A message-less exception falls back to toString(), which gives its class name, so the result is
 * never null.
 */
val Throwable.jellyfinDescribed: String get() = message ?: toString()

// A user cancel is control flow, not a failure — re-thrown rather than handled.
fun Throwable.jellyfinRethrowIfCancelled() {
    // Coroutine cancellation also matches here, because kotlinx.coroutines' CancellationException
    // is an alias of this class.
    if (this is CancellationException) {
        throw this
    }
}

@Composable
fun JellyfinLabel(
    text: String,
    glyph: ImageVector,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        // Glyph and text are read as one accessibility node.
        modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.Top,
    ) {
        // The glyph is sized to the font size's number, read as dp, so 13.sp text gets a 13.dp
        // glyph.
        MacGlyph(glyph, Dp(style.fontSize.value), color)
        Text(text, color = color, style = style)
    }
}
