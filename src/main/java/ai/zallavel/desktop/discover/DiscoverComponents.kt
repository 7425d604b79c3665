package ai.zallavel.desktop.discover

import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun DiscoverSpinner(
    modifier: Modifier = Modifier,
    scale: Float = 1f,
    accessibilityLabel: String? = null,
) {
    val tokens = DiscoverTokens.spinner
    // The scale modifier only changes drawing, so the spinner keeps its unscaled layout size and
    // neighbours do not move when scale changes.
    OnboardingSpinner(
        tokens,
        modifier = modifier
            .scale(scale)
            .then(
                if (accessibilityLabel == null) {
                    // With no label, no semantics node is added, so screen readers get no
                    // description for the spinner.
                    Modifier
                } else {
                    Modifier.semantics {
                        contentDescription = accessibilityLabel
                    }
                },
            ),
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DiscoverHelp(
    text: String,
    placement: TooltipPlacement = TooltipPlacement.CursorPoint(),
    maxWidth: Dp = Dp.Unspecified,
    content: @Composable () -> Unit,
) {
    val colors: MacPalette = Mac.colors
    // Dp.Unspecified means no width cap: the tooltip box then grows to fit the text on one line.
    TooltipArea(
        tooltip = {
            Box(
                modifier = Modifier
                    .then(if (maxWidth == Dp.Unspecified) Modifier else Modifier.widthIn(max = maxWidth))
                    .background(colors.paper)
                    .border(1.dp, colors.line)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text(
                    text = text,
                    color = colors.ink,
                    fontFamily = Mac.MonoFont,
                    fontSize = 11.sp,
                    style = TextStyle(textIndent = TextIndent.None),
                )
            }
        },
        tooltipPlacement = placement,
        content = content,
    )
}

private const val DISCOVER_SECTION_CHIP_LIMIT: Int = 4
/**
 * Locale.US keeps month abbreviations in English whatever the system locale is. "d" is not
 * zero-padded, so the fifth of March formats as "Mar 5" and the twelfth as "Mar 12".
 */
private val markMonthDay: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d", Locale.US)
