package ai.zallavel.desktop

import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.EntitlementRead
import ai.zallavel.core.net.OrgoApiException
import ai.zallavel.core.net.OrgoNetworkException
import ai.zallavel.core.net.SettingsRepository
import ai.zallavel.desktop.household.PlanGrace
import ai.zallavel.desktop.signin.AccountAvailability
import ai.zallavel.desktop.signin.AccountService
import ai.zallavel.desktop.signin.BrowserOutcome
import ai.zallavel.desktop.signin.DesktopSignIn
import ai.zallavel.desktop.signin.SignInProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The desktop's sign-in state and account flows, as a plain, UI-free model.
 */
class AccountModel internal constructor(
    private val scope: CoroutineScope,
    internal val auth: AuthRepository,
    private val settings: SettingsRepository,
    internal val browser: DesktopSignIn,
    internal val service: AccountService = AccountService(DesktopGraph.server.transport),
    private val grace: PlanGrace = PlanGrace(),
) {
    internal val mutableState = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutableState.asStateFlow()

    val googleAvailable: Boolean get() = browser.googleAvailable
    val appleAvailable: Boolean get() = browser.appleAvailable

    /** Reads the saved session, the account config and — if signed in — the plan. */
    fun start() = scope.launch {
        val session = io { startSession() }
        // The session check is over: the screen leaves its spinner.
        mutableState.update { it.copy(session = session, starting = false) }
        // reload() only launches the plan read. loadAccount below can check signedIn before that
        // read finishes.
        if (session.signedIn) reload()
        loadAccount()
    }

    /**
     * Reads the account config and — once signed in — the account e-mail and sign-in methods.
     * [step] calls it again when sign-in completes.
     */
    fun loadAccount() = scope.launch {
        io { fetchConfig() }?.let { config -> mutableState.update { it.copy(config = config) } }
        if (state.value.signedIn) {
            io { fetchAccount() }?.let { (email, identities) ->
                mutableState.update {
                    it.copy(
                        accountEmail = email,
                        identities = identities,
                    )
                }
            }
        }
    }

    /**
     * While signed out, runs pending migrations and waits between attempts until none remain;
     * [AccountState.preparing] is set for as long as this runs.
     */
    suspend fun waitUntilReady() {
        try {
            // The loop ends as soon as the state reports signed in, even with migrations still
            // pending.
            while (!state.value.signedIn &&
                auth.session().pendingMigrations > 0
            ) {
                mutableState.update { it.copy(preparing = true) }
                // A failed migration run is swallowed here. The pending count decides whether to
                // try again after the delay.
                io { runCatching { auth.runPendingMigrations() } }
                // Breaking here skips the 15-second wait once the last migration has finished.
                if (auth.session().pendingMigrations == 0) break
                delay(PREPARING_RETRY_MS)
            }
        } finally {
            // This runs on cancellation and failure too, so preparing is never left set.
            mutableState.update { it.copy(preparing = false) }
        }
    }

    /** Stops waiting on a sign-in nobody finished. */
    fun cancelBrowser() {
        browser.cancel()
    }

    /** Links [provider] onto the signed-in account, through the system browser. Errors surface through [done]. */
    fun link(provider: SignInProvider, done: (Failure?) -> Unit) = scope.launch {
        linkWithProvider(provider, done)
    }

    /** Reads the plan (and, once it is confirmed, the household) and folds it into the state. */
    suspend fun readPlan(): EntitlementRead {
        mutableState.update { it.copy(loading = true) }
        // loading was set before this read, so the UI can show progress while it runs.
        val read = io { settings.readEntitlement() }
        val household =
            if (read is EntitlementRead.Confirmed) io { runCatching { settings.household() } } else null
        val session = io { auth.session() }
        mutableState.update {
            afterPlanRead(
                it.copy(session = session),
                read,
                household,
                grace,
            )
        }
        return read
    }

    /** Forces a re-read of the plan. */
    fun reload() = scope.launch { readPlan() }

    fun google(done: (Failure?) -> Unit) = browserStep(done) { browser.google() }

    fun apple(done: (Failure?) -> Unit) = browserStep(done) { browser.apple() }

    fun signOut(done: (Failure?) -> Unit) = scope.launch {
        // Null means sign-out succeeded. Any thrown error is mapped to a user-facing Failure.
        val failure = io { signOutFailure(this@AccountModel) }?.describe()
        if (failure == null) {
            // Signed out: drop the remembered plan and reset everything but the config.
            grace.forget()
            // Building a fresh AccountState clears the account e-mail, sign-in methods and plan. Only
            // config carries over.
            mutableState.value = AccountState(starting = false, session = auth.session(), config = state.value.config)
        }
        done(failure)
    }

    /**
     * Checks availability and pending migrations, runs the browser handoff that [open] launches,
     * then completes the sign-in with its outcome.
     */
    private fun browserStep(
        done: (Failure?) -> Unit,
        open: suspend () -> BrowserOutcome,
    ) = scope.launch {
        // The join makes the availability check below run after the config load has finished.
        if (state.value.config == null) loadAccount().join()

        // Sign-in isn't offered on this device.
        if (state.value.availability != AccountAvailability.Available) {
            done(Failure(UNAVAILABLE))
            return@launch
        }

        // Migrations still pending: sign-in has to wait for them.
        val pending = io { migratePending() }
        // Any pending migration blocks sign-in. The user is told to wait rather than starting the
        // browser.
        if (pending > 0) {
            done(Failure(MIGRATION_PENDING))
            return@launch
        }

        when (val outcome = open()) {
            is BrowserOutcome.Google ->
                step(done, signedInAfter = true) { googleSignIn(outcome) }
            is BrowserOutcome.Apple -> step(done, signedInAfter = true) { appleSignIn(outcome) }
            // A cancelled browser sign-in reports no failure, so no error is shown.
            BrowserOutcome.Cancelled -> done(null)
            is BrowserOutcome.Failed ->
                done(Failure(outcome.message))
        }
    }

    /**
     * Runs one backend call on the IO dispatcher, refreshes the session after a sign-in, and
     * reports the outcome through [done].
     */
    private fun step(
        done: (Failure?) -> Unit,
        signedInAfter: Boolean = false,
        call: suspend () -> Unit,
    ) = scope.launch {
        val failure = io { catching(call) }?.describe()
        // The session is refreshed only after a successful call that signs the user in.
        if (failure == null && signedInAfter) {
            mutableState.update { it.copy(session = auth.session()) }
            // Signed in: load the plan and the account details.
            reload()
            // Both loads are launched and not awaited, so done() can run before the plan or
            // account details arrive.
            loadAccount()
        }
        done(failure)
    }

    /** [block] on the IO dispatcher — the model owns its dispatcher so callers stay synchronous. */
    internal suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    private fun Throwable.describe(): Failure = when {
        // This check must come before the general OrgoApiException branch, or a 429 would lose its
        // rate-limited flag.
        this is OrgoApiException && status == HTTP_TOO_MANY_REQUESTS ->
            Failure("Too many tries. Wait a minute and try again.", rateLimited = true)
        // A null message becomes an empty Failure text.
        this is OrgoApiException -> Failure(message.orEmpty())
        this is OrgoNetworkException -> Failure(OFFLINE)
        else -> Failure("Sign-in didn't finish. Check your connection and try again.")
    }

    companion object {
        private const val HTTP_TOO_MANY_REQUESTS = 429
        /**
         * 15,000 ms gives 15 seconds between migration attempts.
         */
        private const val PREPARING_RETRY_MS = 15_000L

        const val UNAVAILABLE = "Signing in isn't available on this device yet."
        const val MIGRATION_PENDING = "Getting your library ready. Sign-in will be available in a moment."
        const val OFFLINE = "ZallaVel couldn't reach its server. Check your connection and try again."
        const val PLAN_UNCONFIRMED =
            "Can't reach ZallaVel to confirm your plan. Paid features resume when you're back online."
    }
}
