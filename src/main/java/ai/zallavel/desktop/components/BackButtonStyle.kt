package ai.zallavel.desktop.components

/** How a back button renders — a circular icon or a titled pill. */
sealed interface BackButtonStyle {
    /**
     * A single shared instance, since a circle carries no per-button data.
     */
    data object Circle : BackButtonStyle
    data class Pill(val title: String) : BackButtonStyle
}
