package ai.zallavel.desktop.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A bound reference to the receiver's dismiss(), callable as a no-argument function.
 */
private class TooltipDismissReference(receiver: SettingsTourController) :
    FunctionReferenceImpl(
        0,
        receiver,
        SettingsTourController::class.java,
        "dismiss",
        "dismiss()V",
        0,
    ),
    Function0<Any?> {
    override fun invoke() = (this.receiver as SettingsTourController).dismiss()
}
