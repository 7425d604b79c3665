package ai.zallavel.desktop.signin

/** How sure we are that sign-in is offered. */
enum class AccountAvailability {
    /** No word yet on whether sign-in exists. */
    Unknown,

    /** Confirmed: at least one sign-in provider is offered. */
    Available,

    /** Confirmed: no sign-in provider is offered. */
    Unavailable,
}
