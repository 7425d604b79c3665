package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

@Composable
private fun ProgressBar(fraction: Float, modifier: Modifier) {
    val colors = Mac.colors
    // The fill width is maxWidth times the fraction, so 0.25 on a 200dp track fills 50dp. Values
    // outside 0..1 are clamped, so the fill never exceeds the track or goes negative.
    BoxWithConstraints(
        modifier
            .height(MacTokens.Tour.progressHeight)
            .clip(CircleShape)
            .background(colors.ink(0.15f))
    ) {
        // Filled part of the track, sized from the available width.
        Box(
            Modifier
                .width(maxWidth * fraction.coerceIn(0f, 1f))
                .fillMaxHeight()
                .clip(CircleShape)
                .background(colors.brandBlue)
        )
    }
}

@Composable
private fun TourToast(message: String) {
    val colors = Mac.colors
    // macShadow comes before clip, so the clip does not cut the shadow off.
    Text(
        text = message,
        style = MacType.callout,
        color = colors.ink(),
        modifier = Modifier
            .macShadow(
                colors.shadow,
                MacTokens.Shadow.radiusLarge,
                MacTokens.Shadow.yLarge,
                CircleShape
            )
            .clip(CircleShape)
            .background(colors.brandBlue)
            .border(
                MacTokens.Border.base,
                MacColors.accentInk.copy(alpha = 0.4f),
                CircleShape
            )
            .padding(horizontal = MacTokens.Spacing.mdPlus, vertical = MacTokens.Spacing.smPlus),
    )
}

/** Renders **bold** markers as bold text. */
internal fun markdown(text: String): AnnotatedString = buildAnnotatedString {
    // Splitting on the marker puts text between markers at odd indices: "a **b** c" gives ["a ",
    // "b", " c"], so only "b" is bold. The markers themselves are dropped. An unpaired marker
    // bolds everything after it, and empty input appends nothing.
    text.split("**").forEachIndexed { index, part ->
        if (index % 2 == 1) {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) }
        } else {
            append(part)
        }
    }
}
