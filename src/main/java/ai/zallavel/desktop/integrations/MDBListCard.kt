package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * MDBList integration card: connection status, list stats and the Radarr/Sonarr handoff.
 *
 * The MDBList → Radarr/Sonarr list sync only runs once Radarr or Sonarr is connected.
 * When no *arr is configured the card keeps its structure but renders the amber
 * warning that it can't sync until an *arr is connected.
 */

private const val MDB_AVATAR = "✦"

// region - Badge

@Composable
fun MDBListBadge(state: MDBListBadgeState) {
    val m = Mac.colors
    when (state) {
        MDBListBadgeState.NotConnected -> IntegrationStatusBadge(
            "Not connected",
            IntegrationBadgeIndicator.Dot(m.secondaryText.copy(alpha = 0.6f)),
            m.secondaryText,
        )
        MDBListBadgeState.Connected -> IntegrationStatusBadge("Connected", IntegrationBadgeIndicator.Dot(m.iconSuccess), m.iconSuccess)
        MDBListBadgeState.Syncing -> IntegrationStatusBadge("Syncing", IntegrationBadgeIndicator.Spinner, m.secondaryText)
        MDBListBadgeState.SyncFailed -> IntegrationStatusBadge("Sync failed", IntegrationBadgeIndicator.Dot(m.iconWarning), m.iconWarning)
        MDBListBadgeState.RateLimited -> IntegrationStatusBadge("Rate limited", IntegrationBadgeIndicator.Dot(m.iconWarning), m.iconWarning)
        MDBListBadgeState.AuthFailed -> IntegrationStatusBadge("Auth failed", IntegrationBadgeIndicator.Dot(m.iconError), m.iconError)
    }
}

// endregion

// region - Card (impure orchestrator)

@Composable
fun MDBListIntegrationCard(media: MediaServices, onOpen: (MDBListConnection?) -> Unit) {
    val service = media.mdblist
    val revision by media.settings.revision.collectAsState()
    // `revision` re-reads the stored connection whenever settings change.
    val connection = remember(revision) { service.mdblistConnection }
    // This only checks that connection JSON is stored. It is recomputed with `connection` whenever
    // `revision` changes.
    val arrStored = remember(revision) {
        media.settings.radarrConnectionJson != null || media.settings.sonarrConnectionJson != null
    }
    val isSyncing by service.isSyncing.collectAsState()
    val isRateLimited by service.isRateLimited.collectAsState()
    val lastSyncResult by service.lastSyncResult.collectAsState()
    val userLists by service.userLists.collectAsState()
    // An *arr counts as "connected" if the user pasted one OR one is running locally.
    // LaunchedEffect(Unit) runs once per card appearance, so local probes are one-shot.
    var arrInstalledLocally by remember { mutableStateOf(false) }
    // null until the first key check completes.
    var serviceOnline by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(Unit) {
        // The two probes run one after the other, each with a 2 s timeout. The first connection
        // test can therefore wait up to about 4 s, and refreshing the user lists waits as well.
        val radarrRunning = probeLocalArr(media.mediaHttp, 7878)
        val sonarrRunning = probeLocalArr(media.mediaHttp, 8989)
        arrInstalledLocally = radarrRunning || sonarrRunning

        // Fetch the user's lists for the connected-state indicator once on appear.
        service.mdblistConnection?.let { existing -> service.refreshUserLists(existing.id) }

        // Poll the connection every 5 s so a key change updates the badge without
        // a remount. LaunchedEffect's scope cancels automatically when the card
        // leaves composition.
        while (isActive) {
            // With no stored connection the test is skipped and serviceOnline keeps its previous
            // value, including null.
            service.mdblistConnection?.let { stored ->
                try {
                    // The key is re-read on every pass, so a replaced key is tested on the next
                    // poll without restarting the effect.
                    val key = service.getApiKey(stored.id)
                    service.testConnection(key)
                    serviceOnline = true
                } catch (e: CancellationException) {
                    // Rethrown so the catch-all below doesn't swallow cancellation. Otherwise the
                    // loop would keep polling after the card leaves composition.
                    throw e
                } catch (_: Exception) {
                    // Any error (invalid key, rate limit, network) maps to false.
                    serviceOnline = false
                }
            }
            // The first test runs straight away and later tests follow every 5 s. The delay is
            // also the point where cancellation is noticed between tests.
            delay(5_000L)
        }
    }

    // arrConfigured is true if either source says so. A stored connection alone hides the warning,
    // even when nothing answers locally.
    MDBListCardBody(
        state = MDBListCardState(
            connection = connection,
            arrConfigured = arrStored || arrInstalledLocally,
            serviceOnline = serviceOnline,
            isSyncing = isSyncing,
            isRateLimited = isRateLimited,
            lastSyncResult = lastSyncResult,
            userListCount = userLists.size,
        ),
        onOpen = onOpen,
        onSync = { stored -> media.scope.launch { syncMdbListToArr(service, stored, media) } },
        onDelete = { stored ->
            service.deleteApiKey(stored.id)
            service.setMdblistConnection(null)
        },
    )
}

/** One-shot localhost probe for a running *arr instance. Errors map to false. */
suspend fun probeLocalArr(http: MediaHttp, port: Int): Boolean {
    return try {
        val url = "http://localhost:$port/api/v3/system/status"
        // The 2 s timeout keeps a closed port from stalling the card's first checks.
        val status = http.get(url, timeoutSeconds = 2.0).status
        // Any status from 200 through 401 counts as running. A 401 still proves a server is
        // answering on that port, since the probe sends no API key.
        status in 200..401
    } catch (e: CancellationException) {
        // Rethrown so cancelling the calling coroutine isn't reported as "not running".
        throw e
    } catch (_: Exception) {
        false
    }
}

// endregion

// region - Body (pure, previewable)

@Composable
fun MDBListCardBody(
    state: MDBListCardState,
    onOpen: (MDBListConnection?) -> Unit,
    onSync: (MDBListConnection) -> Unit,
    onDelete: (MDBListConnection) -> Unit,
) {
    IntegrationCard {
        IntegrationCardHeader(
            title = "MDBList",
            glyph = MDBListGlyphs.listBullet,
            brand = IntegrationBrandColors.mdblist,
            badge = { MDBListBadge(state.badgeState) },
        )
        IntegrationCardDescription(
            "MDBList aggregates curated lists of movies and TV shows from multiple sources." +
                " Connect your account to automatically sync list items to Radarr and Sonarr.",
        )
        MDBListContentRow(state, onOpen, onSync, onDelete)
        if (state.isSyncing) IntegrationProgressBar()
        // Show the stats grid once the key is verified online, and throughout active syncs.
        if (state.connection != null &&
            (state.serviceOnline == true || state.isSyncing)
        ) {
            IntegrationSectionLabel("Your lists")
            IntegrationStatTileGrid(mdbStatTiles(state, state.connection))
        }
        // The footer links to the service's own site.
        IntegrationCardFooter("Learn more about MDBList", "https://mdblist.com")
    }
}

@Composable
private fun MDBListContentRow(
    state: MDBListCardState,
    onOpen: (MDBListConnection?) -> Unit,
    onSync: (MDBListConnection) -> Unit,
    onDelete: (MDBListConnection) -> Unit,
) {
    val connection = state.connection
    // The *arr warning is checked first. Without Radarr or Sonarr the card never offers "Connect
    // account", even when no MDBList account is stored.
    when {
        // Warning: no Radarr/Sonarr connected — the MDBList→*arr sync can't run yet.
        !state.arrConfigured -> IntegrationContentRow(IntegrationContentRowStyle.Warning) {
            IntegrationLeadIcon(MacGlyphs.exclamationTriangleFill, IntegrationLeadIconStyle.Warning)
            IntegrationIdentBlock(
                "Connect Radarr or Sonarr",
                "MDBList will sync list items once an *arr is connected.",
                Modifier.weight(1f),
            )
        }
        connection == null -> IntegrationContentRow(IntegrationContentRowStyle.Empty) {
            IntegrationLeadIcon(MacGlyphs.infoCircle, IntegrationLeadIconStyle.Normal)
            Text(
                "No account connected",
                Modifier.weight(1f),
                color = Mac.colors.secondaryText,
                style = MacType.body,
            )
            SolidButton(
                "Connect account",
                onClick = { onOpen(null) },
                kind = SolidButtonKind.Prominent,
                size = SolidButtonSize.Compact,
            )
        }
        else -> {
            // A null username falls back to a generic label. The row always shows a name.
            val username = connection.username ?: "MDBList User"
            // Shared by every state row below so each one opens the same settings for this
            // connection.
            val settingsButton: @Composable () -> Unit = {
                IntegrationCompactButton(
                    onClick = { onOpen(connection) },
                    leading = MacGlyphs.gearshape,
                    contentDescription = "Settings",
                )
            }
            // The enabled flag lets the Syncing row show Remove disabled while the other rows keep
            // it active.
            val trashButton: @Composable (Boolean) -> Unit = { enabled ->
                IntegrationPlainButton(
                    onClick = { onDelete(connection) },
                    leading = MacGlyphs.trash,
                    title = "Remove",
                    enabled = enabled,
                    destructive = true,
                )
            }
            // Here the connection is non-null, so a NotConnected badge state gets the same filled
            // row as Connected.
            when (state.badgeState) {
                // Filled: connected / idle — avatar + Sync Now + Settings + Remove.
                MDBListBadgeState.Connected, MDBListBadgeState.NotConnected ->
                    IntegrationContentRow(IntegrationContentRowStyle.Filled) {
                        IntegrationAvatar(MDB_AVATAR)
                        IntegrationIdentBlock(username, mdbConnectedSubtitle(state.resolvedListCount), Modifier.weight(1f))
                        IntegrationCompactButton(
                            onClick = { onSync(connection) },
                            title = "Sync Now",
                            enabled = !state.isSyncing,
                        )
                        settingsButton()
                        trashButton(true)
                    }
                // Syncing: avatar + progress subtitle + a no-op Cancel button; Remove disabled.
                MDBListBadgeState.Syncing ->
                    IntegrationContentRow(IntegrationContentRowStyle.Filled) {
                        IntegrationAvatar(MDB_AVATAR)
                        IntegrationIdentBlock(
                            username,
                            "Syncing ${state.resolvedListCount} lists…",
                            Modifier.weight(1f),
                        )
                        IntegrationCompactButton(onClick = {}, title = "Cancel")
                        settingsButton()
                        trashButton(false)
                    }
                // SyncFailed: warning glyph + Retry + Settings + Remove.
                MDBListBadgeState.SyncFailed ->
                    IntegrationContentRow(IntegrationContentRowStyle.Warning) {
                        IntegrationLeadIcon(MacGlyphs.exclamationTriangleFill, IntegrationLeadIconStyle.Warning)
                        IntegrationIdentBlock(
                            username,
                            state.lastSyncResult?.summary ?: "Some lists failed to sync",
                            Modifier.weight(1f),
                        )
                        // Retry reuses onSync. It is disabled while a sync is running, so a second
                        // sync can't start from this row.
                        IntegrationCompactButton(onClick = { onSync(connection) }, title = "Retry", enabled = !state.isSyncing)
                        settingsButton()
                        trashButton(true)
                    }
                // RateLimited: amber clock + Sync Now disabled + Settings + Remove.
                MDBListBadgeState.RateLimited ->
                    IntegrationContentRow(IntegrationContentRowStyle.Warning) {
                        Box(Modifier.width(MDBListTokens.leadIconFrame), contentAlignment = Alignment.Center) {
                            MacGlyph(MDBListGlyphs.clockFill, size = MacTokens.IconSize.md, tint = mdbWarningText)
                        }
                        IntegrationIdentBlock(
                            username,
                            "Too many requests · retrying in a few minutes",
                            Modifier.weight(1f),
                        )
                        IntegrationCompactButton(onClick = {}, title = "Sync Now", enabled = false)
                        settingsButton()
                        trashButton(true)
                    }
                // AuthFailed: red warning glyph + rejection subtitle + prominent Update key + Remove.
                MDBListBadgeState.AuthFailed ->
                    IntegrationContentRow(IntegrationContentRowStyle.Error) {
                        IntegrationLeadIcon(MacGlyphs.exclamationTriangleFill, IntegrationLeadIconStyle.Error)
                        IntegrationIdentBlock(username, "API key rejected", Modifier.weight(1f))
                        SolidButton(
                            "Update key",
                            onClick = { onOpen(connection) },
                            kind = SolidButtonKind.Prominent,
                            size = SolidButtonSize.Compact,
                        )
                        trashButton(true)
                    }
            }
        }
    }
}

/** Subtitle for connected state: shows the resolved list count when known. */
private fun mdbConnectedSubtitle(listCount: Int): String =
    if (listCount > 0) "$listCount list${if (listCount == 1) "" else "s"} · Connected via API key"
    else "Connected via API key"

/**
 * During a sync, Movies and Shows get null values and Lists shows a count only when above zero.
 * Otherwise missing numbers show "–". For example, 4 lists and no recorded totals give "4", "–",
 * "–".
 */
private fun mdbStatTiles(state: MDBListCardState, connection: MDBListConnection): List<IntegrationStat> {
    val lists = state.resolvedListCount
    if (state.isSyncing) {
        return listOf(
            IntegrationStat(MDBListGlyphs.listBullet, if (lists > 0) lists.toString() else null, "Lists"),
            IntegrationStat(MDBListGlyphs.film, null, "Movies"),
            IntegrationStat(MDBListGlyphs.tv, null, "Shows"),
        )
    }
    // The in-memory result of the latest sync wins. The totals stored on the connection are used
    // only when no sync result exists in this session.
    val movies = state.lastSyncResult?.totalMovies ?: connection.lastSyncTotalMovies
    val shows = state.lastSyncResult?.totalShows ?: connection.lastSyncTotalShows
    return listOf(
        IntegrationStat(MDBListGlyphs.listBullet, if (lists > 0) lists.toString() else "–", "Lists"),
        IntegrationStat(MDBListGlyphs.film, movies?.toString() ?: "–", "Movies"),
        IntegrationStat(MDBListGlyphs.tv, shows?.toString() ?: "–", "Shows"),
    )
}

// endregion
