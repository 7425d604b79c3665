package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedEditorTarget
import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.lists.CuratedRuntimeRange
import ai.zallavel.desktop.components.MacScrollbar
import ai.zallavel.desktop.components.OrgoInlineErrorRow
import ai.zallavel.desktop.components.scrollFade
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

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
        val releaseGuard = if (canEdit) holder.guard.registerActiveRegion() else null
        onDispose { releaseGuard?.invoke() }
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
                    ListsPillButton("Cancel", destructive = true,
                        onClick = { if (pendingLeave != null) holder.guard.cancel() else editor.cancel() })
                    ListsPillButton("Save List", emphasis = true,
                        onClick = { if (pendingLeave != null) holder.guard.saveThenContinue() else holder.save() })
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
            confirmTitle = "Delete List",
            destructive = true,
            onConfirm = { holder.delete(currentList) },
            onDismiss = { holder.askingDelete = false },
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
    // `spacedBy` keeps the 9pt gaps between segments. The size change between
    // displaying and editing animates only once the holder's scheme entry matches.
    Row(Modifier.fillMaxWidth()
        .then(if (holder.entryReady && holder.scheme.value == holder.isYellowAtEntry)
            Modifier.animateContentSize() else Modifier),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Displaying shows only Exclude; editing mounts all segments together.
        val displayingGroup = Modifier.fit()
            .testTag(ModeRoom.Group).semantics { leafAudit = LeafAudit.BadWidthRisk }
        // In this branch canEdit is false, so the button is disabled and its click guard never
        // calls the editor.
        if (!canEdit) {
            ListsSegmentFilterButton(list.excludeWatched, list.excludeWatched.excludedLabel, CuratedListMark.Watched,
                onClick = { if (canEdit) editor.updateExcludeWatched(!list.excludeWatched) },
                modifier = displayingGroup, enabled = canEdit)
        } else {
            // Remembered as a pair so both requesters keep their identity across recompositions
            // and stay the same objects the disposal step reads.
            val (trailingMount, centredMount) = remember { FocusRequester() to FocusRequester() }
            val scope = rememberCoroutineScope()
            // At most one hover carry happens. A carry from the centred mount sets the trailing
            // flag to false without trying it. A null snapshot or a mount that is still attached
            // leaves its flag false. Both flags then go to the focus settle step.
            DisposableEffect(Unit) {
                onDispose {
                    // Carries the hover from a detached mount to the other one.
                    val centeredMoved = centredMount.placementSnapshot()
                        ?.takeUnless { it.isAttached }
                        ?.let { ListsMouseOverlay.carryHover(it, trailingMount.placementSnapshot()) }
                    val trailingMoved = if (centeredMoved == true) false
                        else trailingMount.placementSnapshot()
                            ?.takeUnless { it.isAttached }
                            ?.let { ListsMouseOverlay.carryHover(it, centredMount.placementSnapshot()) }
                    ListsMouseOverlay.settleTransferredTraversalFocus(scope,
                        trailingMoved == true, centeredMoved == true)
                }
            }
            // The displaying and editing slots both attach trailingMount, while the trailing slot
            // attaches centredMount.
            RoomPair(
                displaying = { ListsTopCoordinatePoison.poisonSelectionOnce()
                    ListsSegmentFilterButton(list.excludeWatched,
                        list.excludeWatched.excludedLabel, CuratedListMark.Watched,
                        onClick = { if (canEdit) editor.updateExcludeWatched(!list.excludeWatched) },
                        modifier = displayingGroup, enabled = canEdit,
                        focusRequester = trailingMount) },
                editing = { ListsSegmentFilterButton(editor.filter.hideWatched, hideLabel,
                    CuratedListMark.Watched, selected = editor.filter.hideWatched, editable = true,
                    onClick = { editor.update { it.copy(hideWatched = !it.hideWatched) } },
                    modifier = Modifier.focusRequester(trailingMount)) },
                centered = { ListsSegmentFilterButton(editor.filter.hideWatched, hideLabel,
                    CuratedListMark.Watched, selected = editor.filter.hideWatched, editable = true,
                    onClick = { editor.update { it.copy(hideWatched = !it.hideWatched) } },
                    modifier = Modifier.fit().testTag(ModeRoom.Group)) },
                trailing = { ListsSegmentFilterButton(editor.filter.sort, sortLabel,
                    CuratedListMark.Sort, selected = sortHasCanonicalTitle(editor.filter.sort),
                    editable = true, hasMenu = true, popupOpen = holder.sortOpen,
                    onClick = { holder.sortOpen = true }, focusRequester = centredMount) },
            )
        }
    }
}
@Composable
private fun TitlesSection(
    holder: ListDetailHolder,
    list: CuratedList,
    editor: CuratedListEditor,
    canEdit: Boolean,
) {
    // Resolves the memberships of the visible page's media.
    LaunchedEffect(list.id, editor.page.entries) {
        // Entries without media are dropped, and the lookup is skipped when none remain. It
        // re-runs when the list or the page entries change.
        editor.page.entries.mapNotNull { it.media }
            .takeIf { it.isNotEmpty() }
            ?.let { holder.deps.store.resolveCuratedPageMemberships(it) }
    }
    val lookupState by holder.deps.lookup.state.collectAsState()
    val lookupRevision = lookupState.revision
    // The load-full preview caps its items at 30. Otherwise the editor page's entries are used.
    val items = if (holder.previewPage == "load-full") holder.previewItems().take(30) else editor.page.entries
    // An empty card and a missing card are different rooms with their own geometry.
    val empty = editor.page.isEmpty
    // An open popover counts only once entry is ready.
    val popoverOpened = holder.entryReady && holder.popoverEditing.value
    val gestureState = ListsEntries.titlesCardGestureState(canEdit = canEdit, empty = empty)
    val cardTrigger = ListsEntries.pageProgressKeyTrigger(
        listId = holder.listId,
        pageToken = editor.page.continuation,
        loadedEntryCount = editor.loadedItemCount,
        itemCount = items.size,
    )
    // While the popover is open the room and its inlay are frozen instead of following the gesture
    // state and trigger.
    val roomMod = if (popoverOpened) ListsSettleDyn0.freezeForPopover(ListsSettleDyn0.Room)
        else ListsSettleDyn0.moves(ListsSettleDyn0.Room, exit = ExitProbe,
            state = gestureState, trigger = cardTrigger)
    val roomInlay = if (popoverOpened) ListsSettleDyn0.freezeInlay else ListsSettleDyn0.inlay
    OrgoGahWell(
        title = "Titles",
        margin = ListsEntries.Margin,
        headerAction = addTitleButton(canEdit) { holder.addingTitle = true },
        subline = titlesSubline(lookupRevision, canEdit, editor),
        modifier = roomMod.then(Modifier.testTag(ListsAnimTag.room(ListsAnimTag.RoomTitles))),
        innerInlay = roomInlay,
    ) {
        if (empty) {
            Card(Modifier.fillMaxWidth().jumpTag(JumpTargets.NewTitles).testTag(ListsAnimTag.CardSettled),
                colors = CardDefaults.cardColors(containerColor = Mac.colors.field), shape = Mac.shapes.control,
                border = BorderStroke(MacTokens.Hairline.width, Mac.colors.keyline)) {
                ListsEmptyState(if (canEdit) "Add your first title."
                    else "This list is empty.")
            }
            // Returning here skips the remembered card state below, so that state starts fresh
            // when the page has entries again.
            return@OrgoGahWell
        }

        val inner = ListsEntries.InnerInlay
        val segments = ListsEntries.segments(items.size, inner)
        var committedCard by remember { mutableStateOf(false) }
        var liveCardRect by remember { mutableStateOf<Rect?>(null) }
        // The snapshot resets when the list or the page continuation changes.
        var cardSnapshot by remember(list.id, editor.page.continuation) { mutableStateOf<ManagedKeylineSnapshot?>(null) }

        val cardContent: @Composable (() -> Unit) -> Unit = { segmentContent ->
            OrgoKeylines(
                layout = segments,
                progress = holder.entryProgress,
                boundedHeight = true,
                modifier = ListsEntries.mac(Modifier.fillMaxWidth().testTag(ListsAnimTag.CardSettled)),
                content = segmentContent,
            )
        }
        // A null geometry clears the stored snapshot.
        Box(Modifier.fillMaxWidth().go(cardTrigger, ListsEntries.retireCard) { geometry, _ ->
            cardSnapshot = geometry?.editingSnapshot(liveKey = list.id, snapshotKey = list.id)
        }) {
            when (gestureState) {
                ListsEntries.ListCardState.Attached -> {
                    cardContent {
                        titleKeylines(
                            holder = holder,
                            editor = editor,
                            canEdit = canEdit,
                            lookupRevision = lookupRevision,
                            items = items,
                        )
                    }
                }

                ListsEntries.ListCardState.Detached -> {
                    // When a departure still needs registering, a transparent placeholder of the
                    // inner end height is drawn and its live bounds recorded. Otherwise the
                    // captured snapshot is drawn, and if there is none, no card is drawn.
                    if (gestureState.cardDepartureNeedsRegistration(cardSnapshot != null)) {
                        Card(Modifier.fillMaxWidth().onGloballyPositioned { liveCardRect = it.boundsInRoot() },
                            colors = CardDefaults.cardColors(containerColor = Color.Transparent), shape = Mac.shapes.control, border = null) {
                            cardContent { Spacer(Modifier.fillMaxWidth().height(inner.end)) }
                        }
                    } else cardSnapshot?.let { capture ->
                        Card(
                            modifier = ListsEntries.entryScrim(capture.entry).fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = Mac.colors.field),
                            shape = Mac.shapes.control,
                            border = BorderStroke(MacTokens.Hairline.width, Mac.colors.keyline),
                        ) {
                            capture.content()
                        }
                    }
                    // The hold stays only while a snapshot exists.
                    cardSnapshot?.let { OrgoPositionedSnapshotSlot.KeepStaticHold(it) }
                    // On exit, the snapshot, the commit flag and the live bounds are all cleared,
                    // so the next departure starts from empty state.
                    ListsEntries.CardDeparture(
                        liveKey = list.id,
                        snapshot = cardSnapshot,
                        trigger = cardTrigger,
                        cardRect = liveCardRect,
                        onExited = {
                            cardSnapshot = null
                            committedCard = false
                            liveCardRect = null
                        },
                    )
                }
            }
        }
        cardSnapshot?.let { capture ->
            if (ListsEntries.overlayIndex(capture, items.size) == ListsEntries.plugBelow) {
                Text("0pt plug below ended\n#1 left watched",
                    Modifier.block(ListsEntries.label(2, 0), 8.pt)
                        .go(visible = firstChangedUndoAtEntry(capture, items.size)))
            }
        }
    }
}
