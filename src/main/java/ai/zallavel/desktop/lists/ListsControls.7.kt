package ai.zallavel.desktop.lists

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.ListsColors
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

// Round ellipsis button that toggles a panel listing the given actions.
@Composable
fun ListsActionMenu(
    accessibilityLabel: String,
    actions: List<ListsMenuAction>,
    header: Boolean = false,
) {
    val colors = Mac.colors
    // Remembered so the open flag survives recomposition; it is also handed to the panel content,
    // not just to the dismiss callback.
    val open = remember { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        val (background, backgroundHovered, border) = ListsColors.actionCircle(colors)
        // One interaction source feeds both hoverable and clickable, so the hover state read here
        // follows the same pointer that clicks; with indication null there is no ripple, and the
        // hover background is the only visual feedback.
        val interactionSource = remember { MutableInteractionSource() }
        val isHovered by interactionSource.collectIsHoveredAsState()
        Box(
            modifier = Modifier
                .size(if (header) MacTokens.Chrome.circleDiameter else ListsTokens.d28)
                .clip(CircleShape)
                .background(if (isHovered) backgroundHovered else background)
                .border(MacTokens.Border.thin, border, CircleShape)
                .hoverable(interactionSource)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Button,
                    onClickLabel = null,
                    onClick = { open.value = !open.value },
                )
                .semantics(mergeDescendants = false) {
                    contentDescription = accessibilityLabel
                },
            contentAlignment = Alignment.Center,
        ) {
            // Header buttons pair the chrome circle diameter with the md icon size; others use d28
            // with sm.
            MacGlyph(
                ListsGlyphs.ellipsis,
                if (header) MacTokens.IconSize.md else MacTokens.IconSize.sm,
                colors.primaryText,
            )
        }

        // The panel is composed only while open; dismissing sets the flag false, and clicking the
        // button again toggles it closed.
        if (open.value) {
            ListsPanel(
                onDismiss = { open.value = false },
            ) {
                menuPanelContent(
                    actions = actions,
                    colors = colors,
                    open = open,
                )
            }
        }
    }
}
