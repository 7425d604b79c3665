package ai.zallavel.desktop.stack

/**
 * Returns whatever linker.addDownloadClient returns; nothing is checked here.
 */
internal fun linkDownloadClient(
    linker: StackLinker,
    arr: StackService,
    target: StackLinker.Running,
    qbt: StackLinker.Running,
) = linker.addDownloadClient(arr, target, qbt)
