package ai.zallavel.desktop.integrations

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.jellyfin.JellyfinClient
import ai.zallavel.core.media.jellyfin.JellyfinConnection
import ai.zallavel.core.media.jellyfin.JellyfinLinkState
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun JellyfinIntegrationCard(media: MediaServices, navigator: SettingsPaneNavigator, config: JellyfinConfig) {
    var result by remember { mutableStateOf<JellyfinSettingsCheck>(JellyfinSettingsCheck.Checking) }
    // The card's own classified link state, kept apart from the check result.
    var link by remember { mutableStateOf<JellyfinLinkState>(JellyfinLinkState.Checking) }
    var reloadToken by remember { mutableIntStateOf(0) }
    // Who is signed in here, refreshed whenever the connections change.
    val connection by produceState<JellyfinConnection?>(
        initialValue = media.jellyfinConnections.current,
        media,
    ) {
        // The change signal carries no data; the current connection is re-read each time.
        media.jellyfinConnections.didChange.collect {
            value = media.jellyfinConnections.current
        }
    }
    val libraryStatus by media.jellyfinLibrary.status.collectAsState()
    val isHouseholdOwner = media.household.isHouseholdOwner()

    val serverKey = config.baseUrl + config.serverId

    // Restarts whenever the server key changes or reloadToken is bumped by Retry or a finished
    // sign-in; the previous run is cancelled.
    LaunchedEffect(serverKey, reloadToken) {
        // Reset both states first so a stale result from the previous server or attempt isn't
        // shown while the new check runs.
        result = JellyfinSettingsCheck.Checking
        link = JellyfinLinkState.Checking
        val client = JellyfinClient(
            config.baseUrl, config.serverId, media.mediaHttp, media.jellyfinKeychain,
        )
        try {
            val report = client.readOnlyReport()
            result = JellyfinSettingsCheck.Done(report)
            link = JellyfinLinkState.Connected
            // A report that isn't read-only still counts as connected; it is only logged.
            if (!report.isReadOnly) {
                AppLogger.warning(
                    "Jellyfin library settings would write beside the media: " +
                        report.summary,
                )
            }
        } catch (e: Exception) {
            // Runs before any state is written, so an exception from this run being cancelled (key
            // change, retry, card leaving) is not shown as a failed check.
            jellyfinRethrowIfCancelled(e)
            // The shown text is the described cause; the link state classifies
            // from the raw cause.
            result = JellyfinSettingsCheck.Failed(e.jellyfinDescribed)
            link = JellyfinLinkState.classify(e)
        }
    }

    JellyfinInUseCardContent(
        media = media,
        cfg = config,
        userName = connection?.userName,
        isHouseholdOwner = isHouseholdOwner,
        link = link,
        result = result,
        library = libraryStatus,
        onRetry = { reloadToken++ },
        onSignIn = { navigator.push(JellyfinSignInPage(media, navigator, config) { reloadToken++ }) },
    )
}
