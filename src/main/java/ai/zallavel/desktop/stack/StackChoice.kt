package ai.zallavel.desktop.stack

/**
 * How one stack service is handled: installed, already present, skipped,
 * or replaced by the user's own client.
 */
enum class StackChoice {
    /**
     * Declaration order sets each entry's ordinal and its position in `entries`.
     */
    Install,
    HaveIt,
    Skip,
    OwnClient
}
