package ai.zallavel.desktop.lists

/** Tint variants for lists panel containers. */
enum class PanelTint { Normal, Dense }
