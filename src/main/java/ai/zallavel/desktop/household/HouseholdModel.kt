package ai.zallavel.desktop.household

import ai.zallavel.core.household.HouseholdActions
import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.household.displayName
import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.media.MediaHousehold
import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.EntitlementRead
import ai.zallavel.core.net.SettingsRepository
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.AccountModel
import ai.zallavel.desktop.AccountState
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.plan.PaddleCheckout
import ai.zallavel.desktop.plan.PaddleOutcome
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Purchase report window: one hour. */
private const val PURCHASE_REPORT_WINDOW_MS = 60L * 60L * 1000L

/**
 * Wall-clock milliseconds, matching PURCHASE_REPORT_WINDOW_MS (60 × 60 × 1000 = 3,600,000).
 */
internal fun now(): Long = System.currentTimeMillis()

class HouseholdModel(
    val account: AccountModel,
    /** The synced preferences. */
    val settings: SettingsRepository,
    /** The install identity this client reports as its client id. */
    private val clientInfo: ClientInfo,
    paddle: PaddleCheckout,
    internal val actions: HouseholdActions,
    private val scope: CoroutineScope,
) : MediaHousehold {
    /** Plan refresh timing. Guarded by its own monitor. */
    internal val refresh = PlanRefresh()

    /**
     * The foreground clock: while signed in, each beat reads the plan through [refresh]'s
     * floor and is counted in [beats]. A beat counts as answered unless the read failed.
     */
    internal val heartbeat =
        PlanHeartbeat(refresh, PlanWakeSignals(), {
            // Signed out, the beat reads nothing and still counts as answered.
            if (!account.state.value.signedIn) {
                true
            } else {
                // Records the read time before reading, so later focus and page events measure
                // their floor from this beat.
                synchronized(refresh) { refresh.planRead(now()) }
                // Only a failed read counts as unanswered; any other read result answers the beat.
                val answered = account.readPlan() !is EntitlementRead.Failed
                beatCount.value += 1
                answered
            }
        })

    /** Counts the heartbeat's plan reads. */
    private val beatCount = MutableStateFlow(0)
    val beats: StateFlow<Int> get() = beatCount.asStateFlow()

    /** The household page was shown or hidden; showing it wakes the heartbeat. */
    fun householdPageShown(shown: Boolean) {
        synchronized(refresh) { refresh.householdPage(shown) }
        if (shown) heartbeat.wake()
    }
    /** The checkout, noting each purchase it starts so its conversion can be reported. */
    val checkout: PaddleCheckout = HouseholdPaddleCheckout(this, paddle)

    /** A purchase started from this model, kept until its conversion is reported. */
    internal sealed interface Purchase {
        val from: Entitlement
        val at: Long

        data class Plan(val tier: Tier, val productId: String?, override val from: Entitlement, override val at: Long = now()) : Purchase
        data class Seats(val productId: String, override val from: Entitlement, override val at: Long = now()) : Purchase
        data class Manage(override val from: Entitlement, override val at: Long = now()) : Purchase
    }

    @Volatile
    private var pendingPurchase: Purchase? = null

    private val purchaseSuccess = MutableStateFlow<Tier?>(null)
    /** The tier to celebrate after a completed purchase. Null when there is none. */
    val purchaseSuccessTier: StateFlow<Tier?> get() = purchaseSuccess.asStateFlow()
    fun clearPurchaseSuccess() { purchaseSuccess.value = null }

    @Volatile
    var isManagePlanPresented: Boolean = false

    internal fun noted(
        outcome: PaddleOutcome,
        waitsOnPage: Boolean = false,
        purchase: (Entitlement) -> Purchase,
    ): PaddleOutcome {
        // A purchase is recorded only when an entitlement is already known and the checkout opened
        // or changed the plan. Any other outcome leaves an earlier pending purchase in place.
        val from = account.state.value.entitlement
        if (from != null && (outcome == PaddleOutcome.Opened || outcome is PaddleOutcome.Changed)) {
            pendingPurchase = purchase(from)
        }
        when (outcome) {
            PaddleOutcome.Opened -> {
                // The open time lets a later windowFocused choose to poll for the change.
                synchronized(refresh) { refresh.checkoutOpened(now()) }
                if (waitsOnPage) startBrowserWait()
            }
            // Polls until the changed tier shows.
            is PaddleOutcome.Changed -> pollAfterChange(from, outcome.tier)
            else -> {}
        }
        return outcome
    }

    private val _browserWait = MutableStateFlow(false)
    /** True while a checkout opened in the browser may still be in progress. */
    val browserWait: StateFlow<Boolean> get() = _browserWait.asStateFlow()
    private var browserWaitEnd: Job? = null

    private fun startBrowserWait() {
        _browserWait.value = true
        // Cancelling the earlier timer stops it from ending this newer wait early.
        browserWaitEnd?.cancel()
        browserWaitEnd = scope.launch {
            // 30 minutes, which is 1,800,000 ms.
            delay(30 * 60 * 1_000L) // never wait forever
            _browserWait.value = false
        }
    }

    /** Stops waiting for the browser. */
    internal fun endBrowserWait() {
        browserWaitEnd?.cancel()
        _browserWait.value = false
    }

    private var changePoll: Job? = null

    /**
     * AFTER_CHANGE_MS holds offsets from the start, not gaps. Offsets 2000 and 5000 give delays of
     * 2000 and then 3000.
     */
    private fun pollAfterChange(before: Entitlement?, tier: Tier) {
        changePoll?.cancel()
        changePoll = scope.launch {
            var waited = 0L
            for (at in PlanRefresh.AFTER_CHANGE_MS) {
                delay(at - waited)
                waited = at
                when (val now = account.state.value.entitlement) {
                    // Reloads until the entitlement differs from before and shows the changed
                    // tier. A different tier keeps the poll going.
                    null, before -> reload()
                    else -> if (now.tier != tier) reload() else return@launch
                }
            }
        }
    }

    /** The post-checkout catch-up. */
    private var poll: Job? = null

    /** The window just gained focus: [PlanRefresh] decides whether to read the plan once
     *  or to poll until the entitlement changes after a checkout. */
    fun windowFocused() {
        // Signed out, like the heartbeat, there is no plan to read.
        if (!account.state.value.signedIn) return
        when (synchronized(refresh) { refresh.windowFocused(now()) }) {
            PlanRefresh.Action.Nothing -> return
            PlanRefresh.Action.ReadOnce -> reload()
            PlanRefresh.Action.PollAfterCheckout -> {
                // The entitlement at focus time is the baseline. Any change from it ends the poll.
                val before = account.state.value.entitlement
                poll?.cancel()
                poll = scope.launch {
                    var waited = 0L
                    for (at in PlanRefresh.AFTER_CHECKOUT_MS) {
                        delay(at - waited)
                        waited = at
                        if (account.state.value.entitlement != before) return@launch
                        reload()
                    }
                }
            }
        }
    }
    val accountState: StateFlow<AccountState> get() = account.state

    /** Notifies when this user is removed from a household. */
    val removalWatch: HouseholdRemovalWatch = HouseholdRemovalWatch(
        DesktopGraph.settingsDefaults,
        settings,
        { title, body ->
            DesktopGraph.notifier.post("household-removal-${now()}", title, body, true, "household")
        },
        ::reload,
    )

    val leave: HouseholdLeave = HouseholdLeave(
        { householdId, inviteCode ->
            removalWatch.leaving(inviteCode) {
                // Leaving succeeds only when the returned ids include this household.
                actions.leaveHousehold(householdId).contains(householdId)
            }
        },
        heartbeat::wake,
    )

    init {
        // Reports a conversion when the same user's confirmed entitlement changes; an unconfirmed
        // plan (the offline grace's drop to Free) or another user only resets the baseline.
        scope.launch { account.state.collect(ConversionCollector(Ref.ObjectRef(), this@HouseholdModel)) }
        // Asks the server whether this member was removed from the household.
        scope.launch { account.state.collect(RemovalCheckCollector(this@HouseholdModel)) }
        scope.launch {
            // Signing out drops any pending purchase, so it cannot match the next account's plan.
            account.state.collect { state ->
                if (!state.signedIn) pendingPurchase = null
            }
        }
        // The heartbeat runs on the IO dispatcher for the whole life of scope.
        scope.launch(Dispatchers.IO) { heartbeat.run() }
        // A sign-in change wakes the heartbeat.
        scope.launch {
            // drop(1) skips the value present on subscribe, so only real sign-in changes wake the
            // heartbeat.
            account.state.map { it.signedIn }.distinctUntilChanged().drop(1).collect {
                heartbeat.wake()
            }
        }
        // A changed entitlement ends the browser wait and clears the checkout-open mark, so later
        // focus events read once instead of polling.
        scope.launch {
            var previous: Entitlement? = null
            account.state.collect { state ->
                val before = previous
                previous = state.entitlement
                // This also fires when the entitlement turns null. The first entitlement never
                // ends the wait.
                if (before != null && state.entitlement != before) {
                    synchronized(refresh) { refresh.planChanged() }
                    endBrowserWait()
                }
            }
        }
    }

    /**
     * The initial value is computed at once, so standing.value is valid before the first emission.
     */
    val standing: StateFlow<HouseholdStanding?> = account.state
        .map { standingOf(it) }
        .stateIn(scope, SharingStarted.Eagerly, standingOf(account.state.value))

    fun confirmLeave(onLeft: () -> Unit) {
        scope.launch {
            if (leave.confirm(standing.value)) onLeft()
        }
    }

    /** Reports the conversion a pending purchase (under an hour old) led to, or a revoked plan. */
    internal suspend fun reportConversion(before: Entitlement, after: Entitlement) {
        // A purchase older than one hour (3,600,000 ms) is treated as absent and cleared. A fresh
        // purchase that matches no rule below stays pending.
        val purchase = pendingPurchase?.takeIf { now() - it.at < 3_600_000L }
        if (purchase == null) pendingPurchase = null
        val analytics = DesktopGraph.analytics
        // Seats count only when purchased member seats grow over the count at purchase.
        if (purchase is Purchase.Seats && after.purchasedMemberSeats > purchase.from.purchasedMemberSeats) {
            pendingPurchase = null
            analytics.reportConversionEvent(
                "invite_pack_purchased",
                purchase.from.tier.displayName,
                productId = purchase.productId,
            )
            return
        }
        // The plan must reach the bought tier, and that tier must differ from the starting one.
        if (purchase is Purchase.Plan && after.tier == purchase.tier && after.tier != purchase.from.tier) {
            pendingPurchase = null
            purchaseSuccess.value = after.tier
            analytics.reportConversionEvent(
                "subscription_activated",
                purchase.from.tier.displayName,
                after.tier.displayName,
                purchase.productId,
            )
            return
        }
        // Through the portal, any move to a different paid tier counts as activation.
        if (purchase is Purchase.Manage && after.tier != purchase.from.tier && after.tier != Tier.Free) {
            pendingPurchase = null
            purchaseSuccess.value = after.tier
            analytics.reportConversionEvent(
                "subscription_activated",
                purchase.from.tier.displayName,
                after.tier.displayName,
            )
            return
        }
        // Revocation is reported only with no pending purchase, for a paid Paddle plan that drops
        // to a lower ordinal. This relies on Tier being declared from lowest to highest.
        if (purchase == null && before.isPaddle && before.tier != Tier.Free &&
            after.tier.ordinal < before.tier.ordinal
        ) {
            analytics.reportConversionEvent(
                "subscription_revoked",
                before.tier.displayName,
                after.tier.displayName,
            )
        }
    }

    /** Reads the account's plan again. */
    fun reload() {
        synchronized(refresh) { refresh.planRead(now()) }
        account.reload()
    }

    /** Leave the household through [HouseholdActions], then reload. */
    suspend fun leaveHousehold() {
        // With no standing there is nothing to leave, and no reload happens.
        val standing = standing.value ?: return
        val householdId = standing.household.householdId
        if (standing.isHouseholdMember && householdId != null) {
            removalWatch.leaving(standing.household.inviteCode) {
                actions.leaveHousehold(householdId).contains(householdId)
            }
        }
        reload()
    }

    /** Revert to Free locally after deleting the household. */
    fun resetPlanToFree() = reload()

    /** True when any non-empty requester id is neither a household member nor this user. */
    fun suggestsHouseholdInvites(requesterIds: Collection<String>): Boolean {
        val standing = standing.value ?: return false
        // This user counts as known, so their own requests never suggest invites.
        val knownIds = standing.household.members.map { it.userId }.toSet() + userId
        return requesterIds.any { it.isNotEmpty() && it !in knownIds }
    }

    /**
     * Empty when there is no session.
     */
    override val userId: String get() = account.state.value.session?.userId ?: ""
    override val ownerUserId: String? get() = standing.value?.ownerUserId
    override val isHouseholdOwner: Boolean get() = standing.value?.isHouseholdOwner ?: true

    /** The client's install id. */
    override val clientId: String get() = clientInfo.clientId

    /** The standing while signed in with both an entitlement and a household; null otherwise. */
    fun standingOf(state: AccountState): HouseholdStanding? {
        val entitlement = state.entitlement ?: return null
        val household = state.household ?: return null
        // Signed out yields null even when an entitlement and a household remain in state.
        return if (state.signedIn) HouseholdStanding(entitlement, household) else null
    }
}
