package ai.zallavel.desktop.integrations

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * Clears the copied flag 2,000 ms (2 seconds) after this call; cancelling the coroutine during the
 * delay leaves it set.
 */
private suspend fun resetCodeCopied(codeCopied: MutableState<Boolean>) {
    delay(2_000)
    codeCopied.value = false
}
