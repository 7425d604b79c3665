package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedFilterChip
import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
private fun FilterGroup(
    kind: CuratedFilterKind, editor: CuratedListEditor,
) {
    val chips = editor.chipsFor(kind)
    val isOpen = editor.openKind == kind

    // The group's value chips; an empty group shows a capsule that opens the picker instead.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ListsTokens.d6),
    ) {
        chips.forEach { chip ->
            ValueChip(chip = chip, remove = { editor.removeChip(chip) })
        }
        if (chips.isEmpty()) {
            // When this kind is already open, the capsule shows the kind's empty summary and is
            // disabled, so clicking it again does not call setOpenKind.
            ChooseCapsule(
                text = if (isOpen) kind.emptySummary else "Choose…",
                enabled = !isOpen,
                onClick = { editor.setOpenKind(kind) },
            )
        }
    }
}

@Composable
private fun ChooseCapsule(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val c = MacTheme.colors
    val density = LocalDensity.current
    val hoverSource = remember { MutableInteractionSource() }
    val hovered by hoverSource.collectIsHoveredAsState()
    // Hovering raises both the dashed border and the text one step in contrast.
    val border = if (hovered) c.secondaryText else c.tertiaryText
    // Modifier order matters: clip comes before drawBehind, so the outline is clipped to the pill
    // shape, and padding comes last, so the hover and click area includes the padding.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .drawBehind {
                // Stroke width in px; with a 1px stroke on a 100×24 box, the outline is drawn from
                // (0.5, 0.5) at 99×23 with corner radius 12.
                val w = with(density) { MacTokens.Border.base.toPx() }
                // The same length is used for the dash and the gap, so dashes and spaces are
                // equal.
                val dash = with(density) { ListsTokens.d4.toPx() }
                // Dashed outline inset by half the stroke width so it stays inside the bounds.
                drawRoundRect(
                    color = border,
                    topLeft = Offset(w / 2, w / 2),
                    size = Size(size.width - w, size.height - w),
                    cornerRadius = CornerRadius(size.height / 2),
                    style = Stroke(
                        width = w,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash)),
                    ),
                )
            }
            .hoverable(hoverSource)
            .clickable(onClick = onClick, enabled = enabled)
            .padding(horizontal = MacTokens.Space.s8),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = MacTokens.T.calloutStrong.copy(color = if (hovered) c.primaryText else c.secondaryText),
            maxLines = 1,
        )
    }
}

/**
 * One selected value of a group, with a remove-X that is clickable and labelled for screen readers.
 */
@Composable
private fun ValueChip(
    chip: CuratedFilterChip,
    remove: () -> Unit,
) {
    val colors = MacTheme.colors
    val hoverSource = remember { MutableInteractionSource() }
    val hovered by hoverSource.collectIsHoveredAsState()
    // The visible text is only the label; the row's description prefixes "Not " so screen readers
    // can tell an excluded value from an included one.
    Row(
        Modifier
            .hoverable(hoverSource)
            .semantics { contentDescription = if (chip.isExcluded) "Not " + chip.label else chip.label },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ListsTokens.d6),
    ) {
        Text(
            text = chip.label,
            style = MacTokens.T.calloutStrong.copy(color = colors.primaryText),
            maxLines = 1,
        )
        // indication = null suppresses the press highlight on the X; its hover tint comes from the
        // row's hoverSource, so it brightens when the pointer is anywhere over the chip, not only
        // over the X.
        Box(
            Modifier
                .size(ListsTokens.d16)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = remove,
                )
                .semantics {
                    contentDescription =
                        if (chip.isExcluded) "Remove not " + chip.label else "Remove " + chip.label
                },
            contentAlignment = Alignment.Center,
        ) {
            MacGlyph(
                MacGlyphs.xmark,
                MacTokens.IconSize.xs,
                if (hovered) colors.secondaryText else colors.tertiaryText,
            )
        }
    }
}
