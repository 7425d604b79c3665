package ai.zallavel.desktop.settings

import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.defaultMinSize
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.theme.NamingFoldersColors
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import ai.zallavel.desktop.requests.HelpTooltip
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import ai.zallavel.core.settings.SettingsStore
import androidx.compose.foundation.layout.ColumnScope
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

@Composable
internal fun PaneNote(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Fills the width so long notes wrap across the whole pane.
    Text(
        modifier = modifier.fillMaxWidth(),
        text = text,
        color = Mac.colors.tertiaryText,
        style = MacType.callout,
    )
}

@Composable
internal fun PaneFieldLabel(text: String) {
    Text(
        text = text,
        color = Mac.colors.secondaryText,
        style = MacType.calloutMedium,
    )
}

@Composable
internal fun PaneCardHeading(title: String, icon: ImageVector) {
    val macColors = Mac.colors

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        MacGlyph(icon, MacTokens.IconSize.sm, macColors.secondaryText)
        Text(text = title, color = macColors.primaryText, style = MacType.title3Semibold)
    }
}

@Composable
internal fun PaneTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    isInvalid: Boolean = false,
    onSubmit: (() -> Unit)? = {},
    leading: (@Composable () -> Unit)? = null,
    label: String? = null,
) {
    val macColors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    // Keyed on onSubmit so the Done action keeps the same lambda across recompositions and only
    // changes with a new callback. A null onSubmit makes Done do nothing, while the default empty
    // lambda is non-null.
    val onDone: KeyboardActionScope.() -> Unit = remember(onSubmit) {
        { onSubmit?.invoke() }
    }

    // Single line with ImeAction.Done, so Enter or Done submits instead of inserting a newline.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = MacType.body.copy(color = macColors.primaryText),
        cursorBrush = SolidColor(macColors.primaryText),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = onDone),
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                // The label is preferred because the placeholder is only drawn while the field is
                // empty. Without a label, the placeholder text still describes the field.
                contentDescription = label ?: placeholder
            }
            .onEnterKey { onSubmit?.invoke() },
        decorationBox = { innerTextField ->
            paneTextFieldDecoration(shape, macColors, isInvalid, leading, value, placeholder) { innerTextField() }
        },
    )
}

/**
 * Preview handlers run before the focused child sees the key, so Enter or keypad Enter submits
 * even while focus is inside a text field.
 */
private fun Modifier.onEnterKey(onSubmit: () -> Unit): Modifier =
    this.onPreviewKeyEvent { event ->
        val matches =
            (event.key == Key.Enter || event.key == Key.NumPadEnter) &&
                event.type == KeyEventType.KeyDown
        // Only KeyDown matches, so one press calls onSubmit once and not again on release.
        if (matches) {
            onSubmit()
            // Returning true consumes the event, so the focused child never also handles this
            // Enter.
            true
        } else {
            // Other keys, and Enter's key-up, pass through unhandled.
            false
        }
    }

@Composable
fun PaneFormFooter(
    hint: String?,
    actionTitle: String,
    enabled: Boolean,
    onAction: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        FormFooterDivider()
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            // Pushes the optional hint and the action button to the trailing edge.
            Spacer(Modifier.weight(1f))
            // With no hint nothing is emitted, so spacedBy adds no extra gap before the button.
            if (hint != null) {
                Text(hint, style = MacType.callout, color = Mac.colors.secondaryText)
            }
            SolidButton(
                label = actionTitle,
                onClick = onAction,
                kind = SolidButtonKind.Prominent,
                enabled = enabled,
            )
        }
    }
}

@Composable
fun ThemeDivider() {
    HorizontalDivider(
        thickness = MacTokens.Border.base,
        color = NamingFoldersColors.themeDivider(Mac.colors),
    )
}

@Composable
fun FormFooterDivider() {
    HorizontalDivider(
        thickness = MacTokens.Border.base,
        color = Mac.colors.wash(0.10f),
    )
}

/**
 * Labelled text button with a hover tooltip that shrinks slightly while pressed.
 */
@Composable
fun LiquidGlassTextButton(
    label: String,
    tooltip: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    // The same source is passed to `clickable` below; that is what makes the hover and press
    // states here change at all.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()

    // Shrinks to 95% over 150 ms only while pressed and enabled, and springs back to full size on
    // release.
    val scale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.95f else 1f,
        animationSpec = tween(durationMillis = 150)
    )

    HelpTooltip(tooltip) {
        // Disabled buttons lose their fill but keep the accent border.
        val fillColor = if (!enabled) {
            Color.Transparent
        } else if (isHovered) {
            NamingFoldersColors.glassButtonFill(true)
        } else {
            NamingFoldersColors.glassButtonFill(false)
        }

        // Scale comes first so the clip, fill and border shrink together. Clipping before
        // `background` rounds the fill. `propagateMinConstraints` hands the box's minimum size to
        // the row, so the clickable area spans the whole shape.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .scale(scale)
                .clip(RoundedCornerShape(MacTokens.Corner.session))
                .background(fillColor)
                .border(
                    width = MacTokens.Border.thin,
                    color = NamingFoldersColors.glassButtonEdge,
                    shape = RoundedCornerShape(MacTokens.Corner.session)
                ),
            propagateMinConstraints = true
        ) {
            // `clickable` sits inside the clipped box so the press indication stays within the
            // rounded corners. Padding comes after it, so the padded margin is clickable too.
            Row(
                modifier = Modifier
                    .clickable(
                        enabled = enabled,
                        onClick = onClick,
                        interactionSource = interactionSource,
                        indication = LocalIndication.current
                    )
                    .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.sm),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = label,
                    style = MacType.caption,
                    color = if (enabled) colors.accent else colors.secondaryText
                )
            }
        }
    }
}

/**
 * Trash icon button with a hover tooltip that shrinks slightly while pressed.
 */
@Composable
fun TrashIconButton(
    tooltip: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()

    // A deeper (92%) and quicker (100 ms) press than the text button, to suit the smaller target.
    val scale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.92f else 1f,
        animationSpec = tween(durationMillis = 100)
    )

    HelpTooltip(tooltip) {
        // Resting and disabled share `secondaryText`; only hover on an enabled button turns it
        // destructive.
        val iconTint = if (!enabled) colors.secondaryText
            else if (isHovered) colors.iconError
            else colors.secondaryText
        // `size` is applied before `scale`, so the layout footprint stays fixed while pressed and
        // neighbours do not shift.
        Box(
            modifier = Modifier
                .size(MacTokens.iconButtonSize)
                .scale(scale)
                .clickable(
                    enabled = enabled,
                    onClick = onClick,
                    interactionSource = interactionSource,
                    indication = LocalIndication.current
                ),
            contentAlignment = Alignment.Center
        ) {
            // The tooltip doubles as the accessibility label, so screen readers announce the same
            // text.
            Icon(
                imageVector = Icons.Outlined.Delete,
                contentDescription = tooltip,
                modifier = Modifier.size(MacTokens.iconButtonGlyph),
                tint = iconTint
            )
        }
    }
}

/**
 * Rounded inset well that frames the readonly path row, filled with
 * `inputFieldBackground`.
 */
@Composable
fun FolderWell(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = Mac.colors
    // The caller's modifier goes first, so any padding it adds lies outside the filled, rounded
    // area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(colors.inputFieldBackground)
            .padding(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/**
 * Single-line path label in the caption style that truncates in the middle
 * with an ellipsis when it does not fit.
 */
@Composable
fun MiddleTruncatedPath(
    path: String,
    modifier: Modifier = Modifier,
    color: Color = Mac.colors.secondaryText,
) {
    // `TextOverflow.MiddleEllipsis` truncates the string in the middle to fit
    // the available constraints, keeping both the start and the tail of the path.
    Text(
        text = path,
        style = MacType.caption,
        color = color,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.MiddleEllipsis,
        modifier = modifier
    )
}

/**
 * A folder-picker row inside the well.
 */
@Composable
fun DirectoryPickerRow(path: String, onSelect: () -> Unit, onClear: () -> Unit) {
    // The well supplies the surrounding container; the body only lays out the row inside it,
    // receiving the path and both callbacks unchanged.
    FolderWell {
        directoryPickerRowBody(path, onSelect, onClear)
    }
}

/** The picker row's body: the path, middle-truncated, then Change and Clear. */
@Composable
private fun RowScope.directoryPickerRowBody(path: String, onSelect: () -> Unit, onClear: () -> Unit) {
    MiddleTruncatedPath(path, Modifier.weight(1f))
    Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
        LiquidGlassTextButton("Change", "Choose a different folder", onClick = onSelect)
        TrashIconButton("Clear folder", onClick = onClear)
    }
}

/**
 * An info pane: a lightbulb glyph beside wrapping text.
 */
@Composable
fun InfoPane(text: String) {
    // Read the palette once so the background, glyph tint and text color below all come from the
    // same color set.
    val colors = Mac.colors
    // Vertical centering keeps the glyph level with the middle of the text block, even when long
    // text wraps onto several lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(NamingFoldersColors.infoPaneBackground(colors))
            .padding(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        // Lightbulb glyph in a fixed-width icon column.
        Box(
            modifier = Modifier.width(MacTokens.Settings.cardIconColumn),
            contentAlignment = Alignment.CenterStart,
        ) {
            MacGlyph(
                FoldersGlyphs.lightbulbFill,
                MacTokens.IconSize.base,
                NamingFoldersColors.infoPaneIcon(colors),
            )
        }
        // Wrapping info text — subheadline in secondary text, word-wrapped by
        // giving the Text the remaining horizontal space (`weight`).
        Text(
            text = text,
            style = MacType.subheadline,
            color = colors.secondaryText,
            modifier = Modifier.weight(1f),
        )
    }
}

/** Drag-to-reorder priority hint: 3-line glyph + a fixed caption. */
@Composable
fun DragReorderHint() {
    val c = Mac.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(
            FoldersGlyphs.line3Horizontal,
            MacTokens.IconSize.xsPlus,
            c.tertiaryText,
        )
        Text(
            text = "Drag to reorder priority",
            color = c.tertiaryText,
            style = MacType.captionSemibold,
        )
    }
}

/**
 * Drag-to-reorder gesture: `onActive(true)` when a drag starts and
 * `onActive(false)` when it ends or is cancelled. Once the pointer has travelled
 * more than half a [step] along the drag axis, the item is moved: dragging UP
 * (or left) moves it earlier -> `onSwap(-1)`, DOWN (or right) -> `onSwap(+1)`.
 */
@Composable
fun Modifier.reorderDrag(
    key: Any,
    step: Dp,
    vertical: Boolean,
    onActive: (Boolean) -> Unit,
    /** Move by ±1; return true when the list actually moved (we re-anchor). */
    onSwap: (delta: Int) -> Boolean,
): Modifier {
    // Callers may pass new lambdas on each recomposition, but the pointerInput block restarts only
    // when key changes. These holders let the running gesture call the latest callbacks.
    val active by rememberUpdatedState(onActive)
    val swap by rememberUpdatedState(onSwap)
    val originPx = remember { OriginHolder() }
    return this
        .onGloballyPositioned { originOnPositioned(originPx, it) }
        .pointerInput(key) {
            // step and vertical are read only when the gesture block starts. Changing them without
            // changing key keeps the old values.
            val stepPx = step.toPx()
            var lastAlong = 0f
            detectDragGestures(
                onDragStart = {
                    lastAlong = invokeAlong(originPx, vertical, it)
                    active(true)
                },
                onDragEnd = { active(false) },
                onDragCancel = { active(false) },
            ) { change, _ ->
                change.consume()
                val along = invokeAlong(originPx, vertical, change.position)
                val delta = along - lastAlong
                when {
                    // A move needs more than half a step from the last anchor. With a 40 dp step
                    // at density 2 that is over 40 px. The anchor moves only when swap reports a
                    // real move. At either end of the list the distance keeps growing, and any
                    // later event past the threshold tries again. At most one swap happens per
                    // move event.
                    delta > stepPx * 0.5f && swap(1) -> lastAlong = along
                    delta < -stepPx * 0.5f && swap(-1) -> lastAlong = along
                }
            }
        }
}

// Position of a pointer along the drag axis, shifted by the stored origin.
private fun invokeAlong(origin: OriginHolder, vertical: Boolean, local: Offset): Float {
    // The origin is refreshed on every placement, so readings during a drag include the row's
    // latest layout position.
    val window = local + origin.offset
    return if (vertical) window.y else window.x
}

private fun originOnPositioned(origin: OriginHolder, coordinates: androidx.compose.ui.layout.LayoutCoordinates) {
    origin.update(coordinates)
}

/**
 * The dragged-item look: the dragged row scales to 1.02×, dimmed rows fade
 * to opacity 0.5, both animated over 200 ms.
 */
@Composable
fun Modifier.dragReorderLook(
    isDragging: Boolean,
    isDimmed: Boolean,
): Modifier {
    val scale = animateFloatAsState(
        targetValue = if (isDragging) 1.02f else 1f,
        animationSpec = tween(durationMillis = 200),
    )

    val opacity = animateFloatAsState(
        targetValue = if (isDimmed) 0.5f else 1f,
        animationSpec = tween(durationMillis = 200),
    )

    // The animated values are read inside the layer block, so each frame updates the layer without
    // recomposing.
    return this.graphicsLayer {
        dragReorderLookScope(scale, opacity, this)
    }
}

private fun dragReorderLookScope(
    scale: State<Float>,
    opacity: State<Float>,
    graphicsLayerScope: androidx.compose.ui.graphics.GraphicsLayerScope,
) {
    graphicsLayerScope.scaleX = scale.value
    graphicsLayerScope.scaleY = scale.value
    graphicsLayerScope.alpha = opacity.value
}

/**
 * Extra styling with [shape], applied only while the item is being dragged.
 */
fun Modifier.dragReorderActive(
    isDragging: Boolean,
    shape: androidx.compose.ui.graphics.Shape,
): Modifier {
    // When not dragging, the modifier chain is returned unchanged.
    if (!isDragging) return this
    return composed {
        activeShapeModifier(shape, this)
    }
}

@Composable
private fun activeShapeModifier(shape: androidx.compose.ui.graphics.Shape, modifier: Modifier): Modifier {
    return modifier.graphicsLayer {
        this.shape = shape
    }

}

/**
 * Move the element at [from] by [direction] inside a copy of the list;
 * null when either position is out of bounds.
 */
fun <T> List<T>.movedOne(
    from: Int,
    direction: Int,
): List<T>? {
    val to = from + direction
    if (from !in indices || to !in indices) return null
    // The element always lands at index to. For example, [a,b,c].movedOne(0, 1) gives [b,a,c], and
    // movedOne(2, 1) gives null. The receiver list is never modified.
    return toMutableList().apply { add(to, removeAt(from)) }
}

// Shows a directory-only chooser on the main dispatcher; returns null when cancelled.
suspend fun chooseFolder(title: String): String? = withContext(Dispatchers.Main) {
    val chooser = JFileChooser().apply {
        dialogTitle = title
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    }
    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.absolutePath else null
}

suspend fun selectAndStoreDirectory(store: SettingsStore, kind: DirectoryKind) {
    // A null result means the dialog was cancelled. In that case the stored folder and its flag
    // are left unchanged.
    val path = chooseFolder("Select a target directory") ?: return
    // Picking a folder also switches on the matching rule, so choosing a target enables it in one
    // step.
    when (kind) {
        DirectoryKind.Movie -> {
            store.moviesTargetFolder = path
            store.autoMoveMovies = true
        }
        DirectoryKind.Series -> {
            store.seriesTargetFolder = path
            store.autoMoveSeries = true
        }
        DirectoryKind.Anime -> {
            store.animeTargetFolder = path
            store.autoMoveAnime = true
        }
        DirectoryKind.NewMovieRule -> {
            store.newMovieRuleTargetFolder = path
            store.enableNewMovieRule = true
        }
    }
    // Granting happens only after a successful pick. A cancelled chooser has already returned, so
    // the settings stay untouched.
    addGrantedFolder(store, path)
}

/**
 * Clearing a target also switches its rule off. The path stays in grantedFolders.
 */
fun clearDirectory(store: SettingsStore, kind: DirectoryKind) {
    when (kind) {
        DirectoryKind.Movie -> {
            store.moviesTargetFolder = null
            store.autoMoveMovies = false
        }
        DirectoryKind.Series -> {
            store.seriesTargetFolder = null
            store.autoMoveSeries = false
        }
        DirectoryKind.Anime -> {
            store.animeTargetFolder = null
            store.autoMoveAnime = false
        }
        DirectoryKind.NewMovieRule -> {
            store.newMovieRuleTargetFolder = null
            store.enableNewMovieRule = false
        }
    }
}

fun addGrantedFolder(store: SettingsStore, path: String) {
    // Duplicates are skipped, so each path appears at most once.
    if (path !in store.grantedFolders) {
        // A new collection is assigned rather than mutated in place, so the store's setter runs.
        store.grantedFolders = store.grantedFolders + path
    }
}

@Composable
fun IconSolidButton(
    glyph: ImageVector,
    description: String,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    // The button shrinks to 95% over 100 ms while pressed.
    val scale by animateFloatAsState(if (pressed) 0.95f else 1f, tween(100))
    // The destructive cases must come before the plain hover case. Dark themes use stronger alphas
    // (0.30/0.20 vs 0.15/0.08) to stay visible.
    val fill = when {
        destructive && hovered -> colors.iconError.copy(alpha = if (colors.isLight) 0.15f else 0.30f)
        destructive -> colors.iconError.copy(alpha = if (colors.isLight) 0.08f else 0.20f)
        hovered -> colors.lightOverlay
        else -> colors.subtleOverlay
    }
    val edge = if (destructive) colors.iconError.copy(alpha = 0.6f) else colors.mediumBorder
    HelpTooltip(description) {
        IconSolidButtonContent(
            scale,
            fill,
            edge,
            interaction,
            onClick,
            description,
            glyph,
            destructive,
            colors
        )
    }
}

/**
 * The button itself: a capsule of [fill] with an [edge] border, scaled by [scale] while pressed,
 * holding [glyph] (in the error colour when [destructive]); [description] is its accessible label.
 */
@Composable
private fun IconSolidButtonContent(
    scale: Float,
    fill: Color,
    edge: Color,
    interaction: MutableInteractionSource,
    onClick: () -> Unit,
    description: String,
    glyph: ImageVector,
    destructive: Boolean,
    colors: MacPalette,
) {
    Box(
        modifier = Modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .height(MacTokens.Button.compactHeight)
            .defaultMinSize(minWidth = MacTokens.Button.compactMinWidth)
            .clip(CircleShape)
            .background(fill)
            .border(MacTokens.Border.base, edge, CircleShape)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description }
            .padding(horizontal = MacTokens.Spacing.md),
        contentAlignment = Alignment.Center,
    ) {
        MacGlyph(glyph, MacTokens.IconSize.sm, if (destructive) colors.iconError else colors.primaryText)
    }
}

@Composable
fun PageCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.lg)
    // Clip comes before background so the fill follows the rounded corners. Padding comes last so
    // content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.cardBackground)
            .border(MacTokens.Border.base, colors.cardBorder, shape)
            .padding(MacTokens.Spacing.base),
        content = content,
    )
}

/**
 * Only onSubmit runs, so the field's default IME action is replaced rather than also performed.
 */
private fun KeyboardActionScope.paneTextFieldSubmit(onSubmit: () -> Unit) {
    onSubmit()
}

/**
 * The placeholder is used only when label is null; an empty label is still announced as is.
 */
private fun SemanticsPropertyReceiver.paneTextFieldDescription(label: String?, placeholder: String) {
    contentDescription = label ?: placeholder
}

private fun trashIconButtonScale(scale: State<Float>): Float =
    scale.value

/**
 * The State is read when the callback is needed, so a long-lived drag handler gets the latest
 * callback, not the one current when it started.
 */
private fun reorderDragActive(active: State<(Boolean) -> Unit>): (Boolean) -> Unit = active.value

private fun reorderDragSwap(swap: State<(Int) -> Boolean>): (Int) -> Boolean = swap.value

private fun dragReorderLookScale(scale: State<Float>): Float = scale.value

private fun dragReorderLookAlpha(alpha: State<Float>): Float = alpha.value

// Input chrome drawn around the text field's inner field, with the placeholder shown while empty.
@Composable
private fun paneTextFieldDecoration(
    shape: RoundedCornerShape,
    colors: MacPalette,
    isInvalid: Boolean,
    leading: (@Composable () -> Unit)?,
    value: String,
    placeholder: String,
    field: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.inputFieldBackground)
            .border(
                if (isInvalid) MacTokens.Border.thick else MacTokens.Border.base,
                if (isInvalid) colors.iconError else NamingFoldersColors.inputBorder(colors),
                shape,
            )
            .padding(MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        Box(modifier = Modifier.weight(1f)) {
            // Any character, even a space, hides the placeholder.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    color = colors.placeholder,
                    maxLines = 1,
                    style = MacType.body,
                )
            }
            // Placed after the placeholder so the field draws on top of it and takes input.
            field()
        }
    }
}

private fun iconSolidButtonHovered(hovered: State<Boolean>): Boolean =
    hovered.value

private fun iconSolidButtonPressed(pressed: State<Boolean>): Boolean =
    pressed.value

private fun iconSolidButtonScale(scale: State<Float>): Float =
    scale.value

/**
 * The same factor on both axes keeps the button's aspect ratio while it scales.
 */
private fun liquidGlassTextButtonScale(scale: State<Float>): Float =
    scale.value

private fun GraphicsLayerScope.liquidGlassTextButtonLayer(scale: State<Float>) {
    scaleX = liquidGlassTextButtonScale(scale)
    scaleY = liquidGlassTextButtonScale(scale)
}
