package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity

// Icon for a stack service: its logo when one is available, otherwise a tinted glyph.
@Composable
fun StackServiceIcon(service: StackService, compact: Boolean) {
    // The compact flag picks between the two tile diameters, and both branches share that size.
    val size = if (compact) OnboardingTokens.D28 else OnboardingTokens.D36
    val mac = Mac.colors
    // The hue is only used by the glyph fallback below. A logo is drawn without tint.
    val glyphColor = service.signal.hue(mac)
    val density = LocalDensity.current
    // The painter is built from the density, so it is cached per service and density and rebuilt
    // when either changes, instead of on every recomposition.
    val painter = remember(service, density) { service.logo(density) }
    if (painter != null) {
        // Vendor logo, drawn untinted on a faint neutral wash.
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(if (mac.isLight) MacColors.black.copy(alpha = 0.1f) else mac.wash(0.05f)),
            contentAlignment = Alignment.Center,
        ) {
            // A null description leaves this image out of accessibility services.
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier
                    .padding(MacTokens.Spacing.xxs)
                    .fillMaxSize()
                    .clip(CircleShape),
                contentScale = ContentScale.Fit,
            )
        }
    } else {
        // Fallback when no logo is available: the service glyph on a tinted tile.
        Box(
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(MacTokens.Corner.base))
                .background(glyphColor.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph and its tile use the same hue, with the tile at 15% alpha.
            MacGlyph(
                glyph = service.glyph,
                size = MacTokens.IconSize.mdPlus,
                tint = glyphColor,
            )
        }
    }
}
