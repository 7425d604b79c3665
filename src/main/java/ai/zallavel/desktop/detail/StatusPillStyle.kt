package ai.zallavel.desktop.detail

/** Visual prominence of a [StatusPill]. */
enum class StatusPillStyle {
    /**
     * This is the default style. When animated, the whole pill fades rather than just the icon.
     */
    compact,
    large,
}
