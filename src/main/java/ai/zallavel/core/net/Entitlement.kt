package ai.zallavel.core.net

import org.json.JSONObject

/**
 * The plan the server holds for this user, as `GET v1/entitlement` answers it.
 */
data class Entitlement(
    val tier: Tier,
    val seats: Int = 0,
    val devices: Int = 0,
    /** Who bills the plan: "paddle_webhook" (Paddle), "apple_receipt" (App Store), or null. */
    val source: String? = null,
    /** Whether this device may show buying controls. */
    val purchaseUiAllowed: Boolean = false,
    /** The plan comes from someone else's household. */
    val isHouseholdMember: Boolean = false,
    val householdOwnerName: String? = null,
    /** The plan was granted by the owner rather than bought. */
    val isOwnerGrant: Boolean = false,
    val purchasedMemberSeats: Int = 0,
    /** "monthly" or "annual" for a billed plan; null when unknown. */
    val billing: String? = null,
    /** When the plan ends or renews: epoch seconds as text, or ISO-8601. */
    val expiresAt: String? = null,
) {
    /** Billed through Paddle. */
    val isPaddle: Boolean get() = source == "paddle_webhook"

    companion object {
        fun from(json: JSONObject): Entitlement = Entitlement(
            tier = Tier.fromWire(json.optString("tier")),
            seats = json.optInt("seats"),
            devices = json.optInt("devices"),
            source = json.stringOrNull("source"),
            purchaseUiAllowed = json.optBoolean("purchase_ui_allowed"),
            isHouseholdMember = json.optBoolean("is_household_member"),
            householdOwnerName = json.stringOrNull("household_owner_name"),
            isOwnerGrant = json.optBoolean("is_owner_grant"),
            purchasedMemberSeats = json.optInt("purchased_member_seats"),
            billing = json.stringOrNull("billing"),
            expiresAt = json.stringOrNull("expires_at"),
        )
    }
}

/** What reading the plan gave. */
sealed interface EntitlementRead {
    /** The server confirmed [entitlement]; [serverDateMs] is the server's clock at the answer. */
    data class Confirmed(val entitlement: Entitlement, val serverDateMs: Long?) : EntitlementRead

    /** Nobody is signed in, or the account session ended. */
    data object SignedOut : EntitlementRead

    /** The plan could not be read; [serverDateMs] is the server's clock when it answered at all. */
    data class Failed(val serverDateMs: Long?) : EntitlementRead
}

/** The string at [key]; null when missing, JSON null or empty. */
internal fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

/** The int at [key]; null when missing or JSON null. */
internal fun JSONObject.intOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)
