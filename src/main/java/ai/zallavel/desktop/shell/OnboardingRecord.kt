package ai.zallavel.desktop.shell

import ai.zallavel.core.identity.KeyValueStore

/**
 * The persisted "you've been introduced" bit, as two injected functions so the record owns no file
 * IO — the real impl ([inStore]) reads/writes the `hasCompletedOnboarding` key through a
 * [KeyValueStore]. Marking it is synchronous (commit).
 */
class OnboardingRecord(
    val read: () -> Boolean,
    val write: (Boolean) -> Unit,
) {
    /**
     * Reading treats a missing key, or any stored string but "true", as false.
     */
    companion object {
        /** Backed by the real [KeyValueStore] with a blocking commit. */
        fun inStore(store: KeyValueStore) = OnboardingRecord(
            read = { store.getString("hasCompletedOnboarding", null) == "true" },
            write = { store.edit().putString("hasCompletedOnboarding", it.toString()).commit() },
        )
    }
}
