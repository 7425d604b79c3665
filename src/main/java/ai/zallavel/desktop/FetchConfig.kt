package ai.zallavel.desktop

import ai.zallavel.desktop.signin.AccountConfig

/**
 * The Google flag is passed first and Apple second.
 */
suspend fun AccountModel.fetchConfig(): AccountConfig? = service.config(browser.googleAvailable, browser.appleAvailable)
