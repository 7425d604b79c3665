package ai.zallavel.desktop.settings

import ai.zallavel.core.logging.LogStore
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlin.math.max
import kotlinx.coroutines.launch

/**
 * Maximum number of the newest log lines that are filtered and shown.
 */
private const val DISPLAY_LIMIT = 1000

/**
 * Terminal-style live log viewer backed by the in-process [LogStore].
 *
 * Behaviour notes:
 * - Observes `LogStore.revision` (a `Long` state) so each change triggers a
 *   fresh snapshot of the store.
 * - Client-side filter (level tag AND case-insensitive substring), applied to the
 *   1 000 most recent lines only.
 * - Keyed `LazyColumn` keeps scroll stable when the log buffer rotates underneath
 *   the user. `SelectionContainer` enables copy/paste of individual lines or
 *   range-select multiple.
 */
@Composable
fun LogConsole(modifier: Modifier = Modifier) {
    val colors = Mac.colors
    val rev by LogStore.revision.collectAsState()
    var search by remember { mutableStateOf("") }
    var levelFilter by remember { mutableStateOf(LogFilter.All) }
    var autoScroll by remember { mutableStateOf(true) }
    val suppressScrollTracking = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Re-snapshot when the revision changes; tag each line with its absolute
    // index in the unbounded buffer so keys remain stable once the 1 000-line
    // tail rotates.
    val all = remember(rev) { LogStore.snapshot() }
    // Absolute index of the first displayed line. With 1500 lines in the store, offset is 500 and
    // the first shown line gets key 500; with 300 lines, offset is 0.
    val offset = max(0, all.size - DISPLAY_LIMIT)
    // Recomputed only when the snapshot, search text or level filter changes, not on every
    // recomposition.
    val entries = remember(all, search, levelFilter) {
        val levelTag = levelFilter.tag
        // Filtering happens after the 1 000-line cut, so older lines that match the filter stay
        // hidden even when fewer than 1 000 lines match.
        all.takeLast(DISPLAY_LIMIT)
            .withIndex()
            .filter { (_, line) ->
                (levelTag == null || line.contains(levelTag)) &&
                    (search.isEmpty() || line.contains(search, ignoreCase = true))
            }
            .map { (idx, line) -> (offset + idx) to line }
    }

    // A user-initiated scroll turns off follow mode. We ignore scroll-state
    // changes that we triggered ourselves via scrollToBottom.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }
            .collect { inProgress ->
                if (suppressScrollTracking.value) return@collect
                // Only the start of a scroll turns follow mode off. The end of a scroll (false)
                // changes nothing, so follow mode comes back only through the Scroll to Bottom
                // button.
                if (inProgress) autoScroll = false
            }
    }

    // First populate — snap to bottom rather than animate.
    LaunchedEffect(Unit) {
        // This runs once on first composition. If no entries are shown yet, it does nothing.
        scrollToBottom(entries, listState, suppressScrollTracking, animated = false)
    }

    // New log line arrives: only follow if the user hasn't pinned themselves up.
    LaunchedEffect(rev) {
        // A new revision cancels the previous run of this effect, so an unfinished animated scroll
        // gives way to the newest one.
        if (autoScroll) scrollToBottom(entries, listState, suppressScrollTracking, animated = true)
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        // Toolbar: search field, level filter, copy/scroll/clear buttons.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        ) {
            // Search field — bespoke surface to match input field geometry
            BasicTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(MacTokens.Corner.base))
                    .background(colors.inputFieldBackground)
                    .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xsPlus)
                    .semantics { contentDescription = "Filter logs" },
                textStyle = MacType.body.copy(color = colors.primaryText),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
                decorationBox = { inner ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
                    ) {
                        MacGlyph(MacGlyphs.magnifyingGlass, MacTokens.IconSize.sm, tint = colors.tertiaryText)
                        Box {
                            if (search.isEmpty()) Text(
                                "Filter logs…",
                                style = MacType.body,
                                color = colors.placeholder,
                            )
                            // The placeholder and the editable text share one Box, so the
                            // placeholder sits in the same place as the text it stands in for.
                            inner()
                        }
                    }
                },
            )

            // Level picker
            OrgoOptionPicker(
                options = LogFilter.entries.map { it to it.label },
                selected = levelFilter,
                onSelect = { levelFilter = it },
            )

            // Copy / Scroll / Clear actions
            ToolbarButton(
                glyph = MacGlyphs.docOnDoc,
                title = "Copy All",
                onClick = {
                    runCatching {
                        // Clipboard access can throw, for example in a headless environment.
                        // runCatching drops the failure so the click does nothing instead of
                        // crashing.
                        val clip = Toolkit.getDefaultToolkit().systemClipboard
                        clip.setContents(StringSelection(LogStore.export()), null)
                    }
                },
            )
            // Follow mode is set before the scroll, so revisions that arrive during or after it
            // keep following.
            ToolbarButton(
                glyph = MacGlyphs.arrowDownToLine,
                title = "Scroll to Bottom",
                onClick = {
                    autoScroll = true
                    scope.launch { scrollToBottom(entries, listState, suppressScrollTracking, animated = false) }
                },
            )
            ToolbarButton(
                glyph = MacGlyphs.trash,
                title = "Clear",
                tint = colors.errorText,
                onClick = { LogStore.clear() },
            )
        }

        // Terminal viewport — bespoke monospaced console on a near-transparent wash.
        SelectionContainer(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(MacTokens.Corner.base))
                    .background(colors.wash(0.05f)),
                contentPadding = PaddingValues(MacTokens.Spacing.base),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            ) {
                // Keys are offset plus a position within the tail, so no two keys in one list are
                // equal, which the LazyColumn requires.
                items(entries, key = { it.first }) { (_, line) ->
                    Text(
                        text = line,
                        style = MacType.caption.copy(fontFamily = FontFamily.Monospace),
                        color = colors.primaryText,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * Icon-only button. The title becomes its accessibility description because no text is drawn.
 */
@Composable
private fun ToolbarButton(
    glyph: ImageVector,
    title: String,
    tint: Color = Mac.colors.primaryText,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(MacTokens.Button.compactHeight)
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = title },
        contentAlignment = Alignment.Center,
    ) {
        MacGlyph(glyph, MacTokens.IconSize.base, tint = tint)
    }
}

private suspend fun scrollToBottom(
    entries: List<Pair<Int, String>>,
    listState: LazyListState,
    suppressScrollTracking: MutableState<Boolean>,
    animated: Boolean,
) {
    // On an empty list lastIndex is -1, so there is nothing to scroll to.
    if (entries.isEmpty()) return
    // The flag is raised around our own scroll so the isScrollInProgress collector does not read
    // it as the user scrolling and turn follow mode off.
    suppressScrollTracking.value = true
    try {
        if (animated) listState.animateScrollToItem(entries.lastIndex)
        else listState.scrollToItem(entries.lastIndex)
    } finally {
        suppressScrollTracking.value = false
    }
}
