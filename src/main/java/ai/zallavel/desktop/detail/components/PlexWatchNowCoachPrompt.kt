package ai.zallavel.desktop.detail.components

import java.util.UUID

/**
 * The random default id keeps two prompts with equal flags unequal.
 */
data class PlexWatchNowCoachPrompt(
    val id: UUID = UUID.randomUUID(),
    val needsSignIn: Boolean,
    val onContinue: () -> Unit,
    val onDismiss: () -> Unit
)
