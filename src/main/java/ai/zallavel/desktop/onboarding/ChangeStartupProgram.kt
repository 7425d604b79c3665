package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.stack.StartupProgram
import ai.zallavel.desktop.stack.StartupPrograms

/**
 * Enables or disables one startup program, returning the user-facing error message
 * (or `null` on success).
 */
internal class ChangeStartupProgram(private val enable: Boolean, private val program: StartupProgram) {
    suspend operator fun invoke(): String? {
        // Any exception from enable or disable is caught here, so the caller gets a message, never
        // a throw.
        val error = runCatching { if (enable) StartupPrograms.enable(program) else StartupPrograms.disable(program) }.exceptionOrNull()
        // No error yields null.
        return error?.let { "Windows did not ${if (enable) "add" else "remove"} ${program.name} ${if (enable) "to" else "from"} your startup apps." }
    }
}
