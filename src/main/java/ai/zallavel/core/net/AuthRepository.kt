package ai.zallavel.core.net

import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.logging.AppLogger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * This install's standing with the server: the session token (minted for the anonymous install, or
 * renewed from the signed-in account's refresh token), Google and Apple sign-in, sign-out and the
 * server-side migrations that must finish before sign-in.
 *
 * @param proxyKey the build's key, sent with every server call.
 * @param appName names this app to the server (logs and token claims).
 */
class AuthRepository(
    private val http: OrgoHttp,
    private val identity: InstallIdentity,
    private val tokenStore: TokenStore,
    val proxyKey: String,
    private val accountStore: AccountStore,
    private val appName: String,
) {
    /** One mint, sign-in or sign-out at a time, so two callers never race over the stores. */
    private val lock = Mutex()

    @Volatile private var pendingMigrations = 0

    @Volatile private var householdUserIds: (() -> Collection<String>)? = null

    /** The session as the stores hold it now; no network. */
    fun session(): Session {
        val account = accountStore.read()
        return Session(
            signedIn = account != null,
            accountEmail = account?.email,
            userId = identity.currentUserId,
            pendingMigrations = pendingMigrations,
        )
    }

    /** Makes sure a session token is held (minting one if needed) and returns the session. */
    suspend fun ensureSignedIn(): Session {
        currentToken()
        return session()
    }

    /**
     * A usable session token: the stored one while it has more than a minute left, else a new one.
     * [forceRefresh] mints anew whatever is stored (after the server refused the token).
     */
    suspend fun currentToken(forceRefresh: Boolean = false): String = lock.withLock {
        val held = tokenStore.read()
        if (!forceRefresh && held != null && held.expiresAt - RENEW_MARGIN_MS > System.currentTimeMillis()) {
            held.value
        } else {
            mint()
        }
    }

    /** Stores [token] as the session token, valid for [expiresInSeconds]. */
    fun storeServerToken(token: String, expiresInSeconds: Long) {
        tokenStore.write(TokenStore.Token(token, System.currentTimeMillis() + expiresInSeconds * 1000))
    }

    suspend fun signInWithGoogle(idToken: String) {
        signIn("v1/auth/google", JSONObject().put("id_token", idToken))
    }

    /** [rawNonce] is the nonce whose SHA-256 the identity token carries. */
    suspend fun signInWithApple(identityToken: String, rawNonce: String) {
        signIn("v1/auth/apple", JSONObject().put("identity_token", identityToken).put("nonce", rawNonce))
    }

    /**
     * Revokes the account's refresh token on the server and forgets the account here. Throws when the
     * server can't be reached or refuses, leaving the account signed in.
     */
    suspend fun signOut() = lock.withLock {
        val account = accountStore.read()
        if (account != null) {
            val response = http.post("v1/auth/signout", JSONObject().put("refresh_token", account.refreshToken), proxyKey = proxyKey)
            // A refresh token the server no longer knows is signed out already.
            if (!response.isSuccess && response.status != HTTP_UNAUTHORIZED) throw response.failure()
        }
        forgetAccount()
        AppLogger.info("[Auth] Signed out")
    }

    /** Asks the server to run this user's pending migrations; [session] then reports what is left. */
    suspend fun runPendingMigrations() {
        val response = http.post("v1/auth/migrations", JSONObject(), currentToken(), proxyKey)
        if (!response.isSuccess) throw response.failure()
        pendingMigrations = response.body?.optInt("pending_migrations") ?: 0
    }

    /** Where the household's user ids come from once the household is known. */
    fun setHouseholdUserIds(provider: () -> Collection<String>) {
        householdUserIds = provider
    }

    /** The household's user ids, or just this user's while no household is known. */
    fun householdUserIds(): List<String> =
        householdUserIds?.invoke()?.toList()?.takeIf { it.isNotEmpty() } ?: listOf(identity.currentUserId)

    private suspend fun signIn(path: String, credential: JSONObject) = lock.withLock {
        // The anonymous token, when held, tells the server which install is signing in.
        val bearer = tokenStore.read()?.value
        val response = http.post(path, claims(credential), bearer, proxyKey)
        if (!response.isSuccess) throw response.failure()
        adopt(response)
        AppLogger.info("[Auth] Signed in through ${path.substringAfterLast('/')}")
    }

    /** Mints a session token: from the account's refresh token, else for the anonymous install. */
    private suspend fun mint(): String {
        accountStore.read()?.let { account ->
            val response = http.post("v1/auth/refresh", claims(JSONObject().put("refresh_token", account.refreshToken)), proxyKey = proxyKey)
            if (response.isSuccess) return adopt(response)
            if (response.status != HTTP_UNAUTHORIZED && response.status != HTTP_FORBIDDEN) throw response.failure()
            AppLogger.info("[Auth] The account session ended; continuing signed out")
            forgetAccount()
        }
        val response = http.post("v1/auth/token", claims(JSONObject()), proxyKey = proxyKey)
        if (!response.isSuccess) throw response.failure()
        return adopt(response)
    }

    /** Stores what a mint or sign-in answered and returns the new token. */
    private fun adopt(response: HttpResponse): String {
        val body = response.body ?: throw OrgoApiException(response.status, "The server answered without a session.")
        val token = body.stringOrNull("token") ?: throw OrgoApiException(response.status, "The server answered without a session.")
        storeServerToken(token, body.optLong("expires_in", DEFAULT_LIFETIME_S))
        pendingMigrations = body.optInt("pending_migrations")
        body.stringOrNull("refresh_token")?.let { refresh ->
            val accountId = body.stringOrNull("user_id") ?: throw OrgoApiException(response.status, "The server answered without an account.")
            val email = body.stringOrNull("email") ?: accountStore.read()?.email
            accountStore.write(AccountStore.Account(accountId, email, refresh))
            identity.accountId = accountId
        }
        return token
    }

    private fun forgetAccount() {
        accountStore.clear()
        identity.accountId = null
        tokenStore.clear()
    }

    /** [fields] plus what every mint and sign-in tells the server about this install. */
    private fun claims(fields: JSONObject): JSONObject = fields
        .put("install_id", identity.installId)
        .put("platform", platform)
        .put("app", appName)

    private companion object {
        const val HTTP_UNAUTHORIZED = 401
        const val HTTP_FORBIDDEN = 403
        /** A token with less than this left is renewed before use. */
        const val RENEW_MARGIN_MS = 60_000L
        const val DEFAULT_LIFETIME_S = 3600L

        val platform: String = System.getProperty("os.name").orEmpty().lowercase().let {
            when {
                it.startsWith("windows") -> "windows"
                it.startsWith("mac") -> "macos"
                else -> "linux"
            }
        }
    }
}
