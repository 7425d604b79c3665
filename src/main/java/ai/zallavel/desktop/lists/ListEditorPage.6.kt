package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedFilterChip
import ai.zallavel.desktop.theme.ListsColors
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.opacity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/*
 * Draws one filter value as a hoverable chip with its label and a remove control.
 */
@Composable
private fun ValueChip(chip: CuratedFilterChip, remove: () -> Unit) {
    val colors = Mac.colors
    // Remembered so the same source, and its hover state, survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val shape = CircleShape
    val baseBackground = colors.cardBackgroundElevated
    Row(
        modifier = Modifier
            .heightIn(min = ListsTokens.d28)
            .then(
                if (chip.isExcluded) {
                    Modifier
                } else {
                    // The fill sits at 80% opacity and goes fully opaque while the chip is
                    // hovered.
                    Modifier.background(
                        baseBackground.opacity(if (hovered) 1.0f else 0.8f),
                        shape,
                    )
                },
            )
            .border(
                MacTokens.Border.base,
                if (chip.isExcluded) colors.errorText else ListsColors.subtleBorder(colors),
                shape,
            )
            .hoverable(interactionSource = interaction)
            .semantics(mergeDescendants = false) {
                // Descendants are not merged, so the remove control stays a separate accessibility
                // node from the chip itself.
                role = Role.Button
                if (chip.isExcluded) {
                    contentDescription = "Remove exclusion: ${chip.label}"
                    customActions =
                        listOf(
                            CustomAccessibilityAction("Add to included") {
                                false
                            },
                        )
                }
            }
            .padding(
                start = MacTokens.Spacing.smPlus,
                end = MacTokens.Spacing.xsPlus,
                top = MacTokens.Spacing.xxs,
                bottom = MacTokens.Spacing.xxs,
            ),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val labelText =
            if (chip.isExcluded) {
                buildAnnotatedString {
                    withStyle(SpanStyle(color = colors.errorText, fontWeight = FontWeight.SemiBold)) {
                        append("Not")
                    }
                    // The leading space separates the styled prefix from the label, so "Drama"
                    // reads "Not Drama".
                    append(" ${chip.label}")
                }
            } else {
                // Both branches yield an AnnotatedString, so Text receives one type either way.
                buildAnnotatedString { append(chip.label) }
            }
        Text(
            text = labelText,
            color = colors.primaryText,
            style = MacType.callout,
        )
        ListsHelp("Remove") {
            // The remove control tracks hover with its own source, so its circle highlights only
            // when the pointer is over the glyph, not anywhere on the chip.
            val tooltipInteraction = remember { MutableInteractionSource() }
            val tooltipHovered by tooltipInteraction.collectIsHoveredAsState()
            // With indication set to null there is no ripple; the pressed-colour background on
            // hover is the only visual feedback.
            Box(
                modifier =
                    Modifier
                        .size(ListsTokens.d16)
                        .background(
                            if (tooltipHovered) colors.cardBackgroundPressed else Color.Transparent,
                            CircleShape,
                        )
                        .hoverable(interactionSource = tooltipInteraction)
                        .clickable(
                            interactionSource = tooltipInteraction,
                            indication = null,
                            role = Role.Button,
                            onClickLabel = "Remove ${chip.label}",
                        ) { remove() }
                        .then(
                            Modifier.semantics {
                                contentDescription = "Remove ${chip.label}"
                                role = Role.Button
                            },
                        ),
                contentAlignment = Alignment.Center,
            ) {
                // The enclosing Box already announces "Remove <label>", so the icon stays silent
                // to avoid reading it twice.
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                    tint = colors.mutedTextPrimary,
                    modifier = Modifier.size(MacTokens.Size.inlineGlyph),
                )
            }
        }
    }
}
