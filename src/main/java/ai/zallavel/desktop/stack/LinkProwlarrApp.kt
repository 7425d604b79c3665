package ai.zallavel.desktop.stack

import ai.zallavel.core.arr.ProwlarrAppLinkClient

internal suspend fun linkProwlarrApp(
    linker: StackLinker,
    prowlarr: StackLinker.Running,
    arr: StackService,
    target: StackLinker.Running,
) {
    val outcome =
        ProwlarrAppLinkClient(prowlarr.url, prowlarr.apiKey, linker.http)
            .link(ProwlarrAppLinkClient.Target(arr.displayName, target.url, target.apiKey))
    // A Failed outcome throws IllegalStateException with its message; any other outcome counts as
    // linked.
    if (outcome is ProwlarrAppLinkClient.Outcome.Failed) error(outcome.message)
}
