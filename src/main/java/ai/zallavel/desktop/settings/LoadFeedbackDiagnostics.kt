package ai.zallavel.desktop.settings

import ai.zallavel.core.feedback.FeedbackDiagnosticsSummary

import androidx.compose.runtime.MutableState

/** Loads the current diagnostics summary plus the redacted log body. */
internal suspend fun loadFeedbackDiagnostics(
    env: FeedbackEnvironment,
    summary: MutableState<FeedbackDiagnosticsSummary?>,
    redactedLog: MutableState<String>,
) {
    val fresh = FeedbackDiagnostics.current(env.store, env.seams)
    // The summary is set before the log is read, so if redacting the log throws, the summary stays
    // set.
    summary.value = fresh
    redactedLog.value = FeedbackDiagnostics.redactedLog(env.store, env.seams)
}
