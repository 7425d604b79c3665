package ai.zallavel.desktop.integrations

/** The MDBList card's badge states. */
internal enum class MDBListBadgeState { NotConnected, Connected, Syncing, SyncFailed, RateLimited, AuthFailed }
