package ai.zallavel.desktop.settings

/** Where the dialog is in its compose → sending → sent → queued lifecycle. */
internal enum class FeedbackPhase { Editing, Sending, Sent, Queued }
