package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.AccountState
import ai.zallavel.desktop.stack.StackSetupModel
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Advances onboarding past the current page.
 */
internal class AdvanceOnboarding(
    private val onFinish: () -> Unit,
    private val currentPage: MutableState<Int>,
    private val signedIn: Boolean,
    private val accountState: State<AccountState>,
    private val stack: StackSetupModel,
    private val deps: OnboardingDeps,
) : () -> Unit {
    /**
     * signedIn is a plain Boolean fixed at construction; accountState and currentPage are holders
     * passed through to advance.
     */
    override fun invoke() = advance(onFinish, currentPage, signedIn, accountState, stack, deps)
}
