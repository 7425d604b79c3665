package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.SyncMode
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

@Composable
private fun TrashSyncModePicker(
    mode: SyncMode,
    onSelect: (SyncMode) -> Unit,
) {
    val colors = MacTheme.colors
    val chipShape = CircleShape
    Row(
        modifier =
            Modifier
                .clip(chipShape)
                .border(1.dp, colors.hairlineBorder.copy(alpha = 0.82f), chipShape)
                .padding(horizontal = MacTokens.Spacing.xxs, vertical = MacTokens.Spacing.xxs)
                .semantics {
                    // Any mode other than ONE_WAY is announced as "Two-way".
                    contentDescription = "Sync mode: ${if (mode == SyncMode.ONE_WAY) "One-way" else "Two-way"}"
                },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
    ) {
        // One chip per SyncMode entry, in declaration order.
        SyncMode.entries.forEach { option ->
            val selected = option == mode
            ProvidersChipButton(
                text = option.settingsLabel,
                selected = selected,
                onClick = { onSelect(option) },
                modifier =
                    Modifier.semantics {
                        // Each chip also reports its own selected state to accessibility services.
                        this.selected = selected
                    },
                textAllCaps = true,
                textStyle = MacType.chipLabel.copy(fontWeight = FontWeight.Medium),
            )
        }
    }
}

@Composable
private fun TrashInlineConfirmation(
    message: String,
    confirmTitle: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = MacTheme.colors
    BoxWithConstraints {
        // Spacing tokens are converted to whole pixels here because the measure policy works in
        // Int pixels.
        val gap = LocalDensity.current.run { MacTokens.Spacing.lg.roundToPx() }
        val minMessage = LocalDensity.current.run { WizardTokens.confirmationMessageMin.roundToPx() }
        val stackGap = LocalDensity.current.run { MacTokens.Spacing.md.roundToPx() }
        // Keyed on the pixel values, so a density change builds a new policy.
        val measurePolicy =
            remember(gap, minMessage, stackGap) {
                TrashInlineConfirmationMeasurePolicy(
                    gapPx = gap,
                    messageMinWidthPx = minMessage,
                    stackedGapPx = stackGap,
                )
            }
        Layout(
            measurePolicy = measurePolicy,
            content = {
                Text(
                    message,
                    style = MacType.body,
                    color = colors.primaryText,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                    SolidButton(
                        title = "Cancel",
                        onClick = onCancel,
                        size = SolidButtonSize.Compact,
                    )
                    SolidButton(
                        title = confirmTitle,
                        onClick = onConfirm,
                        kind = SolidButtonKind.Destructive,
                        size = SolidButtonSize.Compact,
                    )
                }
            },
        )
    }
}

// Puts the message beside the buttons when both fit, otherwise stacks the buttons below it.
private class TrashInlineConfirmationMeasurePolicy(
    private val gapPx: Int,
    private val messageMinWidthPx: Int,
    private val stackedGapPx: Int,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // The button row is measured first, with minWidth cleared so a parent minimum cannot
        // stretch it; its natural width decides whether the message fits beside it.
        val row = measurables[1].measure(constraints.copy(minWidth = 0))
        val available = constraints.maxWidth
        val width =
            if (available == Constraints.Infinity ||
                row.width + gapPx + messageMinWidthPx <= available
            ) {
                // With a bound, the message takes the leftover width (600 − 200 − 16 = 384 above).
                // Unbounded, it gets the larger of the row width and the minimum.
                val messageWidth =
                    if (available == Constraints.Infinity) {
                        row.width.coerceAtLeast(messageMinWidthPx)
                    } else {
                        (available - row.width - gapPx).coerceAtLeast(0)
                    }
                val message =
                    measurables[0].measure(
                        constraints.copy(minWidth = 0, maxWidth = messageWidth),
                    )
                val height = max(message.height, row.height)
                // Centers the shorter child vertically. Example: message 40 px and row 28 px tall
                // puts the row at y = 6.
                val messageY = (height - message.height) / 2
                val rowY = (height - row.height) / 2
                val measuredWidth =
                    if (available == Constraints.Infinity) {
                        message.width + gapPx + row.width
                    } else {
                        available
                    }
                // This branch returns from measure itself, so `width` below is only ever set by
                // the stacked branch.
                return layout(measuredWidth, height) {
                    message.placeRelative(0, messageY)
                    // The buttons are pinned to the right edge whatever width the message actually
                    // used.
                    row.placeRelative(measuredWidth - row.width, rowY)
                }
            } else {
                // Stacked width follows the buttons, capped at the available width, not the full
                // available width.
                val measuredWidth =
                    if (available == Constraints.Infinity) {
                        row.width
                    } else {
                        min(available, row.width)
                    }
                measuredWidth
            }
        val message = measurables[0].measure(constraints.copy(minWidth = 0))
        val layoutWidth = max(width, message.width)
        val messageX = if (available == Constraints.Infinity) 0 else (layoutWidth - message.width) / 2
        // Stacked height is the message, the stacked gap and the button row, top to bottom.
        return layout(layoutWidth, message.height + stackedGapPx + row.height) {
            message.placeRelative(messageX, 0)
            row.placeRelative(layoutWidth - row.width, message.height + stackedGapPx)
        }
    }
}
