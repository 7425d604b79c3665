package ai.zallavel.desktop.shell

import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput

// Animated content layer of ContentRoot: a fading, full-size box that holds the
// onboarding flow and, while settings are shown, a pointer-input layer over it.
@Composable
private fun AnimatedVisibilityScope.ContentRootContent(
    model: ShellModel,
    reduce: Boolean,
    onboarding: (@Composable (() -> Unit) -> Unit)?,
) {
    val isShowingSettings = model.isShowingSettings()
    // The alpha target and both branches below follow this one value, so all three switch in the
    // same composition.
    val contentAlpha by animateFloatAsState(
        targetValue = if (isShowingSettings) 0f else 1f,
        animationSpec = tween(durationMillis = MacTokens.Motion.duration(250, reduce)),
    )

    // At alpha 0 the content is still composed and laid out; it is only invisible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = contentAlpha }
            .then(
                if (isShowingSettings) {
                    Modifier
                } else {
                    // Consumes clicks on the visible content without an indication.
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // When onboarding is null the box stays empty. The callback can run more than once and
        // only ever sets the flag to true.
        onboarding?.invoke {
            model.onboardingCompleted = true
        }

        // Declared after onboarding, so it is drawn above it. matchParentSize leaves the box's own
        // size unchanged.
        if (isShowingSettings) {
            // Pointer-input layer over the content while settings are shown.
            Box(
                Modifier
                    .matchParentSize()
                    .pointerInput(Unit) { },
            )
        }
    }
}
