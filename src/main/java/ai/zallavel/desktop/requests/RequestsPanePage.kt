package ai.zallavel.desktop.requests

/** Which page of the Requests pane is showing. */
enum class RequestsPanePage {
    discover,
    activity;

    val title: String
        get() = when (this) {
            discover -> "Discover"
            activity -> "Activity"
        }

    /**
     * Differs from title only for activity.
     */
    val buttonTitle: String
        get() = when (this) {
            discover -> "Discover"
            activity -> "Show Activity"
        }
}
