package ai.zallavel.desktop.detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

private val DC = DetailTokens.Colors

/**
 * Height in pixels of [text] laid out in a column [columnPx] wide with at most [limit] lines; 0 for empty text.
 */
internal fun heightPx(
    measurer: TextMeasurer,
    columnPx: Int,
    text: String,
    style: TextStyle,
    limit: Int,
): Int =
    if (text.isEmpty()) {
        0
    } else {
        // Only the width is bounded, so the height grows with the line count up to limit.
        measurer.measure(
            text = text,
            style = style,
            maxLines = limit,
            constraints = Constraints(maxWidth = columnPx),
        ).size.height
    }

private var MutableState<Dp>.detailCastSectionRowWidth: Dp
    get() = value
    private set(value) { this.value = value }

private var MutableState<Boolean>.detailReviewsSectionExpanded: Boolean
    get() = value
    private set(value) { this.value = value }

private val State<Float>.detailReviewsSectionChevronTurn: Float
    get() = value

private var MutableState<Boolean>.detailReviewCardExpanded: Boolean
    get() = value
    private set(value) { this.value = value }

private var MutableState<Boolean>.detailReviewCardOverflowsLimit: Boolean
    get() = value
    private set(value) { this.value = value }

private fun Modifier.plainButtonSemanticsLabel(label: String): Modifier =
    semantics { contentDescription = label }

/**
 * Edge fades are drawn into an offscreen layer so the DstIn masks only affect this content.
 */
private fun GraphicsLayerScope.edgeFadesLayer() {
    // Without an offscreen layer, DstIn would also cut into whatever was drawn behind this
    // content.
    this.compositingStrategy = CompositingStrategy.Offscreen
}

/**
 * Masks the content with horizontal fades: the leading edge only while [leading] is true, the trailing edge always.
 */
private fun ContentDrawScope.edgeFadesDrawScope(
    leading: () -> Boolean,
    fadePx: Float,
) {
    // Content is drawn first because DstIn only scales pixels already in the layer; masks drawn
    // earlier would have nothing to cut.
    this.drawContent()
    // Read at draw time, so a change in the leading state only redraws and never recomposes.
    if (leading()) {
        val startBrsh = Brush.horizontalGradient(
            0f to Color.Transparent,
            fadePx to DC.scrim,
            startX = 0f,
            endX = fadePx,
        )
        drawRect(
            brush = startBrsh,
            size = size.copy(width = fadePx),
            blendMode = BlendMode.DstIn,
        )
    }
    // The mask alpha falls from scrim's alpha to zero, so the content fades out toward the
    // trailing edge.
    val colorPair = listOf(DC.scrim, Color.Transparent)
    // The trailing mask covers the last fadePx pixels, e.g. width 300 and fadePx 24 give a band
    // from 276 to 300.
    val endLeft = size.width - fadePx
    val endBrsh = Brush.horizontalGradient(
        colors = colorPair,
        startX = endLeft,
        endX = size.width,
    )
    drawRect(
        brush = endBrsh,
        topLeft = Offset(endLeft, 0f),
        size = size.copy(width = fadePx),
        blendMode = BlendMode.DstIn,
    )
}

private fun detailSectionHeaderSemantics(
    semantics: SemanticsPropertyReceiver,
) {
    semantics.heading()
}

private fun detailTrailersSectionOpenUri(href: String, openUri: UriHandler) {
    openUri.openUri(href)
}
