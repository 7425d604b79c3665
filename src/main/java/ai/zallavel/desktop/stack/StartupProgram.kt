package ai.zallavel.desktop.stack

import java.io.File

/**
 * One externally installed program the user can choose to run at startup.
 *
 * [exe] is the program's executable. [service] is the stack service the program belongs to, when
 * there is one.
 */
data class StartupProgram(
    val name: String,
    val exe: File,
    val service: StackService? = null,
)
