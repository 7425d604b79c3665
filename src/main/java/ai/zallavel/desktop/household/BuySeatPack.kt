package ai.zallavel.desktop.household

import ai.zallavel.desktop.plan.SeatPack
import ai.zallavel.desktop.plan.message

/**
 * Buys a seat pack through the Paddle checkout for the current user and
 * shows the outcome's message in the seat packs block.
 */
internal suspend fun buySeatPack(
    state: HouseholdPageState,
    pack: SeatPack,
    messageDelegate: androidx.compose.runtime.MutableState<String?>,
) {
    // The message is set only after buySeats returns, so it shows this purchase's outcome.
    setSeatPacksMessage(messageDelegate, state.model.checkout.buySeats(pack, state.model.userId).message())
}

/** Shows [message] in the seat packs block; null clears it. */
private fun setSeatPacksMessage(delegate: androidx.compose.runtime.MutableState<String?>, message: String?) {
    delegate.value = message
}
