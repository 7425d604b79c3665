package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role

/**
 * The offline status indicator. An Internet-down pill is a red, non-interactive label with a
 * Wi-Fi glyph; any other offline reason is a red pill button that brightens on hover and calls
 * [onOpenIntegrations] when clicked.
 */
@Composable
private fun OfflinePillView(pill: OfflinePill, onOpenIntegrations: () -> Unit) {
    val colors = Mac.colors
    // The glyph and the text share one ink so they match.
    val ink = colors.ink(0.95f)
    // An Internet-down pill takes no click, so it has no hover or click modifiers.
    if (pill.isInternet) {
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(HubTokens.Swatch.OfflineRed.copy(alpha = 0.7f))
                .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacGlyph(HubGlyphs.WifiSlash, MacTokens.IconSize.xs, ink)
            Text(text = pill.text, color = ink, maxLines = 1, style = HubType.CalloutSemibold)
        }
    } else {
        // One remembered source feeds both hoverable and clickable, so the hover state read below
        // matches the pointer over the clickable pill and lasts across recompositions.
        val interactionSource = remember { MutableInteractionSource() }
        val hovered by interactionSource.collectIsHoveredAsState()
        // On hover the fill fades from 0.65 to 0.85 alpha over 200 ms, and fades back when the
        // pointer leaves.
        val fill by animateColorAsState(
            targetValue = HubTokens.Swatch.OfflineRed.copy(alpha = if (hovered) 0.85f else 0.65f),
            animationSpec = tween(durationMillis = 200),
        )
        // Clip comes before background so the fill is round. Padding comes after clickable, so the
        // whole pill, padding included, takes the click. With indication set to null, the hover
        // fill is the only press or hover feedback.
        Text(
            text = pill.text,
            color = ink,
            maxLines = 1,
            style = HubType.CalloutSemibold,
            modifier = Modifier
                .clip(CircleShape)
                .background(fill)
                .hoverable(interactionSource)
                .clickable(
                    role = Role.Button,
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onOpenIntegrations,
                )
                .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
        )
    }
}

/**
 * The scan status pill: a small spinner and the word "Scanning" on a teal background.
 */
@Composable
internal fun ScanningPill() {
    val colors = Mac.colors
    val ink = colors.ink(0.8f)
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(HubColors.signalTeal(colors).copy(alpha = 0.5f))
            .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xsPlus),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner uses the same ink as the label.
        SmallSpinner(tint = ink)
        Text(text = "Scanning", color = ink, maxLines = 1, style = HubType.CalloutMedium)
    }
}
