package ai.zallavel.desktop.lists

import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.ui.focus.FocusState
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.components.dropdownPanelGlass
import ai.zallavel.desktop.theme.HubSheetColors
import ai.zallavel.desktop.theme.HubSheetGlyphs
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.ListsColors
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.macBackground
import ai.zallavel.desktop.theme.opacity
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.TooltipArea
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
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

@Composable
fun Modifier.settingsFieldChrome(isInvalid: Boolean): Modifier {
    // Shared field chrome: filled, bordered and padded box; an invalid
    // field gets a thicker border in the error colour.
    val c = Mac.colors
    // The fill and border share one shape, so their rounded outlines match.
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    // Padding comes last, so the fill and border cover the whole box and only the content is
    // inset.
    return this
        .background(HubSheetColors.inputFieldBackground(c), shape)
        .border(
            if (isInvalid) MacTokens.Border.thick else MacTokens.Border.base,
            if (isInvalid) c.iconError else ListsColors.inputBorder(c),
            shape,
        )
        .padding(MacTokens.Spacing.sm)
}

// Field chrome with a minimum height of 32 dp. Fill and edge colour animate with
// the raised state; a custom fill replaces the default fill and drops the border.
@Composable
fun Modifier.listsFieldChrome(raised: Boolean, fill: Color? = null): Modifier {
    val c = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    // A custom fill is used as given, without the 0.8 opacity applied when not raised; changes
    // still ease in over 100 ms.
    val background by animateColorAsState(
        fill ?: c.cardBackgroundElevated.opacity(if (raised) 1f else 0.8f),
        tween(100, easing = EaseOut), label = "fieldFill",
    )
    val edge by animateColorAsState(
        c.primaryText.copy(alpha = if (raised) 0.55f else 0.30f),
        tween(100, easing = EaseOut), label = "fieldEdge",
    )
    // The minimum height is applied first, so the fill and border stretch to at least that height.
    return this
        .heightIn(min = ListsTokens.d32)
        .background(background, shape)
        .let { if (fill == null) it.border(MacTokens.Border.base, edge, shape) else it }
}

// Hover-aware dropdown field with an optional leading glyph and a chevron that turns while open.
@Composable
public fun ListsDropdownField(
    text: String,
    isOpen: Boolean,
    onClick: () -> Unit,
    accessibilityLabel: String,
    modifier: Modifier = Modifier,
    glyph: ImageVector? = null,
    showsChevron: Boolean = true,
    fill: Color? = null,
    enabled: Boolean = true,
    onClickLabel: String? = null,
    content: (@Composable RowScope.() -> Unit)? = null,
) {
    val colors = Mac.colors
    // One interaction source feeds both hoverable and clickable, so hovering raises the chrome and
    // clicks add no ripple, since indication is null.
    val interaction = androidx.compose.runtime.remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The chevron turns from 0 to 180 degrees over 150 ms when isOpen flips. Toggling mid-turn
    // animates on from the current angle.
    val turn by animateFloatAsState(
        targetValue = if (isOpen) 180f else 0f,
        animationSpec = tween(150),
        label = "chevron",
    )
    // The chrome comes before the padding, so the raised fill spans the padded area too.
    Row(
        modifier = modifier
            .listsFieldChrome(raised = hovered || isOpen, fill = fill)
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClickLabel = onClickLabel,
                onClick = onClick,
            )
            .semantics {
                // The row's accessible name comes from accessibilityLabel, not from the visible
                // text, which content may replace.
                contentDescription = accessibilityLabel
                role = Role.Button
            }
            .padding(horizontal = MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading glyph is hidden from accessibility because the row label already names the
        // control.
        if (glyph != null) {
            MacGlyph(
                glyph = glyph,
                size = MacTokens.IconSize.smPlus,
                tint = colors.primaryText,
                modifier = Modifier.semantics { hideFromAccessibility() },
            )
        }
        // When content is given it fully replaces the text, and text is then ignored.
        if (content != null) content() else Text(text = text, color = colors.primaryText, maxLines = 1, style = MacType.body)
        if (showsChevron) {
            MacGlyph(
                glyph = MacGlyphs.chevronDown,
                size = MacTokens.IconSize.xs,
                tint = colors.primaryText,
                modifier = Modifier.rotate(turn),
            )
        }
    }
}

// The ListsPanel composable shows a dropdown popup sized from its anchor
// and handles the Escape and Ctrl/Cmd+S keys.
@Composable
fun ListsPanel(
    onDismiss: () -> Unit,
    anchorWidth: Dp = ListsTokens.d200,
    width: Dp? = null,
    minWidth: Dp = ListsTokens.d200,
    maxHeight: Dp = HubSheetTokens.Dropdown.panelMaxHeight,
    tint: PanelTint? = PanelTint.Normal,
    padding: Dp = MacTokens.Spacing.xsPlus,
    spacing: Dp = MacTokens.Spacing.xxs,
    scrolls: Boolean = true,
    onSave: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Mac.colors
    // Converts the gap to whole pixels and keys the placement on it, so the position provider is
    // rebuilt only when density changes the pixel gap.
    val gapPx = with(LocalDensity.current) { HubSheetTokens.Dropdown.gap.roundToPx() }
    val placement = remember(gapPx) { ListsDropdownPlacement(gapPx) }
    // A focusable popup receives key events, which Escape and Ctrl/Cmd+S need.
    Popup(
        popupPositionProvider = placement,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
        onKeyEvent = remember(onDismiss, onSave) {
            { event: KeyEvent ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                    // Escape closes the panel.
                    onDismiss()
                    // Returning true consumes the key so it does not reach anything else.
                    true
                } else if (onSave != null && event.type == KeyEventType.KeyDown && event.key == Key.S &&
                    (event.isCtrlPressed || event.isMetaPressed)
                ) {
                    // Ctrl+S / Cmd+S saves when the panel supports it.
                    onSave()
                    true
                } else {
                    // Other keys pass through to the content, such as typing into fields.
                    false
                }
            }
        },
    ) {
        // A null tint uses the same chrome as Normal.
        ListsPanelContent(width, anchorWidth, minWidth, spacing, maxHeight, scrolls, tint ?: PanelTint.Normal, padding, colors, content)
    }
}

/** Selectable, hoverable and clickable option row with an optional leading glyph and trailing note. */
@Composable
fun ListsOptionRow(
    label: String,
    onClick: () -> Unit,
    glyph: ImageVector? = null,
    note: String? = null,
    isSelected: Boolean = false,
    isDestructive: Boolean = false,
    isDimmed: Boolean = false,
) {
    val colors = Mac.colors
    // Remembered so hover state survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    val isHovered by interaction.collectIsHoveredAsState()
    // Selection wins over hover, so hovering a selected row leaves its fill unchanged.
    val fill = when {
        isSelected -> HubSheetColors.optionSelectedFill(colors)
        isHovered -> colors.primaryText.copy(alpha = 0.10f)
        else -> colors.primaryText.copy(alpha = 0f)
    }
    // Selected ink overrides the destructive color, so a selected destructive row shows selected
    // ink.
    val ink = when {
        isSelected -> HubSheetColors.optionSelectedInk(colors)
        isDestructive -> colors.errorText
        else -> colors.primaryText
    }
    // Clip comes before background so the fill follows the rounded corners. Hoverable and
    // clickable share one interaction source and the ripple is off, so the hover fill is the only
    // pointer feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (isDimmed) 0.55f else 1f)
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(fill)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .semantics(properties = {
                selected = isSelected
            })
            .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xsPlus),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (glyph != null) {
            // The fixed-size box keeps glyphs of different shapes centered in the same slot.
            Box(Modifier.size(ListsTokens.d20), contentAlignment = Alignment.Center) {
                // Destructive glyphs use the icon error tint unless the row is selected.
                MacGlyph(
                    glyph,
                    size = MacTokens.IconSize.md,
                    tint = if (isDestructive && !isSelected) colors.iconError else ink,
                )
            }
        }
        Text(label, style = MacType.body, color = ink, maxLines = 1)
        // The weighted spacer pushes the note to the trailing edge. Its minimum width keeps a gap
        // between label and note.
        Spacer(Modifier.weight(1f).widthIn(min = MacTokens.Spacing.base))
        if (note != null) {
            Text(
                note,
                style = MacType.callout,
                color = if (isSelected) ink else colors.secondaryText,
                maxLines = 1,
            )
        }
    }
}

/**
 * A presentation-only single-select dropdown for the Lists header.
 * The consumer owns [selection] state; picking an option calls [onSelect]
 * and closes the panel. The field shows the label of the selected option,
 * or "Select…" when no option matches.
 */
@Composable
fun <T> ListsOptionPicker(
    selection: T,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
    accessibilityLabel: String,
    modifier: Modifier = Modifier,
    // Optional leading glyph for the field.
    glyph: ImageVector? = null,
) {
    // Open state lives here, not in the consumer, so it resets whenever the picker leaves
    // composition.
    var open by remember { mutableStateOf(false) }
    // Stays 0 until the field's first layout pass. The field has to be laid out before it can be
    // clicked, so the panel opens with the measured width.
    var fieldWidthPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Matching uses ==. With duplicate values the first pair's label wins, and an empty or
        // non-matching list shows "Select…".
        val label = options.firstOrNull { it.first == selection }?.second ?: "Select…"
        ListsDropdownField(
            text = label,
            isOpen = open,
            onClick = { open = !open },
            accessibilityLabel = accessibilityLabel,
            // The field is the trigger; measure it so the anchored panel can
            // take its width.
            modifier = Modifier.onGloballyPositioned { fieldWidthPx = it.size.width },
            glyph = glyph,
        )
        if (open) {
            ListsPanel(
                onDismiss = { open = false },
                // The panel width is the measured width of the field.
                width = with(density) { fieldWidthPx.toDp() },
                minWidth = HubSheetTokens.Dropdown.panelMinWidth,
            ) {
                // Uses the same == test as the label, so every option equal to the selection is
                // marked selected.
                options.forEach { (value, text) ->
                    ListsOptionRow(
                        label = text,
                        isSelected = value == selection,
                        onClick = {
                            onSelect(value)
                            open = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * Titled, sectioned option rows. Each section draws a bold title above its
 * rows; sections after the first sit under a thin hairline divider.
 * Picking a row runs the row's own action, then [onPicked].
 */
@Composable
fun ListsSectionedRows(
    sections: List<Pair<String, List<ListsPickerRow>>>,
    onPicked: () -> Unit,
) {
    val colors = Mac.colors
    // An empty sections list draws nothing.
    sections.forEachIndexed { sectionIndex, entry ->
        val (title, rows) = entry
        // The divider goes only between sections, never above the first, so a single section draws
        // none.
        if (sectionIndex > 0) {
            HorizontalDivider(
                thickness = MacTokens.Border.thin,
                color = colors.cardBorder,
                modifier = Modifier.padding(
                    start = MacTokens.Spacing.smPlus,
                    end = MacTokens.Spacing.smPlus,
                    top = MacTokens.Spacing.sm,
                ),
            )
        }
        Text(
            text = title,
            style = HubSheetType.title3.copy(fontWeight = FontWeight.Bold),
            color = colors.primaryText,
            modifier = Modifier
                .semantics(mergeDescendants = false) {
                    // Marks each title as a heading for accessibility services; mergeDescendants
                    // stays false so nothing below is folded into it.
                    heading()
                }
                .padding(
                    start = MacTokens.Spacing.smPlus,
                    top = if (sectionIndex == 0) MacTokens.Spacing.xs else MacTokens.Spacing.xsPlus,
                    end = MacTokens.Spacing.smPlus,
                    bottom = MacTokens.Spacing.xxs,
                ),
        )
        // Each click runs the row's own action before onPicked, so whatever onPicked does happens
        // after the row's effect. A section with an empty row list still draws its title.
        rows.forEach { row ->
            ListsOptionRow(
                label = row.label,
                glyph = row.glyph,
                note = row.note,
                isDimmed = row.isDimmed,
                isSelected = row.isSelected,
                onClick = {
                    row.onPick()
                    onPicked()
                },
            )
        }
    }
}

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
                listsActionMenuItems(
                    actions = actions,
                    colors = colors,
                    isOpen = open,
                )
            }
        }
    }
}

// Confirmation sheet: a popup that shows a title and message with confirm and cancel
// actions. Escape cancels and Enter confirms.
@Composable
fun ListsConfirmationSheet(
    title: String,
    message: String,
    confirm: String,
    destructive: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val colors = Mac.colors
    val placement = remember { FullWindowPlacement }
    // The popup must be focusable to receive key events, and any dismiss request counts as cancel.
    Popup(
        popupPositionProvider = placement,
        onDismissRequest = onCancel,
        properties = PopupProperties(
            focusable = true,
        ),
        onKeyEvent = remember(onCancel, onConfirm) {
            { event: KeyEvent ->
                when {
                    // Only key-down is handled, so each press fires at most once; key-up of the
                    // same key would otherwise run the action again.
                    event.type != KeyEventType.KeyDown -> false
                    event.key == Key.Escape -> {
                        onCancel()
                        // Returning true consumes the key so it does not also reach handlers
                        // outside the popup.
                        true
                    }
                    event.key == Key.Enter -> {
                        onConfirm()
                        true
                    }
                    else -> false
                }
            }
        },
    ) {
        ListsConfirmationSheet(
            colors = colors,
            onCancel = onCancel,
            title = title,
            message = message,
            confirm = confirm,
            onConfirm = onConfirm,
            destructive = destructive,
        )
    }
}

// Lays out a message beside (single line) or above its confirm and cancel buttons.
@Composable
fun ListsInlineConfirmation(
    message: String,
    confirm: String,
    cancel: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    destructive: Boolean = true,
    singleLine: Boolean = true
) {
    val colors = Mac.colors
    // Wrapped once so both layouts show the same buttons.
    val action = @Composable {
        ListsInlineConfirmationRow(
            cancel = cancel,
            onCancel = onCancel,
            confirm = confirm,
            onConfirm = onConfirm,
            destructive = destructive
        )
    }
    // Clipping comes before the background so the fill gets rounded corners, and padding comes
    // after it so the spacing sits inside the card.
    val surface = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(MacTokens.Corner.md))
        .background(colors.cardBackgroundElevated)
        .padding(MacTokens.Spacing.md)
    if (singleLine) {
        Row(
            modifier = surface,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg)
        ) {
            // The weight makes the message take whatever width the buttons leave, so the buttons
            // keep their natural size at the end of the row and a long message wraps instead of
            // pushing them out.
            Text(
                text = message,
                color = colors.primaryText,
                style = MacType.body,
                modifier = Modifier.weight(1f)
            )
            action()
        }
    } else {
        Column(
            modifier = surface,
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = message, color = colors.primaryText, style = MacType.body)
            action()
        }
    }
}

/**
 * Both slots run in RowScope, so callers can use weight or align on their own children.
 */
@Composable
fun ListsFormFooter(
    leading: @Composable RowScope.() -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    // Footer: full-width divider at top, then leading slot + Spacer + actions.
    androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxWidth()) {
        ListsDivider()
        // Top padding keeps the row sm clear of the divider.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            leading()
            // The weighted Spacer takes all leftover width, so actions stay at the trailing edge.
            // spacedBy still puts an md gap on each side of the Spacer.
            Spacer(Modifier.weight(1f))
            actions()
        }
    }
}

@Composable
fun ListsDivider(modifier: Modifier = Modifier) {
    androidx.compose.material3.HorizontalDivider(
        modifier = modifier,
        thickness = MacTokens.Border.thin,
        color = Mac.colors.cardBorder,
    )
}

@Composable
fun ListsFormHint(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        style = MacType.callout,
        color = Mac.colors.secondaryText,
        modifier = modifier,
    )
}

@Composable
fun ListsFieldLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    Text(
        text = text,
        modifier = modifier,
        color = colors.secondaryText,
        style = MacType.calloutMedium,
    )
}

@Composable
fun ListsFieldError(text: String?) {
    // Nothing is shown when there is no error.
    text ?: return
    val colors = Mac.colors
    // Keyed on the message, so the semantics lambda is rebuilt only when the error text changes
    // and stays the same instance across other recompositions.
    val semantics = remember(text) { { receiver: SemanticsPropertyReceiver -> receiver.listsFieldErrorSemantics(text) } }
    // clearAndSetSemantics drops the semantics of the glyph and the Text below, so accessibility
    // services see only what the lambda sets for this row.
    Row(
        modifier = Modifier.clearAndSetSemantics(semantics),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(
            MacGlyphs.exclamationTriangleFill,
            MacTokens.IconSize.sm,
            colors.iconError,
        )
        Text(
            text,
            color = colors.errorText,
            style = MacType.calloutMedium,
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ListsHelp(
    text: String,
    content: @Composable () -> Unit,
) {
    val colors = Mac.colors
    // The tooltip appears while the pointer hovers over content.
    TooltipArea(
        tooltip = { ListsHelpTooltip(colors, text) },
        content = content,
    )
}

/**
 * Search field with a magnifier glyph, a text field that submits on Enter
 * (or Alt+Enter when [onAltSubmit] is set) and a clear button shown while text is present.
 */
@Composable
fun ListsSearchField(
    placeholder: String,
    text: String,
    onTextChange: (String) -> Unit,
    accessibilityLabel: String,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onSubmit: (() -> Unit)? = null,
    onAltSubmit: (() -> Unit)? = null,
) {
    val colors = Mac.colors
    // The magnifier and the clear glyph share this colour.
    val iconColor = HubSheetColors.searchIcon(colors)
    Row(
        modifier = modifier
            .height(HubSheetTokens.Dimension.d36)
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(HubSheetColors.inputFieldBackground(colors))
            .padding(horizontal = MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(
            MacGlyphs.magnifyingGlass,
            MacTokens.IconSize.lg,
            iconColor,
            Modifier.semantics { contentDescription = "Search" },
        )
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .weight(1f)
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                        // Only KeyDown is handled, so one press of Enter fires once, not again on
                        // key up. Returning true consumes the key in the preview pass, before the
                        // text field sees it. Returning false lets the key go on as usual when no
                        // submit handler is set.
                        when {
                            // When onAltSubmit is null, Alt+Enter falls through to onSubmit like a
                            // plain Enter.
                            event.isAltPressed && onAltSubmit != null -> { onAltSubmit(); true }
                            onSubmit != null -> { onSubmit(); true }
                            else -> false
                        }
                    } else false
                }
                .semantics { contentDescription = accessibilityLabel },
            singleLine = true,
            textStyle = HubSheetType.title3.copy(color = HubSheetColors.searchText(colors)),
            cursorBrush = SolidColor(HubSheetColors.searchText(colors)),
            decorationBox = { inner ->
                if (text.isEmpty()) {
                    // The placeholder is drawn before inner(), so the caret and any typed text
                    // draw over it. It reuses the search text colour at 0.55 alpha.
                    BasicText(
                        placeholder,
                        style = HubSheetType.title3.copy(color = HubSheetColors.searchText(colors).copy(alpha = 0.55f)),
                    )
                }
                inner()
            },
        )
        // When the text is empty the glyph is removed, and the weighted field takes up the freed
        // width.
        if (text.isNotEmpty()) {
            // Clearing goes through onTextChange, so the caller's state stays the single owner of
            // the text. A null indication means a click shows no ripple.
            MacGlyph(
                HubSheetGlyphs.xmarkCircleFill,
                MacTokens.IconSize.smPlus,
                iconColor,
                Modifier
                    .clickable(remember { MutableInteractionSource() }, null) { onTextChange("") }
                    .semantics { contentDescription = "Clear search" },
            )
        }
    }
}

/**
 * Single-line text field whose Enter, Escape and blur handlers are all optional; a key whose
 * handler is null is left unconsumed.
 */
@Composable
internal fun ListsTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    accessibilityLabel: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MacType.body,
    focusRequester: FocusRequester? = null,
    onSubmit: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    onBlur: (() -> Unit)? = null,
    settingsField: Boolean = false,
    isInvalid: Boolean = false,
) {
    val colors = Mac.colors
    // Focus state outlives recomposition and is handed to the decoration so it can draw the
    // focused look.
    val focused = remember { mutableStateOf(false) }
    val hadFocus = remember { mutableStateOf(false) }

    // The lambdas below are remembered keyed on the handlers they capture, so passing a new
    // handler rebuilds the lambda instead of calling a stale one.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        modifier = modifier
            .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .onFocusChanged(remember(onBlur) { { state -> listsTextFieldOnFocus(onBlur, focused, hadFocus, state) } })
            // Enter submits and Escape cancels, but only when the matching handler is set.
            .onPreviewKeyEvent(remember(onSubmit, onCancel) {
                { event ->
                    if (event.type != KeyEventType.KeyDown) {
                        // Only key-down acts, so a handler fires once per press, not again on
                        // key-up; other events return false and still reach the field.
                        false
                    } else {
                        when (event.key) {
                            // Returning true consumes Enter so the field does not also handle it.
                            Key.Enter -> if (onSubmit != null) { onSubmit(); true } else false
                            Key.Escape -> if (onCancel != null) { onCancel(); true } else false
                            else -> false
                        }
                    }
                }
            })
            .semantics(properties = remember(accessibilityLabel) { { receiver: SemanticsPropertyReceiver -> listsTextFieldSemantics(accessibilityLabel, receiver) } }),
        textStyle = style.copy(color = colors.primaryText),
        cursorBrush = SolidColor(colors.primaryText),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(
            onDone = remember<KeyboardActionScope.() -> Unit>(onSubmit) { { listsTextFieldOnDone(onSubmit, this) } },
        ),
        decorationBox = { inner ->
            listsTextFieldDecoration(settingsField, isInvalid, focused, value, colors, placeholder, style, inner)
        },
    )
}

@Composable
internal fun ListsCapsuleBadge(text: String, ink: Color, fill: Color, modifier: Modifier = Modifier) {
    // Background comes before padding so the capsule fill covers the padded area too.
    Text(
        text = text,
        color = ink,
        style = MacType.captionSemibold,
        modifier = modifier
            .background(fill, CircleShape)
            .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xxs),
        maxLines = 1,
    )
}

// ── Stepper ─────────────────────────────────────────────────────
/** Capsule with a decrement button, the centred value and an increment button. */
@Composable
fun ListsStepper(
    value: String,
    decrementLabel: String,
    incrementLabel: String,
    onDecrement: () -> Unit,
    onIncrement: () -> Unit,
    canDecrement: Boolean,
    canIncrement: Boolean,
) {
    val colors = Mac.colors
    // Clipping comes before the background so the fill is cut to the circle; the border uses the
    // same shape so its outline matches.
    Row(
        Modifier
            .clip(CircleShape)
            .background(colors.cardBackgroundElevated)
            .border(MacTokens.Border.thin, colors.capsuleBorder, CircleShape),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The caller decides whether each button may act; nothing here checks the value against a
        // range.
        ListsStepperStepButton(colors, MacGlyphs.minus, decrementLabel, canDecrement, onDecrement)
        // The minimum width keeps the capsule from shrinking for short values, and one line stops
        // long values from wrapping.
        Text(
            value,
            Modifier.widthIn(min = MacTokens.Stepper.regularValueMinWidth),
            color = colors.primaryText,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = MacType.body.copy(fontFeatureSettings = "tnum"),
        )
        ListsStepperStepButton(colors, MacGlyphs.plus, incrementLabel, canIncrement, onIncrement)
    }
}

@Composable
private fun ListsStepperStepButton(
    colors: MacPalette,
    glyph: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // With a remembered source and indication = null, no press or hover highlight is drawn. The
    // alpha change is the only visual state.
    val interaction = remember { MutableInteractionSource() }
    // A disabled button stays visible at 40% opacity, and clickable drops its clicks.
    Box(
        modifier = Modifier
            .size(MacTokens.Stepper.regularButtonWidth, MacTokens.Stepper.regularButtonHeight)
            .alpha(if (enabled) 1f else 0.4f)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .semantics {
                listsStepperStepButton(description)
            },
        contentAlignment = Alignment.Center,
    ) {
        MacGlyph(
            glyph = glyph,
            size = MacTokens.Stepper.regularChevron,
            tint = colors.primaryText,
        )
    }
}

private fun SemanticsPropertyReceiver.listsStepperStepButton(description: String) {
    contentDescription = description
}

private fun SemanticsPropertyReceiver.dropdownField(accessibilityLabel: String) {
    contentDescription = accessibilityLabel
}

/**
 * The popup panel and everything in it are removed from the accessibility tree.
 */
private fun SemanticsPropertyReceiver.dropdownPopup() {
    hideFromAccessibility()
}

// Popup panel chrome. `width` null means the panel is at least as wide as the
// wider of `minWidth` and `anchorWidth` and otherwise sized to its content;
// non-null means a fixed width.
@Composable
private fun ListsPanelContent(
    width: Dp?,
    anchorWidth: Dp,
    minWidth: Dp,
    spacing: Dp,
    maxHeight: Dp,
    scrolls: Boolean,
    tint: PanelTint,
    padding: Dp,
    colors: MacPalette,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(HubSheetTokens.Dropdown.cornerRadius)
    // Modifier order matters here. heightIn caps the panel, clip makes both backgrounds follow the
    // rounded shape, the border draws over them, and verticalScroll sits inside that chrome, so
    // only the content moves. Padding comes after the scroll, so it scrolls with the content.
    val base = (
            if (width != null) Modifier.width(width)
            else Modifier
                .widthIn(min = max(minWidth, anchorWidth))
                .width(IntrinsicSize.Max)
        )
        .heightIn(max = maxHeight)
        .clip(shape)
        .then(
            if (tint == PanelTint.Dense) {
                // This layers two backgrounds: first the opaque menuSurface, then the dense tint
                // drawn over it.
                Modifier.background(colors.menuSurface)
                    .background(ListsColors.denseTint(colors))
            } else {
                // Any tint other than Dense uses the glass surface, clipped to the same shape as
                // the border.
                Modifier.dropdownPanelGlass(
                    colors = colors,
                    shape = shape,
                )
            },
        )
        .border(MacTokens.Border.base, colors.onDark(0.15f), shape)
        .then(
            if (scrolls) Modifier.verticalScroll(rememberScrollState())
            else Modifier,
        )
        .padding(padding)

    // spacedBy puts `spacing` only between children, never before the first or after the last.
    Column(
        modifier = base,
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** Publishes an option row's selection state to the accessibility tree. */
private fun listsOptionRowSelected(isSelected: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.selected = isSelected
}

/** Records the picker field's measured width in pixels. */
private fun listsOptionPickerFieldWidth(fieldWidthPx: MutableState<Int>, coordinates: LayoutCoordinates) {
    // Stores whole pixels from the measured layout size, not dp.
    fieldWidthPx.value = coordinates.size.width
}

/**
 * Picker panel body: one row per option, the row matching [selection] marked as selected.
 * Picking a row reports the option and closes the panel.
 */
@Composable
private fun <T> ColumnScope.listsOptionPickerOptions(
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
    selection: T,
    isOpen: MutableState<Boolean>,
) {
    options.forEach { (option, label) ->
        ListsOptionRow(
            label = label,
            onClick = remember(onSelect, option) {
                {
                    onSelect(option)
                    isOpen.value = false
                }
            },
            isSelected = option == selection,
        )
    }
}

/** Marks a section title as a heading. */
private fun listsSectionedRowsHeading(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

/** Names the icon-only action menu trigger for assistive tech. */
private fun listsActionMenuContentDescription(accessibilityLabel: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = accessibilityLabel
}

/** Closes the menu before running the chosen action. */
private fun listsActionMenuItemClick(item: ListsMenuAction, isOpen: MutableState<Boolean>) {
    // The menu is closed first, so it is already closed even if the action throws.
    isOpen.value = false
    item.action()
}

/**
 * Action menu panel body. A divider separates the destructive actions from the ones
 * before them, unless the first destructive action is also the first item.
 */
@Composable
private fun ColumnScope.listsActionMenuItems(
    actions: List<ListsMenuAction>,
    colors: MacPalette,
    isOpen: MutableState<Boolean>,
) {
    // indexOfFirst gives -1 when no action is destructive, so no divider is drawn. For [Edit,
    // Share, Delete] it is 2, and the divider goes between Share and Delete.
    val firstDestructive = actions.indexOfFirst { it.isDestructive }
    actions.forEachIndexed { index, item ->
        if (index == firstDestructive && index > 0) {
            HorizontalDivider(
                modifier = Modifier.padding(
                    horizontal = MacTokens.Spacing.xsPlus,
                    vertical = MacTokens.Spacing.xs,
                ),
                thickness = MacTokens.Border.thin,
                color = colors.cardBorder,
            )
        }
        ListsOptionRow(
            label = item.title,
            onClick = remember(item) { { listsActionMenuItemClick(item, isOpen) } },
            glyph = item.glyph,
            isDestructive = item.isDestructive,
        )
    }
}

/** Marks the confirmation sheet's title as a heading. */
private fun listsConfirmationSheetHeading(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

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

/** Places a popup over the whole window, at its top-left corner. */
private object FullWindowPlacement : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset.Zero
}

/**
 * Tracks focus for [ListsTextField]; [onBlur] fires on each loss of focus once the field has held
 * focus, not on its first focus report.
 */
private fun listsTextFieldOnFocus(
    onBlur: (() -> Unit)?,
    focused: MutableState<Boolean>,
    hadFocus: MutableState<Boolean>,
    state: FocusState,
) {
    focused.value = state.isFocused
    if (state.isFocused) {
        hadFocus.value = true
    } else if (hadFocus.value) {
        onBlur?.invoke()
    }
}

private fun listsTextFieldSemantics(accessibilityLabel: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = accessibilityLabel
}

/** The keyboard's Done submits when a handler is set. */
@Suppress("UnusedReceiverParameter")
private fun listsTextFieldOnDone(onSubmit: (() -> Unit)?, scope: KeyboardActionScope) {
    onSubmit?.invoke()
}

/**
 * The field's chrome around [inner]: the settings chrome (red when [isInvalid]) or the lists
 * chrome, raised while focused, with the placeholder while [value] is empty.
 */
@Composable
private fun listsTextFieldDecoration(
    settingsField: Boolean,
    isInvalid: Boolean,
    focused: MutableState<Boolean>,
    value: String,
    colors: MacPalette,
    placeholder: String,
    style: TextStyle,
    inner: @Composable () -> Unit,
) {
    Box(
        modifier = if (settingsField) {
            Modifier.settingsFieldChrome(isInvalid)
        } else {
            Modifier.listsFieldChrome(raised = focused.value).padding(horizontal = MacTokens.Spacing.md)
        },
        contentAlignment = Alignment.CenterStart,
    ) {
        if (value.isEmpty()) {
            Text(placeholder, color = HubSheetColors.placeholder(colors), overflow = TextOverflow.Ellipsis, maxLines = 1, style = style)
        }
        inner()
    }
}
