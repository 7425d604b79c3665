package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlinx.coroutines.delay

/**
 * False until 30 seconds have passed since first composition, then true.
 */
@Composable
fun rememberStartupGrace(): Boolean {
    var passed by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once per entry into composition. Leaving and re-entering
    // restarts the wait from false.
    LaunchedEffect(Unit) {
        delay(30_000)  // 30 seconds
        passed = true
    }
    return passed
}

// Tooltip bubble: shadowed, clipped card with a thin border around the text.
@Composable
private fun hubTooltipContent(colors: MacPalette, shape: RoundedCornerShape, text: String) {
    Text(
        text,
        modifier = Modifier
            .macShadow(colors.shadow, MacTokens.Shadow.radius, MacTokens.Shadow.y, shape)
            .clip(shape)
            .background(colors.menuSurface)
            .border(MacTokens.Border.thin, colors.cardBorder, shape)
            .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs),
        color = colors.primaryText,
        style = HubType.callout,
    )
}

// Spins the status chip with the current rotation value.
private fun GraphicsLayerScope.statusChipRotation(rotation: Animatable<Float, AnimationVector1D>) {
    // Value is in degrees and is read inside the layer block.
    rotationZ = rotation.value
}

// Offline pill slot in the top bar. The last non-null pill is kept so it
// still renders while the exit animation runs.
@Composable
private fun AnimatedVisibilityScope.topBarOfflinePill(
    offlinePill: OfflinePill?,
    onOpenIntegrations: () -> Unit,
) {
    // Not keyed, so this holds the first value, and a null input never clears it. Until a non-null
    // pill arrives, nothing renders.
    val pill = remember { mutableStateOf(offlinePill) }
    if (offlinePill != null) {
        pill.value = offlinePill
    }
    pill.value?.let { OfflinePillView(it, onOpenIntegrations) }
}

// Click on the search well: expand it first, focus the field once expanded.
private fun searchWellClick(focus: FocusRequester, isExpanded: MutableState<Boolean>) {
    // A collapsed well only expands on the first click. Focus is requested on a later click, once
    // the well is already expanded.
    if (isExpanded.value) {
        focus.requestFocus()
    } else {
        isExpanded.value = true
    }
}

// Collapses the search well when it loses focus with no text.
private fun searchWellFocusChanged(
    onFocusChange: (Boolean) -> Unit,
    text: String,
    isExpanded: MutableState<Boolean>,
    state: FocusState,
) {
    // Every change, including gaining focus, is forwarded before the collapse check.
    onFocusChange(state.isFocused)
    // Losing focus with text entered keeps the well expanded.
    if (!state.isFocused && text.isEmpty()) {
        isExpanded.value = false
    }
}
