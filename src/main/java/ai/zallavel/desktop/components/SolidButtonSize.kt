package ai.zallavel.desktop.components

import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

/** Control size — each carries its own height, minimum width, horizontal padding and label type. */
enum class SolidButtonSize(
    val height: Dp,
    val minWidth: Dp,
    val horizontalPadding: Dp,
) {
    Standard(MacTokens.Button.standardHeight, MacTokens.Button.standardMinWidth, MacTokens.Spacing.base),
    Compact(MacTokens.Button.compactHeight, MacTokens.Button.compactMinWidth, MacTokens.Spacing.md),
    /**
     * Small shares Compact's horizontal padding; only height, minimum width and label type differ.
     */
    Small(MacTokens.Button.smallHeight, MacTokens.Button.smallMinWidth, MacTokens.Spacing.md),
    ;

    /**
     * An exhaustive when, so adding a size forces choosing its label style here.
     */
    val textStyle: TextStyle
        get() =
            when (this) {
                Standard -> MacType.bodyMedium
                Compact -> MacType.calloutMedium
                Small -> MacType.captionMedium
            }
}
