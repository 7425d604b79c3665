package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens.Border
import ai.zallavel.desktop.theme.MacTokens.Corner
import ai.zallavel.desktop.theme.MacTokens.Dot
import ai.zallavel.desktop.theme.MacTokens.IconSize
import ai.zallavel.desktop.theme.MacTokens.Modal
import ai.zallavel.desktop.theme.MacTokens.Spacing
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The opt-in is needed because TooltipArea is experimental foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun IntegrationStatusBadge(
    label: String,
    indicator: IntegrationBadgeIndicator,
    tintColor: Color,
    help: String? = null,
) {
    val colors = Mac.colors
    // The badge is held as a composable lambda so the tooltip and bare branches render the same
    // content.
    val badge = @Composable {
        Row(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(Corner.xs))
                    .background(tintColor.copy(alpha = 0.08f))
                    .then(
                        if (indicator == IntegrationBadgeIndicator.LogIn) {
                            // Only the LogIn badge gets an outline, at 0.55 alpha, so it stands
                            // out from the Dot and Arrow badges, which share the 0.08 alpha tinted
                            // fill.
                            Modifier.border(Border.thin, tintColor.copy(alpha = 0.55f), RoundedCornerShape(Corner.xs))
                        } else {
                            // The empty Modifier leaves the chain unchanged, so non-LogIn badges
                            // get only clip, fill and padding.
                            Modifier
                        },
                    )
                    .padding(horizontal = Spacing.xs, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(Spacing.xxs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when (indicator) {
                is IntegrationBadgeIndicator.Dot -> {
                    Box(
                        modifier =
                            Modifier
                                .size(Dot.sm)
                                .clip(CircleShape)
                                .background(tintColor),
                    )
                }
                IntegrationBadgeIndicator.Spinner -> IntegrationSpinner(size = IconSize.xs)
                IntegrationBadgeIndicator.Arrow -> {
                    MacSymbol(
                        "chevron.right",
                        size = 8.dp,
                        color = tintColor,
                    )
                }
                IntegrationBadgeIndicator.LogIn -> {
                    MacSymbol(
                        "person.crop.circle",
                        size = IconSize.xs,
                        color = tintColor,
                    )
                }
            }
            Text(
                text = label,
                color = tintColor,
                style = MacType.caption,
            )
        }
    }

    // Without help text the badge is shown bare; otherwise it gets a hover tooltip.
    if (help.isNullOrEmpty()) {
        badge()
    } else {
        TooltipArea(
            tooltip = {
                IntegrationTooltip(help)
            },
        ) {
            badge()
        }
    }
}

@Composable
fun IntegrationTooltip(text: String) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(Corner.xs)
    // Clipping before the background gives the fill the rounded shape, and the border reuses that
    // shape so the outline matches. widthIn caps the width at Modal.mediumWidth, so long help text
    // wraps instead of widening the tooltip.
    Text(
        text = text,
        color = colors.primaryText,
        style = MacType.caption,
        modifier =
            Modifier
                .widthIn(max = Modal.mediumWidth)
                .clip(shape)
                .background(colors.menuSurface)
                .border(Border.thin, colors.mediumBorder, shape)
                .padding(horizontal = Spacing.sm, vertical = Spacing.xs),
    )
}

@Composable
internal fun IntegrationSpinner(
    size: Dp = IconSize.base,
    modifier: Modifier = Modifier,
) {
    // Both parameters pass straight through, so this spinner looks the same as OnboardingSpinner.
    OnboardingSpinner(size = size, modifier = modifier)
}
