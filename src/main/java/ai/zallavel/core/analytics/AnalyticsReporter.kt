package ai.zallavel.core.analytics

import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.pipeline.PipelineAnalytics
import ai.zallavel.core.settings.SettingsStore
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * The app's usage reports, posted one event at a time to the app server (`v1/analytics/events`).
 *
 * Nothing is sent while [SettingsStore.analyticsEnabled] is off: the setting is read at each
 * report, so turning it off stops the very next one. A report that can't be delivered is logged
 * and dropped; analytics never fails the caller.
 */
class AnalyticsReporter(
    private val transport: ServerTransport,
    private val settings: SettingsStore,
    private val clientInfo: ClientInfo,
    /** [BuildKind.DEV] or [BuildKind.RELEASE]. */
    private val buildKind: String,
    /** Where the reporter remembers what it reported at the last launch. */
    private val state: KeyValueStore,
) : PipelineAnalytics {
    @Volatile
    private var sessionStartedAt: Long? = null

    suspend fun reportLaunch() = send("app_launch")

    /** A session starts on [tier] (its wire name); [reportAppTerminate] reports its length. */
    suspend fun reportSessionStart(tier: String) {
        sessionStartedAt = System.currentTimeMillis()
        send("session_start", JSONObject().put("tier", tier))
    }

    /** The choices that shape how the app works; no paths, names or keys. */
    suspend fun reportSettingsSnapshot() = send(
        "settings_snapshot",
        JSONObject()
            .put("automatic_mode", settings.autoApplyRenames)
            .put("watcher_enabled", settings.isWatcherEnabled)
            .put("subfolder_scanning", settings.subfolderScanningEnabled)
            .put("notifications_enabled", settings.notificationsEnabled)
            .put("daily_highlight", settings.dailyHighlightEnabled)
            .put("theme", settings.appTheme.name)
            .put("display_mode", settings.appDisplayMode.name),
    )

    /**
     * Which built-in tokens each filename template uses ("default" for a template never edited),
     * and how many custom tokens there are. Custom token text is the user's own and is not sent.
     */
    suspend fun reportTemplateTokens() {
        fun tokens(template: String?): Any =
            if (template == null) "default"
            else TOKEN.findAll(template).map { it.groupValues[1] }.filter { it in BUILT_IN_TOKENS }.distinct().toList()
        send(
            "template_tokens",
            JSONObject()
                .put("movie", tokens(settings.movieFilenameTemplate))
                .put("series", tokens(settings.seriesFilenameTemplate))
                .put("anime", tokens(settings.animeFilenameTemplate))
                .put("custom_tokens", settings.customFilenameTokens.size),
        )
    }

    /** Whether each integration is connected, keyed by its analytics name. */
    suspend fun reportIntegrationStatus(status: Map<String, Boolean>) =
        send("integration_status", JSONObject(status))

    suspend fun reportRetention(daysSinceFirstRename: Int, totalRenames: Int, tier: String) = send(
        "retention",
        JSONObject()
            .put("days_since_first_rename", daysSinceFirstRename)
            .put("total_renames", totalRenames)
            .put("tier", tier),
    )

    /**
     * Reports once when automatic mode, on at the last launch, is now off, then remembers the
     * current state for the next launch.
     */
    suspend fun reportToggleChurnIfNeeded() {
        val now = settings.autoApplyRenames
        val before = state.getString(KEY_AUTOMATIC_MODE, null)?.toBooleanStrictOrNull()
        if (before == true && !now) send("toggle_churn", JSONObject().put("toggle", "automatic_mode"))
        state.edit().putString(KEY_AUTOMATIC_MODE, now.toString()).commit()
    }

    /** The app is quitting; carries the session's length when one was started. */
    suspend fun reportAppTerminate() {
        val started = sessionStartedAt
        val body = JSONObject()
        if (started != null) body.put("session_seconds", (System.currentTimeMillis() - started) / 1000)
        send("app_terminate", body)
    }

    /** The household as it stands: the viewer's [role] ("owner" or "member") and the counts. */
    suspend fun reportHouseholdSnapshot(role: String, members: Int, tier: String, pending: Int, accepted: Int) = send(
        "household_snapshot",
        JSONObject()
            .put("role", role)
            .put("members", members)
            .put("tier", tier)
            .put("pending_invites", pending)
            .put("accepted_invites", accepted),
    )

    /** An episode the user asked Sonarr for from a season page. */
    override suspend fun reportEpisodeRequest(season: Int, episode: Int) =
        send("episode_request", JSONObject().put("season", season).put("episode", episode))

    /** A household invite event: "created", "member_removed"... */
    suspend fun reportHouseholdInviteEvent(event: String) =
        send("household_invite", JSONObject().put("event", event))

    /** A purchase outcome: "subscription_activated", "invite_pack_purchased", "subscription_revoked". */
    suspend fun reportConversionEvent(event: String, fromTier: String, toTier: String? = null, productId: String? = null) =
        send(
            "conversion",
            JSONObject()
                .put("event", event)
                .put("from_tier", fromTier)
                .putOpt("to_tier", toTier)
                .putOpt("product_id", productId),
        )

    private suspend fun send(event: String, properties: JSONObject = JSONObject()) {
        if (!settings.analyticsEnabled) return
        val body = JSONObject()
            .put("client_id", clientInfo.clientId)
            .put("event", event)
            .put("properties", properties)
            .put("app_version", clientInfo.appVersion)
            .put("platform", clientInfo.platform)
            .put("build", buildKind)
            .put("at", System.currentTimeMillis() / 1000.0)
        try {
            val response = transport.perform("POST", PATH, body.toString(), label = LABEL, attempts = 1)
            if (!response.isSuccess) AppLogger.debug("[$LABEL] $event not taken: HTTP ${response.status}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.debug("[$LABEL] $event not sent: ${e.message}")
        }
    }

    private companion object {
        const val LABEL = "Analytics"
        const val PATH = "v1/analytics/events"
        const val KEY_AUTOMATIC_MODE = "analytics.automaticModeAtLaunch"
        val TOKEN = Regex("""\{([^{}]+)\}""")
        val BUILT_IN_TOKENS = setOf(
            "Title", "Series Title", "Year", "TMDB ID", "s", "e", "Episode Title",
            "Resolution", "Source", "Quality", "Video Codec", "Audio Codec",
        )
    }
}
