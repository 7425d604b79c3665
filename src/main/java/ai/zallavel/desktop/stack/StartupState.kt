package ai.zallavel.desktop.stack

/**
 * How the launcher is started with the machine.
 */
enum class StartupState {
    /** Runs as a service. */
    Service,

    /** Starts for every account on the PC. */
    AllUsers,

    /** Starts when the user signs in. */
    AtSignIn,

    /** Nothing registered. */
    Off,
}
