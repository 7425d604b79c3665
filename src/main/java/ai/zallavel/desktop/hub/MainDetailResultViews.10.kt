package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.BorderedSmallButton
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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

/**
 * Displays a countdown the caller supplies and does not tick it itself; the retry timer and both
 * callbacks are owned by the caller.
 */
@Composable
fun RetryBannerView(
    countdownSeconds: Int,
    onRetryNow: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    // Shown as "m:ss" once at least a minute remains, otherwise as plain seconds.
    val countdown = if (countdownSeconds >= 60) {
        "${countdownSeconds / 60}:${(countdownSeconds % 60).toString().padStart(2, '0')}"
    } else {
        "${countdownSeconds}s"
    }
    val shape = RoundedCornerShape(MacTokens.Corner.md)
    // Clip comes before background, and the same shape is passed to border, so the fill and
    // outline share the rounded corners.
    Row(
        modifier = modifier.fillMaxWidth()
            .clip(shape)
            .background(HubColors.material(colors))
            .border(MacTokens.Border.base, HubColors.signalOrange(colors).copy(alpha = 0.30f), shape)
            .padding(MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(HubGlyphs.arrowTriangleheadClockwise, MacTokens.IconSize.mdLarge, colors.signalOrangeText)
        // Weight lets the text take the leftover width, so Retry Now and Cancel keep their natural
        // size at the trailing end.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        ) {
            Text("Renaming service temporarily unavailable", style = HubType.bodyMedium, color = colors.primaryText)
            Text("Retrying automatically in $countdown", style = HubType.callout, color = HubColors.secondaryInk(colors))
        }
        BorderedSmallButton("Retry Now", onRetryNow)
        HubTooltip("Cancel auto-retry") {
            Text(
                "Cancel",
                modifier = Modifier.clickable(onClick = onCancel),
                style = HubType.callout,
                color = colors.signalOrangeText,
            )
        }
    }
}
