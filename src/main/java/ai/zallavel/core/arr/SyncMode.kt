package ai.zallavel.core.arr

/** Whether titles only go from ZallaVel to the server, or also come back from it. */
enum class SyncMode {
    ONE_WAY,
    TWO_WAY,
    ;

    /** One line saying what this mode does with [service] ("Radarr", "Sonarr"). */
    fun description(service: String): String = when (this) {
        ONE_WAY -> "Requests go to $service. Titles added in $service itself stay there."
        TWO_WAY -> "Requests go to $service, and titles added in $service show up here too."
    }
}
