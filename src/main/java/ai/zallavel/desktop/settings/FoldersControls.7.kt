package ai.zallavel.desktop.settings

import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/**
 * Only onSubmit runs, so the field's default IME action is replaced rather than also performed.
 */
private fun KeyboardActionScope.paneTextFieldSubmit(onSubmit: () -> Unit) {
    onSubmit()
}

/**
 * The placeholder is used only when label is null; an empty label is still announced as is.
 */
private fun SemanticsPropertyReceiver.paneTextFieldDescription(label: String?, placeholder: String) {
    contentDescription = label ?: placeholder
}

private fun trashIconButtonScale(scale: State<Float>): Float =
    scale.value

/**
 * The State is read when the callback is needed, so a long-lived drag handler gets the latest
 * callback, not the one current when it started.
 */
private fun reorderDragActive(active: State<(Boolean) -> Unit>): (Boolean) -> Unit = active.value

private fun reorderDragSwap(swap: State<(Int) -> Boolean>): (Int) -> Boolean = swap.value

private fun dragReorderLookScale(scale: State<Float>): Float = scale.value

private fun dragReorderLookAlpha(alpha: State<Float>): Float = alpha.value

// Input chrome drawn around the text field's inner field, with the placeholder shown while empty.
@Composable
private fun paneTextFieldDecoration(
    shape: RoundedCornerShape,
    colors: MacPalette,
    isInvalid: Boolean,
    leading: (@Composable () -> Unit)?,
    value: String,
    placeholder: String,
    field: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.inputFieldBackground)
            .border(
                if (isInvalid) MacTokens.Border.thick else MacTokens.Border.base,
                if (isInvalid) colors.iconError else NamingFoldersColors.inputBorder(colors),
                shape,
            )
            .padding(MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        Box(modifier = Modifier.weight(1f)) {
            // Any character, even a space, hides the placeholder.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    color = colors.placeholder,
                    maxLines = 1,
                    style = MacType.body,
                )
            }
            // Placed after the placeholder so the field draws on top of it and takes input.
            field()
        }
    }
}

private fun iconSolidButtonHovered(hovered: State<Boolean>): Boolean =
    hovered.value

private fun iconSolidButtonPressed(pressed: State<Boolean>): Boolean =
    pressed.value

private fun iconSolidButtonScale(scale: State<Float>): Float =
    scale.value

/**
 * The same factor on both axes keeps the button's aspect ratio while it scales.
 */
private fun GraphicsLayerScope.liquidGlassTextButtonLayer(scale: State<Float>) {
    scaleX = liquidGlassTextButtonScale(scale)
    scaleY = liquidGlassTextButtonScale(scale)
}
