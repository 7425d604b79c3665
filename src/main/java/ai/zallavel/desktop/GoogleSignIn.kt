package ai.zallavel.desktop

import ai.zallavel.desktop.signin.BrowserOutcome

suspend fun AccountModel.googleSignIn(outcome: BrowserOutcome) {
    // Throws ClassCastException unless outcome is BrowserOutcome.Google, so callers must check
    // first.
    auth.signInWithGoogle((outcome as BrowserOutcome.Google).idToken)
}
