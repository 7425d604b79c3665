package ai.zallavel.desktop.integrations

/**
 * UI-visible state for the Plex badge.
 */
private enum class PlexBadgeState { NotConnected, Connecting, Connected, Scanning, ServerOffline, SignInExpired }
