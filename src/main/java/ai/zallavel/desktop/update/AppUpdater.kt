package ai.zallavel.desktop.update

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Downloads releases in the background and installs them once nobody is
 * working, or offers them to the user when an automatic install is not
 * allowed.
 *
 * The dependencies make the scheduling logic exercisable without a Compose
 * window.
 */
class AppUpdater(
    /** The installed version, given by the caller. */
    val installedVersion: String,
    private val prefs: KeyValueStore,
    private val scope: CoroutineScope,
    /** The feed source. Throws on anything that should surface as [UpdateState.Failed]. */
    private val fetchFeed: suspend () -> UpdateFeed,
    /** Downloads and checks the release; throws if it cannot. */
    private val download: suspend (UpdateFeed, progress: (received: Long, total: Long) -> Unit) -> File,
    /** Opens the installer and quits the app; throws if it could not start. */
    private val install: (UpdateState.Ready) -> Unit,
    /** True while nobody is working in the app. */
    private val isQuiet: () -> Boolean,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val random: Random = Random,
) {
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /**
     * Non-null when something should be offered now; cleared when the user
     * answers.
     */
    private val _prompt = MutableStateFlow<UpdateFeed?>(null)
    val prompt: StateFlow<UpdateFeed?> = _prompt.asStateFlow()

    // Automatic installs are on unless the stored value is exactly "off", so a missing preference
    // counts as on.
    private val _autoInstall = MutableStateFlow(prefs.getString(KEY_AUTO, null) != "off")
    val autoInstall: StateFlow<Boolean> = _autoInstall.asStateFlow()

    /** The version the user chose to skip, and will not be told about again. */
    private val _skippedVersion = MutableStateFlow(prefs.getString(KEY_SKIPPED, null))
    val skippedVersion: StateFlow<String?> = _skippedVersion.asStateFlow()

    /** Millisecond timestamp of the last successful check, 0 when never. */
    val lastCheckedAt: Long get() = prefs.getLong(KEY_CHECKED, 0L)

    private val lock = Mutex()
    private var loop: Job? = null
    private var quietSince: Long? = null

    /** Turning automatic installs off offers an already downloaded version instead. */
    fun setAutoInstall(on: Boolean) {
        _autoInstall.value = on
        prefs.edit().putString(KEY_AUTO, if (on) "on" else "off").commit()
        val ready = _state.value as? UpdateState.Ready ?: return
        // Turning installs on shows nothing; tick picks the ready version up instead.
        if (!on) offer(ready.feed, false)
    }

    /**
     * The background loop: check shortly after launch and again about every
     * six hours, and install a downloaded version as soon as a natural pause
     * appears in what the user is doing. Runs until [scope] is cancelled.
     */
    fun start() {
        if (loop != null) return
        loop = scope.launch {
            delay(FIRST_CHECK_MILLIS)
            // The first loop pass always checks, right after the launch delay.
            var nextCheck = clock()
            while (isActive) {
                if (clock() >= nextCheck) {
                    check(askedFor = false)
                    // The next check is scheduled from the end of this one, with jitter.
                    nextCheck = clock() + CHECK_INTERVAL_MILLIS + random.nextLong(-JITTER_MILLIS, JITTER_MILLIS)
                }
                tick()
                delay(TICK_MILLIS)
            }
        }
    }

    /**
     * Decides whether now is a good time to install what has already been
     * downloaded: only after [QUIET_MILLIS] of continuous quiet, not merely
     * quiet observed at one instant.
     */
    internal fun tick() {
        // Any state other than Ready restarts the quiet timer, including the Installing state. A
        // rollback to Ready after a failed quit therefore needs a full new quiet period.
        val ready = _state.value as? UpdateState.Ready ?: run {
            quietSince = null
            return
        }
        // A prompt still waiting for an answer is not a decision to install on top of it. Like a
        // busy tick, it and a feed that doesn't install by itself restart the quiet timer.
        if (!installsByItself(ready.feed) || _prompt.value != null || !isQuiet()) {
            quietSince = null
            return
        }
        // The quiet clock starts at the first quiet tick. With one-minute ticks, quiet from t=0
        // installs at the first tick where ten minutes have passed, and any busy tick in between
        // resets it.
        val since = quietSince ?: clock().also { quietSince = it }
        if (clock() - since >= QUIET_MILLIS) installNow(ready)
    }

    /**
     * Checks for an update. [askedFor] is true when the user asked: such a
     * check reports its failures and always offers what it finds. The
     * background variant never tells the user anything it didn't have to.
     */
    suspend fun check(askedFor: Boolean): Unit = lock.withLock {
        // The state is captured before Checking is set, so a failed or silent check can restore
        // it.
        val current = _state.value
        when (current) {
            // Something is already in flight.
            is UpdateState.Installing,
            is UpdateState.Downloading -> return@withLock
            is UpdateState.Ready -> {
                // Already have it. Only re-surface the prompt for someone who asked.
                if (askedFor) offer(current.feed, askedFor = true)
                return@withLock
            }
            else -> Unit
        }
        // Only a manual check shows Checking. A background check leaves the visible state
        // untouched until it has a result.
        if (askedFor) _state.value = UpdateState.Checking

        val feed = try {
            fetchFeed()
        } catch (e: Exception) {
            AppLogger.warning("[Updates] check failed: ${e.message}")
            // A manual check says something; the background one stays quiet.
            _state.value = if (askedFor) UpdateState.Failed(
                "Couldn't reach update-server.example. Check your internet connection, then try again.",
            ) else current
            return@withLock
        }
        // This is recorded only when the feed was fetched, even if no newer version turns out to
        // exist.
        prefs.edit().putLong(KEY_CHECKED, clock()).commit()

        // An equal or older feed version also counts as up to date.
        if (!AppVersion.isNewer(feed.version, installedVersion)) {
            _state.value = UpdateState.UpToDate(checkedAt = clock())
            return@withLock
        }
        AppLogger.info("[Updates] ${feed.version} is available (installed $installedVersion)")

        // A download happens only if its result will either be shown to the user or installed
        // automatically.
        if (!prompts(feed, askedFor) && !installsByItself(feed)) {
            // Snoozed or skipped, and nobody is asking. Say nothing at all.
            _state.value = current
            return@withLock
        }

        try {
            // The feed's size is a first estimate of the total. Progress callbacks replace it with
            // the total the download reports.
            _state.value = UpdateState.Downloading(feed, received = 0, total = feed.size)
            val installer = download(feed) { received, total ->
                _state.value = UpdateState.Downloading(feed, received, total)
            }
            _state.value = UpdateState.Ready(feed, installer)
            offer(feed, askedFor)
        } catch (e: Exception) {
            AppLogger.warning("[Updates] ${feed.version} download failed: ${e.message}")
            // A failed background download falls back to Idle rather than the previous state, and
            // the next scheduled check tries again.
            _state.value = if (askedFor) UpdateState.Failed(
                e.message ?: "The update couldn't be downloaded. Try again later.",
            ) else UpdateState.Idle
        }
    }

    /** Asks about [feed] when [prompts] says it should be shown. */
    private fun offer(feed: UpdateFeed, askedFor: Boolean) {
        if (prompts(feed, askedFor)) _prompt.value = feed
    }

    private fun prompts(feed: UpdateFeed, askedFor: Boolean): Boolean {
        val required = feed.isRequiredFor(installedVersion)
        val snoozed = clock() < prefs.getLong(KEY_REMIND_AFTER, 0L)
        // A skipped version stays out of the way; required ones never hide.
        val skipped = feed.version == _skippedVersion.value
        // A required update or a manual check always prompts. Versions that install by themselves
        // never prompt otherwise.
        return if (required || askedFor) true else !installsByItself(feed) && !snoozed && !skipped
    }

    fun updateNow() {
        val ready = _state.value as? UpdateState.Ready ?: return
        _prompt.value = null
        installNow(ready)
    }

    fun remindLater() {
        // The snooze is one timestamp for all versions, not per version.
        prefs.edit().putLong(KEY_REMIND_AFTER, clock() + REMIND_LATER_MILLIS).commit()
        _prompt.value = null
    }

    fun skipThisVersion() {
        // Skipping acts on the version being offered, not on the current state.
        val feed = _prompt.value ?: return
        // A required update cannot be waved away.
        if (feed.isRequiredFor(installedVersion)) return
        _skippedVersion.value = feed.version
        prefs.edit().putString(KEY_SKIPPED, feed.version).commit()
        _prompt.value = null
    }

    /** Records a version whose install failed. */
    fun recordFailure(version: String) {
        // Never repeat an automatic install of this version.
        prefs.edit().putString(KEY_FAILED, version).commit()
    }

    /**
     * Automatic installation is on and this version has not been recorded as
     * failed.
     */
    private fun installsByItself(feed: UpdateFeed): Boolean =
        _autoInstall.value &&
            prefs.getString(KEY_FAILED, null) != feed.version

    fun unskip() {
        _skippedVersion.value = null
        // A previously skipped version is not offered again until a later check or showReady.
        prefs.edit().remove(KEY_SKIPPED).commit()
    }

    /** Shows the prompt again for a version that is already downloaded. */
    fun showReady() {
        val ready = _state.value as? UpdateState.Ready ?: return
        _prompt.value = ready.feed
    }

    /**
     * Hands the downloaded installer to the platform. If the app has not quit
     * within [STILL_RUNNING_MILLIS], the state goes back to offering the same
     * version.
     */
    private fun installNow(ready: UpdateState.Ready) {
        _state.value = UpdateState.Installing(ready.feed)
        AppLogger.info("[Updates] installing ${ready.feed.version}")
        try {
            install(ready)
        } catch (e: Exception) {
            AppLogger.error("[Updates] couldn't start the installer: ${e.message}")
            // Once the state is Failed, tick ignores it, so the installer is not retried until a
            // later check downloads again.
            _state.value = UpdateState.Failed("The update couldn't start: ${e.message}")
            return
        }
        scope.launch {
            // Still installing after the deadline means ZallaVel failed to quit.
            delay(STILL_RUNNING_MILLIS)
            // Any other state means something has moved on since the installer started, so this
            // leaves it alone.
            if (_state.value != UpdateState.Installing(ready.feed)) return@launch
            AppLogger.warning("[Updates] ${ready.feed.version} was not installed: ZallaVel did not quit")
            // Going back to Ready lets tick try again after another quiet stretch.
            _state.value = ready
        }
    }

    companion object {
        private const val KEY_AUTO = "autoInstall"
        private const val KEY_SKIPPED = "skippedVersion"
        private const val KEY_REMIND_AFTER = "remindAfter"
        private const val KEY_CHECKED = "lastCheckedAt"
        private const val KEY_FAILED = "failedVersion"

        private const val MINUTE = 60_000L

        /** How long after launch before the first background check. */
        const val FIRST_CHECK_MILLIS = 2 * MINUTE

        /** How often the app looks for a new version while it stays open. */
        const val CHECK_INTERVAL_MILLIS = 6 * 60 * MINUTE

        /** The check interval wobbles by up to this much either way. */
        const val JITTER_MILLIS = 15 * MINUTE

        /** How often the updater looks for a natural moment to install in. */
        const val TICK_MILLIS = MINUTE

        /** How long the app must stay quiet before an automatic install. */
        const val QUIET_MILLIS = 10 * MINUTE

        /** How long "Remind me later" keeps the prompt away. */
        const val REMIND_LATER_MILLIS = 24 * 60 * MINUTE

        /**
         * How long ZallaVel has, after the installer starts, to quit on its
         * own before the state goes back to offering the same version.
         */
        const val STILL_RUNNING_MILLIS = 150_000L
    }
}
