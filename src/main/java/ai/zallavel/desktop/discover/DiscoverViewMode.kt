package ai.zallavel.desktop.discover

/** Grid or list layout for Discover results; icons are given as symbol names. */
enum class DiscoverViewMode(val rawValue: String) {
    Grid("Grid"), List("List");

    /**
     * The when is exhaustive, so a new case will not compile until it is given an icon.
     */
    val icon: String
        get() = when (this) {
            Grid -> "square.grid.2x2"
            List -> "list.bullet"
        }
}
