package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Header status chip: result summary when idle (green check, red warning for failures,
 * neutral otherwise) and a spinning hourglass while a generation is in progress.
 */
@Composable
private fun StatusChip(s: StatusInputs, modifier: Modifier = Modifier) {
    val colors = Mac.colors
    val tone = statusTone(s)
    // Order matters: processing wins over any tone, and the empty-tray glyph only shows when the
    // tone is neutral, so a warning with zero total still shows the triangle.
    val icon = when {
        s.processing -> HubGlyphs.hourglass
        tone == StatusTone.Success -> HubGlyphs.checkmarkSealFill
        tone == StatusTone.Warning -> MacGlyphs.exclamationTriangleFill
        s.total == 0 -> HubGlyphs.tray
        else -> HubGlyphs.listBulletClipboardFill
    }
    // Tint follows the tone even while processing, so the spinning hourglass keeps the last
    // result's color.
    val tint = when (tone) {
        StatusTone.Success -> HubColors.signalGreen(colors)
        StatusTone.Warning -> HubColors.signalRed(colors)
        StatusTone.Neutral -> colors.ink(0.9f)
    }
    // Spin continuously while processing (restarting from zero), settle back to zero when idle.
    val rotation = remember { Animatable(0f) }
    LaunchedEffect(s.processing) {
        if (s.processing) {
            // The infinite animateTo never returns; the effect is keyed on processing, so flipping
            // it cancels the spin wherever it stopped.
            rotation.snapTo(0f)
            rotation.animateTo(360f, infiniteRepeatable(tween(2000, easing = LinearEasing)))
        } else {
            // Settling goes from the interrupted angle straight to zero, which can run backwards
            // (e.g. 300° back to 0°).
            rotation.animateTo(0f, HubTokens.Motion.settle())
        }
    }
    Row(modifier
        .clip(CircleShape)
        .background(colors.wash(0.16f))
        .border(MacTokens.Border.thin, colors.wash(0.28f), CircleShape)
        .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xsPlus)
        .animateContentSize(),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically) {
        // Reading rotation inside the graphicsLayer block keeps each frame's angle change out of
        // recomposition.
        val iconLayer = Modifier.graphicsLayer { rotationZ = rotation.value }
        MacGlyph(icon, MacTokens.IconSize.smPlus, tint, iconLayer)
        Text(statusText(s), color = colors.secondaryText, maxLines = 1, style = HubType.bodyMedium)
    }
}
