package ai.zallavel.desktop.onboarding

internal class DefaultAction {
    /**
     * Null means no default action is set, so callers must check before invoking.
     */
    var action: (() -> Unit)? = null
}
