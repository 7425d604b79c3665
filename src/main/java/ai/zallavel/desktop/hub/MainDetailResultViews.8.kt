package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.ManualMatchInfo
import ai.zallavel.core.rename.ProcessingState
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import kotlinx.coroutines.launch

// Color treatment for a toolbar button's glyph and label.
internal sealed class ToolbarStyle {
    object Neutral : ToolbarStyle()
    /**
     * Accent uses one color for both the glyph and the label, while Custom sets them separately.
     */
    data class Accent(private val color: Color) : ToolbarStyle() {
        fun resolve(): Color = color
    }
    data class Custom(private val icon: Color, private val label: Color) : ToolbarStyle() {
        fun resolveIcon(): Color = icon
        fun resolveLabel(): Color = label
    }
}

// Animates the size change when a slot's content appears or disappears.
@Composable
private fun BarSlot(
    visible: Boolean,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier.animateContentSize(
            animationSpec = tween(
                durationMillis = 200,
                easing = FastOutSlowInEasing,
            ),
        ),
    ) {
        // Hidden content is not composed at all, so the animation shrinks the slot to zero width.
        if (visible) content()
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun ToolbarIconButton(
    glyph: ImageVector,
    label: String,
    tooltip: String,
    showLabel: Boolean,
    style: ToolbarStyle? = null,
    isDisabled: Boolean = false,
    onClick: () -> Unit,
) {
    val hoverSource = remember { MutableInteractionSource() }
    val isHovered = hoverSource.collectIsHoveredAsState()
    val isPressed = hoverSource.collectIsPressedAsState()
    // A disabled button counts as dimmed only while the pointer is off it, so hovering a disabled
    // button shows its normal style color.
    val dimmed = isDisabled && !isHovered.value
    val labelColor = when {
        dimmed -> HubTokens.Colors.hubTextTertiary
        else -> when (val s = style) {
            is ToolbarStyle.Accent -> s.resolve()
            is ToolbarStyle.Custom -> s.resolveLabel()
            is ToolbarStyle.Neutral, null -> HubTokens.Colors.hubGlyphLabel
        }
    }

    // A press shrinks the glyph to 88% and hovering grows it to 106%, giving feedback in place of
    // a ripple.
    val pressDepth = when {
        isPressed.value && !isDisabled -> 0.88f
        isHovered.value && !isDisabled -> 1.06f
        else -> 1f
    }
    // Only a press darkens the glyph. The drawn overlay's alpha is 0.9 + (-0.06) = 0.84,
    // multiplied over the glyph.
    val pressBrightness = when {
        isPressed.value && !isDisabled -> -0.06f
        else -> 0f
    }

    Column(
        modifier = Modifier.hubTooltip(tooltip).then(
            when {
                // A disabled button gets no click handler and no hand cursor, so onClick can never
                // run while it is disabled.
                isDisabled -> Modifier
                else ->
                    Modifier.pointerHoverIcon(PointerIcon.Hand)
                        .clickable(interactionSource = hoverSource, indication = null) { onClick() }
            },
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        Icon(
            imageVector = glyph,
            contentDescription = label,
            tint = if (dimmed) HubTokens.Colors.hubTextTertiary else (style as? ToolbarStyle.Custom)?.resolveIcon() ?: labelColor,
            modifier = Modifier
                .size(HubTokens.Sizes.buttonIconSize)
                // Only visually inert (opacity) when disabled with no hover. A disabled
                // button the pointer still hovers keeps full opacity. No scale on disabled.
                .graphicsLayer { alpha = if (isDisabled && !isHovered.value) 0.4f else 1f }
                .scale(pressDepth)
                .drawWithContent {
                    drawContent()
                    // With no press, nothing is drawn over the glyph. coerceIn keeps the overlay
                    // alpha within 0 to 1 if the offset changes.
                    if (pressBrightness != 0f) {
                        drawRect(
                            color = Color.White.copy(alpha = (0.9f + pressBrightness).coerceIn(0f, 1f)),
                            blendMode = BlendMode.Multiply,
                        )
                    }
                },
        )
        // When the label is hidden, the Icon's contentDescription still carries it.
        if (showLabel) {
            Text(
                text = label,
                color = labelColor,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
            )
        }
    }
}

/**
 * Floating glass toolbar: an import button, slots that only show when their action
 * applies (undo / redo / rematch / manual match / rename), and an always-visible
 * settings gear at the end.
 */
@Composable
private fun FloatingActionBar(
    coordinator: RenamerCoordinator,
    hub: HubSettings,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    val scope = rememberCoroutineScope()
    val beforeAfter by coordinator.beforeAfter.collectAsState()
    val selected by coordinator.selectedIndices.collectAsState()
    val records by coordinator.history.records.collectAsState()
    val undone by coordinator.history.undoneRecords.collectAsState()
    val results by coordinator.results.collectAsState()

    val readyCount = beforeAfter.count { it.state == ProcessingState.ready }
    // A selection takes priority over the ready count. With 3 selected and 5 ready, the label
    // reads "Rename 3 Selected".
    val renameLabel = if (selected.isNotEmpty()) {
        "Rename ${selected.size} Selected"
    } else if (readyCount > 0) {
        "Rename All ($readyCount)"
    } else {
        "Rename"
    }
    // Any selection enables Rename, even if none of the selected items is ready. With no
    // selection, at least one ready item is needed.
    val renameDisabled = beforeAfter.isEmpty() || (selected.isEmpty() && readyCount == 0)
    // The coordinator's value is read again only when the selection, results or before/after list
    // changes. Otherwise the remembered value is reused.
    val rematchIndex: Int? = remember(selected, results, beforeAfter) { coordinator.rematchableIndex }
    val manualMatch: ManualMatchInfo? = remember(selected, results, beforeAfter) { coordinator.manualMatchableIndex }
    val showLabel = hub.showLabelsInToolbar

    Row(
        modifier = modifier
            .padding(horizontal = MacTokens.Spacing.md)
            .macShadow(
                HubColors.scrim(0.2f),
                HubTokens.Shadow.floatingBarRadius,
                HubTokens.Shadow.floatingBarY,
                capsule = true,
            )
            .liquidGlass(colors, CircleShape)
            .padding(MacTokens.Spacing.smPlus),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.mdPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ToolbarIconButton(
            glyph = HubGlyphs.squareAndArrowDown,
            label = "Import",
            tooltip = "Import media files to organize (Ctrl+O)",
            showLabel = showLabel,
            onClick = { coordinator.isShowingFileImporter.value = true },
        )
        BarSlot(visible = beforeAfter.isNotEmpty()) {
            ToolbarIconButton(
                glyph = MacGlyphs.trash,
                label = "Clear",
                tooltip = "Clear the file list",
                showLabel = showLabel,
                onClick = { coordinator.clearAll() },
            )
        }
        BarSlot(visible = records.isNotEmpty()) {
            ToolbarIconButton(
                glyph = MacGlyphs.arrowUturnBackward,
                label = "Undo",
                tooltip = "Undo the last rename",
                showLabel = showLabel,
                onClick = { scope.launch { coordinator.undoLast() } },
            )
        }
        // Undo All appears only when there are at least two records, since with one record Undo
        // does the same thing.
        BarSlot(visible = records.size > 1) {
            ToolbarIconButton(
                glyph = MacGlyphs.arrowUturnBackwardCircle,
                label = "Undo All",
                tooltip = "Undo all renames",
                showLabel = showLabel,
                onClick = { scope.launch { coordinator.undoAll() } },
            )
        }
        BarSlot(visible = undone.isNotEmpty()) {
            ToolbarIconButton(
                glyph = MacGlyphs.arrowUturnForward,
                label = "Redo",
                tooltip = "Redo the last undone rename",
                showLabel = showLabel,
                onClick = { scope.launch { coordinator.redo() } },
            )
        }
        BarSlot(visible = rematchIndex != null) {
            ToolbarIconButton(
                glyph = MacGlyphs.arrowClockwise,
                label = "Rematch",
                tooltip = "Search again for a better match",
                showLabel = showLabel,
                onClick = { rematchIndex?.let { coordinator.rematch(it) } },
            )
        }
        BarSlot(visible = manualMatch != null) {
            ToolbarIconButton(
                glyph = MacGlyphs.magnifyingglass,
                label = "Match",
                tooltip = "Choose a match manually",
                showLabel = showLabel,
                onClick = { coordinator.showManualMatch() },
            )
        }
        // With auto-apply on, the Rename button is hidden. With it off, the button shows whenever
        // files are listed, and renameDisabled greys it out.
        BarSlot(visible = !hub.autoApplyRenames && beforeAfter.isNotEmpty()) {
            ToolbarIconButton(
                glyph = MacGlyphs.checkmark,
                label = renameLabel,
                tooltip = renameLabel,
                showLabel = showLabel,
                isDisabled = renameDisabled,
                onClick = { scope.launch { coordinator.rename() } },
            )
        }
        ToolbarIconButton(
            glyph = MacGlyphs.gear,
            label = "Settings",
            tooltip = "Open Settings (Ctrl+,)",
            showLabel = showLabel,
            onClick = onOpenSettings,
        )
    }
}
