package ai.zallavel.desktop.stack

import java.io.IOException

/**
 * Extends IOException, so callers already catching I/O failures also catch this.
 */
class StackFeedException(message: String, cause: Throwable? = null) : IOException(message, cause)
