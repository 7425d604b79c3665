package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

/**
 * Centred header of an onboarding page: [title] as a heading in the large title style, then
 * [description] wrapped at [descriptionMeasure]. [topPadding] sits above the title; the
 * description is followed by [descriptionToAccessory] (the gap to the page's picker or form) and
 * then [bottomPadding].
 */
@Composable
fun PageHeader(
    title: String,
    description: String,
    descriptionMeasure: Dp = OnboardingTokens.descriptionMeasure,
    topPadding: Dp = MacTokens.Dimension.none,
    bottomPadding: Dp = MacTokens.Dimension.none,
    descriptionToAccessory: Dp = MacTokens.Spacing.lg,
) {
    val colors = Mac.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = topPadding, bottom = bottomPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            title,
            color = colors.primaryText,
            style = OnboardingType.largeTitleBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(MacTokens.Spacing.sm))
        Text(
            description,
            color = colors.secondaryText,
            style = OnboardingType.body,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = descriptionMeasure),
        )
        Spacer(Modifier.height(descriptionToAccessory))
    }
}
