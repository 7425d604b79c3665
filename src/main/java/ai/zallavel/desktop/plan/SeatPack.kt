package ai.zallavel.desktop.plan

/**
 * The packs of extra household users sold on top of the Household plan. A pack is bought once
 * and its users stay for good.
 */
enum class SeatPack(
    /** The tile's headline: how many users the pack adds. */
    val displayName: String,
    val priceLabel: String,
    val perSlotLabel: String,
    /** The store product, as conversions are reported under. */
    val productId: String,
) {
    Extra3("+3 Users", "\$9.99", "\$3.33 per user", "com.zallavel.seats.extra3"),
    Extra10("+10 Users", "\$29.99", "\$3.00 per user", "com.zallavel.seats.extra10"),
    Extra25("+25 Users", "\$59.99", "\$2.40 per user", "com.zallavel.seats.extra25"),
}
