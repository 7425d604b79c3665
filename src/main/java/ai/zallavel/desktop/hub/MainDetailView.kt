package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.ProcessingState
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.settings.animePreferenceIsDubbed
import ai.zallavel.desktop.shell.SettingsCategory
import ai.zallavel.desktop.shell.ShellModel
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the top bar and the popover above the results area.
 */
private const val TOP_LAYER = 10f

/** The whole live Main Detail: top bar, drop-target results, all overlays + keyboard. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MainDetailView(
    model: ShellModel,
    coordinator: RenamerCoordinator,
    settings: SettingsStore,
    pipeline: HubPipelineSeam?,
) {
    val scope = rememberCoroutineScope()
    val hub = rememberHubSettings(settings)
    val passedGrace = rememberStartupGrace()
    val offline = rememberOfflinePill(pipeline, hub, passedGrace)
    val isScanning = pipeline?.isScanning?.collectAsState()?.value ?: false

    val processing by coordinator.processing.collectAsState()
    val beforeAfter by coordinator.beforeAfter.collectAsState()
    val filter by coordinator.activeMediaTypeFilter.collectAsState()
    val targeted by coordinator.isDragTargeted.collectAsState()
    val isExpanding by coordinator.isExpandingFolders.collectAsState()
    val expanded by coordinator.expandedFileCount.collectAsState()
    val awaitingRetry by coordinator.isAwaitingRetry.collectAsState()
    val retrySeconds by coordinator.retryCountdownSeconds.collectAsState()
    val importing by coordinator.isShowingFileImporter.collectAsState()
    val rematch by coordinator.itemIndexToRematch.collectAsState()
    val manualMatch by coordinator.itemIndexToManuallyMatch.collectAsState()
    val results by coordinator.results.collectAsState()
    val lastUserAction by coordinator.lastUserActionDate.collectAsState()
    val completed by coordinator.sessionCompletedCount.collectAsState()
    val trashed by coordinator.sessionTrashedCount.collectAsState()

    var searchText by remember { mutableStateOf("") }
    var searchFocused by remember { mutableStateOf(false) }
    var filterExpanded by remember { mutableStateOf(false) }
    val rootFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }

    // One drop target per coordinator, kept across recompositions.
    val dropTarget = remember(coordinator) { HubDropTarget(coordinator) }
    val status = StatusInputs(
        processing = processing, counts = ItemCounts.of(beforeAfter),
        total = beforeAfter.size, hasUserAction = lastUserAction != null,
        sessionCompleted = completed, sessionTrashed = trashed,
    )

    // Focuses the root on first composition so shortcuts work without a click.
    LaunchedEffect(Unit) { rootFocus.requestFocus() }
    LaunchedEffect(importing) {
        // The flag is a one-shot trigger, so it is cleared before the chooser opens. A later ⌘O
        // then turns it from false to true again and relaunches this effect. While it is false the
        // effect returns at once.
        if (!importing) return@LaunchedEffect
        coordinator.isShowingFileImporter.value = false
        val files = chooseImportFiles()
        if (files.isNotEmpty()) coordinator.add(files)
    }

    // Moving focus back to the root takes it away from the search field, which turns hub shortcuts
    // back on. It also closes the filter popover.
    val dismiss = { rootFocus.requestFocus(); filterExpanded = false }
    Box(
        Modifier.fillMaxSize()
            .focusRequester(rootFocus).focusable()
            // While a match sheet is open its keys (⌫ in its search field) stay with it.
            .onPreviewKeyEvent { if (!searchFocused && rematch == null && manualMatch == null) handleHubShortcut(it, coordinator, hub, scope) else false }
            .pointerInput(Unit) { detectTapGestures { dismiss() } },
    ) {
        Column(Modifier.fillMaxSize()) {
            TopBarView(
                status = status, offlinePill = offline, isScanning = isScanning,
                searchText = searchText, onSearchTextChange = { searchText = it },
                searchFocus = searchFocus, onSearchFocusChange = { searchFocused = it },
                hasActiveFilter = filter != null, onToggleFilter = { filterExpanded = !filterExpanded },
                onOpenIntegrations = { model.openSettings(SettingsCategory.Integrations) },
                modifier = Modifier.fillMaxWidth()
                    .padding(start = MacTokens.Spacing.base, top = MacTokens.Spacing.xs, end = MacTokens.Spacing.base)
                    .zIndex(TOP_LAYER),
            )
            Box(
                Modifier.weight(1f).fillMaxWidth()
                    .dragAndDropTarget(shouldStartDragAndDrop = { it.dragData() is DragData.FilesList }, target = dropTarget),
            ) {
                ResultsAreaView(coordinator, searchText, hub, { model.openSettings() }, dismiss, Modifier.fillMaxSize())
                // Drawn after the results so that it sits on top when there are no rows.
                if (beforeAfter.isEmpty()) WelcomeView()
            }
        }

        // ── Filter popover ──
        AnimatedVisibility(
            visible = filterExpanded,
            modifier = Modifier.align(Alignment.TopEnd)
                .padding(top = MacTokens.Spacing.xs + MacTokens.Spacing.xxxxl,
                         end = MacTokens.Spacing.base + MacTokens.Spacing.md)
                .zIndex(TOP_LAYER),
            enter = scaleIn(HubTokens.Motion.filterToggle(), initialScale = 0.8f, transformOrigin = TransformOrigin(1f, 0f)) + fadeIn(HubTokens.Motion.filterToggle()),
            exit = scaleOut(HubTokens.Motion.filterToggle(), targetScale = 0.8f, transformOrigin = TransformOrigin(1f, 0f)) + fadeOut(HubTokens.Motion.filterToggle()),
        ) {
            FilterMenuOverlay(
                totalCount = beforeAfter.size,
                countFor = { t -> beforeAfter.count { it.mediaType == t } },
                active = filter, onSelect = { coordinator.activeMediaTypeFilter.value = it; filterExpanded = false },
            )
        }

        // ── Scanning-folders pill ──
        AnimatedVisibility(
            visible = isExpanding,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = MacTokens.Spacing.xl),
            enter = slideInVertically(tween(300)) { it } + fadeIn(tween(300)),
            exit = slideOutVertically(tween(300)) { it } + fadeOut(tween(300)),
        ) { ScanningFoldersPill(expanded) }

        // ── Retry banner ──
        AnimatedVisibility(
            visible = awaitingRetry,
            modifier = Modifier.align(Alignment.BottomCenter)
                .padding(start = MacTokens.Spacing.base, end = MacTokens.Spacing.base,
                         bottom = HubTokens.Dimension.floatingButtonClearance),
            enter = slideInVertically(HubTokens.Motion.banner()) { it } + fadeIn(HubTokens.Motion.banner()),
            exit = slideOutVertically(HubTokens.Motion.banner()) { it } + fadeOut(HubTokens.Motion.banner()),
        ) {
            // The countdown is cancelled first, then the retry runs at once.
            RetryBannerView(
                countdownSeconds = retrySeconds,
                onRetryNow = { coordinator.cancelRetry(); scope.launch { coordinator.retryServiceUnavailableItems() } },
                onCancel = { coordinator.cancelRetry() },
            )
        }

        // ── Drag preview ──
        AnimatedVisibility(targeted, enter = fadeIn(), exit = fadeOut()) {
            DragPreviewOverlay(hub.autoApplyRenames)
        }

        // ── Rematch + Manual-match sheets ──
        rematch?.let { idx ->
            results.getOrNull(idx.id)?.getOrNull()?.let { res ->
                RematchView(
                    alternatives = res.alternativeResults,
                    onSelect = { tmdb -> scope.launch { coordinator.acceptRematch(idx.id, tmdb) } },
                    onCancel = { coordinator.itemIndexToRematch.value = null },
                )
            }
        }
        manualMatch?.let { mm ->
            ManualMatchView(
                coordinator = coordinator, info = mm,
                onSelect = { tmdb, parsed -> scope.launch { acceptManualMatchItem(coordinator, mm, parsed, tmdb) } },
                onCancel = { coordinator.itemIndexToManuallyMatch.value = null },
            )
        }
    }
}

/** Opens a files-and-folders chooser; returns the picked entries, or an empty list when cancelled. */
private fun chooseImportFiles(): List<File> {
    val chooser = JFileChooser().apply {
        // Files and folders can be picked together, several at once.
        fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES; isMultiSelectionEnabled = true
    }
    // With a null parent, Swing shows the dialog without an owner window. Cancel or close returns
    // an empty list, which the caller ignores.
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFiles.toList() else emptyList()
}


@Composable
private fun rememberHubSettings(settings: SettingsStore): HubSettings {
    val rev by settings.revision.collectAsState()
    // Rebuilt only when the store's revision changes. Settings are read straight from the store,
    // so a change that does not bump the revision is not picked up here.
    return remember(rev) {
        // Read once so that hasSonarr and the anime preference come from the same value.
        val sj = settings.sonarrConnectionJson
        HubSettings(
            autoApplyRenames = settings.autoApplyRenames,
            showLabelsInToolbar = settings.showLabelsInToolbar,
            isDemoMode = settings.isDemoMode,
            hasRadarr = settings.radarrConnectionJson != null,
            hasSonarr = sj != null,
            preferredLanguageForBadges = if (animePreferenceIsDubbed(sj)) settings.preferredAudioLanguage else null,
        )
    }
}

/** Offline pill: internet first, then the configured integrations that are down. */
@Composable
private fun rememberOfflinePill(pipeline: HubPipelineSeam?, hub: HubSettings, passedGrace: Boolean): OfflinePill? {
    if (pipeline == null) return null
    // All pipeline flows are collected before the visibility checks below. That keeps the set of
    // composable calls the same on every recomposition while a pipeline exists.
    val received by pipeline.hasReceivedInitialStatus.collectAsState()
    val internet by pipeline.isConnected.collectAsState()
    val radarrCfg by pipeline.radarrOnline.collectAsState()
    val sonarrCfg by pipeline.sonarrOnline.collectAsState()
    val radarrReach by pipeline.radarrReachable.collectAsState()
    val sonarrReach by pipeline.sonarrReachable.collectAsState()
    // No pill in demo mode, during the startup grace period, or before the first status report
    // arrives.
    if (hub.isDemoMode || !passedGrace || !received) return null
    return when {
        // Losing the internet outranks everything, so integration status is not reported while
        // offline.
        !internet -> OfflinePill("Internet connection required for renaming", isInternet = true)
        !hub.hasRadarr && !hub.hasSonarr -> null
        else -> {
            val down = buildList {
                // A configured integration counts as down if it is either offline or unreachable.
                // Unconfigured integrations are never listed.
                if (hub.hasRadarr && (!radarrCfg || !radarrReach)) add("Radarr")
                if (hub.hasSonarr && (!sonarrCfg || !sonarrReach)) add("Sonarr")
            }
            // For example, with both Radarr and Sonarr down the pill reads "Multiple integrations
            // offline", not two names.
            when (down.size) {
                0 -> null
                1 -> OfflinePill("${down.first()} offline", isInternet = false)
                else -> OfflinePill("Multiple integrations offline", isInternet = false)
            }
        }
    }
}

/** Hub keyboard: ⌘O ⌘K ⌘Z ⇧⌘Z ⇧⌘M ⌘R ⌫/⌦. */
private fun handleHubShortcut(
    event: KeyEvent,
    coordinator: RenamerCoordinator,
    hub: HubSettings,
    scope: CoroutineScope,
): Boolean {
    // Only KeyDown acts, so a single press does not fire again on release.
    if (event.type != KeyEventType.KeyDown) return false
    // Either Meta or Ctrl counts as the command modifier, so the same shortcuts work with either
    // key.
    val cmd = event.isMetaPressed || event.isCtrlPressed
    val shift = event.isShiftPressed
    val hasItems = coordinator.beforeAfter.value.isNotEmpty()
    return when {
        // Without a modifier only Delete or Backspace is handled, and only with a selection. Every
        // other key returns false and goes on to the focused child.
        !cmd -> {
            if ((event.key == Key.Delete || event.key == Key.Backspace) && !shift &&
                coordinator.selectedIndices.value.isNotEmpty()
            ) { deleteSelected(coordinator); true } else false
        }
        event.key == Key.O && !shift -> { coordinator.isShowingFileImporter.value = true; true }
        // With no items the key is not consumed. The same holds for undo, redo, manual match and
        // rename when their guards fail.
        event.key == Key.K && !shift && hasItems -> { coordinator.clear(); true }
        event.key == Key.Z && !shift && coordinator.history.records.value.isNotEmpty() ->
            { scope.launch { coordinator.undoLast() }; true }
        // ⌘⇧Z redoes the last undone record.
        event.key == Key.Z && shift && coordinator.history.undoneRecords.value.isNotEmpty() ->
            { scope.launch { coordinator.redo() }; true }
        event.key == Key.M && shift && coordinator.manualMatchableIndex != null ->
            { coordinator.userInitiatedManualMatch(); true }
        // Manual rename is unavailable while renames are applied automatically.
        event.key == Key.R && !shift && !hub.autoApplyRenames && canRename(coordinator) ->
            { scope.launch { renameSelectedOrReady(coordinator) }; true }
        else -> false
    }
}

/** Renaming needs items plus either a selection or at least one ready row. */
private fun canRename(coordinator: RenamerCoordinator): Boolean {
    val rows = coordinator.beforeAfter.value
    if (rows.isEmpty()) return false
    // Any selection is enough, even if none of the selected rows is ready.
    if (coordinator.selectedIndices.value.isNotEmpty()) return true
    return rows.any { it.state == ProcessingState.ready }
}
