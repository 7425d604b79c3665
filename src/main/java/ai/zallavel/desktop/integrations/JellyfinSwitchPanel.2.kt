package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

// Collapsible integration details row: a chevron and label that toggle a list of lines below them.
// Until the user toggles it, the open state follows the `expanded` argument.
@Composable
fun IntegrationDetailsDisclosure(
    label: String,
    lines: List<String>,
    expanded: Boolean = false,
) {
    val colors = Mac.colors
    // Null means the user has not toggled yet. After the first click this local value wins, and
    // later changes to `expanded` are ignored.
    var isExpanded by remember { mutableStateOf<Boolean?>(null) }
    val open = isExpanded ?: expanded
    // Turns the right chevron 90 degrees to point down when open, over 150 ms.
    val turn by animateFloatAsState(
        targetValue = if (open) 90f else 0f,
        animationSpec = tween(durationMillis = 150, easing = FastOutSlowInEasing),
        label = "disclosure",
    )
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        val interaction = remember { MutableInteractionSource() }
        // Keyed on open so the lambda always flips the current state; unkeyed, it would keep the
        // first captured value and set the same result on every click.
        val toggle = remember(open) {
            {
                isExpanded = !open
            }
        }
        val disclosureModifier = Modifier
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = toggle,
            )
            .semantics(mergeDescendants = true) {
                stateDescription = if (open) "Expanded" else "Collapsed"
            }
        Row(
            modifier = disclosureModifier,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MacGlyph(
                glyph = MacGlyphs.chevronRight,
                size = MacTokens.IconSize.xs,
                tint = colors.secondaryText,
                modifier = Modifier.rotate(turn),
            )
            Text(
                text = label,
                style = MacType.captionSemibold,
                color = colors.secondaryText,
            )
        }
        if (open) {
            // Lines sit outside the clickable row, so selecting text to copy never toggles the
            // disclosure.
            SelectionContainer {
                Column {
                    lines.forEach { line ->
                        Text(
                            text = line,
                            color = colors.secondaryText,
                        )
                    }
                }
            }
        }
    }
}
