package ai.zallavel.desktop.platform

import java.io.File

object WindowsPaths {
    const val MAX_PATH = 260

    // Long paths get the extended-length prefix so Win32 APIs accept them.
    fun extended(path: String): String = when {
        path.length < MAX_PATH || path.startsWith("\\\\?\\") -> path
        // A UNC path such as \\server\share becomes \\?\UNC\server\share.
        path.startsWith("\\\\") -> "\\\\?\\UNC\\" + path.removePrefix("\\\\")
        // Drive-letter paths get the plain prefix. Relative and other forms stay unchanged.
        path.length > 2 && path[1] == ':' -> "\\\\?\\$path"
        else -> path
    }

    /**
     * Returns the file and true when its path is short enough. Otherwise it returns the nearest
     * ancestor under the limit, or the file itself if none exists, with false.
     */
    fun revealTarget(file: File): Pair<File, Boolean> {
        if (file.absolutePath.length < MAX_PATH) return file to true
        var candidate = file.absoluteFile.parentFile
        while (candidate != null && candidate.absolutePath.length >= MAX_PATH) {
            candidate = candidate.parentFile
        }
        return (candidate ?: file) to false
    }
}
