package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedList
import ai.zallavel.desktop.components.BackButtonStyle
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.OrgoBackButton
import ai.zallavel.desktop.components.PageTitle
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.ListsTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.yield

fun listDetailPage(deps: ListsDeps, listId: String, navigator: SettingsPaneNavigator): SettingsPage {
    val holder = ListDetailHolder(deps, listId, navigator)
    // The editor is synced before the guard is installed, so the first dirty check sees an editor
    // for the current list.
    holder.syncEditor()
    // The predicate reads holder.list and holder.editor on every call, so it tracks the current
    // state; it only reports dirty for an existing, editable list with unsaved editor changes.
    holder.guard.setDirty {
        val current = holder.list
        val editorState = holder.editor
        current != null && editorState != null && holder.canEdit(current) && editorState.isDirty()
    }
    // The title falls back to "List" when the store has no list with this id.
    return SettingsPage(
        title = deps.store.list(listId)?.name ?: "List",
        scrollable = false,
        { onBack -> listDetailPageContent(holder, onBack) },
        guard = holder.guard,
    ) { listDetailPageHeader(holder) }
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
                    onCommit = remember(holder) { holder::endRename },
                    onCancel = remember(editor, holder) { { editor.setName(holder.nameBefore); holder.endRename() } },
                    onEndEditing = remember(holder) { { if (holder.renaming) holder.endRename() } },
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
                        modifier = Modifier.semantics { listDetailHeaderSemantics(this) },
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
            ListsHelp(bubbleText) { listDetailHeaderPinned(bubbleText, store, list, pinned, editor, colors) }
            // The actions menu only appears for editable lists; the pin toggle is shown either
            // way.
            if (canEdit) {
                ListsActionMenu(
                    contentDescription = "List actions",
                    actions = listOf(
                        ListsMenuAction(
                            label = "Rename",
                            glyph = ListsGlyphs.pencil,
                            onRun = remember(holder) { holder::startRename },
                        ),
                        ListsMenuAction(
                            label = "Duplicate",
                            glyph = ListsGlyphs.plusSquareOnSquare,
                            onRun = remember(holder, list) { { holder.duplicate(list) } },
                        ),
                        ListsMenuAction(
                            label = "Copy Feed URL",
                            glyph = MacGlyphs.link,
                            onRun = remember(list) {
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
                            label = "Delete List…",
                            glyph = MacGlyphs.trash,
                            danger = true,
                            onRun = remember(holder, list) { { holder.askToDelete(list) } },
                        ),
                    ),
                    hoverTooltip = true,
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
