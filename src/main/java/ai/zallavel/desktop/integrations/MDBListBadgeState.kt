package ai.zallavel.desktop.integrations

/** The MDBList card's badge states. */
enum class MDBListBadgeState { NotConnected, Connected, Syncing, SyncFailed, RateLimited, AuthFailed }
