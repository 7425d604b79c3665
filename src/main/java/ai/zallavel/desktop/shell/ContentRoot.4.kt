package ai.zallavel.desktop.shell

import ai.zallavel.desktop.components.PageTitle
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.macBackground
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp

/** The rounded, shadowed surface the shell's modal sheets are drawn on. Clicks on the
 *  panel are consumed without any visual feedback, so they don't reach what lies behind it. */
@Composable
fun MacSheetPanel(corner: Dp = MacTokens.Corner.lg, content: @Composable () -> Unit) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(corner)
    // The shadow is applied before clip so it is drawn outside the rounded outline instead of
    // being cut off. The background comes after clip so its corners follow the shape.
    val panel =
        Modifier.macShadow(colors.shadow, MacTokens.Shadow.radiusLarge, MacTokens.Shadow.yLarge, shape)
            .clip(shape)
            .macBackground(colors)
    Box(
        modifier = panel.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * Fills its parent with the title pinned top-left and a Settings button centered at the bottom.
 */
@Composable
fun MainDetailPlaceholder(model: ShellModel) {
    Box(
        modifier =
            Modifier.fillMaxSize()
                .padding(
                    start = MacTokens.Spacing.base,
                    top = MacTokens.Spacing.sm,
                    end = MacTokens.Spacing.base,
                    bottom = MacTokens.Spacing.xxxl,
                )
    ) {
        PageTitle(text = "ZallaVel", modifier = Modifier.align(Alignment.TopStart))
        // Keyed on model, the same lambda instance is kept across recompositions and replaced only
        // when a different model is passed.
        val openSettings = remember(model) { { -> model.openSettings() } }
        SolidButton(
            text = "Settings",
            onClick = openSettings,
            modifier = Modifier.align(Alignment.BottomCenter),
            icon = MacGlyphs.gearshape,
        )
    }
}
