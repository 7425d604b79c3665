package ai.zallavel.core.identity

/**
 * A small persisted map of strings, longs and string sets, changed in
 * batches through an [Editor].
 */
interface KeyValueStore {

    fun getString(key: String, defaultValue: String?): String?

    fun getLong(key: String, defaultValue: Long): Long

    fun getStringSet(key: String, defaultValue: Set<String>?): Set<String>?

    /** Starts a batch of changes; nothing is stored until [Editor.commit]. */
    fun edit(): Editor

    /** A batch of changes, applied in call order by [commit]. */
    interface Editor {
        /** A null value removes the key. */
        fun putString(key: String, value: String?): Editor

        fun putLong(key: String, value: Long): Editor

        /** A null value removes the key. */
        fun putStringSet(key: String, value: Set<String>?): Editor

        fun remove(key: String): Editor

        fun clear(): Editor

        /** Writes the batch; false when it could not be stored. */
        fun commit(): Boolean
    }
}
