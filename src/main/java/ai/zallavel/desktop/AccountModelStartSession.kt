package ai.zallavel.desktop

import ai.zallavel.core.net.Session

// Makes sure there is a signed-in session; when that fails, falls back to the stored session.
internal suspend fun AccountModel.startSession(): Session =
    runCatching { auth.ensureSignedIn() }.getOrElse { auth.session() }
