package ai.zallavel.desktop.household

import ai.zallavel.core.household.InviteStanding
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.SettingsRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Detects removal from the household by asking the server about the invite this account redeemed,
 * and clears the stored membership anchor when it no longer applies.
 *
 * Every operation serialises on the Mutex, so an anchor write and the server check of one call
 * cannot interleave with another call.
 */
class HouseholdRemovalWatch(
    private val store: KeyValueStore,
    private val settings: SettingsRepository,
    private val announce: (title: String, text: String) -> Unit,
    private val reload: () -> Unit,
) {
    /**
     * The Mutex is not reentrant, so a leave lambda passed to leaving must not call check or
     * leaving, or it waits forever.
     */
    private val lock = Mutex()

    private val notice = MutableStateFlow<String?>(null)

    /**
     * Non-null once a removal has been detected, until dismissed.
     */
    val removedNotice: StateFlow<String?>
        get() = notice.asStateFlow()

    fun dismissNotice() {
        notice.value = null
    }

    /**
     * Detects a removal (or a leave, or an account switch) and clears the stale membership
     * anchor; also re-anchors when the household reports this account as a member of a new invite.
     *
     *       Throttled to one server check per [MIN_INTERVAL_MS] while the household reports
     *       membership. [now] is overridable.
     *
     * @param userId Household userid; pass "" while signed out.
     */
    suspend fun check(
        userId: String,
        household: HouseholdInfo?,
        now: Long = System.currentTimeMillis(),
    ) = lock.withLock {
        // While signed out nothing is read or cleared, so the anchor survives until an account
        // signs in.
        if (userId.isEmpty()) return@withLock

        val anchoredUser = store.getString(KEY_USER, null)
        // An anchor left by another account is dropped first, so this account never inherits its
        // misses, rate limit or code.
        if (anchoredUser != null && anchoredUser != userId) {
            clear()
        }

        // Adopt the invite of a household this account is a member of, unless it is the one it
        // left. Re-anchor rather than merely fill in, so the anchor always belongs to this account.
        val serverCode =
            household?.inviteCode?.takeIf { household.isMember() && it != store.getString(KEY_LEFT_CODE, null) }
        // Zeroing the check time on re-anchor makes the interval test below pass, so a new code is
        // queried at once.
        if (serverCode != null && store.getString(KEY_CODE, null) != serverCode) {
            store
                .edit()
                .putString(KEY_USER, userId)
                .putString(KEY_CODE, serverCode)
                .putLong(KEY_MISSES, 0)
                .putLong(KEY_CHECKED_AT, 0)
                .commit()
        }

        // Without an anchored code there is nothing to ask the server about.
        val code = store.getString(KEY_CODE, null) ?: return@withLock

        val member = household?.isMember() == true
        // Example: last check at 100_000, now 130_000; 30_000 < 60_000, so a member skips. A
        // non-member is never throttled.
        if (member && now - store.getLong(KEY_CHECKED_AT, 0) < MIN_INTERVAL_MS) return@withLock
        // Stamped before the request, so a failed request still counts toward the interval.
        store.edit().putLong(KEY_CHECKED_AT, now).commit()

        val status =
            try {
                settings.inviteStatus(code)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.debug("[Household] Could not check the redeemed invite: ${e.message}")
                // A failed request leaves the anchor and the miss count untouched.
                return@withLock
            }

        when (status?.let { InviteStanding.of(it) }) {
            // Not found: count the miss; the anchor is cleared once it reaches the threshold.
            null -> {
                // With MISS_THRESHOLD 3 the stored count goes 1, 2, then the anchor is cleared on
                // the third miss.
                val misses = store.getLong(KEY_MISSES, 0) + 1
                AppLogger.warning("[Household] Invite not found on the server (miss $misses/$MISS_THRESHOLD)")
                store
                    .edit()
                    .putLong(KEY_MISSES, if (misses >= MISS_THRESHOLD) 0 else misses)
                    .commit()
                // Without reported membership a missing invite clears the anchor at once.
                if (!member || misses >= MISS_THRESHOLD) clear()
            }
            InviteStanding.REMOVED -> {
                AppLogger.info("[Household] Detected removal from household, clearing membership")
                clear()
                // The notice stays set until dismissNotice, even though the anchor is gone.
                notice.value = REMOVED_BODY
                announce(REMOVED_TITLE, REMOVED_BODY)
                reload()
            }
            InviteStanding.LEFT -> {
                AppLogger.info("[Household] This account left the household on another device, clearing membership")
                clear()
                // clear does not remove KEY_LEFT_CODE, so this write survives and keeps the code
                // from being adopted again.
                store.edit().putString(KEY_LEFT_CODE, code).commit()
            }
            InviteStanding.STANDS -> {
                // A single success breaks the streak of misses.
                store.edit().putLong(KEY_MISSES, 0).commit()
                // A standing invite still clears the anchor when the household reports no
                // membership.
                if (!member) clear()
            }
        }
    }

    /**
     * Clears the anchor without announcing anything.
     */
    fun forget() = clear()

    /**
     * Runs a leave under the same lock as [check], clearing the anchor only on a successful leave,
     * so an in-flight poll cannot read the half-left state in between. Returns the leave's result.
     */
    suspend fun leaving(
        code: String?,
        leave: suspend () -> Boolean,
    ): Boolean =
        lock.withLock {
            // leave runs while the lock is held, so a concurrent check waits until it finishes.
            leave().also { left ->
                if (left) {
                    clear()
                    // Remember the code we left so the join-adopt rule does not treat its
                    // still-redeemed status as a fresh join and silently re-arm detection.
                    if (code != null) {
                        store.edit().putString(KEY_LEFT_CODE, code).commit()
                    }
                }
            }
        }

    /**
     * KEY_LEFT_CODE is deliberately kept, so a left invite stays excluded from adoption.
     */
    private fun clear() {
        // Written synchronously with commit.
        store
            .edit()
            .remove(KEY_USER)
            .remove(KEY_CODE)
            .remove(KEY_MISSES)
            .remove(KEY_CHECKED_AT)
            .commit()
    }

    companion object {
        /** Announced when a removal is detected. */
        const val REMOVED_TITLE = "Household Membership"
        const val REMOVED_HEADLINE = "You have been removed from the ZallaVel household."
        const val REMOVED_BODY = "You have been removed from the ZallaVel household. Your watchlist items are preserved."
        const val REMOVED_DETAIL = "Your watchlist is kept. Ask the owner for a new invite to rejoin."

        /**
         * Consecutive not-found reads after which the anchor is cleared.
         */
        private const val MISS_THRESHOLD = 3L

        /**
         * Minimum time between server checks while the household reports membership.
         */
        private const val MIN_INTERVAL_MS = 60_000L

        private const val KEY_USER = "household.redeemedInvite.userId"
        private const val KEY_CODE = "household.redeemedInvite.code"

        /** Consecutive not-found reads against the current code, reset on every good status. */
        private const val KEY_MISSES = "household.redeemedInvite.misses"

        /** System-clock millis of the last server check, so it is rate limited across launches. */
        private const val KEY_CHECKED_AT = "household.redeemedInvite.checkedAt"

        /** Code of the last invite this device left. */
        private const val KEY_LEFT_CODE = "household.redeemedInvite.leftCode"
    }
}
