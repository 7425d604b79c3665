package ai.zallavel.desktop.stack

import java.io.IOException

/**
 * An IOException subtype, so any catch of IOException also catches it.
 */
class MediaServerFirstRunException(message: String, cause: Throwable? = null) :
  IOException(message, cause)
