package ai.zallavel.desktop.settings

import ai.zallavel.core.feedback.FeedbackDiagnosticsSummary

/** A fresh diagnostics summary at the moment of send. */
internal fun freshDiagnostics(env: FeedbackEnvironment): FeedbackDiagnosticsSummary =
    FeedbackDiagnostics.current(env.store, env.seams)
