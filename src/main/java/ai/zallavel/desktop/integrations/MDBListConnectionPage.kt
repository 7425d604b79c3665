/*
 * Runs the MDBList connection form over one MDBListPageState. Testing, from the button or a key
 * press in the key field, launches testAndFetchMdbLists in the composition's scope. The page then
 * recomposes from the state it fills in: the result banner, the list selection and the sync
 * settings. Save passes the service and onDone to state.saveConnection.
 */
package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.launch

/**
 * Settings → MDBList: test an API key and fetch the user's lists, pick the lists to sync, set
 * automatic sync and its interval, then save the key and the connection record. [onDone] runs
 * after a save and on Cancel.
 */
@Composable
fun MDBListConnectionPage(media: MediaServices, existing: MDBListConnection?, onDone: () -> Unit) {
    val service = media.mdblist
    // Keyed on existing?.id, so a new connection and each saved one get their own state, while
    // recompositions of the same connection keep the user's edits.
    val state = remember(existing?.id) { MDBListPageState(existing) }
    val scope = rememberCoroutineScope()
    // This guard repeats the button's enabled check, so a key press cannot start a test with an
    // empty key or while one is running.
    val test: () -> Unit = {
        if (state.apiKey.isNotEmpty() && !state.isTesting) scope.launch { testAndFetchMdbLists(state, service) }
    }

    // A saved connection reads its stored key back, so the lists can be fetched again without
    // pasting it.
    LaunchedEffect(state) {
        // The effect runs once per state. It reads the key only when the field is empty, and a
        // failed read is dropped through runCatching, leaving the field as it was.
        if (existing != null && state.apiKey.isEmpty()) {
            runCatching { service.getApiKey(existing.id) }.getOrNull()?.let { state.apiKey = it }
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        MDBListFieldLabel("API Key")
        // The preview handler sees key events before the field does, and is given the same test
        // lambda as the button.
        Box(Modifier.onPreviewKeyEvent(MDBListKeySubmit(test))) {
            ArrTextField(
                value = state.apiKey,
                onValueChange = {
                    state.apiKey = it
                    state.highlightApiKeyField = false
                },
                placeholder = "Your MDBList API key",
                secure = true,
                isError = state.highlightApiKeyField,
                accessibilityLabel = "Your MDBList API key",
            )
        }
        MDBListInfoLine("Find your API key on mdblist.com under Preferences → API Access.")
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SolidButton(
                label = "Test Connection",
                onClick = test,
                size = SolidButtonSize.Compact,
                enabled = state.apiKey.isNotEmpty() && !state.isTesting,
            )
            if (state.isTesting) MDBListLoadingLine("Testing…")
        }
        // The result carries its kind as a "success:" or "error:" prefix.
        state.testResult?.let { result ->
            val success = result.startsWith("success:")
            // "error:Invalid key" gives success false with "Invalid key". A result with neither
            // prefix also counts as an error, and without a colon substringAfter returns the whole
            // string.
            MDBListResultBanner(success, result.substringAfter(':'))
        }

        // The lists and sync settings stay hidden until a test has marked the state connected.
        if (state.isConnected) {
            MDBListFieldLabel("Lists")
            when {
                state.isFetchingLists -> MDBListLoadingLine("Loading your lists…")
                // An empty list shows the hint both before any fetch and when a fetch returns no
                // lists.
                state.availableLists.isEmpty() -> MDBListFormHint("Test the connection to load your lists.")
                else -> {
                    val lists = state.availableLists
                    // With 3 of 5 lists selected, both Select All and Deselect All are offered.
                    // The count text uses resolvedListCount, not the size of the selected set.
                    MDBListSelectionBar(
                        canSelectAll = state.selectedListIds.size < lists.size,
                        canDeselectAll = state.selectedListIds.isNotEmpty(),
                        noneSelected = state.selectedListIds.isEmpty(),
                        countText = "${state.resolvedListCount} of ${lists.size} lists",
                        onSelectAll = { state.selectedListIds = lists.map { it.id }.toSet() },
                        onDeselectAll = { state.selectedListIds = emptySet() },
                    )
                    lists.forEach { list ->
                        val selected = list.id in state.selectedListIds
                        // The toggle uses the selected value captured in this composition and
                        // assigns a new set, so the change triggers a recomposition. A list with
                        // an itemCount of 1 reads "1 item".
                        MDBListSelectableRow(
                            name = list.name.swiftCapitalized(),
                            tag = null,
                            itemsText = "${list.itemCount} ${if (list.itemCount == 1) "item" else "items"}",
                            selected = selected,
                            onToggle = {
                                state.selectedListIds =
                                    if (selected) state.selectedListIds - list.id else state.selectedListIds + list.id
                            },
                        )
                    }
                }
            }

            MDBListFieldLabel("Sync")
            MDBListToggleRow(
                title = "Sync automatically",
                description = "Adds new titles from the selected lists to Radarr and Sonarr.",
                descriptionStyle = MacType.caption,
                checked = state.syncEnabled,
                onCheckedChange = { state.syncEnabled = it },
            )
            if (state.syncEnabled) {
                // Unlike ArrPickerRow, a saved interval that is not in SUPPORTED_SYNC_INTERVALS is
                // not added to the options.
                MDBListPickerRow(
                    title = "Sync every",
                    description = "How often the lists are checked for new titles.",
                    options = MDBListConnection.SUPPORTED_SYNC_INTERVALS.map { it to mdbFormatSyncInterval(it) },
                    selected = state.syncIntervalMinutes,
                    onSelect = { state.syncIntervalMinutes = it },
                )
            }
        }

        MDBListFormFooter {
            // Cancel calls onDone directly and saves nothing.
            SolidButton(label = "Cancel", onClick = onDone)
            // Save needs a connected state and a key, and stays off during a test, so it cannot
            // overlap one.
            IntegrationPrimaryButton(
                title = "Save Connection",
                onClick = { state.saveConnection(service, onDone) },
                enabled = state.isConnected && state.apiKey.isNotEmpty() && !state.isTesting,
            )
        }
    }
}
