package ai.zallavel.desktop.integrations

/**
 * UI-visible state for the Plex badge.
 */
internal enum class PlexBadgeState { NotConnected, Connecting, Connected, Scanning, ServerOffline, SignInExpired }
