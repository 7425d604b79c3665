package ai.zallavel.core.settings

import java.util.UUID

/**
 * A user-made filename token. It shows as `{text}` in the template editor and renders as [text];
 * [value] is the description the older token list shows under it.
 */
data class CustomFilenameToken(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val value: String = "",
)
