package ai.zallavel.desktop.integrations

/**
 * Steps of a card's connect flow.
 */
internal enum class ArrConnectStep { Form, TrashGuides }
