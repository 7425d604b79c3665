package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.MediaServerServiceBase
import ai.zallavel.core.arr.ProwlarrAppLinker
import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacGlyphs
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

/**
 * The status has three states: true is online, false is offline, and null is unknown (no check
 * yet, or just disconnected).
 */
private fun getServerOnline(serverOnline: MutableState<Boolean?>): Boolean? {
    return serverOnline.value
}

private fun setServerOnline(serverOnline: MutableState<Boolean?>, value: Boolean?) {
    serverOnline.value = value
}

private fun getLatestArrConnection(latest: State<ArrCardConnection?>): ArrCardConnection? {
    return latest.value
}

/**
 * Re-checks the current Arr connection and stores the result in [serverOnline].
 * Does nothing while no connection is saved.
 */
internal suspend fun checkArrServiceStatus(
    service: MediaServerServiceBase,
    deps: ArrUiDeps,
    latest: State<ArrCardConnection?>,
    serverOnline: MutableState<Boolean?>,
) {
    // The connection is read from the State when the check runs, so a launched check uses
    // whichever connection is saved by then rather than one captured earlier.
    val current = getLatestArrConnection(latest) ?: return
    setServerOnline(
        serverOnline,
        arrServerOnline(service, current.id, current.serverURL, deps.settings.isDemoMode),
    )
}

/** Disconnects the Arr service and resets its status to unknown. */
private fun disconnectArrService(
    onDisconnect: (String) -> Unit,
    serverOnline: MutableState<Boolean?>,
    id: String,
) {
    onDisconnect(id)
    // Null means unknown rather than offline. It is reset after onDisconnect so the card shows no
    // status from the removed connection.
    setServerOnline(serverOnline, null)
}

private fun getProwlarrStatuses(
    statuses: State<Map<String, ProwlarrAppLinker.Status>>,
): Map<String, ProwlarrAppLinker.Status> {
    return statuses.value
}

private fun getLatestProwlarrConnection(latest: State<ProwlarrConnection?>): ProwlarrConnection? {
    return latest.value
}

/**
 * Re-checks the current Prowlarr connection and reports the result through
 * [onServerOnlineChange]. Does nothing while no connection is saved.
 */
internal suspend fun checkProwlarrStatus(
    onServerOnlineChange: (Boolean?) -> Unit,
    deps: ArrUiDeps,
    latest: State<ProwlarrConnection?>,
) {
    val current = getLatestProwlarrConnection(latest) ?: return
    onServerOnlineChange(
        arrServerOnline(deps.prowlarr, current.id, current.serverURL, deps.settings.isDemoMode),
    )
}

/** Removes the Prowlarr key and saved connection, and resets its status to unknown. */
private fun disconnectProwlarr(
    deps: ArrUiDeps,
    onServerOnlineChange: (Boolean?) -> Unit,
    current: ProwlarrConnection,
) {
    // The key is removed under the connection's own id before the saved connection is cleared,
    // then the status goes back to null (unknown).
    deps.prowlarr.deleteAPIKey(current.id)
    deps.connections.saveProwlarr(null)
    onServerOnlineChange(null)
}

private fun getHighlightAlpha(highlightAlpha: State<Float>): Float {
    return highlightAlpha.value
}

/**
 * Row content of the Prowlarr gap notice: a missing Prowlarr gets a warning and a
 * set-up prompt, an unreachable one gets an error and a link to its card.
 */
@Composable
private fun RowScope.ProwlarrGapNoticeContent(
    missing: Boolean,
    service: String,
    onShowProwlarr: () -> Unit,
) {
    // The same glyph is used for both cases. Only the style tells a missing Prowlarr (warning)
    // from an unresponsive one (error).
    IntegrationLeadIcon(
        MacGlyphs.exclamationTriangleFill,
        if (missing) IntegrationLeadIconStyle.Warning else IntegrationLeadIconStyle.Error,
    )
    IntegrationIdentBlock(
        if (missing) "$service has no sources yet" else "Prowlarr isn't responding",
        if (missing) "It gets them from Prowlarr, set up below." else "$service has no sources until it's back.",
        Modifier.weight(1f),
    )
    IntegrationCompactButton(
        onShowProwlarr,
        if (missing) "Set up Prowlarr" else "View Prowlarr",
        IntegrationGlyphs.arrowDown,
    )
}

@Composable
private fun RadarrSettingsContent(deps: ArrUiDeps, navigator: SettingsPaneNavigator) {
    RadarrSettingsPage(deps, navigator)
}

private fun disconnectRadarr(deps: ArrUiDeps, id: String) {
    // Deletes the stored key for this id, then clears the saved Radarr connection.
    deps.radarr.deleteAPIKey(id)
    deps.connections.saveRadarr(null)
}

@Composable
private fun SonarrSettingsContent(deps: ArrUiDeps, navigator: SettingsPaneNavigator) {
    SonarrSettingsPage(deps, navigator)
}

private fun disconnectSonarr(deps: ArrUiDeps, id: String) {
    deps.sonarr.deleteAPIKey(id)
    deps.connections.saveSonarr(null)
}

@Composable
private fun ArrServiceCardBadge(badgeState: ArrBadgeState, copy: ArrCardCopy) {
    ArrBadge(badgeState, copy.service)
}

private fun onArrServiceCardDisconnect(
    connection: ArrCardConnection,
    onDisconnect: (String) -> Unit,
    serverOnline: MutableState<Boolean?>,
) {
    disconnectArrService(onDisconnect, serverOnline, connection.id)
}
