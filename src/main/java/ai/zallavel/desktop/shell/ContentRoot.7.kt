package ai.zallavel.desktop.shell

import ai.zallavel.desktop.components.GlassBackdrop
import ai.zallavel.desktop.components.glassBackdropSource
import ai.zallavel.desktop.onboarding.OnboardingTokens
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.macBackground
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * The window content root. Everything is inset below the titlebar; while onboarding or a
 * sheet is up the shell behind it is blurred, the onboarding layer renders above the shell
 * (below settings when those are open) and sheets render above everything.
 */
@Composable
fun ContentRoot(
    model: ShellModel,
    modifier: Modifier = Modifier,
    slots: ShellSlots = ShellSlots.Stub,
    windowBackdrop: GlassBackdrop = GlassBackdrop.None
) {
    val colors = LocalMacPalette.current
    val reduce = LocalReduceMotion.current
    // Vertical slide distance of the settings layer, in pixels.
    val rise = with(LocalDensity.current) { 12.dp.roundToPx() }

    Box(
        modifier
            .fillMaxSize()
            .glassBackdropSource(windowBackdrop)
            .macBackground(colors)
    ) {
        val onboarding = slots.onboarding
        // Onboarding shows only when a slot is supplied and the model has not marked it completed.
        val onboardingUp = onboarding != null && !model.hasCompletedOnboarding
        val sheetUp = model.sheet != null
        // Goes from 0 to 1 while onboarding or a sheet is up, and drives the shell blur and cover.
        // It runs over 200 ms when a sheet is up and 300 ms otherwise.
        val surround by animateFloatAsState(
            if (!onboardingUp && !sheetUp) 0f else 1f,
            tween(MacTokens.Motion.duration(if (sheetUp) 200 else 300, reduce))
        )
        // Only onboarding adds the scrim, so a sheet alone gets blur and cover but no scrim.
        val dim by animateFloatAsState(
            if (onboardingUp) 1f else 0f,
            tween(MacTokens.Motion.duration(300, reduce))
        )

        Column(
            Modifier
                .fillMaxSize()
                .blur(OnboardingTokens.SurroundBlur * surround, BlurredEdgeTreatment.Rectangle)
                .padding(top = MacTokens.Window.TitlebarHeight)
        ) {
            // weight(1f) gives the main detail all the height left below the titlebar inset.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                slots.mainDetail(model)
                MainWindowNoticeToast(model, Modifier.align(Alignment.BottomCenter))
            }
        }

        // zIndex 1 draws settings above the cover and scrim, which stay at the default 0.
        AnimatedVisibility(
            visible = model.isShowingSettings,
            modifier = Modifier.zIndex(1f),
            enter = fadeIn(tween(MacTokens.Motion.duration(250, reduce))) +
                slideInVertically(tween(MacTokens.Motion.duration(250, reduce))) { rise },
            exit = fadeOut(tween(MacTokens.Motion.duration(250, reduce))) +
                slideOutVertically(tween(MacTokens.Motion.duration(250, reduce))) { rise },
        ) {
            // Settings blur only under a sheet. Onboarding renders below settings, so it leaves
            // them sharp.
            Box(
                Modifier
                    .fillMaxSize()
                    .blur(if (sheetUp) OnboardingTokens.SurroundBlur * surround else 0.dp)
                    .macBackground(colors)
            ) {
                slots.settings?.invoke(model)
            }
        }

        // Cover and dim the blurred shell while onboarding or a sheet is up.
        if (surround > 0f) {
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = surround }
                    .macBackground(colors)
            )
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = dim }
                    .background(colors.scrim)
            )
        }

        // Onboarding sits at 0.5 while settings are open, above the shell and its cover (both at
        // 0) but below settings (1). Otherwise it sits at 2, above settings. Sheets stay at 3
        // either way.
        AnimatedVisibility(
            visible = onboardingUp,
            modifier = Modifier.zIndex(if (model.isShowingSettings) 0.5f else 2f),
            enter = fadeIn(tween(MacTokens.Motion.duration(300, reduce))),
            exit = fadeOut(tween(MacTokens.Motion.duration(300, reduce))),
        ) {
            onboarding?.invoke(model)
        }

        Box(Modifier.zIndex(3f)) {
            ShellSheets(model, slots)
        }
    }
}
