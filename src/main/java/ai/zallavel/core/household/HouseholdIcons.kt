package ai.zallavel.core.household

/** The icons a member can pick for their roster chip, by symbol name. */
object HouseholdIcons {
    val available: List<String> = listOf(
        "person.fill",
        "star.fill",
        "heart.fill",
        "house.fill",
        "pawprint.fill",
        "leaf.fill",
        "flame.fill",
        "moon.fill",
        "sun.max.fill",
        "gamecontroller.fill",
        "music.note",
        "film.fill",
    )
}
