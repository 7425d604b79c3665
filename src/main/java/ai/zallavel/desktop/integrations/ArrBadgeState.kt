package ai.zallavel.desktop.integrations

/**
 * Per-card status badge.
 */
enum class ArrBadgeState {
    /**
     * A card shows exactly one of these badge states at a time.
     */
    NotConnected,
    Testing,
    Connected,
    NeedsAttention,
    Unreachable,
    NeedsProwlarr,
    ProwlarrOffline,
}
