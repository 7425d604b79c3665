package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.BeforeAfterItem
import ai.zallavel.core.rename.ProcessingState
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.matchParentSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset

@Composable
private fun ResultListRow(
    coordinator: RenamerCoordinator,
    item: BeforeAfterItem,
    offset: Int,
    isSelected: Boolean,
    isLast: Boolean,
    reasonShownAbove: Boolean,
    preferredLanguage: String,
    selected: Set<Int>,
    onPrimaryClick: (metaDown: Boolean, shiftDown: Boolean) -> Unit,
) {
    val colors = Mac.colors
    // Position of the open context menu, or null while it is closed.
    var menuAt by remember { mutableStateOf<IntOffset?>(null) }
    // Keyed on onPrimaryClick so the handler is rebuilt when the callback changes. pointerInput is
    // keyed on it and on offset, so either change restarts the loop and a stale callback is never
    // called.
    val click = remember(onPrimaryClick) {
        PointerInputEventHandler {
            awaitPointerEventScope {
                // Runs until pointerInput restarts or the row leaves composition.
                while (true) {
                    val event = awaitPointerEvent()
                    // Moves and releases are ignored, so a click acts once, on press.
                    if (event.type != PointerEventType.Press) continue
                    val position = event.changes.firstOrNull()?.position ?: continue
                    // Secondary is checked first, so a press with both buttons opens the menu
                    // instead of selecting.
                    when {
                        event.buttons.isSecondaryPressed ->
                            menuAt = IntOffset(position.x.toInt(), position.y.toInt())
                        event.buttons.isPrimaryPressed -> onPrimaryClick(
                            event.keyboardModifiers.isMetaPressed,
                            event.keyboardModifiers.isShiftPressed,
                        )
                    }
                }
            }
        }
    }

    // Completed items are drawn at 70% opacity.
    Column(
        modifier = Modifier
            .alpha(if (item.state == ProcessingState.completed) 0.7f else 1f)
            .pointerInput(offset, click),
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            if (isSelected) {
                val tint = HubColors.selectionHighlight(colors)
                // Declared before ResultRowView so it draws behind it. matchParentSize keeps it
                // from enlarging the row. Its alpha is 15% of the tint's own, so a tint at 1.0
                // gives 0.15.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .padding(
                            horizontal = HubTokens.Dimension.selectionInsetH,
                            vertical = HubTokens.Dimension.selectionInsetV,
                        )
                        .clip(RoundedCornerShape(MacTokens.Corner.sm))
                        .background(tint.copy(alpha = tint.alpha * 0.15f)),
                )
            }
            ResultRowView(
                item = item,
                reasonShownAbove = reasonShownAbove,
                preferredLanguage = preferredLanguage,
            )
        }
        // No divider under the last row.
        if (!isLast) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = MacTokens.Spacing.sm),
                thickness = MacTokens.Border.thin,
                color = colors.cardBorder,
            )
        }
        // The menu exists only while menuAt is set. Dismissing clears it.
        menuAt?.let { at ->
            RowContextMenu(
                at = at,
                entries = rowMenu(coordinator, item, offset, selected),
                onDismiss = remember { { menuAt = null } },
            )
        }
    }
}
