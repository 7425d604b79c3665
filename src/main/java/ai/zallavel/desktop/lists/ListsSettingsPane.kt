package ai.zallavel.desktop.lists

import ai.zallavel.core.household.TierCapability
import ai.zallavel.core.lists.CuratedEditorPreviewState
import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedListStore
import ai.zallavel.core.lists.CuratedMediaType
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.OrgoInlineErrorRow
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.plan.PlanGate
import ai.zallavel.desktop.plan.planIncludes
import ai.zallavel.desktop.screens.Spinner
import ai.zallavel.desktop.settings.SettingsCardTitle
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

const val DEMO_REFUSAL = "Demo lists are samples. Turn off Demo Mode in Preferences to manage yours."

@Composable
fun ListsSettingsPane(deps: ListsDeps, navigator: SettingsPaneNavigator) {
    val store = deps.store
    // Reading the state subscribes the pane to store changes.
    store.state.collectAsState().value
    val colors = Mac.colors
    val scope = rememberCoroutineScope()
    // Maps list id to the last delete error shown on that row.
    val rowFailures = remember { mutableStateMapOf<String, RowFailure>() }
    // Maps list id to whether it is refreshing; a missing entry counts as not refreshing.
    val refreshing = remember { mutableStateMapOf<String, Boolean>() }
    val pendingDeleteState = remember { mutableStateOf<CuratedList?>(null) }
    var pendingDelete by pendingDeleteState
    // Demo Mode bypasses the plan gate.
    val planAllowsLists = planIncludes(TierCapability.CuratedLists)
    val allowsLists = store.isDemo || planAllowsLists
    val openRequested = ListsSeams.openNewList
    // Runs once when the pane enters composition. The preview page opens after the load completes,
    // and it can raise the delete sheet through pendingDelete.
    LaunchedEffect(Unit) {
        store.load()
        openPreviewPage(deps, navigator) { pendingDelete = it }
    }
    // Consume a pending New List request once.
    LaunchedEffect(openRequested) {
        if (openRequested) {
            ListsSeams.openNewList = false
            pushNew(navigator, deps)
        }
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Lists of movies and shows that update themselves. Pinned lists appear in Discover.",
                Modifier.weight(1f),
                color = colors.tertiaryText,
                style = MacType.callout,
            )
            if (allowsLists) {
                ListsHelp("Make a list from filters") {
                    NewListButton(navigator, deps)
                }
            }
        }
        if (!allowsLists) {
            SettingsCard {
                PlanGate(
                    note =
                        "Start your 14-day free trial to pull lists from Trakt, IMDb, " +
                            "Letterboxd, or anything with a share link.",
                    focus = TierCapability.CuratedLists.lowestTier,
                )
            }
        } else {
            // A failed load must not read as an empty library.
            val loadFailure = store.loadFailure
            // This can show above lists still held from an earlier load. "Try Again" reloads
            // without clearing them.
            if (loadFailure != null) {
                OrgoInlineErrorRow("Couldn't load your lists", loadFailure)
                SolidButton(
                    label = "Try Again",
                    onClick = { scope.launch { store.load() } },
                    size = SolidButtonSize.Compact,
                )
            }
            val lists = store.lists
            // The spinner shows only before the first load finishes, and never in Demo Mode. If
            // lists are already in the store, they render at once.
            if (!store.hasLoaded && !store.isDemo && lists.isEmpty()) {
                SettingsCard {
                    Row(
                        Modifier.fillMaxWidth().padding(MacTokens.Spacing.xl),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(Modifier.size(18.dp).semantics { contentDescription = "Loading lists" }, strokeWidth = 2.dp, color = colors.primaryText)
                        Spacer(Modifier.width(MacTokens.Spacing.sm))
                        Text("Loading your lists…", style = MacType.callout, color = colors.secondaryText)
                    }
                }
            } else if (lists.isEmpty()) {
                // After a failed load the error row above already explains the empty state, so "No
                // lists yet" would mislead.
                if (store.loadFailure == null) {
                    SettingsCard {
                        emptyContent(colors, navigator, deps)
                    }
                }
            } else {
                // One card per content type, in a fixed order.
                for (media in CuratedMediaType.entries) {
                    // A content type with no lists gets no card, so an empty section never
                    // appears.
                    val ofKind = lists.filter { it.mediaType == media }
                    if (ofKind.isEmpty()) continue
                    SettingsCard {
                        ListsCardContent(media, ofKind, store, refreshing, rowFailures, navigator, deps, scope, pendingDeleteState)
                    }
                }
            }
        }
    }
    // Closing the sheet does not wait for the delete to finish. Its stale error is cleared first,
    // and a new failure lands on the row that stays in the list.
    pendingDelete?.let { target ->
        ListsConfirmationSheet(
            title = "Delete “${target.name}”?",
            message = "This list is gone for good, and you can’t undo it. Titles it already added to Requests stay\u00a0there.",
            confirm = "Delete List",
            destructive = true,
            // The failure is keyed by list id, so only that row shows the message.
            onConfirm = { deleteList(rowFailures, scope, pendingDeleteState, store, target) },
            onCancel = { pendingDelete = null },
        )
    }
}

// Lays out one curated list row with its accessibility label, menu and an optional failure banner.
@Suppress("LongParameterList")
@Composable
private fun ListRowBlock(
    list: CuratedList,
    pinned: Boolean,
    refreshing: Boolean,
    failure: RowFailure?,
    onDismissFailure: () -> Unit,
    onOpen: () -> Unit,
    actions: List<ListsMenuAction>,
) {
    val colors = Mac.colors
    val secondLine = if (refreshing) "Refreshing…" else list.rowSummary()
    // The badge depends only on refreshError, so it still shows during a new refresh.
    val badges = if (list.refreshError != null) listOf("Refresh failed") else emptyList()
    // The spoken label follows the visible order of name, badges, pin and second line. For
    // example, a pinned list "Jazz" with a refresh error reads "Jazz, Refresh failed, Pinned to
    // Discover, Refreshing…".
    val label = (listOf(list.name) + badges + (if (pinned) listOf("Pinned to Discover") else emptyList()) + secondLine).joinToString(", ")

    Column(
        modifier = Modifier.padding(vertical = MacTokens.Spacing.xs),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        ListRow(
            accessibilityLabel = label,
            open = onOpen,
            menu = { ListRowBlockContent(refreshing, list, actions) },
        ) { ListRowBlockContent(colors, secondLine, list, badges, pinned) }

        // The banner appears only when failure is non-null.
        failure?.let { OrgoInlineErrorRow(title = it.title, message = it.message, onDismiss = onDismissFailure) }
    }
}

@Composable
private fun ListRow(
    accessibilityLabel: String,
    open: () -> Unit,
    menu: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val colors = Mac.colors
    // Hover tracking and clicks share this source. Indication is null, so the alpha change on
    // hover is the only visual feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()

    // The hover / click tile is drawn behind the row content and extends past it on each side.
    Box(modifier = Modifier) {
        // Declared before the Row so it draws behind it. matchParentSize takes its size from the
        // Row.
        Box(
            modifier = Modifier
                .matchParentSize()
                .outset(MacTokens.Spacing.sm)
                .clip(RoundedCornerShape(MacTokens.Corner.md))
                .background(colors.primaryText.copy(alpha = if (hovered) 0.08f else 0f))
                .hoverable(interaction)
                .clickable(interactionSource = interaction, indication = null, onClick = open)
                .semantics {
                    contentDescription = accessibilityLabel
                    role = Role.Button
                    testTag = "list-row"
                },
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = MacTokens.Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .semantics {
                        role = Role.Button
                        testTag = "list-row-content"
                    },
            ) { content() }
            // Adds to the md gaps from spacedBy, so the menu never sits directly against the
            // weighted content.
            Spacer(Modifier.widthIn(min = MacTokens.Spacing.sm))
            menu()
            MacGlyph(
                MacGlyphs.chevronRight,
                size = MacTokens.IconSize.sm,
                tint = colors.tertiaryText,
                modifier = Modifier.semantics { testTag = "list-chevron" },
            )
        }
    }
}

// Grows the content by `inset` on every side while reporting the original size.
private fun Modifier.outset(inset: Dp): Modifier =
    layout { measurable, constraints ->
        val v = inset.roundToPx()
        // The constraints are widened by 2*v so the content can lay out into the extra margin.
        val placeable = measurable.measure(
            constraints.offset(horizontal = 2 * v, vertical = 2 * v),
        )
        // Reports a size 2*v smaller than measured, so an inset of 4 px measures 8 px wider and
        // taller yet takes the original space.
        layout(placeable.width - 2 * v, placeable.height - 2 * v) {
            // shift back so the extra margin lies outside the reported bounds
            placeable.place(-v, -v, zIndex = -1f)
        }
    }

/**
 * Open the surface named by the store's preview page.
 * A preview state that opens a new list pushes the new-list editor; any other
 * preview state opens the editor over the first list when one exists; `delete`
 * asks to delete the first list; a row's name opens that list's detail, and
 * `first` (or any page while the long list is shown) the first list's detail.
 *
 * A no-op when a surface is already open.
 */
private fun openPreviewPage(
    deps: ListsDeps,
    navigator: SettingsPaneNavigator,
    askDelete: (CuratedList) -> Unit,
) {
    val store = deps.store
    val page = store.previewPage ?: return
    // Leaves any surface already on the stack in place.
    if (navigator.depth > 0) return
    val previewState = CuratedEditorPreviewState.of(page)
    val host = store.lists.firstOrNull()
    when {
        // Checked before the first list is looked up, so the new-list editor opens even when the
        // store holds no lists.
        previewState?.opensNewList == true -> navigator.push(ListPages.newList(deps, navigator, previewState))
        previewState != null && host != null -> navigator.push(ListPages.edit(deps, host.id, navigator, previewState))
        page == "delete" -> host?.let(askDelete)
        else -> {
            // An exact name match wins, even for a list named "first" or "delete".
            val named = store.lists.firstOrNull { it.name == page }
            val target = named
                // otherwise fall back to the first list
                ?: (if (page == "first" || store.showsLongList) host else null)
            target?.let { navigator.push(ListPages.detail(deps, it.id, navigator)) }
        }
    }
}

private fun pendingDeleteValue(pendingDelete: MutableState<CuratedList?>): CuratedList? = pendingDelete.value

private fun setPendingDelete(pendingDelete: MutableState<CuratedList?>, list: CuratedList?) {
    pendingDelete.value = list
}

internal fun pushNew(navigator: SettingsPaneNavigator, deps: ListsDeps) {
    navigator.push(ListPages.newList(deps, navigator))
}

private fun refreshList(
    rowFailures: SnapshotStateMap<String, RowFailure>,
    refreshing: SnapshotStateMap<String, Boolean>,
    scope: CoroutineScope,
    store: CuratedListStore,
    list: CuratedList,
) {
    // Clears the banner from an earlier attempt.
    rowFailures.remove(list.id) // drop any banner from an earlier attempt
    refreshing[list.id] = true
    scope.launch {
        try {
            val failed = store.refresh(list)
            // A refresh can fail without throwing; its error is reported through the returned
            // list.
            failed.refreshError?.let { message ->
                rowFailures[list.id] = RowFailure(
                    title = "Refresh failed",
                    message = message,
                )
            }
        } catch (error: CancellationException) {
            // Rethrown so scope cancellation still stops the coroutine instead of showing up as a
            // refresh failure.
            throw error
        } catch (error: Exception) {
            rowFailures[list.id] = RowFailure(
                title = "Couldn't refresh “" + list.name + "”",
                message = error.localizedDescriptionText(),
            )
        } finally {
            // Runs on success, failure and cancellation, so the refreshing flag never stays set.
            refreshing.remove(list.id)
        }
    }
}

private fun askToDelete(
    store: CuratedListStore,
    rowFailures: SnapshotStateMap<String, RowFailure>,
    pendingDelete: MutableState<CuratedList?>,
    list: CuratedList,
) {
    // In demo mode a banner replaces the confirmation, so pendingDelete stays unset.
    if (store.isDemo) {
        rowFailures[list.id] = RowFailure(
            title = "Can" + '’' + "t delete “" + list.name + "”",
            message = DEMO_REFUSAL,
        )
    } else {
        setPendingDelete(pendingDelete, list)
    }
}

private fun deleteList(
    rowFailures: SnapshotStateMap<String, RowFailure>,
    scope: CoroutineScope,
    pendingDelete: MutableState<CuratedList?>,
    store: CuratedListStore,
    list: CuratedList,
) {
    // Cleared before the delete starts so the confirmation closes at once, whatever the outcome.
    setPendingDelete(pendingDelete, null)
    rowFailures.remove(list.id)
    scope.launch {
        try {
            store.delete(list)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            rowFailures[list.id] = RowFailure(
                title = "Couldn't delete “" + list.name + "”",
                message = error.localizedDescriptionText(),
            )
        }
    }
}

@Composable
private fun NewListButton(navigator: SettingsPaneNavigator, deps: ListsDeps) {
    // Keyed on deps and navigator, so the same lambda is reused across recompositions until either
    // changes.
    val newList: () -> Unit = remember(deps, navigator) {
        { pushNew(navigator, deps) }
    }
    SolidButton(label = "New List", onClick = newList, kind = SolidButtonKind.Prominent, size = SolidButtonSize.Small, leading = MacGlyphs.plus)
}

private fun isHovered(hovered: State<Boolean>): Boolean = hovered.value

// Lays out the card body with one block per curated list, wiring each block's remembered actions.
@Composable
private fun ColumnScope.ListsCardContent(
    media: CuratedMediaType,
    ofKind: List<CuratedList>,
    store: CuratedListStore,
    refreshing: SnapshotStateMap<String, Boolean>,
    rowFailures: SnapshotStateMap<String, RowFailure>,
    navigator: SettingsPaneNavigator,
    deps: ListsDeps,
    scope: CoroutineScope,
    pendingDelete: MutableState<CuratedList?>,
) {
    SettingsCardTitle(title = media.label, glyph = ListsGlyphs.symbol(media))
    Column {
        // A divider goes only between blocks, never before the first, so an empty ofKind leaves
        // just the card title.
        ofKind.forEachIndexed { index, list ->
            if (index > 0) ListsDivider()
            // This value goes to the row for display, while the pin menu branch below queries the
            // store again.
            val pinned = store.isPinned(list.id)
            // A missing entry reads as null, so a list with no refresh record shows as idle.
            // Reading these snapshot maps during composition makes the row recompose when its
            // entry changes.
            val isRefreshing = refreshing[list.id] == true
            val failure = rowFailures[list.id]
            // Remembered handler refs stay stable across recompositions.
            val onDismissFailure: () -> Unit = remember(list) { { rowFailures.remove(list.id) } }
            val onOpen = remember(navigator, deps, list) {
                { navigator.push(ListPages.detail(deps, list.id, navigator)) }
            }
            // Keys include list, so a replaced CuratedList value gets a new closure instead of
            // keeping the old object.
            val refreshAction = remember(scope, store, list) {
                { refreshList(list, rowFailures, refreshing, scope, store) }
            }
            // Label and handler follow the list's current pin state; only the chosen branch's
            // handler is remembered.
            val pinAction = if (store.isPinned(list.id)) {
                val onUnpin = remember(store, list) { { store.setPinned(list.id, false) } }
                ListsMenuAction("Unpin from Discover", ListsGlyphs.pinSlash, action = onUnpin)
            } else {
                val onPin = remember(store, list) { { store.setPinned(list.id, true) } }
                ListsMenuAction("Pin to Discover", ListsGlyphs.pin, action = onPin)
            }
            val deleteAction = ListsMenuAction(
                "Delete…",
                MacGlyphs.trash,
                isDestructive = true,
                action = remember(store, list) { { askToDeleteList(list, store, rowFailures, pendingDelete) } },
            )
            val actions = listOf(
                ListsMenuAction("Refresh Now", ListsGlyphs.arrowClockwise, action = refreshAction),
                pinAction,
                deleteAction,
            )
            ListRowBlock(
                list = list,
                pinned = pinned,
                refreshing = isRefreshing,
                failure = failure,
                onDismissFailure = onDismissFailure,
                onOpen = onOpen,
                actions = actions,
            )
        }
    }
}

// Content of a row block: the list name with its error badges and, for a
// pinned list, the help button, above a single-line secondary summary.
@Composable
private fun ListRowBlockContent(
    colors: MacPalette,
    secondLine: String,
    list: CuratedList,
    badges: List<String>,
    pinned: Boolean,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight with fill = false lets the name shrink and ellipsize to leave room for
            // the badges and help button, without stretching when it is short.
            Text(
                text = list.name,
                style = MacType.bodySemibold,
                color = colors.primaryText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            for (badge in badges) {
                ListsCapsuleBadge(
                    text = badge,
                    ink = colors.errorText,
                    fill = colors.errorText.copy(alpha = 0.15f),
                )
            }
            if (pinned) {
                ListsHelp("Pinned to Discover") {
                    PinnedGlyph(colors)
                }
            }
        }
        Text(
            text = secondLine,
            style = MacType.callout,
            color = colors.secondaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Semantics for a whole row: describes it as opening the list.
private fun SemanticsPropertyReceiver.listRowOpenSemantics(accessibilityLabel: String) {
    // A row labelled "Favorites" is read as "Favorites. Opens the list".
    contentDescription = accessibilityLabel + ". Opens the list"
}

private fun SemanticsPropertyReceiver.listRowHideSemanticsFirst() {
    hideFromAccessibility()
}

private fun SemanticsPropertyReceiver.listRowHideSemanticsSecond() {
    hideFromAccessibility()
}

// Widens the content by 2*inset and offsets it -inset so it bleeds past the
// parent's edges symmetrically.
private fun MeasureScope.outsetMeasure(
    inset: Dp,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // Both sides get the inset, so the extra width is twice the rounded pixel value.
    val extra = inset.roundToPx() * 2
    val widened = constraints.copy(
        minWidth = constraints.minWidth + extra,
        maxWidth = constraints.maxWidth + extra,
    )
    val placeable = measurable.measure(widened)
    // The reported width stays the parent's maxWidth, so neighbours lay out as if nothing were
    // widened; only the drawn content spills past the edges. For example, with an inset of 8px in
    // a 300px slot, the content measures 316px and is placed at x = -8, so 8px overhang each side.
    return layout(constraints.maxWidth, placeable.height) {
        placeable.place(-inset.roundToPx(), 0)
    }
}

/**
 * Declared on ColumnScope so it can only be called from inside a Column; it adds one row to the
 * caller's column.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
internal fun ColumnScope.loadingContent(colors: ai.zallavel.desktop.theme.MacPalette) {
    // The spinner and the message sit side by side with md spacing, centred vertically so the
    // spinner lines up with the single line of text.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ai.zallavel.desktop.theme.MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ai.zallavel.desktop.screens.Spinner()
        androidx.compose.material3.Text(
            text = "Loading your lists…",
            color = colors.secondaryText,
            style = ai.zallavel.desktop.theme.MacType.body,
        )
    }
}

/**
 * Because this is a ColumnScope extension, the title and the inner column go straight into the
 * caller's Column.
 */
@Composable
internal fun ColumnScope.emptyContent(
    colors: ai.zallavel.desktop.theme.MacPalette,
    navigator: SettingsPaneNavigator,
    deps: ListsDeps,
) {
    ai.zallavel.desktop.settings.SettingsCardTitle(title = "No lists yet", glyph = MacGlyphs.listBulletRectangle)
    // Start alignment keeps the compact button on the leading edge under the text rather than
    // centred.
    Column(
        verticalArrangement = Arrangement.spacedBy(ai.zallavel.desktop.theme.MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        androidx.compose.material3.Text(
            text =
                "A list saves a filter, such as " +
                    "acclaimed films since 2014, and keeps its titles up to date. " +
                    "Your lists are yours " +
                    "alone: no one else sees them.",
            color = colors.tertiaryText,
            style = ai.zallavel.desktop.theme.MacType.callout,
        )
        // Recreated only when the navigator or the dependencies change.
        val makeFirstList = remember(navigator, deps) {
            FirstPushNewAction(navigator = navigator, deps = deps)
        }
        // The button receives the remembered action, so onClick stays the same instance across
        // recompositions until the navigator or deps change.
        SolidButton(label = "Make Your First List", onClick = makeFirstList, size = SolidButtonSize.Compact)
    }
}

/**
 * Refreshes one list.
 */
private fun refreshList(
    list: CuratedList,
    rowFailures: SnapshotStateMap<String, RowFailure>,
    refreshing: SnapshotStateMap<String, Boolean>,
    scope: CoroutineScope,
    store: CuratedListStore,
) = refreshList(rowFailures, refreshing, scope, store, list)

/**
 * Asks before deleting a list.
 */
private fun askToDeleteList(
    list: CuratedList,
    store: CuratedListStore,
    rowFailures: SnapshotStateMap<String, RowFailure>,
    pendingDelete: MutableState<CuratedList?>,
) = askToDelete(store, rowFailures, pendingDelete, list)

/**
 * Argument order differs from delete, which takes the list last; this only forwards and adds no
 * checks of its own.
 */
private fun deleteConfirmed(
    list: CuratedList,
    rowFailures: SnapshotStateMap<String, RowFailure>,
    scope: CoroutineScope,
    pendingDelete: MutableState<CuratedList?>,
    store: CuratedListStore,
) {
    deleteList(rowFailures, scope, pendingDelete, store, list)
}

@Composable
private fun restartListsSettingsPane(deps: ListsDeps, navigator: SettingsPaneNavigator) {
    // Renders the pane again with the same deps and navigator.
    ListsSettingsPane(deps, navigator)
}

/**
 * Shows a small spinner while the row is refreshing and the action menu otherwise.
 */
@Composable
private fun ListRowBlockContent(
    refreshing: Boolean,
    list: CuratedList,
    actions: List<ListsMenuAction>,
) {
    if (refreshing) {
        // A fixed D28 box centres the spinner so the slot keeps a set size while refreshing.
        Box(
            modifier = Modifier.size(ListsTokens.d28),
            contentAlignment = Alignment.Center,
        ) {
            Spinner()
        }
    } else {
        // The label includes the list name so each row's menu can be told apart.
        ListsActionMenu("Actions for ${list.name}", actions)
    }
}

/** Small pin marker for lists pinned to Discover. */
@Composable
private fun PinnedGlyph(colors: MacPalette) {
    MacGlyph(
        glyph = ListsGlyphs.pinFill,
        size = MacTokens.IconSize.xs,
        tint = colors.secondaryText,
        contentDescription = "Pinned to Discover",
    )
}
