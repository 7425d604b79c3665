package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.RadarrTrashConfiguration

/**
 * The raw values keep the exact spelling they are stored with, including camelCase. Changing one
 * means stored values no longer match it.
 */
enum class TrashMinimumAvailability(val raw: String) {
    ANNOUNCED("announced"),
    IN_CINEMAS("inCinemas"),
    RELEASED("released"),
    PRE_DB("preDB"),
    ;

    val displayName: String
        get() = when (this) {
            ANNOUNCED -> "Announced"
            IN_CINEMAS -> "In cinemas"
            RELEASED -> "Released (Recommended)"
            // Only the label differs from the raw value.
            PRE_DB -> "Earliest"
        }

    val description: String
        get() = when (this) {
            ANNOUNCED -> "Start looking as soon as the movie is announced."
            IN_CINEMAS -> "Start looking once the movie is in cinemas."
            RELEASED -> "Waits for the digital or disc release, for the best quality."
            PRE_DB -> "Start looking as soon as any release is listed, often before it is out."
        }

    val configuration: RadarrTrashConfiguration.MinimumAvailability
        get() = when (this) {
            ANNOUNCED -> RadarrTrashConfiguration.MinimumAvailability.ANNOUNCED
            IN_CINEMAS -> RadarrTrashConfiguration.MinimumAvailability.IN_CINEMAS
            RELEASED -> RadarrTrashConfiguration.MinimumAvailability.RELEASED
            PRE_DB -> RadarrTrashConfiguration.MinimumAvailability.PRE_DB
        }

    companion object {
        /**
         * Returns null for null or for any string that is not an exact raw match.
         */
        fun of(raw: String?): TrashMinimumAvailability? = entries.firstOrNull { it.raw == raw }
    }
}
