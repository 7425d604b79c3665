package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.AccountState
import ai.zallavel.desktop.signin.AccountAvailability
import ai.zallavel.desktop.stack.SetupPath
import ai.zallavel.desktop.stack.StackChoice
import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.stack.StackSetupModel

/**
 * The onboarding pages, in the order they are met. The wizard's page number is the ordinal, so
 * a preview can open any page; which pages a run actually visits is [shown].
 */
internal enum class OnboardingPage {
    Account,
    SetupPath,
    CustomStack,
    Connect,
    StackReview,
    PlexFirst,
    StackProgress,
    Folders,
    MediaServer,
}

/**
 * Whether [page] is part of this run of the wizard.
 *
 *  - Account: when the app has an account model and the server offers sign-in.
 *  - The stack pages only while stack setup is switched on ([stackSetup], see
 *    `StackSetupGate`): the path always; the program picker on the Custom path, and the connect
 *    page when Radarr or Sonarr is one the person already runs; review and progress whenever
 *    something is planned to install; the Plex sign-in when Express installs Plex Media Server.
 *  - Folders and the media server: always.
 */
internal fun OnboardingPage.shown(
    stackSetup: Boolean,
    hasAccount: Boolean,
    account: AccountState,
    stack: StackSetupModel,
): Boolean = when (this) {
    OnboardingPage.Account -> hasAccount && account.availability != AccountAvailability.Unavailable
    OnboardingPage.SetupPath -> stackSetup
    OnboardingPage.CustomStack -> stackSetup && stack.path == SetupPath.Custom
    OnboardingPage.Connect -> stackSetup && stack.path == SetupPath.Custom &&
        listOf(StackService.Radarr, StackService.Sonarr).any { stack.choice(it) == StackChoice.HaveIt }
    OnboardingPage.StackReview, OnboardingPage.StackProgress -> stackSetup && stack.toInstall.isNotEmpty()
    OnboardingPage.PlexFirst -> stackSetup && stack.mediaServerToSignIn == StackService.PlexMediaServer &&
        StackService.PlexMediaServer in stack.toInstall
    OnboardingPage.Folders, OnboardingPage.MediaServer -> true
}

/**
 * Whether Continue may leave [page]: the Plex sign-in only once signed in ([signedIn]), the
 * review once every release is found, the progress page once installing has stopped, done or
 * failed. Every other page can always be left.
 */
internal fun canContinue(page: OnboardingPage, signedIn: Boolean, stack: StackSetupModel): Boolean = when (page) {
    OnboardingPage.PlexFirst -> signedIn
    OnboardingPage.StackReview -> stack.allResolved
    OnboardingPage.StackProgress -> !stack.installing && (stack.installDone || stack.installFailed || stack.fetchFailed)
    else -> true
}

/** The first page after [page] that this run shows, or null when [page] is the last. */
internal fun nextPage(
    page: OnboardingPage,
    stackSetup: Boolean,
    hasAccount: Boolean,
    account: AccountState,
    stack: StackSetupModel,
): OnboardingPage? =
    OnboardingPage.entries.drop(page.ordinal + 1).firstOrNull { it.shown(stackSetup, hasAccount, account, stack) }

/** The last page before [page] that this run shows, or null when [page] is the first. */
internal fun previousPage(
    page: OnboardingPage,
    stackSetup: Boolean,
    hasAccount: Boolean,
    account: AccountState,
    stack: StackSetupModel,
): OnboardingPage? =
    OnboardingPage.entries.take(page.ordinal).lastOrNull { it.shown(stackSetup, hasAccount, account, stack) }
