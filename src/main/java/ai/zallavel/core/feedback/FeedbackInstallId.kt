package ai.zallavel.core.feedback

import ai.zallavel.core.identity.KeyValueStore
import java.util.UUID

/**
 * The id feedback is sent under: random, made once and kept in [store]. It is not the install or
 * account id, so a report does not name who sent it.
 */
class FeedbackInstallId(private val store: KeyValueStore) {
    val value: String by lazy {
        store.getString(KEY, null) ?: UUID.randomUUID().toString().also { store.edit().putString(KEY, it).commit() }
    }

    private companion object {
        const val KEY = "feedbackInstallId"
    }
}
