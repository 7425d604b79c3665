package ai.zallavel.desktop.stack

/**
 * Whether the stack-setup wizard is reachable at all.
 *
 * It is switched on only with `-Dorgo.debug=true` or `ORGO_STACK_SETUP=1`.
 */
object StackSetupGate {
    /**
     * Read once when the object initialises. Only the exact values "true" and "1" enable it.
     */
    val available: Boolean =
        System.getProperty("orgo.debug") == "true" || System.getenv("ORGO_STACK_SETUP") == "1"
}
