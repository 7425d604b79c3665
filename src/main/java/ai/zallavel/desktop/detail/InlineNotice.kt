package ai.zallavel.desktop.detail

import java.util.UUID

class InlineNotice(
    val title: String,
    val message: String,
    val primary: Pair<String, () -> Unit>? = null,
    val onDismiss: (() -> Unit)? = null,
) {
    /**
     * A fresh random id per instance keeps notices with identical text distinct.
     */
    val id: UUID = UUID.randomUUID()
}
