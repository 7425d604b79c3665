package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Because of the SupervisorJob, one failing child does not cancel the scope or its siblings. Work
 * runs on the main dispatcher and is not tied to any composition, so it outlives the screen that
 * starts it.
 */
internal val trashApplyScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

@Composable
internal fun ConnectionSavedRow() {
    val colors = Mac.colors
    // Clip comes before background so the fill takes the rounded corners; reversed, the corners
    // would paint square.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(colors.cardBackgroundElevated)
            .padding(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        MacGlyph(IntegrationGlyphs.checkmarkCircleFill, MacTokens.IconSize.md, colors.iconSuccess)
        Text("Connection saved successfully!", color = colors.primaryText, style = MacType.callout)
    }
}

@Composable
private fun FadeIn(visible: Boolean, content: @Composable () -> Unit) {
    // While fading out, the content stays composed until the 250 ms exit ends.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(250)),
        exit = fadeOut(tween(250)),
    ) { content() }
}
