/*
 * Keeps shown highlight ids as one string set in the key-value store; each mark reads the whole
 * set, adds the id and writes it back.
 */
package ai.zallavel.core.notifications

import ai.zallavel.core.identity.KeyValueStore

/** The ids of highlights already shown, kept in [store]. */
class DailyHighlightShownStore(private val store: KeyValueStore) {

    fun wasShown(id: String): Boolean = id in shown()

    fun markShown(id: String) {
        store.edit().putStringSet(KEY, shown() + id).commit()
    }

    /**
     * A missing set reads as empty, so no id counts as shown before the first mark.
     */
    private fun shown(): Set<String> = store.getStringSet(KEY, null).orEmpty()

    private companion object {
        const val KEY = "dailyHighlightShownIds"
    }
}
