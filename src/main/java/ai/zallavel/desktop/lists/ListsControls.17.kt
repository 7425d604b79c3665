package ai.zallavel.desktop.lists

import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.macBackground
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

// Lays out a scrim with a top-centred card holding a title, a message and Cancel and confirm buttons.
// A click on the scrim cancels.
@Composable
private fun ListsConfirmationSheet(
    colors: MacPalette,
    title: String,
    message: String,
    confirm: String,
    destructive: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    // Padding comes after background and clickable, so the scrim and its cancel click cover the
    // whole window, titlebar strip included, while only the card is pushed below the titlebar.
    // indication = null keeps the scrim from showing a press effect.
    Box(
        Modifier
            .fillMaxSize()
            .background(colors.scrim)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onCancel
            )
            .padding(top = MacTokens.Window.titlebarHeight),
        contentAlignment = Alignment.TopCenter
    ) {
        // One shape shared by clip and border keeps the background and outline on the same rounded
        // corners.
        val sheetShape = RoundedCornerShape(MacTokens.Corner.lg)
        Column(
            Modifier
                .width(ListsTokens.confirmWidth)
                .clip(sheetShape)
                .macBackground(colors)
                .border(MacTokens.Border.base, colors.capsuleBorder, sheetShape)
                // Consumes clicks on the card so they don't reach the scrim and cancel.
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}
                )
                .padding(MacTokens.Modal.padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Marking the title as a heading lets assistive tools treat it as the sheet's heading.
            Text(
                title,
                Modifier.semantics { heading() },
                color = colors.primaryText,
                style = MacType.title2Semibold
            )
            Spacer(Modifier.height(MacTokens.Spacing.sm))
            Text(message, color = colors.secondaryText, style = MacType.body)
            Spacer(Modifier.height(MacTokens.Spacing.lg))

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(
                    MacTokens.Spacing.sm
                ),
                verticalAlignment = Alignment.Top
            ) {
                // The weighted spacer takes the free width, pushing Cancel and confirm to the
                // trailing edge.
                Spacer(Modifier.weight(1f))
                SolidButton("Cancel", onClick = onCancel)
                // destructive only switches the confirm button's kind. Both choices still call
                // onConfirm.
                SolidButton(
                    confirm,
                    onClick = onConfirm,
                    kind = if (destructive) SolidButtonKind.Destructive else SolidButtonKind.Prominent
                )
            }
        }
    }
}
