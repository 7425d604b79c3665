package ai.zallavel.desktop

import ai.zallavel.desktop.signin.BrowserOutcome

suspend fun AccountModel.appleSignIn(outcome: BrowserOutcome) {
    // Throws ClassCastException unless outcome is BrowserOutcome.Apple, so callers must check
    // first.
    auth.signInWithApple((outcome as BrowserOutcome.Apple).identityToken, (outcome as BrowserOutcome.Apple).rawNonce)
}
