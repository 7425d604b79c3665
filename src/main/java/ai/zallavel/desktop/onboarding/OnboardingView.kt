/*
 * Runs the first-run wizard as a single composable. The current page is held as an
 * `OnboardingPage` ordinal in remembered state, and Back, Continue and the last-page label come
 * from `previousPage`, `nextPage` and `canContinue`. These are checked against
 * `StackSetupGate.available`, the account state and the shared `StackSetupModel`. A
 * `LaunchedEffect` keyed on the page runs the work each page needs on opening, and shows any
 * failure in the footer note. The Return key uses the page's bound `DefaultAction` while it waits
 * for a sign-in, and Continue otherwise. `advance` applies the same page rules to move forward or
 * finish.
 */
package ai.zallavel.desktop.onboarding

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.AccountState
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.stack.StackChoice
import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.stack.StackSetupGate
import ai.zallavel.desktop.stack.StackSetupModel
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.macBackground
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The first-run wizard: one page at a time on a panel, with Back and Continue below it.
 *
 * [startPage] is the [OnboardingPage] ordinal to open on (a preview can open any page); Continue
 * then visits only the pages this run shows ([shown]) and calls [onFinish] after the last. Return
 * runs the page's own action while it waits for a sign-in ([DefaultAction]), and Continue
 * otherwise.
 */
@Composable
fun OnboardingView(deps: OnboardingDeps, onFinish: () -> Unit, startPage: Int) {
    val colors = Mac.colors
    // Out-of-range ordinals are clamped: 42 opens the last page (index 8), and -3 opens Account.
    val currentPage = remember { mutableStateOf(startPage.coerceIn(0, OnboardingPage.entries.lastIndex)) }
    // One model outlives every page change, so choices made on early pages drive `shown` and the
    // install pages later.
    val stack = remember { StackSetupModel() }
    // The signed-in Plex account is handed to a Plex Media Server installed here, so it starts
    // signed in.
    val installers = remember {
        // The token is passed as a lambda, so it is read when the installer asks for it, not when
        // this is first remembered.
        StackWiring.installer(stack.root, deps.arr, deps.store, plexToken = { deps.media.plex.accountToken })
    }
    val orchestrator = remember { ExpressSetupOrchestrator(deps.arr, deps.store) }
    // Without an account, a default `AccountState` flow stands in, so the page rules always have a
    // state to read. Being remembered, `deps.account` is only checked on first composition.
    val accountFlow = remember { deps.account?.state ?: MutableStateFlow(AccountState()) }
    val accountState = accountFlow.collectAsState()
    // Set by the Plex sign-in and media server pages through their callbacks. While it is true,
    // `!awaiting` makes `canContinue` block the Plex sign-in page.
    var awaiting by remember { mutableStateOf(false) }
    val defaultAction = remember { DefaultAction() }
    var note by remember { mutableStateOf<String?>(null) }

    val page = OnboardingPage.entries[currentPage.value]
    val stackSetup = StackSetupGate.available
    val hasAccount = deps.account != null
    // `!awaiting` is passed as `signedIn`, the same value `continueEnabled` uses below.
    val onContinue = AdvanceOnboarding(onFinish, currentPage, !awaiting, accountState, stack, deps)
    val back = previousPage(page, stackSetup, hasAccount, accountState.value, stack)
    // With no next shown page, the button reads "Get Started", and Continue finishes the wizard.
    val last = nextPage(page, stackSetup, hasAccount, accountState.value, stack) == null
    val continueEnabled = canContinue(page, !awaiting, stack)

    // Work a page starts when it opens.
    LaunchedEffect(page) {
        // The effect restarts on each page change, cancelling the previous page's work. Clearing
        // the note first keeps one page's message off the next.
        note = null
        when (page) {
            // The installed media server gets the library folders; seeded only when none is set.
            OnboardingPage.StackProgress -> StackWiring.seedLibraryFolders(deps.store)
            // Programs setup installed start at sign-in from now on.
            OnboardingPage.Folders -> if (stack.installDone) note = ArrangeStartupOnce(deps.store)()
            // A Plex Media Server installed here is claimed and given the folders now that the
            // account is signed in and the folders are chosen.
            OnboardingPage.MediaServer ->
                if (stack.install(StackService.PlexMediaServer) is StackSetupModel.Install.Ready) {
                    // Cancellation is rethrown so that leaving the page stops the setup. Any other
                    // failure becomes the footer note instead of ending the wizard.
                    try {
                        PlexSetupAfterSignIn(deps, installers)()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        AppLogger.warning("Onboarding: Plex Media Server setup after sign-in: ${e.message}")
                        note = "Plex Media Server on this PC isn't set up with your account yet: ${e.message}"
                    }
                }
            else -> Unit
        }
    }

    val focus = remember { FocusRequester() }
    // Focus lets the Box receive Return. Any exception from `requestFocus` is swallowed, so a
    // missed focus request does not fail the first composition.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(focus)
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || (event.key != Key.Enter && event.key != Key.NumPadEnter)) {
                    // Key releases and other keys go unhandled, so they still reach the page's own
                    // fields.
                    return@onKeyEvent false
                }
                val action = defaultAction.action
                // While a sign-in is awaited and a page bound an action, Return runs that action.
                // Otherwise it acts as Continue, only when that is enabled. Return is consumed in
                // every case.
                if (awaiting && action != null) action() else if (continueEnabled) onContinue()
                true
            },
        contentAlignment = Alignment.Center,
    ) {
        val shape = RoundedCornerShape(MacTokens.Corner.lg)
        Column(
            modifier = Modifier
                .size(OnboardingTokens.panelWidth, OnboardingTokens.panelHeight)
                .shadow(OnboardingTokens.panelShadowRadius, shape)
                .clip(shape)
                .macBackground(colors)
                .padding(top = MacTokens.Spacing.xxl, bottom = MacTokens.Spacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                // Keying on the page gives each page a fresh composition. Its remembered state is
                // dropped when it is left, and the `onDispose` below runs right then.
                key(page) {
                    // A page's Return action goes with it; the next page binds its own.
                    DisposableEffect(Unit) { onDispose { defaultAction.action = null } }
                    when (page) {
                        OnboardingPage.Account -> deps.account?.let { OnboardingAccountPage(it) }
                        OnboardingPage.SetupPath -> SetupPathPage(stack)
                        OnboardingPage.CustomStack -> CustomStackPage(stack)
                        OnboardingPage.Connect -> ConnectServicesPage(
                            orchestrator,
                            ExpressSetupOrchestrator.Service.entries.filter {
                                // Each orchestrator `Service` name must also be a `StackService`
                                // entry, or `valueOf` throws. Only services marked HaveIt get a
                                // connect row.
                                stack.choice(StackService.valueOf(it.name)) == StackChoice.HaveIt
                            },
                            deps.arr,
                            deps.store,
                        )
                        OnboardingPage.StackReview -> StackReviewPage(stack)
                        OnboardingPage.PlexFirst -> OnboardingPlexFirstPage(deps, { awaiting = it }, defaultAction)
                        OnboardingPage.StackProgress -> StackProgressPage(stack, installers)
                        OnboardingPage.Folders -> OnboardingFoldersPage(deps.store)
                        OnboardingPage.MediaServer -> OnboardingMediaServerPage(deps, { awaiting = it }, defaultAction)
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = MacTokens.Spacing.xxl, vertical = OnboardingTokens.footerGap),
                horizontalArrangement = Arrangement.spacedBy(OnboardingTokens.footerGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted note box takes the free width, which keeps Back and Continue at the
                // right edge.
                Box(Modifier.weight(1f)) {
                    note?.let { Text(it, color = colors.ink(OnboardingTokens.body), style = OnboardingType.callout) }
                }
                if (back != null) {
                    // Back jumps straight to the nearest earlier page that this run shows,
                    // skipping hidden ones.
                    SolidButton("Back", { currentPage.value = back.ordinal })
                }
                SolidButton(
                    if (last) "Get Started" else "Continue",
                    onContinue,
                    kind = SolidButtonKind.Prominent,
                    enabled = continueEnabled,
                )
            }
        }
    }
}

/**
 * Continue: moves [currentPage] to the next page this run shows, or calls [onFinish] after the
 * last. Nothing moves while the page may not be left yet ([canContinue]; [signedIn] is false
 * while the page waits for its sign-in).
 */
internal fun advance(
    onFinish: () -> Unit,
    currentPage: MutableState<Int>,
    signedIn: Boolean,
    accountState: State<AccountState>,
    stack: StackSetupModel,
    deps: OnboardingDeps,
) {
    val page = OnboardingPage.entries[currentPage.value]
    // Clicks that arrive while Continue is disabled change nothing, for example on StackReview
    // before `allResolved`.
    if (!canContinue(page, signedIn, stack)) return
    val next = nextPage(page, StackSetupGate.available, deps.account != null, accountState.value, stack)
    // Pages are stored by ordinal, so the next page is reached by index, and finishing leaves
    // `currentPage` as it is.
    if (next == null) onFinish() else currentPage.value = next.ordinal
}

/** Where renamed movies, shows and anime are filed: each kind's folder, and a way to choose it. */
@Composable
private fun OnboardingFoldersPage(store: SettingsStore) {
    val colors = Mac.colors
    // Choosing a folder is a suspend call. It runs in this page's scope and is cancelled if the
    // page leaves composition.
    val scope = rememberCoroutineScope()
    // Read so the rows follow a folder chosen below.
    store.revision.collectAsState().value
    // The rows are rebuilt on every recomposition, so each shows the folder the store holds now.
    val rows = listOf(
        Triple("Movies", store.moviesTargetFolder, StoreMovieDirectory(store)::invoke),
        Triple("TV Shows", store.seriesTargetFolder, StoreSeriesDirectory(store)::invoke),
        Triple("Anime", store.animeTargetFolder, StoreAnimeDirectory(store)::invoke),
    )
    Column(
        modifier = Modifier.padding(horizontal = MacTokens.Spacing.xxxl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PageHeader(
            title = "Your Library Folders",
            description = "ZallaVel files each renamed movie, show and anime in its folder. " +
                "Your media server reads the same folders.",
        )
        Column(
            modifier = Modifier.widthIn(max = OnboardingTokens.pageCopy).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            for ((label, folder, choose) in rows) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
                        Text(label, style = OnboardingType.cardTitleSemibold, color = colors.ink())
                        Text(folder ?: "Not chosen yet", style = OnboardingType.callout, color = colors.ink(OnboardingTokens.strongBody))
                    }
                    // Each button runs that kind's chooser. The store change it makes bumps
                    // `revision`, and the row then recomposes with the new folder.
                    SolidButton("Choose…", { scope.launch { choose() } }, size = SolidButtonSize.Compact)
                }
            }
        }
    }
}
