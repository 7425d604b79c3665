/*
 * Builds the desktop app's services once each and hands them out from one singleton. Each member's
 * lazy initializer reads the other members it needs, so the first access to one builds its
 * dependencies too: reading settingsSync builds settingsStore, auth, identity, http and services.
 * The key-value stores are JSON files in the platform data directory, one per name. Stores that
 * hold tokens, refresh values or API keys are wrapped with a DesktopSealer under their own label.
 * Kotlin's default lazy is synchronized, so a member is built only once even if two threads reach
 * it first together.
 */
package ai.zallavel.desktop

import ai.zallavel.core.analytics.AnalyticsReporter
import ai.zallavel.core.arr.ProwlarrAppLinker
import ai.zallavel.core.arr.ProwlarrService
import ai.zallavel.core.arr.RadarrService
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.arr.TrashGuidesService
import ai.zallavel.core.feedback.FeedbackInstallId
import ai.zallavel.core.feedback.FeedbackOutbox
import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.lists.CuratedListStore
import ai.zallavel.core.lists.CuratedLookup
import ai.zallavel.core.net.AppleWebAuth
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.net.SettingsRepository
import ai.zallavel.core.network.NetworkMonitor
import ai.zallavel.core.notifications.NotificationCenterService
import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.secure.SealedSecureStore
import ai.zallavel.core.server.ServerServices
import ai.zallavel.core.settings.SettingsServerSync
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.integrations.ArrConnections
import ai.zallavel.desktop.integrations.ArrUiDeps
import ai.zallavel.desktop.integrations.MediaPipelineSeams
import ai.zallavel.desktop.integrations.MediaServices
import ai.zallavel.desktop.lists.ListsDeps
import ai.zallavel.desktop.pipeline.PipelineGraph
import ai.zallavel.desktop.platform.DesktopAppServices
import ai.zallavel.desktop.platform.DesktopLoginItem
import ai.zallavel.desktop.platform.TrayNotifier
import ai.zallavel.desktop.settings.AutomationPlan
import ai.zallavel.desktop.settings.FeedbackDiagnostics
import ai.zallavel.desktop.signin.DesktopSignIn
import ai.zallavel.desktop.storage.DesktopPlatform
import ai.zallavel.desktop.storage.DesktopSealer
import ai.zallavel.desktop.storage.FileKeyValueStore
import java.io.File

/**
 * The app's object graph. Every member is built on first access, so callers read it at call time and
 * the stores open only when something needs them.
 */
object DesktopGraph {

    /**
     * Each call creates a new FileKeyValueStore, so callers keep the result in a lazy member. For
     * example, store("zallavel.token") reads File(dataDirectory, "zallavel.token.json").
     */
    private fun store(name: String): KeyValueStore = FileKeyValueStore(File(DesktopPlatform.dataDirectory, "$name.json"))

    /** Shared HTTP client for the app's server; ORGO_BASE_URL points it elsewhere. */
    val http: OrgoHttp by lazy { OrgoHttp.configured(DesktopBuildConfig.BASE_URL) }

    /**
     * Private and shared by auth, clientInfo and server, so all three get the same InstallIdentity
     * instance.
     */
    private val identity: InstallIdentity by lazy { InstallIdentity(store("zallavel.identity")) }

    /**
     * The token and the account refresh value each have their own store file and their own
     * DesktopSealer label, so neither is sealed with the other's sealer.
     */
    val auth: AuthRepository by lazy {
        AuthRepository(
            http = http,
            identity = identity,
            tokenStore = TokenStore(store("zallavel.token"), DesktopSealer("zallavel.auth.token")),
            proxyKey = DesktopSecrets.proxyKey,
            accountStore = AccountStore(store("zallavel.account"), DesktopSealer("zallavel.account.refresh")),
            appName = "ZallaVel",
        )
    }

    val clientInfo: ClientInfo by lazy {
        ClientInfo(identity, store("zallavel.client"), DesktopBuildConfig.VERSION, DesktopBuildConfig.SERVER_PLATFORM)
    }

    /**
     * Reading server also builds http, auth, identity and clientInfo. cacheEnabled is a lambda
     * that always returns true here, so the server-sync cache is never switched off from this
     * graph.
     */
    val server: ServerServices by lazy {
        ServerServices(
            http = http,
            auth = auth,
            identity = identity,
            clientInfo = clientInfo,
            cache = store("zallavel.serversync"),
            cacheEnabled = { true },
            deviceClass = "PC",
            buildKind = DesktopBuildKind.current,
        )
    }

    /**
     * Uses server.transport, so reading settings builds server and its whole chain first.
     */
    val settings: SettingsRepository by lazy { SettingsRepository(server.transport, auth) }

    val signIn: DesktopSignIn by lazy {
        DesktopSignIn(http.httpClient, AppleWebAuth(DesktopBuildConfig.APPLE_SERVICES_ID, http))
    }

    val notifier: TrayNotifier by lazy { TrayNotifier() }

    /** The settings' own store, also read directly by stores that keep their state beside the settings. */
    val settingsDefaults: KeyValueStore by lazy { store("zallavel.settings") }

    /**
     * Private. The API keys reach other code only through settingsStore, radarr, sonarr and the
     * arr services, and all of them get this one ApiKeyStore instance.
     */
    private val apiKeys: ApiKeyStore by lazy {
        ApiKeyStore(SealedSecureStore(store("zallavel.apikeys"), DesktopSealer("com.zallavel.apikeys")))
    }

    /**
     * Gets the same settingsDefaults instance that the graph exposes, so writes through either one
     * go to the same store object.
     */
    val settingsStore: SettingsStore by lazy {
        SettingsStore(
            settingsDefaults,
            apiKeys,
            DesktopLoginItem(),
            notifier,
        )
    }

    val notificationCenter: NotificationCenterService by lazy { NotificationCenterService(notifier, settingsStore) }

    /**
     * newScope() is called only here, inside the lazy block, so the app has a single scope.
     * settingsSync, lists and media all run on services.scope, so reading any of them builds
     * services as well.
     */
    val services: DesktopAppServices by lazy {
        DesktopAppServices(
            http,
            settingsStore,
            NetworkMonitor(),
            notificationCenter,
            store("zallavel.scheduler"),
            DesktopAppServices.newScope(),
        )
    }

    /**
     * The user-id lambda runs each time SettingsServerSync calls it. It returns null while the
     * session is signed out.
     */
    val settingsSync: SettingsServerSync by lazy {
        SettingsServerSync(
            settingsStore,
            store("zallavel.settingssync"),
            { auth.session().takeIf { it.signedIn }?.userId },
            LoadUserSettingsCall(),
            SaveUserSettingsCall(),
            services.scope,
        )
    }

    val radarr: RadarrService by lazy { RadarrService(apiKeys) }

    val sonarr: SonarrService by lazy { SonarrService(apiKeys) }

    /**
     * One ArrConnections instance is shared by ArrUiDeps and the Prowlarr linker.
     * TrashGuidesService gets the graph's own radarr and sonarr instances, not new ones.
     */
    val arrUi: ArrUiDeps by lazy {
        val connections = ArrConnections(settingsStore)
        ArrUiDeps(
            settingsStore,
            connections,
            radarr,
            sonarr,
            ProwlarrService(apiKeys),
            TrashGuidesService(radarr, sonarr),
            ProwlarrAppLinker(connections, apiKeys),
        )
    }

    /**
     * Uses the same server.transport and clientInfo as settings and analytics, with its own store
     * file for feedback.
     */
    val feedbackOutbox: FeedbackOutbox by lazy {
        FeedbackOutbox(server.transport, store("zallavel.feedback"), clientInfo, FeedbackDiagnostics.APP_NAME)
    }

    val feedbackInstallId: FeedbackInstallId by lazy { FeedbackInstallId(store("zallavel.feedbackid")) }

    /** The curated lists kept on the app's server, the lookups their filters draw on, and the scope their work runs on. */
    val lists: ListsDeps by lazy { ListsDeps(CuratedListStore(server, settingsStore, services.scope), CuratedLookup(server.proxy), services.scope) }

    /** The plan's automation gates (watcher, audio-language checks), following the household's tier. */
    val automationPlan: AutomationPlan by lazy { AutomationPlan() }

    /** Usage reports to the app's server; silent while the analytics setting is off. */
    val analytics: AnalyticsReporter by lazy {
        // Gets the same settingsStore as the rest of the app, so the analytics setting it reads is
        // the one the settings screens change.
        AnalyticsReporter(server.transport, settingsStore, clientInfo, DesktopBuildKind.current, store("zallavel.analytics"))
    }

    /** The media servers (Plex, Jellyfin) and MDBList, joined to the pipeline's seams. */
    val media: MediaServices by lazy { MediaServices(http, auth, server, clientInfo, arrUi, { store("zallavel.$it") }, { SealedSecureStore(store("zallavel.secure.$it"), DesktopSealer(it)) }, MediaPipelineSeams(PipelineGraph.dismissals, PipelineGraph.plexCheck, PipelineGraph.libraryCache), services.scope) }
}
