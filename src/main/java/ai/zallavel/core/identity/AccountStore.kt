package ai.zallavel.core.identity

/**
 * The signed-in account of this install: its id, e-mail and refresh token,
 * the refresh token sealed at rest.
 */
class AccountStore(
    private val store: KeyValueStore,
    private val sealer: SecretSealer,
) {

    data class Account(val accountId: String, val email: String?, val refreshToken: String)

    /** The stored account; null when signed out or the refresh token no longer opens. */
    fun read(): Account? {
        val id = store.getString(KEY_ACCOUNT_ID, null) ?: return null
        val refresh = store.getString(KEY_REFRESH, null)?.let(sealer::open) ?: return null
        return Account(id, store.getString(KEY_EMAIL, null), refresh)
    }

    fun write(account: Account): Boolean =
        store.edit()
            .putString(KEY_ACCOUNT_ID, account.accountId)
            .putString(KEY_EMAIL, account.email)
            .putString(KEY_REFRESH, sealer.seal(account.refreshToken))
            .commit()

    fun clear(): Boolean = store.edit().clear().commit()

    private companion object {
        const val KEY_ACCOUNT_ID = "accountId"
        const val KEY_EMAIL = "email"
        const val KEY_REFRESH = "refreshToken"
    }
}
