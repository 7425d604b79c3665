package ai.zallavel.desktop.lists

import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.core.household.TierCapability
import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedMediaType
import ai.zallavel.desktop.components.OrgoInlineErrorRow
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.plan.planIncludes
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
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
    val rowFailures = remember { mutableStateMapOf<String, String>() }
    // Maps list id to whether it is refreshing; a missing entry counts as not refreshing.
    val refreshing = remember { mutableStateMapOf<String, Boolean>() }
    var pendingDelete by remember { mutableStateOf<CuratedList?>(null) }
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
                    openSearch(deps, navigator, SearchHandoff(kind = HandoffKind.DiscoverList))
                }
            }
        }
        if (!allowsLists) {
            SettingsCard {
                PlanUpgradeFooter(
                    plan = null,
                    feature = "Curated Lists",
                    message =
                        "Start your 14-day free trial to pull lists from Trakt, IMDb, " +
                            "Letterboxd, or anything with a share link.",
                    icon = "list.bullet.rectangle",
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
                        EmptySectionMessage("No lists yet")
                        SolidButton(label = "Make Your First List from Filters", onClick = { openSearch(deps, navigator, SearchHandoff(kind = HandoffKind.DiscoverList)) }, leading = MacGlyphs.magnifyingGlass)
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
                        ofKind.forEach { list ->
                        ListSettingsRow(list, store, refreshing[list.id] == true, rowFailures[list.id]) {
                            openListEditor(deps, navigator, id = list.id)
                        }
                        ThinInsetDivider()
                        }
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
            confirmLabel = "Delete List",
            isDestructive = true,
            onConfirm = {
                rowFailures.remove(target.id)
                scope.launch {
                    // The failure is keyed by list id, so only that row shows the message.
                    store.delete(target.id).onFailure { rowFailures[target.id] = it.desktopErrorMessage() }
                }
                pendingDelete = null
            },
            onDismiss = { pendingDelete = null },
        )
    }
}
