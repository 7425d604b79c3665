package ai.zallavel.desktop.pipeline

import ai.zallavel.core.pipeline.polling.StatusPollingService
import ai.zallavel.core.pipeline.polling.keepAllProtectedItems
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.integrations.IntegrationGlyphs
import ai.zallavel.desktop.onboarding.OnboardingSignal
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

@Composable
fun LibrarySyncReviewSheet(
    polling: StatusPollingService,
    protectedItemCount: Int,
    onClose: () -> Unit,
) {
    // rememberSaveable keeps the sheet on the progress view once a restore starts. Nothing here
    // sets it back to false, so the choices never reappear for this sheet.
    var isRestoring by rememberSaveable { mutableStateOf(false) }
    if (isRestoring) {
        LibrarySyncRestoreProgress(polling = polling, onClose = onClose)
        return
    }
    LibrarySyncChoices(
        polling = polling,
        count = protectedItemCount,
        onClose = onClose,
        onRestore = {
            isRestoring = true
            DesktopGraph.services.scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // UNDISPATCHED runs restoreItems on this thread up to its first suspension before
                // the click returns, so any state it sets that early is already in place when the
                // progress view first composes. That view treats "not restoring, no errors" as
                // success. The app-wide scope keeps the restore running after this sheet leaves
                // composition, which would cancel a composition scope.
                polling.restoreItems()
            }
        },
    )
}

@Composable
private fun LibrarySyncChoices(
    polling: StatusPollingService,
    count: Int,
    onClose: () -> Unit,
    onRestore: () -> Unit,
) {
    val c = Mac.colors
    // Shared by the button and the Enter key. It is remembered on onClose and polling so onKey's
    // keys change only when those do.
    val keepAll = remember(onClose, polling) {
        {
            onClose()
            polling.keepAllProtectedItems()
        }
    }
    val focusRequester = remember { FocusRequester() }
    // requestFocus throws if the requester is not attached yet, and runCatching keeps a failed
    // attempt from crashing the sheet. Focus is what lets the key handler receive Escape and
    // Enter.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    // Escape cancels, Enter keeps all items.
    val onKey = remember(onClose, keepAll) {
        { keyEvent: KeyEvent ->
            when {
                // Only key-down acts, so one press fires once and not again on key-up. Returning
                // true consumes the event.
                keyEvent.type != KeyEventType.KeyDown -> false
                keyEvent.key == Key.Escape -> { onClose(); true }
                keyEvent.key == Key.Enter -> { keepAll(); true }
                else -> false
            }
        }
    }

    // focusRequester comes before focusable so it targets this column. onPreviewKeyEvent here sees
    // keys before the buttons inside do.
    Column(
        modifier = Modifier
            .width(MacTokens.Modal.confirmWidth)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent(onKey)
            .padding(MacTokens.Modal.padding),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "Library Sync Protection",
                color = c.primaryText,
                style = MacType.title2Semibold,
                modifier = Modifier.semantics { heading() },
            )
            // A count of 1 gives "1 synced item is"; any other value, including 0, gives "items
            // are".
            Text(
                text = "$count synced ${if (count == 1) "item is" else "items are"} in your requests but not on your servers.",
                color = c.secondaryText,
                style = MacType.body,
            )
            Text(
                text = "This can happen on a new PC before Radarr and Sonarr are restored, or after a server reset.",
                color = c.tertiaryText,
                style = MacType.callout,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md), modifier = Modifier.fillMaxWidth()) {
            SolidButton(
                label = "Keep All Items",
                onClick = keepAll,
                kind = SolidButtonKind.Prominent,
                modifier = Modifier.fillMaxWidth(),
            )
            SolidButton(
                label = "Restore to Servers",
                onClick = onRestore,
                modifier = Modifier.fillMaxWidth(),
            )
            // Closes first, then removes on the app-wide scope so the work is not cancelled when
            // the sheet leaves composition.
            SolidButton(
                label = "Remove Stale Items",
                onClick = {
                    onClose()
                    DesktopGraph.services.scope.launch {
                        polling.removeStaleItems()
                    }
                },
                kind = SolidButtonKind.DestructiveTinted,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Spacer(modifier = Modifier.weight(1f))
            SolidButton(label = "Cancel", onClick = onClose)
        }
    }
}

@Composable
private fun LibrarySyncRestoreProgress(polling: StatusPollingService, onClose: () -> Unit) {
    val c = Mac.colors
    val isRestoring by polling.isRestoringToServersFlow.collectAsState()
    val progress by polling.restoreProgressFlow.collectAsState()
    val errors by polling.restoreErrorsFlow.collectAsState()
    Column(
        modifier = Modifier
            .width(MacTokens.Dimension.d400)
            .padding(MacTokens.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Branch order matters: an active restore wins over errors, and anything else shows
        // success, including a sheet opened when no restore has run.
        when {
            isRestoring -> {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = MacTokens.Spacing.sm),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                ) {
                    Text(
                        text = "Restoring Items to Servers...",
                        color = c.primaryText,
                        style = MacType.body.copy(fontWeight = FontWeight.Bold),
                    )
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = c.accent,
                        trackColor = c.wash(0.10f),
                    )
                }
                // progress is read as a 0..1 fraction and truncated, not rounded: 0.456 shows "45%
                // complete".
                Text("${(progress * 100).toInt()}% complete", color = c.secondaryText, style = MacType.caption)
            }
            errors.isNotEmpty() -> {
                MacGlyph(MacGlyphs.exclamationTriangleFill, MacTokens.IconSize.xlPlus, OnboardingSignal.Orange.text(c))
                Text("Restore completed with errors", color = c.primaryText, style = MacType.body.copy(fontWeight = FontWeight.Bold))
                // The capped height plus scrolling keeps a long error list from stretching the
                // sheet.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = MacTokens.Dimension.cardHeightCompact)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                ) {
                    for (entry in errors) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                entry.item.title,
                                color = c.primaryText,
                                style = MacType.subheadline.copy(fontWeight = FontWeight.Medium),
                            )
                            Spacer(Modifier.weight(1f))
                            // maxLines = 2 keeps a long error message from growing its row without
                            // bound.
                            Text(
                                entry.error,
                                color = OnboardingSignal.Red.text(c),
                                style = MacType.caption,
                                maxLines = 2,
                            )
                        }
                    }
                }
                SolidButton("Done", onClose, kind = SolidButtonKind.Prominent)
            }
            else -> {
                MacGlyph(IntegrationGlyphs.checkmarkCircleFill, MacTokens.IconSize.xlPlus, OnboardingSignal.Green.text(c))
                Text("All items restored successfully!", color = c.primaryText, style = MacType.body.copy(fontWeight = FontWeight.Bold))
                SolidButton("Done", onClose, kind = SolidButtonKind.Prominent)
            }
        }
    }
}
