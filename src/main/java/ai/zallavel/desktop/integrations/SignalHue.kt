package ai.zallavel.desktop.integrations

/**
 * Declaration order fixes each constant's ordinal, so reordering changes ordinal values.
 */
internal enum class SignalHue { Green, Orange, Yellow, Cyan }
