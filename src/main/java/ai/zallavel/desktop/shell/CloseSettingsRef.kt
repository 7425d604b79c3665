package ai.zallavel.desktop.shell

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to ShellModel.closeSettings.
private class CloseSettingsRef(
    receiver: ShellModel,
) : FunctionReferenceImpl(
        0,
        receiver,
        ShellModel::class.java,
        "closeSettings",
        "closeSettings()V",
        0,
    ),
    () -> Unit {
    /**
     * The receiver is stored untyped, so it is cast back to ShellModel before calling
     * closeSettings.
     */
    override fun invoke() {
        (receiver as ShellModel).closeSettings()
    }
}
