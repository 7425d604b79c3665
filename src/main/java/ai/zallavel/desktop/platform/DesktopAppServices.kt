package ai.zallavel.desktop.platform

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.logging.LogLevel
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.network.NetworkMonitor
import ai.zallavel.core.notifications.DailyHighlightScheduler
import ai.zallavel.core.notifications.DailyHighlightSource
import ai.zallavel.core.notifications.NotificationCenterService
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.startup.SharedAppStartup
import ai.zallavel.desktop.storage.DesktopPlatform
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Long-lived desktop services — network monitoring, the notification inbox, and the
 * daily-highlight scheduler. App entry/global one-shots are started here; service bootstrap work
 * belongs on [onBootstrap].
 */
class DesktopAppServices(
    private val http: OrgoHttp,
    private val settings: SettingsStore,
    val network: NetworkMonitor,
    val notifications: NotificationCenterService,
    private val schedulerState: KeyValueStore,
    val scope: CoroutineScope,
) {
    private val bootstrapSteps = CopyOnWriteArrayList<suspend () -> Unit>()
    private val startedOnce = AtomicBoolean(false)
    private val startupSettled = CompletableDeferred<Unit>()
    private var bootstrapRan = false
    private val bootstrapLock = Any()

    /** True once [start] has claimed the single global-app startup slot. */
    val started: Boolean
    get() = startedOnce.get()

    /**
     * Suspends until [start]'s network wait has settled and [onBootstrap] steps have run.
     */
    suspend fun awaitStartup() { startupSettled.await() }

    /**
     * Enqueue one-shot service bootstrap work. Registration order is launch order;
     * steps run only after [start]'s network gate. Steps registered after bootstrap has
     * already run are launched right away.
     *
     * Steps may read registered services, but must not create cross-step ordering assumptions beyond
     * their registration order.
     */
    fun onBootstrap(step: suspend () -> Unit) {
        // Queuing and reading the flag under one lock means each step is either in the snapshot
        // taken at bootstrap or launched here, never both or neither.
        val runNow = synchronized(bootstrapLock) {
            if (!bootstrapRan) bootstrapSteps.add(step)
            bootstrapRan
        }
        // Bootstrap already ran: launch the late step on the service scope.
        if (runNow) scope.launch { runStep(step) }
    }

    private suspend fun runStep(step: suspend () -> Unit) {
        try {
            step()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLogger.warning("Bootstrap step failed: ${error.message}")
        }
    }

    /** Idempotent; only the first call does anything. */
    fun start() {
        // Only one caller wins the compareAndSet, even when calls race, so migrations and network
        // start run once.
        if (!startedOnce.compareAndSet(false, true)) return
        AppLogger.info("ZallaVel v1.0.9 launched on ${System.getProperty("os.name")}")
        settings.runLaunchMigrations()
        AppLogger.info("Demo mode: ${if (settings.isDemoMode) "on" else "off"}")
        network.start()
        scope.launch {
            // Wait for connectivity, then run the shared startup with the queued bootstrap steps.
            SharedAppStartup.waitForNetwork(network)
            SharedAppStartup.performCommonStartup(http, network, scope) {
                val steps = synchronized(bootstrapLock) {
                    // Set together with the snapshot, so any later registration goes down the
                    // launch-now path in onBootstrap.
                    bootstrapRan = true
                    bootstrapSteps.toList()
                }
                // Steps run one after another in registration order, each waiting for the previous
                // one.
                steps.forEach { step -> runStep(step) }
            }
            // Late steps launched from onBootstrap are not awaited by this.
            startupSettled.complete(Unit)
        }
    }

    @Volatile
    var dailyHighlight: DailyHighlightScheduler? = null
        private set

    /** Creates the daily-highlight scheduler once and starts it when enabled and Plex is connected. */
    fun startDailyHighlight(source: DailyHighlightSource) {
        // An existing scheduler is reused, so later calls only re-check the enabled and Plex
        // conditions.
        val scheduler = dailyHighlight ?: DailyHighlightScheduler(
            scope, settings, notifications, schedulerState, source,
        ).also { dailyHighlight = it }
        if (settings.dailyHighlightEnabled && source.isPlexConnected) scheduler.start()
    }

    companion object {
        /** Configures the desktop log file in [directory]; `ORGO_LOG_DEBUG=1` enables debug level. */
        fun configureLogging(directory: File = DesktopPlatform.dataDirectory) {
            val level = if (System.getenv("ORGO_LOG_DEBUG") == "1") LogLevel.DEBUG else LogLevel.INFO
            AppLogger.configure(directory, level)
            // Surface any data-folder move reported by the platform in the log.
            DesktopPlatform.legacyMoveReport.forEach { AppLogger.info("Data folder: $it") }
        }

        /**
         * SupervisorJob keeps one failing child coroutine from cancelling the other services on
         * this scope.
         */
        fun newScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }
}
