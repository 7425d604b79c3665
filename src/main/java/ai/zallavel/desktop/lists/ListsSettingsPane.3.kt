package ai.zallavel.desktop.lists

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

@Composable
private fun ListRow(
    accessibilityLabel: String,
    open: () -> Unit,
    menu: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val colors = Mac.colors
    // Hover tracking and clicks share this source. Indication is null, so the alpha change on
    // hover is the only visual feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()

    // The hover / click tile is drawn behind the row content and extends past it on each side.
    Box(modifier = Modifier) {
        // Declared before the Row so it draws behind it. matchParentSize takes its size from the
        // Row.
        Box(
            modifier = Modifier
                .matchParentSize()
                .outset(MacTokens.Spacing.sm)
                .clip(RoundedCornerShape(MacTokens.Corner.md))
                .background(colors.primaryText.copy(alpha = if (hovered) 0.08f else 0f))
                .hoverable(interaction)
                .clickable(interactionSource = interaction, indication = null, onClick = open)
                .semantics {
                    contentDescription = accessibilityLabel
                    role = Role.Button
                    testTag = "list-row"
                },
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = MacTokens.Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .semantics {
                        role = Role.Button
                        testTag = "list-row-content"
                    },
            ) { content() }
            // Adds to the md gaps from spacedBy, so the menu never sits directly against the
            // weighted content.
            Spacer(Modifier.widthIn(min = MacTokens.Spacing.sm))
            menu()
            MacGlyph(
                MacGlyphs.chevronRight,
                size = MacTokens.IconSize.sm,
                tint = colors.tertiaryText,
                modifier = Modifier.semantics { testTag = "list-chevron" },
            )
        }
    }
}

/**
 * Measures the child with every bound increased by twice the inset, then reports the child's size
 * minus twice the inset and places it at (-inset, -inset). With an 8px inset and a 300px max width,
 * the child may be up to 316px; if it takes all of that, the result is 300px wide with the child
 * at (-8, -8).
 */
private fun Modifier.outset(inset: Dp): Modifier = layout { measurable, constraints ->
    val offset = inset.roundToPx()
    val total = inset.roundToPx() * 2
    // Adding the same amount to min and max keeps min ≤ max, which Constraints requires. The
    // bounds only grow, so the clamp at 0 never applies.
    val placeable = measurable.measure(
        Constraints(
            minWidth = (constraints.minWidth
                + total).coerceAtLeast(0),
            maxWidth = (constraints.maxWidth
                + total).coerceAtLeast(0),
            minHeight = (constraints.minHeight
                + total).coerceAtLeast(0),
            maxHeight = (constraints.maxHeight
                + total).coerceAtLeast(0),
        ),
    )
    layout(
        placeable.width
            - total,
        placeable.height
            - total,
    ) {
        placeable.place(
            -offset,
            -offset,
        )
    }
}
