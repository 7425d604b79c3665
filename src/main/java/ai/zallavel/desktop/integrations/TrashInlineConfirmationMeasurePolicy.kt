package ai.zallavel.desktop.integrations

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Lays out the message and the buttons, side by side when the card has the width for both and one above the
 * other when it does not.
 */
private class TrashInlineConfirmationMeasurePolicy(
    private val gapPx: Int,
    private val minMessagePx: Int,
    private val stackGapPx: Int,
) : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // The buttons must be measured first, because the space left for the message depends on
        // their width. The message is child 0 and the buttons are child 1, so there must be at
        // least two children.
        val buttons = measurables[1].measure(constraints.copy(minWidth = 0))
        // For example, a max width of 600, buttons 200 wide and a gap of 16 leave 384. The result
        // goes negative when the buttons alone overflow the card.
        val messageWidth = constraints.maxWidth - buttons.width - gapPx
        // Below minMessagePx the message would wrap too narrowly, so the stacked layout is used
        // instead.
        if (messageWidth >= minMessagePx) {
            val message = measurables[0].measure(
                constraints.copy(minWidth = 0, maxWidth = messageWidth),
            )
            val height = maxOf(message.height, buttons.height)
            return layout(constraints.maxWidth, height) {
                message.place(0, (height - message.height) / 2)
                buttons.place(
                    x = constraints.maxWidth - buttons.width,
                    y = (height - buttons.height) / 2,
                )
            }
        }
        // When stacked, the message gets the full width, and the buttons stay right-aligned under
        // it.
        val message = measurables[0].measure(constraints.copy(minWidth = 0))
        return layout(
            width = constraints.maxWidth,
            height = message.height + stackGapPx + buttons.height,
        ) {
            message.place(0, 0)
            buttons.place(
                x = constraints.maxWidth - buttons.width,
                y = message.height + stackGapPx,
            )
        }
    }
}
