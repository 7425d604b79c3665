package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.RadarrService

/**
 * apply comes first here but is passed last to radarrConnectPageCommit. The other arguments keep
 * their order.
 */
internal suspend fun commitRadarrConnection(
    apply: Boolean,
    state: ConnectFormState,
    existingConnection: RadarrConnection?,
    service: RadarrService,
    deps: ArrUiDeps,
    onConnected: (() -> Unit)?,
    onDismiss: () -> Unit,
) = radarrConnectPageCommit(
    state,
    existingConnection,
    service,
    deps,
    onConnected,
    onDismiss,
    apply,
)
