package ai.zallavel.core.net

import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.SecretSealer
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.secure.SecureStore
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.startup.LoginItem
import java.io.File

/** The stand-in server (stubs/server.py), started once on a free port for the tests that need it. */
object StandIn {
    /**
     * lazy runs this once, on first use: the server starts on a port it picks, a shutdown hook
     * ends it, and the first line it prints is its URL.
     */
    val baseUrl: String by lazy {
        val script = File(System.getProperty("user.dir"), "stubs/server.py")
        val process = ProcessBuilder("python3", script.path, "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine() ?: error("the stand-in server did not start")
    }

    /** A fresh install (its own stores) talking to the stand-in. */
    fun install(): Install = Install()

    /**
     * Identity and tokens share one store, while accounts use another; constructing an Install
     * reads baseUrl and so starts the server if it is not running yet.
     */
    class Install {
        val store = MemoryStore()
        val identity = InstallIdentity(store)
        val accounts = AccountStore(MemoryStore(), PlainSealer)
        val http = OrgoHttp(baseUrl)
        val auth = AuthRepository(http, identity, TokenStore(store, PlainSealer), "", accounts, "test")
        val transport = ServerTransport(http, auth)
    }

    object PlainSealer : SecretSealer {
        /**
         * seal and open return their input unchanged.
         */
        override fun seal(plaintext: String) = plaintext
        override fun open(packed: String) = packed
    }
}

/** A [KeyValueStore] held in memory. */
class MemoryStore : KeyValueStore {
    /**
     * Values of any type share one map; each getter casts with as?, so a key holding another type
     * reads as the default.
     */
    private val values = mutableMapOf<String, Any>()

    override fun getString(key: String, defaultValue: String?) = synchronized(values) { values[key] as? String ?: defaultValue }
    override fun getLong(key: String, defaultValue: Long) = synchronized(values) { values[key] as? Long ?: defaultValue }
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, defaultValue: Set<String>?) = synchronized(values) { values[key] as? Set<String> ?: defaultValue }

    /**
     * Edits are queued and applied in call order under the map's lock only on commit, so nothing
     * shows before it.
     */
    override fun edit(): KeyValueStore.Editor = object : KeyValueStore.Editor {
        private val steps = mutableListOf<(MutableMap<String, Any>) -> Unit>()
        private fun step(change: (MutableMap<String, Any>) -> Unit) = apply { steps += change }
        // Putting null removes the key, as putStringSet does.
        override fun putString(key: String, value: String?) = step { if (value == null) it.remove(key) else it[key] = value }
        override fun putLong(key: String, value: Long) = step { it[key] = value }
        override fun putStringSet(key: String, value: Set<String>?) = step { if (value == null) it.remove(key) else it[key] = value }
        override fun remove(key: String) = step { it.remove(key) }
        override fun clear() = step { it.clear() }
        // The queue is not emptied after commit, so a second commit replays every step; it always
        // returns true.
        override fun commit(): Boolean = synchronized(values) { steps.forEach { it(values) }; true }
    }
}

/**
 * A settings store for tests that run without the OS: no keychain (API keys are not kept unless
 * [apiKeys] keeps them), no login item and notifications denied.
 */
fun offlineSettings(
    store: KeyValueStore = MemoryStore(),
    apiKeys: ApiKeyStore = ApiKeyStore(object : SecureStore {
        // The default secure store keeps nothing: every get returns null.
        override fun get(key: String): String? = null
        override fun set(key: String, value: String) {}
        override fun remove(key: String) {}
    }),
): SettingsStore = SettingsStore(
    store,
    apiKeys,
    object : LoginItem {
        override fun isRegistered() = false
        override fun register() {}
        override fun unregister() {}
    },
    object : Notifier {
        // Notifications always read as denied and posting always returns false.
        override fun authorization() = NotificationAuthorization.DENIED
        override fun post(id: String, title: String, body: String, sound: Boolean, category: String) = false
    },
)
