package ai.zallavel.desktop

// Signs out and returns the failure, if any, instead of throwing it.
internal suspend fun signOutFailure(model: AccountModel): Throwable? = catching { model.auth.signOut() }
