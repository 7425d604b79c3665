package ai.zallavel.desktop.shell

import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.awt.Point
import java.awt.Rectangle

public object TrayMenu {
    public val width: Dp
        get() = MacTokens.TrayMenu.width

    public fun rowHeight(entry: TrayMenuEntry): Dp =
        if (entry is TrayMenuEntry.Item && entry.subtitle != null) MacTokens.TrayMenu.subtitledRowHeight else MacTokens.TrayMenu.rowHeight

    /** Total height for the entries passed: insets top and bottom, each row's
     * height, and for each separator a hairline with a gap above and below. */
    public fun height(entries: List<TrayMenuEntry>): Dp {
        val rows = entries.filter { it !is TrayMenuEntry.Separator }
        // Every separator counts as a divider. For example, 3 items and 1 separator give 2·inset +
        // 3 row heights + 1·(hairline + 2·gap).
        val dividers = entries.size - rows.size
        return MacTokens.TrayMenu.inset * 2 +
            rows.fold(0.dp) { sum, entry -> sum + rowHeight(entry) } +
            (MacTokens.Border.base + MacTokens.TrayMenu.separatorGap * 2) * dividers
    }

    /** Place the menu with its bottom-right corner at the anchor, flipping to
     * the right of or below the anchor where it would cross the left or top
     * edge of [screen], then clamping it inside [screen]. */
    public fun place(anchor: Point, width: Dp, height: Dp, screen: Rectangle): Rectangle {
        // The Dp value is truncated and used directly as screen pixels, with no density scaling.
        val menuWidth = width.value.toInt()
        val menuHeight = height.value.toInt()
        var x = anchor.x - menuWidth
        var y = anchor.y - menuHeight
        // With anchor.x 50, width 200 and screen.x 0, x is -150, so the menu opens rightward from
        // 50.
        if (x < screen.x) x = anchor.x
        if (y < screen.y) y = anchor.y
        // coerceAtLeast keeps the upper bound at or above the lower one when the menu exceeds the
        // screen, since coerceIn throws otherwise. The menu is then pinned to the screen's left or
        // top edge.
        x = x.coerceIn(screen.x, (screen.x + screen.width - menuWidth).coerceAtLeast(screen.x))
        y = y.coerceIn(screen.y, (screen.y + screen.height - menuHeight).coerceAtLeast(screen.y))
        return Rectangle(x, y, menuWidth, menuHeight)
    }
}
