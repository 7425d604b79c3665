package ai.zallavel.desktop.onboarding

/**
 * Progress of the activation step.
 */
internal sealed class Activation {
    /**
     * Activation has not started yet.
     */
    data object Idle : Activation()

    /** Activation is in progress. */
    data object Working : Activation()

    /**
     * Activation finished successfully.
     */
    data object Active : Activation()

    /** Activation failed; [message] names why. */
    data class Failed(
        val message: String,
    ) : Activation()
}
