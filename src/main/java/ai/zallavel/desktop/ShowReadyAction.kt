package ai.zallavel.desktop

import ai.zallavel.desktop.update.AppUpdater

/**
 * Action that calls [AppUpdater.showReady] on the given updater.
 */
internal fun showReadyAction(updater: AppUpdater): () -> Unit = { updater.showReady() }
