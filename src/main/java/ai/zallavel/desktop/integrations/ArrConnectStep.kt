package ai.zallavel.desktop.integrations

/**
 * Steps of a card's connect flow.
 */
private enum class ArrConnectStep { Form, TrashGuides }
