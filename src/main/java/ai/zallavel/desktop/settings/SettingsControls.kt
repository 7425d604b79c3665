/*
 * Compose controls for settings screens: a card header row, hover-highlighted action rows, a
 * spaced column, an inset divider, an animated switch, toggle rows, a checkbox chip, a sliding
 * segmented picker and a drop-down option picker. Each reads the theme from Mac.colors while
 * composing and takes its sizes from MacTokens. The chosen value (checked state or selected
 * option) is held by the caller, which gets changes through a callback and passes the new value
 * back in. The row buttons share one remembered interaction source between hoverable and
 * clickable, so the hover state can tint the row background.
 */
package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.motionMillis
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Header row placed at the top of a [ai.zallavel.desktop.components.SettingsCard]'s content: the
 * glyph in the card's icon column, the card title as a heading, and optional [trailing] content
 * pushed to the end. Same geometry as the header SettingsCard draws for its own `title`.
 */
@Composable
fun SettingsCardTitle(
    title: String,
    glyph: ImageVector,
    iconSize: Dp = MacTokens.IconSize.base,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val colors = Mac.colors
    Row(
        Modifier.fillMaxWidth().height(MacTokens.Button.compactHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph sits at the start of a fixed-width column, so the title starts at the same x
        // position whatever the glyph size.
        Box(Modifier.width(MacTokens.Settings.cardIconColumn), contentAlignment = Alignment.CenterStart) {
            MacGlyph(glyph, iconSize, colors.primaryText)
        }
        Spacer(Modifier.width(MacTokens.Spacing.sm))
        Text(title, color = colors.primaryText, style = MacType.cardTitle, modifier = Modifier.semantics { heading() })
        // The weighted spacer takes all leftover width, so the trailing content is pushed to the
        // end; with no trailing content it simply fills the row.
        Spacer(Modifier.weight(1f))
        // Invoked with the Row as receiver, so the trailing content can use RowScope modifiers
        // such as weight or align.
        trailing?.invoke(this)
    }
    // Emitted after the Row into the caller's own layout, so it adds a small gap between this
    // header and whatever the caller places below it.
    Spacer(Modifier.height(MacTokens.Spacing.sm))
}

/** A full-width tappable row: leading glyph, title, and a trailing glyph (chevron or link arrow). */
@Composable
fun SettingsRowButton(
    title: String,
    leadingGlyph: ImageVector,
    trailingGlyph: ImageVector,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    // Remembered so the same source survives recomposition; hoverable and clickable both use it,
    // which lets hover state be observed here.
    val interaction = remember { MutableInteractionSource() }
    // True while the pointer is over the row, and it drives the background wash below.
    val hovered by interaction.collectIsHoveredAsState()
    // Clip comes before background so the hover wash gets rounded corners; indication is null, so
    // the wash is the only visual feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = MacTokens.Settings.rowHeight)
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(if (hovered) colors.wash(MacTokens.Opacity.hint) else Color.Transparent)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(MacTokens.Settings.rowIconSlot), contentAlignment = Alignment.Center) {
            MacGlyph(leadingGlyph, MacTokens.IconSize.md, colors.secondaryText)
        }
        Spacer(Modifier.width(MacTokens.Spacing.sm))
        // The weighted title takes the free width, pushing the trailing glyph to the row's end;
        // the minimum height lets a long title grow the row.
        Text(title, color = colors.primaryText, style = MacType.body, modifier = Modifier.weight(1f))
        MacGlyph(trailingGlyph, MacTokens.IconSize.xs, colors.tertiaryText)
    }
}

/**
 * Getting-started action row: [icon], [title] with an optional explanatory line under it
 * ([trailing]), and a chevron. The whole row is the button.
 */
@Composable
fun GettingStartedRow(
    title: String,
    icon: ImageVector,
    onClick: () -> Unit,
    trailing: String? = null,
) {
    val colors = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Same hover pattern as SettingsRowButton, but spacedBy puts an sm gap between every child,
    // including before the chevron.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = MacTokens.Settings.rowHeight)
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(if (hovered) colors.wash(MacTokens.Opacity.hint) else Color.Transparent)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        Box(Modifier.width(MacTokens.Settings.rowIconSlot), contentAlignment = Alignment.Center) {
            MacGlyph(icon, MacTokens.IconSize.md, colors.accent)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
            Text(title, color = colors.primaryText, style = MacType.bodyMedium)
            // The second line appears only for a non-null value; an empty string still adds an
            // empty Text and its spacing.
            if (trailing != null) Text(trailing, color = colors.tertiaryText, style = MacType.callout)
        }
        MacGlyph(MacGlyphs.chevronRight, MacTokens.IconSize.xs, colors.tertiaryText)
    }
}

/** Groups a setting's controls and notes with the control-row spacing. */
@Composable
fun SettingsBlock(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier is extended with fillMaxWidth, so a width the caller sets on it is
    // followed by the fill.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Settings.rowSpacing), content = content)
}

/** Hairline divider between blocks of a card, inset by [indent] at the start. */
@Composable
fun InsetDivider(indent: Dp) {
    // The line colour uses a fixed 10% wash rather than an opacity token.
    HorizontalDivider(Modifier.padding(start = indent), thickness = MacTokens.Border.base, color = Mac.colors.wash(0.10f))
}

/**
 * Switch sized by [MacTokens.Toggle]: the knob slides across an accent track when on; off, the
 * track is a faint wash with a hairline edge. Disabled switches are drawn at half opacity.
 */
@Composable
fun OrgoSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = Mac.colors
    // The knob can move across the track width minus its own size and the inset on both sides. For
    // example, a 40dp track with a 22dp knob and a 2dp inset gives 40 − 22 − 4 = 14dp.
    val travel = MacTokens.Toggle.trackWidth - MacTokens.Toggle.knob - MacTokens.Toggle.knobInset * 2
    // Animates toward 0 or the full travel whenever checked changes, taking its duration from
    // motionMillis of the fast motion token.
    val knobOffset by animateDpAsState(
        targetValue = if (checked) travel else 0.dp,
        animationSpec = tween(motionMillis(MacTokens.Motion.fast)),
        label = "switchKnob",
    )
    // Checked wins first; when off, light themes use a black tint at a token alpha and dark themes
    // use the theme wash.
    val track = when {
        checked -> colors.accentFill
        colors.isLight -> MacColors.black.copy(alpha = MacTokens.Toggle.offTrackLight)
        else -> colors.wash(MacTokens.Opacity.emphasis)
    }
    // The edge is transparent when on, so the accent track is not outlined.
    val edge = when {
        checked -> Color.Transparent
        colors.isLight -> MacColors.black.copy(alpha = MacTokens.Toggle.borderLight)
        else -> colors.wash(MacTokens.Opacity.light)
    }
    // Alpha dims the track and the knob together. Toggleable comes before the padding, so the
    // whole track, inset included, takes taps. The contentDescription is set only when one is
    // given.
    Box(
        modifier = modifier
            .size(MacTokens.Toggle.trackWidth, MacTokens.Toggle.trackHeight)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(CircleShape)
            .background(track)
            .border(MacTokens.Border.thin, edge, CircleShape)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription }
            .padding(MacTokens.Toggle.knobInset),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The knob starts at the centre-start of the padded track. The offset moves it without
        // changing layout, so it ends flush with the inset edge at full travel.
        Box(
            Modifier
                .offset(x = knobOffset)
                .size(MacTokens.Toggle.knob)
                .background(MacColors.white, CircleShape)
                .border(MacTokens.Border.thin, MacColors.black.copy(alpha = MacTokens.Toggle.knobShadowOpacity), CircleShape),
        )
    }
}

/**
 * A settings row with [label] content at the start and an [OrgoSwitch] at the end. A label that
 * takes `Modifier.weight(1f)` fills the row; otherwise the switch is still pushed to the end.
 */
@Composable
fun OrgoToggleRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    label: @Composable RowScope.() -> Unit,
) {
    // mergeDescendants joins the label and switch semantics into one node. Only the switch is
    // toggleable, so tapping the label does not toggle.
    Row(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        label()
        // Keeps at least an md gap between the label and the switch when the label is wide or
        // takes weight.
        Spacer(Modifier.width(MacTokens.Spacing.md))
        // No contentDescription is passed, so the switch's spoken text comes from the merged
        // label.
        OrgoSwitch(checked, onCheckedChange, enabled = enabled)
    }
}

/** [OrgoToggleRow] with a plain text [label]. */
@Composable
fun OrgoToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) = OrgoToggleRow(checked, onCheckedChange, enabled) {
    val colors = Mac.colors
    // A disabled label switches to the secondary text colour, while the switch itself dims through
    // its alpha.
    Text(label, color = if (enabled) colors.primaryText else colors.secondaryText, style = MacType.bodyMedium)
}

/**
 * A checkbox chip: a small rounded box (accent-filled with a checkmark when [checked], a faint
 * wash with an edge per [MacTokens.Checkbox] when not) followed by [label]; the whole chip toggles.
 */
@Composable
fun OrgoCheckboxChip(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.xs)
    // The off fill and border are this tone at the token alphas: black on light themes, white on
    // dark ones.
    val tone = if (colors.isLight) MacColors.black else MacColors.white
    // Toggleable is on the whole Row, so clicking the label toggles too. Clip comes first so the
    // default indication is bounded by the rounded shape.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onChange)
            .padding(vertical = MacTokens.Spacing.xxs),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(MacTokens.IconSize.md)
                .clip(shape)
                .background(
                    if (checked) colors.accentFill
                    else tone.copy(alpha = if (colors.isLight) MacTokens.Checkbox.offFillLight else MacTokens.Checkbox.offFillDark),
                )
                .border(
                    MacTokens.Border.base,
                    if (checked) Color.Transparent
                    else tone.copy(alpha = if (colors.isLight) MacTokens.Checkbox.offBorderLight else MacTokens.Checkbox.offBorderDark),
                    shape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The checkmark is drawn only when checked, on the accent fill.
            if (checked) MacGlyph(MacGlyphs.checkmark, MacTokens.IconSize.micro, colors.onFill)
        }
        Text(label, color = colors.primaryText, style = MacType.body)
    }
}

/**
 * Segmented capsule of [options] (value to label): a track of [width] split into equal segments,
 * with a knob that slides under the [selected] one. [horizontalPadding] pads each label inside its
 * segment, [verticalPadding] insets the knob in the track, [textStyle] sets the labels (semibold
 * when selected). Tapping another segment calls [onSelect]; tapping the selected one does nothing.
 */
@Composable
fun <T> CapsuleSegmentedPicker(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = MacTokens.Segmented.width,
    horizontalPadding: Dp = MacTokens.Spacing.sm,
    verticalPadding: Dp = MacTokens.Segmented.inset,
    textStyle: TextStyle = MacType.callout,
) {
    val colors = Mac.colors
    // Nothing is drawn for no options, and the division by options.size below never sees zero.
    if (options.isEmpty()) return
    // This is -1 when selected equals none of the option values.
    val index = options.indexOfFirst { it.first == selected }
    // The padding applies on all four sides, so it is taken off the width twice before the split.
    // For example, 200dp width, a 2dp inset and 3 options give (200 − 4) / 3 ≈ 65.3dp per segment.
    val segment = (width - verticalPadding * 2) / options.size
    // The coercion turns index -1 into offset 0. For example, index 2 moves the knob to 2 ×
    // segment, and a change of selection animates between the two offsets.
    val knobOffset by animateDpAsState(
        targetValue = segment * index.coerceAtLeast(0),
        animationSpec = tween(motionMillis(MacTokens.Motion.standard)),
        label = "segmentKnob",
    )
    // The knob is composed before the Row, so it draws beneath the labels.
    Box(
        modifier = modifier
            .size(width, MacTokens.Segmented.height)
            .clip(CircleShape)
            .background(HubSheetColors.pickerTrack(colors))
            .padding(verticalPadding),
        contentAlignment = Alignment.CenterStart,
    ) {
        // No knob when the selection matches none of the options.
        if (index >= 0) {
            Box(
                Modifier
                    .offset(x = knobOffset)
                    .width(segment)
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(HubSheetColors.pickerKnob(colors))
                    .border(MacTokens.Border.thin, HubSheetColors.pickerKnobBorder(colors), CircleShape),
            )
        }
        // Every cell has weight 1f across the padded interior, so each one is exactly segment wide
        // and lines up with the knob.
        Row(Modifier.fillMaxWidth().fillMaxHeight()) {
            options.forEachIndexed { i, (value, label) ->
                val isSelected = i == index
                // The interaction source is remembered per position in the loop. With indication
                // set to null, the sliding knob is the only selection feedback.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(
                            selected = isSelected,
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            role = Role.RadioButton,
                            onClick = { if (!isSelected) onSelect(value) },
                        )
                        .padding(horizontal = horizontalPadding),
                    contentAlignment = Alignment.Center,
                ) {
                    // Labels are limited to one line, so a long label does not grow the segment's
                    // height.
                    Text(
                        label,
                        color = colors.primaryText,
                        style = if (isSelected) textStyle.copy(fontWeight = FontWeight.SemiBold) else textStyle,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Menu picker: a capsule showing the [selected] option's label with an up-down chevron
 * ([MacTokens.Automation] menu-picker metrics); clicking opens a menu of all [options] with a check
 * beside the current one. Picking an option calls [onSelect] and closes the menu.
 */
@Composable
fun <T> OrgoOptionPicker(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    // Whether the menu is showing is held locally: the capsule sets it true, and a dismiss or a
    // chosen item sets it false.
    var open by remember { mutableStateOf(false) }
    // The label of the first option whose value equals selected; with no match it is empty, and
    // the capsule shows no text and has an empty description.
    val current = options.firstOrNull { it.first == selected }?.second.orEmpty()
    // The DropdownMenu is anchored to this Box, so it opens at the capsule's position.
    Box(modifier) {
        // Clicking only opens the menu; closing happens through the menu's dismiss callback or an
        // item click.
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(colors.wash(MacTokens.Automation.menuPickerFill))
                .border(MacTokens.Border.thin, colors.wash(MacTokens.Automation.menuPickerBorder), CircleShape)
                .clickable(role = Role.Button) { open = true }
                .semantics { contentDescription = current }
                .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Automation.menuPickerVertical),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(current, color = colors.primaryText, style = MacType.body, maxLines = 1)
            MacGlyph(
                AutomationGlyphs.chevronUpChevronDown,
                MacTokens.IconSize.xs,
                colors.primaryText.copy(alpha = MacTokens.Automation.menuChevron),
            )
        }
        // onDismissRequest closes the menu when the user clicks outside it or dismisses it another
        // way.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = colors.menuSurface) {
            // Every option becomes an item; if several options share the selected value, each of
            // them gets a checkmark.
            options.forEach { (value, label) ->
                DropdownMenuItem(
                    text = { Text(label, color = colors.primaryText, style = MacType.body) },
                    leadingIcon = {
                        Box(Modifier.width(MacTokens.IconSize.md)) {
                            // The fixed-width box keeps every label aligned whether or not its
                            // checkmark is drawn.
                            if (value == selected) MacGlyph(MacGlyphs.checkmark, MacTokens.IconSize.sm, colors.primaryText)
                        }
                    },
                    onClick = {
                        onSelect(value)
                        open = false
                    },
                )
            }
        }
    }
}
