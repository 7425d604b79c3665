package ai.zallavel.desktop.hub

/**
 * Status semantics shared by the hub views.
 */
enum class StatusTone { Success, Warning, Neutral }
