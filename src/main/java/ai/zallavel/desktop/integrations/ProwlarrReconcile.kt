package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.ProwlarrAppLinker

/**
 * A null linker makes this a no-op rather than an error.
 */
suspend fun prowlarrReconcile(appLinker: ProwlarrAppLinker?) {
    appLinker?.reconcile()
}
