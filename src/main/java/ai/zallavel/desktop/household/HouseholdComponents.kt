package ai.zallavel.desktop.household

import ai.zallavel.core.household.HouseholdIcons
import ai.zallavel.core.household.TierCapability
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.requests.HelpTooltip
import ai.zallavel.desktop.theme.HouseholdGlyphs
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * Small composables shared across the HOUSEHOLD panes — the cross-pane
 * glue kept in one place so the pane files stay declarative.
 */

/** Glyphs per row in the [IconPickerAvatar] card. */
private const val ICONS_PER_ROW = 5

/**
 * The bordered form input every name + invite-code field shares — one
 * place so the fill, corner radius, padding, and IME hints stay
 * consistent. Submit fires on Enter.
 */
@Composable
fun HouseholdTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    description: String,
    modifier: Modifier = Modifier,
    onSubmit: (() -> Unit)? = null,
) {
    val c = Mac.colors
    // With `singleLine`, Enter does not insert a newline and instead triggers the Done action.
    // When `onSubmit` is null, Done still fires but does nothing.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(c.inputFieldBackground)
            .padding(
                horizontal = MacTokens.Spacing.sm,
                vertical = MacTokens.Spacing.xsPlus,
            )
            .semantics { contentDescription = description },
        textStyle = MacType.body.copy(color = c.primaryText),
        singleLine = true,
        cursorBrush = SolidColor(c.accent),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onSubmit?.invoke() }),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder is drawn first and `inner()` after it, so the field's text and
                // cursor layer on top. Both share the TopStart origin, so the caret starts where
                // the placeholder text begins. The placeholder disappears as soon as one character
                // is typed.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        style = MacType.body,
                        color = c.placeholder,
                        maxLines = 1,
                    )
                }
                // `BasicTextField` expects its decoration box to call the inner text field exactly
                // once. Skipping it hides the editable text, and calling it twice is not allowed.
                inner()
            }
        },
    )
}

/** The chip pill: an optional glyph + a title in the chip's ink over its
 *  fill. Icon-less pills pass none. */
@Composable
fun HouseholdChip(
    kind: ChipKind,
    icon: ImageVector? = null,
) {
    // This `when` has no `else`, so a newly added `ChipKind` will not compile until it is mapped
    // to a token pair here.
    val pair = when (kind) {
        ChipKind.Owner -> HouseholdTokens.chipOwner
        ChipKind.You -> HouseholdTokens.chipYou
        ChipKind.SameAccount -> HouseholdTokens.chipSameAccount
        ChipKind.Invited -> HouseholdTokens.chipInvited
    }
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(pair.fill)
            .padding(
                horizontal = MacTokens.Spacing.sm,
                vertical = MacTokens.Spacing.xxs,
            ),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            MacGlyph(icon, MacTokens.IconSize.micro, pair.ink)
        }
        Text(kind.title, style = MacType.subheadlineSemibold, color = pair.ink)
    }
}

/** The pane's quiet capsule action button: a low-opacity wash fill + a
 *  hairline + an ink label. Hover/press deepens the wash; a destructive
 *  button instead fills with the destructive colour and switches the
 *  label to the on-fill colour. */
@Composable
fun QuietPaneButton(
    title: String,
    onClick: () -> Unit,
    destructive: Boolean = false,
    enabled: Boolean = true,
) {
    val c = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    // A disabled button never lights up, even while hovered or pressed.
    val lit = enabled && (hovered || pressed)

    // The branch order matters: `!lit` is checked first, so an idle destructive button shows the
    // same 0.14 wash as a normal one. The destructive fill appears only on hover or press.
    val fill = when {
        !lit -> c.wash(0.14f)
        destructive -> c.destructiveFill
        else -> c.wash(0.22f)
    }
    val stroke = if (lit && destructive) c.destructiveFill else c.wash(0.22f)
    val ink = when {
        lit && destructive -> c.onFill
        else -> c.ink()
    }
    // Hover and click share one interaction source, so `hovered` and `pressed` both update from
    // it. The ripple is turned off (`indication = null`) because the wash change is the only
    // feedback.
    Box(
        modifier = Modifier
            .height(HouseholdTokens.control)
            .clip(CircleShape)
            .background(fill)
            .border(MacTokens.Border.base, stroke, CircleShape)
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = MacTokens.Spacing.md),
        contentAlignment = Alignment.Center,
    ) {
        // The disabled colour overrides the ink, including the on-fill ink of a lit destructive
        // button.
        Text(
            text = title,
            style = MacType.subheadline.copy(fontWeight = MacType.calloutMedium.fontWeight),
            color = if (enabled) ink else c.tertiaryText,
        )
    }
}

/**
 * One settings row — label leading, value trailing, the whole line one
 * tap target when [onClick] is set.
 */
@Composable
fun PaneRow(
    label: String,
    onClick: (() -> Unit)? = null,
    value: @Composable RowScope.() -> Unit,
) {
    val c = Mac.colors
    // `clickable` comes before the bottom padding, so the padding strip is part of the tap target.
    // The row also keeps at least the control height even when the value slot is shorter.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = HouseholdTokens.control)
            .then(
                if (onClick != null) Modifier.clickable(
                    role = Role.Button,
                    onClick = onClick,
                ) else Modifier,
            )
            .padding(bottom = MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
    ) {
        Text(
            text = label,
            style = MacType.callout,
            color = c.ink(0.8f),
        )
        // The weighted spacer takes all leftover width, which pushes `value` to the trailing edge.
        // The `smPlus` spacing from `spacedBy` still applies on both sides of it.
        Spacer(Modifier.weight(1f).width(MacTokens.Spacing.sm))
        value()
    }
}

/** Descriptive copy under a control, in callout size. */
@Composable
fun PaneHint(text: String, modifier: Modifier = Modifier) {
    // The hint uses the same callout style and 0.8 ink as a `PaneRow` label, so hints read as the
    // same weight as row labels.
    Text(
        text = text,
        modifier = modifier,
        style = MacType.callout,
        color = Mac.colors.ink(0.8f),
    )
}

/** A full-width wash divider between a pane's sections, with mdPlus
 *  vertical spacing around it. */
@Composable
fun PaneDivider() {
    // Padding comes before height and background, so only the hairline is filled. The divider's
    // total height is the hairline plus `mdPlus` above and below it.
    Box(
        modifier = Modifier
            .padding(vertical = MacTokens.Spacing.mdPlus)
            .fillMaxWidth()
            .height(MacTokens.Border.base)
            .background(Mac.colors.wash(0.14f)),
    )
}

/**
 * The value slot of a [PaneRow] whose control is **tier-gated**: the
 * lowest plan that unlocks it in tertiary text, with a trailing chevron
 * as the press affordance. Wrapped in a help tooltip when [gateHelp]
 * has text for the capability.
 */
@Composable
fun GateValue(capability: TierCapability) {
    val c = Mac.colors
    // The content is built once so the same row renders whether or not it is wrapped in a tooltip.
    val value: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = capability.lowestTier.planPhrase,
                style = MacType.callout,
                color = c.tertiaryText,
            )
            MacGlyph(
                glyph = MacGlyphs.chevronRight,
                size = MacTokens.IconSize.sm,
                tint = c.tertiaryText,
            )
        }
    }
    // Most capabilities get no tooltip, because `gateHelp` returns null for everything except the
    // two it names.
    val help = gateHelp(capability)
    if (help != null) {
        HelpTooltip(help = help, content = value)
    } else {
        value()
    }
}

/** The hover explanation for a tier-gated control, phrased as
 *  "X come with the <plan>", or null when the capability has none. */
fun gateHelp(capability: TierCapability): String? {
    // The feature names are plural to match "come". For example, `MemberAgeRatings` produces "Age
    // ratings come with the " followed by its lowest tier's plan phrase.
    val feature = when (capability) {
        TierCapability.MemberAgeRatings -> "Age ratings"
        TierCapability.RequestLimits -> "Request limits"
        else -> return null
    }
    return "$feature come with the ${capability.lowestTier.planPhrase}"
}

/** A filled circle holding a single glyph in [tint]. */
@Composable
fun GlyphCircle(
    glyph: ImageVector,
    diameter: Dp,
    glyphSize: Dp,
    fill: Color,
    tint: Color,
) {
    Box(
        modifier = Modifier
            .size(diameter)
            .clip(CircleShape)
            .background(fill),
        contentAlignment = Alignment.Center,
    ) {
        MacGlyph(glyph = glyph, size = glyphSize, tint = tint)
    }
}

/**
 * The icon picker: the current icon in an accent circle with a pencil
 * badge on its bottom-end corner. Clicking opens a popup card of the
 * available [HouseholdIcons] as a grid of circles (the selected one
 * accent-filled), on the menu surface with a card border. Picking a
 * different icon closes the card and calls [onPick].
 */
@Composable
fun IconPickerAvatar(
    selected: String?,
    diameter: Dp,
    glyphSize: Dp,
    onPick: (String) -> Unit,
) {
    val c = Mac.colors
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The icon doubles as the picker trigger.
        Box(
            modifier = Modifier
                .clickable(role = Role.Button) { open = true }
                .semantics { contentDescription = "Change icon" },
            contentAlignment = Alignment.TopStart,
        ) {
            HelpTooltip(help = "Choose your icon") {
                Box(contentAlignment = Alignment.TopStart) {
                    // When nothing has been picked yet, the avatar falls back to the "person.fill"
                    // glyph.
                    GlyphCircle(
                        glyph = HouseholdGlyphs.icon(selected ?: "person.fill"),
                        diameter = diameter,
                        glyphSize = glyphSize,
                        fill = c.accent,
                        tint = c.onFill,
                    )
                    // The pencil badge sits on the crest's bottom-end corner.
                    Box(modifier = Modifier.align(Alignment.BottomEnd)) {
                        // This box is sized by the large circle, so aligning BottomEnd places the
                        // badge over that circle's bottom-end corner.
                        GlyphCircle(
                            glyph = HouseholdGlyphs.pencil,
                            diameter = MacTokens.IconSize.base,
                            glyphSize = MacTokens.IconSize.micro,
                            fill = c.accent,
                            tint = c.onFill,
                        )
                    }
                }
            }
        }

        // The popup is focusable, so it takes key input while it is open. Any dismiss request (for
        // example, a click outside) closes it by clearing `open`.
        if (open) {
            Popup(
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true),
            ) {
                // The card floats over the field on the menu surface with a card border.
                val shape = RoundedCornerShape(MacTokens.Corner.base)
                Column(
                    modifier = Modifier
                        .clip(shape)
                        .background(c.menuSurface)
                        .border(MacTokens.Border.thin, c.cardBorder, shape)
                        .padding(MacTokens.Spacing.sm),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                ) {
                    // Icons are laid out in rows of `ICONS_PER_ROW`. For example, 12 icons give
                    // rows of 5, 5 and 2, and the short last row stays start-aligned. An empty
                    // list leaves only the padded card.
                    HouseholdIcons.available.chunked(ICONS_PER_ROW).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                            row.forEach { name ->
                                val pickedHere = name == selected
                                Box(
                                    modifier = Modifier
                                        .size(MacTokens.IconSize.xxl)
                                        .clip(CircleShape)
                                        .background(
                                            if (pickedHere) c.accent else c.wash(0.1f),
                                        )
                                        .clickable(role = Role.Button) {
                                            // The card closes on every pick, but re-picking the
                                            // current icon does not call `onPick`, so the caller
                                            // never gets a no-op change.
                                            open = false
                                            if (!pickedHere) onPick(name)
                                        }
                                        .semantics { contentDescription = name },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    MacGlyph(
                                        glyph = HouseholdGlyphs.icon(name),
                                        size = MacTokens.IconSize.md,
                                        tint = if (pickedHere) c.onFill else c.ink(),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Single-line text that caps itself to its slot and ellipsizes when it
 * overflows.
 */
@Composable
fun OneLine(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The single-line cap comes from `maxLines = 1`. Overflow is cut with an ellipsis inside
    // whatever width the modifier gives.
    Text(
        text = text,
        modifier = modifier,
        style = style,
        color = color,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
