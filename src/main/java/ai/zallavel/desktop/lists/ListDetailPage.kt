package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedChipGroups
import ai.zallavel.core.lists.CuratedEditorTarget
import ai.zallavel.core.lists.CuratedFilterChip
import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedLadder
import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.lists.CuratedListFilter
import ai.zallavel.core.lists.CuratedListStore
import ai.zallavel.core.lists.CuratedLookup
import ai.zallavel.core.lists.CuratedRuntimeRange
import ai.zallavel.core.lists.CuratedSort
import ai.zallavel.core.lists.CuratedSortOrder
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.components.BackButtonStyle
import ai.zallavel.desktop.components.GlassCircle
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.MacScrollbar
import ai.zallavel.desktop.components.OrgoBackButton
import ai.zallavel.desktop.components.OrgoInlineErrorRow
import ai.zallavel.desktop.components.PageTitle
import ai.zallavel.desktop.components.PlainButton
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.components.scrollFade
import ai.zallavel.desktop.hub.FlowLayout
import ai.zallavel.desktop.screens.Spinner
import ai.zallavel.desktop.settings.CapsuleSegmentedPicker
import ai.zallavel.desktop.shell.SettingsLeaveGuards
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.ListsColors
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.opacity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.text.NumberFormat
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

fun listDetailPage(deps: ListsDeps, listId: String, navigator: SettingsPaneNavigator): SettingsPage {
    val holder = ListDetailHolder(deps, listId, navigator)
    // The editor is synced before the guard is installed, so the first dirty check sees an editor
    // for the current list.
    holder.syncEditor()
    // The predicate reads holder.list and holder.editor on every call, so it tracks the current
    // state; it only reports dirty for an existing, editable list with unsaved editor changes.
    holder.guard.isDirty = {
        val current = holder.list
        val editorState = holder.editor
        current != null && editorState != null && holder.canEdit(current) && editorState.isDirty
    }
    // The title falls back to "List" when the store has no list with this id.
    return SettingsPage(
        title = deps.store.list(listId)?.name ?: "List",
        scrolls = false,
        header = { onBack -> ListDetailHeader(holder, onBack) },
        leaveGuard = holder.guard,
    ) { ListDetailContent(holder) }
}

/**
 * The detail page's header row: back button, the title (an inline rename field while
 * renaming) above a subtitle line, then the Discover pin toggle and the list actions menu.
 */
@Composable
private fun ListDetailHeader(holder: ListDetailHolder, onBack: () -> Unit) {
    val store = holder.store
    // Reading the store's state subscribes this header to store changes, so pin state and list
    // fields recompose; the value itself is discarded.
    store.state.collectAsState().value
    val list = holder.list
    val editor = holder.editor
    // Until both the list and its editor exist, only the back button and a title are shown. The
    // title is the list name if the list is present, otherwise "List".
    if (list == null || editor == null) {
        Row(
            Modifier.heightIn(min = MacTokens.Chrome.circleDiameter),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OrgoBackButton(style = BackButtonStyle.Circle, onClick = onBack)
            PageTitle(list?.name ?: "List", Modifier.weight(1f))
        }
        return
    }
    // Recompose when the editor's state changes.
    editor.state.collectAsState().value
    val colors = Mac.colors
    val canEdit = holder.canEdit(list)
    Row(
        Modifier.heightIn(min = MacTokens.Chrome.circleDiameter),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OrgoBackButton(style = BackButtonStyle.Circle, onClick = onBack)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
            if (holder.renaming) {
                // Inline rename field in place of the title. Cancelling restores the name from
                // before the edit and ends the rename; ending the edit otherwise keeps what was
                // typed and just ends the rename.
                ListsTextField(
                    value = editor.name,
                    onValueChange = remember(editor) { editor::setName },
                    placeholder = "List name",
                    accessibilityLabel = "List name",
                    modifier = Modifier.widthIn(max = ListsTokens.d420).fillMaxWidth(),
                    style = MacType.pageTitle,
                    focusRequester = holder.nameFocus,
                    onSubmit = remember(holder) { holder::endRename },
                    onCancel = remember(editor, holder) { { editor.setName(holder.nameBefore); holder.endRename() } },
                    onBlur = remember(holder) { { if (holder.renaming) holder.endRename() } },
                )
                // Request focus for the field after one frame.
                LaunchedEffect(Unit) {
                    // Waits one frame so the rename field is attached before focus is requested;
                    // requestFocus can throw while the requester is unattached, and that failure
                    // is ignored.
                    yield()
                    runCatching { holder.nameFocus.requestFocus() }
                }
            } else {
                // Editable lists start renaming on a double click.
                val titleModifier = if (canEdit) {
                    val interaction = remember { MutableInteractionSource() }
                    val startRename = remember(holder) { holder::startRename }
                    // combinedClickable needs an onClick, so single clicks are absorbed as a no-op
                    // and only a double click starts the rename. The remembered lambdas and
                    // interaction source keep the modifier stable across recompositions.
                    val absorbSingleClick = remember { { } }
                    Modifier.combinedClickable(
                        interactionSource = interaction,
                        indication = null,
                        onClick = absorbSingleClick,
                        onDoubleClick = startRename,
                    )
                } else {
                    Modifier
                }
                // Fall back to the stored name while the edited name is blank.
                val displayTitle = if (editor.trimmedName.isEmpty()) list.name else editor.name
                Box(titleModifier, contentAlignment = Alignment.TopStart) { PageTitle(displayTitle) }
            }
            // Read-only subtitle: media type, update age and item changes.
            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs), verticalAlignment = Alignment.CenterVertically) {
                val ink = colors.tertiaryText
                Text(
                    subtitleLine(list),
                    style = MacType.callout,
                    color = ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Shown when new items of this list are routed to Requests.
                if (list.requestsNewTitles) {
                    // The separator matches the one used inside the subtitle text.
                    Text("·", style = MacType.callout, color = ink)
                    MacGlyph(
                        glyph = ListsGlyphs.plusCircleFill,
                        size = MacTokens.IconSize.sm,
                        tint = colors.iconSuccess,
                        modifier = Modifier.semantics { hideFromAccessibility() },
                    )
                    Text(
                        "New items are added to Requests",
                        style = MacType.callout,
                        color = ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // Trailing controls: the Discover pin toggle, then the list actions menu.
        Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // The label names the action a click performs.
            val pinned = store.isPinned(list.id)
            val bubbleText = if (pinned) "Unpin from Discover" else "Pin to Discover"
            ListsHelp(bubbleText) { ListDetailHeaderPinButton(bubbleText, store, list, pinned, editor, colors) }
            // The actions menu only appears for editable lists; the pin toggle is shown either
            // way.
            if (canEdit) {
                ListsActionMenu(
                    accessibilityLabel = "List actions",
                    actions = listOf(
                        ListsMenuAction(
                            title = "Rename",
                            glyph = ListsGlyphs.pencil,
                            action = remember(holder) { holder::startRename },
                        ),
                        ListsMenuAction(
                            title = "Duplicate",
                            glyph = ListsGlyphs.plusSquareOnSquare,
                            action = remember(holder, list) { { holder.duplicate(list) } },
                        ),
                        ListsMenuAction(
                            title = "Copy Feed URL",
                            glyph = MacGlyphs.link,
                            action = remember(list) {
                                {
                                    // The system clipboard can be unavailable, for example when
                                    // headless; any failure is swallowed so the menu action never
                                    // throws. The trailing Unit keeps the lambda from returning
                                    // the Result.
                                    runCatching {
                                        Toolkit.getDefaultToolkit().systemClipboard
                                            .setContents(StringSelection(list.feedUrl), null)
                                    }
                                    Unit
                                }
                            },
                        ),
                        ListsMenuAction(
                            title = "Delete List…",
                            glyph = MacGlyphs.trash,
                            isDestructive = true,
                            action = remember(holder, list) { { holder.askToDelete(list) } },
                        ),
                    ),
                    header = true,
                )
            }
        }
    }
}

/** Subtitle: media type, then the last update age and item changes, or a not-yet-updated note. */
private fun subtitleLine(list: CuratedList): String = buildList {
    // Parts are joined with " · ". For a refreshed list with lastAdded 3 and lastRemoved 0, this
    // gives "<type> · Updated <age> · 3 new"; zero or negative counts are left out, and the change
    // part is dropped when both are.
    add(list.mediaType.label)
    val refreshedAt = list.refreshedAt
    if (refreshedAt != null) {
        this += "Updated ${CuratedList.relativeAge(refreshedAt)}"
        val delta = buildList {
            if (list.lastAdded > 0) add("${list.lastAdded} new")
            if (list.lastRemoved > 0) add("${list.lastRemoved} removed")
        }
        if (delta.isNotEmpty()) this += delta.joinToString(", ")
    } else {
        // A list that has never been refreshed shows no item changes.
        this += "Not updated yet"
    }
}.joinToString(" · ")

@Composable
private fun ListDetailContent(holder: ListDetailHolder) {
    val store = holder.store
    // Read so the page recomposes when the store state changes.
    store.state.collectAsState().value
    val list = holder.list
    // This runs before the early returns below, so the editor is synced even while the list is
    // missing or the editor is still null.
    LaunchedEffect(list) { holder.syncEditor() }
    val currentList = list
    val editor = holder.editor
    if (currentList == null) {
        Text("This list no longer exists.", color = Mac.colors.tertiaryText, style = MacType.callout,
            modifier = Modifier.fillMaxWidth())
        return
    }
    if (editor == null) return

    val editorState by editor.state.collectAsState()
    @Suppress("UNUSED_VARIABLE") // Read so the page recomposes when the editor state changes.
    val editorDraft = editorState
    val lookupState by holder.deps.lookup.state.collectAsState()
    @Suppress("UNUSED_VARIABLE") // Read so the page recomposes when the lookup state changes.
    val lookup = lookupState
    val canEdit = holder.canEdit(currentList)
    val pendingLeave = holder.guard.pending

    LaunchedEffect(Unit) {
        // Seeds the "long-dirty" preview page with an unsaved runtime filter once.
        if (store.previewPage == "long-dirty" && !holder.appliedPreviewState) {
            holder.appliedPreviewState = true
            // The range gets a first bound of 90 and a null second bound, and the preview runs at
            // once so the seeded range shows without delay.
            editor.update { it.copy(range = CuratedRuntimeRange(90, null)) }
            editor.schedulePreview(immediate = true)
        }
        // Items load on every entry, whether or not the preview seeding ran.
        store.loadItems(currentList.id)
    }
    // Re-runs on every filter change. The catalogue loads before names are resolved.
    LaunchedEffect(editor.filter) {
        holder.deps.lookup.loadCatalogue()
        holder.deps.lookup.resolveNames(editor.filter)
    }
    // When a leave becomes pending, any open filter popup and the sort menu close. Clearing the
    // pending leave reopens neither.
    LaunchedEffect(pendingLeave) {
        if (pendingLeave != null) {
            editor.openKind = null
            holder.sortOpen = false
        }
    }

    // Registers the leave guard while the list can be edited.
    DisposableEffect(canEdit, editor) {
        // Keyed on canEdit and editor, so a change releases the old registration in onDispose
        // before any new one. Nothing is registered while the list is read-only.
        ListDetailContentEffect(holder, canEdit)
    }

    // The detail body scrolls; the save bar sits below it.
    Column(Modifier.fillMaxSize()) {
        // The weight gives the scrolling body whatever height the save bar leaves, so the bar is
        // never pushed off screen.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Box(Modifier.fillMaxSize()
                .scrollFade(holder.scroll)
                .verticalScroll(holder.scroll)) {
                // The right inset leaves room for the scrollbar.
                Column(Modifier.fillMaxWidth()
                    .padding(end = MacTokens.Spacing.base + MacTokens.Settings.scrollerReserve),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl)) {
                    // Failures of list actions, dismissible by the user.
                    holder.actionFailure?.let { (title, message) ->
                        OrgoInlineErrorRow(title, message,
                            onDismiss = { holder.actionFailure = null })
                    }

                    FilterBar(holder, currentList, editor, canEdit)

                    // The editor's page-level failures.
                    editor.error(CuratedEditorTarget.Page)?.let {
                        OrgoInlineErrorRow("Couldn't save the list", it)
                    }
                    // The name error shows in the body only while not renaming.
                    if (!holder.renaming) ListsFieldError(editor.error(CuratedEditorTarget.Name))

                    TitlesSection(holder, currentList, editor, canEdit)
                }
            }
            // The scrollbar is a sibling of the scrolling box, so it stays pinned to the right
            // edge instead of scrolling away.
            MacScrollbar(holder.scroll, Modifier.align(Alignment.CenterEnd))
        }

        // Save bar, shown while there are unsaved changes or a leave is pending.
        AnimatedVisibility(
            visible = canEdit && (editor.isDirty || pendingLeave != null),
            enter = slideInVertically(tween(200)) { it } + fadeIn(tween(200)),
            exit = slideOutVertically(tween(200)) { it } + fadeOut(tween(200)),
        ) {
            Column(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
                    verticalAlignment = Alignment.CenterVertically) {
                    // A null message leaves only the two buttons in the row.
                    holder.actionMessage(pendingLeave != null)?.let {
                        Text(it, modifier = Modifier.weight(1f),
                            color = Mac.colors.tertiaryText, style = MacType.caption)
                    }
                    // While a leave is pending, both buttons act on the guard instead of the
                    // editor: Cancel cancels the guard and Save saves and then continues.
                    PlainButton("Cancel",
                        onClick = { if (pendingLeave != null) holder.guard.pending = null else editor.discard() })
                    SolidButton("Save List", kind = SolidButtonKind.Prominent,
                        onClick = { if (pendingLeave != null) holder.saveThenContinue() else holder.save() })
                }
                editor.error(CuratedEditorTarget.Save)?.let {
                    OrgoInlineErrorRow("Couldn't save the list", it)
                }
            }
        }
    }

    // The sheet sits outside the page column. Dismissing it only clears the flag.
    if (holder.askingDelete) {
        val listName = currentList.name
        ListsConfirmationSheet(
            title = "Delete “$listName”?",
            message = "This list is gone for good, and you can’t undo it. Titles it already added to Requests stay\u00a0there.",
            confirm = "Delete List",
            destructive = true,
            onConfirm = { holder.delete(currentList) },
            onCancel = { holder.askingDelete = false },
        )
    }
}

@Composable
private fun FilterBar(
    holder: ListDetailHolder,
    list: CuratedList,
    editor: CuratedListEditor,
    canEdit: Boolean,
) {
    editor.state.collectAsState().value
    val store = holder.store
    store.state.collectAsState().value
    val lookup = holder.deps.lookup
    val kinds = barKinds(editor)
    SettingsCard {
        filterBarContent(kinds, canEdit, editor, lookup, list, holder)
    }
}

/** Kinds shown in the bar: those picked for display plus any whose filter is active. */
private fun barKinds(editor: CuratedListEditor): List<CuratedFilterKind> =
    CuratedFilterKind.entries.filter { it in editor.shownKinds || it.isActive(editor.filter) }

/**
 * Included chips take priority, and excluded ones are summarised only when nothing is included.
 * Included A, B, C gives "A, B +1". Two excluded give "2 left out". Neither gives "Choose".
 */
private fun pillValue(included: List<CuratedFilterChip>, excluded: List<CuratedFilterChip>): String =
    when {
        included.isNotEmpty() -> {
            val head = included.take(2).joinToString(", ") { it.label }
            if (included.size > 2) "$head +${included.size - 2}" else head
        }
        excluded.size == 1 -> "not ${excluded[0].label}"
        excluded.size > 1 -> "${excluded.size} left out"
        else -> "Choose"
    }

@Composable
private fun AddFilterPicker(
    editor: CuratedListEditor,
    inUse: Set<CuratedFilterKind>,
) {
    editor.state.collectAsState()
    // The open flag belongs to this picker and survives recomposition. Clicking the field toggles
    // it, and dismissing the panel clears it.
    val open = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        ListsDropdownField(
            text = "Add Filter",
            isOpen = open.value,
            onClick = { open.value = !open.value },
            accessibilityLabel = "Add Filter",
            glyph = ListsGlyphs.plusCircle,
            showsChevron = false,
        )
        // The panel is composed only while open, so its contents leave composition on every close.
        if (open.value) {
            ListsPanel(
                onDismiss = { open.value = false },
                maxHeight = ListsTokens.sectionedMaxHeight,
                tint = PanelTint.Dense,
            ) {
                addFilterPickerPanel(editor, inUse, open, this)
            }
        }
    }
}

// Filter pill: draws a chip with its value, a badge for excluded items when both kinds
// are present, a dot for unsaved edits, and an editing panel while it is open.
@Composable
private fun FilterPill(
    kind: CuratedFilterKind,
    editor: CuratedListEditor,
    name: (CuratedFilterKind, Int) -> String,
    isChanged: Boolean,
    canEdit: Boolean,
    onSave: () -> Unit,
) {
    // Recompose whenever the editor state changes.
    editor.state.collectAsState().value
    val colors = Mac.colors
    val chips = kind.chips(editor.filter, name)
    // The chips are split by isExcluded, and each half keeps the order that chips() returned.
    val included = chips.filter { !it.isExcluded }
    val excluded = chips.filter { it.isExcluded }
    val value = pillValue(included, excluded)
    val group = kind.groupLabel(editor.filter)
    // openKind holds a single kind, so at most one pill's panel is open at a time.
    val isOpen = editor.openKind == kind
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .listsFieldChrome(isOpen || hovered)
                .hoverable(interaction)
                .padding(horizontal = MacTokens.Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Toggling lives on this inner row, not the outer one, so a click on the remove glyph
            // never opens or closes the panel. The ripple is turned off because the hover and open
            // highlight comes from the outer row's chrome.
            Row(
                modifier = Modifier
                    .heightIn(min = ListsTokens.d32)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Button,
                    ) { editor.toggleOpen(kind) }
                    .semantics {
                        // The click toggles the panel whether or not canEdit is set; only the
                        // spoken hint changes.
                        contentDescription =
                            if (canEdit) "$group: $value. Edit filter" else "$group: $value"
                    },
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MacGlyph(ListsGlyphs.symbol(kind), MacTokens.IconSize.sm, colors.secondaryText)
                Text(group, color = colors.secondaryText, maxLines = 1, style = MacType.body)
                Text(value, color = colors.primaryText, maxLines = 1, style = MacType.bodySemibold)
                // The left-out badge appears only when both kinds of chip are present. For
                // example, with 2 included and 3 excluded the badge shows 3, while a pill with
                // only excluded chips gets no badge.
                if (included.isNotEmpty() && excluded.isNotEmpty()) {
                    LeftOutBadge(excluded.size)
                }
            }
            // Hover is tracked on the outer row, so the remove glyph stays visible while the
            // pointer moves onto it.
            if (canEdit && hovered) {
                ListsHelp("Remove this filter") {
                    MacGlyph(
                        ListsGlyphs.remove,
                        MacTokens.IconSize.sm,
                        colors.secondaryText,
                        Modifier.clickable(role = Role.Button) { editor.remove(kind) },
                    )
                }
            }
        }
        // The unsaved dot is placed at the box's top-end corner and nudged up and right by xxs so
        // it sits over the chip's edge.
        if (isChanged) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = MacTokens.Spacing.xxs, y = -MacTokens.Spacing.xxs)
                    .size(ListsTokens.d10)
                    .background(colors.accent, CircleShape)
                    .border(MacTokens.Border.medium, colors.primaryText, CircleShape)
                    .semantics { contentDescription = "Filter edits are unsaved" },
            )
        }
        if (isOpen) {
            // Keyed on Unit, so this runs once each time the panel opens, not on every
            // recomposition. It asks for a preview only if none exists yet, so reopening a pill
            // keeps the preview it already has.
            LaunchedEffect(Unit) {
                if (editor.state.value.preview == null) editor.schedulePreview(true)
            }
            // Dismissal clears openKind only if this pill still owns it, so a late dismiss cannot
            // close a panel another pill has just opened. Without edit rights, no primary action
            // is passed.
            ListsPanel(
                onDismiss = { if (editor.openKind == kind) editor.openKind = null },
                width = ListsTokens.d420,
                maxHeight = ListsTokens.sectionedMaxHeight,
                tint = PanelTint.Dense,
                padding = MacTokens.Dimension.none,
                scrolls = false,
                onSave = if (canEdit) onSave else null,
            ) {
                // Editors get the value editor with a live match count; read-only users see the
                // values.
                FilterPillPanel(kind, editor, canEdit, name)
            }
        }
    }
}

// Small pill badge with a glyph and a count of items left out.
@Composable
private fun LeftOutBadge(count: Int) {
    // Read the palette once so the background, glyph tint and text color share one theme.
    val colors = Mac.colors
    Row(
        modifier = Modifier
            .background(ListsColors.badgeBackground(colors), CircleShape)
            .padding(horizontal = MacTokens.Spacing.xsPlus, vertical = MacTokens.Spacing.xxs)
            .semantics { hideBadgeFromAccessibility() },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The error tint marks the items as left out.
        MacGlyph(ListsGlyphs.minusCircleFill, size = MacTokens.IconSize.xs, tint = colors.iconError)
        // The count is shown as given, with no clamping or plural form, so zero reads "0 left
        // out"; maxLines = 1 keeps the pill on one line.
        Text(text = "$count left out", color = colors.primaryText, maxLines = 1, style = MacType.captionSemibold)
    }
}

@Composable
private fun ColumnScope.FilterPanelContent(
    kind: CuratedFilterKind,
    editor: CuratedListEditor,
    canEdit: Boolean,
    name: (CuratedFilterKind, Int) -> String,
) {
    val colors = Mac.colors
    val st = editor.state.collectAsState().value

    // The controls scroll if they outgrow the panel; the match count stays below them.
    Box(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
        Box(Modifier.fillMaxWidth().padding(MacTokens.Spacing.base)) {
            if (canEdit) {
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                    ListFilterEditor(kind, editor, editor.lookup, showsHeader = true)
                    ListsFieldError(editor.error(CuratedEditorTarget.Filter(kind)))
                }
            } else {
                ReadOnlyFilter(kind, editor.filter, name)
            }
        }
    }

    // The divider and count row appear only while editing; the read-only view shows the filter
    // alone.
    if (canEdit) {
        Box(Modifier.fillMaxWidth().height(MacTokens.Border.base).background(colors.primaryText.copy(alpha = 0.15f)))
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = MacTokens.Spacing.base, vertical = MacTokens.Spacing.smPlus),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner sits beside the text rather than replacing it.
            if (editor.state.collectAsState().value.isPreviewLoading) {
                Box(Modifier.semantics { filterPanelCountDescription() }) { Spinner() }
            }
            Text(
                text = matchLine(editor),
                color = colors.secondaryText,
                maxLines = 1,
                style = MacType.calloutMedium,
            )
        }
    }
}
/**
 * Uses the default locale's grouping, so 12345 becomes "12,345" in an English locale.
 */
private fun formatted(n: Int): String = NumberFormat.getIntegerInstance().format(n)

private fun matchLine(editor: CuratedListEditor): String {
    val st = editor.state.value
    val previewListCount = editor.previewListCount
    // Order matters: an exact count wins over everything else, and a blocked filter is checked
    // before loading so it never shows "Counting…" when nothing will be counted.
    return when {
        previewListCount != null -> {
            val n = previewListCount.toInt()
            // Singular only for exactly one; zero reads "0 titles match".
            if (n == 1) "1 title matches" else "${formatted(n)} titles match"
        }
        editor.previewIsBlocked -> "Fix this filter to see what matches"
        st.isPreviewLoading || !editor.previewIsCurrent -> "Counting…"
        // A sample preview holds only some of the matches, so this reports how many are shown
        // rather than claiming a total.
        st.preview?.isSample == true -> {
            val n = editor.previewResults.size
            if (n == 1) "Showing 1 title" else "Showing $n titles"
        }
        else -> editor.previewCountShort ?: "Counting…"
    }
}

// Read-only view of a list filter: its label, its chip groups per side and a note
// that only the owner may edit them.
@Composable
private fun ReadOnlyFilter(
  kind: CuratedFilterKind,
  filter: CuratedListFilter,
  name: (CuratedFilterKind, Int) -> String,
) {
  val c = Mac.colors
  val groups = CuratedChipGroups(kind.chips(filter, name))
  Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
    // Only this header row gets the read-only semantics; the side headings and chips below keep
    // their defaults.
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
      modifier = Modifier.semantics { readOnlyFilterSemantics() },
    ) {
      MacGlyph(ListsGlyphs.symbol(kind), tint = c.primaryText, size = MacTokens.IconSize.sm)
      Text(kind.groupLabel(filter), color = c.primaryText, style = MacType.bodySemibold)
    }
    groups.sides.forEach { (side, chips) ->
      Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
        // Each side's heading carries its chip count, so three chips add " · 3" after the heading.
        ListsFieldLabel("${side.heading} · ${chips.size}")
        FlowLayout(spacing = MacTokens.Spacing.xs) { ReadOnlyFilterChips(chips) }
      }
    }
    Text(
      text = "Only the list’s owner can change its filters.",
      style = MacType.callout,
      color = c.tertiaryText,
    )
  }
}

/**
 * Screen readers announce the header as a disabled button carrying the read-only hint, so the
 * filter reads as a control that can't be changed rather than as plain text.
 */
private fun SemanticsPropertyReceiver.readOnlyFilterSemantics() {
  contentDescription = "Only the list\u2019s owner can change its filters."
  role = Role.Button
  disabled()
}

// Pill-shaped chip for a saved filter value; excluded values get no background and dimmed text.
@Composable
fun SavedValueChip(chip: CuratedFilterChip) {
    val colors = Mac.colors
    // Padding comes after background and border, so the fill and outline cover the padded area.
    // The border always draws, keeping an excluded chip's pill outline.
    Box(
        modifier = Modifier
            .heightIn(min = ListsTokens.d28)
            .then(
                if (chip.isExcluded) Modifier
                else Modifier.background(
                    colors.cardBackgroundElevated.opacity(0.8f),
                    CircleShape,
                ),
            )
            .border(MacTokens.Border.base, ListsColors.subtleBorder(colors), CircleShape)
            .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xxs)
            .semantics(mergeDescendants = false) {
                // Exclusion is shown only by the missing fill and dimmed text, which a screen
                // reader cannot convey, so it is spoken here. Otherwise included and excluded
                // chips would sound identical.
                contentDescription = if (chip.isExcluded) "${chip.label}, excluded" else chip.label
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = chip.label,
            color = if (chip.isExcluded) colors.secondaryText else colors.primaryText,
            style = MacType.callout,
        )
    }
}

@Composable
private fun TitlesSection(
    holder: ListDetailHolder,
    list: CuratedList,
    editor: CuratedListEditor,
    canEdit: Boolean,
) {
    // Both states are read so this section recomposes whenever the editor or the store changes,
    // though values are taken through editor and store below.
    editor.state.collectAsState().value
    holder.store.state.collectAsState().value
    val store = holder.store
    val colors = Mac.colors

    val saved = store.items(list.id)
    // A filter edited away from the saved one switches the grid to the live preview
    val showsPreview = editor.filter != list.filter

    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
                // The preview count prefers previewListCount and falls back to the loaded preview
                // size. For example, a null count with 40 preview results reads "40 titles".
                val n = if (showsPreview) (editor.previewListCount ?: editor.previewResults.size) else saved.size
                Text(
                    text = if (n == 1) "1 title" else "${formatted(n)} titles",
                    style = MacType.cardTitle,
                    color = colors.primaryText,
                    modifier = Modifier.semantics { heading() },
                )
                titlesNote(saved, editor, showsPreview)?.let {
                    Text(it, style = MacType.callout, color = colors.tertiaryText)
                }
            }
            SortField(holder, editor, canEdit)
        }

        if (showsPreview) {
            PreviewGrid(saved, editor)
        } else {
            SavedGrid(holder, list, saved)
        }
    }
}

// The list detail page's top-level functions for the note line above the
// preview and the saved and preview poster grids.
private fun titlesNote(saved: List<TMDBSearchResult>, editor: CuratedListEditor, showsPreview: Boolean): String? {
    if (!showsPreview) {
        // The saved view reports how many titles are already in Requests.
        val requested = saved.count(ListsSeams.isRequested)
        return when {
            requested == 0 -> null
            // An empty saved list hits the zero case first, so it gets no note rather than "All in
            // Requests".
            requested == saved.size -> "All in Requests"
            else -> "$requested in Requests"
        }
    }
    val state = editor.state.value
    // A failed or blocked preview gets no note because the grid below states it.
    if (state.previewFailure != null || editor.previewIsBlocked) return null
    // The loading text only shows before any preview exists; a refresh over an older preview keeps
    // showing that preview's diff.
    if (state.isPreviewLoading && state.preview == null) return "Finding the titles that match…"
    val diff = PreviewDiff(saved, editor.previewResults, editor.filter.maxItems)
    val parts = if (diff.joining.isEmpty() && diff.leaving.isEmpty()) {
        mutableListOf("Preview", "No titles join or leave")
    } else {
        mutableListOf(
            "Preview",
            titlesNoteTitles(diff.joining.size, "join"),
            titlesNoteTitles(diff.leaving.size, "leave"),
        )
    }
    if (diff.isCapped) parts += "Preview shows the first 40 titles"
    // For example, with nothing changed this gives "Preview · No titles join or leave".
    return parts.joinToString(" · ")
}

/** "1 title joins", "3 titles leave", "No titles join". */
private fun titlesNoteTitles(n: Int, verb: String): String = when (n) {
    0 -> "No titles $verb"
    1 -> "1 title ${verb}s"
    else -> "${formatted(n)} titles $verb"
}

/**
 * Saved titles in grid order.
 */
@Composable
private fun SavedGrid(holder: ListDetailHolder, list: CuratedList, titles: List<TMDBSearchResult>) {
    // Read so the grid leaves its spinner once the items load.
    holder.store.state.collectAsState().value
    val store = holder.store
    val itemsFailure = store.itemsFailure(list.id)
    when {
        // Load failure with nothing fetched: state it and offer a retry.
        // Without failure text and without items yet, the spinner shows.
        itemsFailure != null && titles.isEmpty() -> {
            OrgoInlineErrorRow(title = "Couldn't load the titles", message = itemsFailure)
            SolidButton("Try Again", onClick = { holder.deps.scope.launch { store.retryItems(list) } }, size = SolidButtonSize.Compact)
        }
        titles.isEmpty() -> {
            // An empty list only means "nothing matches" once items have loaded; before that it
            // means they are still loading.
            if (store.hasItems(list.id)) {
                Text("Nothing matches this list right now.", style = MacType.callout, color = Mac.colors.tertiaryText)
            } else {
                Spinner()
            }
        }
        else -> {
            // Saved titles carry no join or leave flag.
            val cards = titles.map { it to null }
            ListsPosterGrid(cards = cards)
        }
    }
}

/**
 * The preview over the live inputs. Joiners are flagged true; leavers are
 * appended at the tail flagged false.
 */
@Composable
private fun PreviewGrid(saved: List<TMDBSearchResult>, editor: CuratedListEditor) {
    val state = editor.state.collectAsState().value
    val colors = Mac.colors
    val failure = state.previewFailure
    when {
        // A failed preview is stated and retryable.
        failure != null -> {
            OrgoInlineErrorRow(title = "Couldn't load the preview", message = failure)
            SolidButton("Try Again", onClick = { editor.schedulePreview(true) }, size = SolidButtonSize.Compact)
        }
        // While a filter is blocked the preview shows its own plain holding note.
        editor.previewIsBlocked ->
            Text("Fix the filter marked above to see what matches.", style = MacType.callout, color = colors.tertiaryText)
        // No preview yet: spinner, grid empty.
        state.preview == null -> Spinner()
        else -> {
            val diff = PreviewDiff(saved, editor.previewResults, editor.filter.maxItems)
            // The grid below still draws after this message, so leavers stay visible when nothing
            // matches.
            if (editor.previewResults.isEmpty()) {
                Text(
                    "Nothing matches these filters. Remove one or widen it.",
                    style = MacType.callout,
                    color = colors.tertiaryText,
                )
            }
            // While a refresh loads, the previous grid stays visible and fades to 60% over 150 ms.
            val muted by animateFloatAsState(
                targetValue = if (state.isPreviewLoading) 0.6f else 1f,
                animationSpec = tween(150),
                label = "previewMuted",
            )
            Box(modifier = Modifier.alpha(muted)) {
                // Current results that are not joiners get null, so they are drawn unmarked.
                // Leavers are no longer in the results, so they are appended after them.
                val cards = editor.previewResults.map { it to (if (it.rowKey in diff.joining) true else null) } +
                    diff.leaving.map { it to false }
                ListsPosterGrid(cards = cards)
            }
        }
    }
}

/** Cards of [cards] in as many columns as fit; a flag marks a title that joins (true) or leaves (false). */
@Composable
fun ListsPosterGrid(cards: List<Pair<TMDBSearchResult, Boolean?>>) {
    BoxWithConstraints(Modifier.fillMaxWidth()) { listsPosterGridContent(cards) }
}

/** Column count: the most columns of at least gridMin width (with spacing between) that fit, at least 1. */
private fun gridColumns(width: Dp, spacing: Dp): Int {
    var n = 1
    // Adds a column while n + 1 columns of gridMin plus n gaps still fit. With gridMin 150dp,
    // spacing 16dp and width 500dp: 3·150 + 2·16 = 482 fits, 4·150 + 3·16 = 648 does not, so 3. A
    // width below gridMin still yields 1.
    while (ListsTokens.gridMin * (n + 1) + spacing * n <= width) n++
    return n
}

/** Sort field: value and chevron inside the field box; clicking toggles the sort panel. */
@Composable
private fun SortField(holder: ListDetailHolder, editor: CuratedListEditor, canEdit: Boolean) {
    // Read so the field recomposes when the editor or the list changes.
    editor.state.collectAsState().value
    holder.store.state.collectAsState().value
    val colors = Mac.colors
    val sortLabel = editor.filter.sort.label

    Box {
        ListsDropdownField(
            text = sortLabel,
            isOpen = holder.sortOpen,
            onClick = { holder.sortOpen = !holder.sortOpen },
            accessibilityLabel = "Sort by $sortLabel",
            showsChevron = false,
        ) { sortFieldContent(colors, sortLabel, holder) }

        if (holder.sortOpen) {
            ListsPanel(
                onDismiss = { holder.sortOpen = false },
                width = ListsTokens.d280,
                maxHeight = ListsTokens.sectionedMaxHeight,
                tint = PanelTint.Dense,
            ) {
                // The panel still opens without edit rights, showing the sort without its controls.
                sortFieldPanel(canEdit, editor)
            }
        }
    }
}

/** The sort of a list the viewer can't change: field, order and size, as text. */
@Composable
private fun SortReadOnly(editor: CuratedListEditor) {
    val filter = editor.filter
    Text(
        "${filter.sort.label}, ${filter.order.label(filter.sort).lowercase()} \u00b7 the first ${filter.maxItems} titles",
        Modifier.padding(MacTokens.Spacing.smPlus),
        color = Mac.colors.secondaryText,
        style = MacType.callout,
    )
}

/** The sort + list-size popover body: sort option rows, a divider,
 *  then the Order picker and the List size stepper. */
@Composable
private fun SortControls(editor: CuratedListEditor) {
    // Read only to recompose when the editor state changes.
    editor.state.collectAsState().value
    // These are read after the state subscription above, so each recomposition it triggers picks
    // up the current filter.
    val currentSort = editor.filter.sort
    val currentOrder = editor.filter.order
    val currentMax = editor.filter.maxItems
    // Each row's tap lambda is remembered per option ordinal, so it stays stable across
    // recompositions.
    CuratedSort.allowed(editor.mediaType).forEach { option ->
        ListsOptionRow(
            label = option.label,
            onClick = remember(editor, option.ordinal) { { editor.update { it.sortOptionSelected(option) } } },
            isSelected = option == currentSort,
        )
    }

    ListsDivider(Modifier.padding(horizontal = MacTokens.Spacing.xsPlus, vertical = MacTokens.Spacing.xs))

    Column(
        modifier = Modifier.padding(
            start = MacTokens.Spacing.smPlus,
            end = MacTokens.Spacing.smPlus,
            bottom = MacTokens.Spacing.xsPlus,
        ),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
            ListsFieldLabel("Order")
            // Order labels depend on the current sort, so changing the sort relabels these
            // segments.
            CapsuleSegmentedPicker(
                options = CuratedSortOrder.entries.map { it to it.label(currentSort) },
                selected = currentOrder,
                onSelect = remember(editor) { { order: CuratedSortOrder -> editor.update { it.sortOrderChanged(order) } } },
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
            ListsFieldLabel("List size")
            // lower and higher are null at the ends of the ladder, which disables that button. The
            // lambdas below are keyed on them, so each tap applies the step computed in this
            // composition.
            val lower = CuratedLadder.previous(currentMax, CuratedLadder.maxItems)
            val higher = CuratedLadder.next(currentMax, CuratedLadder.maxItems)
            ListsStepper(
                value = "$currentMax titles",
                decrementLabel = "Fewer titles",
                incrementLabel = "More titles",
                onDecrement = remember(lower, editor) { { lower?.let { v -> editor.update { it.sortMaxLowered(v) } } } },
                onIncrement = remember(higher, editor) { { higher?.let { v -> editor.update { it.sortMaxRaised(v) } } } },
                canDecrement = lower != null,
                canIncrement = higher != null,
            )
        }
    }
}

@Composable
private fun ListDetailHeaderPinButton(
    label: String,
    store: CuratedListStore,
    list: CuratedList,
    pinned: Boolean,
    editor: CuratedListEditor,
    colors: MacPalette,
) {
    // The click writes the flipped pin to the store and mirrors it into the editor. `pinned` is a
    // remember key so the lambda is rebuilt after each toggle; otherwise it would keep flipping
    // from a stale value.
    GlassCircle(
        diameter = MacTokens.Chrome.circleDiameter,
        label = label,
        onClick = remember(store, list, pinned, editor) { { store.setPinned(list.id, !pinned); editor.adoptPin(!pinned) } },
    ) { hovered -> ListDetailHeaderPinToggle(pinned, colors, hovered) }
}

/** The pin glyph inside the header's pin button: filled while pinned, brighter on hover. */
@Composable
private fun ListDetailHeaderPinToggle(pinned: Boolean, colors: MacPalette, hovered: Boolean) {
    MacGlyph(
        if (pinned) ListsGlyphs.pinFill else ListsGlyphs.pin,
        MacTokens.IconSize.md,
        if (pinned || hovered) colors.primaryText else colors.secondaryText,
    )
}

private fun DisposableEffectScope.ListDetailContentEffect(
    holder: ListDetailHolder,
    canEdit: Boolean,
): DisposableEffectResult {
    val save = SaveFromListDetailContent(holder)
    // Read-only views register no save with the leave guard; the same save instance still goes to
    // the dispose result.
    if (canEdit) SettingsLeaveGuards.save = save
    return SaveGuardDisposable(save)
}

private fun listDetailContentIdentityA(x: Int): Int = x

private fun listDetailContentIdentityB(x: Int): Int = x

private fun SemanticsPropertyReceiver.listDetailContentDescription() {
    contentDescription = "Unsaved changes"
}

@Composable
private fun RowScope.ListDetailContentSaveHint(editor: CuratedListEditor) {
    ListsFormHint(
        buildString {
            append("Unsaved changes. ")
            // Without an editor hint this falls back to Ctrl+S; a hint "Cmd+S" gives "Unsaved
            // changes. Cmd+S to save the list."
            append(
                editor.saveHint?.let { "$it to save the list." }
                    ?: "Press Ctrl+S to save the list.",
            )
        },
    )
}

@Composable
private fun RowScope.ListDetailContentFooterButtons(
    editor: CuratedListEditor,
    holder: ListDetailHolder,
) {
    PlainButton(
        title = "Discard",
        onClick = remember(editor) { DiscardEditorAction(editor) },
    )
    // Busy spinner while the save runs.
    if (editor.state.collectAsState().value.isSaving) Spinner()
    SolidButton(
        label = "Save List",
        kind = SolidButtonKind.Prominent,
        enabled = editor.canSave,
        onClick = remember(holder) { SaveFromDetailMenu(holder) },
    )
}

/**
 * Content of the filter bar's settings card: one pill per filter kind (plus
 * the add picker when editable), then the per-filter and sort errors.
 */
@Composable
private fun ColumnScope.filterBarContent(
  kinds: List<CuratedFilterKind>,
  canEdit: Boolean,
  editor: CuratedListEditor,
  lookup: CuratedLookup,
  list: CuratedList,
  holder: ListDetailHolder,
) {
  // The pills redraw with the names the lookup learns after the page first draws.
  val names = lookup.state.collectAsState().value
  Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
    // With no kinds, nothing filters the list, so every item of the editor's media type matches;
    // only editors are told to add a filter.
    if (kinds.isEmpty()) {
      Text(
        text = if (canEdit) "No filters yet, so every ${editor.mediaType.noun} matches. Add one to narrow the list." else "Every ${editor.mediaType.noun}",
        color = Mac.colors.tertiaryText,
        style = MacType.callout,
      )
    }

    FlowLayout(spacing = MacTokens.Spacing.sm) {
      kinds.forEach { kind ->
        val pillId = remember(lookup, names) { { k: CuratedFilterKind, id: Int -> lookup.name(k, id) } }
        // A pill counts as changed when its chips or group label differ from the saved list.
        val changed = kind.chips(editor.filter, pillId) != kind.chips(list.filter, pillId) ||
          kind.groupLabel(editor.filter) != kind.groupLabel(list.filter)
        // The panel's save is holder::save, remembered per holder so each pill keeps the same
        // reference across recompositions.
        FilterPill(
          kind = kind, editor = editor, name = pillId, isChanged = changed,
          canEdit = canEdit,
          onSave = remember(holder) { { holder.save() } },
        )
      }
      // The picker receives the set of kinds already shown as pills. It appears only when editing
      // is allowed.
      if (canEdit) AddFilterPicker(editor, kinds.toSet())
    }

    (kinds.filter { it != editor.openKind })
      .forEach { kind -> editor.error(CuratedEditorTarget.Filter(kind))?.let { ListsFieldError("${kind.label}: $it") } }
    // The sort error always comes last, below any per-filter errors; errors for editor.openKind
    // are left out of that list.
    ListsFieldError(editor.error(CuratedEditorTarget.Sort))
  }
}

/**
 * The Add Filter panel's rows: the filter kinds grouped by section, as [AddFilterPicker] opens
 * them in its panel; picking a row closes the panel ([open]).
 */
@Composable
@Suppress("UNUSED_PARAMETER")
private fun addFilterPickerPanel(editor: CuratedListEditor, inUse: Set<CuratedFilterKind>, open: MutableState<Boolean>, scope: ColumnScope) {
    // One section per kind group, keeping only the kinds allowed for the
    // list's media type. A kind already in use is tagged "In use" and
    // opens its filter instead of being added again.
    val sections =
        CuratedFilterKind.Group.entries.mapNotNull { group ->
            val kinds = group.kinds.filter { it.allows(editor.mediaType) }
            // A group with no kinds allowed for this media type is dropped, so no
            // empty section header is shown.
            if (kinds.isEmpty()) {
                null
            } else {
                group.label to
                    kinds.map { kind ->
                        ListsPickerRow(
                            key = kind.rawValue,
                            label = kind.label,
                            note = if (kind in inUse) "In use" else null,
                            onPick = {
                                if (kind in inUse) editor.setOpenKind(kind) else editor.add(kind)
                            },
                        )
                    }
            }
        }
    // Picking any row closes the panel, whether that row added a kind or opened one
    // already in use.
    ListsSectionedRows(sections = sections, onPicked = { open.value = false })
}

/** Accessible value of a pill: the labels of its chips, joined. */
private fun pillValue(chips: List<CuratedFilterChip>): String = chips.joinToString(", ") { it.label }

/**
 * Semantics of a filter pill: announces the group and value, plus how many values
 * are left out when the filter both keeps and leaves out values. Clicking toggles
 * the filter open; the click label depends on whether the filter can be edited.
 */
private fun SemanticsPropertyReceiver.filterPillSemantics(
    group: String,
    value: String,
    excluded: List<*>,
    included: List<*>,
    canEdit: Boolean,
    editor: CuratedListEditor,
    kind: CuratedFilterKind,
) {
    // Example: group "Genre", value "Drama", 3 excluded and 1 included gives "Genre: Drama, 3 left
    // out". With only exclusions, the count is not added.
    contentDescription =
        "$group: $value" +
            if (excluded.isNotEmpty() && included.isNotEmpty()) {
                ", ${excluded.size} left out"
            } else {
                ""
            }
    // Returning true reports the accessibility click as handled. Both labels run the same toggle;
    // only the spoken label depends on canEdit.
    onClick(
        label = if (canEdit) "Edit this filter" else "Show this filter's values",
        action = {
            editor.toggleOpen(kind)
            true
        },
    )
}

/**
 * Naming the kind lets a screen reader tell apart the remove buttons of several pills.
 */
private fun SemanticsPropertyReceiver.removeFilterSemantics(kind: CuratedFilterKind) {
    contentDescription = "Remove ${kind.label}"
}

@Composable
private fun RemoveFilterIcon(
    editor: CuratedListEditor,
    kind: CuratedFilterKind,
    colors: MacPalette,
) {
    // With indication set to null, a press shows no visual feedback. The remembered source stays
    // the same across recompositions.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier =
            Modifier
                .size(ListsTokens.d16)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    onClick = { editor.remove(kind) },
                )
                .semantics { removeFilterSemantics(kind) },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph gets no description of its own; the Box semantics supply the spoken "Remove"
        // label.
        MacGlyph(
            glyph = MacGlyphs.xmark,
            size = MacTokens.IconSize.xs,
            tint = colors.secondaryText,
        )
    }
}

/** Semantics of the "changed" dot: announced as "Changed". */
private fun SemanticsPropertyReceiver.changedSemantics() {
    contentDescription = "Changed"
}

@Composable
private fun ColumnScope.FilterPillPanel(
    kind: CuratedFilterKind,
    editor: CuratedListEditor,
    canEdit: Boolean,
    name: (CuratedFilterKind, Int) -> String,
) {
    FilterPanelContent(kind, editor, canEdit, name)
}

/** Hides the left-out badge from accessibility services. */
private fun SemanticsPropertyReceiver.`hideBadgeFromAccessibility`() {
  hideFromAccessibility()
}

private fun SemanticsPropertyReceiver.`filterPanelCountDescription`() {
  // The same fixed phrase is announced whatever the count is.
  contentDescription = "Counting the titles"
}

private fun SemanticsPropertyReceiver.`readOnlyFilterHeading`() {
  heading()
}

@Composable
private fun ReadOnlyFilterChips(chips: List<CuratedFilterChip>) {
  // Chips render in list order, and an empty list renders nothing.
  chips.forEach { SavedValueChip(it) }
}

private fun SemanticsPropertyReceiver.`savedValueChipDescription`(
    chip: CuratedFilterChip,
) {
  // Excluded chips get an "Excludes" prefix so a screen reader tells them apart from included
  // chips with the same label.
  contentDescription = when {
    chip.isExcluded -> "Excludes ${chip.label}"
    else -> chip.label
  }
}

private fun SemanticsPropertyReceiver.`titlesSectionHeading`() {
  heading()
}

// Grid of search result cards, each paired with an optional change badge
// (true = added, false = leaving), laid out within the available width.
@Composable
private fun BoxWithConstraintsScope.listsPosterGridContent(cards: List<Pair<TMDBSearchResult, Boolean?>>) {
    val spacing = MacTokens.Spacing.lg
    val columns = gridColumns(maxWidth, spacing)
    // Snap the cell width to whole pixels so rows line up exactly.
    val cellWidth = with(LocalDensity.current) {
        (((maxWidth - spacing * (columns - 1)) / columns).toPx().toInt()).toDp()
    }
    Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
        // Each chunk becomes one row. The last row may hold fewer cards, which keep the same cell
        // width and sit at the start. chunked throws unless columns is at least 1.
        cards.chunked(columns).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
                row.forEach { (result, change) ->
                    Box(
                        modifier = Modifier
                            .width(cellWidth)
                            .leaving(change == false),
                    ) {
                        ListsResultCard(
                            result = result,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Declared after the card, so the badge draws on top of it at the top-left
                        // corner. A null change shows no badge.
                        change?.let { badge ->
                            Box(modifier = Modifier.align(Alignment.TopStart)) {
                                ListsChangeBadge(badge)
                            }
                        }
                    }
                }
            }
        }
    }
}

// The sort field's row and panel content, and the filter helpers used by the sort controls.
@Composable
private fun RowScope.sortFieldContent(
    colors: MacPalette,
    sortLabel: String,
    holder: ListDetailHolder,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Sort by", color = colors.secondaryText, maxLines = 1, style = MacType.body)
        Text(sortLabel, color = colors.primaryText, maxLines = 1, style = MacType.bodySemibold)
        // Chevron flips while the sort panel is open
        val turn by animateFloatAsState(
            targetValue = if (holder.sortOpen) 180f else 0f,
            animationSpec = tween(150),
            label = "sortChevron",
        )
        // Rotation follows the animated angle, turning between 0 and 180 degrees over 150 ms.
        MacGlyph(
            glyph = MacGlyphs.chevronDown,
            size = MacTokens.IconSize.xs,
            tint = colors.primaryText,
            modifier = Modifier.rotate(turn),
        )
    }
}

@Composable
private fun ColumnScope.sortFieldPanel(
    canEdit: Boolean,
    editor: CuratedListEditor,
) {
    // Users who cannot edit get SortReadOnly instead of SortControls; both are given the same
    // editor.
    if (canEdit) SortControls(editor) else SortReadOnly(editor)
}

/**
 * Picking a sort field also resets the order to that field's default, so a direction chosen for
 * the previous field is not carried over.
 */
private fun filterWithSort(option: CuratedSort, filter: CuratedListFilter): CuratedListFilter =
    filter.copy(sort = option, order = option.defaultOrder)

private fun filterWithOrder(order: CuratedSortOrder, filter: CuratedListFilter): CuratedListFilter =
    filter.copy(order = order)

private fun applySortOrder(editor: CuratedListEditor, order: CuratedSortOrder) {
    // The update lambda gets the current filter, so only the order changes and the sort field and
    // count stay as they were.
    editor.update { filterWithOrder(order, it) }
}

/**
 * Replaces only the count; sort and order are left unchanged.
 */
private fun filterWithCount(v: Int, filter: CuratedListFilter): CuratedListFilter =
    filter.copy(maxItems = v)

private fun filterWithCountOption(v: Int, filter: CuratedListFilter): CuratedListFilter =
    filter.copy(maxItems = v)
