package ai.zallavel.desktop

/**
 * Migration failures are swallowed, so this returns whatever count the session still reports as
 * pending.
 */
suspend fun AccountModel.migratePending(): Int {
    runCatching { auth.runPendingMigrations() }
    return auth.session().pendingMigrations
}
