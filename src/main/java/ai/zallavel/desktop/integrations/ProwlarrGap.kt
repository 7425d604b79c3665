package ai.zallavel.desktop.integrations

/**
 * Why Prowlarr can't be used, mapped to the matching badge state.
 */
enum class ProwlarrGap {
    Missing,
    Offline;

    /**
     * Exhaustive when: a new constant won't compile until it has a badge state.
     */
    val badgeState: ArrBadgeState
        get() = when (this) {
            Missing -> ArrBadgeState.NeedsProwlarr
            Offline -> ArrBadgeState.ProwlarrOffline
        }
}
