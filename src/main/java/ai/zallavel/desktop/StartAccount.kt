package ai.zallavel.desktop

/**
 * Starts the [account] model.
 */
internal suspend fun startAccount(account: AccountModel) {
    // The caller suspends until start returns; it is not launched separately.
    account.start()
}
