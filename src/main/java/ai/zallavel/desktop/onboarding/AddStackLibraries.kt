package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.stack.StackInstallers
import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.stack.StackSetupModel

/**
 * Adds the libraries to the connected media [server] at the [installed] URL.
 */
internal class AddStackLibraries(
    private val stackInstaller: StackInstallers,
    private val server: StackService,
    private val installed: StackSetupModel.Install.Connected,
) {
    /**
     * Only a Connected install is accepted, so the URL passed always comes from that state.
     */
    suspend operator fun invoke() { stackInstaller.linker.addLibraries(server, installed.url) }
}
