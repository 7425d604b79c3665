package ai.zallavel.desktop

import ai.zallavel.desktop.signin.AccountAnswer
import ai.zallavel.desktop.signin.BrowserOutcome
import ai.zallavel.desktop.signin.SignInProvider
import kotlinx.coroutines.flow.update

suspend fun AccountModel.linkWithProvider(provider: SignInProvider, done: (Failure?) -> Unit) {
    // Any provider other than Apple takes the Google browser flow.
    val outcome = if (provider == SignInProvider.Apple) browser.apple() else browser.google()
    when (outcome) {
        // A cancel reports done(null), the same as success, and leaves state unchanged.
        BrowserOutcome.Cancelled -> done(null)
        is BrowserOutcome.Failed -> done(Failure(outcome.message))
        else -> when (val answer = io { service.link(outcome) }) {
            is AccountAnswer.Done -> {
                // Linked providers are replaced with the server's list only when linking succeeds.
                mutableState.update { it.copy(identities = answer.value) }
                done(null)
            }
            is AccountAnswer.Refused -> done(Failure(
                answer.message,
                rateLimited = answer.message == "Too many tries. Wait a minute and try again.",
            ))
            // Before this, rateLimited is set only when the refusal text matches that exact message.
            AccountAnswer.Offline -> done(Failure("ZallaVel couldn't reach its server. Check your connection and try again."))
        }
    }
}
