package ai.zallavel.desktop.stack

/**
 * The setup paths offered for the media stack.
 */
enum class SetupPath {
    /**
     * Declaration order sets each entry's ordinal and its position in `entries`.
     */
    Express,
    Custom,
    Standalone
}
