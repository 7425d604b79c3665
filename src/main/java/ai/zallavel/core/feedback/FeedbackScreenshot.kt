package ai.zallavel.core.feedback

import java.util.UUID

/** A window capture attached to a report, as JPEG bytes. [id] tells captures apart in a list. */
class FeedbackScreenshot(val jpeg: ByteArray, val id: String = UUID.randomUUID().toString())
