package ai.zallavel.desktop

import ai.zallavel.desktop.settings.SettingsSeams

/**
 * Mirrors the signed-in state into [seams] and returns the user id to sync
 * for, or null when sync is off.
 */
internal suspend fun resolveSignedInUser(
    on: Boolean,
    userId: String?,
    seams: SettingsSeams,
): String? {
    // Set even when sync is off, so seams track sign-in independently of sync.
    seams.accountSignedIn = userId != null
    return if (on) userId else null
}
