package ai.zallavel.desktop

import ai.zallavel.core.net.AccountIdentity

/**
 * Calls the service directly without switching dispatcher; wrap it in io if needed.
 */
suspend fun AccountModel.fetchAccount(): Pair<String?, List<AccountIdentity>>? = service.account()
