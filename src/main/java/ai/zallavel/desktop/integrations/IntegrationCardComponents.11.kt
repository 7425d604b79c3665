package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

// Restart wrappers re-invoke a composable with the same arguments when its scope recomposes.

@Composable
private fun IntegrationStatTileGridRestart(tiles: List<IntegrationStat>) {
    IntegrationStatTileGrid(tiles)
}

/** Sliding fill of the indeterminate progress bar. */
@Composable
private fun BoxWithConstraintsScope.IntegrationProgressBarFill(
    shape: RoundedCornerShape,
    colors: MacPalette,
    progress: State<Float>,
) {
    // With maxWidth 200dp the bar is 76dp wide, so x runs from -76dp at progress 0, through 62dp
    // at 0.5, to 200dp at 1. Taking a State rather than a Float keeps the read of progress.value,
    // and the recomposition it triggers, inside this scope.
    val bar = maxWidth * 0.38f
    // Moves from fully off the left edge to fully off the right edge as progress goes 0..1.
    val x = -bar + (maxWidth + bar) * progress.value
    // Clip comes before background so the fill is painted inside the shape's rounded corners.
    // Swapping the two would paint square corners.
    Box(
        Modifier
            .offset(x = x)
            .width(bar)
            .fillMaxHeight()
            .clip(shape)
            .background(colors.iconSuccess)
    )
}

@Composable
private fun IntegrationProgressBarRestart(modifier: Modifier? = null) {
    IntegrationProgressBar(modifier)
}

@Composable
private fun IntegrationCardFooterRestart(learnMoreText: String, learnMoreURL: String) {
    IntegrationCardFooter(learnMoreText, learnMoreURL)
}

private fun SemanticsPropertyReceiver.IntegrationLinkSemantics() {
}

@Composable
private fun IntegrationLinkRestart(
    text: String,
    url: String,
    style: TextStyle,
    arrowSize: Dp,
    modifier: Modifier? = null,
) = IntegrationLink(text, url, style, arrowSize, modifier)

@Composable
private fun IntegrationSectionLabelRestart(text: String) = IntegrationSectionLabel(text)

/**
 * Both axes take the same value, so the button scales without distortion. Reading scale.value in
 * the layer scope lets a change update the layer without recomposing the caller.
 */
private fun GraphicsLayerScope.IntegrationPlainButtonScale(scale: State<Float>) {
    this.scaleX = scale.value
    this.scaleY = scale.value
}

private fun SemanticsPropertyReceiver.IntegrationPlainButtonSemantics(contentDescription: String) {
    this.contentDescription = contentDescription
}

/**
 * Unlike the other optional arguments, size has no default, so every call must pass one.
 */
@Composable
private fun IntegrationPlainButtonRestart(
    onClick: () -> Unit,
    modifier: Modifier? = null,
    title: String? = null,
    size: SolidButtonSize ,
    leading: ImageVector? = null,
    trailing: ImageVector? = null,
    contentDescription: String? = null,
    enabled: Boolean = true,
    destructive: Boolean = false,
    busy: Boolean = false,
) = IntegrationPlainButton(onClick, modifier, title, size, leading, trailing, contentDescription, enabled, destructive, busy)

@Composable
private fun IntegrationCompactButtonRestart(
    onClick: () -> Unit,
    title: String? = null,
    trailing: ImageVector? = null,
    contentDescription: String? = null,
    enabled: Boolean = true,
) = IntegrationCompactButton(onClick, title, trailing, contentDescription, enabled)

@Composable
private fun IntegrationDestructiveButtonRestart(title: String, onClick: () -> Unit) =
    IntegrationDestructiveButton(title, onClick)

@Composable
private fun IntegrationPrimaryButtonRestart(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier? = null,
    size: SolidButtonSize ,
    enabled: Boolean = true,
    leading: ImageVector? = null,
) = IntegrationPrimaryButton(title, onClick, modifier, size, enabled, leading)
