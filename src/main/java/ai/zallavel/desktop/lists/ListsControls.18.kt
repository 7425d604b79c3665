package ai.zallavel.desktop.lists

import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility

/** Cancel and confirm buttons of [ListsInlineConfirmation]. */
@Composable
private fun ListsInlineConfirmationRow(
    cancel: String,
    onCancel: () -> Unit,
    confirm: String,
    onConfirm: () -> Unit,
    destructive: Boolean,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        SolidButton(cancel, onCancel, size = SolidButtonSize.Compact)
        // Confirm is composed after cancel, so it sits to the right. Its kind changes only its
        // styling, not what it does when pressed.
        SolidButton(
            confirm,
            onConfirm,
            kind = if (destructive) SolidButtonKind.Destructive else SolidButtonKind.Prominent,
            size = SolidButtonSize.Compact,
        )
    }
}

/** Replaces the semantics of the [ListsFieldError] row with one description. */
private fun SemanticsPropertyReceiver.listsFieldErrorSemantics(text: String) {
    // The prefix is part of what is announced, so an empty text still reads as "Problem: ".
    contentDescription = "Problem: $text"
}

/** Tooltip bubble shown by [ListsHelp]. */
@Composable
private fun ListsHelpTooltip(colors: MacPalette, text: String) {
    // Modifier order matters here. The clip comes before the background so the fill gets rounded
    // corners. The padding comes after the background so the padding sits inside the coloured
    // area. The width cap makes long text wrap instead of widening the bubble.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(colors.menuSurface)
            .widthIn(max = HubSheetTokens.Dimension.d400)
            .padding(
                horizontal = MacTokens.Spacing.sm,
                vertical = MacTokens.Spacing.xs,
            ),
        color = colors.primaryText,
        style = MacType.caption,
    )
}

/** Hides the decorative search icon from accessibility services. */
private fun SemanticsPropertyReceiver.listsSearchFieldIconSemantics() {
    hideFromAccessibility()
}

/** Describes the search field with its accessibility label. */
private fun SemanticsPropertyReceiver.listsSearchFieldSemantics(accessibilityLabel: String) {
    contentDescription = accessibilityLabel
}
