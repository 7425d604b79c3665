package ai.zallavel.desktop.household

import ai.zallavel.core.household.HouseholdActions
import ai.zallavel.core.household.PlexInviter
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.net.PendingInvite
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val ADD_MEMBER_TITLE = "Add Member"

/**
 * Push the multi-step add-member pane ([ADD_MEMBER_TITLE]) onto the settings sidebar stack. The
 * [onFinish] callback fires with the [PendingInvite] (or null if the user cancelled) after pop.
 */
fun SettingsPaneNavigator.pushAddMember(
    model: HouseholdModel,
    actions: HouseholdActions,
    mediaServer: ActiveMediaServer,
    plex: PlexInviter,
    onFinish: (PendingInvite?) -> Unit,
) {
    // Guards against finishing the wizard more than once.
    var finished = false
    // Each push gets its own finished flag, shared by every recomposition of this page.
    push(
        SettingsPage(title = ADD_MEMBER_TITLE) {
            AddMemberWizard(
                model = model,
                actions = actions,
                mediaServer = mediaServer,
                plex = plex,
                onFinish = { invite ->
                    if (!finished) {
                        // Set before pop() so a second call, such as the done-step timer after a
                        // Done click, is ignored and onFinish runs at most once.
                        finished = true
                        pop()
                        onFinish(invite)
                    }
                },
            )
        },
    )
}

@Composable
private fun AddMemberWizard(
    model: HouseholdModel,
    actions: HouseholdActions,
    mediaServer: ActiveMediaServer,
    plex: PlexInviter,
    onFinish: (PendingInvite?) -> Unit,
) {
    // Remembered without keys, so new model, actions, plex or mediaServer arguments do not rebuild
    // the state mid-wizard.
    val wizard = remember { AddMemberWizardState(model, actions, plex, mediaServer) }
    val scope = rememberCoroutineScope()
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // On the done step, close at once while the window is unfocused; otherwise close after two
    // minutes.
    LaunchedEffect(wizard.isOnDoneStep, windowFocused) {
        if (!wizard.isOnDoneStep) return@LaunchedEffect
        if (!windowFocused) {
            // Backgrounded — close immediately.
            onFinish(wizard.createdInvite)
            return@LaunchedEffect
        }
        // 120_000 ms is two minutes. A focus change restarts this effect: losing focus closes at
        // once, and regaining it starts the full delay again.
        delay(120_000)
        onFinish(wizard.createdInvite)
    }

    // Anchor the wizard at the top of the pane; the page Box uses Alignment.TopStart so each
    // step starts at the same offset.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier.widthIn(max = MacTokens.Modal.mediumWidth).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ProgressDots(
                current = wizard.currentPage,
                total = wizard.totalPages,
                modifier = Modifier.padding(top = MacTokens.Spacing.xl),
            )
            Box(
                modifier = Modifier.padding(top = MacTokens.Spacing.xl),
                contentAlignment = Alignment.TopStart,
            ) {
                // The first matching branch wins, and any page not matched shows DoneStep.
                when {
                    wizard.currentPage == 0 -> NameStep(wizard)
                    // Plex is checked before Jellyfin, so when both are available the server page
                    // shows the Plex email step.
                    wizard.currentPage == wizard.serverPageIndex && wizard.plexAvailable -> PlexEmailStep(wizard)
                    wizard.currentPage == wizard.serverPageIndex && wizard.jellyfinActive -> JellyfinStep(wizard)
                    wizard.currentPage == wizard.confirmPageIndex -> ConfirmationStep(wizard)
                    else -> DoneStep(wizard)
                }
            }
            BottomButtons(
                wizard = wizard,
                onCancel = { onFinish(null) },
                onDone = { onFinish(wizard.createdInvite) },
                onAdd = { scope.launch { runAddMember(wizard) } },
                modifier = Modifier.padding(top = MacTokens.Spacing.xl),
            )
        }
    }
}
