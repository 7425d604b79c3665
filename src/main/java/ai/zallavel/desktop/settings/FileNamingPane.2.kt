package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// ───────────────────────── Anime mapping block ─────────────────────────

@Composable
private fun AnimeMappingBlock(
    remap: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val colors = Mac.colors
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Remap to TMDB Numbering", color = colors.primaryText, style = MacType.bodyMedium)
            // The weighted spacer takes the leftover width, so the switch always sits at the
            // trailing edge of the row.
            Spacer(Modifier.weight(1f))
            // The switch has its own description, because the title text beside it is not linked
            // to it for accessibility.
            OrgoSwitch(
                checked = remap,
                onCheckedChange = onChange,
                contentDescription = "Remap to TMDB numbering",
            )
        }
        Text(
            text = "When enabled, episodes are intelligently remapped to match TMDB's " +
                "canonical numbering using Episode Groups. For example, Solo Leveling " +
                "S02E11 becomes S01E23 to align with TMDB's single-season structure. " +
                "Turn off to keep the original season and episode numbers from the filename.",
            color = colors.tertiaryText,
            style = MacType.callout,
        )
        Row(
            modifier = Modifier.padding(top = MacTokens.Spacing.xs),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacGlyph(MacGlyphs.infoCircle, MacTokens.IconSize.sm, colors.secondaryText)
            // Keyed on remap, so every toggle swaps the status label with an animation instead of
            // replacing it instantly.
            AnimatedContent(
                targetState = remap,
                transitionSpec = {
                    animeMappingTransition(this)
                },
            ) { on -> animeMappingContent(colors, this, on) }
        }
    }
}

/**
 * Slides the incoming label in from a direction that depends on the new state
 * while the outgoing label fades out.
 */
private fun animeMappingTransition(
    scope: AnimatedContentTransitionScope<Boolean>,
): ContentTransform {
    val enabled = scope.targetState
    // Enabling slides the new label up from half its height below (a 20px label starts 10px down);
    // disabling drops it from above. The slide keeps its default timing; only the fades use
    // listAnimationMs.
    val enter = slideInVertically(
        initialOffsetY = { if (enabled) it / 2 else -it / 2 },
    ) + fadeIn(
        animationSpec = tween(
            durationMillis = MacTokens.Chrome.listAnimationMs,
            easing = FastOutSlowInEasing,
        ),
    )
    val exit = fadeOut(
        animationSpec = tween(
            durationMillis = MacTokens.Chrome.listAnimationMs,
            easing = FastOutSlowInEasing,
        ),
    )
    // The enter and exit run at the same time, so both labels overlap briefly.
    return enter.togetherWith(exit)
}

@Composable
private fun animeMappingContent(
    colors: MacPalette,
    scope: AnimatedContentScope,
    on: Boolean,
) {
    // Colour and style both follow the same flag: enabled is success-coloured monospace, disabled
    // is plain tertiary callout.
    val base = on
    val bold = on
    val foreColour: Color = if (base) colors.iconSuccess else colors.tertiaryText
    val baseLabel: String = when (base) {
        true -> "Remapping enabled"
        false -> "Remapping disabled: using original numbering"
    }
    Text(
        text = baseLabel,
        color = foreColour,
        style = if (bold) MacType.monoCompact else MacType.callout,
    )
}
