package ai.zallavel.desktop.stack

/** The installers and linker used to set up the stack. */
class StackInstallers(
    val arr: ArrInstaller,
    val helper: HelperInstaller,
    val mediaServer: MediaServerInstaller,
    val linker: StackLinker,
)
