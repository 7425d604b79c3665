package ai.zallavel.desktop.lists

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.DisposableEffect
import ai.zallavel.desktop.components.MacScrollbar
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxSize
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.core.lists.CuratedEditorPreviewState
import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedEditorTarget
import ai.zallavel.core.lists.CuratedFilterChip
import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedLadder
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.lists.CuratedListFilter
import ai.zallavel.core.lists.CuratedMediaType
import ai.zallavel.core.lists.CuratedSort
import ai.zallavel.core.lists.CuratedSortOrder
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.OrgoInlineErrorRow
import ai.zallavel.desktop.components.PlainButton
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.hub.FlowLayout
import ai.zallavel.desktop.screens.Spinner
import ai.zallavel.desktop.settings.CapsuleSegmentedPicker
import ai.zallavel.desktop.settings.OrgoToggleRow
import ai.zallavel.desktop.shell.SettingsLeaveGuards
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.theme.ListsColors
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.opacity
import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.NumberFormat

/** Card title on the left; the optional accessory sits at the right edge,
 *  vertically centred on the title, and the title gives up room for it. */
@Composable
private fun CardHeading(
    title: String,
    spacing: Dp = MacTokens.Spacing.md,
    accessory: (@Composable () -> Unit)? = null,
) {
    val gap = MacTokens.Spacing.sm
    val policy = remember(gap) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                // Measure the accessory first so the title can be narrowed by its width. Height is
                // unbounded, so an accessory taller than the title keeps its full height.
                val actionPlaceable = measurables.getOrNull(1)?.measure(loose.copy(maxHeight = Constraints.Infinity))
                // Reserve the accessory plus the gap, e.g. an 80px accessory with an 8px gap takes
                // 88px, leaving a 300px row 212px for the title.
                val actionSlotWidth = actionPlaceable?.let { it.width + gap.roundToPx() } ?: 0
                // Clamped at zero for when the accessory alone is wider than the row.
                val titlePlaceable = measurables[0].measure(
                    loose.copy(maxWidth = (constraints.maxWidth - actionSlotWidth).coerceAtLeast(0)),
                )

                // Row height follows the title only, so a taller accessory gets a negative y and
                // spills equally above and below.
                return layout(width = constraints.maxWidth, height = titlePlaceable.height) {
                    titlePlaceable.placeRelative(x = 0, y = 0)
                    actionPlaceable?.placeRelative(
                        x = constraints.maxWidth - actionPlaceable.width,
                        y = (titlePlaceable.height - actionPlaceable.height) / 2,
                    )
                }
            }
        }
    }
    Layout(
        content = {
            Text(
                text = title,
                color = Mac.colors.primaryText,
                style = MacType.cardTitle,
                modifier = Modifier.semantics { heading() },
            )
            accessory?.let {
                // The Box makes the accessory one measurable at index 1, however many nodes it
                // emits.
                Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                    it()
                }
            }
        },
        modifier = Modifier.fillMaxWidth().padding(bottom = spacing),
        measurePolicy = policy,
    )
}

@Composable
private fun CardDivider() {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = MacTokens.Border.thin)
                .background(Mac.colors.cardBorder)
                .size(MacTokens.Border.thin),
    )
}

@Composable
private fun NameCard(editor: CuratedListEditor) {
    // Read where the card draws, so the card redraws whenever the editor state changes.
    val st by editor.state.collectAsState()
    val colors = Mac.colors
    SettingsCard { NameCardContent(editor, st, colors) }
}

@Composable
private fun AddFilterButton(editor: CuratedListEditor) {
    val colors = Mac.colors
    // Open state lives only in this button, starts closed and resets whenever the button leaves
    // composition.
    val isOpenState = remember { mutableStateOf(false) }
    var isOpen by isOpenState
    Box(contentAlignment = Alignment.TopStart) {
        ListsDropdownField(
            text = "Add Filter",
            isOpen = isOpen,
            onClick = { isOpen = !isOpen },
            accessibilityLabel = "Add Filter",
            showsChevron = false,
            fill = colors.primaryFill,
        ) { addFilterButtonTriggerContent(colors) }
        if (isOpen) {
            ListsPanel(
                onDismiss = remember { { isOpen = false } },
                maxHeight = ListsTokens.sectionedMaxHeight,
                tint = PanelTint.Dense,
            ) { addFilterButtonPanelContent(editor, isOpenState) }
        }
    }
}

// Sort row of the list editor: the sort and order pickers, and the list size stepper.
@Composable
private fun SortRow(editor: CuratedListEditor) {
    // Read from the collected state, so the row recomposes when the editor state changes.
    val filter = editor.state.collectAsState().value.filter
    val maxItems = filter.maxItems

    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ListsFieldLabel("Sort by")
        ListsOptionPicker(
            selection = filter.sort,
            options = CuratedSort.allowed(editor.mediaType).map { it to it.label },
            onSelect = { sort -> sortRowSelectSort(editor, sort) },
            accessibilityLabel = "Sort by",
        )
        // Order labels depend on the current sort, so they change whenever the sort changes.
        ListsOptionPicker(
            selection = filter.order,
            options = listOf(CuratedSortOrder.DESC, CuratedSortOrder.ASC)
                .map { it to it.label(filter.sort) },
            onSelect = { order -> editor.update { it.copy(order = order) } },
            accessibilityLabel = "Order",
        )
        // Takes the leftover width to push the size stepper to the row's end.
        Spacer(Modifier.weight(1f).widthIn(min = MacTokens.Spacing.md))
        ListsFieldLabel("List size")
        // A null neighbour means maxItems is already at that end of the ladder, so the button is
        // disabled and its handler does nothing.
        val prev = CuratedLadder.previous(maxItems, CuratedLadder.maxItems)
        val next = CuratedLadder.next(maxItems, CuratedLadder.maxItems)
        ListsStepper(
            value = "$maxItems titles",
            decrementLabel = "Fewer titles",
            incrementLabel = "More titles",
            onDecrement = {
                prev?.let { v -> editor.update { it.copy(maxItems = v) } }
            },
            onIncrement = {
                next?.let { v -> editor.update { it.copy(maxItems = v) } }
            },
            canDecrement = prev != null,
            canIncrement = next != null,
        )
    }
}

// This excerpt holds the preview card, the poster row, a page button and the
// full-list page of the list editor. Other parts of the file supply the helpers below.
// Used here, declared in other parts:
//   @Composable private fun ColumnScope.previewCardContent(showsHeadline: Boolean, editor: CuratedListEditor, st: CuratedListEditor.State, blocked: Boolean, colors: MacPalette, holder: ListEditorHolder, results: List<TMDBSearchResult>)
//   private fun posterRowItems(results: List<TMDBSearchResult>, scope: LazyListScope)
//   @Composable private fun pageButtonContent(onClick: () -> Unit, label: String, enabled: Boolean, glyph: ImageVector)
//   @Composable private fun fullListPageContent(editor: CuratedListEditor)
@Composable
private fun PreviewCard(holder: ListEditorHolder) {
    val editor = holder.editor
    val colors = Mac.colors
    val st by editor.state.collectAsState()
    val results = editor.previewRowResults
    val blocked = editor.previewIsBlocked
    // The headline shows only when there is no preview failure and the preview is not blocked;
    // otherwise neither applies.
    val showsHeadline = st.previewFailure == null && !blocked
    // Restart the preview at the first item whenever the set of results changes.
    LaunchedEffect(editor.previewResults.map { it.id }) {
        // Keyed on the id list alone, so a new list with the same ids in the same order keeps the
        // current index, while any reorder resets it.
        holder.previewIndex = 0
    }
    SettingsCard {
        previewCardContent(showsHeadline, editor, st, blocked, colors, holder, results)
    }
}

/**
 * A horizontal row of the preview results; whenever [index] changes and lies
 * within [results], the row scrolls to that item.
 */
@Composable
private fun PosterRow(results: List<TMDBSearchResult>, index: Int, modifier: Modifier) {
    // Remembered, so the scroll position survives recomposition.
    val rowState = rememberLazyListState()
    LaunchedEffect(index) {
        // Keyed only on index, so a change to results alone never re-scrolls. An out-of-range
        // index, including any index on an empty list, is skipped. A newer index cancels a scroll
        // still animating.
        if (index in results.indices) rowState.animateScrollToItem(index)
    }
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        state = rowState,
        contentPadding = PaddingValues(vertical = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
    ) {
        posterRowItems(results)
    }
}

@Composable
private fun PageButton(glyph: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    ListsHelp(label) {
        pageButtonContent(onClick, label, enabled, glyph)
    }
}

/** The full-list detail page for [editor]. */
internal fun fullListPage(editor: CuratedListEditor): SettingsPage = SettingsPage(
    title = editor.fullListTitle,
) {
    fullListPageContent(editor)
}

@Composable
private fun FullListContent(editor: CuratedListEditor) {
    val colors = Mac.colors
    // Collecting the state makes this content recompose whenever the editor publishes a new state.
    val st = editor.state.collectAsState().value
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // The failure is checked before the loading flag, so the error row and retry button win
        // even while a load is still flagged as running.
        val failure = st.fullListFailure
        if (failure != null) {
            OrgoInlineErrorRow(
                title = "Couldn't load the list",
                message = failure,
            )
            SolidButton(
                label = "Try Again",
                onClick = editor::loadFullList,
                size = SolidButtonSize.Compact,
            )
        } else if (st.isFullListLoading || st.fullList == null) {
            // This also covers the case where nothing is loading but no list has arrived yet, so
            // the grid branch only runs with a list present.
            Spinner()
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                horizontalAlignment = Alignment.Start,
            ) {
                editor.previewHeadline?.let {
                    Text(text = it, color = colors.primaryText, style = MacType.bodySemibold)
                }
                editor.previewNote?.let {
                    Text(text = it, color = colors.tertiaryText, style = MacType.callout)
                }
            }
            // Each result is paired with null as the grid's second value.
            ListsPosterGrid(cards = editor.fullListResults.map { it to null })
        }
    }
}

/**
 * Name field and media type of the list being edited.
 */
@Composable
private fun ColumnScope.NameCardContent(
    editor: CuratedListEditor,
    st: CuratedListEditor.State,
    colors: MacPalette,
) {
    CardHeading("Name & type")
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg)) {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
            ListsFieldLabel("Name")
            // Read once so the red field state and the message below always agree; null means no
            // error.
            val nameError = editor.error(CuratedEditorTarget.Name)
            ListsTextField(
                value = st.name,
                onValueChange = editor::setName,
                placeholder = "e.g. Acclaimed since 2014",
                accessibilityLabel = "List name",
                modifier = Modifier.fillMaxWidth(),
                isInvalid = nameError != null,
            )
            ListsFieldError(nameError)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
            ) {
                ListsFieldLabel("Type")
                Text(
                    text = if (editor.isNew) {
                        "Choose before adding filters: some only apply to one."
                    } else {
                        "A saved list keeps its type. Make a new list for another."
                    },
                    style = MacType.callout,
                    color = colors.tertiaryText,
                )
            }
            // The type can only be picked while the list is new. A saved list shows its type
            // locked, matching the helper text above.
            if (editor.isNew) {
                CapsuleSegmentedPicker(
                    options = CuratedMediaType.entries.map { it to it.label },
                    selected = st.filter.mediaType,
                    onSelect = editor::setMediaType,
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        typeSemantics()
                    },
                    width = ListsTokens.pickerSegment * CuratedMediaType.entries.size,
                )
            } else {
                Row(
                    modifier = Modifier.semantics(mergeDescendants = true) {
                        editTypeSemantics(editor)
                    },
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MacGlyph(
                        glyph = ListsGlyphs.lock,
                        size = MacTokens.IconSize.sm,
                        tint = colors.secondaryText,
                    )
                    Text(
                        text = editor.mediaType.label,
                        style = MacType.body,
                        color = colors.secondaryText,
                    )
                }
            }
        }
    }
}

/** Semantics for the media type picker of a new list. */
private fun SemanticsPropertyReceiver.typeSemantics() {
    contentDescription = "Type"
}

/**
 * Semantics for the locked type of a saved list. It is read as "Type" plus its current label.
 */
private fun SemanticsPropertyReceiver.editTypeSemantics(editor: CuratedListEditor) {
    contentDescription = "Type"
    stateDescription = editor.mediaType.label
}

/**
 * Filter groups, sort and the Discover and auto-request toggles for one list; the toggles write
 * straight to the editor.
 */
@Composable
private fun FiltersCard(editor: CuratedListEditor, holder: ListEditorHolder) {
    // Read in the card's content (the toggles below), so the card redraws with each edit.
    val st by editor.state.collectAsState()
    val colors = Mac.colors
    SettingsCard {
        CardHeading(
            "Filters",
            // Only offered while something is still addable: once every filter
            // kind is on the list there is nothing left to add.
            accessory = if (editor.addableKinds.isNotEmpty()) {
                { AddFilterButton(editor) }
            } else {
                null
            },
        )
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
            // Both notes can show together: an empty list under All titles gets the empty hint and
            // the hidden-filters note.
            if (editor.shownKinds.isEmpty()) {
                Text(
                    "No filters yet, so every ${editor.mediaType.noun} matches. " +
                        "Add one to narrow the list.",
                    color = colors.tertiaryText,
                    style = MacType.callout,
                )
            }
            // Shown whenever the media type is All, whether or not any filters are present.
            if (editor.mediaType == CuratedMediaType.ALL) {
                Text(
                    "Filters for only movies or only shows are hidden for All titles.",
                    color = colors.tertiaryText,
                    style = MacType.callout,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                // Dividers go only between groups, so one group has none and three groups have
                // two.
                editor.shownKinds.forEachIndexed { index, kind ->
                    if (index > 0) CardDivider()
                    // Report where each filter group is laid out to the holder.
                    Box(Modifier.onGloballyPositioned { holder.groupTops[kind] = it.positionInParent().y.toInt() }) {
                        FilterGroup(kind, editor)
                    }
                }
            }
            // Errors for every shown kind except the one currently open.
            editor.shownKinds.filter { it != editor.openKind }.forEach { kind ->
                editor.error(CuratedEditorTarget.Filter(kind))?.let {
                    // The kind's label is prefixed because these messages are listed together
                    // below all groups, not beside the group they belong to.
                    ListsFieldError("${kind.label}: $it")
                }
            }
            CardDivider()
            SortRow(editor)
            ListsFieldError(editor.error(CuratedEditorTarget.Sort))
            CardDivider()
            ai.zallavel.desktop.settings.OrgoToggleRow(
                checked = st.pinToDiscover,
                onCheckedChange = { editor.pinToDiscover = it },
                label = {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                    ) {
                        Text("Show in Discover", color = colors.primaryText, style = MacType.body)
                        Text(
                            "A pinned list appears in Discover and on its own page.",
                            color = colors.secondaryText,
                            style = MacType.footnote,
                        )
                    }
                },
            )
            CardDivider()
            // Read once so the enabled state, the help text and its colour all agree: null means
            // auto-request is allowed, otherwise the reason is shown in place of the usual
            // description and the toggle is disabled.
            val autoReason = editor.autoRequestUnavailableReason
            ai.zallavel.desktop.settings.OrgoToggleRow(
                checked = st.autoRequest,
                onCheckedChange = { editor.autoRequest = it },
                enabled = autoReason == null,
                label = {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                    ) {
                        Text("Request new titles automatically", color = colors.primaryText, style = MacType.body)
                        Text(
                            autoReason
                                ?: "When a title is added, it is requested for download to your library.",
                            color = if (autoReason == null) colors.secondaryText else colors.tertiaryText,
                            style = MacType.footnote,
                        )
                    }
                },
            )
        }
    }
}

@Composable
private fun FilterGroup(
    kind: CuratedFilterKind, editor: CuratedListEditor,
) {
    val chips = editor.chipsFor(kind)
    // Read from the collected state, so the group redraws when its values change.
    val isOpen = editor.state.collectAsState().value.openKind == kind

    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
        // The group's heading opens and closes its value editor.
        Box(Modifier.clickable(role = Role.Button) { editor.toggleOpen(kind) }) { ListsFieldLabel(editor.groupLabel(kind)) }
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
        // The open group's values are picked in a panel under it, as on a list's page.
        if (isOpen) {
            ListsPanel(
                onDismiss = { if (editor.openKind == kind) editor.openKind = null },
                width = ListsTokens.d420,
                maxHeight = ListsTokens.sectionedMaxHeight,
                tint = PanelTint.Dense,
                padding = MacTokens.Spacing.base,
            ) { ListFilterEditor(kind, editor, editor.lookup, showsHeader = true) }
        }
    }
}

@Composable
private fun ChooseCapsule(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val c = Mac.colors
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
            .padding(horizontal = MacTokens.Spacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = MacType.calloutSemibold.copy(color = if (hovered) c.primaryText else c.secondaryText),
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
    val colors = Mac.colors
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
            style = MacType.calloutSemibold.copy(color = colors.primaryText),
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

@Composable
private fun PreviewCardAccessory(
    st: CuratedListEditor.State,
    editor: CuratedListEditor,
    blocked: Boolean,
    colors: MacPalette,
    h: ListEditorHolder,
    results: List<TMDBSearchResult>,
) {
    // Preview controls: the loading spinner, the "Show All" link and the
    // paging buttons, which step through the results 4 at a time.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        if (st.isPreviewLoading) {
            Box(modifier = Modifier.semantics { contentDescription = "Finding the titles that match" }) {
                Spinner()
            }
        }
        val count = editor.previewListCount
        // Show All needs all three: more results exist, the set is not blocked, and a count is
        // known. The count uses locale grouping, so 12345 shows as "12,345" in a US locale.
        if (editor.previewHasMore && !blocked && count != null) {
            Text(
                "Show All ${NumberFormat.getIntegerInstance().format(count)}",
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = h::showFullList,
                ),
                color = ListsColors.accentInk(colors),
                style = MacType.cardTitle,
            )
        }
        // Four or fewer results fit on one page, so paging buttons appear only beyond that.
        if (results.size > 4) {
            PageButton(
                glyph = MacGlyphs.chevronLeft,
                label = "Earlier titles",
                enabled = h.previewIndex > 0,
                onClick = { h.previewIndex = (h.previewIndex - 4).coerceAtLeast(0) },
            )
            // With 10 results, index 4 steps to 8; at 8, 8 + 4 ≥ 10 disables it. The clamp keeps
            // the index within the list.
            PageButton(
                glyph = MacGlyphs.chevronRight,
                label = "Later titles",
                enabled = h.previewIndex + 4 < results.size,
                onClick = {
                    h.previewIndex = (h.previewIndex + 4).coerceAtMost(results.size - 1)
                },
            )
        }
    }

}

// Content of the preview card: heading, status messages and the dimmed poster row.
@Composable
private fun ColumnScope.previewCardContent(
    showsHeadline: Boolean,
    editor: CuratedListEditor,
    st: CuratedListEditor.State,
    blocked: Boolean,
    colors: MacPalette,
    holder: ListEditorHolder,
    results: List<TMDBSearchResult>,
) {
    // Without a headline, the title falls back to "Preview" with the wider md spacing.
    val headline = if (showsHeadline) editor.previewHeadline else null
    CardHeading(
        title = headline ?: "Preview",
        spacing = if (headline != null) MacTokens.Spacing.xs else MacTokens.Spacing.md,
        accessory = { PreviewCardAccessory(st, editor, blocked, colors, holder, results) },
    )

    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        val failure = st.previewFailure
        // Order matters: a failure outranks a blocked filter, and a blocked filter outranks a
        // finished preview. With none of these and no headline yet, the loading text shows.
        when {
            failure != null -> {
                OrgoInlineErrorRow(
                    title = "Couldn't load the preview",
                    message = failure,
                )
                // Keyed on editor, so recompositions reuse the same click lambda until the editor
                // changes.
                val retryPreview = remember(editor) { { editor.schedulePreview(immediate = true) } }
                SolidButton(
                    "Try Again",
                    retryPreview,
                    size = SolidButtonSize.Compact,
                )
            }
            blocked ->
                Text(
                    "Fix the filter marked above to see what matches.",
                    color = colors.tertiaryText,
                    style = MacType.callout,
                )
            editor.previewHeadline != null -> {
                editor.previewNote?.let {
                    Text(it, color = colors.tertiaryText, style = MacType.callout)
                }
                if (results.isEmpty()) {
                    Text(
                        "Nothing matches these filters. Remove one or widen it.",
                        color = colors.tertiaryText,
                        style = MacType.callout,
                    )
                }
            }
            else ->
                Text(
                    "Finding the titles that match\u2026",
                    color = colors.tertiaryText,
                    style = MacType.callout,
                )
        }

        // Results stay on screen while a new preview loads or a filter is blocked, dimmed to 0.6
        // alpha over 150 ms. They are hidden only when the preview failed.
        if (results.isNotEmpty() && failure == null) {
            val stale = st.isPreviewLoading || blocked
            val dim by
                animateFloatAsState(
                    targetValue = if (stale) 0.6f else 1f,
                    animationSpec = tween(150),
                    label = "previewDim",
                )
            PosterRow(results, holder.previewIndex, modifier = Modifier.alpha(dim))
        }
    }
}

/**
 * The key joins media type and id, so two results sharing an id but not a media type still get
 * distinct lazy-list keys.
 */
private fun posterRowKey(it: TMDBSearchResult): Any = "${it.mediaType}-${it.id}"

private fun LazyListScope.posterRowItems(results: List<TMDBSearchResult>) {
    items(results, key = ::posterRowKey) { ListsResultCard(it, Modifier.width(ListsTokens.gridMin)) }
}

private fun pageButtonDescription(label: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = label
}

@Composable
private fun pageButtonContent(
    onClick: () -> Unit,
    label: String,
    enabled: Boolean,
    glyph: ImageVector?,
) {
    // Rebuilt only when the label changes, so the semantics modifier keeps a stable lambda.
    val glyphDescription =
        remember(label) { { semantics: SemanticsPropertyReceiver -> pageButtonDescription(label, semantics) } }
    // The button has no text, only a glyph, so the semantics modifier supplies the label as its
    // content description.
    SolidButton(
        "",
        onClick,
        modifier = Modifier.size(ListsTokens.d28).semantics(properties = glyphDescription),
        enabled = enabled,
        size = SolidButtonSize.Compact,
        leading = glyph,
    )
}

@Composable
private fun fullListPageContent(editor: CuratedListEditor) {
    FullListContent(editor)
}

/** Page body of the list editor. */
@Composable
private fun editorPageBody(holder: ListEditorHolder) {
    ListEditorContent(holder)
}

/**
 * Publishes the editor's save action to the shell leave guards.
 * Cleared on dispose so a stale save can't fire from another tab.
 */
private fun DisposableEffectScope.listEditorLeaveGuard(holder: ListEditorHolder): DisposableEffectResult {
    // Kept in one val so setSave and clearSave receive the same instance; a new lambda built in
    // onDispose would be a different object.
    val save: () -> Unit = { holder.save() }
    SettingsLeaveGuards.save = save
    return SaveGuardDisposable(save)
}

private fun filtersTopChanged(holder: ListEditorHolder, c: androidx.compose.ui.layout.LayoutCoordinates) {
    // The float offset is truncated toward zero, so 120.7 px is stored as 120.
    holder.filtersCardTop = c.positionInParent().y.toInt()
}

/** Footer hint shown while the list has unsaved changes. */
@Composable
private fun listEditorFooterHint(editor: CuratedListEditor) {
    // Read so the hint follows each edit.
    editor.state.collectAsState().value
    if (editor.isDirty) {
        // A hint of "Ctrl+S" reads "Unsaved changes. Ctrl+S to save it."; a null hint leaves only
        // "Unsaved changes".
        ListsFormHint(
            editor.saveHint?.let { "Unsaved changes. $it to save it." } ?: "Unsaved changes",
        )
    }
}

/** Footer buttons: discard (when dirty), saving spinner and save. */
@Composable
private fun listEditorFooterButtons(editor: CuratedListEditor, holder: ListEditorHolder) {
    if (editor.isDirty) {
        PlainButton(
            "Discard",
            remember(editor) { editor::discard },
        )
    }
    // Collected as state so the spinner appears and disappears as isSaving changes.
    val isSaving = editor.state.collectAsState().value.isSaving
    if (isSaving) Spinner()
    SolidButton(
        "Save List",
        remember(holder) { holder::save },
        kind = SolidButtonKind.Prominent,
        enabled = editor.canSave,
    )
}

// ── Shared formatting / chrome ──────────────────────────────────────


/** Semantics for card headings: marks the node as a heading. */
private val listsContent_cardHeadingSemantics: SemanticsPropertyReceiver.() -> Unit = { heading() }

/** Semantics for the name-card media type cell. */
private val nameCardTypeDescription: SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = "Type"
}

/** Semantics for the name-card media type cell once the type is locked. */
@Composable
private fun nameCardLockedDescription(editor: CuratedListEditor): SemanticsPropertyReceiver.() -> Unit = remember(editor) {
    {
        // The label is read each time the semantics block runs, so a later media type change still
        // shows.
        contentDescription = "Type: ${editor.mediaType.label}, locked"
    }
}

// Label shown inside the Add Filter dropdown field.
@Composable
private fun RowScope.addFilterButtonTriggerContent(colors: MacPalette) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(ListsGlyphs.plusCircle, MacTokens.IconSize.sm, colors.onFill)
        Text(text = "Add Filter", color = colors.onFill, maxLines = 1, style = MacType.body)
    }
}

// Popup panel of the Add Filter button: one section per group, listing only the kinds that can still be added.
@Composable
private fun ColumnScope.addFilterButtonPanelContent(
    editor: CuratedListEditor,
    isOpen: MutableState<Boolean>,
) {
    val addable = editor.addableKinds
    // Groups with no addable kinds are dropped, so the panel never shows an empty section header.
    // Sections follow the order of Group.entries.
    val sections =
        CuratedFilterKind.Group.entries
            .mapNotNull { group ->
                val kinds = group.kinds.filter { addable.contains(it) }
                if (kinds.isEmpty()) {
                    null
                } else {
                    Pair(
                        group.label,
                        kinds.map { kind ->
                            ListsPickerRow(
                                key = kind.rawValue,
                                label = kind.label,
                                onPick = remember(editor, kind) { { editor.add(kind) } },
                            )
                        },
                    )
                }
            }
    ListsSectionedRows(
        sections = sections,
        onPicked = remember { { isOpen.value = false } },
    )
}

/**
 * Picking a new sort resets the order to that sort's default and discards the order chosen before.
 */
private fun sortRowApplySort(
    sort: CuratedSort,
    it: CuratedListFilter,
): CuratedListFilter =
    it.copy(
        sort = sort,
        order = sort.defaultOrder,
    )

private fun sortRowSelectSort(
    editor: CuratedListEditor,
    sort: CuratedSort,
) {
    editor.update { sortRowApplySort(sort, it) }
}

/**
 * Changes only the direction; the current sort is kept.
 */
private fun sortRowApplyOrder(
    order: CuratedSortOrder,
    it: CuratedListFilter,
): CuratedListFilter =
    it.copy(
        order = order,
    )

private fun sortRowSelectOrder(
    editor: CuratedListEditor,
    order: CuratedSortOrder,
) {
    editor.update { sortRowApplyOrder(order, it) }
}

/**
 * Replaces only the limit; v is stored as given, with no clamping here.
 */
private fun sortRowApplyValue(
    v: Int,
    it: CuratedListFilter,
): CuratedListFilter =
    it.copy(
        maxItems = v,
    )

private fun sortRowApplyOtherValue(
    v: Int,
    it: CuratedListFilter,
): CuratedListFilter =
    it.copy(
        maxItems = v,
    )

private fun filterGroupSemantics(
    editor: CuratedListEditor,
    kind: CuratedFilterKind,
    isInvalid: Boolean,
    isOpen: Boolean,
    semantics: SemanticsPropertyReceiver,
): Unit {
    val title = editor.groupLabel(kind)
    // An invalid group is announced as its title plus ", has a problem", so screen readers hear
    // the error state.
    semantics.contentDescription = if (isInvalid) "$title, has a problem" else title
    semantics.selected = isOpen
    // The action label names what the click will do, which is the opposite of the current open
    // state.
    semantics.onClick(label = if (isOpen) "Closes this filter" else "Opens this filter") {
        editor.toggleOpen(kind)
        // Returning true reports the click as handled.
        true
    }
}

/** The editor page for [existing], or for a new list when it is null; [state] stages a preview run. */
internal fun editorPage(
    deps: ListsDeps,
    existing: CuratedList?,
    navigator: SettingsPaneNavigator,
    state: CuratedEditorPreviewState?,
): SettingsPage {
    val holder = ListEditorHolder(deps, existing, navigator, state)
    holder.guard.isDirty = { holder.editor.isDirty }
    // The page scrolls its own cards so the footer stays in view.
    return SettingsPage(title = existing?.name ?: "New List", scrolls = false, leaveGuard = holder.guard) {
        editorPageBody(holder)
    }
}

/** The editor's cards (name and type, filters, preview) above its footer. */
@Composable
private fun ListEditorContent(holder: ListEditorHolder) {
    val editor = holder.editor
    editor.state.collectAsState().value
    holder.deps.lookup.state.collectAsState().value
    DisposableEffect(holder) { listEditorLeaveGuard(holder) }
    // Names of the filter's values load whenever the filter changes.
    LaunchedEffect(editor.filter) {
        editor.lookup.loadCatalogue()
        editor.lookup.resolveNames(editor.filter)
    }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(holder.scroll)
                    .padding(end = MacTokens.Spacing.base + MacTokens.Settings.scrollerReserve),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
            ) {
                NameCard(editor)
                Box(Modifier.onGloballyPositioned { filtersTopChanged(holder, it) }) { FiltersCard(editor, holder) }
                PreviewCard(holder)
            }
            MacScrollbar(holder.scroll, Modifier.align(Alignment.CenterEnd))
        }
        Row(
            Modifier.fillMaxWidth().padding(top = MacTokens.Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) { listEditorFooterHint(editor) }
            listEditorFooterButtons(editor, holder)
        }
        // A save the store refused (Demo Mode) or that failed is stated under the footer.
        (editor.error(CuratedEditorTarget.Page) ?: editor.error(CuratedEditorTarget.Save))?.let { OrgoInlineErrorRow("Couldn't save the list", it) }
    }
    // A leave the guard holds waits here, with any open filter panel closed: Discard drops the
    // edits and goes on, Cancel stays.
    val pendingLeave = holder.guard.pending
    LaunchedEffect(pendingLeave) { if (pendingLeave != null) editor.openKind = null }
    pendingLeave?.let { leave ->
        ListsConfirmationSheet(
            title = "Discard your changes?",
            message = "Your changes to this list aren\u2019t saved. Discard them and leave?",
            confirm = "Discard",
            destructive = true,
            onConfirm = { holder.guard.pending = null; editor.discard(); leave() },
            onCancel = { holder.guard.pending = null },
        )
    }
}
