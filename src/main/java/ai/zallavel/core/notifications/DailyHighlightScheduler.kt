package ai.zallavel.core.notifications

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.SettingsStore
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Posts "Today's highlight" once a day at the hour and minute set in
 * Preferences. A day whose time passed while the app was not running gets
 * its highlight at the next check. The last day handled is kept in [state].
 */
class DailyHighlightScheduler(
    private val scope: CoroutineScope,
    private val settings: SettingsStore,
    private val notifications: NotificationCenterService,
    private val state: KeyValueStore,
    private val source: DailyHighlightSource,
    private val now: () -> LocalDateTime = LocalDateTime::now,
) {

    private var job: Job? = null

    /** Idempotent while running. */
    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                runCatching { checkNow() }.onFailure {
                    if (it is CancellationException) throw it
                    AppLogger.warning("Daily highlight failed: ${it.message}")
                }
                delay(CHECK_INTERVAL_MILLIS)
            }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Posts today's highlight when its time has come and the day is not yet
     * handled. A day with nothing to show counts as handled; a failure does not.
     */
    internal suspend fun checkNow() {
        val at = now()
        val today = at.toLocalDate().toEpochDay()
        if (state.getLong(KEY_LAST_DAY, Long.MIN_VALUE) >= today) return
        if (at.toLocalTime() < LocalTime.of(settings.dailyHighlightHour, settings.dailyHighlightMinute)) return
        if (!settings.dailyHighlightEnabled || !source.isPlexConnected) return
        val highlight = source.nextHighlight()
        if (highlight != null) {
            notifications.post(highlight.id, highlight.title, highlight.body, CATEGORY)
            AppLogger.info("Daily highlight posted: ${highlight.title}")
        }
        state.edit().putLong(KEY_LAST_DAY, today).commit()
    }

    private companion object {
        const val KEY_LAST_DAY = "dailyHighlightLastDay"
        const val CATEGORY = "DAILY_HIGHLIGHT"
        const val CHECK_INTERVAL_MILLIS = 60_000L
    }
}
