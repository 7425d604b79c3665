package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.jellyfin.JellyfinConnection
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Runs the switch with the report from the prepared phase.
private fun confirmSwitchAlt(
    current: SwitchPhase,
    scope: CoroutineScope,
    phase: MutableState<SwitchPhase>,
    media: MediaServices,
    connection: JellyfinConnection,
) {
          // current must be SwitchPhase.Prepared; any other phase makes the cast throw
          // ClassCastException, so the switch never starts.
          switchNow(scope, phase, media, connection, (current as SwitchPhase.Prepared).report)
        }

// Starts preparing the switch and closes the confirmation.
private fun prepareAndCloseAlt(
    onConfirmingChange: (Boolean) -> Unit,
    connection: JellyfinConnection,
    scope: CoroutineScope,
    phase: MutableState<SwitchPhase>,
    media: MediaServices,
) {
          prepare(connection, scope, phase, media)
          onConfirmingChange(false)
        }
