package ai.zallavel.desktop.discover

/**
 * Visual variants a detail action button can be drawn in.
 */
enum class DetailActionButtonStyle {
    Primary,
    Destructive,
    Searching,
    PlexWatch,
    PlexLibrary,
}
