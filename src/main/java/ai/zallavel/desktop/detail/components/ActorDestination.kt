package ai.zallavel.desktop.detail.components

/**
 * Navigation destination for an actor.
 */
data class ActorDestination(
    val id: Int,
    val name: String,
    val profilePath: String?,
)
