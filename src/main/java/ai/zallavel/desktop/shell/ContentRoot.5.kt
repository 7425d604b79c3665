package ai.zallavel.desktop.shell

import ai.zallavel.desktop.onboarding.OnboardingTokens
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.macBackground
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer

// Slide offset that ignores the measured size and always uses the fixed rise.
private fun riseOffset(rise: Int): (Int) -> Int = { rise }

/**
 * The full-window settings layer: the Settings frame below the titlebar, blurred by
 * the [surround] value while the sheet is up.
 */
@Composable
private fun AnimatedVisibilityScope.settingsLayer(
    sheetUp: Boolean,
    colors: MacPalette,
    surround: State<Float>,
    model: ShellModel,
    slots: ShellSlots,
) {
    // The radius is zero unless the sheet is up, so the surround blurs only while it shows. Blur
    // comes before background and padding, so the background blurs too.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .blur(
                radius = OnboardingTokens.surroundBlur * (if (sheetUp) surroundValue(surround) else 0f),
                edgeTreatment = BlurredEdgeTreatment.Rectangle,
            )
            .macBackground(colors)
            // Below the titlebar.
            .padding(top = MacTokens.Window.titlebarHeight),
    ) {
        // Keyed on model, these callbacks stay the same objects across recompositions and are
        // rebuilt only when the model changes.
        SettingsFrame(
            category = model.settingsCategory,
            onCategorySelected = remember(model) {
                { category: SettingsCategory -> model.settingsCategory = category }
            },
            onBack = remember(model) { model::closeSettings },
            content = slots.settingsPane,
        )
    }
}

/**
 * Alpha tops out at half: a surround of 1f gives 0.5f. The value is read inside the layer block.
 */
private fun Modifier.surroundAlphaLayer(surround: State<Float>): Modifier =
    graphicsLayer { alpha = surroundValue(surround) * 0.5f }

private fun Modifier.dimAlphaLayer(dim: State<Float>): Modifier =
    graphicsLayer { alpha = dimValue(dim) }

private fun Modifier.alphaLayer(alpha: State<Float>): Modifier =
    graphicsLayer { this.alpha = alphaValue(alpha) }
