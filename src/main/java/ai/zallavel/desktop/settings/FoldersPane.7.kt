package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.DuplicateFileHandlingPolicy
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

@Composable
private fun PresetButton(
    icon: ImageVector?,
    title: String,
    description: String,
    isSelected: Boolean,
    modifier: Modifier,
    action: () -> Unit,
) {
    val colors = Mac.colors

    // Ripple is turned off, so selection shows only through the fill and border. The selected
    // semantics line reports the state to accessibility services, because clickable alone does
    // not.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(
                if (isSelected) {
                    NamingFoldersColors.quickSetupSelectedFill(colors)
                } else {
                    NamingFoldersColors.pillBackgroundInactive(colors)
                },
            )
            .border(
                width = if (isSelected) MacTokens.Border.thick else MacTokens.Border.thin,
                color = if (isSelected) {
                    NamingFoldersColors.quickSetupSelectedBorder(colors)
                } else {
                    NamingFoldersColors.pillBorderInactive(colors)
                },
                shape = RoundedCornerShape(MacTokens.Corner.sm),
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = action,
            )
            .semantics { selected = isSelected }
            .padding(vertical = MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MacGlyph(
            icon = icon,
            size = MacTokens.IconSize.base,
            tint = if (isSelected) colors.primaryText else colors.secondaryText,
        )
        Text(title, color = colors.primaryText, style = MacType.calloutSemibold)
        // The description is limited to one line so buttons in a row keep the same height. Longer
        // text is cut off with an ellipsis.
        Text(description, color = colors.tertiaryText, style = MacType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun DuplicateHandlingCard(
    policy: DuplicateFileHandlingPolicy,
    onChange: (DuplicateFileHandlingPolicy) -> Unit,
) {
    SettingsCard(
        modifier = Modifier.tourTarget(SettingsTourTarget.DuplicateHandling),
        contentPadding = MacTokens.Settings.cardInset,
    ) {
        Text("DUPLICATES", color = Mac.colors.tertiaryText, style = MacType.captionSemibold)
        DuplicateFilePolicyPicker(
            policy = policy,
            onChange = onChange,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun DuplicateFilePolicyPicker(
    policy: DuplicateFileHandlingPolicy,
    onChange: (DuplicateFileHandlingPolicy) -> Unit,
    modifier: Modifier,
) {
    val colors = Mac.colors
    // List order sets the left-to-right segment order and the indices that the knob offset is
    // computed from.
    val options = listOf(
        DuplicateFileHandlingPolicy.REPLACE_IF_LARGER to "Keep Best",
        DuplicateFileHandlingPolicy.KEEP_BOTH to "Keep Both",
        DuplicateFileHandlingPolicy.ALWAYS_REPLACE to "Always Replace",
    )
    // indexOfFirst returns -1 for a policy not in the list; clamping to 0 makes the knob and radio
    // state fall back to "Keep Best" instead of an offset of minus one segment.
    val selectedIndex = options.indexOfFirst { it.first == policy }.coerceAtLeast(0)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(MacTokens.Button.compactHeight)
            .clip(CircleShape)
            .background(HubSheetColors.pickerTrack(colors)),
    ) {
        // Each option gets an equal share of the track, e.g. 300.dp wide with three options gives
        // 100.dp segments, and index 2 puts the knob at 200.dp. This matches the Row cells, which
        // use weight(1f).
        val segmentWidth = maxWidth / options.size
        // A change of policy slides the knob to the new segment with a light bounce instead of
        // jumping there.
        val indicatorOffset by animateDpAsState(
            targetValue = segmentWidth * selectedIndex,
            animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = 500f),
            label = "duplicate_policy_indicator",
        )

        // The knob is declared before the Row, so it is drawn underneath the labels and only the
        // knob moves while the text stays put.
        Box(
            modifier = Modifier
                .offset(x = indicatorOffset)
                .width(segmentWidth)
                .height(MacTokens.Button.compactHeight)
                .clip(CircleShape)
                .background(HubSheetColors.pickerKnob(colors))
                .border(width = MacTokens.Border.thin, color = HubSheetColors.pickerKnobBorder(colors), shape = CircleShape),
        )

        Row(modifier = Modifier.fillMaxSize()) {
            options.forEachIndexed { index, (option, label) ->
                val selected = index == selectedIndex
                // The interaction source is remembered per position in the loop. This holds only
                // while the options list keeps a fixed order and length.
                val interaction = remember { MutableInteractionSource() }
                // Clicking the option that is already selected does nothing, so onChange only ever
                // receives a policy different from the current one.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(
                            selected = selected,
                            interactionSource = interaction,
                            indication = null,
                            role = Role.RadioButton,
                            onClick = { if (!selected) onChange(option) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = colors.primaryText,
                        style = if (selected) MacType.calloutSemibold else MacType.callout,
                    )
                }
            }
        }
    }
}
