package ai.zallavel.desktop.platform

import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.hub.HubGraph
import ai.zallavel.desktop.pipeline.PipelineGraph
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Desktop analytics bootstrap.
 *
 * - Launch: app launch, session start, settings snapshot, template tokens,
 *   integration status, retention and toggle-churn reports.
 * - Household snapshot once the network is connected.
 * - App-terminate report on JVM shutdown.
 * - Keeps settings.analyticsEnabled and PipelineGraph.deviceState in sync.
 */
object DesktopAnalytics {

    private val installed = AtomicBoolean(false)
    private const val STANDING_WAIT_MS = 30_000L
    private const val TERMINATE_WAIT_MS = 3_000L

    fun install(standing: StateFlow<HouseholdStanding?>) {
        // Only the first call installs; later calls return at once, so collectors and the shutdown
        // hook are never registered twice.
        if (!installed.compareAndSet(false, true)) return
        val analytics = DesktopGraph.analytics
        val settings = DesktopGraph.settingsStore
        val scope = DesktopGraph.services.scope

        // Adopt the device-state analytics flag when it is known, then mirror
        // later local toggles back into the device state.
        val seededEnabled = PipelineGraph.deviceState.analyticsEnabled
        if (seededEnabled != null && seededEnabled != settings.analyticsEnabled) {
            settings.analyticsEnabled = seededEnabled
        }
        scope.launch {
            // distinctUntilChanged ignores revisions that touch other settings, and drop(1) skips
            // the current value so the seeded flag is not written straight back.
            settings.revision
                .map { settings.analyticsEnabled }
                .distinctUntilChanged()
                .drop(1)
                .collect { enabled -> PipelineGraph.deviceState.analyticsEnabled = enabled }
        }
        scope.launch {
            val resolvedStanding = withTimeoutOrNull(STANDING_WAIT_MS) {
                standing.filterNotNull().first()
            }
            // A standing that does not arrive within 30 s leaves this null, and the launch is then
            // reported under the Free tier.
            val tier = (resolvedStanding?.currentTier ?: Tier.Free).wire
            reportLaunch(tier)
            // Suspends until the first connected value; the snapshot is never sent while offline.
            DesktopGraph.services.network.isConnected.first { it }
            // After a timeout above, this waits again for a standing with no limit.
            reportHouseholdSnapshot(resolvedStanding ?: standing.filterNotNull().first())
        }
        // Report termination on JVM shutdown. Bounded wait - a hung upload must
        // not block exit.
        Runtime.getRuntime().addShutdownHook(
            Thread {
                // runBlocking holds the hook thread; the timeout returns null after 3 s so exit
                // continues.
                runBlocking {
                    withTimeoutOrNull(TERMINATE_WAIT_MS) { analytics.reportAppTerminate() }
                }
            },
        )
    }

    private suspend fun reportLaunch(tier: String) {
        val analytics = DesktopGraph.analytics
        analytics.reportLaunch()
        analytics.reportSessionStart(tier)
        analytics.reportSettingsSnapshot()
        analytics.reportTemplateTokens()
        val integrations = integrationStatus()
        // Sorted by key so the log line has a stable order.
        AppLogger.info(
            "Integration status reported: " +
                integrations.entries.sortedBy { it.key }.joinToString(" ") { "${it.key}=${it.value}" },
        )
        analytics.reportIntegrationStatus(integrations)

        val retention = HubGraph.statistics.retentionReport()
        AppLogger.info(
            "Retention reported: daysSinceFirstRename=${retention.daysSinceFirstRename} " +
                "totalRenames=${retention.totalRenames}",
        )
        analytics.reportRetention(retention.daysSinceFirstRename, retention.totalRenames, tier)
        analytics.reportToggleChurnIfNeeded()
    }

    /**
     * Connection state of each integration, keyed by its analytics name.
     * `plex_destinations_mapped` is true when at least one Plex destination
     * mapping is saved.
     */
    fun integrationStatus(): Map<String, Boolean> {
        val settings = DesktopGraph.settingsStore
        val watchlistSettings = PipelineGraph.watchlistSettings
        // A missing or unparsable connection counts as not connected.
        return mapOf(
            "plex" to DesktopGraph.media.plex.isRealIntegrationConnected(),
            "plex_destinations_mapped" to settings.plexDestinationMappings.isNotEmpty(),
            "radarr" to (watchlistSettings.realRadarrConnection?.isConnected == true),
            "sonarr" to (watchlistSettings.realSonarrConnection?.isConnected == true),
            "prowlarr" to (DesktopGraph.arrUi.connections.realProwlarr?.isConnected == true),
            "mdblist" to (MDBListConnection.fromJson(settings.mdblistConnectionJson)?.isConnected == true),
        )
    }

    private suspend fun reportHouseholdSnapshot(standing: HouseholdStanding) {
        val household = standing.household
        // Null means the invite list could not be fetched; the pending count then
        // falls back to the locally known invites.
        val inviteStatuses = fetchInviteStatuses()
        // When the fetch fails, the accepted count is reported as 0.
        DesktopGraph.analytics.reportHouseholdSnapshot(
            if (standing.isHouseholdMember) "member" else "owner",
            household.members.size,
            standing.currentTier.wire,
            inviteStatuses?.size ?: household.liveInvites.size,
            inviteStatuses?.count { it == "accepted" } ?: 0,
        )
    }

    /**
     * Status of each invite, or null when the request fails, is unsuccessful,
     * or the response has no "invites" array.
     */
    private suspend fun fetchInviteStatuses(): List<String>? = try {
        // A single attempt; any failure yields null rather than a retry.
        val response = DesktopGraph.server.transport
            .perform("GET", "v1/invites", label = "Analytics", attempts = 1)
        if (!response.isSuccess) {
            null
        } else {
            val array = response.body?.optJSONArray("invites")
            // Entries lacking an object or status become empty strings, so the list length equals
            // the array length and those count as invites but not as accepted.
            array?.let { a ->
                (0 until a.length()).map { i ->
                    a.optJSONObject(i)?.optString("status").orEmpty()
                }
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into a null result by the catch below.
        throw error
    } catch (error: Exception) {
        null
    }
}
