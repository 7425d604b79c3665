package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SonarrService

/**
 * apply comes first here but is passed last to sonarrConnectPageCommit. The other arguments keep
 * their order.
 */
internal suspend fun commitSonarrConnection(
    apply: Boolean,
    state: ConnectFormState,
    existingConnection: SonarrConnection?,
    service: SonarrService,
    deps: ArrUiDeps,
    onConnected: (() -> Unit)?,
    onDismiss: () -> Unit,
) = sonarrConnectPageCommit(
    state,
    existingConnection,
    service,
    deps,
    onConnected,
    onDismiss,
    apply,
)
