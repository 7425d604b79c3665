package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/**
 * A small single-line pill label. The background is the text hue at low alpha.
 */
@Composable
private fun Badge(text: String, hue: Color) {
    // Clip comes before background so the fill takes the pill shape, and padding comes after so
    // the fill also covers the padding.
    Text(
        text = text,
        modifier = Modifier
            .clip(CircleShape)
            .background(hue.copy(alpha = 0.15f))
            .padding(horizontal = MacTokens.Spacing.xsPlus, vertical = MacTokens.Spacing.xxs),
        color = hue,
        maxLines = 1,
        style = MacType.subheadlineSemibold,
    )
}

/**
 * A small single-line pill label with separate text and fill colours.
 */
@Composable
private fun Capsule(text: String, ink: Color, fill: Color) {
    // Same modifier order as Badge: clip, then fill, then padding inside the fill.
    Text(
        text = text,
        modifier = Modifier
            .clip(CircleShape)
            .background(fill)
            .padding(horizontal = MacTokens.Spacing.xsPlus, vertical = MacTokens.Spacing.xxs),
        color = ink,
        maxLines = 1,
        style = MacType.captionMedium,
    )
}

/**
 * These helpers take the State itself, not its value, so the read happens where the helper is
 * called.
 */
private fun readHovered(hovered: State<Boolean>): Boolean = hovered.value

private fun readPressed(pressed: State<Boolean>): Boolean = pressed.value

private fun readScale(scale: State<Float>): Float = scale.value

/**
 * Both axes get the same value, so scaling stays uniform. Reading the state inside the layer scope
 * means a scale change only updates the layer and does not recompose.
 */
private fun GraphicsLayerScope.applyRecommendedScale(scale: State<Float>) {
    scaleX = readScale(scale)
    scaleY = readScale(scale)
}

private fun readFill(fill: State<Color>): Color = fill.value

private fun readRowAlpha(rowAlpha: State<Float>): Float = rowAlpha.value

// =====================================================================================
// Footer
// =====================================================================================

@Composable
private fun ProwlarrIndexerBrowserFooter(
    onBack: () -> Unit,
    onDismiss: () -> Unit,
) {
    SolidButton(label = "Edit Connection", onClick = onBack)
    SolidButton(label = "Done", onClick = onDismiss, kind = SolidButtonKind.Prominent)
}

private fun SemanticsPropertyReceiver.addButtonDescription(item: IndexerSchemaItem) {
    // An item named "Foo" gets the description "Add Foo".
    contentDescription = "Add " + item.name
}

private fun SemanticsPropertyReceiver.searchDescription() {
    contentDescription = "Search indexers..."
}

private fun updateSearchText(
    viewModel: ProwlarrIndexerBrowserViewModel,
    text: String,
) {
    viewModel.setSearchText(text)
}
