package ai.zallavel.desktop.plan

/** Where on the Manage Plan page a purchase started, so its error shows under that part. */
enum class PurchaseSource {
    /** The tier cards. */
    Plan,

    /** The extra-users tiles. */
    Seats,
}
