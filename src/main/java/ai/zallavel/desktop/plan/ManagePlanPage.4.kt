package ai.zallavel.desktop.plan

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import java.util.Locale

@Composable
private fun PlanStatusRow(
    glyph: ImageVector,
    tint: Color,
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.md))
            .background(colors.cardBackgroundElevated)
            .padding(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        MacGlyph(glyph, MacTokens.IconSize.md, tint)
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = PlanSurface.ink(colors),
            style = MacType.body,
        )
    }
}

/** "$5/mo" -> "$5" + a de-emphasized "/mo" suffix for the card price line. */
@Composable
private fun PlanPrice(
    label: String,
) {
    val colors = Mac.colors
    // The split is at the first slash. Without one, the whole label is drawn in the main style.
    val slash = label.indexOf('/')
    val text = buildAnnotatedString {
        append(if (slash >= 0) label.substring(0, slash) else label)
        if (slash >= 0) {
            // The suffix keeps its slash, so "/mo" is what gets the lighter, smaller style.
            withStyle(
                SpanStyle(
                    color = PlanSurface.ink(colors, 0.7f),
                    fontSize = PlanType.subheadline.fontSize,
                    fontWeight = FontWeight.Normal,
                ),
            ) { append(label.substring(slash)) }
        }
    }
    Text(
        text = text,
        color = PlanSurface.ink(colors),
        maxLines = 1,
        style = PlanType.planPrice,
    )
}

/** A monthly equivalent of a display annual price, or null if it will not parse. */
private fun monthlyShareOfAnnual(
    annualLabel: String,
): String? {
    // Only digits and dots survive, so "$60/yr" parses as 60 and gives "$5.00/mo", and "$1,200"
    // reads as 1200. A label with two dots or no digits fails to parse and yields null.
    val value = annualLabel.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: return null
    // Locale.US keeps the decimal separator a dot whatever the default locale is.
    return "\$${"%.2f".format(Locale.US, value / 12.0)}/mo"
}

/** Fine-print terms text under a tier card. */
@Composable
private fun TierCardTerms(
    text: String,
) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = PlanSurface.ink(Mac.colors, 0.7f),
        style = PlanType.caption,
    )
}
