package ai.zallavel.desktop.shell

/** The shell's modal sheets; one is open at a time. */
enum class ShellSheet {
    /**
     * ShellPreview stages KeyboardShortcuts, SendFeedback and LibrarySyncReview through
     * `shortcuts`, `feedback` and `librarysync`.
     */
    KeyboardShortcuts,
    SendFeedback,
    Logs,
    LibrarySyncReview, // library-sync review
    /** The celebration toast body. */
    Celebration,
    /** The leave-this-household confirmation. */
    LeaveHousehold,
    /** The skipped-update reminder. */
    UpdateReminder,
    /** The result of a "Check for updates". */
    UpdateResult,
}
