package ai.zallavel.desktop.integrations

/** Foreground style applied to an integration's lead icon. */
enum class IntegrationLeadIconStyle { Normal, Success, Warning, Error }
