package ai.zallavel.desktop.detail

/**
 * Constant names are lowercase, and name() and valueOf() use these exact strings.
 */
enum class DetailActionButtonStyle { primary, destructive, searching, plexWatch, plexLibrary }
